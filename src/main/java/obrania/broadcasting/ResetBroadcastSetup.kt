/*
 * Handles the resetBroadcastSetup button by discarding the captured broadcast setup, stopping the
 * broadcaster and returning to the admin panel.
 */
package obrania.broadcasting

import obrania.messages.AdminPanelMessage
import broadcast.BroadcastHandling
import chain.Chain
import core.Updating
import executables.AnswerToCallback
import executables.Executable
import handlers.OnCallbackGotten

class ResetBroadcastSetup: Chain(
    OnCallbackGotten("resetBroadcastSetup")
) {
    override suspend fun executableChain(updating: Updating): List<Executable> {
        mStates.state(updating).editor(mStates).apply {
            deleteValue("broadcastMessageId")
            deleteValue("broadcastButtons")
        }.commit()

        // This is called even when nothing is running, after the keys above have already been
        // cleared.
        BroadcastHandling.Base.Instance().stopBroadcast()

        return listOf(
            AnswerToCallback(mKey, "Перехожу к панели админа"),
            AdminPanelMessage.Base(mKey, true).message()
        )
    }
}
