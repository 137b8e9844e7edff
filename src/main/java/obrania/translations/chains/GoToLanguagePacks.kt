/*
 * Answers the "languagesPacks" callback by turning every stored language pack into a button
 * labelled "name (code)" whose data is "languagePack=<code>". It then adds a back button to
 * "translations" and edits the pressed message into the pack list.
 */
package obrania.translations.chains

import chain.Chain
import core.Updating
import executables.AnswerToCallback
import executables.EditTextMessage
import executables.Executable
import handlers.OnCallbackGotten
import helpers.convertToVertical
import keyboard_markup.InlineButton
import keyboard_markup.InlineKeyboardMarkup
import translations.data.LanguagePack
import translations.data.LanguagePackStorage

/**
 * Lists the language packs as buttons "languagePack=<code>".
 */
class GoToLanguagePacks : Chain(OnCallbackGotten("languagesPacks")) {
    override suspend fun executableChain(updating: Updating): List<Executable> {
        // Each pack gives up only its code and name through the mapper, and whether it is the
        // default is ignored here: a pack "en" named "English" yields "English (en)" with data
        // "languagePack=en".
        val buttons = LanguagePackStorage.Base.Instance().languagePacks().map {
            it.map(object : LanguagePack.Mapper<InlineButton> {
                override fun map(languageCode: String, languageName: String, isDefault: Boolean) =
                    InlineButton("$languageName ($languageCode)", callbackData = "languagePack=$languageCode")
            })
        } + InlineButton("◀️ Вернуться", callbackData = "translations")

        return listOf(
            AnswerToCallback(mKey),
            EditTextMessage(
                mKey,
                "*Языковые пакеты*\n\nВыберите пакет\n",
                replyMarkup = InlineKeyboardMarkup(buttons.convertToVertical())
            )
        )
    }
}
