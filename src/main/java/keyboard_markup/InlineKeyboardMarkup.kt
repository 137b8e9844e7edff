/*
 * Serializes rows of buttons into Telegram's inline_keyboard array of arrays, keeping row order
 * and button order.
 */
package keyboard_markup

import org.json.JSONArray
import org.json.JSONObject

class InlineKeyboardMarkup(private val mButtons: List<List<KeyboardButton>>) : KeyboardMarkup {
    override fun toJson(): JSONObject = JSONObject().put(
        "inline_keyboard",
        JSONArray().apply {
            mButtons.forEach { row -> put(JSONArray().apply { row.forEach { put(it.toJson()) } }) }
        }
    )
}
