/*
 * Builds the broadcast-control screen from two inputs: whether the broadcaster reports a running
 * broadcast, and the stored broadcastMessageId. It either edits the message at statMessageId or
 * sends a new one. Three states are checked in a fixed order. A running broadcast wins, then -1
 * means no message has been captured, and otherwise a message is ready. The text and the keyboard
 * test the same conditions in the same order, so their branches always match.
 */
package obrania.broadcasting

import broadcast.BroadcastHandling
import core.Updating
import executables.EditTextMessage
import executables.Executable
import executables.SendMessage
import helpers.MessagePattern
import helpers.convertToVertical
import keyboard_markup.InlineButton
import keyboard_markup.InlineKeyboardMarkup
import staging.safetyInt

class BroadcastMessage(updating: Updating): MessagePattern(
    updating, "statMessageId"
) {
    override fun message(isEdit: Boolean): Executable {
        // This is read once and reused for both the text and the keyboard, so the two branches
        // cannot disagree within one call.
        val broadcastRunning = BroadcastHandling.Base.Instance().isBroadcastRunning()
        val broadcastMessageId = mStates.state(mUpdating).safetyInt (
            "broadcastMessageId"
        )
        val text = if (broadcastRunning){
            // The triple is shown in the order first, third, second, under the labels expected,
            // sent and delivered.
            val broadcastProgress = BroadcastHandling.Base.Instance().broadcastProgress()
            "*Управление рассылкой*\n" +
                "\n" +
                "🕐 Ожидаемое количество: `${broadcastProgress.first}`\n" +
                "📨 Отправлено: `${broadcastProgress.third}`\n" +
                "\n" +
                "📲 Доставлено: `${broadcastProgress.second}`\n"
        } else if (broadcastMessageId == -1){
            "*Управление рассылкой*\n" +
                "\n" +
                "Сейчас все рассылки остановлены\\!\n" +
                "Чтобы начать рассылку нажмите кнопку снизу\n"
        } else {
            "*Управление рассылкой*\n" +
                "\n" +
                "Рассылочное сообщение получено\\!\n"
        }
        // A running broadcast gets only Back. No captured message gets Create and Back. A captured
        // message gets Launch and Reset, with no Back.
        val keyboard = InlineKeyboardMarkup(
            if (broadcastRunning)
                listOf(
                    InlineButton("Назад", callbackData = "backToAdminPanel")
                ).convertToVertical()
            else if (broadcastMessageId == -1)
                listOf(
                    InlineButton("Создать рассылку", callbackData = "createBroadcast"),
                    InlineButton("Назад", callbackData = "backToAdminPanel")
                ).convertToVertical()
            else
                listOf(
                    InlineButton("Начать рассылку", callbackData = "launchBroadcast"),
                    InlineButton("Сбросить", callbackData = "resetBroadcastSetup")
                ).convertToVertical()
        )

        return if (isEdit){
            EditTextMessage(
                mKey,
                text,
                mainMessageId(mUpdating, "statMessageId"),
                keyboard
            )
        } else {
            // SendMessage passes the new message's id to mOnMessageGotten.
            SendMessage(
                mKey,
                text,
                keyboard,
                onId = mOnMessageGotten
            )
        }
    }
}
