/*
 * Handles the "submitUnloadUsers" callback sent by the confirm button of UnloadUsersChain: it
 * answers the callback, sends the exported user list as a text document, then shows the admin
 * panel again.
 */
package obrania.all_users_db

import obrania.messages.AdminPanelMessage

import chain.Chain

import core.Updating
import core.storage.Storages

import executables.AnswerToCallback
import executables.Executable
import executables.SendDocument

import handlers.OnCallbackGotten

import okhttp3.MediaType.Companion.toMediaTypeOrNull

class SubmitUnloadUsersChain(private val basePath: String) : Chain(OnCallbackGotten("submitUnloadUsers")) {
    /**
     * allUsersFile() runs while this list is built, so the export finishes before any executable
     * is returned.
     */
    override suspend fun executableChain(updating: Updating): List<Executable> = listOf(
        AnswerToCallback(mKey),
        SendDocument(
            mKey,
            -1L,
            UnloadAllUsers.Base(Storages.Main.Provider().stUsersStorage, basePath).allUsersFile(),
            "text/txt".toMediaTypeOrNull()
        ),
        AdminPanelMessage.Base(mKey, true).message()
    )
}
