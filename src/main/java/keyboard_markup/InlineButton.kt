package keyboard_markup

import org.json.JSONObject

/**
 * A button that opens [url] when it is given, otherwise sends [callbackData] back.
 */
class InlineButton(
    private val text: String,
    private val url: String = "",
    private val callbackData: String = ""
) : KeyboardButton {
    override fun toJson(): JSONObject = JSONObject().apply {
        put("text", text)
        if (url.isNotEmpty()) put("url", url) else put("callback_data", callbackData)
    }
}
