package handlers

import core.Updating
import updating.UpdatingItem

/**
 * A message whose text starts with the command as its first word, e.g. "/start abc" for "/start".
 */
class CommandEvent(private val mCommand: String) : BotRecognizerEvent {
    override fun recognized(updating: Updating): Boolean {
        val text = updating.map(UpdatingItem()).optJSONObject("message")?.optString("text").orEmpty()
        return text.trim().split(Regex("\\s+")).first() == mCommand
    }
}
