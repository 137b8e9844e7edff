/*
 * Returns the id of a callback query, or an empty string when the update has no callback query or
 * id.
 */
package updating

import core.Updating
import org.json.JSONException
import org.json.JSONObject

class UpdatingCallbackQueryId : Updating.Mapper<String> {

    override fun map(updating: JSONObject): String =
        try {
            updating.getJSONObject("callback_query").getString("id")
        } catch (e: JSONException) {
            ""
        }

}
