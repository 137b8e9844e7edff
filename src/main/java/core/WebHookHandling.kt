/*
 * Wraps a Bot so that start registers the webhook before starting the bot, and stop deletes the
 * webhook before stopping it.
 */
package core

import core.webhook_handling.DeleteWebhook
import core.webhook_handling.SetWebHook
import okhttp3.OkHttpClient

class WebHookHandling(
    private val mBot: Bot,
    private val mBotKey: String,
    private val mWebhookUrl: String
) : BotHandling {

    private val mClient = OkHttpClient()
    /**
     * This is a getter, so every read calls the generator again.
     */
    private val mSecretKey
        get() = SecretKeyGenerator.Base.Instance.getSecretKey()

    override fun start() {
        SetWebHook.Base(mClient, mBotKey, mWebhookUrl, mSecretKey).setWebhook()
        mBot.start()
    }

    override fun stop() {
        DeleteWebhook.Base(mClient, mBotKey).deleteWebhook()
        mBot.stop()
    }

}
