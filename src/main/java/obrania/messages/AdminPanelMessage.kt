/*
 * Builds the admin panel prompt, with one inline button per section, and returns it as an
 * executable action. The constructor decides whether message() edits an existing message or sends
 * a new one. mKey goes to either action, while mOnId reaches only the send path.
 */
package obrania.messages

import executables.EditTextMessage
import executables.Executable
import executables.SendMessage
import helpers.convertToVertical
import keyboard_markup.InlineButton
import keyboard_markup.InlineKeyboardMarkup

interface AdminPanelMessage {
    fun message(): Executable

    /**
     * mIsEdit defaults to false, so a Base built with only a key sends a fresh message; mOnId
     * defaults to a no-op.
     */
    class Base(
        private val mKey: String,
        private val mIsEdit: Boolean = false,
        private val mOnId: (Int) -> Unit = {}
    ) : AdminPanelMessage {
        override fun message(): Executable {
            val text = buildString {
                append("*Панель админа*")
                append('\n')
                append('\n')
                append("Выберите один из разделов чтобы перейти в него")
                append('\n')
            }

            // The five buttons keep this order on the keyboard, and each callbackData string is
            // what that button reports when pressed.
            val buttons = listOf(
                InlineButton(
                    "Статистика",
                    callbackData = "startViewStat"
                ),
                InlineButton(
                    "Локализация",
                    callbackData = "translations"
                ),
                InlineButton(
                    "Формирование ссылок",
                    callbackData = "goToLinkEditor"
                ),
                InlineButton(
                    "Рассылка",
                    callbackData = "goToBroadcasting"
                ),
                InlineButton(
                    "Выгрузить пользователей",
                    callbackData = "unloadUsersAdmin"
                ),
            )

            val keyboard = InlineKeyboardMarkup(buttons.convertToVertical())

            // The edit branch passes a fixed -1L as its third argument and no onId, so mOnId is
            // never called when mIsEdit is true.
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
