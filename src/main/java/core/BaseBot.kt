package core

import core.interceptor.UpdatesInterceptor
import executables.Executable
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Hands each update to the interceptor, then to every listener in the order they were added.
 * Updates that come while the bot is stopped are dropped.
 */
class BaseBot(
    private val httpClient: OkHttpClient,
    private val updatesInterceptor: UpdatesInterceptor
) : Bot {

    private val mListeners = mutableListOf<EventRecognizing>()
    @Volatile
    private var mIsRunning = false

    override fun addListener(botEvents: EventRecognizing) {
        mListeners.add(botEvents)
    }

    override fun fetchUpdates(updateList: List<Updating>, lastUpdate: Long) {
        if (!mIsRunning) return
        updateList.forEach { updating ->
            val intercepted = updatesInterceptor.intercept(updating)
            mListeners.forEach { it.recognize(intercepted) }
        }
    }

    // Requests are queued on the client, so this never blocks; Dummy sends nothing.
    override fun implementRequest(request: Request, callback: Callback) {
        if (callback !is Executable.Dummy) httpClient.newCall(request).enqueue(callback)
    }

    override fun start() {
        mIsRunning = true
    }

    override fun stop() {
        mIsRunning = false
    }
}
