/*
 * Returns the file id of the last, largest photo size in a message, or an empty string when there
 * is no photo.
 */
package updating

import core.Updating

import org.json.JSONException
import org.json.JSONObject

class UpdatingPhotoId : Updating.Mapper<String> {
    override fun map(updating: JSONObject): String = try {
        val photoArray = updating.getJSONObject("message").getJSONArray("photo")
        photoArray.getJSONObject(photoArray.length() - 1).getString("file_id")
    } catch (e: JSONException) {
        ""
    }
}
