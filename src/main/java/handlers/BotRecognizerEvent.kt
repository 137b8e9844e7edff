/*
 * Decides whether an update is the event a chain answers.
 */
package handlers

import core.Updating

interface BotRecognizerEvent {

    fun recognized(updating: Updating): Boolean

    // Recognizes every update.
    object Dummy : BotRecognizerEvent {
        override fun recognized(updating: Updating): Boolean = true
    }
}
