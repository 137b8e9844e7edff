/*
 * Builds a deleteMessage POST for one fixed chat and message, then serves as that call's own
 * callback. Rejected requests are logged to the console, and network errors are dropped.
 */
package broadcast

import logs.Logging
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Deletes a user's message of an earlier broadcast.
 */
class DeleteMessageBroadcast(
    private val mKey: String,
    private val mMessageId: Int,
    private val mChatId: Long
) : BroadcastAction {

    override fun toRequest(): Request = Request.Builder().post(
        FormBody.Builder()
            .add("chat_id", mChatId.toString())
            .add("message_id", mMessageId.toString())
            .build()
    ).url("https://api.telegram.org/bot$mKey/deleteMessage").build()

    /**
     * Nothing is logged or retried on an IO error, so a lost delete is silent.
     */
    override fun onFailure(call: Call, e: IOException) {}

    override fun onResponse(call: Call, response: Response) {
        // The body is read before the close below; that close runs on success too, releasing the
        // response either way.
        if (!response.isSuccessful) Logging.ConsoleLog.log(response.body!!.string())
        response.body?.close()
    }
}
