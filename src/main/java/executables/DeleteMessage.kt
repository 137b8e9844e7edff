/*
 * Deletes one fixed message in one fixed chat, unlike executables that take the chat from the
 * update. It handles its own call, logging HTTP errors to file as warnings and dropping IO errors.
 */
package executables

import logs.LogLevel
import logs.Logging.ConsoleLog
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class DeleteMessage(
    private val mKey: String,
    private val mChatId: String,
    private val mMessageId: Int
) : Executable {
    override fun onFailure(call: Call, e: IOException) {}
    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) ConsoleLog.logToFile(response.body!!.string(), LogLevel.Warning)
        response.body?.close()
    }

    /**
     * The update is unused, so every update yields the same request.
     */
    override fun map(updating: JSONObject): Request {
        val body = FormBody.Builder()
            .add("chat_id", mChatId)
            .add("message_id", mMessageId.toString())
        return Request.Builder().post(body.build()).url("https://api.telegram.org/bot$mKey/deleteMessage").build()
    }
}
