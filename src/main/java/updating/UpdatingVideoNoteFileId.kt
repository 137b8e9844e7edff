/*
 * Returns the file id of a video note sent in a message, or an empty string if there is none.
 */
package updating

import core.Updating

import org.json.JSONException
import org.json.JSONObject

class UpdatingVideoNoteFileId : Updating.Mapper<String> {
    override fun map(updating: JSONObject): String = try {
        updating.getJSONObject("message").getJSONObject("video_note").getString("file_id")
    } catch (e: JSONException) {
        ""
    }
}
