/*
 * Sends one photo with a MarkdownV2 caption and an inline keyboard to a chat, through the Telegram
 * Bot API sendPhoto method, as an OkHttp callback. toRequest builds the multipart form, and
 * onResponse either logs the body on an error status or passes the new message id to the callback.
 */
package broadcast

import keyboard_markup.InlineKeyboardMarkup
import logs.Logging
import okhttp3.Call
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class SendPhotoBroadcast (
        private val mKey: String,
        private val mCaption: String,
        private val mPhotoId: String,
        private val mKeyboard: InlineKeyboardMarkup,
        private val mChatId: Long,
        private val mIdCallback: (Int) -> Unit = {}
) : BroadcastAction {
    override fun toRequest(): Request =
        Request.Builder().post(MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("chat_id", mChatId.toString())
            .addFormDataPart("parse_mode", "MarkdownV2")
            .addFormDataPart("caption", mCaption)
            .addFormDataPart("photo", mPhotoId)
            .addFormDataPart("reply_markup", mKeyboard.toJson().toString(2))
            .build()
        ).url("https://api.telegram.org/bot$mKey/sendPhoto").build()

    // A network failure ends the request without logging anything or calling mIdCallback.
    override fun onFailure(call: Call, e: IOException) {}

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            Logging.ConsoleLog.log(response.body!!.string())
        } else {
            JSONObject(response.body!!.string()).getJSONObject("result").apply {
                mIdCallback(getInt("message_id"))
            }
        }
        response.body?.close()
    }
}
