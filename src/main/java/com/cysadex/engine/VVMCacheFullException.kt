package com.cysadex.engine

/**
 * Thrown when the message cache has no room for more message bodies.
 */
internal class VVMCacheFullException : VVMException()
