/*
 * Runs the creating of a start link as a short dialog kept in the state flag
 * "waitForDeeplinkName". The "createDeeplink" button sets the flag and asks for a code.
 * CreateDeeplinkFinalChain checks and stores the next message. The cancel button clears the flag
 * and redraws the link page. The flag is cleared only on success or cancel; while it stays set,
 * each message of the admin is read as a code.
 */
package obrania.deeplinking.chain

import chain.Chain
import core.Updating
import executables.AnswerToCallback
import executables.EditTextMessage
import executables.Executable
import executables.SendMessage
import handlers.BotRecognizerEvent
import handlers.OnCallbackGotten
import helpers.convertToVertical
import keyboard_markup.InlineButton
import keyboard_markup.InlineKeyboardMarkup
import obrania.deeplinking.DeeplinkPageMessage
import obrania.deeplinking.storage.DeeplinkStorage
import staging.safetyBoolean
import updating.UpdatingItem
import updating.UpdatingMessage

private val cancelKeyboard = InlineKeyboardMarkup(
    listOf(InlineButton("Отменить", callbackData = "cancelCreatingDeeplink")).convertToVertical()
)

/**
 * This text is shown inside Markdown messages, so the underscore is backtick-quoted and the hyphen
 * escaped. It has to describe the same rule as the regex in CreateDeeplinkFinalChain.
 */
private const val CODE_RULE = "латинские буквы, цифры, `_` и `\\-`, от 1 до 64 символов"

class BeginCreateDeeplinkChain : Chain(OnCallbackGotten("createDeeplink")) {
    override suspend fun executableChain(updating: Updating): List<Executable> {
        // The flag is committed before the prompt is returned, so the admin's very next message is
        // taken as the code.
        mStates.state(updating).editor(mStates).apply { putBoolean("waitForDeeplinkName", true) }.commit()
        return listOf(
            AnswerToCallback(mKey),
            EditTextMessage(mKey, "Отправьте код новой ссылки: $CODE_RULE\n", replyMarkup = cancelKeyboard)
        )
    }
}

/**
 * While "waitForDeeplinkName" is set, a message is the code of a new link. A code that breaks
 * the rule or is taken is answered and asked again; a good one is stored and its page shown.
 */
class CreateDeeplinkFinalChain(private val mDeeplinks: DeeplinkStorage) : Chain(BotRecognizerEvent.Dummy) {
    override suspend fun executableChain(updating: Updating): List<Executable> {
        // Skips callbacks and other non-message updates, and any message while the flag is off.
        if (!updating.map(UpdatingItem()).has("message") ||
            !mStates.state(updating).safetyBoolean("waitForDeeplinkName")
        ) return emptyList()
        val code = updating.map(UpdatingMessage()).trim()
        // Example: "spring_promo" passes, while "промо" or a 65-character code fails. On failure
        // the flag stays set, so the admin can send another code.
        if (!code.matches(Regex("[A-Za-z0-9_-]{1,64}")))
            return listOf(SendMessage(mKey, "Неверный код: $CODE_RULE\n", cancelKeyboard))
        // create returns false when the code exists already; the flag again stays set for a retry.
        if (!mDeeplinks.create(code))
            return listOf(SendMessage(mKey, "Такая ссылка уже есть, отправьте другой код\n", cancelKeyboard))
        mStates.state(updating).editor(mStates).apply {
            deleteValue("waitForDeeplinkName")
            // A new link has the highest id, so it sits on the last page. With 6 links and 5 a
            // page, pagesCount is 2 and page 1 is saved.
            putInt("deeplinkPage", mDeeplinks.pagesCount() - 1)
        }.commit()
        // Sent as a new message rather than an edit, because this update is the admin's text
        // message, not a button press.
        return listOf(DeeplinkPageMessage.Base(mKey, mDeeplinks).message(updating, false))
    }
}

class CancelCreatingDeeplink(private val mMessage: DeeplinkPageMessage) : Chain(OnCallbackGotten("cancelCreatingDeeplink")) {
    override suspend fun executableChain(updating: Updating): List<Executable> {
        mStates.state(updating).editor(mStates).apply { deleteValue("waitForDeeplinkName") }.commit()
        return listOf(AnswerToCallback(mKey), mMessage.message(updating, true))
    }
}
