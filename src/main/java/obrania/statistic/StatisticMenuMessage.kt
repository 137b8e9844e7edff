/*
 * Builds the statistics menu as an edit of the pressed message. It has one button for each
 * statistics view, each handled by a chain of the chains package, and one back to the admin panel.
 */
package obrania.statistic

import executables.EditTextMessage
import executables.Executable
import helpers.convertToVertical
import keyboard_markup.InlineButton
import keyboard_markup.InlineKeyboardMarkup

interface StatisticMenuMessage {
    fun message(): Executable

    // Edits the message of the pressed button into the statistics menu.
    class Base(private val mKey: String) : StatisticMenuMessage {
        override fun message(): Executable {
            // The text is Markdown; the asterisks make the title bold.
            val text = "*Статистика*\n\nВыберите, что показать\n"
            val buttons = listOf(
                InlineButton("Активные пользователи", callbackData = "activeUsersStat"),
                InlineButton("Новые пользователи", callbackData = "newUsersStat"),
                InlineButton("Действия", callbackData = "actionsStat"),
                InlineButton("Пользователи за всё время", callbackData = "allTimeUsersStat"),
                InlineButton("Пользователи онлайн", callbackData = "realTimeUsersStat"),
                InlineButton("◀️ Вернуться", callbackData = "backToAdminPanel")
            )
            // Always an edit, so it must answer a button press and never a plain message.
            return EditTextMessage(mKey, text, replyMarkup = InlineKeyboardMarkup(buttons.convertToVertical()))
        }
    }
}
