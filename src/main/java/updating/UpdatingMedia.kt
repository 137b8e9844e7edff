/*
 * Builds a small {type, id} descriptor for the photo or video in a message update, or an empty
 * JSONObject when there is neither or parsing fails.
 */
package updating

import core.Updating

import org.json.JSONException
import org.json.JSONObject

class UpdatingMedia : Updating.Mapper<JSONObject> {
    override fun map(updating: JSONObject): JSONObject = try {

        // This writes into the caller's update object, and it runs before any lookup, so the flag
        // is set even when an empty result follows.
        updating.put("isKrossPhotos", true)

        val message = updating.getJSONObject("message")

        when {
            message.has("photo") -> JSONObject().apply {
                put("type", "photo")
                // Telegram lists photo sizes smallest first, so the last element is the largest.
                put("id",
                    message
                        .getJSONArray("photo")
                        .getJSONObject(message.getJSONArray("photo").length() - 1)
                        .getString("file_id")
                )
            }
            message.has("video") -> JSONObject().apply {
                put("type", "video")
                put("id", message.getJSONObject("video").getString("file_id"))
            }
            else -> JSONObject()
        }


    } catch (e: JSONException) { // can't extract media from updating
        JSONObject()
    }

}
