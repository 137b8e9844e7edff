/*
 * Builds a bot and starts it in one of two modes: webhook, where an embedded Ktor server on Netty
 * receives updates, or polling, which starts no HTTP server. The constructor reads the base path
 * from the first argument, loads config.json under it and registers that config with
 * Storages.Main.Provider, so configuration reads made later through the provider find it. Both
 * create methods build a fresh BaseBot, bind broadcast handling to it and attach listeners for the
 * caller's chains followed by the statistic, admin and form chains. The webhook method blocks
 * inside server.start, so it returns only once the server stops.
 */
package core

import obrania.base.AdminChains
import obrania.statistic.chains.StatisticChain
import api.RouteWrapper
import api.RoutesFeature
import broadcast.BroadcastHandling
import configuration.Config
import core.interceptor.UpdatesInterceptor
import core.storage.Storages
import data_form.chains.DataFormChains
import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.staticFiles
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.plugins.compression.Compression
import io.ktor.server.plugins.compression.gzip
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.request.contentCharset
import io.ktor.server.request.header
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import java.io.File
import logs.Logging
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.slf4j.LoggerFactory
import kotlin.reflect.typeOf

interface BotProvider {

    /**
     * Webhook mode; the call does not return while the HTTP server is running.
     */
    fun createdBot(vararg chainsList: BotChains): Bot
    fun createBotPolling(vararg chainsList: BotChains): Bot

    fun httpClient(): OkHttpClient

