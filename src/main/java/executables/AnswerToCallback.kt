/*
 * Builds an answerCallbackQuery POST from the update's callback query id and serves as its own
 * callback. Rejected answers are logged to file as warnings.
 */
package executables

import core.Updating
import logs.LogLevel
import logs.Logging.ConsoleLog
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import updating.UpdatingCallbackQueryId
import java.io.IOException

/** Answers the update's callback query, with an optional notice or alert. */
class AnswerToCallback(
    private val key: String,
    private val text: String = "",
    private val showAlert: Boolean = false
) : Executable {
    /**
     * IO errors are dropped; only HTTP error responses are logged.
     */
    override fun onFailure(call: Call, e: IOException) {}
    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) ConsoleLog.logToFile(response.body!!.string(), LogLevel.Warning)
        response.body?.close()
    }

    override fun map(updating: JSONObject): Request {
        val body = FormBody.Builder()
            .add("callback_query_id", Updating(updating).map(UpdatingCallbackQueryId()))
            .add("text", text)
            .add("show_alert", "$showAlert")
        // With the default empty text and a false alert, Telegram only ends the button's loading
        // state.
        return Request.Builder().post(body.build()).url("https://api.telegram.org/bot$key/answerCallbackQuery").build()
    }
}
