/*
 * Registers the webhook URL for the bot with a blocking POST to the Telegram Bot API setWebhook
 * method.
 */
package core.webhook_handling

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

interface SetWebHook {

    fun setWebhook()

    class Base(
        private val mHttpClient: OkHttpClient,
        private val mKey: String,
        private val mUrl: String,
        private val mSecret: String,
    ) : SetWebHook {

        override fun setWebhook() {
            val formBody = FormBody.Builder()
                .add("url", mUrl)
                .add("drop_pending_updates", "false")
                .add("secret_token", mSecret)
                .build()
            val request = Request.Builder()
                .url("https://api.telegram.org/bot$mKey/setWebhook")
                .post(formBody)
                .build()
            // Blocks until the reply arrives. The reply is closed without being read, so its
            // status is not checked.
            mHttpClient
                .newCall(request)
                .execute()
                .close()
        }

    }

}
