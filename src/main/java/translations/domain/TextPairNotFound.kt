/*
 * Raised when no text can be found for a key in the given language.
 */
package translations.domain

class TextPairNotFound(key: String, languageCode: String) :
    Exception("Text with key = $key not found for language = $languageCode")
