package chain

import core.Updating
import core.storage.Storages
import executables.Executable
import handlers.BotRecognizerEvent

/**
 * One reaction of the bot: the event it answers and the executables it gives for an update.
 */
abstract class Chain(private val mEvent: BotRecognizerEvent) {

    protected val mKey = Storages.Main.Provider().stConfig.configValueString("botKey")
    protected val mStates = Storages.Main.Provider().stStateStorage

    fun isRecognized(updating: Updating): Boolean = mEvent.recognized(updating)

    abstract suspend fun executableChain(updating: Updating): List<Executable>
}
