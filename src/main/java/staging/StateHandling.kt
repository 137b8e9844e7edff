/*
 * Keeps each user's state as rows of (user_id, state_key, state_value) in one table and reads all
 * of a user's rows at once into a UserState. Changes come back through write, which upserts the
 * put keys and then removes the deleted ones.
 */
package staging

import core.Updating
import helpers.storage.StorageShell
import helpers.storage.jdbc_wrapping.DatabaseHelper
import updating.UserIdUpdating

/**
 * Per-user key/values kept in a table, read as a UserState.
 */
interface StateHandling : StorageShell {

    fun state(updating: Updating): UserState

    fun state(userId: Long): UserState

    fun write(userId: Long, values: Map<String, String>, deleted: Set<String>)

    class Base(
        private val mTableName: String,
        private val mDatabase: DatabaseHelper
    ) : StateHandling {

        override fun tableName(): String = mTableName

        override fun tableSchema(): String =
            "CREATE TABLE $mTableName(user_id bigint, state_key varchar(64), state_value text, " +
                "PRIMARY KEY(`user_id`, `state_key`));"

        override fun state(updating: Updating): UserState = state(updating.map(UserIdUpdating()))

        override fun state(userId: Long): UserState {
            val values = mutableMapOf<String, String>()
            // Every row of the user adds one entry, so a user with no rows gets an empty map and
            // any UserState read on it throws NotFoundStateValue.
            mDatabase.executeQuery("SELECT state_key, state_value FROM $mTableName WHERE user_id = ?", { item, _ ->
                values[item.getString("state_key")] = item.getString("state_value")
            }, userId)
            return UserState(userId, values)
        }

        override fun write(userId: Long, values: Map<String, String>, deleted: Set<String>) {
            // REPLACE relies on the (user_id, state_key) primary key: writing "3" over a stored
            // "2" for the same key leaves one row holding "3".
            values.forEach { (key, value) ->
                mDatabase.executeQueryWithoutResult(
                    "REPLACE INTO $mTableName (user_id, state_key, state_value) VALUES (?, ?, ?)",
                    userId, key, value
                )
            }
            deleted.forEach {
                mDatabase.executeQueryWithoutResult(
                    "DELETE FROM $mTableName WHERE user_id = ? AND state_key = ?", userId, it
                )
            }
        }
    }
}
