/*
 * Returns the query string of an inline query, or an empty string when the update is not an inline
 * query.
 */
package updating

import core.Updating
import org.json.JSONException
import org.json.JSONObject

class UpdatingInlineQuery : Updating.Mapper<String> {
    override fun map(updating: JSONObject): String =
        try {
            updating.getJSONObject("inline_query").getString("query")
        } catch (e: JSONException) {
            ""
        }
}
