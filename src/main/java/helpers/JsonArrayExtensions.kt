/*
 * Walks a JSONArray by index, casting each element unchecked to T.
 */
package helpers

import org.json.JSONArray

fun <T> JSONArray.forEach(action: (T) -> Unit) {
    for (index in 0 until length()) {
        val element = get(index) as T
        action.invoke(element)
    }
}
