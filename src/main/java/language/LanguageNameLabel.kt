/*
 * Turns a language code into the name shown for that language.
 */
package language

interface LanguageNameLabel {

    fun labelByCode(code: String): String

    // A readable name for the common codes, the code itself otherwise.
    class Base : LanguageNameLabel {
        /**
         * Keys are exact lowercase two-letter codes, so a regional code such as "en-US" finds no
         * entry.
         */
        private val mLabels = mapOf(
            "ru" to "Русский", "en" to "English", "uk" to "Українська", "be" to "Беларуская",
            "kk" to "Қазақша", "uz" to "Oʻzbekcha", "de" to "Deutsch", "fr" to "Français",
            "es" to "Español", "it" to "Italiano", "pt" to "Português", "tr" to "Türkçe",
            "ar" to "العربية", "fa" to "فارسی", "zh" to "中文", "ja" to "日本語", "ko" to "한국어"
        )

        /**
         * A code without an entry comes back unchanged; for example, "nl" returns "nl".
         */
        override fun labelByCode(code: String): String = mLabels[code] ?: code
    }
}
