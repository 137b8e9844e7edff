/*
 * Reads the duration of a video note in a message and returns 0 when the update carries no video
 * note.
 */
package updating

import core.Updating

import org.json.JSONException
import org.json.JSONObject

class UpdatingVideoNoteDuration : Updating.Mapper<Int> {
    override fun map(updating: JSONObject): Int = try {
        updating.getJSONObject("message").getJSONObject("video_note").getInt("duration")
    } catch (e: JSONException) {
        0
    }
}
