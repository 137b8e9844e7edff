/*
 * Turns a flat button list into a one-column keyboard, one button per row.
 */
package helpers

import keyboard_markup.KeyboardButton

fun List<KeyboardButton>.convertToVertical(): List<List<KeyboardButton>> {
    val result = ArrayList<List<KeyboardButton>>()
    forEach {
        result.add(listOf(it))
    }
    return result
}
