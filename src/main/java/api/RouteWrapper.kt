/*
 * Pairs a path and HTTP method with the builder that configures that route.
 */
package api

import io.ktor.http.HttpMethod
import io.ktor.server.routing.Route

data class RouteWrapper(
    val routePath: String,
    val httpMethod: HttpMethod,
    val routeHandle: Route.() -> Unit
)
