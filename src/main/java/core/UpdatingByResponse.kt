/*
 * Parses a Telegram getUpdates reply string into Updating objects and reads the update_id of its
 * last result. Each call parses the stored string again, and nothing is cached.
 */
package core

import org.json.JSONException
import org.json.JSONObject

interface UpdatingByResponse {

    fun updates(): List<Updating>

    fun updatingId(): Long

    class Base(private val mResponse: String) : UpdatingByResponse {

        override fun updates(): List<Updating> {
            val array = ArrayList<Updating>()
            try {
                val jsonRes = JSONObject(mResponse)
                // Results are read only when "ok" is true. If a JSON error occurs, the items added
                // before it are still returned, so the list may be empty.
                if (jsonRes.getBoolean("ok")) {
                    val jsonArray = jsonRes.getJSONArray("result")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        array.add(Updating(jsonObject))
                    }
                }
            } catch (e: JSONException) {
            }
            return array
        }

        override fun updatingId(): Long {
            return try {
                // Reads the last element without checking "ok". An empty "result" array gives
                // index -1, which throws JSONException, so the method returns 0L.
                JSONObject(mResponse).getJSONArray("result")
                    .getJSONObject(JSONObject(mResponse).getJSONArray("result").length() - 1)
                    .getLong("update_id")
            } catch (e: JSONException) {
                0L
            }
        }

    }
}
