/*
 * Handles the "unloadUsersAdmin" callback by answering it and editing the current message into a
 * confirmation prompt with two stacked buttons, one sending "submitUnloadUsers" and the other
 * "backToAdminPanel".
 */
package obrania.all_users_db

import chain.Chain

import core.Updating

import executables.AnswerToCallback
import executables.EditTextMessage
import executables.Executable

import handlers.OnCallbackGotten

import helpers.convertToVertical

import keyboard_markup.InlineButton
import keyboard_markup.InlineKeyboardMarkup

/**
 * The "submitUnloadUsers" callbackData below must stay equal to the string given to
 * OnCallbackGotten in SubmitUnloadUsersChain, since that string is the only link between the
 * prompt and the export.
 */
class UnloadUsersChain : Chain(OnCallbackGotten("unloadUsersAdmin")) {
    override suspend fun executableChain(updating: Updating): List<Executable> = listOf(
        AnswerToCallback(mKey),
        EditTextMessage(
            mKey,
            buildString {
                append("Подтвердите выгрузку пользователей")
                append('\n')
            },
            replyMarkup = InlineKeyboardMarkup(
                listOf(
                    InlineButton("Выгрузить", callbackData = "submitUnloadUsers"),
                    InlineButton("Отменить", callbackData = "backToAdminPanel")
                ).convertToVertical()
            )
        )
    )
}
