/*
 * Lets each update be swapped before any listener sees it; Dummy returns it unchanged.
 */
package core.interceptor

import core.Updating

interface UpdatesInterceptor {

    fun intercept(updating: Updating): Updating

    object Dummy : UpdatesInterceptor {
        override fun intercept(updating: Updating): Updating = updating
    }
}
