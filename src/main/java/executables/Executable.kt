package executables

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * A Bot API request built from the update it answers; the bot calls back with its response.
 */
interface Executable : Callback {

    fun map(updating: JSONObject): Request

    // Does nothing: the bot sends no request for it.
    class Dummy : Executable {
        override fun onFailure(call: Call, e: IOException) {}
        override fun onResponse(call: Call, response: Response) {
            response.close()
        }

        override fun map(updating: JSONObject): Request =
            Request.Builder().url("https://api.telegram.org/").build()
    }
}
