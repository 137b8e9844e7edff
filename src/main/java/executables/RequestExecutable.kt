/*
 * Wraps a ready-made OkHttp request as an Executable: map returns it unchanged whatever update is
 * passed, and onResponse logs the body of a non-successful reply as a warning.
 */
package executables

import logs.LogLevel
import logs.Logging.ConsoleLog
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/** Executable для кастомного запроса. */
class RequestExecutable(private val mRequest : Request) : Executable {
    override fun onFailure(call: Call, e: IOException) {}
    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) ConsoleLog.logToFile(response.body!!.string(), LogLevel.Warning)
        response.body?.close()
    }
    override fun map(updating: JSONObject): Request = mRequest
}
