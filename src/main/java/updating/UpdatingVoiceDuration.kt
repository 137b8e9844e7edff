/*
 * Reads a voice message's duration from a message update and gives 0 when no voice is present.
 */
package updating

import core.Updating

import org.json.JSONException
import org.json.JSONObject

class UpdatingVoiceDuration : Updating.Mapper<Int> {
    override fun map(updating: JSONObject): Int = try {
        updating.getJSONObject("message").getJSONObject("voice").getInt("duration")
    } catch (e: JSONException) {
        0
    }
}
