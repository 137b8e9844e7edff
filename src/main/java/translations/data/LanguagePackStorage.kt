/*
 * Reads language packs from one table through a DatabaseHelper: the default code, one pack by
 * code, or every pack. It also supplies the table's create statement. Each query fills a local
 * variable from the row callback and returns it after executeQuery finishes. Instance holds the
 * one shared Base, and create must be called with a table name and helper before Instance is
 * invoked.
 */
package translations.data

import helpers.storage.StorageShell
import helpers.storage.jdbc_wrapping.DatabaseHelper

import java.sql.SQLException

interface LanguagePackStorage : StorageShell {
    fun defaultLanguageCode() : String

    fun packByLanguageCode(code: String) : LanguagePack

    fun languagePacks() : List<LanguagePack>

    /**
     * The private constructor leaves Instance.create as the only way to build a Base.
     */
    class Base private constructor(private val mTableName: String,
                                   private val mDatabase: DatabaseHelper) : LanguagePackStorage {
        override fun tableName(): String {
            return mTableName
        }

        override fun defaultLanguageCode(): String {
            var languageCode = ""

            // The bound true selects rows flagged as default. With none, the result stays empty;
            // with several, the last row read wins. Only SQLException becomes an empty code, while
            // a NULL value fails at the !! instead.
            mDatabase.executeQuery("SELECT language_code FROM $mTableName " +
                    "WHERE is_default = ?;", { item, _ ->
                languageCode = try {
                    item.getString("language_code")!!
                } catch (e: SQLException) {
                    ""
                }
            }, true)

            return languageCode
        }

        override fun packByLanguageCode(code: String): LanguagePack {
            var languagePack: LanguagePack? = null

            // At most one row can match, because tableSchema makes language_code the primary key.
            mDatabase.executeQuery("SELECT * FROM $mTableName " +
                    "WHERE `language_code` = ?;", { item, _ ->
                languagePack = LanguagePack(item)
            }, code)

            // No row for this code
            return languagePack ?: throw Exception()
        }

        override fun languagePacks(): List<LanguagePack> {
            val resultList = ArrayList<LanguagePack>()

            mDatabase.executeQuery("SELECT * FROM $mTableName;", { item, _ ->
                resultList.add(LanguagePack(item))
            })

            return resultList
        }

        override fun tableSchema(): String {
            return "CREATE TABLE $mTableName(`language_code` varchar(8) primary key," +
                    "language_name varchar(32),is_default bool);"
        }

        object Instance {
            private var mInstance: LanguagePackStorage? = null

            operator fun invoke(): LanguagePackStorage {
                if(mInstance == null) {
                    throw Exception()
                } else {
                    return mInstance!!
                }
            }

            fun create(tableName: String,
                       database: DatabaseHelper) {
                // Later calls are ignored once an instance exists, so the first table name and
                // helper stay in use.
                if(mInstance == null) {
                    mInstance = Base(tableName, database)
                }
            }
        }
    }
}
