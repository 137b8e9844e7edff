/*
 * Builds an editMessageText POST for the update's chat and handles its own call. HTTP errors are
 * logged to file as warnings, and IO errors are dropped.
 */
package executables

import core.Updating
import keyboard_markup.KeyboardMarkup
import logs.LogLevel
import logs.Logging.ConsoleLog
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import updating.UpdatingChatId
import updating.UpdatingMessageId
import java.io.IOException

/**
 * Replaces the text of a message in the update's chat with MarkdownV2 [text]. A [messageId] of -1
 * edits the message the callback came from.
 */
class EditTextMessage(
    private val key: String,
    private val text: String,
    private val messageId: Long = -1,
    private val replyMarkup: KeyboardMarkup = KeyboardMarkup.Dummy()
) : Executable {
    override fun onFailure(call: Call, e: IOException) {}
    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) ConsoleLog.logToFile(response.body!!.string(), LogLevel.Warning)
        // The error body is read before this close, so its text reaches the log.
        response.body?.close()
    }

    override fun map(updating: JSONObject): Request {
        val data = Updating(updating)
        // chat_id is the second element of the UpdatingChatId pair. The text goes out as given, so
        // any MarkdownV2 reserved character must already be escaped, for example with
        // ToMarkdownSupported.
        val body = FormBody.Builder()
            .add("chat_id", data.map(UpdatingChatId()).second.toString())
            .add("message_id", (if (messageId == -1L) data.map(UpdatingMessageId()) else messageId).toString())
            .add("text", text)
            .add("parse_mode", "MarkdownV2")
        // An empty object, as Dummy gives, adds no reply_markup field at all.
        replyMarkup.toJson().let { if (!it.isEmpty) body.add("reply_markup", it.toString()) }
        return Request.Builder().post(body.build()).url("https://api.telegram.org/bot$key/editMessageText").build()
    }
}
