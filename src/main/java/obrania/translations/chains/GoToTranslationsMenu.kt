/*
 * On the "translations" callback, acknowledges the press and redraws the message as the menu from
 * TranslationMenu.Base; the back button of the pack list leads here.
 */
package obrania.translations.chains

import chain.Chain
import core.Updating
import executables.AnswerToCallback
import executables.Executable
import handlers.OnCallbackGotten
import obrania.messages.TranslationMenu

class GoToTranslationsMenu : Chain(OnCallbackGotten("translations")) {
    override suspend fun executableChain(updating: Updating): List<Executable> = listOf(
        AnswerToCallback(mKey),
        TranslationMenu.Base(mKey, true).message()
    )
}
