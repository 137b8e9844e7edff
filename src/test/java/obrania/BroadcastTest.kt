/*
 * Drives a broadcast end to end through the admin panel. setup opens the broadcasting section on
 * the panel message, post sends a post and checks its acknowledgement, and launch presses the
 * launch button and waits for a new completion report. withOwnUsers makes every user except the
 * admin inactive for one test so that the counts are exact, then restores them. The tests check
 * placeholder filling with shifted entities, skipping of blocked users, replacement of the
 * previous broadcast, a stop before a relaunch, and cancel and reset.
 */
package obrania

import example.ExampleChains
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import support.Stub
import support.TestBot

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BroadcastTest {
    private val admin by lazy { TestBot.admin() }

    @BeforeAll
    fun start() {
        TestBot.polling(ExampleChains())
    }

    // Opens the broadcasting section and asks for a post. The section edits the panel whose id the
    // bot stores once its send is answered, so the press waits for that.
    private fun setup() {
        val panel = Stub.reply(admin, "/admin_panel").getInt("message_id")
        Stub.await {
            TestBot.query("SELECT state_value FROM user_states WHERE user_id = ? AND state_key = 'statMessageId'", admin) { it.getString(1) }
                .singleOrNull()?.takeIf { it == "$panel" }
        }
        Stub.press(admin, panel, "goToBroadcasting")
        // The same message id shows the section was opened by editing the panel, not by a new
        // message.
        Stub.botMessage(admin) { it.getInt("message_id") == panel && it.getString("text").contains("остановлены") }
        Stub.press(admin, panel, "createBroadcast")
        Stub.botMessage(admin) { it.getInt("message_id") == panel && it.getString("text").contains("Отправьте мне пост") }
    }

    private fun post(text: String, entities: JSONArray = JSONArray(), markup: JSONObject = JSONObject()): JSONObject {
        val post = Stub.update(
            JSONObject().put("message", JSONObject().put("from", Stub.from(admin)).put("text", text)
                .put("entities", entities).put("reply_markup", markup))
        )
        // The bot's answer is the message that follows the post, and it must acknowledge the post.
        return Stub.after(admin, post.getJSONObject("message").getInt("message_id")).also {
            assertTrue(it.getString("text").contains("Рассылочное сообщение получено"))
        }
    }

    private fun launch(post: JSONObject): String {
        // Earlier reports are counted so the await can skip them and return only the one this
        // launch produces.
        val reports = Stub.botMessages(admin).count { it.getString("text").startsWith("Рассылка завершена") }
        assertEquals(listOf("launchBroadcast", "resetBroadcastSetup"), Stub.buttons(post).flatten())
        Stub.press(admin, post.getInt("message_id"), "launchBroadcast")
        return Stub.await {
            Stub.botMessages(admin).filter { it.getString("text").startsWith("Рассылка завершена") }.drop(reports).firstOrNull()
        }.getString("text")
    }

    // Only the test's own users take its broadcasts; the others are made active again at the end.
    private fun withOwnUsers(test: () -> Unit) {
        // The admin stays active, since he starts the broadcasts and, unless a test turns him off,
        // receives them too.
        val others = TestBot.query("SELECT id FROM users WHERE isActive AND id <> ?", admin) { it.getLong(1) }
        TestBot.sql("UPDATE users SET isActive = false WHERE id <> ?", admin)
        // The finally restores users even when the test fails, and the admin ends active whatever
        // he was before.
        try {
            test()
        } finally {
            (others + admin).forEach { TestBot.sql("UPDATE users SET isActive = true WHERE id = ?", it) }
        }
    }

    @Test
    fun `a post goes to every active user with his name, and the next one replaces it`() = withOwnUsers {
        broadcastToActiveUsers()
    }

    @Test
    fun `a launch after a stop sends only the new post, once to each user`() = withOwnUsers {
        // Twenty fresh users, active after /start, are the only recipients once the admin is
        // turned off below.
        val users = List(20) { TestBot.newUser() }
        users.forEach { Stub.reply(it, "/start") }
        val since = Stub.calls().size
        setup()
        // The admin takes no post here, so none comes between his panel's messages.
        TestBot.sql("UPDATE users SET isActive = false WHERE id = ?", admin)
        val first = post("First").getInt("message_id")
        // Launching and at once resetting stops the first broadcast part way, which the last
        // assertion checks by finding fewer than 20 copies of it.
        Stub.press(admin, first, "launchBroadcast")
        Stub.press(admin, first, "resetBroadcastSetup")
        setup()
        val report = launch(post("Second"))
        // All 20 are expected, sent and delivered, since the admin is inactive and the stopped
        // broadcast is not resumed.
        assertEquals("Рассылка завершена\n\n🕐 Ожидаемое количество: 20\n📨 Отправлено: 20\n\n📲 Доставлено: 20\n", report)
        val sent = Stub.calls(since).filter { it.getString("method") == "sendMessage" }.map { it.getJSONObject("params") }
        assertEquals(users.map { "$it" }.sorted(), sent.filter { it.getString("text") == "Second" }.map { it.getString("chat_id") }.sorted())
        assertTrue(sent.count { it.getString("text") == "First" } < users.size)
    }

    private fun broadcastToActiveUsers() {
        val (ann, gone) = TestBot.newUser() to TestBot.newUser()
        listOf(admin, ann, gone).forEach { Stub.reply(it, "/start", firstName = "Ann") }
        // A "kicked" membership update must mark the user inactive before the broadcast starts.
        Stub.member(gone, "kicked")
        Stub.await { TestBot.query("SELECT isActive FROM users WHERE id = ?", gone) { it.getBoolean(1) }.singleOrNull { !it } }

        setup()
        // Offsets refer to the template: bold at 3 with length 11 covers the first $first_name,
        // italic at 16 is "sale", and underline at 36 is "!".
        val entities = JSONArray().put(JSONObject().put("offset", 3).put("length", 11).put("type", "bold"))
            .put(JSONObject().put("offset", 16).put("length", 4).put("type", "italic"))
            .put(JSONObject().put("offset", 36).put("length", 1).put("type", "underline"))
        val markup = JSONObject().put("inline_keyboard", JSONArray().put(JSONArray().put(JSONObject().put("text", "Site").put("url", "https://example.org"))))
        val report = launch(post("Hi \$first_name, sale for \$first_name!", entities, markup))
        // There are two recipients, the admin and ann, because the kicked user is inactive.
        assertEquals("Рассылка завершена\n\n🕐 Ожидаемое количество: 2\n📨 Отправлено: 2\n\n📲 Доставлено: 2\n", report)

        val first = Stub.botMessage(ann, "Hi Ann, sale for Ann!")
        val (bold, italic, underline) = first.getJSONArray("entities").map { it as JSONObject }
        // Replacing each 11-character placeholder with the 3-character "Ann" shifts later offsets
        // by 8 per placeholder. Bold keeps offset 3 but its length drops from 11 to 3, italic
        // moves from 16 to 8, and underline moves from 36 to 20, the "!" of "Hi Ann, sale for
        // Ann!".
        assertEquals(listOf(3, 3, 8, 20), listOf(bold.getInt("offset"), bold.getInt("length"), italic.getInt("offset"), underline.getInt("offset")))
        assertEquals(listOf(listOf("https://example.org")), Stub.buttons(first))
        assertTrue(Stub.messages(gone).none { it.getString("text").startsWith("Hi") })

        setup()
        launch(post("Second"))
        Stub.botMessage(ann, "Second")
        // The next broadcast deletes the first one's message from the user's chat.
        assertTrue(Stub.messages(ann).none { it.getInt("message_id") == first.getInt("message_id") })
    }

    @Test
    fun `the setup's cancel stops waiting for a post, and a reset drops the post`() {
        setup()
        val panel = Stub.botMessage(admin, "Отправьте мне пост").getInt("message_id")
        Stub.press(admin, panel, "backToAdminPanel")
        // Cancel returns the panel to the same message.
        Stub.botMessage(admin) { it.getInt("message_id") == panel && it.getString("text").contains("Панель админа") }
        val received = Stub.botMessages(admin).count { it.getString("text").contains("получено") }
        Stub.text(admin, "not a post")
        Stub.barrier(admin)
        // After the cancel a plain text is no longer taken as a post, so no new acknowledgement
        // appears.
        assertEquals(received, Stub.botMessages(admin).count { it.getString("text").contains("получено") })

        setup()
        val post = post("To reset").getInt("message_id")
        Stub.press(admin, post, "resetBroadcastSetup")
        // Reset also returns to the panel on the post's own message, and the broadcasting section
        // then shows broadcasts stopped again.
        Stub.botMessage(admin) { it.getInt("message_id") == post && it.getString("text").contains("Панель админа") }
        Stub.press(admin, post, "goToBroadcasting")
        Stub.botMessage(admin) { it.getInt("message_id") == post && it.getString("text").contains("остановлены") }
    }
}
