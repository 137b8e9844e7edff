package helpers.storage.jdbc_wrapping

import java.sql.Connection
import java.sql.PreparedStatement

/**
 * SQL with its values, bound in order to the "?" placeholders.
 */
class PackedStatementImpl(private val mSql: String, private vararg val mParams: Any) {
    fun prepared(connection: Connection): PreparedStatement =
        connection.prepareStatement(mSql).apply {
            mParams.forEachIndexed { index, param -> setObject(index + 1, param) }
        }
}
