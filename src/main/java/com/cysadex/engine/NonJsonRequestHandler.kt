package com.cysadex.engine

import android.content.Context

import com.cysadex.log.Logger

import org.apache.http.client.HttpClient

/**
 * NonJsonRequestHandler
 * Extends RequestHandler to specifically handle requests which don't respond with JSON.
 */
// A 400 response is used to tell us that the operation failed.
abstract class NonJsonRequestHandler(cpSession: CommPortalSession,
                                     client: HttpClient,
                                     session: String) : RequestHandler(cpSession, client, session) {
    /**
     * The body is only logged and never parsed, because these responses are not JSON. Any 400
     * response becomes a VVMServerErrorException, which AbstractUpliftWorkItem keeps out of the
     * default exception handling.
     */
    override fun handle400Response(contentString: String?, context: Context?, siCos: SICos?, session: String?) {
        log.i("Got 400 response with body: $contentString")
        throw VVMServerErrorException()
    }

    companion object {
        private val log = Logger(NonJsonRequestHandler::class.java)
    }
}
