/*
 * Wraps an HttpClient socket factory, forwarding each SocketFactory call to it unchanged and
 * logging along the way. Socket creation goes through onSocketCreated, which stores the socket in
 * the volatile lastSocket so other threads see the latest value. Subclasses such as the layered
 * variant call the same hook from their own creation methods. Connecting a socket does not change
 * lastSocket.
 */
package com.cysadex.common.io

import com.cysadex.log.Logger
import java.net.InetAddress
import java.net.Socket
import org.apache.http.conn.scheme.SocketFactory
import org.apache.http.params.HttpParams

/**
 * NotingDelegatedSocketFactory is a common wrapper for SocketFactory and LayeredSocketFactory;
 * it keeps track of the last created socket and stores it in lastSocket.
 */
abstract class NotingDelegatedSocketFactory<out T : SocketFactory>(protected val socketFactory: T) :
        SocketFactory {

    companion object {
        private val log = Logger(NotingDelegatedSocketFactory::class.java)
    }

    /**
     * Gets the most recently created socket.
     */
    @Volatile
    var lastSocket: Socket? = null
        /**
         * Only this class can assign the property, and subclasses reach it only through
         * onSocketCreated. Other code can only read it.
         */
        private set

    override fun connectSocket(sock: Socket, host: String, port: Int, localAddress: InetAddress?, localPort: Int, params: HttpParams): Socket {
        log.d("connect socket " + sock.hashCode() + " to " + host + ":" + port)
        val result = socketFactory.connectSocket(sock, host, port, localAddress, localPort, params)
        log.d("Return socket ${result.hashCode()} $result")
        return result
    }

    override fun createSocket(): Socket? {
        log.d("Creating a plain socket")
        val socket = socketFactory.createSocket()
        onSocketCreated(socket)
        return socket
    }

    override fun isSecure(sock: Socket): Boolean {
        return socketFactory.isSecure(sock)
    }

    /**
     * This is the protected hook for every creation path. Each call overwrites the previous value,
     * so only the most recent socket is kept.
     */
    protected fun onSocketCreated(lastSocket: Socket) {
        log.d("new socket " + lastSocket + "@" + lastSocket.hashCode())
        this.lastSocket = lastSocket
    }
}
