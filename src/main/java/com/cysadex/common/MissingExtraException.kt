package com.cysadex.common

/** This class should be used on the receiving component of an Intent to indicate that an extra is required, but the Intent didn't include it.
 *
 */
class MissingExtraException(extraKey: String) : RuntimeException("Attempted to create activity without mandatory parameter $extraKey")
