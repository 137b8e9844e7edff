/*
 * Removes the bot's webhook with a blocking POST to the Telegram Bot API deleteWebhook method.
 */
package core.webhook_handling

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

interface DeleteWebhook {

    fun deleteWebhook()

    class Base(
        private val mHttpClient: OkHttpClient,
        private val mKey: String
    ) : DeleteWebhook {

        override fun deleteWebhook() {
            val formBody = FormBody.Builder()
                .add("drop_pending_updates", "false")
                .build()
            val request = Request.Builder()
                .url("https://api.telegram.org/bot$mKey/deleteWebhook")
                .post(formBody)
                .build()
            // Runs on the calling thread. The response is closed unread, so its status is not
            // checked, while network failures throw IOException.
            mHttpClient
                .newCall(request)
                .execute()
                .close()
        }

    }

}
