package helpers

interface ToMarkdownSupported {

    fun convertedString(): String

    /**
     * Escapes every character MarkdownV2 reserves, and the backslash, so the text shows as is.
     */
    class Base(private val mText: String) : ToMarkdownSupported {
        override fun convertedString(): String = buildString {
            mText.forEach {
                if (it in "\\_*[]()~`>#+-=|{}.!") append('\\')
                append(it)
            }
        }
    }
}
