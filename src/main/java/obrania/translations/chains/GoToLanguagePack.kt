/*
 * Shows one language pack from the language pack list. It takes the code after '=' in the callback
 * data, looks the pack up in LanguagePackStorage and edits the message into its name, code and
 * default flag. A button leads back to the pack list.
 */
package obrania.translations.chains

import chain.Chain
import core.Updating
import executables.AnswerToCallback
import executables.EditTextMessage
import executables.Executable
import handlers.OnCallbackGotten
import helpers.ToMarkdownSupported
import helpers.convertToVertical
import keyboard_markup.InlineButton
import keyboard_markup.InlineKeyboardMarkup
import translations.data.LanguagePack
import translations.data.LanguagePackStorage
import updating.UpdatingCallbackData

/**
 * Shows the pack of the "languagePack=<code>" button.
 */
class GoToLanguagePack : Chain(OnCallbackGotten("languagePack")) {
    override suspend fun executableChain(updating: Updating): List<Executable> {
        // Example: "languagePack=en" gives "en". Data without '=' would give the whole string,
        // because substringAfter returns its input when the delimiter is missing.
        val code = updating.map(UpdatingCallbackData()).substringAfter('=')
        val text = LanguagePackStorage.Base.Instance().packByLanguageCode(code)
            .map(object : LanguagePack.Mapper<String> {
                // Only the language name is escaped. The code goes inside backticks, and the
                // yes/no text has no Markdown characters.
                override fun map(languageCode: String, languageName: String, isDefault: Boolean) =
                    "*${ToMarkdownSupported.Base(languageName).convertedString()}*\n\n" +
                        "Код: `$languageCode`\n" +
                        "По умолчанию: ${if (isDefault) "да" else "нет"}\n"
            })

        return listOf(
            AnswerToCallback(mKey),
            EditTextMessage(
                mKey,
                text,
                replyMarkup = InlineKeyboardMarkup(
                    listOf(InlineButton("◀️ Вернуться", callbackData = "languagesPacks")).convertToVertical()
                )
            )
        )
    }
}
