/*
 * Builds a sendMessage POST and reads its own response. On success it parses result.message_id and
 * hands it to onId. On failure it logs the body to file, plus the chat for a 403.
 */
package executables

import broadcast.CaptionEntity
import broadcast.toJSONString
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

/**
 * Sends [text] as MarkdownV2, or with its [markupEntities] when there are any. A [chatId] of -1
 * takes the chat from the update. [onId] gets the id of the sent message.
 */
class SendMessage(
    private val key: String,
    private val text: String,
    private val replyMarkup: KeyboardMarkup = KeyboardMarkup.Dummy(),
    private val chatId: Long = -1,
    private val markupEntities: List<CaptionEntity> = emptyList(),
    private val onId: (Int) -> Unit = {}
) : Executable {
    // An IO error neither logs anything nor calls onId.
    override fun onFailure(call: Call, e: IOException) {}
    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            ConsoleLog.logToFile(response.body!!.string(), LogLevel.Warning)
            // chatId here is the constructor value, so it logs -1 whenever the chat came from the
            // update.
            if (response.code == 403) ConsoleLog.logToFile("Problem with user = $chatId", LogLevel.Warning)
        } else onId(JSONObject(response.body!!.string()).getJSONObject("result").getInt("message_id"))
        response.body?.close()
    }

    override fun map(updating: JSONObject): Request {
        // chat_id is the constructor's chatId, or the second element of the update's
        // UpdatingChatId pair when it is -1.
        val body = FormBody.Builder()
            .add("chat_id", (if (chatId == -1L) Updating(updating).map(UpdatingChatId()).second else chatId).toString())
            .add("text", text)
        // parse_mode and entities are mutually exclusive here. With entities, the text goes out
        // raw and needs no escaping; without them it must be MarkdownV2-escaped.
        if (markupEntities.isEmpty()) body.add("parse_mode", "MarkdownV2")
        else body.add("entities", markupEntities.toJSONString())
        // reply_markup is sent only for a non-empty keyboard JSON, so never for Dummy.
        replyMarkup.toJson().let { if (!it.isEmpty) body.add("reply_markup", it.toString()) }
        return Request.Builder().post(body.build()).url("https://api.telegram.org/bot$key/sendMessage").build()
    }
}
