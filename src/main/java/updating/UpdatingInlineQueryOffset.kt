/*
 * Parses the inline query offset as an Int: -1 if the query or field is missing, and 0 if it
 * cannot be parsed, such as an empty offset.
 */
package updating

import core.Updating
import org.json.JSONException
import org.json.JSONObject

class UpdatingInlineQueryOffset : Updating.Mapper<Int> {

    override fun map(updating: JSONObject): Int =
        try {
            updating.getJSONObject("inline_query").getString("offset").toInt()
        } catch (e: JSONException) {
            -1
        } catch (e: NumberFormatException) {
            0
        }
}
