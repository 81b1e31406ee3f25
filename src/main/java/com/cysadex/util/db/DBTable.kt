/*
 * Collects columns keyed by name and turns them into CREATE TABLE and DROP TABLE statements, plus
 * the names of columns flagged for a list view. Adding a column whose name already exists replaces
 * the earlier one. Both the create string and the list come from Hashtable.elements(), so column
 * order follows the hash table rather than the order of addColumn calls.
 */
package com.cysadex.util.db

import com.cysadex.log.Logger

import java.util.ArrayList
import java.util.Hashtable

class DBTable(val name: String) {

    private val columns = Hashtable<String, DBColumn>()

    fun addColumn(column: DBColumn): DBTable {
        if (log.isLoggingVerbose()) {
            log.v("Adding column: ", column)
        }
        columns[column.name] = column
        return this
    }

    val createString : String
        get() {
            log.d("Building create string")
            var sb = StringBuilder()
            sb.append("CREATE TABLE ").append(name).append(" (")

            val iter = columns.elements()
            // Commas go only between columns. With no columns at all the result is "CREATE TABLE
            // name ();".
            if (iter.hasMoreElements()) {
                while (true) {
                    val column = iter.nextElement()
                    column.appendCreateString(sb)
                    if (iter.hasMoreElements()) {
                        sb.append(",")
                    } else {
                        break
                    }
                }
            }
            sb.append(");")
            val str = sb.toString()
            if (log.isLoggingVerbose()) {
                log.v(str)
            }
            return str
        }

    /**
     * IF EXISTS makes this a no-op when the table is absent.
     */
    val dropString : String
        get() = "DROP TABLE IF EXISTS $name"

    /**
     * Create an array of columns to be displayed in a ListView when selecting a row
     */
    val listViewColArray : Array<String>
        get() {
            val listViewCols = ArrayList<String>()
            val iter = columns.elements()
            while (iter.hasMoreElements()) {
                val column = iter.nextElement()
                if (column.isInListView()) {
                    listViewCols.add(column.name)
                }
            }

            return listViewCols.toTypedArray()
        }

    companion object {
        private val log = Logger(DBTable::class.java)
    }
}
