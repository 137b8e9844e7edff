/*
 * Returns the id of the message the user replied to, or -1 when the update is not a reply to a
 * message.
 */
package updating

import core.Updating

import org.json.JSONException
import org.json.JSONObject

class UpdatingReplyMessageId : Updating.Mapper<Int> {
    override fun map(updating: JSONObject): Int = try {

        updating
            .getJSONObject("message")
            .getJSONObject("reply_to_message")
            .getInt("message_id")
        
    } catch (e: JSONException) { // can't get data
        -1
    }
}
