/*
 * Looks up a translated string by key and language code in one table through a DatabaseHelper, and
 * supplies that table's create statement. A missing row and a read error during the lookup both
 * surface as TextPairNotFound. Instance keeps one shared storage, which create must set up before
 * invoke is used.
 */
package translations.data

import helpers.storage.StorageShell
import helpers.storage.jdbc_wrapping.DatabaseHelper

import java.sql.SQLException

import translations.domain.TextPairNotFound

interface TextPairStorage : StorageShell {
    fun string(key: String, languageCode: String) : String

    class Base(private val mTableName: String,
               private val mDatabase: DatabaseHelper) : TextPairStorage {
        override fun tableName(): String {
            return mTableName
        }

        /**
         * If no row matches, TextPairNotFound is thrown. If several match, the last row read wins.
         */
        override fun string(key: String, languageCode: String): String {
            var value: String? = null

            // Parameters are bound in the order of the question marks, so languageCode is passed
            // before key.
            mDatabase.executeQuery("SELECT string_value FROM $mTableName " +
                    "WHERE language_code = ? AND string_key = ?", { item, _ ->
                value = try {
                    item.getString("string_value")!!
                } catch (e: SQLException) {
                    throw TextPairNotFound(key, languageCode)
                }
            }, languageCode, key)

            return value ?: throw TextPairNotFound(key, languageCode)
        }

        override fun tableSchema(): String {
            // string_key holds at most 32 characters, and language_code at most 8, the same width
            // as in the language table.
            return "CREATE TABLE $mTableName(id bigint primary key auto_increment," +
                    "language_code varchar(8),string_key varchar(32),string_value text);"
        }

        /**
         * create keeps only the first storage made, and invoke throws a plain Exception until
         * create has been called.
         */
        object Instance {
            private var mInstance: TextPairStorage? = null

            operator fun invoke(): TextPairStorage {
                if(mInstance == null) {
                    throw Exception()
                } else {
                    return mInstance!!
                }
            }

            fun create(tableName: String,
                       database: DatabaseHelper) {
                if(mInstance == null) {
                    mInstance = Base(tableName, database)
                }
            }
        }
    }
}
