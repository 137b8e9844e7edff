package updating

import core.Updating

import org.json.JSONException
import org.json.JSONObject

/**
 * Extracts thumbnail of video from video message update
 */
class UpdatingVideoThumb : Updating.Mapper<String> {
    override fun map(updating: JSONObject): String = try {
        // "channel_post" takes priority over "message". The thumb must sit under "video", so
        // photos or documents give "".
        if (updating.has("channel_post")) {
            updating.getJSONObject("channel_post").getJSONObject("video").getJSONObject("thumb").getString("file_id")
        }
        else {
            updating.getJSONObject("message").getJSONObject("video").getJSONObject("thumb").getString("file_id")
        }

    } catch (e: JSONException) { // can't get thumb as video from update
        ""
    }
}
