/*
 * Downloads the URL synchronously through the shared mClient and returns the response body as
 * bytes. A non-success status or a missing body throws FileDownloadException with that URL.
 */
package helpers

import core.mClient
import okhttp3.Request

interface FileDownload {

    fun download(): ByteArray

    class Base(private val mFileUrl: String) : FileDownload {

        override fun download(): ByteArray {
            val request = Request.Builder().url(mFileUrl).build()
            val downFile = mClient.newCall(request)
            // execute() blocks the calling thread until the response arrives.
            val response = downFile.execute()
            if (response.isSuccessful) {
                return response.body?.bytes() ?: throw FileDownloadException(mFileUrl).also {
                    response.body?.close()
                }
            } else response.body?.close()
            throw FileDownloadException(mFileUrl)
        }
    }
}
