@file:JvmName("CaptionEntityToJsonKt")

package broadcast

import org.json.JSONArray

/**
 * Pretty-prints with a 2-space indent; an empty list yields "[]".
 */
fun List<CaptionEntity>.toJSONString(): String {
    val toJsonMapper = CaptionEntityToJson()
    val resultArray = JSONArray()
    for (entity in this) {
        resultArray.put(entity.map(toJsonMapper))
    }
    return resultArray.toString(2)
}
