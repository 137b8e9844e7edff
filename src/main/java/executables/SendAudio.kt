/*
 * Builds a multipart Telegram sendAudio request that either uploads raw audio bytes or refers to
 * an already stored file id, adding title, duration, caption and markup fields. onResponse only
 * logs failed replies as warnings.
 */
package executables

import core.Updating
import keyboard_markup.KeyboardMarkup
import logs.LogLevel
import logs.Logging.ConsoleLog
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import updating.UpdatingChatId
import java.io.IOException

/** Executable для отправки аудиофайла.*/
class SendAudio(private val mKey : String,
                private val mTrackName : String,
                private val mCaption : String,
                private val mDuration : Int,
                private val mFile : ByteArray? = null,
                private val mFileId : String = "",
                private val mMarkup : KeyboardMarkup = KeyboardMarkup.Dummy(),
                private val mChatId : Long = -1) : Executable {
    override fun onFailure(call: Call, e: IOException) {}
    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) ConsoleLog.logToFile(response.body!!.string(), LogLevel.Warning)
        response.body?.close()
    }

    override fun map(updating: JSONObject): Request {
        val request = Request.Builder()
        val body = MultipartBody.Builder()
        body.setType(MultipartBody.FORM)
        // -1 means no fixed chat: the chat id is then taken from the update through
        // UpdatingChatId, using the second element of the returned pair.
        body.addFormDataPart("chat_id", if (mChatId == -1L) Updating(updating).map(UpdatingChatId()).second.toString() else mChatId.toString())
        if (mFile != null) body.addFormDataPart("audio", mTrackName, mFile.toRequestBody("audio/*".toMediaTypeOrNull()))
        else body.addFormDataPart("audio", mFileId)
        body.addFormDataPart("duration", mDuration.toString())
        body.addFormDataPart("title", mTrackName)
        body.addFormDataPart("caption", mCaption)
        // With MarkdownV2, Telegram treats markup characters in the caption as formatting.
        body.addFormDataPart("parse_mode", "MarkdownV2")
        body.addFormDataPart("reply_markup", mMarkup.toJson().toString(2))
        return request.post(body.build()).url("https://api.telegram.org/bot$mKey/sendAudio").build()
    }
}
