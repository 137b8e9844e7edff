/*
 * Links a Bot to a getUpdates loop. start deletes the webhook, marks the bot running, then starts
 * a thread that feeds each non-empty batch to Bot.fetchUpdates; stop clears both flags.
 */
package core

import core.webhook_handling.DeleteWebhook
import logs.LogLevel
import logs.Logging
import okhttp3.FormBody
import okhttp3.Request

/**
 * Long polling on a non-daemon thread: asks getUpdates from the last seen update on and hands
 * what comes to the bot. A webhook would make getUpdates fail, so it is deleted first.
 */
class PollingHandling(
    private val mBot: Bot,
    private val mBotKey: String
) : BotHandling {

    /**
     * Written by stop on the caller's thread and read by the polling thread, hence volatile.
     */
    @Volatile
    private var mIsPolling = false

    override fun start() {
        DeleteWebhook.Base(mClient, mBotKey).deleteWebhook()
        // The bot must run before the first batch arrives, because fetchUpdates drops updates
        // while it is stopped.
        mBot.start()
        mIsPolling = true
        Thread {
            // Starts at 0 so that the first call gets all updates not yet confirmed.
            var offset = 0L
            while (mIsPolling) {
                try {
                    val request = Request.Builder()
                        .url("https://api.telegram.org/bot$mBotKey/getUpdates")
                        .post(
                            FormBody.Builder()
                                .add("offset", offset.toString())
                                .add("timeout", LONG_POLL_SECONDS.toString())
                                .build()
                        ).build()
                    val body = mClient.newCall(request).execute().use { it.body!!.string() }
                    val response = UpdatingByResponse.Base(body)
                    val updates = response.updates()
                    if (updates.isNotEmpty()) {
                        val lastUpdate = response.updatingId()
                        // Telegram confirms every update below the offset: a last id of 500 gives
                        // offset 501, so 500 is not delivered again.
                        offset = lastUpdate + 1
                        mBot.fetchUpdates(updates, lastUpdate)
                    }
                } catch (e: Exception) {
                    Logging.ConsoleLog.log("Polling failed: ${e.message}", LogLevel.Exception)
                    // The one-second pause keeps a failing network or bad key from spinning the
                    // loop.
                    Thread.sleep(1000)
                }
            }
        }.apply { isDaemon = false }.start()
    }

    override fun stop() {
        // The thread ends only after its current long poll returns, up to LONG_POLL_SECONDS later;
        // a batch arriving meanwhile is dropped because the bot is stopped too.
        mIsPolling = false
        mBot.stop()
    }
}
