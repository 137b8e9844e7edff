/*
 * Returns the inline message id of a callback query, or an empty string when the callback query or
 * that field is absent.
 */
package updating

import core.Updating
import org.json.JSONException
import org.json.JSONObject

class UpdatingInlineMessageId : Updating.Mapper<String> {
    override fun map(updating: JSONObject): String =
        try {
            updating.getJSONObject("callback_query").getString("inline_message_id")
        } catch (e: JSONException) {
            ""
        }
}
