/*
 * Reads the sender's language code from a Telegram update, checking callback, membership, join
 * request, pre-checkout, chosen inline and inline query updates in that order and otherwise
 * assuming a plain message. Any missing object or field gives an empty string instead of an
 * exception.
 */
package updating

import core.Updating

import org.json.JSONException
import org.json.JSONObject

/**
 * User's language code in IETF tag format
 */
class UpdatingLanguageCode : Updating.Mapper<String> {
    /**
     * An empty result comes back both for unknown update kinds and for users without
     * language_code, so callers can't tell the two apart.
     */
    override fun map(updating: JSONObject): String = try {
        when {
            updating.has("callback_query") -> {
                updating.getJSONObject("callback_query").getJSONObject("from").getString("language_code")
            }
            updating.has("my_chat_member") -> {
                updating.getJSONObject("my_chat_member").getJSONObject("from").getString("language_code")
            }
            updating.has("chat_join_request") -> {
                updating.getJSONObject("chat_join_request").getJSONObject("from").getString("language_code")
            }
            updating.has("pre_checkout_query") -> {
                updating.getJSONObject("pre_checkout_query").getJSONObject("from").getString("language_code")
            }
            updating.has("chosen_inline_result") -> {
                updating.getJSONObject("chosen_inline_result").getJSONObject("from").getString("language_code")
            }
            updating.has("inline_query") -> {
                updating.getJSONObject("inline_query").getJSONObject("from").getString("language_code")
            }
            else -> updating.getJSONObject("message").getJSONObject("from").getString("language_code")
        }
    } catch (e: JSONException) {
        ""
    }
}
