/*
 * Formats a localized text chosen by key and language with the given arguments, and falls back to
 * the default language's text when the user's language has no entry. The nested Strings object
 * holds a single Base, so create must run before any invoke.
 */
package translations.domain

import core.Updating
import logs.Logging
import translations.data.LanguagePackStorage
import translations.data.TextPairStorage
import updating.UpdatingLanguageCode
import java.util.MissingFormatArgumentException

interface ContextString {

    fun string(key: String, updating: Updating, vararg args: Any): String

    fun string(key: String, userLang: String, vararg args: Any): String

    class Base private constructor(
        private val mTextPairs: TextPairStorage,
        private val mLanguagePacks: LanguagePackStorage
    ) : ContextString {

        object Strings {
            private var mInstance: ContextString? = null

            /**
             * Later calls keep the first instance and ignore their storages.
             */
            fun create(textPairs: TextPairStorage, languagePacks: LanguagePackStorage) {
                if (mInstance == null) {
                    mInstance = Base(textPairs, languagePacks)
                }
            }

            /**
             * Throws a plain Exception when create has not been called yet.
             */
            operator fun invoke(): ContextString = mInstance ?: throw Exception()
        }

        override fun string(key: String, updating: Updating, vararg args: Any): String {
            val userLang = updating.map(UpdatingLanguageCode())
            return string(key, userLang, *args)
        }

        override fun string(key: String, userLang: String, vararg args: Any): String =
            try {
                try {
                    String.format(mTextPairs.string(key, userLang), *args)
                } catch (e: TextPairNotFound) {
                    String.format(
                        mTextPairs.string(
                            key,
                            mLanguagePacks.defaultLanguageCode()
                        ), *args
                    )
                }
            } catch (e: MissingFormatArgumentException) {
                // Reached when the text has more format specifiers than args; String.format
                // ignores surplus args.
                Logging.ConsoleLog.log("Missing format argument for string with key = $key")
                throw Exception("Missing format argument for string with key = $key")
            }
    }
}
