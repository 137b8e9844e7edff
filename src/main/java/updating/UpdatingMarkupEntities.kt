/*
 * Turns the formatting entities of a message update into CaptionEntity objects, one per array
 * element and in array order; only updates with a message key are read. Any parse failure,
 * including a bad element midway, yields an empty list, so a partly filled list is never returned.
 */
package updating

import broadcast.CaptionEntity

import core.Updating

import org.json.JSONException
import org.json.JSONObject

//
// return list of caption entities or empty list
//
class UpdatingMarkupEntities : Updating.Mapper<List<CaptionEntity>> {
    override fun map(updating: JSONObject): List<CaptionEntity> {

        val listOfCaptionEntities = ArrayList<CaptionEntity>()

        return try {
            val message = updating.getJSONObject("message")

            when {
                message.has("entities") || message.has("caption_entities") -> {

                    // If entities is present but not an array, getJSONArray throws and
                    // caption_entities is tried instead; if that key is absent too, the outer
                    // catch returns an empty list.
                    val entities = try {

                        message.getJSONArray("entities")

                    } catch (e: JSONException) { // can't get message.entities

                        message.getJSONArray("caption_entities")
                    }

                    entities.length().let { length ->

                        for (i in 0 until length) {

                            val jsonObject = entities.getJSONObject(i)

                            listOfCaptionEntities.add(
                                CaptionEntity(
                                    jsonObject
                                )
                            )
                        }
                    }

                    listOfCaptionEntities
                }
                else -> { // no entities or caption entities

                    emptyList()
                }
            }

        } catch (e: JSONException) { // can't parse message or its entities

            emptyList()
        }
    }
}
