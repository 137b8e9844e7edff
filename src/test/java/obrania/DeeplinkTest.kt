/*
 * Checks the admin link editor and start-link counting end to end. The bot polls the stub with
 * ExampleChains, and the tests drive it through Stub, either as the admin or as fresh users.
 * Results are read both from the bot's messages and straight from the deeplinks table. Link codes
 * are built from random user ids, so rows left by other tests or runs do not collide. Page counts
 * are computed from the table rather than assumed.
 */
package obrania

import example.ExampleChains
import obrania.deeplinking.storage.DeeplinkStorage
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import support.Stub
import support.TestBot

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeeplinkTest {
    /**
     * Lazy, so the admins row is inserted on first use and reused by every test.
     */
    private val admin by lazy { TestBot.admin() }

    @BeforeAll
    fun start() {
        // Starts the bot once for the class; every test talks to that same bot.
        TestBot.polling(ExampleChains())
    }

    private fun press(message: JSONObject, data: String, textPart: String) = Stub.press(admin, message, data, textPart)

    /**
     * Opens /admin_panel, presses the link editor button and waits until that same message shows
     * the link list.
     */
    private fun links() = press(Stub.reply(admin, "/admin_panel"), "goToLinkEditor", "Ссылки")

    /**
     * Reads the second button of the first keyboard row, which carries the page label such as
     * "1/2".
     */
    private fun pageLabel(message: JSONObject) =
        message.getJSONObject("reply_markup").getJSONArray("inline_keyboard").getJSONArray(0).getJSONObject(1).getString("text")

    private fun code() = "promo_${TestBot.newUser()}"

    /**
     * single() fails when the code has no row or several, so this also checks that the code is
     * stored once.
     */
    private fun usersCount(code: String) =
        TestBot.query("SELECT users_count FROM deeplinks WHERE code = ?", code) { it.getInt(1) }.single()

    // Presses a button that must only be answered: no message is edited.
    private fun pressAnsweredOnly(message: JSONObject, data: String) {
        // Call log entries before this index belong to earlier steps and are skipped.
        val since = Stub.calls().size
        Stub.press(admin, message.getInt("message_id"), data)
        // Waits until the press has been handled, so the call log is complete.
        Stub.barrier(admin)
        val methods = Stub.calls(since).map { it.getString("method") }
        assertTrue("answerCallbackQuery" in methods && "editMessageText" !in methods, methods.toString())
    }

    @Test
    fun `a link is made from a code, a bad or taken code is asked again, cancel goes back`() {
        val code = code()
        press(links(), "createDeeplink", "Отправьте код новой ссылки")
        // A code with spaces is refused, and the bot waits for another one.
        assertTrue(Stub.reply(admin, "no spaces!").getString("text").startsWith("Неверный код"))
        val page = Stub.reply(admin, code)
        // The new link appears on the page with a count of 0.
        assertTrue(page.getString("text").contains("https://t.me/stub_bot?start=$code — 0"))

        press(page, "createDeeplink", "Отправьте код")
        val taken = Stub.reply(admin, code)
        assertTrue(taken.getString("text").startsWith("Такая ссылка уже есть"))
        press(taken, "cancelCreatingDeeplink", "Ссылки")
        // Cancelling after a taken code adds no row and leaves the first one uncounted.
        assertEquals(0, usersCount(code))
    }

    @Test
    fun `pages hold five links and stay within bounds, the page button only answers`() {
        repeat(6) { TestBot.sql("INSERT INTO deeplinks (code) VALUES (?)", code()) }
        // With PAGE_SIZE 5 and six rows, COUNT(*) / 5 is 1.2 and CEIL gives 2, so the label reads
        // "1/2"; rows from other tests only raise the count.
        val pages = TestBot.query("SELECT CEIL(COUNT(*) / ?) FROM deeplinks", DeeplinkStorage.PAGE_SIZE) { it.getInt(1) }.single()
        val first = links()
        assertEquals("1/$pages", pageLabel(first))
        assertEquals(DeeplinkStorage.PAGE_SIZE, first.getString("text").lines().count { it.startsWith("https://t.me/stub_bot?start=") })
        // On the first page, previous stays put, and the page label button does nothing beyond
        // answering.
        pressAnsweredOnly(first, "previousDeeplinkPage")
        pressAnsweredOnly(first, "deeplinkPage")
        Stub.press(admin, first.getInt("message_id"), "nextDeeplinkPage")
        Stub.botMessage(admin) { it.getInt("message_id") == first.getInt("message_id") && pageLabel(it) == "2/$pages" }

        press(first, "createDeeplink", "Отправьте код")
        // The reply to a new code shows the last page, recomputed because the new row may open a
        // page.
        val last = Stub.reply(admin, code())
        val lastPage = TestBot.query("SELECT CEIL(COUNT(*) / ?) FROM deeplinks", DeeplinkStorage.PAGE_SIZE) { it.getInt(1) }.single()
        assertEquals("$lastPage/$lastPage", pageLabel(last))
        pressAnsweredOnly(last, "nextDeeplinkPage")
        Stub.press(admin, last.getInt("message_id"), "previousDeeplinkPage")
        Stub.botMessage(admin) { it.getInt("message_id") == last.getInt("message_id") && pageLabel(it) == "${lastPage - 1}/$lastPage" }
    }

    @Test
    fun `a new user's start link is counted once, an unknown code not at all`() {
        val code = code()
        TestBot.sql("INSERT INTO deeplinks (code) VALUES (?)", code)
        val (first, second) = TestBot.newUser() to TestBot.newUser()
        Stub.reply(first, "/start $code")
        Stub.reply(first, "/start $code")
        Stub.reply(second, "/start ${code()}")
        // The first user's second start and the second user's unknown code add nothing.
        assertEquals(1, usersCount(code))
        // The greeting goes out before the statistics chain counts the link; a barrier waits for it.
        Stub.reply(second, "/start $code")
        Stub.barrier(second)
        // The second user is no longer new after his first start, so a known code does not count
        // him.
        assertEquals(1, usersCount(code))
        val third = TestBot.newUser()
        Stub.reply(third, "/start $code")
        Stub.barrier(third)
        assertEquals(2, usersCount(code))
    }
}
