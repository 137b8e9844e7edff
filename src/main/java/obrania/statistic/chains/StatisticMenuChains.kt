/*
 * Leads the admin to the statistics menu. Opening it from the admin panel clears the period back
 * to today, while coming back from a view keeps the period chosen.
 */
package obrania.statistic.chains

import chain.Chain
import core.Updating
import executables.AnswerToCallback
import executables.Executable
import handlers.OnCallbackGotten
import obrania.statistic.StatisticMenuMessage
import obrania.statistic.period_time.StatisticsTimePeriod

// Opens the statistics menu with the period back at today.
class StartViewingStatisticChain(private val mPeriod: StatisticsTimePeriod) : Chain(OnCallbackGotten("startViewStat")) {
    override suspend fun executableChain(updating: Updating): List<Executable> {
        // reset deletes both stored bounds, so the next read of the period gives today..today.
        mPeriod.reset(updating)
        return listOf(AnswerToCallback(mKey), StatisticMenuMessage.Base(mKey).message())
    }
}

class BackToStatViewing : Chain(OnCallbackGotten("backToStatViewing")) {
    override suspend fun executableChain(updating: Updating): List<Executable> =
        listOf(AnswerToCallback(mKey), StatisticMenuMessage.Base(mKey).message())
}
