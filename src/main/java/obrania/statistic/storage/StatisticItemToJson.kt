/*
 * Turns one statistic item into a JSON object with userId, chatId, eventName, date and a
 * parameters array of name/value objects, and the id argument is not written.
 */
package obrania.statistic.storage

import org.json.JSONArray
import org.json.JSONObject

class StatisticItemToJson : StatisticItem.Mapper<JSONObject> {

    override fun map(
        id: Int,
        userId: Long,
        chatId: Long,
        eventName: String,
        parameters: List<Pair<String, Any>>,
        date: Long
    ): JSONObject {
        return JSONObject().apply {
            put("userId", userId)
            put("chatId", chatId)
            put("eventName", eventName)

            // An array keeps the list order, and repeated parameter names stay as separate entries
            // rather than overwriting one another as object keys would.
            put("parameters", JSONArray().apply {
                parameters.forEach {
                    put(JSONObject().apply {
                        put("name", it.first)
                        put("value", it.second)
                    })
                }
            })

            put("date", date)
        }
    }
}
