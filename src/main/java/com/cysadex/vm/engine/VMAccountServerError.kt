package com.cysadex.vm.engine

/**
 * The outcome of an account request to the server: the type of error it reported, None when it
 * succeeded, or null when the error was not one of these.
 */
class VMAccountServerError(val errorType: ErrorType?) {
    enum class ErrorType { None, NotFound, CSSBadRequestError }

    override fun toString(): String = errorType?.name ?: "Unknown"

    companion object {
        /**
         * The error whose type is named by the server's error text.
         */
        @JvmStatic
        fun fromErrorString(errorString: String?): VMAccountServerError =
                VMAccountServerError(ErrorType.values().firstOrNull { it.name == errorString })
    }
}
