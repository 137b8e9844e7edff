package keyboard_markup

import org.json.JSONObject

interface KeyboardMarkup {

    fun toJson(): JSONObject

    // No keyboard: an empty object.
    class Dummy : KeyboardMarkup {
        override fun toJson(): JSONObject = JSONObject()
    }
}
