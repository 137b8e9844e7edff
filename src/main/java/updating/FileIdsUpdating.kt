/*
 * Wraps the message's photo array in a MediaItem, or an empty-list MediaItem when the update has
 * no message or photo.
 */
package updating

import core.Updating
import images_storing.MediaItem
import org.json.JSONException
import org.json.JSONObject

class FileIdsUpdating: Updating.Mapper<MediaItem> {
    override fun map(updating: JSONObject): MediaItem =
        try {
            MediaItem(updating.getJSONObject("message").getJSONArray("photo"))
        } catch (e: JSONException) {
            MediaItem(listOf())
        }
}
