/*
 * Reads the provider payment charge id of a successful payment message; any missing field gives an
 * empty string.
 */
package updating

import core.Updating
import org.json.JSONException
import org.json.JSONObject

class ProviderTokenByUpdating : Updating.Mapper<String> {
    override fun map(updating: JSONObject): String =
        try {
            updating.getJSONObject("message").getJSONObject("successful_payment").getString("provider_payment_charge_id")
        } catch (e: JSONException) {
            ""
        }
}
