package obrania.statistic.chains

import all_users_handling.storage.UserId
import all_users_handling.storage.UserNotFoundException
import chain.Chain
import chain.blocking.ChainBlocking
import core.BotChains
import core.Updating
import core.storage.Storages
import executables.Executable
import handlers.BotRecognizerEvent
import handlers.CommandEvent
import obrania.statistic.storage.StatisticHandling
import obrania.statistic.storage.StatisticType
import updating.CommandParameter
import updating.UpdatingChatId
import updating.UpdatingItem
import updating.UserFromUpdating

/**
 * Collects statistics for every user, admin or not: saves the user of each update and writes its
 * action; a user seen for the first time is also a new user, counted for the start link he came by.
 */
class StatisticChain(private val stStatistics: StatisticHandling) : BotChains {

    override fun chains(): List<ChainBlocking> = listOf(ChainBlocking(Collecting(stStatistics)))

    private class Collecting(private val mStatistics: StatisticHandling) : Chain(BotRecognizerEvent.Dummy) {
        override suspend fun executableChain(updating: Updating): List<Executable> {
            val status = updating.map(UpdatingItem()).optJSONObject("my_chat_member")
                ?.optJSONObject("new_chat_member")?.optString("status")
            val user = updating.map(
                when (status) {
                    "kicked" -> UserFromUpdating(0)
                    "member" -> UserFromUpdating(1)
                    else -> UserFromUpdating()
                }
            )
            val userId = user.map(UserId())
            // An update without a user gives the empty user of id 0.
            if (userId == 0L) return emptyList()

            val storages = Storages.Main.Provider()
            val isNew = try {
                storages.stUsersStorage.userById(userId)
                false
            } catch (e: UserNotFoundException) {
                true
            }
            storages.stUsersStorage.saveUser(user)
            val chatId = updating.map(UpdatingChatId()).second
            mStatistics.writeStatistic(userId, chatId, StatisticType.CommonAction)
            if (isNew) {
                mStatistics.writeStatistic(userId, chatId, StatisticType.NewUser)
                if (CommandEvent("/start").recognized(updating))
                    updating.map(CommandParameter()).takeIf { it.isNotEmpty() }?.let { storages.stDeeplink.countUser(it) }
            }
            return emptyList()
        }
    }
}
