package com.cysadex.common.io

import java.io.InputStream
import java.util.zip.GZIPInputStream
import org.apache.http.HttpEntity
import org.apache.http.HttpRequest
import org.apache.http.HttpRequestInterceptor
import org.apache.http.HttpResponse
import org.apache.http.HttpResponseInterceptor
import org.apache.http.client.HttpClient
import org.apache.http.entity.HttpEntityWrapper
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.protocol.HttpContext

/**
 * HttpClient interceptors and entities to provide transparent gzip encoding.
 */

open class GzipHttpClientFactory {

    open fun createHttpClient(): HttpClient {
        val client = DefaultHttpClient()

        // Supports gzip encoding.
        client.addRequestInterceptor(RequestInterceptor())
        client.addResponseInterceptor(ResponseInterceptor())

        return client
    }

    // Signals the server to use gzip encoding.
    private class RequestInterceptor : HttpRequestInterceptor {
        override fun process(request: HttpRequest, context: HttpContext) {
            // Leaves an Accept-Encoding header set by the caller untouched. Only requests without
            // one ask for gzip.
            if (!request.containsHeader("Accept-Encoding")) {
                request.addHeader("Accept-Encoding", "gzip")
            }
        }
    }

    // Decode gzip encoded content.
    private class ResponseInterceptor: HttpResponseInterceptor {
        override fun process(response: HttpResponse, context: HttpContext) {
            val entity = response.entity ?: return
            val serverEncoding = entity.contentEncoding

            // A response with no Content-Encoding is left as is. The first gzip element wraps the
            // entity once and returns, so the body is never decompressed twice.
            serverEncoding?.elements?.forEach { element ->
                if (element.name.equals("gzip", ignoreCase = true)) {
                    response.entity = GzipDecompressingEntity(response.entity)
                    return
                }
            }
        }
    }

    // Just decompresses the content, keeping other characteristics the same.
    private class GzipDecompressingEntity(entity: HttpEntity) : HttpEntityWrapper(entity) {
        override fun getContent(): InputStream {
            val wrappedEntity = wrappedEntity
            // Each call wraps the underlying content in a fresh gzip decoder.
            return GZIPInputStream(wrappedEntity.content)
        }

        /**
         * -1 marks the length as unknown, because the compressed Content-Length does not describe
         * the decoded stream.
         */
        override fun getContentLength(): Long {
            // We don't know the uncompressed length of the data.
            return -1
        }
    }
}
