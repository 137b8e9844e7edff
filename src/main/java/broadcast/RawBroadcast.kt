/*
 * Bundles the parts of a stored broadcast message, meaning its text, caption entities, keyboard,
 * media id, message type and main-message name. It releases them only to a Mapper, which builds
 * some other form from them.
 */
package broadcast

import keyboard_markup.KeyboardMarkup

data class RawBroadcast (
        private val mText: String,
        private val mMarkupEntities: List<CaptionEntity>,
        private val mKeyboard: KeyboardMarkup,
        private val mMediaId: String = "",
        private val mMessageType: BroadcastMessageType,
        private val mMainMessageName: String = "mainMessageId"
) {
    interface Mapper<T> {
        fun map(
                text: String,
                markupEntities: List<CaptionEntity>,
                keyboardMarkup: KeyboardMarkup,
                mediaId: String,
                messageType: BroadcastMessageType,
                mainMessageName: String
        ): T
    }

    fun <T> map(mapper: Mapper<T>) = mapper.map(
            mText, mMarkupEntities, mKeyboard, mMediaId, mMessageType, mMainMessageName
    )
}
