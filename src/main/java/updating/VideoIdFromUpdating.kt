/*
 * Returns the file id of a video sent in a message, or an empty string when the message has no
 * video.
 */
package updating

import core.Updating

import org.json.JSONException
import org.json.JSONObject

class VideoIdFromUpdating : Updating.Mapper<String> {
    override fun map(updating: JSONObject): String = try {
        updating.getJSONObject("message").getJSONObject("video").getString("file_id")
    } catch (e: JSONException) {
        ""
    }
}
