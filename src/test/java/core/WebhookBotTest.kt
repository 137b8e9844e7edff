/*
 * Starts the bot in webhook mode on its own thread with ExampleRoutes. It waits until the stub Bot
 * API on port 8081 reports the webhook at localhost:8090 and the bot's HTTP server answers. The
 * tests then check the registration, the rejection rules of the webhook endpoint and the checks of
 * the web app API.
 */
package core

import example.ExampleChains
import example.ExampleRoutes
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import support.Stub
import support.TestBot
import java.net.URLEncoder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WebhookBotTest {
    private val webhook = "http://localhost:8090/webhook"

    @BeforeAll
    fun start() {
        val basePath = TestBot.config()
        // The bot runs on a separate thread, and the two awaits below are what hold the tests
        // until it is up.
        Thread { BotProvider.Base(arrayOf(basePath), ExampleRoutes()).createdBot(ExampleChains()) }.start()
        Stub.await { Stub.request("http://localhost:8081/webhook").body().takeIf { it.contains(webhook) } }
        // runCatching turns a refused connection into null, so the await retries until the server
        // listens.
        Stub.await { runCatching { Stub.request("http://localhost:8090/api/me") }.getOrNull() }
    }

    @Test
    fun `the webhook is registered with a secret and answers a command`() {
        assertEquals(true, JSONObject(Stub.request("http://localhost:8081/webhook").body()).getBoolean("has_secret"))
        val user = TestBot.newUser()
        Stub.text(user, "/start", firstName = "Ann")
        assertEquals("Привет, Ann!", Stub.botMessage(user).getString("text"))
    }

    @Test
    fun `the webhook refuses a wrong secret, a malformed content type and an update without id`() {
        val update = JSONObject().put("update_id", 1).toString()
        // Without the secret header, or with a wrong one, the update is refused with 403.
        assertEquals(403, Stub.request(webhook, update).statusCode())
        assertEquals(403, Stub.request(webhook, update, mapOf("X-Telegram-Bot-Api-Secret-Token" to "guess")).statusCode())
        val secret = mapOf("X-Telegram-Bot-Api-Secret-Token" to SecretKeyGenerator.Base.Instance.getSecretKey())
        // With the right secret, a malformed Content-Type gives 400, and a body without update_id
        // is not accepted either.
        assertEquals(400, Stub.request(webhook, update, secret + ("Content-Type" to "json;;=")).statusCode())
        assertNotEquals(200, Stub.request(webhook, "{}", secret).statusCode())
        assertEquals(200, Stub.request(webhook, update, secret).statusCode())
    }

    @Test
    fun `the web app api checks the user, the hash and the platform`() {
        val user = TestBot.newUser()
        Stub.text(user, "/start")
        seen(user)
        // The web app's data-check string: its fields sorted, a line each.
        val token = "auth_date=1\nquery_id=1\nuser={\"id\":$user}"
        // The token travels URL-encoded, and Hash is the lowercase hex HMAC of the unencoded
        // token.
        val headers = mapOf("User-Id" to "$user", "X-Auth-Token" to URLEncoder.encode(token, "UTF-8"), "Hash" to hash(token))
        val api = "http://localhost:8090/api/me"

        // An unknown user id and a non-numeric one both give 404.
        assertEquals(404, Stub.request(api, headers = headers + ("User-Id" to "${TestBot.newUser()}")).statusCode())
        assertEquals(404, Stub.request(api, headers = headers + ("User-Id" to "me")).statusCode())
        val other = TestBot.newUser().also { Stub.text(it, "/start"); seen(it) }
        // A known user whose id isn't the one the token names gets 401, as do a request with no
        // Platform header and one with a wrong hash.
        assertEquals(401, Stub.request(api, headers = headers + mapOf("Platform" to "ios", "User-Id" to "$other")).statusCode())
        assertEquals(401, Stub.request(api, headers = headers).statusCode())
        assertEquals(401, Stub.request(api, headers = headers + mapOf("Platform" to "ios", "Hash" to "00")).statusCode())
        val actions = actions(user)
        // Success returns the user's id, logs one more CommonAction and records an "ios" platform
        // session.
        val answer = Stub.request(api, headers = headers + ("Platform" to "ios"))
        assertEquals(200, answer.statusCode())
        assertEquals(user, JSONObject(answer.body()).getLong("userId"))
        assertEquals(actions + 1, actions(user))
        assertEquals(listOf("ios"), TestBot.query("SELECT platform_name FROM platform_sessions WHERE user_id = ?", user) { it.getString(1) })
    }

    // The greeting goes out before the statistics chain saves the user and his action.
    private fun seen(user: Long) = Stub.await { actions(user).takeIf { it > 0 } }

    private fun actions(user: Long) =
        TestBot.query("SELECT COUNT(*) FROM statistics WHERE user_id = ? AND event_name = 'CommonAction'", user) { it.getInt(1) }.single()

    // The web app's hash: HMAC-SHA256 of the token under HMAC-SHA256("WebAppData", bot token).
    private fun hash(token: String): String {
        fun hmac(key: ByteArray, data: String) =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data.toByteArray())
        // "%02x" gives two digits per byte; a negative byte such as -1 prints as "ff", since the
        // formatter reads a Byte as unsigned.
        return hmac(hmac("WebAppData".toByteArray(), Stub.TOKEN), token).joinToString("") { "%02x".format(it) }
    }
}
