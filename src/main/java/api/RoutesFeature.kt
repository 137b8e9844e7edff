/*
 * Contract for feature modules that supply their routes as a list of RouteWrapper.
 */
package api

interface RoutesFeature {
    fun routes(): List<RouteWrapper>
}
