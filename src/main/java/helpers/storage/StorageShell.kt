package helpers.storage

/**
 * A storage kept in one table; tableSchema creates it.
 */
interface StorageShell {
    fun tableName(): String
    fun tableSchema(): String
}
