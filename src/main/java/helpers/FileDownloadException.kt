/*
 * Error thrown by FileDownload that names the failing URL in its message.
 */
package helpers

class FileDownloadException(fileUrl: String) : Exception(
    "Unable to download file by url = $fileUrl"
)
