/*
 * Holds a name and appends just that name to a builder, with no type or qualifiers.
 */
package com.cysadex.util.db

class IndexColumn(private val name: String) {
    fun appendCreateString(sb: StringBuilder) {
        sb.append(name)
    }
}
