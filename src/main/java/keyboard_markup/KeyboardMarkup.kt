package keyboard_markup

import org.json.JSONObject

interface KeyboardMarkup {

    fun filed(): JSONObject

    // No keyboard: an empty object.
    class Dummy : KeyboardMarkup {
        override fun filed(): JSONObject = JSONObject()
    }
}
