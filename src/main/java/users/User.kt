package users

import helpers.storage.Record
import helpers.storage.jdbc_wrapping.PackedStatementImpl
import java.sql.ResultSet

/**
 * An user data class.
 *
 * Represents user, who's using tg-bot.
 *
 * @param id identifier of user
 * @param username username of this account
 * @param firstName an user account's name that has been set by user
 * @param secondName an user account's second name which is set by user
 * @param languageCode language code of this account
 * @param isPremium true if this account is premium, false otherwise.
 * @param isActive true if this user is active, false otherwise
 */
data class User(
    private val mId : Long,
    private val mUsername : String,
    private val mFirstName : String,
    private val mSecondName : String,
    private val mLanguageCode : String,
    private val mIsPremium : Boolean,
    private val mIsActive : Boolean,
    private val mJoinDate : Long
) : Record() {

    /**
     * Column labels must match the names used in insertSQLQuery. A SQL NULL reads as 0 or false
     * for the numeric and boolean columns, while a NULL string fails the non-null parameter check.
     */
    constructor(result: ResultSet) : this(
        result.getLong("id"),
        result.getString("username"),
        result.getString("firstName"),
        result.getString("secondName"),
        result.getString("languageCode"),
        result.getBoolean("isPremium"),
        result.getBoolean("isActive"),
        result.getLong("joinDate")
    )

    /**
     * The fields are private, so callers read them only through a Mapper.
     */
    interface Mapper<T> {
        fun map(
            id : Long,
            username: String,
            firstName: String,
            secondName: String,
            languageCode: String,
            isPremium: Boolean,
            isActive: Boolean,
            joinDate: Long
        ) : T
    }

    fun <T> map(mapper: Mapper<T>) : T {
        // Arguments follow constructor order; swapping same-typed strings would compile silently.
        return mapper.map(
            mId,
            mUsername,
            mFirstName,
            mSecondName,
            mLanguageCode,
            mIsPremium,
            mIsActive,
            mJoinDate
        )
    }

    override fun insertSQLQuery(tableName : String): PackedStatementImpl {
        // REPLACE deletes any row with the same key, then inserts, so it also overwrites. The
        // value order must match the column list.
        return PackedStatementImpl(
            "REPLACE INTO ${tableName} (`id`,`username`,`firstName`, `secondName`,`languageCode`,`isPremium`,`isActive`,`joinDate`) " +
                    "VALUES(?,?, ?,?,?,?,?,?);",
            mId,
            mUsername,
            mFirstName,
            mSecondName,
            mLanguageCode,
            mIsPremium,
            mIsActive,
            mJoinDate
        )
    }

    override fun updateSQLQuery(tableName : String): PackedStatementImpl {
        // The id comes last because the WHERE placeholder follows the SET placeholders.
        return PackedStatementImpl(
            "update `${tableName}` set `username` = ?, `firstName` = ?, `secondName` = ?, `languageCode` = ?, " +
                    "`isPremium` = ?, `isActive` = ?, `joinDate` = ? where `id` = ?;",
            mUsername,
            mFirstName,
            mSecondName,
            mLanguageCode,
            mIsPremium,
            mIsActive,
            mJoinDate,
            mId
        )
    }

    override fun deleteSQLQuery(tableName : String): PackedStatementImpl {
        // Placeholders bind values only, so the table name is part of the text.
        return PackedStatementImpl(
            "delete from ${tableName} where `id` = ?",
            mId
        )
    }
}
