/*
 * Exception naming a file id whose file could not be obtained.
 */
package core

class FileIdFailed(fileId: String) : Exception("Unable to get file by id = $fileId")
