/*
 * Parses a JSON configuration file once and looks up values by key. Any lookup failure becomes
 * ConfigValueNotFound carrying the key.
 */
package configuration

import java.io.File

import org.json.JSONException
import org.json.JSONObject

interface Config {
    fun configValueString(key: String): String
    fun configValueLong(key: String): Long

    class Base(file: File) : Config {
        /**
         * The whole file is read and parsed at construction, so an unreadable file or invalid JSON
         * fails here rather than at lookup.
         */
        private val mConfiguration = JSONObject(file.readText())
        override fun configValueString(key: String): String {
            try {
                return mConfiguration.getString(key)
            } catch (e: JSONException) {
                throw ConfigValueNotFound(key)
            }
        }

        override fun configValueLong(key: String): Long {
            try {
                // A value that is present but cannot be converted to a number also ends up as
                // ConfigValueNotFound.
                return mConfiguration.getLong(key)
            } catch (e: JSONException) {
                throw ConfigValueNotFound(key)
            }
        }
    }
}
