/*
 * Sends a local file as a Telegram document in a multipart POST, typed as text/csv by default. The
 * target is either the fixed chat or, when mChatId is -1, the chat of the incoming update.
 * onResponse logs failed replies before finishing.
 */
package executables

import core.Updating
import logs.LogLevel
import logs.Logging.ConsoleLog
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import updating.UpdatingChatId
import java.io.File
import java.io.IOException

class SendDocument(private val mKey : String,
                   private val mChatId : Long = -1,
                   private val mFile : File,
                   private val mMediaType: MediaType? = "text/csv".toMediaTypeOrNull(),
                   private val mOnFinish : () -> Unit = {}  ) : Executable {
    override fun onFailure(call: Call, e: IOException) {}
    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) ConsoleLog.logToFile(response.body!!.string(), LogLevel.Warning)
        response.body?.close()
        // Runs after the body is closed, for both successful and non-successful statuses; a
        // transport failure goes to onFailure, which does not call it.
        mOnFinish()
    }

    override fun map(updating: JSONObject): Request
            = Request.Builder()
        .post(
            MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("chat_id", if (mChatId == -1L) Updating(updating).map(
                    UpdatingChatId()).second.toString() else mChatId.toString())
                .addFormDataPart("document", mFile.name, mFile.readBytes().toRequestBody(mMediaType))
                .build()
        )
        .url("https://api.telegram.org/bot$mKey/sendDocument")
        .build()
}
