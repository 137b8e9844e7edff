package images_storing

import org.json.JSONArray

/**
 * File ids of a message's media, e.g. the sizes of one photo.
 */
data class MediaItem(private val mFileIds: List<String>) {
    constructor(photos: JSONArray) : this((0 until photos.length()).map {
        photos.getJSONObject(it).getString("file_id")
    })
}
