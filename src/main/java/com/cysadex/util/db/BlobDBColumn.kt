/*
 * Column type that declares SQL type BLOB and adds no default value.
 */
package com.cysadex.util.db

class BlobDBColumn(name: String) : DBColumn(name) {
    override val typeString get() = "BLOB"
}
