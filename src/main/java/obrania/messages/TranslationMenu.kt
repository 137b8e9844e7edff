/*
 * Builds the localization menu as an executable action, offering the language packs section and a
 * way back to the admin panel. As in AdminPanelMessage, mIsEdit picks editing or sending, and each
 * message() call builds the text and keyboard afresh.
 */
package obrania.messages

import executables.EditTextMessage
import executables.Executable
import executables.SendMessage
import helpers.convertToVertical
import keyboard_markup.InlineButton
import keyboard_markup.InlineKeyboardMarkup

interface TranslationMenu {
    fun message(): Executable

    class Base(
        private val mKey: String,
        private val mIsEdit: Boolean = false,
        private val mOnId: (Int) -> Unit = {}
    ) : TranslationMenu {
        override fun message(): Executable {
            val text = buildString {
                append("*Mеню локализации*")
                append('\n')
                append('\n')
                // The period is written as \\. in source, so the sent text holds a backslash
                // before it.
                append("Здесь можно редактировать языковые пакеты, а также управлять переводами в языковых пакетах\\.")
                append('\n')
            }

            val buttons = listOf(
                InlineButton(
                    "Языковые пакеты",
                    callbackData = "languagesPacks"
                ),
                InlineButton(
                    "◀️ Вернуться",
                    callbackData = "backToAdminPanel"
                ),
            )

            val keyboard = InlineKeyboardMarkup(buttons.convertToVertical())

            return if (mIsEdit) {
                EditTextMessage(
                    mKey,
                    text = text,
                    -1L,
                    replyMarkup = keyboard
                )
            } else {
                SendMessage(
                    mKey,
                    text = text,
                    replyMarkup = keyboard,
                    onId = mOnId
                )
            }
        }
    }

}
