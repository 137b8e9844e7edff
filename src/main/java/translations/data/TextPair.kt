/*
 * Represents one stored translation (id, language code, key, value) and builds the parameterised
 * statements Record needs, with delete and update finding the row by id. The ResultSet constructor
 * reads a row, and map hands the private fields to a caller's Mapper.
 */
package translations.data

import helpers.storage.Record
import helpers.storage.jdbc_wrapping.PackedStatementImpl

import java.sql.ResultSet
import java.sql.SQLException

data class TextPair(private val mId: Long,
                    private val mLanguageCode: String,
                    private val mKey: String,
                    private val mValue: String) : Record() {

    interface Mapper<out T> {
        fun map(id: Long, languageCode: String, key: String, value: String): T
    }

    @Throws(SQLException::class)
    constructor(item: ResultSet) : this(
            item.getLong("id"),
            item.getString("language_code"),
            item.getString("string_key"),
            item.getString("string_value")
    )

    fun <T> map(mapper: Mapper<T>): T {
        return mapper.map(mId, mLanguageCode, mKey, mValue)
    }

    override fun deleteSQLQuery(tableName: String): PackedStatementImpl {
        return PackedStatementImpl("DELETE FROM $tableName WHERE `id` = ?", mId)
    }

    /**
     * The id is left out, so the auto_increment column in TextPairStorage's schema assigns it and
     * mId goes unused here.
     */
    override fun insertSQLQuery(tableName: String): PackedStatementImpl {
        return PackedStatementImpl("INSERT INTO $tableName (`language_code`, `string_key`, `string_value`) " +
                "VALUES (?, ?, ?)", mLanguageCode, mKey, mValue)
    }

    /**
     * Because the row is found by id, the language code and key may change here as well as the
     * value.
     */
    override fun updateSQLQuery(tableName: String): PackedStatementImpl {
        return PackedStatementImpl("UPDATE $tableName " +
                "SET `language_code` = ?, `string_key` = ?, `string_value` = ? " +
                "WHERE `id` = ?", mLanguageCode, mKey, mValue, mId)
    }
}
