/*
 * Sends a post to every user the storage returns, page by page, on a background thread, and counts
 * expected, sent and delivered messages. setupBroadcast has to run before launchBroadcast, and
 * Instance.create before Instance() is read. For each user the thread can delete the message whose
 * id is saved under the message name in that user's state. It then sends the new post, and the id
 * callback saves the returned id and counts a delivery. The running flag, the current thread
 * reference and the counters are read and written by both the caller and the sending thread.
 */
package broadcast

import all_users_handling.storage.UserId
import core.Bot
import core.storage.Storages
import executables.Executable
import executables.SendMessage
import logs.LogLevel
import logs.Logging
import org.json.JSONObject
import staging.NotFoundStateValue
import staging.StateHandling
import users.AllUsersStorage
import users.UserFirstName

interface BroadcastHandling {

    fun setupBroadcast(broadcastInflate: (Long) -> RawBroadcast,
                       mainMessageName: String = "mainMessageId")

    fun broadcastProgress(): Triple<Int, Int, Int>

    fun isBroadcastRunning(): Boolean

    fun launchBroadcast(launchingUserId: Long = -1L)

    fun stopBroadcast()

    class Base private constructor(private val mUsers: AllUsersStorage,
                                   internal val mStates: StateHandling,
                                   private val mBot: Bot) : BroadcastHandling {


        // Read once from the main config when the handler is built, and passed to every request it
        // makes.
        private val mKey = Storages.Main.Provider().stConfig.configValueString("botKey")

        private var mIsBroadcastRunning = false
        private var mBroadcastThread: Thread? = null

        // The expected count is taken at launch, the sent count rises per request issued, and the
        // delivered count rises per id callback.
        private var mExpectedAmount = 0
        internal var mDeliveredAmount = 0
        private var mSentAmount = 0

        // Launching before setupBroadcast fails with UninitializedPropertyAccessException when
        // this is read.
        private lateinit var mBroadcastInflate: (Long) -> RawBroadcast
        // When empty, no old message is deleted and no new id is stored. Until setup it stays
        // empty; setup defaults it to "mainMessageId".
        internal var mMessageName = ""

        override fun setupBroadcast(broadcastInflate: (Long) -> RawBroadcast,
                                    mainMessageName: String) {
            mBroadcastInflate = broadcastInflate
            mMessageName = mainMessageName
        }

        // The order is expected, delivered, sent, which differs from the order the report message
        // lists them in.
        override fun broadcastProgress(): Triple<Int, Int, Int> =
            Triple(mExpectedAmount, mDeliveredAmount, mSentAmount)

        override fun isBroadcastRunning(): Boolean = mIsBroadcastRunning

        override fun launchBroadcast(launchingUserId: Long) {
            // A launch while a broadcast is running is ignored. A launch after a stop replaces the
            // stopped thread, which ends before its next user, so only one sending thread runs.
            if (!mIsBroadcastRunning) {
                mIsBroadcastRunning = true
                mExpectedAmount = mUsers.countUser(true)
                mDeliveredAmount = 0
                mSentAmount = 0
                // The post is taken now, so one set up while a stopped thread ends its page isn't
                // sent by that thread.
                val broadcastInflate = mBroadcastInflate
                Thread {
                    // Sends and deliveries count only while this thread is the broadcast's, so a
                    // replaced one adds nothing to a newer launch's counters.
                    val broadcastThread = Thread.currentThread()
                    var userPage = 0
                    // Pages start at 0. The running flag is checked only before each page, so a
                    // stop lets the current page finish.
                    val currentPage = mUsers.userPage(userPage, true).toMutableList()
                    while (mIsBroadcastRunning && currentPage.isNotEmpty()) {
                        for (i in currentPage.indices) {
                            // A thread replaced by a newer launch leaves the rest to that launch.
                            if (mBroadcastThread != broadcastThread) return@Thread
                            // Remembers the id of the delivered message in the user's state
                            val idAction: (Int) -> Unit = if (mMessageName.isNotEmpty())
                                { messageId -> try {
                                        // If the user's state can't be found, the id isn't saved
                                        // and the delivery isn't counted.
                                        mStates.state(currentPage[i].map(UserId()))
                                            .editor(mStates)
                                            .apply { putInt(mMessageName, messageId) }
                                            .commit()
                                        if (mBroadcastThread == broadcastThread) mDeliveredAmount++
                                    } catch (error: NotFoundStateValue) { } }
                            else { _: Int -> if (mBroadcastThread == broadcastThread) mDeliveredAmount++ }

                            // The post is built per user from that user's id, so each user can get
                            // different content.
                            val rawBroadcast: Executable = broadcastInflate(currentPage[i].map(UserId()))
                                .map(RawBroadcastToExecutable(
                                mKey,
                                currentPage[i].map(UserId()),
                                currentPage[i].map(UserFirstName()),
                                idAction))

                            // Deletes the message stored by the previous broadcast
                            if (mMessageName.isNotEmpty()) {
                                // With no saved id, a delete request is still sent, with -1 as the
                                // message id.
                                val deleteMessage =
                                    try {
                                        mStates.state(currentPage[i].map(UserId()))
                                            .int(mMessageName)
                                    } catch (error: NotFoundStateValue) { -1 }

                                    val deleteAction = DeleteMessageBroadcast(mKey,
                                        deleteMessage,
                                        currentPage[i].map(UserId()))
                                    mBot.implementRequest(deleteAction.toRequest(), deleteAction)
                            }

                            mBot.implementRequest(rawBroadcast.map(JSONObject()), rawBroadcast)
                            // The 250 ms pause keeps one thread to about four sends per second.
                            if (mBroadcastThread == broadcastThread) mSentAmount++
                            Thread.sleep(250)
                        }
                        currentPage.clear()
                        // The page number is incremented before the fetch, so pages 1, 2, … follow
                        // page 0.
                        currentPage.addAll(mUsers.userPage(++userPage, true))
                    }
                    // A replaced thread stops here, so it neither logs nor resets counters that
                    // now belong to the newer launch.
                    if (mBroadcastThread != broadcastThread) return@Thread

                    "Broadcast finished!\nExcepted = $mExpectedAmount, Actual = $mDeliveredAmount".also {
                        Logging.ConsoleLog.logToChat(it, LogLevel.Info)
                        Logging.ConsoleLog.logToFile(it, LogLevel.Info)
                    }

                    // The default -1 means no report message is sent.
                    if (launchingUserId != -1L) {
                        val launchedMessage =
                            SendMessage(
                                mKey,
                                StringBuilder().apply {
                                    append("*Рассылка завершена*")
                                    append('\n')
                                    append('\n')
                                    append("\uD83D\uDD50 Ожидаемое количество: `$mExpectedAmount`")
                                    append('\n')
                                    append("\uD83D\uDCE8 Отправлено: `$mSentAmount`")
                                    append('\n')
                                    append('\n')
                                    append("\uD83D\uDCF2 Доставлено: `$mDeliveredAmount`")
                                    append('\n')
                                }.toString(),
                                chatId = launchingUserId)
                        mBot.implementRequest(launchedMessage.map(JSONObject()), launchedMessage)
                    }

                    // The counters are zeroed before the running flag is cleared, so
                    // isBroadcastRunning stays true until they are reset.
                    mExpectedAmount = 0
                    mDeliveredAmount = 0
                    mSentAmount = 0
                    mIsBroadcastRunning = false
                }.also { mBroadcastThread = it }.apply { start() }
            }
        }

        // The counters are zeroed immediately, but the thread finishes its current page and keeps
        // counting until then; a launch zeroes them again and ends that thread.
        override fun stopBroadcast() {
            // mBroadcastThread is left set, so the stopped thread keeps sending until its page
            // ends.
            mIsBroadcastRunning = false
            mExpectedAmount = 0
            mDeliveredAmount = 0
            mSentAmount = 0
        }

        object Instance {
            private var mInstance: BroadcastHandling? = null

            /**
             * Later calls are ignored, so the first arguments passed stay in use.
             */
            fun create(users: AllUsersStorage, stateHandling: StateHandling, bot: Bot) {
                if (mInstance == null)
                    mInstance = Base(users, stateHandling, bot)
            }

            /**
             * Throws if create hasn't been called.
             */
            operator fun invoke(): BroadcastHandling =
                mInstance ?: throw Exception("Broadcast handler doesn't initialized yet!")
        }
    }
}
