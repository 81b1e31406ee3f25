/*
 * Boolean column whose default, set only through the two-argument constructor, is written as 1 or
 * 0.
 */
package com.cysadex.util.db

class BoolDBColumn : DBColumn {
    private val defaultValue: Boolean

    constructor(name: String) : super(name) {
        // Never written, because hasDefault stays false with this constructor.
        defaultValue = false
    }

    constructor(name: String, defaultVal: Boolean) : super(name) {
        hasDefault = true
        defaultValue = defaultVal
    }

    override fun appendDefault(sb: StringBuilder) {
        sb.append(if (defaultValue) "1" else "0")
    }

    override val typeString get() = "BOOLEAN"
}
