package support

import core.BotChains
import core.BotProvider
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.sql.DriverManager
import java.sql.ResultSet
import java.util.concurrent.ThreadLocalRandom

/**
 * Drives a bot as Telegram does: updates go in through the stub's control port, and what the bot
 * sent is read back from the stub's chats and call log.
 */
object Stub {
    const val TOKEN = "1000000001:StubTokenForLocalTestsOnly0000000000"
    private const val CONTROL = "http://localhost:8081"
    private val http = HttpClient.newHttpClient()

    fun request(url: String, body: String? = null, headers: Map<String, String> = emptyMap()): HttpResponse<String> {
        val builder = HttpRequest.newBuilder(URI(url))
        headers.forEach { (name, value) -> builder.header(name, value) }
        if (body != null) builder.POST(HttpRequest.BodyPublishers.ofString(body))
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    }

    private fun control(path: String, body: String? = null): String =
        request(CONTROL + path, body).also { check(it.statusCode() == 200) { it.body() } }.body()

    fun from(user: Long, firstName: String = "User") =
        JSONObject().put("id", user).put("first_name", firstName).put("language_code", "ru")

    fun update(update: JSONObject): JSONObject = JSONObject(control("/updates", update.toString()))

    fun text(user: Long, text: String, firstName: String = "User"): JSONObject =
        update(JSONObject().put("message", JSONObject().put("from", from(user, firstName)).put("text", text)))

    // Sends a text and waits for the bot's first message after it.
    fun reply(user: Long, text: String, firstName: String = "User"): JSONObject =
        after(user, text(user, text, firstName).getJSONObject("message").getInt("message_id"))

    fun after(user: Long, messageId: Int): JSONObject =
        await { botMessages(user).firstOrNull { it.getInt("message_id") > messageId } }

    fun press(user: Long, messageId: Int, data: String): JSONObject = update(
        JSONObject().put("callback_query", JSONObject().put("from", from(user)).put("message_id", messageId).put("data", data))
    )

    // Presses a button of the message and waits until the message reads [textPart].
    fun press(user: Long, message: JSONObject, data: String, textPart: String): JSONObject {
        press(user, message.getInt("message_id"), data)
        return botMessage(user) { it.getInt("message_id") == message.getInt("message_id") && it.getString("text").contains(textPart) }
    }

    fun member(user: Long, status: String): JSONObject = update(
        JSONObject().put("my_chat_member", JSONObject().put("from", from(user)).put("new_chat_member", JSONObject().put("status", status)))
    )

    fun messages(chat: Long): List<JSONObject> = JSONArray(control("/chats/$chat/messages")).map { it as JSONObject }

    fun calls(since: Int = 0): List<JSONObject> = JSONArray(control("/calls?since=$since")).map { it as JSONObject }

    // Waits until [what] gives a value.
    fun <T : Any> await(timeoutMs: Long = 15_000, what: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            what()?.let { return it }
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            Thread.sleep(100)
        }
    }

    fun botMessages(chat: Long) = messages(chat).filter { it.getJSONObject("from").getBoolean("is_bot") }

    // The last bot message of the chat that satisfies [predicate], once there is one.
    fun botMessage(chat: Long, predicate: (JSONObject) -> Boolean = { true }): JSONObject =
        await { botMessages(chat).lastOrNull(predicate) }

    fun botMessage(chat: Long, textPart: String): JSONObject =
        botMessage(chat) { it.optString("text").contains(textPart) }

    // The callback data of a message's buttons, row by row.
    fun buttons(message: JSONObject): List<List<String>> =
        message.optJSONObject("reply_markup")?.getJSONArray("inline_keyboard")?.map { row ->
            (row as JSONArray).map { (it as JSONObject).optString("callback_data", it.optString("url")) }
        } ?: emptyList()

    /**
     * Sends /start after whatever was sent before and waits for its greeting: updates and requests
     * are handled in order, so everything before has been answered by then.
     */
    fun barrier(user: Long) {
        val greetings = botMessages(user).count { it.optString("text").startsWith("Привет") }
        text(user, "/start")
        await { botMessages(user).count { it.optString("text").startsWith("Привет") }.takeIf { it > greetings } }
    }
}

object TestBot {
    fun newUser(): Long = ThreadLocalRandom.current().nextLong(1_000_000_000L, 900_000_000_000L)

    // Writes a config for the stub and the local MariaDB; gives the base path prefix.
    fun config(extra: Map<String, Any> = emptyMap()): String {
        val dir = Files.createTempDirectory("bot")
        val config = JSONObject(
            mapOf(
                "botKey" to Stub.TOKEN, "botUsername" to "stub_bot", "selfUrl" to "http://localhost:8090",
                "port" to 8090, "webAppUrl" to "http://localhost:8090/static/index.html",
                "dbUrl" to DB_URL, "dbUser" to "bot", "dbPassword" to "bot"
            ) + extra
        )
        Files.writeString(dir.resolve("config.json"), config.toString())
        return "$dir/"
    }

    fun polling(vararg chains: BotChains, extra: Map<String, Any> = emptyMap()): String {
        val basePath = config(extra)
        BotProvider.Base(arrayOf(basePath)).createBotPolling(*chains)
        return basePath
    }

    fun admin(): Long = newUser().also { sql("INSERT INTO admins (user_id) VALUES (?)", it) }

    fun sql(statement: String, vararg params: Any) {
        DriverManager.getConnection(DB_URL, "bot", "bot").use { connection ->
            connection.prepareStatement(statement).use { prepared ->
                params.forEachIndexed { i, p -> prepared.setObject(i + 1, p) }
                prepared.executeUpdate()
            }
        }
    }

    fun <T> query(statement: String, vararg params: Any, row: (ResultSet) -> T): List<T> =
        DriverManager.getConnection(DB_URL, "bot", "bot").use { connection ->
            connection.prepareStatement(statement).use { prepared ->
                params.forEachIndexed { i, p -> prepared.setObject(i + 1, p) }
                prepared.executeQuery().use { result ->
                    buildList { while (result.next()) add(row(result)) }
                }
            }
        }

    private const val DB_URL = "jdbc:mariadb://localhost:3306/telegram_bot"
}
