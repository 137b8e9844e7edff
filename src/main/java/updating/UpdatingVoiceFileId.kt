/*
 * Returns the file id of a voice recording in a message, or an empty string when there is none.
 */
package updating

import core.Updating

import org.json.JSONException
import org.json.JSONObject

class UpdatingVoiceFileId : Updating.Mapper<String> {
    override fun map(updating: JSONObject): String = try {
        updating.getJSONObject("message").getJSONObject("voice").getString("file_id")
    } catch (e: JSONException) {
        ""
    }
}
