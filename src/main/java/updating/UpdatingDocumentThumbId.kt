/*
 * Returns the file id of the document's thumbnail, or an empty string when the message, document
 * or thumb is absent.
 */
package updating

import core.Updating
import org.json.JSONException
import org.json.JSONObject

class UpdatingDocumentThumbId : Updating.Mapper<String> {
    override fun map(updating: JSONObject): String =
        try {
            updating.getJSONObject("message").getJSONObject("document").getJSONObject("thumb").getString("file_id")
        } catch (e: JSONException) {
            ""
        }
}
