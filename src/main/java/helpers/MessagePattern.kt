/*
 * Base for classes whose message(isEdit) builds a bot message as an Executable. The secondary
 * constructor supplies a callback that stores the message id it receives in the user's state under
 * mainMessageStateKey and commits it at once.
 */
package helpers

import core.Updating
import core.storage.Storages
import executables.Executable
import staging.NotFoundStateValue
import updating.UserIdUpdating

abstract class MessagePattern(
    protected val mUpdating: Updating,
    protected val mOnMessageGotten: (messageId: Int) -> Unit
) {

    constructor(
        updating: Updating,
        mainMessageStateKey: String
    ) : this(
        updating,
        {
            Storages.Main.Provider().stStateStorage.apply {
                state(updating).editor(this).apply {
                    putInt(mainMessageStateKey, it)
                }.commit()
            }
        }
    )

    abstract fun message(isEdit: Boolean = false): Executable

    protected val mKey = Storages.Main.Provider().stConfig.configValueString("botKey")
    protected val mStates = Storages.Main.Provider().stStateStorage

    fun mainMessageId(updating: Updating, mainMessageStateKey: String) = mainMessageId(
        updating.map(UserIdUpdating()),
        mainMessageStateKey
    )

    /**
     * Reads back the id that the callback saved. A missing value yields -1, which is then widened
     * to Long.
     */
    fun mainMessageId(userId: Long, mainMessageStateKey: String) = try {
        mStates.state(userId).int(mainMessageStateKey)
    } catch (noValue: NotFoundStateValue) {
        -1
    }.toLong()
}
