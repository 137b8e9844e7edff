/*
 * Represents one row of a language table (code, display name, default flag) and builds the
 * parameterised delete, insert and update statements that Record asks for, each keyed by the
 * language code. Rows are read in through the ResultSet constructor, and callers reach the private
 * fields only through map.
 */
package translations.data

import helpers.storage.Record
import helpers.storage.jdbc_wrapping.PackedStatementImpl

import java.sql.ResultSet
import java.sql.SQLException

data class LanguagePack(private val mLanguageCode: String,
                        private val mLanguageName: String,
                        private val mIsDefault: Boolean) : Record() {

    /**
     * Lets callers turn a pack into any type T without getters; for example, a mapper that returns
     * languageName yields just the display name.
     */
    interface Mapper<out T> {
        fun map(languageCode: String, languageName: String, isDefault: Boolean): T
    }

    @Throws(SQLException::class)
    constructor(item: ResultSet) : this(
            item.getString("language_code"),
            item.getString("language_name"),
            item.getBoolean("is_default"))

    fun <T> map(mapper: Mapper<T>) : T {
        return mapper.map(mLanguageCode, mLanguageName, mIsDefault)
    }

    override fun deleteSQLQuery(tableName: String): PackedStatementImpl {
        return PackedStatementImpl("DELETE FROM $tableName WHERE `language_code` = ?", mLanguageCode)
    }

    override fun insertSQLQuery(tableName: String): PackedStatementImpl {
        return PackedStatementImpl("INSERT INTO $tableName (`language_code`, `language_name`, `is_default`) " +
                "VALUES(?, ?, ?)", mLanguageCode, mLanguageName, mIsDefault)
    }

    /**
     * The same code fills both SET and WHERE, so this statement can change only the name and
     * default flag of an existing row, never its code.
     */
    override fun updateSQLQuery(tableName: String): PackedStatementImpl {
        return PackedStatementImpl("UPDATE $tableName " +
                "SET `language_code` = ?, `language_name` = ?, `is_default` = ? " +
                "WHERE `language_code` = ?", mLanguageCode, mLanguageName, mIsDefault, mLanguageCode)
    }
}
