package com.cysadex.engine

/**
 * Base class for exceptions that specify a user session associated
 * with an exception
 */
abstract class VVMSessionException(
    /**
     * Gets the user session associated with this exception
     *
     * @return The user session
     */
    val session: String?) : VVMException()
