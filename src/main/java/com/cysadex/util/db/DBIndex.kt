package com.cysadex.util.db

import java.util.ArrayList

/**
 * Builder for one CREATE INDEX statement over columns of a table, in the order they are added.
 */
class DBIndex(val name: String, private val table: String) {
    private val columns = ArrayList<IndexColumn>()
    private var unique: Boolean = false

    fun unique(): DBIndex {
        unique = true
        return this
    }

    fun addColumn(column: IndexColumn): DBIndex {
        columns.add(column)
        return this
    }

    /**
     * Index names are shared by all tables of a database, so an index whose name is already taken
     * is left as it is. Example: "CREATE UNIQUE INDEX IF NOT EXISTS PartIndex ON t (a,b);".
     */
    val createString: String
        get() {
            val sb = StringBuilder("CREATE ")
            if (unique) {
                sb.append("UNIQUE ")
            }
            sb.append("INDEX IF NOT EXISTS ").append(name).append(" ON ").append(table).append(" (")
            for ((i, column) in columns.withIndex()) {
                if (i > 0) {
                    sb.append(",")
                }
                column.appendCreateString(sb)
            }
            sb.append(");")
            return sb.toString()
        }

    val dropString: String
        get() = "DROP INDEX IF EXISTS $name"
}
