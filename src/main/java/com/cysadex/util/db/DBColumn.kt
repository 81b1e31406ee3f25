/*
 * Base for the column types that build one column's part of a CREATE TABLE statement: the name,
 * the subclass's type string, then the qualifiers switched on by the chained builder methods.
 * Subclasses supply the type and may write a default value or replace the qualifiers entirely.
 */
package com.cysadex.util.db

abstract class DBColumn(val name: String) {
    protected var hasDefault: Boolean = false
    private var inListView: Boolean = false
    private var notNull: Boolean = false
    protected var unique: Boolean = false
    private var caseSensitive: Boolean = true

    fun inListView(): DBColumn {
        inListView = true
        return this
    }

    fun isInListView(): Boolean {
        return inListView
    }

    fun unique(): DBColumn {
        unique = true
        return this
    }

    fun caseInsensitive() : DBColumn {
        caseSensitive = false
        return this
    }

    fun notNull(): DBColumn {
        notNull = true
        return this
    }

    fun appendCreateString(sb: StringBuilder) {
        sb.append(name)
        sb.append(" ")
        sb.append(typeString)
        qualify(sb)
    }

    /**
     * Qualifiers come out in a fixed order. For example, a not-null, unique, case-insensitive
     * column gives " NOT NULL UNIQUE COLLATE NOCASE".
     */
    protected open fun qualify(sb: StringBuilder) {
        if (notNull) {
            sb.append(" NOT NULL")
        }
        if (hasDefault) {
            sb.append(" DEFAULT ")
            appendDefault(sb)
        }
        if (unique) {
            sb.append(" UNIQUE")
        }
        if (!caseSensitive) {
            sb.append(" COLLATE NOCASE")
        }
    }

    protected abstract val typeString: String

    protected open fun appendDefault(sb: StringBuilder) {}
}
