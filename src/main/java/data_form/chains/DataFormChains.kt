package data_form.chains

import chain.blocking.ChainBlocking
import core.BotChains

/**
 * The form handlers. No form is defined, so it holds no chains.
 */
class DataFormChains : BotChains {
    override fun chains(): List<ChainBlocking> = emptyList()
}
