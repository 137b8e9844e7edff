/*
 * Parses the part after the first "=" in callback data as an integer, so "7=3" gives 3, and
 * returns -1 when the data, the separator or a valid number is missing.
 */
package updating

import core.Updating

import org.json.JSONException
import org.json.JSONObject

class UpdatingQuestionIndex : Updating.Mapper<Int> { // callback data should be [questionId]=[questionIndex]
    override fun map(updating: JSONObject): Int = try {
        updating
            .getJSONObject("callback_query")
            .getString("data")
            .split("=")[1]
            .toInt()
    } catch (e: JSONException) {
        -1
    } catch (e: NumberFormatException) {
        -1
    } catch (e: IndexOutOfBoundsException) { // no "=" in the data
        -1
    }
}
