/*
 * Stores users one row each, keyed by id, and answers counts, id-ordered pages and single lookups;
 * counts and pages can be limited to active users.
 */
package users

import all_users_handling.storage.UserNotFoundException
import helpers.storage.StorageShell
import helpers.storage.jdbc_wrapping.DatabaseHelper

/**
 * Every user who ever wrote to the bot; pages hold [PAGE_SIZE] users in id order.
 */
interface AllUsersStorage : StorageShell {

    fun countUser(onlyActive: Boolean): Int

    fun userPage(page: Int, onlyActive: Boolean): List<User>

    fun userById(id: Long): User

    fun saveUser(user: User)

    class Base(
        private val mTableName: String,
        private val mDatabase: DatabaseHelper
    ) : AllUsersStorage {

        override fun tableName(): String = mTableName

        // utf8mb4 lets names hold four-byte characters such as emoji.
        override fun tableSchema(): String =
            "CREATE TABLE $mTableName(`id` bigint primary key, `username` varchar(255), " +
                "`firstName` varchar(255), `secondName` varchar(255), `languageCode` varchar(16), " +
                "`isPremium` bool, `isActive` bool, `joinDate` bigint) DEFAULT CHARSET=utf8mb4;"

        override fun countUser(onlyActive: Boolean): Int {
            var count = 0
            // "isActive OR ?" takes !onlyActive: with onlyActive false the parameter is true and
            // every row counts, and with onlyActive true only active rows do.
            mDatabase.executeQuery(
                "SELECT COUNT(*) FROM $mTableName WHERE isActive OR ?", { item, _ -> count = item.getInt(1) },
                !onlyActive
            )
            return count
        }

        override fun userPage(page: Int, onlyActive: Boolean): List<User> {
            val users = ArrayList<User>()
            // Page 0 reads rows 0 to 99 and page 2 reads from offset 200, both ordered by id, so
            // pages don't overlap while the table is unchanged.
            mDatabase.executeQuery(
                "SELECT * FROM $mTableName WHERE isActive OR ? ORDER BY id LIMIT ? OFFSET ?",
                { item, _ -> users.add(User(item)) }, !onlyActive, PAGE_SIZE, page * PAGE_SIZE
            )
            return users
        }

        override fun userById(id: Long): User {
            var user: User? = null
            // id is the primary key, so at most one row sets user; no row leaves it null, and the
            // lookup throws UserNotFoundException.
            mDatabase.executeQuery("SELECT * FROM $mTableName WHERE id = ?", { item, _ -> user = User(item) }, id)
            return user ?: throw UserNotFoundException(id)
        }

        override fun saveUser(user: User) {
            mDatabase.executeStatement(user.insertSQLQuery(mTableName))
        }
    }

    companion object {
        const val PAGE_SIZE = 100
    }
}
