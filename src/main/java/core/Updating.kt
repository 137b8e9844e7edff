package core

import org.json.JSONObject

/**
 * One update from Telegram. Its JSON is read only through a Mapper.
 */
class Updating(private val mUpdating: JSONObject) {

    interface Mapper<T> {
        fun map(updating: JSONObject): T
    }

    fun <T> map(mapper: Mapper<T>): T = mapper.map(mUpdating)
}
