/*
 * Returns the data string of a callback query, or an empty string for updates without one.
 */
package updating

import core.Updating
import org.json.JSONException
import org.json.JSONObject

class UpdatingCallbackData : Updating.Mapper<String> {
    override fun map(updating: JSONObject): String =
        try {
            updating.getJSONObject("callback_query").getString("data")
        } catch (e: JSONException) {
            ""
        }
}
