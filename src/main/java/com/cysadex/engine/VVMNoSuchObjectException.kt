package com.cysadex.engine

import kotlin.jvm.JvmField

/**
 * Thrown if the server reports that the requested object does not exist.
 */
internal class VVMNoSuchObjectException(
  /**
   * The name of the SI concerned, or null if none was given.
   */
  @JvmField val siName: String?) : VVMServerErrorException()
