/*
 * Supplies the guarded chains a bot reacts to updates with.
 */
package core

import chain.blocking.ChainBlocking

interface BotChains {
    fun chains(): List<ChainBlocking>
}
