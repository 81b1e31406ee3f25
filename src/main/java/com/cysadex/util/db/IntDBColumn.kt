/*
 * Integer column whose default is either an int given to the constructor or a string set later
 * through setDefault.
 */
package com.cysadex.util.db

open class IntDBColumn : DBColumn {
    private val defaultValue: Int
    private var stringDefault: String? = null

    constructor(name: String) : super(name) {
        defaultValue = -1
    }

    constructor(name: String, defaultVal: Int) : super(name) {
        hasDefault = true
        defaultValue = defaultVal
    }

    fun setDefault(stringDefault: String): IntDBColumn {
        hasDefault = true
        this.stringDefault = stringDefault
        return this
    }

    override fun appendDefault(sb: StringBuilder) {
        // A string from setDefault takes precedence over the int. The int stays -1 when no default
        // is given, and it is written only once hasDefault is set.
        sb.append(stringDefault ?: defaultValue)
    }

    override val typeString: String
        get() = "INTEGER"
}
