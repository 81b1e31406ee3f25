/*
 * An Exception subclass that carries only a message and no cause.
 */
package com.cysadex.cdap

class CDAPException(message: String) : Exception(message) {

}
