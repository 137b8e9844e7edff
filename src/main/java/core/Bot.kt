/*
 * Contract for the bot core: listeners, update intake, request sending and run state.
 */
package core

import okhttp3.Callback
import okhttp3.Request

interface Bot {

    fun addListener(botEvents: EventRecognizing)

    fun fetchUpdates(updateList: List<Updating>, lastUpdate: Long)

    fun implementRequest(request: Request, callback: Callback)

    fun start()

    fun stop()
}
