/*
 * Integer column that references another table, with its rows deleted when the referenced row is
 * deleted.
 */
package com.cysadex.util.db

class ForeignKey(name: String, private val referencedTable: String) : IntDBColumn(name) {
    override fun qualify(sb: StringBuilder) {
        super.qualify(sb)
        sb.append(" REFERENCES ").append(referencedTable)
        sb.append(" ON DELETE CASCADE")
    }
}
