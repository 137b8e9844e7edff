/*
 * Resolves a Telegram file_id to a download URL. It posts the id to the Bot API getFile method,
 * reads result.file_path from the JSON reply, and appends that path to the file endpoint for the
 * bot key. For example, path "docs/a.pdf" gives ".../file/bot<key>/docs/a.pdf". A non-success
 * status throws FileIdFailed.
 */
package helpers

import core.FileIdFailed
import core.mClient
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

interface FileUrl {

    fun fileUrl(): String

    class Base(private val mKey: String, private val mFileId: String) : FileUrl {

        override fun fileUrl(): String {
            val fileResponse = mClient.newCall(
                Request.Builder()
                    .post(FormBody.Builder().add("file_id", mFileId).build())
                    .url("https://api.telegram.org/bot$mKey/getFile").build()
            ).execute()
            if (fileResponse.isSuccessful){
                val fileBody = JSONObject(fileResponse.body!!.string()).getJSONObject("result")
                fileResponse.body?.close()
                return "https://api.telegram.org/file/bot$mKey/${fileBody.getString("file_path")}"
            }else fileResponse.body?.close()
            throw FileIdFailed(mFileId)
        }
    }
}
