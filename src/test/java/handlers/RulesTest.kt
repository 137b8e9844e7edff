/*
 * Unit tests that build updates by hand and check, without a running bot, how events recognize
 * updates and how text is escaped for MarkdownV2. They also check how keyboards and broadcast
 * buttons are parsed, how a broadcast becomes a request, and what mappers return for updates they
 * can't read.
 */
package handlers

import broadcast.BroadcastMessageType
import broadcast.RawBroadcast
import broadcast.RawBroadcastToExecutable
import core.Updating
import helpers.BroadcastButtonsParser
import helpers.IncorrectBroadcastButtonsSyntax
import helpers.ToMarkdownSupported
import keyboard_markup.InlineKeyboardFactory
import keyboard_markup.InlineKeyboardMarkup
import okhttp3.FormBody
import org.json.JSONException
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import updating.UpdatingMessage
import updating.UpdatingQuestionIndex

class RulesTest {
    /**
     * Minimal updates carrying only a callback's data or a message's text.
     */
    private fun callback(data: String) =
        Updating(JSONObject().put("callback_query", JSONObject().put("data", data)))

    private fun message(text: String) = Updating(JSONObject().put("message", JSONObject().put("text", text)))

    @Test
    fun `a callback is recognized by its data or its data= form only`() {
        val event = OnCallbackGotten("languagePack")
        assertTrue(event.recognized(callback("languagePack")))
        // "languagePack=en" matches through the "=" form, while "languagePacks" has no "=" after
        // the key and is refused.
        assertTrue(event.recognized(callback("languagePack=en")))
        assertFalse(event.recognized(callback("languagePacks")))
        assertFalse(event.recognized(callback("xlanguagePack=en")))
        assertFalse(event.recognized(message("languagePack")))
    }

    @Test
    fun `a command is the first word of a message`() {
        val event = CommandEvent("/start")
        assertTrue(event.recognized(message("/start")))
        // Words after the first are allowed, but the first word must equal the command.
        assertTrue(event.recognized(message("/start promo_1")))
        assertFalse(event.recognized(message("/started")))
        assertFalse(event.recognized(message("say /start")))
        assertFalse(event.recognized(callback("/start")))
    }

    @Test
    fun `every character MarkdownV2 reserves is escaped`() {
        // Each reserved character, the backslash included, gets one backslash in front, while
        // Cyrillic letters and the space stay as they are.
        assertEquals(
            "a\\_b\\*\\[c\\]\\(d\\)\\~\\`\\>\\#\\+\\-\\=\\|\\{\\}\\.\\!\\\\ я",
            ToMarkdownSupported.Base("a_b*[c](d)~`>#+-=|{}.!\\ я").convertedString()
        )
    }

    @Test
    fun `an inline keyboard is rebuilt from reply markup, anything else throws`() {
        val markup = JSONObject(
            """{"inline_keyboard":[[{"text":"Site","url":"https://example.org"},{"text":"Go","callback_data":"go"}]]}"""
        )
        // The markup is fed back in pretty-printed form, and similar compares the JSON regardless
        // of key order.
        assertTrue(markup.similar(InlineKeyboardFactory(markup.toString(2)).createMarkup().toJson()))
        listOf("", "{}", "not json").forEach { assertThrows<JSONException> { InlineKeyboardFactory(it).createMarkup() } }
    }

    @Test
    fun `broadcast buttons are a row a line, the link is all after the first =, a column without = throws`() {
        // "|" separates buttons in a row and a newline separates rows; spaces around "=" are
        // trimmed, and "?q=1" stays in the link.
        val markup = BroadcastButtonsParser.Base("Shop=https://example.org/?q=1|Site = https://example.com\nNews=https://example.net").buttons()
        val expected = """{"inline_keyboard":[[{"text":"Shop","url":"https://example.org/?q=1"},
            {"text":"Site","url":"https://example.com"}],[{"text":"News","url":"https://example.net"}]]}"""
        assertTrue(JSONObject(expected).similar(markup.toJson()))
        // A line without "=" throws, and so does the empty line left by a trailing newline.
        listOf("Site https://example.org", "A=x\n").forEach {
            assertThrows<IncorrectBroadcastButtonsSyntax> { BroadcastButtonsParser.Base(it).buttons() }
        }
    }

    @Test
    fun `a broadcast animation goes to its user with his name, not to the update's chat`() {
        val raw = RawBroadcast("Hi \$first_name!", emptyList(), InlineKeyboardMarkup(emptyList()), "CgACanimation", BroadcastMessageType.Animation)
        // The update is empty JSON, so the chat id can only come from the 42 given to the mapper.
        val request = raw.map(RawBroadcastToExecutable("token", 42L, "Ann") {}).map(JSONObject())
        val body = request.body as FormBody
        // Looks up a form field by name; a missing field makes first throw.
        val field = { name: String -> (0 until body.size).first { body.name(it) == name }.let { body.value(it) } }
        // The placeholder takes the name, and the "!" is escaped for MarkdownV2.
        assertEquals(listOf("42", "Hi Ann\\!"), listOf(field("chat_id"), field("caption")))
        assertTrue(request.url.encodedPath.endsWith("/sendAnimation"))
    }

    @Test
    fun `a mapper gives its fallback for an update it can't read`() {
        assertEquals("", callback("q7=2").map(UpdatingMessage()))
        // "q7=2" gives 2, while a missing "=" and a non-number after it both give -1.
        assertEquals(listOf(2, -1, -1), listOf("q7=2", "q7", "q7=x").map { callback(it).map(UpdatingQuestionIndex()) })
    }
}
