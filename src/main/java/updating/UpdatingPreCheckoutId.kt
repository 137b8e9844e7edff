package updating

import core.Updating

import org.json.JSONException
import org.json.JSONObject

/**
 * [updating] should be from Telegram,
 * otherwise it'll return an empty string
 */
class UpdatingPreCheckoutId : Updating.Mapper<String> {
    override fun map(updating: JSONObject): String = try {
        // Returns "" for any update that has no "pre_checkout_query".
        updating.getJSONObject("pre_checkout_query").getString("id")
    } catch (e: JSONException) { // can't get pre_checkout_query.id
        ""
    }
}
