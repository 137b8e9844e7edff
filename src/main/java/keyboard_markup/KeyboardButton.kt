/*
 * One button, given as the JSON object that a keyboard row holds.
 */
package keyboard_markup

import org.json.JSONObject

interface KeyboardButton {
    fun toJson(): JSONObject
}
