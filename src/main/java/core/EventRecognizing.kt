package core

import chain.blocking.ChainBlocking
import kotlinx.coroutines.runBlocking
import logs.LogLevel
import logs.Logging
import updating.UpdatingItem

interface EventRecognizing {

    fun recognize(updating: Updating)

    /**
     * Runs every chain in list order, each one that recognizes the update and passes its
     * condition, and sends its executables in order. A chain that throws is logged and the
     * rest still run.
     */
    class Base(
        private val bot: Bot,
        private val incomingHandlers: List<ChainBlocking>
    ) : EventRecognizing {

        override fun recognize(updating: Updating) {
            val json = updating.map(UpdatingItem())
            incomingHandlers.forEach { handler ->
                try {
                    runBlocking { handler.executableChain(updating) }.forEach { executable ->
                        bot.implementRequest(executable.map(json), executable)
                    }
                } catch (e: Throwable) {
                    Logging.ConsoleLog.logToAll("Chain failed: $e", LogLevel.Exception)
                }
            }
        }
    }
}
