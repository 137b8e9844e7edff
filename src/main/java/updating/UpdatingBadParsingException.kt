/*
 * Throwable with a message, thrown by UpdatingChatId when a chat id cannot be read.
 */
package updating

class UpdatingBadParsingException(message: String) : Throwable(message)
