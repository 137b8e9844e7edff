/*
 * Records, for each user and platform name, the time of their last session in one table keyed by
 * both. Base can be built only through Instance.create, which keeps the first table name and
 * database helper it gets and ignores any later calls. Calling Instance() then returns that single
 * storage.
 */
package obrania.statistic.storage

import helpers.storage.StorageShell
import helpers.storage.jdbc_wrapping.DatabaseHelper

interface PlatformStorage : StorageShell {

    fun recordSession(userId: Long, platformName: String)

    class Base private constructor(
        private val mTableName: String,
        private val mDatabase: DatabaseHelper
    ) : PlatformStorage {

        override fun tableName(): String {
            return mTableName
        }

        // REPLACE INTO overwrites any row with the same platform and user key, so each pair keeps
        // a single row holding the current time in milliseconds, and a new pair gets a new row.
        override fun recordSession(userId: Long, platformName: String) {
            mDatabase.executeQueryWithoutResult(
                "REPLACE INTO $mTableName (platform_name, user_id, last_session) VALUES (?, ?, ?)",
                platformName,
                userId,
                System.currentTimeMillis()
            )
        }

        // The composite primary key is what lets the REPLACE in recordSession find and overwrite
        // the earlier row for that pair.
        override fun tableSchema() : String {
            return "CREATE TABLE $mTableName(" +
                "platform_name varchar(24)," +
                "user_id bigint," +
                "last_session bigint," +
                "PRIMARY KEY(`platform_name`, `user_id`));"
        }

        object Instance {

            private var mInstance: PlatformStorage? = null

            // Throws if create() has not been called yet
            operator fun invoke() : PlatformStorage {
                return mInstance ?: throw Exception()
            }

            fun create(
                tableName: String,
                db: DatabaseHelper
            ) {
                if (mInstance == null) {
                    mInstance = Base(tableName, db)
                }
            }
        }
    }
}
