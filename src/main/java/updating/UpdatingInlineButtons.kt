/*
 * Returns the message's reply markup as JSON text indented by two spaces, or an empty string when
 * the message has none.
 */
package updating

import core.Updating
import org.json.JSONException
import org.json.JSONObject

class UpdatingInlineButtons : Updating.Mapper<String> {

    override fun map(updating: JSONObject): String =
        try {
            updating.getJSONObject("message").getJSONObject("reply_markup").toString(2)
        } catch (e: JSONException) {
            ""
        }

}
