/*
 * Returns the file id of the message's document, or an empty string when the update carries no
 * message document.
 */
package updating

import core.Updating
import org.json.JSONException
import org.json.JSONObject

class UpdatingDocumentId : Updating.Mapper<String> {
    override fun map(updating: JSONObject): String =
        try {
            updating.getJSONObject("message").getJSONObject("document").getString("file_id")
        } catch (e: JSONException) {
            ""
        }
}
