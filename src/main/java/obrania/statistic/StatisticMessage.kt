/*
 * Renders one statistics value for the admin's current period. It reads the period's days from
 * StatisticsTimePeriod and turns them into an epoch-millisecond range in the system zone. The kind
 * comes from "statKind" and the count from StatisticHandling. StatisticKindChain writes the kind,
 * and the period chains change the period; both then call message again to redraw.
 */
package obrania.statistic

import core.Updating
import executables.EditTextMessage
import executables.Executable
import executables.SendMessage
import keyboard_markup.InlineButton
import keyboard_markup.InlineKeyboardMarkup
import obrania.statistic.period_time.StatisticsTimePeriod
import obrania.statistic.storage.StatisticHandling
import obrania.statistic.storage.StatisticType
import staging.StateHandling
import staging.safetyInt
import java.time.ZoneId

interface StatisticMessage {

    fun message(updating: Updating, isEdit: Boolean): Executable

    /**
     * The value of the kind in "statKind" (active users, new users or actions) for the admin's
     * period, with the buttons that move the period.
     */
    class Base(
        private val mKey: String,
        private val mStates: StateHandling,
        private val mStatistics: StatisticHandling
    ) : StatisticMessage {

        override fun message(updating: Updating, isEdit: Boolean): Executable {
            val (start, end) = StatisticsTimePeriod.Base(mStates).period(updating)
            val zone = ZoneId.systemDefault()
            // Counts take [from, to), so the range starts at the first moment of the start day.
            val from = start.atStartOfDay(zone).toInstant().toEpochMilli()
            // The upper bound is the start of the day after end, so a 1st..3rd period covers three
            // whole days.
            val to = end.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            // Any value other than NEW_USERS or ACTIONS, ACTIVE_USERS included, falls into the
            // else branch.
            val (title, value) = when (mStates.state(updating).safetyInt("statKind")) {
                NEW_USERS -> "Новые пользователи" to mStatistics.eventsCount(StatisticType.NewUser, from, to)
                ACTIONS -> "Действия" to mStatistics.eventsCount(StatisticType.CommonAction, from, to)
                else -> "Активные пользователи" to mStatistics.usersCount(from, to)
            }
            val format = StatisticsTimePeriod.DATE_FORMAT
            // The hyphen between the dates is escaped for the Markdown of the message.
            val text = "*$title*\n\n" +
                "Период: `${start.format(format)}` \\- `${end.format(format)}`\n" +
                "Значение: `$value`\n"
            val keyboard = InlineKeyboardMarkup(
                listOf(
                    listOf(
                        InlineButton("◀️ Период", callbackData = "previousStatPeriod"),
                        InlineButton("Период ▶️", callbackData = "nextStatPeriod")
                    ),
                    listOf(
                        InlineButton("Дата начала", callbackData = "pointStartDate"),
                        InlineButton("Дата конца", callbackData = "pointEndDate")
                    ),
                    listOf(InlineButton("Назад", callbackData = "backToStatViewing"))
                )
            )
            // An edit for button presses, a new message after the admin typed a date.
            return if (isEdit) EditTextMessage(mKey, text, replyMarkup = keyboard)
            else SendMessage(mKey, text, keyboard)
        }
    }

    companion object {
        /**
         * These are the values stored in "statKind". They must stay distinct and match the
         * branches of the when in message.
         */
        const val ACTIVE_USERS = 0
        const val NEW_USERS = 1
        const val ACTIONS = 2
    }
}
