/*
 * Assembles the admin side of the bot: panel navigation, broadcasting, translation menus,
 * statistics with period and date selection, the user export, and deeplink pages and creation, 33
 * chains in all. chains() constructs each chain with dependencies taken from
 * Storages.Main.Provider(), then wraps every one in ChainBlocking together with an IsUserAdmin
 * check, so the whole set sits behind the same admin test. The export path pairs UnloadUsersChain,
 * the confirmation prompt, with SubmitUnloadUsersChain, the file delivery, and the two are linked
 * only by the "submitUnloadUsers" callback string.
 */
package obrania.base

import obrania.all_users_db.SubmitUnloadUsersChain
import obrania.all_users_db.UnloadUsersChain
import obrania.base.chains.BackToAdminPanelChain
import obrania.base.chains.ViewAdminPanelChain
import obrania.broadcasting.BroadcastMessageGotten
import obrania.broadcasting.GoToBroadcasting
import obrania.broadcasting.LaunchBroadcast
import obrania.broadcasting.ResetBroadcastSetup
import obrania.broadcasting.StartSetupBroadcasting
import obrania.deeplinking.DeeplinkPageMessage
import obrania.deeplinking.chain.BeginCreateDeeplinkChain
import obrania.deeplinking.chain.CancelCreatingDeeplink
import obrania.deeplinking.chain.CreateDeeplinkFinalChain
import obrania.deeplinking.chain.DeeplinkPageButton
import obrania.deeplinking.chain.GoToDeeplinkPagesChain
import obrania.deeplinking.chain.GoToNextDeeplinkPage
import obrania.deeplinking.chain.GoToPreviousDeeplinkPage
import obrania.statistic.StatisticMessage
import obrania.statistic.chains.ActionsStat
import obrania.statistic.chains.ActiveUsersChain
import obrania.statistic.chains.AllTimeUsersChain
import obrania.statistic.chains.BackToStatViewing
import obrania.statistic.chains.CancelEnteringDateChain
import obrania.statistic.chains.GoToNextStatPeriod
import obrania.statistic.chains.GoToPreviousStatPeriod
import obrania.statistic.chains.NewComingUsersStat
import obrania.statistic.chains.PointEndDateChain
import obrania.statistic.chains.PointEndDateChainFinal
import obrania.statistic.chains.PointStartDateChain
import obrania.statistic.chains.PointStartDateChainFinal
import obrania.statistic.chains.RealTimeUsersChain
import obrania.statistic.chains.StartViewingStatisticChain
import obrania.statistic.period_time.StatisticsTimePeriod
import obrania.translations.chains.GoToLanguagePack
import obrania.translations.chains.GoToLanguagePacks
import obrania.translations.chains.GoToTranslationsMenu

import chain.Chain
import chain.blocking.ChainBlocking

import core.BotChains
import core.storage.Storages

/**
 * Builds the full list of admin chains. basePath goes only to SubmitUnloadUsersChain, where it
 * becomes the folder of the exported user file. Storages.Main.Provider() is called again
 * for every argument. Each StatisticMessage.Base and DeeplinkPageMessage.Base is a separate
 * instance that receives the "botKey" string as read from config when chains() runs, so a later
 * config change reaches them only through a new call to chains(). When adding a chain that needs
 * the same message, construct it the same way; none of them are shared.
 */
