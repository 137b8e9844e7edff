/*
 * Checks how the bot records users and events, and how the admin statistics screens count them.
 * The integration tests start the bot against the stub, send updates as fresh users, and poll the
 * users and statistics tables until the statistics chain has written, since it runs after the
 * reply. For the admin screens, they insert events on a chosen day and walk the menus through date
 * entry and the period buttons. Two unit tests call StatisticsTimePeriod directly, one for moving
 * a period and one for parsing dates.
 */
package obrania

import core.Updating
import core.storage.Storages
import example.ExampleChains
import obrania.statistic.period_time.StatisticsTimePeriod
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import support.Stub
import support.TestBot
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StatisticsTest {
    private val admin by lazy { TestBot.admin() }
    /**
     * Same layout as the one parseDay accepts, so dates typed here are read back.
     */
    private val format = DateTimeFormatter.ofPattern("dd.MM.yyyy")

    @BeforeAll
    fun start() {
        TestBot.polling(ExampleChains())
    }

    /**
     * Null while the row is absent, which lets await poll for it.
     */
    private fun user(id: Long) = TestBot.query("SELECT isActive, joinDate FROM users WHERE id = ?", id) {
        it.getBoolean(1) to it.getLong(2)
    }.singleOrNull()

    private fun events(id: Long, type: String) =
        TestBot.query("SELECT COUNT(*) FROM statistics WHERE user_id = ? AND event_name = ?", id, type) { it.getInt(1) }.single()

    private fun press(message: JSONObject, data: String, textPart: String) = Stub.press(admin, message, data, textPart)

    private fun menu() = press(Stub.reply(admin, "/admin_panel"), "startViewStat", "Выберите, что показать")

    @Test
    fun `each update saves its user and an action, a first one also a new user, a block makes him inactive`() {
        val user = TestBot.newUser()
        // The greeting goes out before the statistics chain saves the user, so each check waits.
        Stub.reply(user, "/start", firstName = "Ann")
        // joinDate is in epoch milliseconds and must lie within the last minute.
        val (active, joined) = Stub.await { user(user) }
        assertTrue(active && System.currentTimeMillis() - joined < 60_000)
        Stub.reply(user, "/start")
        // Each update writes one CommonAction, so two starts give two.
        Stub.await { events(user, "CommonAction").takeIf { it == 2 } }
        // NewUser is written only for the user's first update.
        assertEquals(1, events(user, "NewUser"))

        Stub.member(user, "kicked")
        Stub.await { user(user)?.takeIf { !it.first } }
        Stub.member(user, "member")
        // Rejoining makes the user active again and keeps his first join date.
        assertEquals(true to joined, Stub.await { user(user)?.takeIf { it.first } })
    }

    @Test
    fun `active users, new users and actions are shown for the period the admin enters`() {
        // A day between 2001 and about 2014 is chosen from the random id; for example, id % 5000 =
        // 10 gives 2001-01-11. This makes it unlikely that events of other runs fall in the
        // period.
        val day = LocalDate.of(2001, 1, 1).plusDays(TestBot.newUser() % 5000)
        val (first, second, third) = listOf(TestBot.newUser(), TestBot.newUser(), TestBot.newUser())
        // Events are stamped at noon local time, so each one sits well inside its day whatever the
        // offset.
        fun event(user: Long, type: String, date: LocalDate) = TestBot.sql(
            "INSERT INTO statistics (user_id, chat_id, event_name, parameters, date) VALUES (?, ?, ?, '[]', ?)",
            user, user, type, date.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        )
        listOf("CommonAction", "CommonAction", "NewUser").forEach { event(first, it, day) }
        event(second, "CommonAction", day)
        // Over day and day+1 this gives three distinct users, two NewUser events and four
        // CommonAction events.
        listOf("CommonAction", "NewUser").forEach { event(third, it, day.plusDays(1)) }

        val shown = press(menu(), "activeUsersStat", "Активные пользователи")
        press(shown, "pointStartDate", "Отправьте дату начала")
        // An impossible date is refused before the start is set.
        assertTrue(Stub.reply(admin, "31.02.2001").getString("text").startsWith("Неверная дата"))
        Stub.reply(admin, day.format(format))
        val prompt = Stub.botMessage(admin, "Период: ${day.format(format)} - ")
        press(prompt, "pointEndDate", "Отправьте дату конца")
        val period = Stub.reply(admin, day.plusDays(1).format(format))
        val dates = "Период: ${day.format(format)} - ${day.plusDays(1).format(format)}"
        // Active users counts the distinct users with any event in the period: first, second and
        // third.
        assertEquals("Активные пользователи\n\n$dates\nЗначение: 3\n", period.getString("text"))

        press(period, "newUsersStat", "Новые пользователи\n\n$dates\nЗначение: 2")
        press(period, "actionsStat", "Действия\n\n$dates\nЗначение: 4")
        // Going back moves the two-day period by two days, onto days with no events.
        press(period, "previousStatPeriod", "Значение: 0")
        // Moving forward again restores the original period and its value.
        press(period, "nextStatPeriod", "$dates\nЗначение: 4")
        // Cancelling date entry leaves the period as it was.
        press(press(period, "pointStartDate", "Отправьте дату"), "cancelEnteringDate", "$dates\nЗначение: 4")
        press(press(period, "backToStatViewing", "Выберите, что показать"), "backToAdminPanel", "Панель админа")
    }

    @Test
    fun `all-time users and users of the last five minutes are counted`() {
        val menu = menu()
        val allTime = press(menu, "allTimeUsersStat", "За всё время").getString("text")
        val users = TestBot.query("SELECT COUNT(DISTINCT user_id) FROM statistics") { it.getInt(1) }.single()
        // All-time users are the distinct user ids in the statistics table.
        assertTrue(allTime.endsWith("Пользователей: $users\n"))

        val recent = press(press(menu, "backToStatViewing", "Выберите"), "realTimeUsersStat", "За последние 5 минут")
        // Five minutes ago in epoch milliseconds, the window the real-time screen counts.
        val since = System.currentTimeMillis() - 5 * 60_000
        val online = TestBot.query("SELECT COUNT(DISTINCT user_id) FROM statistics WHERE date >= ?", since) { it.getInt(1) }.single()
        assertTrue(recent.getString("text").endsWith("Пользователей: $online\n"))
    }

    @Test
    fun `a period moves by its length and its start stays before its end`() {
        val period = StatisticsTimePeriod.Base(Storages.Main.Provider().stStateStorage)
        // An update carrying only a chat id, which is enough for the period to key its state.
        val admin = Updating(JSONObject().put("message", JSONObject().put("chat", JSONObject().put("id", TestBot.newUser()))))
        val (march1, march10) = LocalDate.of(2026, 3, 1) to LocalDate.of(2026, 3, 10)
        // With nothing stored, the period runs from today to today.
        assertEquals(LocalDate.now() to LocalDate.now(), period.period(admin))
        period.pointStart(admin, march1)
        period.pointEnd(admin, march10)
        // March 1 to 10 is ten days, so moving forward gives March 11 to 20.
        period.shift(admin, true)
        assertEquals(LocalDate.of(2026, 3, 11) to LocalDate.of(2026, 3, 20), period.period(admin))
        period.shift(admin, false)
        period.shift(admin, false)
        // Two steps back from March 11 to 20 give March 1 to 10, then February 19 to 28.
        assertEquals(LocalDate.of(2026, 2, 19) to LocalDate.of(2026, 2, 28), period.period(admin))
        period.pointStart(admin, march10)
        // A start after the end pulls the end to it.
        assertEquals(march10 to march10, period.period(admin))
        period.pointEnd(admin, march1)
        // An end before the start pulls the start to it.
        assertEquals(march1 to march1, period.period(admin))
    }

    @Test
    fun `a date is read as dd_MM_yyyy only`() {
        // Surrounding spaces are trimmed.
        assertEquals(LocalDate.of(2026, 3, 5), StatisticsTimePeriod.parseDay(" 05.03.2026 "))
        // Impossible days, one-digit fields, other layouts and blank input all give null.
        listOf("31.02.2026", "5.3.2026", "2026-03-05", "05.13.2026", "").forEach { assertNull(StatisticsTimePeriod.parseDay(it)) }
    }
}
