/*
 * Resolves the id to address for an update: for callback, membership, join request, pre-checkout,
 * chosen inline and inline query updates it is the sender's from.id, checked in that order.
 * Anything else is treated as a message, and its chat id is used. On failure, the update is logged
 * and an exception is thrown rather than a default value returned.
 */
package updating

import core.Updating

import logs.LogLevel
import logs.Logging

import org.json.JSONException
import org.json.JSONObject

/**
 * Tries to get userId by from.id, or by chat.id for messages
 */
class UserIdUpdating : Updating.Mapper<Long> {
    override fun map(updating: JSONObject): Long = try {

        when {
            updating.has("callback_query") -> updating.getJSONObject("callback_query").getJSONObject("from").getLong("id")
            updating.has("my_chat_member") -> updating.getJSONObject("my_chat_member").getJSONObject("from").getLong("id")
            updating.has("chat_join_request") -> updating.getJSONObject("chat_join_request").getJSONObject("from").getLong("id")
            updating.has("pre_checkout_query") -> updating.getJSONObject("pre_checkout_query").getJSONObject("from").getLong("id")
            updating.has("chosen_inline_result") -> updating.getJSONObject("chosen_inline_result").getJSONObject("from").getLong("id")
            updating.has("inline_query") -> updating.getJSONObject("inline_query").getJSONObject("from").getLong("id")
            else -> { // else message in group-chat/private-chat, id of the chat is used
                // In a private chat the chat id equals the user's id, but in a group this yields
                // the group's id.
                updating.getJSONObject("message").getJSONObject("chat").getLong("id")
            }
        }
    } catch (e: JSONException) { // can't get user id from update

        Logging.ConsoleLog.logToChat(updating.toString(2), LogLevel.Exception)

        throw UpdatingBadParsingException("I can't parse user id")
    }
}
