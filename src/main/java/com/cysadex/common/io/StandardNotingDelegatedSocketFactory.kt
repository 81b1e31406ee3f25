package com.cysadex.common.io

import org.apache.http.conn.scheme.SocketFactory

/**
 * StandardNotingDelegatedSocketFactory is a wrapper for the non-layered SocketFactory specifically,
 * this will keep track of the last created socket and stores it in lastSocket.
 */
class StandardNotingDelegatedSocketFactory(socketFactory: SocketFactory) :
        NotingDelegatedSocketFactory<SocketFactory>(socketFactory)
