package obrania.base.chains

import chain.Chain
import core.Updating
import executables.AnswerToCallback
import executables.Executable
import handlers.OnCallbackGotten
import obrania.messages.AdminPanelMessage

class BackToAdminPanelChain : Chain(OnCallbackGotten("backToAdminPanel")) {
    override suspend fun executableChain(updating: Updating): List<Executable> {
        // This is also the cancel of a broadcast setup, so the post is no longer awaited.
        mStates.state(updating).editor(mStates).apply {
            deleteValue("waitForBroadcastMessage")
        }.commit()

        return listOf(
            AnswerToCallback(mKey),
            AdminPanelMessage.Base(mKey, true).message()
        )
    }
}
