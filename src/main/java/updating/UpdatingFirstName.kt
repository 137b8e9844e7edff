/*
 * Reads the sender's first name from whichever listed update kind is present, checked in a fixed
 * order with message as the last resort. It returns an empty string if any field is missing.
 */
package updating

import core.Updating
import org.json.JSONException
import org.json.JSONObject

class UpdatingFirstName : Updating.Mapper<String> {
    override fun map(updating: JSONObject): String =
        try {
            when {
                // One branch covers all callback queries, since from sits on the callback query
                // itself rather than on its message.
                updating.has("callback_query") -> {
                    updating.getJSONObject("callback_query").getJSONObject("from").getString("first_name")
                }
                updating.has("my_chat_member") -> {
                    updating.getJSONObject("my_chat_member").getJSONObject("from").getString("first_name")
                }
                updating.has("chat_join_request") -> {
                    updating.getJSONObject("chat_join_request").getJSONObject("from").getString("first_name")
                }
                updating.has("pre_checkout_query") -> {
                    updating.getJSONObject("pre_checkout_query").getJSONObject("from").getString("first_name")
                }
                updating.has("chosen_inline_result") -> {
                    updating.getJSONObject("chosen_inline_result").getJSONObject("from").getString("first_name")
                }
                updating.has("inline_query") -> {
                    updating.getJSONObject("inline_query").getJSONObject("from").getString("first_name")
                }
                else -> {
                    // An update with none of the listed keys and no message.from ends in the catch
                    // and yields an empty string.
                    updating.getJSONObject("message").getJSONObject("from").getString("first_name")
                }
            }
        } catch (e: JSONException) {
            ""
        }

}
