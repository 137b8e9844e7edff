/*
 * Answers the goToBroadcasting callback and turns the current panel message into the
 * broadcast-control screen.
 */
package obrania.broadcasting

import chain.Chain
import core.Updating
import executables.AnswerToCallback
import executables.Executable
import handlers.OnCallbackGotten

class GoToBroadcasting: Chain(
    OnCallbackGotten("goToBroadcasting")
) {
    override suspend fun executableChain(updating: Updating): List<Executable> {
        // Editing instead of sending keeps a single panel message.
        return listOf(
            AnswerToCallback(mKey, "Перехожу к рассылкам"),
            BroadcastMessage(updating).message(true)
        )
    }
}
