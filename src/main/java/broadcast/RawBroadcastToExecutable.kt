/*
 * Turns a stored broadcast into one Telegram request for a single user. The first-name placeholder
 * in the text is filled first, and when no caption entities remain the text goes through
 * ToMarkdownSupported. The message type then picks the send class, with the user id as the chat
 * and the id callback passed in where the class takes one.
 */
package broadcast

import executables.Executable
import executables.SendAnimation
import executables.SendMessage
import executables.SendPhoto
import executables.SendVideo
import helpers.ToMarkdownSupported
import keyboard_markup.KeyboardMarkup

class RawBroadcastToExecutable(
        private val mKey: String,
        private val mUserId: Long,
        private val mFirstName: String,
        private val mIdAction: (Int) -> Unit
) : RawBroadcast.Mapper<Executable> {
    override fun map(
            text: String,
            markupEntities: List<CaptionEntity>,
            keyboardMarkup: KeyboardMarkup,
            mediaId: String,
            messageType: BroadcastMessageType,
            mainMessageName: String
    ): Executable {
        // The template map only covers \$first_name, and the escaped dollar sign keeps Kotlin from
        // reading it as string interpolation.
        val converter = ApplyTemplateToText.Base(text, markupEntities, mapOf("\$first_name" to mFirstName))
        val (resultText, resultMarkupEntities) = converter.applyTemplate()
        // Entities and markdown conversion are alternatives: when entities are present, the text
        // is sent as it is.
        val markdownText = if (resultMarkupEntities.isEmpty()) {
            ToMarkdownSupported.Base(resultText).convertedString()
        } else resultText
        if (text.isEmpty()) return Executable.Dummy()
        return when (messageType) {
                BroadcastMessageType.Text -> SendMessage(
                        mKey, markdownText, keyboardMarkup, chatId = mUserId,
                        markupEntities = resultMarkupEntities, onId = mIdAction
                )
                BroadcastMessageType.Image -> SendPhoto(
                        mKey, markdownText, mediaId, replyMarkup = keyboardMarkup,
                        idAction = { id, _ -> mIdAction(id) }, chatId = mUserId)
                BroadcastMessageType.Video -> SendVideo(
                        mKey, mediaId, markdownText, mUserId, replyMarkup = keyboardMarkup)
                BroadcastMessageType.Animation -> SendAnimation(
                        mKey, mediaId, markdownText, keyboardMarkup, mUserId, mIdAction
                )
                // Video notes and voice messages get the same Dummy as empty text.
                BroadcastMessageType.VideoNote, BroadcastMessageType.Voice -> Executable.Dummy()
        }
    }
}
