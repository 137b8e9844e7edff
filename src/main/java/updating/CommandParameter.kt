/*
 * Returns the message text with all spaces removed and the first entity's length cut from the
 * front, or an empty string when the message or its entities are missing.
 */
package updating

import core.Updating
import helpers.safetyInt
import helpers.safetyString
import org.json.JSONException
import org.json.JSONObject

class CommandParameter : Updating.Mapper<String> {

    override fun map(updating: JSONObject): String =
        try {
            // Message text without spaces, cut after the command entity
            val text = updating.getJSONObject("message").safetyString("text").replace(" ", "")
            val index = updating.getJSONObject("message").getJSONArray("entities").getJSONObject(0).safetyInt("length")

            // Example: "/start ab c" with entity length 6 becomes "/startabc", giving "abc".
            text.substring(index)
        } catch (e: JSONException) {
            ""
        }
}
