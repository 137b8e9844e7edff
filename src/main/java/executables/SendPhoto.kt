/*
 * Builds a sendPhoto POST that reuses an existing file id with a MarkdownV2 caption, and reads its
 * own response. On success, idAction gets the message id and a photo file id. HTTP errors are
 * logged to file, and IO errors are dropped.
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

/** Sends a photo by file id; [idAction] gets the sent message id and the photo's file id. */
class SendPhoto(
    private val key: String,
    private val caption: String,
    private val photoId: String,
    private val replyMarkup: KeyboardMarkup = KeyboardMarkup.Dummy(),
    private val idAction: (Int, String) -> Unit = { _, _ -> },
    private val chatId: Long = -1
) : Executable {
    override fun onFailure(call: Call, e: IOException) {}
    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) ConsoleLog.logToFile(response.body!!.string(), LogLevel.Warning)
        else JSONObject(response.body!!.string()).getJSONObject("result").apply {
            val photos = getJSONArray("photo")
            // Telegram lists photo sizes smallest first, so the last element is the largest; with
            // three sizes, that is index 2.
            idAction(getInt("message_id"), photos.getJSONObject(photos.length() - 1).getString("file_id"))
        }
        response.body?.close()
    }

    override fun map(updating: JSONObject): Request {
        // chat_id is the constructor's chatId, or the update's chat when it is -1; the caption
        // must already be MarkdownV2-escaped.
        val body = FormBody.Builder()
            .add("chat_id", (if (chatId == -1L) Updating(updating).map(UpdatingChatId()).second else chatId).toString())
            .add("photo", photoId)
            .add("caption", caption)
            .add("parse_mode", "MarkdownV2")
        // The keyboard is attached only when its JSON is non-empty.
        replyMarkup.toJson().let { if (!it.isEmpty) body.add("reply_markup", it.toString()) }
        return Request.Builder().post(body.build()).url("https://api.telegram.org/bot$key/sendPhoto").build()
    }
}
