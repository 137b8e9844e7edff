/*
 * Turns caption entities back into JSON. The mapper builds one object per entity, and the list
 * extension gathers these objects into an indented array string.
 */
package broadcast

import org.json.JSONArray
import org.json.JSONObject

class CaptionEntityToJson : CaptionEntity.Mapper<JSONObject> {
    override fun map(
        offset: Int,
        length: Int,
        type: String,
        textLink: String
    ): JSONObject {
        val obj = JSONObject()
        obj.put("offset", offset)
        obj.put("length", length)
        obj.put("type", type)
        // An empty link leaves the url key out, so plain spans serialize with only three keys.
        if (textLink.isNotEmpty()) obj.put("url", textLink)
        return obj
    }
}

fun List<CaptionEntity>.toJSONString(): String {
    val toJsonMapper = CaptionEntityToJson()
    val resultArray = JSONArray()
    for (entity in this) {
        resultArray.put(entity.map(toJsonMapper))
    }
    return resultArray.toString(2)
}
