/*
 * Holds one statistics event as a database record and builds its insert, update and delete
 * statements as parameterised SQL. The fields are private and read only through Mapper.
 */
package obrania.statistic.storage

import helpers.storage.Record
import helpers.storage.jdbc_wrapping.PackedStatementImpl

/**
 * One event of a user in a chat at [mDate] (epoch milliseconds).
 */
data class StatisticItem(
    private val mId: Int,
    private val mUserId: Long,
    private val mChatId: Long,
    private val mEventName: String,
    private val mParameters: List<Pair<String, Any>>,
    private val mDate: Long
) : Record() {

    /**
     * The mapper gets the fields in the same order as the constructor takes them.
     */
    interface Mapper<T> {
        fun map(
            id: Int,
            userId: Long,
            chatId: Long,
            eventName: String,
            parameters: List<Pair<String, Any>>,
            date: Long
        ): T
    }

    fun <T> map(mapper: Mapper<T>): T = mapper.map(mId, mUserId, mChatId, mEventName, mParameters, mDate)

    // id is left to auto_increment; the parameters are kept as the JSON of StatisticItemToJson.
    override fun insertSQLQuery(tableName: String): PackedStatementImpl = PackedStatementImpl(
        "INSERT INTO $tableName (user_id, chat_id, event_name, parameters, date) VALUES (?, ?, ?, ?, ?)",
        mUserId, mChatId, mEventName, parametersJson(), mDate
    )

    /**
     * Update and delete match on id, so they need the row's real id rather than the 0 used when
     * inserting.
     */
    override fun updateSQLQuery(tableName: String): PackedStatementImpl = PackedStatementImpl(
        "UPDATE $tableName SET user_id = ?, chat_id = ?, event_name = ?, parameters = ?, date = ? WHERE id = ?",
        mUserId, mChatId, mEventName, parametersJson(), mDate, mId
    )

    override fun deleteSQLQuery(tableName: String): PackedStatementImpl =
        PackedStatementImpl("DELETE FROM $tableName WHERE id = ?", mId)

    /**
     * The item is mapped through StatisticItemToJson, and only its "parameters" array is stored as
     * text.
     */
    private fun parametersJson(): String = map(StatisticItemToJson()).getJSONArray("parameters").toString()
}
