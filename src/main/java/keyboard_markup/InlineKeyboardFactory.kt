package keyboard_markup

import org.json.JSONObject

/**
 * Builds the inline keyboard of a message's reply_markup JSON. Input that isn't such JSON throws
 * JSONException.
 */
class InlineKeyboardFactory(private val mReplyMarkupJson: String) {
    fun createMarkup(): InlineKeyboardMarkup {
        val rows = JSONObject(mReplyMarkupJson).getJSONArray("inline_keyboard")
        return InlineKeyboardMarkup((0 until rows.length()).map { i ->
            val row = rows.getJSONArray(i)
            (0 until row.length()).map { j ->
                val button = row.getJSONObject(j)
                InlineButton(
                    button.getString("text"),
                    button.optString("url"),
                    button.optString("callback_data")
                )
            }
        })
    }
}
