/*
 * Handles /admin_panel by showing the admin panel and saving the id of that panel message as
 * statMessageId.
 */
package obrania.base.chains

import obrania.messages.AdminPanelMessage
import chain.Chain
import core.Updating
import executables.Executable
import handlers.CommandEvent

class ViewAdminPanelChain: Chain(
    CommandEvent("/admin_panel")
) {
    override suspend fun executableChain(updating: Updating): List<Executable> {
        // Clearing this flag stops later messages from being captured as broadcast content.
        mStates.state(updating).editor(mStates).apply {
            deleteValue("waitForBroadcastMessage")
        }.commit()

        return listOf(
            AdminPanelMessage.Base(mKey) {
                // The broadcast screen later edits or deletes the message stored under
                // statMessageId.
                mStates.state(updating).editor(mStates).apply {
                    putInt("statMessageId", it)
                }.commit()
            }.message()
        )
    }
}
