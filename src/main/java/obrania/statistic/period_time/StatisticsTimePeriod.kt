/*
 * Keeps the admin's statistics period as two epoch-day integers in the state. Reading falls back
 * to today for each bound that is unset. shift, pointStart and pointEnd all read the current
 * period and write both bounds through save. Commands that change it also keep start from passing
 * end. The companion holds the strict dd.MM format for parsing and printing.
 */
package obrania.statistic.period_time

import core.Updating
import staging.StateHandling
import staging.safetyInt
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.ResolverStyle

/**
 * The admin's statistics period, whole days from "statStartDay" to "statEndDay" (epoch days,
 * both included); today..today until set.
 */
interface StatisticsTimePeriod {

    fun period(updating: Updating): Pair<LocalDate, LocalDate>

    fun reset(updating: Updating)

    // Moves the period by its own length, back or forth.
    fun shift(updating: Updating, forward: Boolean)

    // A start after the end moves the end to it, an end before the start moves the start.
    fun pointStart(updating: Updating, day: LocalDate)

    fun pointEnd(updating: Updating, day: LocalDate)

    class Base(private val mStates: StateHandling) : StatisticsTimePeriod {

        override fun period(updating: Updating): Pair<LocalDate, LocalDate> {
            val state = mStates.state(updating)
            val today = LocalDate.now().toEpochDay().toInt()
            // A stored -1 is read as unset and replaced by today. Each bound falls back on its
            // own.
            val start = state.safetyInt("statStartDay").takeIf { it != -1 } ?: today
            val end = state.safetyInt("statEndDay").takeIf { it != -1 } ?: today
            return Pair(LocalDate.ofEpochDay(start.toLong()), LocalDate.ofEpochDay(end.toLong()))
        }

        override fun reset(updating: Updating) {
            mStates.state(updating).editor(mStates).apply {
                deleteValue("statStartDay")
                deleteValue("statEndDay")
            }.commit()
        }

        override fun shift(updating: Updating, forward: Boolean) {
            val (start, end) = period(updating)
            // The length counts both ends: days 1..7 give 7. Forward makes the period days 8..14,
            // back makes it the 7 days before.
            val length = (end.toEpochDay() - start.toEpochDay() + 1) * if (forward) 1 else -1
            save(updating, start.plusDays(length), end.plusDays(length))
        }

        override fun pointStart(updating: Updating, day: LocalDate) {
            val end = period(updating).second
            // Example: with an end at day 10, a start of day 12 moves the end to 12 as well.
            save(updating, day, if (day.isAfter(end)) day else end)
        }

        override fun pointEnd(updating: Updating, day: LocalDate) {
            val start = period(updating).first
            // Mirrors pointStart: an end before the start also moves the start to that day.
            save(updating, if (day.isBefore(start)) day else start, day)
        }

        // Both bounds are written in one commit. After any change both keys are set, so neither
        // falls back to today any more.
        private fun save(updating: Updating, start: LocalDate, end: LocalDate) {
            mStates.state(updating).editor(mStates).apply {
                putInt("statStartDay", start.toEpochDay().toInt())
                putInt("statEndDay", end.toEpochDay().toInt())
            }.commit()
        }
    }

    companion object {
        /**
         * STRICT rejects out-of-range days and months instead of adjusting them. It needs uuuu,
         * because yyyy is year-of-era and would need an era under STRICT.
         */
        val DATE_FORMAT: DateTimeFormatter =
            DateTimeFormatter.ofPattern("dd.MM.uuuu").withResolverStyle(ResolverStyle.STRICT)

        // A dd.MM.yyyy date, or null for anything else.
        fun parseDay(text: String): LocalDate? = try {
            // Trimming lets spaces or a line break around the date pass.
            LocalDate.parse(text.trim(), DATE_FORMAT)
        } catch (e: DateTimeParseException) {
            null
        }
    }
}
