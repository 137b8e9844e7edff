/*
 * Decides whether another update continues this one's photo or video run. Both must be messages in
 * the same chat, both must carry a photo or video, and the other's message_id must be exactly one
 * higher.
 */
package updating

import core.Updating
import org.json.JSONException
import org.json.JSONObject

class UpdatingIsFromPhotos(private val mOtherUpdating: Updating) : Updating.Mapper<Boolean> {
    override fun map(updating: JSONObject): Boolean {
        // Kept in a local because the anonymous mapper's parameter shadows the name updating;
        // inside it, updating is the other update's JSON.
        val outerUpdating = updating
        return mOtherUpdating.map(object : Updating.Mapper<Boolean> {
            override fun map(updating: JSONObject): Boolean =
                try {
                    updating.getJSONObject("message").getJSONObject("chat").getLong("id") == outerUpdating.getJSONObject("message").getJSONObject("chat").getLong("id")
                            && (updating.getJSONObject("message").has("photo") || updating.getJSONObject("message").has("video"))
                            && (outerUpdating.getJSONObject("message").has("photo") || outerUpdating.getJSONObject("message").has("video"))
                            && updating.getJSONObject("message").getInt("message_id")-outerUpdating.getJSONObject("message").getInt("message_id") == 1
                } catch (e: JSONException) {
                    false
                }
        })
    }
}
