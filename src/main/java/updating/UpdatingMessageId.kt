/*
 * Picks the message id from a callback's attached message, a plain message, a channel post or a
 * top-level message_id, in that order, and returns 0 when none can be read.
 */
package updating

import core.Updating

import org.json.JSONException
import org.json.JSONObject

/**
 * get message.id
 */
class UpdatingMessageId : Updating.Mapper<Long> {
    override fun map(updating: JSONObject): Long = try {
        when {
            updating.has("callback_query") -> {
                updating.getJSONObject("callback_query").getJSONObject("message").getLong("message_id")
            }
            updating.has("message") -> { // just message with user like in usual user->chat type 1<->1
                updating.getJSONObject("message").getLong("message_id")
            }
            updating.has("channel_post") -> {
                updating.getJSONObject("channel_post").getLong("message_id")
            }
            else -> {
                // Reading message_id at the top level lets a bare message object be passed in
                // directly.
                updating.getLong("message_id")
            }
        }
    } catch (e: JSONException) {
        0L
    }
}
