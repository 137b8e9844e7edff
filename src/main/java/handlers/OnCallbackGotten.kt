package handlers

import core.Updating
import updating.UpdatingCallbackData

/**
 * A callback query whose data is [mData] itself or "[mData]=value".
 */
class OnCallbackGotten(private val mData: String) : BotRecognizerEvent {
    override fun recognized(updating: Updating): Boolean {
        val data = updating.map(UpdatingCallbackData())
        return data == mData || data.startsWith("$mData=")
    }
}
