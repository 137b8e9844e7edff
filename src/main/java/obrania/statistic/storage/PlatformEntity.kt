/*
 * Maps one row of a table of session times per user and platform to an object. The ResultSet
 * constructor reads a stored row. Each query builder returns a parameterized statement for the
 * given table name, with its arguments in placeholder order.
 */
package obrania.statistic.storage

import helpers.storage.Record
import helpers.storage.jdbc_wrapping.PackedStatementImpl

import java.sql.ResultSet

data class PlatformEntity(
    val mPlatformName: String,
    val mUserId: Long,
    val mLastSessionTime: Long
): Record() {

    /**
     * Reads the columns by name, so the result set must include platform_name, user_id and
     * last_session.
     */
    constructor(item: ResultSet): this(
        item.getString("platform_name"),
        item.getLong("user_id"),
        item.getLong("last_session")
    )

    override fun insertSQLQuery(tableName: String): PackedStatementImpl {
        return PackedStatementImpl(
            "INSERT INTO $tableName (platform_name, user_id, last_session) VALUES(?, ?, ?)",
            mPlatformName,
            mUserId,
            mLastSessionTime
        )
    }

    /**
     * Changes only last_session, while the user id and platform name pick the row, so the
     * arguments run as time, user, platform.
     */
    override fun updateSQLQuery(tableName: String): PackedStatementImpl {
        return PackedStatementImpl(
            "UPDATE $tableName SET last_session = ? WHERE user_id = ? AND platform_name = ?",
            mLastSessionTime,
            mUserId,
            mPlatformName
        )
    }

    override fun deleteSQLQuery(tableName: String): PackedStatementImpl {
        // Matches both key columns, so only this platform's row of the user is removed.
        return PackedStatementImpl(
            "DELETE FROM $tableName WHERE `user_id` = ? AND `platform_name` = ?",
            mUserId,
            mPlatformName
        )
    }
}
