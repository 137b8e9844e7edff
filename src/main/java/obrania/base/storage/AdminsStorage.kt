package obrania.base.storage

import helpers.storage.StorageShell
import helpers.storage.jdbc_wrapping.DatabaseHelper

/**
 * Ids of the users who may use the admin panel. A row is added by hand, see README.
 */
interface AdminsStorage : StorageShell {

    fun isAdmin(userId: Long): Boolean

    class Base(
        private val mTableName: String,
        private val mDatabase: DatabaseHelper
    ) : AdminsStorage {

        override fun tableName(): String = mTableName

        override fun tableSchema(): String = "CREATE TABLE $mTableName(user_id bigint primary key);"

        override fun isAdmin(userId: Long): Boolean {
            var found = false
            mDatabase.executeQuery("SELECT user_id FROM $mTableName WHERE user_id = ?", { _, _ -> found = true }, userId)
            return found
        }
    }
}
