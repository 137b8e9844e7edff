package chain.blocking

import core.Updating

/**
 * Decides whether a chain may run for the update, e.g. only for admins.
 */
interface BlockingCondition {

    fun isPassed(updating: Updating): Boolean

    object Always : BlockingCondition {
        override fun isPassed(updating: Updating): Boolean = true
    }
}
