/*
 * Keeps the shared storages in a single Main instance reached through Provider. createdInstance
 * must run before any property is read, otherwise lateinit access throws. It opens one
 * DatabaseHelper from the config, sets up the language, text and platform singletons and
 * ContextString, builds the per-table storages, then creates every table that is missing.
 */
package core.storage

import configuration.Config
import helpers.storage.jdbc_wrapping.DatabaseHelper
import obrania.base.storage.AdminsStorage
import obrania.deeplinking.storage.DeeplinkStorage
import obrania.statistic.storage.PlatformStorage
import obrania.statistic.storage.StatisticHandling
import staging.StateHandling
import translations.data.LanguagePackStorage
import translations.data.TextPairStorage
import translations.domain.ContextString
import users.AllUsersStorage

/**
 * The storages every part of the bot shares, on the database the config names.
 */
interface Storages {
    val stConfig: Config
    val stUsersStorage: AllUsersStorage
    val stStateStorage: StateHandling
    val stStatistics: StatisticHandling
    val stPlatformSessions: PlatformStorage
    val stDeeplink: DeeplinkStorage
    val stAdmins: AdminsStorage

    fun createdInstance(config: Config)

    class Main private constructor() : Storages {
        // Unset until createdInstance runs; reading any of these earlier throws
        // UninitializedPropertyAccessException.
        override lateinit var stConfig: Config
        override lateinit var stUsersStorage: AllUsersStorage
        override lateinit var stStateStorage: StateHandling
        override lateinit var stStatistics: StatisticHandling
        override lateinit var stPlatformSessions: PlatformStorage
        override lateinit var stDeeplink: DeeplinkStorage
        override lateinit var stAdmins: AdminsStorage

        // Opens the database from dbUrl, dbUser and dbPassword and creates missing tables.
        override fun createdInstance(config: Config) {
            stConfig = config
            val database = DatabaseHelper(
                config.configValueString("dbUrl"),
                config.configValueString("dbUser"),
                config.configValueString("dbPassword")
            )
            // The singletons are created first because ContextString takes their instances, so
            // this order must stay.
            LanguagePackStorage.Base.Instance.create("language_packs", database)
            TextPairStorage.Base.Instance.create("text_pairs", database)
            PlatformStorage.Base.Instance.create("platform_sessions", database)
            ContextString.Base.Strings.create(TextPairStorage.Base.Instance(), LanguagePackStorage.Base.Instance())

            stUsersStorage = AllUsersStorage.Base("users", database)
            stStateStorage = StateHandling.Base("user_states", database)
            stStatistics = StatisticHandling.Base("statistics", database)
            // Reuses the platform singleton created above instead of building a second storage for
            // the same table.
            stPlatformSessions = PlatformStorage.Base.Instance()
            stDeeplink = DeeplinkStorage.Base("deeplinks", database)
            stAdmins = AdminsStorage.Base("admins", database)

            // Runs only after all storages exist. Tables that are already there are skipped, so a
            // restart keeps the data.
            listOf(
                stUsersStorage, stStateStorage, stStatistics, stPlatformSessions, stDeeplink, stAdmins,
                LanguagePackStorage.Base.Instance(), TextPairStorage.Base.Instance()
            ).forEach { database.createTable(it) }
        }

        object Provider {
            /**
             * Chain reads this instance in its field initializers, so chains must be built after
             * createdInstance has run.
             */
            private val mInstance = Main()

            operator fun invoke(): Storages = mInstance
        }
    }
}
