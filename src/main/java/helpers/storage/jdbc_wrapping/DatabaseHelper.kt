package helpers.storage.jdbc_wrapping

import helpers.storage.StorageShell
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet

/**
 * Runs statements on the database, each on a connection of its own, so threads can share it.
 */
class DatabaseHelper(
    private val mUrl: String,
    private val mUser: String,
    private val mPassword: String
) {
    private fun <T> connected(action: (Connection) -> T): T =
        DriverManager.getConnection(mUrl, mUser, mPassword).use(action)

    // onRow gets each row with its index.
    fun executeQuery(sql: String, onRow: (ResultSet, Int) -> Unit, vararg params: Any) = connected { connection ->
        PackedStatementImpl(sql, *params).prepared(connection).use { statement ->
            statement.executeQuery().use { result ->
                var index = 0
                while (result.next()) onRow(result, index++)
            }
        }
    }

    fun executeQueryWithoutResult(sql: String, vararg params: Any) =
        executeStatement(PackedStatementImpl(sql, *params))

    // Runs a statement such as a Record's insertSQLQuery.
    fun executeStatement(statement: PackedStatementImpl) = connected { connection ->
        statement.prepared(connection).use { it.executeUpdate() }
    }

    // Creates the storage's table unless it is there already.
    fun createTable(storage: StorageShell) = connected { connection ->
        val exists = connection.metaData
            .getTables(connection.catalog, null, storage.tableName(), arrayOf("TABLE"))
            .use { it.next() }
        if (!exists) connection.createStatement().use { it.execute(storage.tableSchema()) }
    }
}
