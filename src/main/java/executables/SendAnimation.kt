/*
 * Builds a Telegram sendAnimation form POST from a stored animation id, caption and keyboard, and
 * handles the reply. map sends to the fixed mChatId, or, when it is -1, to the chat id taken from
 * the incoming update. onResponse either logs a failure or passes the new message id to mOnId.
 */
package executables

import core.Updating
import keyboard_markup.InlineKeyboardMarkup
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

/** Executable для отправки GIF. */
class SendAnimation(private val mKey : String,
                    private val mAnimationId : String,
                    private val mCaption : String,
                    private val mKeyboard: KeyboardMarkup = InlineKeyboardMarkup(emptyList()),
                    private val mChatId : Long = -1,
                    private val mOnId : (Int) -> Unit = {}) : Executable {
    override fun onFailure(call: Call, e: IOException) {}
    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            ConsoleLog.logToFile(response.body!!.string(), LogLevel.Warning)
            // A 403 status also logs mChatId so the affected user can be found; when the default
            // -1 was used, -1 is logged rather than the chat from the update.
            if (response.code == 403) ConsoleLog.logToFile("Problem with user = $mChatId", LogLevel.Warning)
        }
        else mOnId(JSONObject(response.body!!.string()).getJSONObject("result").getInt("message_id"))
        response.body?.close()
    }

    override fun map(updating: JSONObject): Request {
        val data = Updating(updating)
        val request = Request.Builder()
        val body = FormBody.Builder()
            .add("chat_id", if (mChatId == -1L) data.map(UpdatingChatId()).second.toString() else mChatId.toString())
            .add("animation", mAnimationId)
            .add("caption", mCaption)
            .add("parse_mode", "MarkdownV2")
            .add("reply_markup", mKeyboard.toJson().toString(2))
        return request.post(body.build()).url("https://api.telegram.org/bot$mKey/sendAnimation").build()
    }
}
