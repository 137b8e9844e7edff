/*
 * Reads the invoice payload of a successful payment message, or returns an empty string when the
 * update is not such a message.
 */
package updating

import core.Updating
import org.json.JSONException
import org.json.JSONObject

class InvoicePayloadByUpdating : Updating.Mapper<String> {
    override fun map(updating: JSONObject): String =
        try {
            updating.getJSONObject("message").getJSONObject("successful_payment").getString("invoice_payload")
        } catch (e: JSONException) {
            ""
        }
}
