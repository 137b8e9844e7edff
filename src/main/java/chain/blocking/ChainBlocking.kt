package chain.blocking

import chain.Chain
import core.Updating
import executables.Executable

/**
 * Runs the chain only when its event recognizes the update and the condition holds; otherwise
 * gives nothing.
 */
class ChainBlocking(
    private val mChain: Chain,
    private val mCondition: BlockingCondition = BlockingCondition.Always
) {
    suspend fun executableChain(updating: Updating): List<Executable> =
        if (mChain.isRecognized(updating) && mCondition.isPassed(updating))
            mChain.executableChain(updating)
        else emptyList()
}
