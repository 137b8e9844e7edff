/*
 * Returns the text of a message or channel post, falling back to its caption when there is no
 * text, with message checked before channel_post. Other update kinds, and posts with neither text
 * nor caption, end in a JSONException that is caught and turned into an empty string.
 */
package updating

import core.Updating

import org.json.JSONException
import org.json.JSONObject

/**
 * Extracts text from message update
 */
class UpdatingMessage : Updating.Mapper<String> {
    override fun map(updating: JSONObject): String = try {
        when {
            updating.has("message") -> {
                
                if (updating.getJSONObject("message").has("text"))
                    updating.getJSONObject("message").getString("text")
                else
                    updating.getJSONObject("message").getString("caption")
            }
            updating.has("channel_post") -> {
                if (updating.getJSONObject("channel_post").has("text"))
                    updating.getJSONObject("channel_post").getString("text")
                else
                    updating.getJSONObject("channel_post").getString("caption")
            }
            else -> throw JSONException("Can't extract text from message")
        }
        
    } catch (e: JSONException) { // can't extract message.text
        ""
    }
}