class AdminChains(private val basePath: String) : BotChains {
    /**
     * The explicit <Chain> type argument fixes the element type the map below receives, and the
     * map turns the list into List<ChainBlocking>. Eight chains get a StatisticMessage.Base and
     * four get a DeeplinkPageMessage.Base, so one call reads "botKey" twelve times.
     * StartViewingStatisticChain, GoToNextStatPeriod and GoToPreviousStatPeriod each get their own
     * StatisticsTimePeriod.Base over stStateStorage, so a period held inside one of those objects
     * is not seen by the other two. GoToNextDeeplinkPage takes stDeeplink directly as well as
     * inside its message builder.
     */
    override fun chains(): List<ChainBlocking> = listOf<Chain>(
        ViewAdminPanelChain(),
        BackToAdminPanelChain(),

        StartViewingStatisticChain(StatisticsTimePeriod.Base(Storages.Main.Provider().stStateStorage)),
        GoToBroadcasting(),

        StartSetupBroadcasting(),
        GoToTranslationsMenu(),
        BroadcastMessageGotten(),
        ResetBroadcastSetup(),
        LaunchBroadcast(),

        GoToLanguagePacks(),
        GoToLanguagePack(),

        ActiveUsersChain(
            StatisticMessage.Base(
                Storages.Main.Provider().stConfig.configValueString("botKey"),
                Storages.Main.Provider().stStateStorage,
                Storages.Main.Provider().stStatistics
            )
        ),
        BackToStatViewing(),
        NewComingUsersStat(
            StatisticMessage.Base(
                Storages.Main.Provider().stConfig.configValueString("botKey"),
                Storages.Main.Provider().stStateStorage,
                Storages.Main.Provider().stStatistics
            )
        ),
        ActionsStat(
            StatisticMessage.Base(
                Storages.Main.Provider().stConfig.configValueString("botKey"),
                Storages.Main.Provider().stStateStorage,
                Storages.Main.Provider().stStatistics
            )
        ),
        UnloadUsersChain(),
        SubmitUnloadUsersChain(basePath),

        GoToNextStatPeriod(
            StatisticsTimePeriod.Base(Storages.Main.Provider().stStateStorage),
            StatisticMessage.Base(
                Storages.Main.Provider().stConfig.configValueString("botKey"),
                Storages.Main.Provider().stStateStorage,
                Storages.Main.Provider().stStatistics
            )
        ),
        AllTimeUsersChain(Storages.Main.Provider().stStatistics),
        RealTimeUsersChain(Storages.Main.Provider().stStatistics),
        GoToPreviousStatPeriod(
            StatisticsTimePeriod.Base(Storages.Main.Provider().stStateStorage),
            StatisticMessage.Base(
                Storages.Main.Provider().stConfig.configValueString("botKey"),
                Storages.Main.Provider().stStateStorage,
                Storages.Main.Provider().stStatistics
            )
        ),
        PointStartDateChain(),
        PointStartDateChainFinal(
            StatisticMessage.Base(
                Storages.Main.Provider().stConfig.configValueString("botKey"),
                Storages.Main.Provider().stStateStorage,
                Storages.Main.Provider().stStatistics
            )
        ),
        PointEndDateChain(),
        PointEndDateChainFinal(
            StatisticMessage.Base(
                Storages.Main.Provider().stConfig.configValueString("botKey"),
                Storages.Main.Provider().stStateStorage,
                Storages.Main.Provider().stStatistics
            )
        ),
        CancelEnteringDateChain(
            StatisticMessage.Base(
                Storages.Main.Provider().stConfig.configValueString("botKey"),
                Storages.Main.Provider().stStateStorage,
                Storages.Main.Provider().stStatistics
            )
        ),

        GoToDeeplinkPagesChain(
            DeeplinkPageMessage.Base(
                Storages.Main.Provider().stConfig.configValueString("botKey"),
                Storages.Main.Provider().stDeeplink
            )
        ),
        GoToNextDeeplinkPage(
            Storages.Main.Provider().stDeeplink,
            DeeplinkPageMessage.Base(
                Storages.Main.Provider().stConfig.configValueString("botKey"),
                Storages.Main.Provider().stDeeplink
            )
        ),
        GoToPreviousDeeplinkPage(
            DeeplinkPageMessage.Base(
                Storages.Main.Provider().stConfig.configValueString("botKey"),
                Storages.Main.Provider().stDeeplink
            )
        ),

        BeginCreateDeeplinkChain(),
        CreateDeeplinkFinalChain(Storages.Main.Provider().stDeeplink),
        CancelCreatingDeeplink(
            DeeplinkPageMessage.Base(
                Storages.Main.Provider().stConfig.configValueString("botKey"),
                Storages.Main.Provider().stDeeplink
            )
        ),

        DeeplinkPageButton()

    ).map {
        // Each chain gets its own IsUserAdmin built over a freshly fetched stAdmins, so one call
        // creates 33 checker objects. Because the wrapping is applied here to the whole list, a
        // chain added to the literal above is gated automatically, and a chain that non-admins
        // must reach does not belong in this list. map keeps the order of the elements, so the
        // returned chains appear in the same order as they are written above.
        ChainBlocking(it, IsUserAdmin(Storages.Main.Provider().stAdmins))
    }
}
