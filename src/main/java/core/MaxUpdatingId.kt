/*
 * Persists one Long as text in a file that must already exist; value() reads it back and
 * postValue() overwrites it.
 */
package core

import java.io.File

interface MaxUpdatingId {
    fun value(): Long

    fun postValue(newValue: Long)

    class Base(private val mStore: File) : MaxUpdatingId {
        init {
            // The store file has to exist beforehand
            if (!mStore.isFile || !mStore.exists()) throw Exception()
        }

        override fun value(): Long {
            return try {
                mStore.readText().toLong()
            } catch (ex: NumberFormatException) {
                // An empty file or non-numeric text reads as 0.
                0L
            }
        }

        override fun postValue(newValue: Long) {
            mStore.writeText(newValue.toString())
        }
    }
}
