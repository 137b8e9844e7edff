/*
 * Handles the "createBroadcast" callback: it marks the state as waiting for a broadcast post,
 * answers the callback, and turns the message into a prompt with a cancel button.
 */
package obrania.broadcasting

import chain.Chain
import core.Updating
import executables.AnswerToCallback
import executables.EditTextMessage
import executables.Executable
import handlers.OnCallbackGotten
import helpers.convertToVertical
import keyboard_markup.InlineButton
import keyboard_markup.InlineKeyboardMarkup

class StartSetupBroadcasting : Chain(OnCallbackGotten("createBroadcast")) {
    override suspend fun executableChain(updating: Updating): List<Executable> {
        // Sets and commits the flag before any reply is built.
        mStates.state(updating).editor(mStates).apply {
            putBoolean("waitForBroadcastMessage", true)
        }.commit()

        // Its single button sends "backToAdminPanel".
        val keyboard = InlineKeyboardMarkup(
            listOf(
                InlineButton("Отменить", callbackData = "backToAdminPanel")
            ).convertToVertical()
        )

        // Answers the callback first, then edits the message through the same key.
        return listOf(
            AnswerToCallback(mKey),
            EditTextMessage(
                mKey,
                "Отправьте мне пост для рассылки" + '\n',
                replyMarkup = keyboard
            )
        )
    }
}
