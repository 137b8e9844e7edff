package helpers.storage

import helpers.storage.jdbc_wrapping.PackedStatementImpl

/**
 * A row that knows the statements that store, change and remove it.
 */
abstract class Record {
    abstract fun insertSQLQuery(tableName: String): PackedStatementImpl
    abstract fun updateSQLQuery(tableName: String): PackedStatementImpl
    abstract fun deleteSQLQuery(tableName: String): PackedStatementImpl
}
