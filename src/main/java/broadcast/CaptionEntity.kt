/*
 * Holds one formatting span of a caption and hands its private fields out only by passing them, in
 * order, to a Mapper.
 */
package broadcast

import helpers.safetyString
import org.json.JSONObject

data class CaptionEntity (
        private val mOffset: Int,
        private val mLength: Int,
        private val mType: String,
        private val mTextLink: String = ""
) {
    /**
     * If offset, length or type is missing, org.json throws, while url is read through
     * safetyString instead.
     */
    constructor(captionItem: JSONObject) : this(
            captionItem.getInt("offset"),
            captionItem.getInt("length"),
            captionItem.getString("type"),
            captionItem.safetyString("url")
    )

    interface Mapper<T> {
        fun map(offset: Int, length: Int, type: String, textLink: String): T
    }

    fun <T> map(mapper: Mapper<T>) = mapper.map(mOffset, mLength, mType, mTextLink)
}
