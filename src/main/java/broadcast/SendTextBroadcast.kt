/*
 * Builds a form-encoded POST to the Telegram Bot API sendMessage method for one chat, with an
 * inline keyboard and MarkdownV2 formatting, and handles the OkHttp reply. On success the new
 * message's id goes to the callback. On an error status the response body is logged, with an extra
 * line naming the chat for 403.
 */
package broadcast

import java.io.IOException

import keyboard_markup.InlineKeyboardMarkup

import logs.Logging

import okhttp3.Call
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class SendTextBroadcast(
    private val mKey: String,
    private val mText: String,
    private val mKeyboard: InlineKeyboardMarkup,
    private val mChatId: Long,
    private val mIdCallback: (Int) -> Unit = { }
) : BroadcastAction {

    override fun toRequest(): Request {
        val builder = FormBody.Builder()
            .add("chat_id", mChatId.toString())
            .add("text", mText)
        // The keyboard is sent as a JSON string indented by two spaces; the indentation only adds
        // whitespace.
        builder.add("reply_markup", mKeyboard.toJson().toString(2))
        builder.add("parse_mode", "MarkdownV2")
        return Request.Builder()
            .post(builder.build())
            .url("https://api.telegram.org/bot$mKey/sendMessage")
            .build()
    }

    override fun onFailure(call: Call, e: IOException) {}

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            Logging.ConsoleLog.log(response.body!!.string())
            if (response.code == 403) Logging.ConsoleLog.log("Problem with user = $mChatId")
        } else {
            val json = JSONObject(response.body!!.string())

            // Reads result.message_id; if either field is missing, getJSONObject or getInt throws
            // before the callback runs.
            mIdCallback.invoke(
                json.getJSONObject("result").getInt("message_id")
            )
        }
        // string() has already read the body; closing it afterwards releases the response's
        // resources.
        response.body?.close()
    }
}
