/*
 * Reads the chat's username, or the sender's for inline-message callbacks, testing update kinds in
 * the same order as UpdatingChatId. Any missing field, including a chat without a username, gives
 * an empty string.
 */
package updating

import core.Updating
import org.json.JSONException
import org.json.JSONObject

class UpdatingChatUsername : Updating.Mapper<String> {
    override fun map(updating: JSONObject): String =
        try {
            when {
                updating.has("callback_query") &&
                        updating.getJSONObject("callback_query").has("inline_message_id") ->
                    updating.getJSONObject("callback_query").getJSONObject("from").getString("username")
                updating.has("chat_join_request") ->
                    updating.getJSONObject("chat_join_request").getJSONObject("chat").getString("username")
                updating.has("callback_query") ->
                    updating.getJSONObject("callback_query").getJSONObject("message").getJSONObject("chat").getString("username")
                // Inline query updates match no branch and fall to the message branch, so they
                // give an empty string.
                updating.has("my_chat_member") ->
                    updating.getJSONObject("my_chat_member").getJSONObject("chat").getString("username")
                else ->
                    updating.getJSONObject("message").getJSONObject("chat").getString("username")
            }
        } catch (e: JSONException) {
            ""
        }
}
