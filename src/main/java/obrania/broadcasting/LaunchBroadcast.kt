/*
 * Starts a broadcast of the captured message from the launchBroadcast button, passing the id of
 * the user who pressed it.
 */
package obrania.broadcasting

import broadcast.BroadcastHandling
import chain.Chain
import core.Updating
import executables.AnswerToCallback
import executables.Executable
import handlers.OnCallbackGotten
import staging.safetyInt
import updating.UserIdUpdating

class LaunchBroadcast: Chain(
    OnCallbackGotten("launchBroadcast")
) {
    override suspend fun executableChain(updating: Updating): List<Executable> {
        val broadcastMessageId = mStates.state(updating).safetyInt(
            "broadcastMessageId"
        )

        // A value of -1 means nothing was captured, for example on a second tap after the keys
        // below were removed. In that case the press gets no reply.
        return if (broadcastMessageId != -1){

            // The setup is cleared first, so the redrawn panel shows progress while the broadcast
            // runs and the Create button once it ends.
            mStates.state(updating).editor(mStates).apply {
                deleteValue("broadcastMessageId")
                deleteValue("broadcastButtons")
            }.commit()

            BroadcastHandling.Base.Instance().launchBroadcast(
                updating.map(UserIdUpdating())
            )

            listOf(
                AnswerToCallback(mKey, "Рассылка запущена!", showAlert = true),
                BroadcastMessage(updating).message(true)
            )
        } else emptyList()
    }
}
