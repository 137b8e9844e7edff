/*
 * Returns the chat_type of an inline query, or an empty string when the query or field is absent.
 */
package updating

import core.Updating
import org.json.JSONException
import org.json.JSONObject

class UpdatingInlineQueryChatType : Updating.Mapper<String> {
    override fun map(updating: JSONObject): String =
        try {
            updating.getJSONObject("inline_query").getString("chat_type")
        } catch (e: JSONException) {
            ""
        }
}
