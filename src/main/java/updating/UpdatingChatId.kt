/*
 * Resolves a (chat type, chat id) pair from an update by testing its kinds in a fixed order. It
 * returns no default: a missing field logs the whole update and throws
 * UpdatingBadParsingException.
 */
package updating

import core.Updating
import logs.LogLevel
import logs.Logging
import org.json.JSONException
import org.json.JSONObject

class UpdatingChatId : Updating.Mapper<Pair<String, Long>> {

    override fun map(updating: JSONObject): Pair<String, Long> =
        try {
            when {
                // Callbacks from inline messages carry no chat message, so the sender's id is used
                // and the type is fixed to private; this test must come before the general
                // callback_query branch.
                updating.has("callback_query") &&
                        updating.getJSONObject("callback_query").has("inline_message_id") ->
                    Pair("private", updating.getJSONObject("callback_query").getJSONObject("from").getLong("id"))
                updating.has("chat_join_request") ->
                    Pair(
                        updating.getJSONObject("chat_join_request").getJSONObject("chat").getString("type"),
                        updating.getJSONObject("chat_join_request").getJSONObject("chat").getLong("id")
                    )
                // Here the type comes from chat_type, but the id is the sending user's id, not a
                // chat's.
                updating.has("inline_query") ->
                    Pair(
                        updating.getJSONObject("inline_query").getString("chat_type"),
                        updating.getJSONObject("inline_query").getJSONObject("from").getLong("id")
                    )
                updating.has("callback_query") ->
                    Pair(
                        updating.getJSONObject("callback_query").getJSONObject("message").getJSONObject("chat").getString("type"),
                        updating.getJSONObject("callback_query").getJSONObject("message").getJSONObject("chat").getLong("id")
                    )
                // Updates that match no key reach the message branch below, which throws when
                // message is absent.
                updating.has("my_chat_member") ->
                    Pair(
                        updating.getJSONObject("my_chat_member").getJSONObject("chat").getString("type"),
                        updating.getJSONObject("my_chat_member").getJSONObject("chat").getLong("id")
                    )
                else ->
                    Pair(
                        updating.getJSONObject("message").getJSONObject("chat").getString("type"),
                        updating.getJSONObject("message").getJSONObject("chat").getLong("id")
                    )
            }
        } catch (e: JSONException) {
            // The update is logged with an indent of two before throwing, so the unparsable update
            // can be inspected.
            Logging.ConsoleLog.logToChat(updating.toString(2), LogLevel.Exception)
            throw UpdatingBadParsingException("I can't parse chat id")
        }
}
