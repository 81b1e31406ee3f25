/*
 * Declares an IOException subtype that carries only a message.
 */
package com.cysadex.vm.io

import java.io.IOException

/**
 * The message goes unchanged to IOException, and no cause is set.
 */
class FileClosedException(message: String): IOException(message)
