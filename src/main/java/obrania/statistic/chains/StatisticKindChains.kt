/*
 * Chooses which statistic the admin views. Each subclass binds one menu callback to one
 * StatisticMessage constant. The base chain saves that constant in "statKind" and redraws by
 * editing.
 */
package obrania.statistic.chains

import chain.Chain
import core.Updating
import executables.AnswerToCallback
import executables.Executable
import handlers.OnCallbackGotten
import obrania.statistic.StatisticMessage

/**
 * Chooses the kind of statistics in "statKind" and shows its value for the period.
 */
open class StatisticKindChain(
    callbackData: String,
    private val mKind: Int,
    private val mMessage: StatisticMessage
) : Chain(OnCallbackGotten(callbackData)) {
    override suspend fun executableChain(updating: Updating): List<Executable> {
        // Committed before message is built, because message reads "statKind" from the state.
        mStates.state(updating).editor(mStates).apply { putInt("statKind", mKind) }.commit()
        return listOf(AnswerToCallback(mKey), mMessage.message(updating, true))
    }
}

class ActiveUsersChain(message: StatisticMessage) :
    StatisticKindChain("activeUsersStat", StatisticMessage.ACTIVE_USERS, message)

class NewComingUsersStat(message: StatisticMessage) :
    StatisticKindChain("newUsersStat", StatisticMessage.NEW_USERS, message)

class ActionsStat(message: StatisticMessage) :
    StatisticKindChain("actionsStat", StatisticMessage.ACTIONS, message)
