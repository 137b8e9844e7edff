/*
 * Runs one polling bot against the Stub Bot API, with the test's own chains placed before
 * ExampleChains and a log chat given by the "logGroup" extra. The tests feed it fake updates and
 * check the bot's messages, the calls it made and the log file. The inner chains share sentIds
 * with the tests: Entities and MediaEcho add message ids from their send callbacks, and a test
 * waits for an id to appear there to know its callback ran. PER_CLASS lets the @BeforeAll method
 * be non-static, so all tests share one bot.
 */
package core

import chain.Chain
import chain.blocking.ChainBlocking
import example.ExampleChains
import executables.AnswerToCallback
import executables.DeleteMessage
import executables.EditTextMessage
import executables.Executable
import executables.SendMessage
import executables.SendPhoto
import executables.SendVideo
import broadcast.CaptionEntity
import handlers.BotRecognizerEvent
import handlers.CommandEvent
import handlers.OnCallbackGotten
import helpers.FileDownload
import helpers.FileDownloadException
import helpers.FileUrl
import helpers.ToMarkdownSupported
import keyboard_markup.InlineButton
import keyboard_markup.InlineKeyboardMarkup
import logs.LogLevel
import logs.Logging
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import support.Stub
import support.TestBot
import updating.UpdatingBadParsingException
import updating.UpdatingDocumentId
import updating.UpdatingItem
import updating.UpdatingMessageId
import updating.UpdatingPhotoId
import updating.UserIdUpdating
import updating.VideoIdFromUpdating
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PollingBotTest {
    /**
     * Created before the bot starts, since its chat receives the log messages.
     */
    private val logUser = TestBot.newUser()
    private lateinit var basePath: String
    /**
     * Filled by send callbacks on the bot's side, so the tests read it only inside Stub.await.
     */
    private val sentIds = mutableListOf<Int>()

    @BeforeAll
    fun start() {
        // Returns the base path under which the bot writes its logs folder.
        basePath = TestBot.polling(TestChains(), ExampleChains(), extra = mapOf("logGroup" to logUser))
    }

    @Test
    fun `polling hands a command to the caller's chain, after a chain that threw`() {
        val user = TestBot.newUser()
        // The name holds MarkdownV2-reserved characters yet comes back as typed, and the
        // greeting's own "!" follows it, giving "!!".
        Stub.text(user, "/start", firstName = "A.b_c*[x]!")
        assertEquals("Привет, A.b_c*[x]!!", Stub.botMessage(user).getString("text"))
    }

    @Test
    fun `a chain's failure is logged to the file and the log chat`() {
        Stub.text(logUser, "hello")
        // One warning goes both to the log chat, as a text starting "Time = ", and to today's
        // file, tagged "[Warning]".
        Logging.ConsoleLog.logToAll("disk is full", LogLevel.Warning)
        assertTrue(Stub.botMessage(logUser, "disk is full").getString("text").startsWith("Time = "))
        val file = File("${basePath}logs/log_${LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))}.txt")
        // takeIf yields null until a chain failure shows up in the file, so the await keeps
        // reading it.
        Stub.await { file.takeIf { it.readText().contains("Chain failed") } }
        assertTrue(file.readText().contains("[Warning]") && file.readText().contains("disk is full"))
    }

    @Test
    fun `a text with entities goes without parse mode and reports its id, a button edits it`() {
        val user = TestBot.newUser()
        // Calls are counted first so that later lookups skip calls made before this test.
        val since = Stub.calls().size
        Stub.text(user, "/entities")
        val sent = Stub.botMessage(user, "bold")
        val call = Stub.calls(since).first { it.getString("method") == "sendMessage" }.getJSONObject("params")
        // Explicit entities replace the parse mode, so the request must carry none.
        assertFalse(call.has("parse_mode"))
        // CaptionEntity(0, 4, "bold") spans the "bold" of "bold.text".
        assertEquals("bold", sent.getJSONArray("entities").getJSONObject(0).getString("type"))
        Stub.await { sentIds.takeIf { sent.getInt("message_id") in it } }

        // "edit=1" reaches EditOnPress through the "edit=" form of its callback data.
        Stub.press(user, sent.getInt("message_id"), "edit=1")
        assertEquals(listOf(listOf("edit=2")), Stub.buttons(Stub.botMessage(user, "Изменено 1")))
        val answer = Stub.await { Stub.calls(since).firstOrNull { it.getString("method") == "answerCallbackQuery" } }
        assertEquals("Готово", answer.getJSONObject("params").getString("text"))
    }

    @Test
    fun `a message can be deleted`() {
        val user = TestBot.newUser()
        // In a private chat the chat id equals the user id, which is how DeleteUserMessage
        // addresses the user's own /delete message.
        val id = Stub.text(user, "/delete").getJSONObject("message").getInt("message_id")
        Stub.barrier(user)
        assertTrue(Stub.messages(user).none { it.getInt("message_id") == id })
    }

    @Test
    fun `a photo and a video are sent back by file id`() {
        val user = TestBot.newUser()
        // The photo's id is read back from the update that Stub.update returns, and the echo must
        // reuse it.
        val photo = Stub.update(message(user, "photo", JSONArray().put(JSONObject().put("content_base64", "iVBORw0KGgo="))))
        val photoId = Updating(photo).map(UpdatingPhotoId())
        val sentPhoto = Stub.botMessage(user) { it.has("photo") }
        // The id is compared with the last size in the sent photo's array.
        assertEquals(photoId, sentPhoto.getJSONArray("photo").let { it.getJSONObject(it.length() - 1) }.getString("file_id"))
        Stub.await { sentIds.takeIf { sentPhoto.getInt("message_id") in it } }

        val video = Stub.update(message(user, "video", JSONObject().put("content_base64", "AAAAIGZ0eXA=")))
        val sentVideo = Stub.botMessage(user) { it.has("video") }
        assertEquals(Updating(video).map(VideoIdFromUpdating()), sentVideo.getJSONObject("video").getString("file_id"))
    }

    @Test
    fun `a document the user sent is downloaded, a wrong id or url fails`() {
        val user = TestBot.newUser()
        Stub.update(message(user, "document", JSONObject().put("file_name", "a.txt").put("content_base64", "c2VjcmV0IG5vdGUu")))
        Stub.botMessage(user, "Файл: secret note.")
        // An unknown file id fails while the URL is built, and a URL to no file fails at download.
        assertThrows<FileIdFailed> { FileUrl.Base(Stub.TOKEN, "no-such-file").fileUrl() }
        assertThrows<FileDownloadException> {
            FileDownload.Base("https://api.telegram.org/file/bot${Stub.TOKEN}/documents/none").download()
        }
    }

    private fun message(user: Long, key: String, value: Any) =
        JSONObject().put("message", JSONObject().put("from", Stub.from(user)).put(key, value))

    /**
     * Inner so that Entities and MediaEcho can reach sentIds; each chain is wrapped in
     * ChainBlocking.
     */
    inner class TestChains : BotChains {
        override fun chains(): List<ChainBlocking> = listOf(
            Failing(), Entities(), EditOnPress(), DeleteUserMessage(), MediaEcho(), FileEcho()
        ).map { ChainBlocking(it) }
    }

    /**
     * Placed first in TestChains and always throws, so /start must still reach the greeting in
     * ExampleChains after a failure.
     */
    class Failing : Chain(CommandEvent("/start")) {
        override suspend fun executableChain(updating: Updating): List<Executable> =
            throw UpdatingBadParsingException("broken chain")
    }

    inner class Entities : Chain(CommandEvent("/entities")) {
        override suspend fun executableChain(updating: Updating): List<Executable> = listOf(
            SendMessage(
                mKey, "bold.text", InlineKeyboardMarkup(listOf(listOf(InlineButton("Edit", callbackData = "edit=1")))),
                markupEntities = listOf(CaptionEntity(0, 4, "bold")), onId = { sentIds.add(it) }
            )
        )
    }

    class EditOnPress : Chain(OnCallbackGotten("edit")) {
        override suspend fun executableChain(updating: Updating): List<Executable> = listOf(
            AnswerToCallback(mKey, "Готово"),
            EditTextMessage(
                mKey, "Изменено 1", replyMarkup = InlineKeyboardMarkup(listOf(listOf(InlineButton("Again", callbackData = "edit=2"))))
            )
        )
    }

    class DeleteUserMessage : Chain(CommandEvent("/delete")) {
        override suspend fun executableChain(updating: Updating): List<Executable> = listOf(
            DeleteMessage(mKey, updating.map(UserIdUpdating()).toString(), updating.map(UpdatingMessageId()).toInt())
        )
    }

    /**
     * The chain checks the update itself and returns nothing for updates without a photo or video.
     */
    inner class MediaEcho : Chain(BotRecognizerEvent.Dummy) {
        override suspend fun executableChain(updating: Updating): List<Executable> {
            val message = updating.map(UpdatingItem()).optJSONObject("message") ?: return emptyList()
            return when {
                message.has("photo") -> listOf(
                    SendPhoto(mKey, "Фото", updating.map(UpdatingPhotoId()), idAction = { id, _ -> sentIds.add(id) })
                )
                message.has("video") -> listOf(SendVideo(mKey, updating.map(VideoIdFromUpdating()), "Видео"))
                else -> emptyList()
            }
        }
    }

    class FileEcho : Chain(BotRecognizerEvent.Dummy) {
        override suspend fun executableChain(updating: Updating): List<Executable> {
            // The non-local return ends executableChain with no actions when the update carries no
            // document id.
            val fileId = updating.map(UpdatingDocumentId()).ifEmpty { return emptyList() }
            // The id is turned into a URL and the bytes are downloaded and decoded with the
            // default charset. The text is then escaped for MarkdownV2 before sending.
            val content = String(FileDownload.Base(FileUrl.Base(mKey, fileId).fileUrl()).download())
            return listOf(SendMessage(mKey, "Файл: ${ToMarkdownSupported.Base(content).convertedString()}"))
        }
    }
}
