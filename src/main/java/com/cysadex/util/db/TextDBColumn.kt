/*
 * Text column whose default passes through DatabaseUtils.sqlEscapeString, which wraps it in single
 * quotes and doubles any quote inside it; for example, it's becomes 'it''s'.
 */
package com.cysadex.util.db

import android.database.DatabaseUtils

class TextDBColumn : DBColumn {
    private val defaultValue: String?

    constructor(name: String) : super(name) {
        defaultValue = null
    }

    constructor(name: String, defaultVal: String) : super(name) {
        hasDefault = true
        defaultValue = defaultVal
    }

    override fun appendDefault(sb: StringBuilder) {
        sb.append(DatabaseUtils.sqlEscapeString(defaultValue))
    }

    override val typeString get() = "TEXT"
}
