/*
 * Captures the next message an admin sends after asking to create a broadcast, and hands it to the
 * broadcaster as text content. The id of that message goes to broadcastMessageId, which switches
 * BroadcastMessage to its launch/reset state. The old panel at statMessageId is deleted before a
 * fresh panel is sent.
 */
package obrania.broadcasting

import broadcast.BroadcastHandling
import broadcast.BroadcastMessageType
import broadcast.RawBroadcast
import chain.Chain
import core.Updating
import executables.DeleteMessage
import executables.Executable
import handlers.BotRecognizerEvent
import keyboard_markup.InlineKeyboardFactory
import keyboard_markup.InlineKeyboardMarkup
import org.json.JSONException
import staging.safetyBoolean
import updating.UpdatingInlineButtons
import updating.UpdatingItem
import updating.UpdatingMarkupEntities
import updating.UpdatingMessage
import updating.UpdatingMessageId
import updating.UserIdUpdating

class BroadcastMessageGotten: Chain(
    BotRecognizerEvent.Dummy
) {
    /**
     * The dummy event means this chain sees updates in general. It acts only on a message while
     * waitForBroadcastMessage is set and returns no actions otherwise.
     */
    override suspend fun executableChain(updating: Updating): List<Executable> {
        return if (updating.map(UpdatingItem()).has("message") && mStates.state(updating).safetyBoolean(
                "waitForBroadcastMessage"
            )) {
            val broadcastMessageId = updating.map(UpdatingMessageId())
            // The edit is committed before BroadcastMessage is built, so the new panel already
            // sees the captured id instead of -1. Removing the flag also stops a second message
            // from replacing this one.
            mStates.state(updating).editor(mStates).apply {
                deleteValue("waitForBroadcastMessage")
                putInt("broadcastMessageId", broadcastMessageId.toInt())
            }.commit()

            // The lambda builds the content from this update's text, markup entities and inline
            // buttons, typed as Text.
            BroadcastHandling.Base.Instance().setupBroadcast({
                val messageText = updating.map(UpdatingMessage())
                val entities = updating.map(UpdatingMarkupEntities())
                val keyboard = try {
                    InlineKeyboardFactory(updating.map(UpdatingInlineButtons()))
                        .createMarkup()
                } catch (e: JSONException){
                    // buttons could not be parsed, broadcast without them
                    InlineKeyboardMarkup(listOf(listOf()))
                }
                RawBroadcast(
                    messageText,
                    entities,
                    keyboard,
                    "",
                    BroadcastMessageType.Text
                )
            })

            // Deletes the panel that asked for the message, then sends a new one below the admin's
            // message, since an older message cannot be moved down.
            listOf(
                DeleteMessage(
                    mKey,
                    updating.map(UserIdUpdating()).toString(),
                    mStates.state(updating).int("statMessageId")
                ),
                BroadcastMessage(updating).message(false)
            )
        } else emptyList()
    }

}