    class Base(
        args: Array<String>,
        vararg routes: RoutesFeature
    ) : BotProvider {

        private val mWebAppUrl: String by lazy {
            Storages.Main.Provider().stConfig.configValueString(key = "webAppUrl")
        }

        /**
         * Routes of every feature flattened into one list, in the order the features were passed.
         */
        internal val mRoutes: List<RouteWrapper>
        /**
         * Assigned by either create method; reading it before one of them has run throws
         * UninitializedPropertyAccessException, and each call replaces the previous bot.
         */
        internal lateinit var mBot: Bot
        /**
         * Prepended to file names with no separator added, so it must end with one: "/opt/bot/"
         * gives "/opt/bot/config.json", while an empty path resolves against the working
         * directory.
         */
        private val mBasePath: String
        private val stConfig: Config.Base

        init {
            mRoutes = mutableListOf<RouteWrapper>().apply {
                routes.forEach { feature -> this.addAll(feature.routes()) }
            }

            // With no arguments the base path falls back to the empty string.
            mBasePath = try {
                args[0]
            } catch (e: ArrayIndexOutOfBoundsException) {
                ""
            }

            stConfig = Config.Base(file = File("${mBasePath}config.json"))
            // Registration must happen here, before any create method, because the port and
            // webAppUrl are read through the provider rather than through stConfig.
            Storages.Main.Provider().createdInstance(stConfig)
        }

        override fun createdBot(vararg chainsList: BotChains): Bot {
            mBot = BaseBot(httpClient = mClient, updatesInterceptor = UpdatesInterceptor.Dummy)
            BroadcastHandling.Base.Instance.create(
                users = Storages.Main.Provider().stUsersStorage,
                stateHandling = Storages.Main.Provider().stStateStorage,
                bot = mBot
            )
            // The webhook URL is selfUrl plus "/webhook", which matches the POST route installed
            // below, so selfUrl should carry no trailing slash.
            val botHandling = WebHookHandling(
                mBot = mBot,
                mBotKey = stConfig.configValueString(key = "botKey"),
                mWebhookUrl = "${stConfig.configValueString(key = "selfUrl")}/webhook"
            )

            // Caller chains are registered before the built-in statistic, admin and form
            // listeners.
            for (i in chainsList.indices) {
                mBot.addListener(
                    botEvents = EventRecognizing.Base(
                        bot = mBot,
                        incomingHandlers = chainsList[i].chains()
                    )
                )
            }

            val adminHandlers = EventRecognizing.Base(
                bot = mBot,
                incomingHandlers = AdminChains(mBasePath).chains()
            )

            val statisticHandlers = EventRecognizing.Base(
                bot = mBot,
                incomingHandlers = StatisticChain(
                    stStatistics = Storages.Main.Provider().stStatistics
                ).chains()
            )

            val formHandlers = EventRecognizing.Base(
                bot = mBot,
                incomingHandlers = DataFormChains().chains()
            )

            mBot.addListener(botEvents = statisticHandlers)
            mBot.addListener(botEvents = adminHandlers)
            mBot.addListener(botEvents = formHandlers)

            val applicationEngineEnvironment = applicationEngineEnvironment {
                log = LoggerFactory.getLogger("ktor.application")
                connector {
                    // The port is stored as a long and narrowed with toInt, so only values within
                    // the valid port range make sense.
                    port = Storages.Main.Provider().stConfig.configValueLong(key = "port").toInt()
                }
                developmentMode = true

                module {
                    install(Routing)
                    install(ContentNegotiation) { json() }
                    // anyHost accepts requests from every origin; the custom headers are listed so
                    // browser preflight requests may carry them.
                    install(CORS) {
                        allowMethod(HttpMethod.Options)
                        allowMethod(HttpMethod.Put)
                        allowMethod(HttpMethod.Patch)
                        allowMethod(HttpMethod.Delete)
                        allowHeader("User-Lang")
                        allowHeader("X-Auth-Token")
                        allowHeader("User-Id")
                        allowHeader("Platform")
                        allowHeader("Hash")
                        allowHeader(HttpHeaders.ContentType)
                        allowHeader(HttpHeaders.AccessControlRequestMethod)
                        allowHeader(HttpHeaders.AccessControlAllowCredentials)
                        allowHeader(HttpHeaders.AccessControlAllowHeaders)
                        allowHeader(HttpHeaders.AccessControlAllowOrigin)
                        anyHost()
                    }
                    install(Compression) {
                        gzip()
                    }
                    routing {
                        // Each Telegram webhook POST holds one update as a JSON body.
                        post(path = "/webhook") {
                            // Only requests carrying the webhook's secret token are accepted
                            val secretToken = call.request.header(
                                name = "X-Telegram-Bot-Api-Secret-Token"
                            )
                            // A missing or mismatched secret token is answered with 403 before the
                            // body is read.
                            if (
                                secretToken == null ||
                                secretToken != SecretKeyGenerator.Base.Instance.getSecretKey()
                            ) {
                                call.respond(message = HttpStatusCode.Forbidden)
                                return@post
                            }

                            // The charset comes from the Content-Type header and defaults to UTF-8
                            // when none is given; a malformed header becomes a 400 through
                            // BadRequestException.
                            val charset = try {
                                call.request.contentCharset() ?: Charsets.UTF_8
                            } catch (cause: BadContentTypeFormatException) {
                                throw BadRequestException(
                                    message = "Illegal Content-Type format: " +
                                        call.request.headers[HttpHeaders.ContentType],
                                    cause = cause
                                )
                            }
                            // The whole body is read as text; a null body raises
                            // CannotTransformContentToTypeException.
                            val json = call.receiveNullable<ByteReadChannel>()?.readRemaining()
                                ?.readText(charset = charset)
                                ?: throw CannotTransformContentToTypeException(type = typeOf<ByteReadChannel>())
                            // Malformed JSON makes this constructor throw, so the request fails
                            // before the bot sees it.
                            val jsonObject = JSONObject(json)
                            val updatingList = listOf(Updating(jsonObject))

                            // The single update is passed as a one-element list, with its
                            // update_id as the last update; getLong throws if update_id is absent.
                            mBot.fetchUpdates(
                                updateList = updatingList,
                                lastUpdate = jsonObject.getLong("update_id")
                            )

                            // OK is sent only after fetchUpdates has returned.
                            call.respond(message = HttpStatusCode.OK)
                        }
                    }

                    routing {
                        // Static files are served from "files" relative to the working directory,
                        // not from the base path.
                        staticFiles(remotePath = "/static", dir = File("files"))

                        // Each wrapper becomes a route under /api with its own path and method, so
                        // a wrapper with path "users" and GET answers GET /api/users.
                        route(path = "/api") {
                            for (i in mRoutes.indices) {
                                route(
                                    path = mRoutes[i].routePath,
                                    method = mRoutes[i].httpMethod
                                ) {
                                    // The wrapper installs its handlers on the route built for it.
                                    mRoutes[i].routeHandle(this)
                                }
                            }
                        }
                    }
                }
            }

            val server = embeddedServer(
                factory = Netty,
                environment = applicationEngineEnvironment
            )
            // Webhook handling is started before the server, because server.start with wait set
            // blocks this thread.
            botHandling.start()
            Logging.ConsoleLog.initBot(bot = mBot, basePath = mBasePath)
            // Blocks until the server stops, so the return below is reached only after shutdown.
            server.start(wait = true)

            return mBot
        }

        /**
         * Same bot and listener setup as createdBot, but no HTTP server is built, so neither the
         * API routes nor the static files are served.
         */
        override fun createBotPolling(vararg chainsList: BotChains): Bot {
            mBot = BaseBot(httpClient = mClient, updatesInterceptor = UpdatesInterceptor.Dummy)
            BroadcastHandling.Base.Instance.create(
                users = Storages.Main.Provider().stUsersStorage,
                stateHandling = Storages.Main.Provider().stStateStorage,
                bot = mBot
            )

            val botHandling = PollingHandling(mBot = mBot, mBotKey = stConfig.configValueString(key = "botKey"))

            for (i in chainsList.indices) {
                mBot.addListener(
                    botEvents = EventRecognizing.Base(
                        bot = mBot,
                        incomingHandlers = chainsList[i].chains()
                    )
                )
            }

            val adminHandlers = EventRecognizing.Base(
                bot = mBot,
                incomingHandlers = AdminChains(mBasePath).chains()
            )

            val statisticHandlers = EventRecognizing.Base(
                bot = mBot,
                incomingHandlers = StatisticChain(
                    stStatistics = Storages.Main.Provider().stStatistics
                ).chains()
            )

            val formHandlers = EventRecognizing.Base(
                bot = mBot,
                incomingHandlers = DataFormChains().chains()
            )

            mBot.addListener(botEvents = statisticHandlers)
            mBot.addListener(botEvents = adminHandlers)
            mBot.addListener(botEvents = formHandlers)

            // Polling is started only after every listener has been added.
            botHandling.start()
            Logging.ConsoleLog.initBot(bot = mBot, basePath = mBasePath)

            return mBot
        }

        /**
         * Returns the same client instance that was handed to every BaseBot built here.
         */
        override fun httpClient(): OkHttpClient {
            return mClient
        }
    }
}
