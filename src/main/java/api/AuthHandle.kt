/*
 * Guards Ktor routes: authHandle reads the token, user, platform and hash headers, confirms the
 * user exists, then recomputes a hex HMAC-SHA256 of the decoded token with secretKey and compares
 * it with the supplied hash. On success it records a statistic and a platform session before
 * running the wrapped block; otherwise it answers 401, or 404 for an unknown user.
 */
package api

import obrania.statistic.storage.StatisticType
import all_users_handling.storage.UserNotFoundException
import core.storage.Storages
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.util.hex
import io.ktor.util.pipeline.PipelineContext
import java.net.URLDecoder
import java.nio.charset.Charset
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Read from the config lazily, on the first request that needs the secret key.
 */
private val botKey by lazy { Storages.Main.Provider().stConfig.configValueString("botKey") }

// HMAC key derived from the bot key, keyed with the constant "WebAppData"
private val secretKey by lazy { HMAC_SHA256("WebAppData".toByteArray(), botKey) }

/**
 * Returns the raw 32-byte HMAC-SHA256 of content under key, with content encoded in the platform
 * default charset.
 */
private fun HMAC_SHA256(key: ByteArray, content: String): ByteArray {
    val mac = Mac.getInstance("HmacSHA256")
    val secretKey = SecretKeySpec(key, "HmacSHA256")
    mac.init(secretKey)
    return mac.doFinal(content.toByteArray(Charset.defaultCharset()))
}

// Runs handleBlock only when the user exists, the "Hash" header matches the HMAC of the auth token
// (the web app's data-check string) and the token's "user" line names the same id as "User-Id"
fun Route.authHandle(handleBlock: suspend PipelineContext<Unit, ApplicationCall>.(Unit) -> Unit) {
    handle {
        // A missing header decodes to an empty string; that has no user= line, so the request ends
        // as 401.
        val token = URLDecoder.decode(context.request.headers["X-Auth-Token"].orEmpty(), "UTF-8")
        val userId = context.request.headers["User-Id"]
        val platformOs = context.request.headers["Platform"]
        val hash = context.request.headers["Hash"]
        try {
            Storages.Main.Provider().stUsersStorage.let { storage ->
                val id = userId?.toLongOrNull() ?: -1L
                // Used only for its throw: an unknown id raises UserNotFoundException and yields
                // 404 before any hash check.
                storage.userById(id)
                val myHash = hex(HMAC_SHA256(secretKey, token))
                // Takes the first line beginning with user= and strips the prefix, so a line
                // user={"id":5} yields {"id":5}.
                val tokenUser = token.lines().find { it.startsWith("user=") }?.removePrefix("user=")
                // optLong gives 0 when id is absent, which matches only User-Id 0; statistic and
                // session are written before handleBlock runs.
                if (myHash == hash && platformOs != null && tokenUser != null && JSONObject(tokenUser).optLong("id") == id) {
                    Storages.Main.Provider().stStatistics.writeStatistic(id, id, StatisticType.CommonAction)
                    Storages.Main.Provider().stPlatformSessions.recordSession(id, platformOs)
                    handleBlock(Unit)
                } else {
                    context.respond(HttpStatusCode.Unauthorized, "You looks scary 😑. Get out from my API!")
                }
            }
        } catch (ex: UserNotFoundException) {
            // The reply echoes the raw User-Id header, not the parsed id.
            context.respond(HttpStatusCode.NotFound, "User with id = $userId doesn't exists!")
        }
    }
}
