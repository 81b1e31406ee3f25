/*
 * Turns a given URL string into a CDAP URL string, as each implementation defines.
 */
package com.cysadex.cdap

interface CDAPURLInterface {
  fun getCDAPUrl(urlString: String): String
}
