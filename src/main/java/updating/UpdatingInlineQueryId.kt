/*
 * Returns the id of an inline query, or an empty string when the update has no inline query or id.
 */
package updating

import core.Updating
import org.json.JSONException
import org.json.JSONObject

class UpdatingInlineQueryId : Updating.Mapper<String> {
    override fun map(updating: JSONObject): String =
        try {
            updating.getJSONObject("inline_query").getString("id")
        } catch (e: JSONException) {
            ""
        }
}
