/*
 * Adds the layered createSocket overload to the noting wrapper, so a layered socket factory can be
 * wrapped. The base class still forwards plain socket creation, connection and security checks to
 * it and keeps lastSocket.
 */
package com.cysadex.common.io

import com.cysadex.log.Logger
import java.net.Socket
import org.apache.http.conn.scheme.LayeredSocketFactory

/**
 * LayeredNotingDelegatedSocketFactory is a layered wrapper for the NotingDelegatedSocketFactory
 */
class LayeredNotingDelegatedSocketFactory(socketFactory: LayeredSocketFactory) :
        NotingDelegatedSocketFactory<LayeredSocketFactory>(socketFactory), LayeredSocketFactory {

    companion object {
        private val log = Logger(LayeredNotingDelegatedSocketFactory::class.java)
    }

    /**
     * Delegates to the wrapped layered factory with the same arguments, then passes a socket to
     * onSocketCreated before returning the factory's result.
     */
    override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        log.d("Creating a layered socket from socket: $socket")
        val newSocket = socketFactory.createSocket(socket, host, port, autoClose)
        onSocketCreated(socket)
        return newSocket
    }
}
