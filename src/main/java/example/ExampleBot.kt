/*
 * Sets up a sample bot. main chooses webhook or polling from the second argument; ExampleChains
 * supplies one /start greeting chain; ExampleRoutes adds an authenticated JSON endpoint.
 */
package example

import api.RouteWrapper
import api.RoutesFeature
import api.authHandle
import api.userId
import chain.Chain
import chain.blocking.ChainBlocking
import core.BotChains
import core.BotProvider
import core.Updating
import executables.Executable
import executables.SendMessage
import handlers.CommandEvent
import helpers.ToMarkdownSupported
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import updating.UpdatingFirstName

/**
 * An example bot: `<basePath> [polling|webhook]`, with its config.json at `<basePath>config.json`.
 */
fun main(args: Array<String>) {
    // The raw args and the routes are handed together to BotProvider.
    val provider = BotProvider.Base(args, ExampleRoutes())
    // Any value other than "webhook", including a missing argument, falls back to polling.
    if (args.getOrNull(1) == "webhook") provider.createdBot(ExampleChains())
    else provider.createBotPolling(ExampleChains())
}

class ExampleChains : BotChains {
    override fun chains(): List<ChainBlocking> = listOf(ChainBlocking(GreetingChain()))
}

/**
 * The first name is escaped because SendMessage sends MarkdownV2 here, and the literal "!" after
 * it is escaped by hand for the same reason.
 */
class GreetingChain : Chain(CommandEvent("/start")) {
    override suspend fun executableChain(updating: Updating): List<Executable> = listOf(
        SendMessage(mKey, "Привет, ${ToMarkdownSupported.Base(updating.map(UpdatingFirstName())).convertedString()}\\!")
    )
}

// GET /api/me answers a web-app user who passes authHandle with his id.
class ExampleRoutes : RoutesFeature {
    override fun routes(): List<RouteWrapper> = listOf(
        RouteWrapper("me", HttpMethod.Get) {
            // The user id is read inside the authHandle block.
            authHandle { call.respondText("{\"userId\":${call.userId()}}", ContentType.Application.Json) }
        }
    )
}
