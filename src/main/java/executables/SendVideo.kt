/*
 * Builds a sendVideo POST from a video file id with a MarkdownV2 caption, and handles its own
 * call: HTTP errors are logged to file, and IO errors are dropped. Note the argument order: the id
 * comes before the caption here, unlike SendPhoto.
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
import java.io.IOException

/** Sends a video by file id. */
class SendVideo(
    private val key: String,
    private val videoId: String,
    private val caption: String,
    private val chatId: Long = -1,
    private val replyMarkup: KeyboardMarkup = KeyboardMarkup.Dummy()
) : Executable {
    override fun onFailure(call: Call, e: IOException) {}
    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) ConsoleLog.logToFile(response.body!!.string(), LogLevel.Warning)
        response.body?.close()
    }

    override fun map(updating: JSONObject): Request {
        // chat_id is the constructor's chatId, or the update's chat when it is -1.
        val body = FormBody.Builder()
            .add("chat_id", (if (chatId == -1L) Updating(updating).map(UpdatingChatId()).second else chatId).toString())
            .add("video", videoId)
            .add("caption", caption)
            .add("parse_mode", "MarkdownV2")
        // reply_markup is added only when the keyboard JSON is non-empty.
        replyMarkup.toJson().let { if (!it.isEmpty) body.add("reply_markup", it.toString()) }
        return Request.Builder().post(body.build()).url("https://api.telegram.org/bot$key/sendVideo").build()
    }
}
