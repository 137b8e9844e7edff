package helpers

import keyboard_markup.InlineButton
import keyboard_markup.InlineKeyboardMarkup

interface BroadcastButtonsParser {

    fun buttons(): InlineKeyboardMarkup

    class Base(private val mButtonsTextMarkup: String) : BroadcastButtonsParser {

        /**
         * Each text line becomes one keyboard row and each '|'-separated column one button, e.g.
         * "A=x|B=y" gives one row of two buttons.
         */
        override fun buttons(): InlineKeyboardMarkup {
            val result = ArrayList<List<InlineButton>>()
            //[[inlineButton1, inlineButton2], [inlineButton3, inlineButton4]]
            // [[inlineButton11, inlineButton22], [inlineButton31, inlineButton42], [inlineButton5]]
            val lines = mButtonsTextMarkup.split('\n')
            val rowButtons = ArrayList<InlineButton>()
            lines.forEach { line ->
                val columns = line.split('|')
                //data = site=site.example|google url= www.google.com
                columns.forEach { column ->
                    val parts = column.split("=", limit = 2).map { it.trim() }
                    // A column without '=' throws IncorrectBroadcastButtonsSyntax, and an empty
                    // line does too. The link is all after the first '=': "a=b=c" gives link "b=c".
                    if (parts.size < 2) throw IncorrectBroadcastButtonsSyntax()
                    val name = parts[0]
                    val link = parts[1]
                    rowButtons.add(InlineButton(name, link))
                }
                // Copy before clearing, because rowButtons is reused for every row.
                result.add(rowButtons.toList())
                rowButtons.clear()
            }
            return InlineKeyboardMarkup(result)
        }
    }
}
