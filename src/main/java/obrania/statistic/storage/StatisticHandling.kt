/*
 * Stores user events in one SQL table through DatabaseHelper, with one row per event. Each row
 * keeps the user and chat ids, the event name taken from StatisticType and the time in epoch
 * milliseconds. The two counting queries take a half-open time range, so neighbouring periods
 * don't share events.
 */
package obrania.statistic.storage

import helpers.storage.StorageShell
import helpers.storage.jdbc_wrapping.DatabaseHelper

/**
 * Events of users; times are epoch milliseconds, a period takes [from, to).
 */
interface StatisticHandling : StorageShell {

    fun writeStatistic(userId: Long, chatId: Long, type: StatisticType)

    // Distinct users with any event in the period.
    fun usersCount(from: Long, to: Long): Int

    fun eventsCount(type: StatisticType, from: Long, to: Long): Int

    class Base(
        private val mTableName: String,
        private val mDatabase: DatabaseHelper
    ) : StatisticHandling {

        override fun tableName(): String = mTableName

        override fun tableSchema(): String =
            "CREATE TABLE $mTableName(id int primary key auto_increment, user_id bigint, chat_id bigint, " +
                "event_name varchar(64), parameters text, date bigint, INDEX(date));"

        override fun writeStatistic(userId: Long, chatId: Long, type: StatisticType) {
            // The id 0 is not used, because the insert leaves the id to auto_increment. The time
            // is the current epoch millisecond, the same unit as the query bounds.
            mDatabase.executeStatement(
                StatisticItem(0, userId, chatId, type.toString(), emptyList(), System.currentTimeMillis())
                    .insertSQLQuery(mTableName)
            )
        }

        override fun usersCount(from: Long, to: Long): Int =
            count("SELECT COUNT(DISTINCT user_id) FROM $mTableName WHERE date >= ? AND date < ?", from, to)

        override fun eventsCount(type: StatisticType, from: Long, to: Long): Int = count(
            "SELECT COUNT(*) FROM $mTableName WHERE event_name = ? AND date >= ? AND date < ?",
            type.toString(), from, to
        )

        private fun count(sql: String, vararg params: Any): Int {
            var count = 0
            // The COUNT row sets the value. If no row comes back, it stays 0.
            mDatabase.executeQuery(sql, { item, _ -> count = item.getInt(1) }, *params)
            return count
        }
    }
}
