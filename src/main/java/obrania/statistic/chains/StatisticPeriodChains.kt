/*
 * Changes the statistics period. The arrows shift the period by its own length. The date buttons
 * run a two-step dialog in which "waitForStartDate" or "waitForEndDate" marks that the admin's
 * next message is a date. Each change is saved to the state first, and then StatisticMessage
 * redraws the value. The cancel button clears both flags and redraws the statistic.
 */
package obrania.statistic.chains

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
import obrania.statistic.StatisticMessage
import obrania.statistic.period_time.StatisticsTimePeriod
import staging.safetyBoolean
import updating.UpdatingItem
import updating.UpdatingMessage

open class ShiftStatPeriodChain(
    callbackData: String,
    private val mForward: Boolean,
    private val mPeriod: StatisticsTimePeriod,
    private val mMessage: StatisticMessage
) : Chain(OnCallbackGotten(callbackData)) {
    override suspend fun executableChain(updating: Updating): List<Executable> {
        // Shifted before the message is built, because message reads the period from the state.
        mPeriod.shift(updating, mForward)
        return listOf(AnswerToCallback(mKey), mMessage.message(updating, true))
    }
}

class GoToNextStatPeriod(period: StatisticsTimePeriod, message: StatisticMessage) :
    ShiftStatPeriodChain("nextStatPeriod", true, period, message)

class GoToPreviousStatPeriod(period: StatisticsTimePeriod, message: StatisticMessage) :
    ShiftStatPeriodChain("previousStatPeriod", false, period, message)

private val cancelKeyboard = InlineKeyboardMarkup(
    listOf(InlineButton("Отменить", callbackData = "cancelEnteringDate")).convertToVertical()
)

// Asks for a date and waits for it under [mFlag].
open class PointDateChain(
    callbackData: String,
    private val mFlag: String,
    private val mPrompt: String
) : Chain(OnCallbackGotten(callbackData)) {
    override suspend fun executableChain(updating: Updating): List<Executable> {
        // Both flags are cleared before one is set, so a single typed date is never taken by both
        // final chains.
        mStates.state(updating).editor(mStates).apply {
            deleteValue("waitForStartDate")
            deleteValue("waitForEndDate")
            putBoolean(mFlag, true)
        }.commit()
        return listOf(
            AnswerToCallback(mKey),
            EditTextMessage(mKey, "$mPrompt в формате `дд.мм.гггг`\n", replyMarkup = cancelKeyboard)
        )
    }
}

class PointStartDateChain : PointDateChain("pointStartDate", "waitForStartDate", "Отправьте дату начала")

class PointEndDateChain : PointDateChain("pointEndDate", "waitForEndDate", "Отправьте дату конца")

/**
 * While [mFlag] is set, a message is the awaited date: a good one becomes the period's bound,
 * a bad one is answered and asked again.
 */
open class PointDateChainFinal(
    private val mFlag: String,
    private val mIsStart: Boolean,
    private val mMessage: StatisticMessage
) : Chain(BotRecognizerEvent.Dummy) {
    override suspend fun executableChain(updating: Updating): List<Executable> {
        // Skips non-message updates and any message while this chain's flag is off.
        if (!updating.map(UpdatingItem()).has("message") || !mStates.state(updating).safetyBoolean(mFlag))
            return emptyList()
        // parseDay gives null for any bad text, such as a wrong format or an impossible day like
        // the 31st of February. The flag then stays set, so the next message is tried again.
        val day = StatisticsTimePeriod.parseDay(updating.map(UpdatingMessage()))
            ?: return listOf(
                SendMessage(mKey, "Неверная дата\\. Отправьте дату в формате `дд.мм.гггг`\n", cancelKeyboard)
            )
        val period = StatisticsTimePeriod.Base(mStates)
        // pointStart and pointEnd also move the other bound when needed, so start never ends up
        // after end.
        if (mIsStart) period.pointStart(updating, day) else period.pointEnd(updating, day)
        // The flag is cleared only after a good date was saved.
        mStates.state(updating).editor(mStates).apply { deleteValue(mFlag) }.commit()
        // Sent as a new message, because this update is the admin's text message.
        return listOf(mMessage.message(updating, false))
    }
}

class PointStartDateChainFinal(message: StatisticMessage) : PointDateChainFinal("waitForStartDate", true, message)

class PointEndDateChainFinal(message: StatisticMessage) : PointDateChainFinal("waitForEndDate", false, message)

class CancelEnteringDateChain(private val mMessage: StatisticMessage) : Chain(OnCallbackGotten("cancelEnteringDate")) {
    override suspend fun executableChain(updating: Updating): List<Executable> {
        mStates.state(updating).editor(mStates).apply {
            // Both flags are cleared, since this chain does not know which date was awaited.
            deleteValue("waitForStartDate")
            deleteValue("waitForEndDate")
        }.commit()
        return listOf(AnswerToCallback(mKey), mMessage.message(updating, true))
    }
}
