/*
 * Integer column written as PRIMARY KEY AUTOINCREMENT, ignoring every other qualifier set on it.
 */
package com.cysadex.util.db

class PrimaryKey(name: String) : IntDBColumn(name) {
    override fun qualify(sb: StringBuilder) {
        sb.append(" PRIMARY KEY AUTOINCREMENT")
    }
}
