package updating

import core.Updating

import org.json.JSONException
import org.json.JSONObject

/**
 * Tries to extract number from message
 * returns 0 if there's no number or there's no message in update
 */
class UpdatingNumber : Updating.Mapper<Long> {
    override fun map(updating: JSONObject): Long = try {
        // The whole text must be an integer: "42" gives 42, while " 42", "4 2" or values outside
        // Long range give 0.
        updating.getJSONObject("message").getString("text").toLong()
    } catch (e: JSONException) {
        0L
    } catch (e :NumberFormatException) {
        0L
    }
}
