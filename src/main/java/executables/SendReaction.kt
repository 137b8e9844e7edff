package executables

import core.Updating
import logs.LogLevel
import logs.Logging
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import updating.UpdatingChatId
import updating.UpdatingMessageId
import java.io.IOException

/**
 *  Класс для отправки реакции к сообщению.
*   [mKey] - ключ телеграмм бота;
 *   [mReaction] - эмодзи реакции;
 *   [mChatId] - id чата, в которое будет отправлена реакция. Если не передано, то в качестве id чата берется id чата из обновления;
 *   [mMessageId] - id сообщения, к которому будет добавлена реакция. Если не передано, то в качестве id сообщения берется id сообщения из обновления;
 *   [mIsBig] - флаг, указывающий нужно ли прислать анимированный вариант реакции.
 * */

class SendReaction (
    private val mKey: String,
    private val mReaction: String,
    private val mChatId: Long = -1,
    private val mMessageId: Long = -1,
    private val mIsBig: Boolean = false
) : Executable {
    override fun onFailure(call: Call, e: IOException) {
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            Logging.ConsoleLog.logToFile(response.body!!.string(), LogLevel.Warning)
        }
        // The body is closed on every path, including success, where it is never read, so the
        // connection is released.
        response.body?.close()
    }

    override fun map(updating: JSONObject): Request {
        val data = Updating(updating)
        val request = Request.Builder()
        // The value -1 means "not given", so the chat and message ids fall back to the ones in the
        // update, and -1 itself cannot be sent explicitly.
        val body =
            FormBody.Builder().add("chat_id",
                    mChatId.takeIf { it != -1L }?.toString() ?:
                        data.map(UpdatingChatId()).second.toString())
                .add("message_id",
                    mMessageId.takeIf { it != -1L }?.toString() ?:
                        data.map(UpdatingMessageId()).toString())
                .add("reaction", JSONArray().apply {
                    // The reaction goes as a JSON array holding one emoji object; the indented
                    // output of toString(2) is still valid JSON.
                    put(JSONObject().apply {put("type", "emoji"); put("emoji", mReaction)})
                }.toString(2)).add("is_big", "$mIsBig")
                .build()
        return request.post(body).url("https://api.telegram.org/bot${mKey}/setMessageReaction").build()
    }
}
