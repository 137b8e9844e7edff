/*
 * Keeps start links in one SQL table through DatabaseHelper. Each row holds a unique code, an
 * auto-increment id that gives the creation order, and a counter of users brought. The admin page
 * reads the table a page of PAGE_SIZE rows at a time, ordered by id. Statistics collection raises
 * a link's counter by its code.
 */
package obrania.deeplinking.storage

import helpers.storage.StorageShell
import helpers.storage.jdbc_wrapping.DatabaseHelper

/**
 * Start links in the order they were made, [PAGE_SIZE] a page.
 */
interface DeeplinkStorage : StorageShell {

    // False when the code is taken already.
    fun create(code: String): Boolean

    fun page(page: Int): List<Deeplink>

    fun pagesCount(): Int

    // Adds a user to the link of this code, if there is one.
    fun countUser(code: String)

    class Base(
        private val mTableName: String,
        private val mDatabase: DatabaseHelper
    ) : DeeplinkStorage {

        override fun tableName(): String = mTableName

        override fun tableSchema(): String =
            "CREATE TABLE $mTableName(id bigint primary key auto_increment, code varchar(64) unique, " +
                "users_count int default 0);"

        override fun create(code: String): Boolean {
            var taken = false
            // A matching row makes the callback set taken, and then nothing is inserted. The
            // unique column also rejects duplicates in the database itself.
            mDatabase.executeQuery("SELECT id FROM $mTableName WHERE code = ?", { _, _ -> taken = true }, code)
            if (!taken) mDatabase.executeQueryWithoutResult("INSERT INTO $mTableName (code) VALUES (?)", code)
            return !taken
        }

        override fun page(page: Int): List<Deeplink> {
            val links = ArrayList<Deeplink>()
            // The offset is page times PAGE_SIZE: page 2 skips 10 rows and returns the 11th to
            // 15th link by id.
            mDatabase.executeQuery(
                "SELECT code, users_count FROM $mTableName ORDER BY id LIMIT ? OFFSET ?",
                { item, _ -> links.add(Deeplink(item.getString("code"), item.getInt("users_count"))) },
                PAGE_SIZE, page * PAGE_SIZE
            )
            return links
        }

        override fun pagesCount(): Int {
            var count = 0
            mDatabase.executeQuery("SELECT COUNT(*) FROM $mTableName", { item, _ -> count = item.getInt(1) })
            // Rounds up: 0 links give 0 pages, 5 give 1, 6 give 2.
            return (count + PAGE_SIZE - 1) / PAGE_SIZE
        }

        override fun countUser(code: String) {
            // A code that no row has updates nothing and raises no error here.
            mDatabase.executeQueryWithoutResult(
                "UPDATE $mTableName SET users_count = users_count + 1 WHERE code = ?", code
            )
        }
    }

    companion object {
        const val PAGE_SIZE = 5
    }
}
