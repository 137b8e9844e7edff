/*
 * Shows a count of distinct users with any event, either for a recent window or for all time. Each
 * subclass fixes the callback, the title and the window. The base chain queries StatisticHandling
 * and edits the message, with a button back to the statistics menu.
 */
package obrania.statistic.chains

import chain.Chain
import core.Updating
import executables.AnswerToCallback
import executables.EditTextMessage
import executables.Executable
import handlers.OnCallbackGotten
import helpers.convertToVertical
import keyboard_markup.InlineButton
import keyboard_markup.InlineKeyboardMarkup
import obrania.statistic.storage.StatisticHandling

/**
 * Shows how many users acted in the last [mSinceMinutes] minutes, or ever when it is null.
 */
open class UsersCountChain(
    callbackData: String,
    private val mTitle: String,
    private val mStatistics: StatisticHandling,
    private val mSinceMinutes: Long?
) : Chain(OnCallbackGotten(callbackData)) {
    override suspend fun executableChain(updating: Updating): List<Executable> {
        val now = System.currentTimeMillis()
        // Example: 5 minutes gives from = now − 300000 ms. Null gives 0, the epoch, so every
        // stored event counts.
        val from = mSinceMinutes?.let { now - it * 60_000 } ?: 0L
        // The upper bound is exclusive, so now + 1 also counts an event written in this same
        // millisecond.
        val count = mStatistics.usersCount(from, now + 1)
        return listOf(
            AnswerToCallback(mKey),
            EditTextMessage(
                mKey,
                "*$mTitle*\n\nПользователей: `$count`\n",
                replyMarkup = InlineKeyboardMarkup(
                    listOf(InlineButton("Назад", callbackData = "backToStatViewing")).convertToVertical()
                )
            )
        )
    }
}

class AllTimeUsersChain(statistics: StatisticHandling) :
    UsersCountChain("allTimeUsersStat", "За всё время", statistics, null)

class RealTimeUsersChain(statistics: StatisticHandling) :
    UsersCountChain("realTimeUsersStat", "За последние 5 минут", statistics, 5)
