/*
 * Handles the buttons of the link page. Each chain keeps the current page in the "deeplinkPage"
 * state and redraws the page by editing it through a shared DeeplinkPageMessage. Opening the
 * editor starts at page 0. The arrows move one page within bounds, and the counter button only
 * answers the callback.
 */
package obrania.deeplinking.chain

import chain.Chain
import core.Updating
import executables.AnswerToCallback
import executables.Executable
import handlers.OnCallbackGotten
import obrania.deeplinking.DeeplinkPageMessage
import obrania.deeplinking.storage.DeeplinkStorage
import staging.safetyInt

class GoToDeeplinkPagesChain(private val mMessage: DeeplinkPageMessage) : Chain(OnCallbackGotten("goToLinkEditor")) {
    override suspend fun executableChain(updating: Updating): List<Executable> {
        mStates.state(updating).editor(mStates).apply { putInt("deeplinkPage", 0) }.commit()
        return listOf(AnswerToCallback(mKey), mMessage.message(updating, true))
    }
}

/**
 * Moves to the page [step] away; past the first or the last page it only answers.
 */
open class MoveDeeplinkPageChain(
    callbackData: String,
    private val mStep: Int,
    private val mPagesCount: () -> Int,
    private val mMessage: DeeplinkPageMessage
) : Chain(OnCallbackGotten(callbackData)) {
    override suspend fun executableChain(updating: Updating): List<Executable> {
        // Example with 2 pages: from page 0, forward gives 1, which is saved. From page 1 it gives
        // 2, which fails the check below.
        val page = mStates.state(updating).safetyInt("deeplinkPage").coerceAtLeast(0) + mStep
        // An out-of-range page is neither saved nor redrawn, so the state stays where it was.
        if (page < 0 || page >= mPagesCount()) return listOf(AnswerToCallback(mKey))
        mStates.state(updating).editor(mStates).apply { putInt("deeplinkPage", page) }.commit()
        return listOf(AnswerToCallback(mKey), mMessage.message(updating, true))
    }
}

class GoToNextDeeplinkPage(deeplinks: DeeplinkStorage, message: DeeplinkPageMessage) :
    MoveDeeplinkPageChain("nextDeeplinkPage", 1, { deeplinks.pagesCount() }, message)

/**
 * Going back is limited only by the check against 0, so the count is Int.MAX_VALUE and storage is
 * not queried.
 */
class GoToPreviousDeeplinkPage(message: DeeplinkPageMessage) :
    MoveDeeplinkPageChain("previousDeeplinkPage", -1, { Int.MAX_VALUE }, message)

// The page number button only shows where the admin is.
class DeeplinkPageButton : Chain(OnCallbackGotten("deeplinkPage")) {
    override suspend fun executableChain(updating: Updating): List<Executable> = listOf(AnswerToCallback(mKey))
}
