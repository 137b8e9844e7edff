/*
 * Writes timestamped log lines to standard output, to one text file per day under a logs
 * directory, and to a configured chat through the bot. Every line starts with the level and the
 * date and time, and logToAll feeds all three sinks in turn. The logs directory, bot key and chat
 * id are each read once, on first use. initBot must therefore run before the first file or chat
 * log for its base path and bot to take effect.
 */
package logs

import configuration.ConfigValueNotFound

import core.Bot

import core.storage.Storages

import executables.SendMessage

import helpers.ToMarkdownSupported

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONObject

interface Logging {

    fun log(message: String)

    fun log(message: String, logLevel: LogLevel)

    fun logToFile(message: String, logLevel: LogLevel)

    fun logToChat(message: String, logLevel: LogLevel)

    fun logToAll(message: String, logLevel: LogLevel)

    fun initBot(bot: Bot, basePath: String)

    object ConsoleLog : Logging {

        // LL is the month number, so this pattern also names each day's file, as
        // log_day.month.year.txt.
        private val mDateFormat = SimpleDateFormat("dd.LL.yyyy")
        private val mTimeFormat = SimpleDateFormat("HH:mm:ss")
        private val mLogsDir: File by lazy {
            // The base path is joined without a separator, so it must end with one; the default
            // "./" gives "./logs". mkdir creates only this last directory.
            val dir = File("${mBasePath}logs")
            if (!dir.exists()) {
                dir.mkdir()
            }
            dir
        }
        private val mKey: String by lazy {
            Storages.Main.Provider().stConfig.configValueString("botKey")
        }
        // -1 means no log chat is configured
        private val mChatId: Long by lazy {
            // A missing logGroup entry turns chat logging off instead of failing.
            try {
                Storages.Main.Provider().stConfig.configValueLong("logGroup")
            } catch (_: ConfigValueNotFound) {
                -1
            }
        }
        private var mBot: Bot? = null
        internal var mBasePath = "./"

        override fun log(message: String) {
            log(message, LogLevel.Info)
        }

        override fun log(message: String, logLevel: LogLevel) {
            val nowTime = Date(System.currentTimeMillis())
            println("[${
                logLevel
            }] ${
                mDateFormat.format(nowTime)
            } ${
                mTimeFormat.format(nowTime)
            } $message")
        }

        override fun logToFile(message: String, logLevel: LogLevel) {
            val nowTime = System.currentTimeMillis()
            val currentLogFile = File(mLogsDir, "log_${mDateFormat.format(Date(nowTime))}.txt")
            if (!currentLogFile.exists()) currentLogFile.createNewFile()
            // The Long is passed straight to format, which works because DateFormat formats a
            // Number as epoch milliseconds.
            currentLogFile.appendText(
                "[${
                    logLevel
                }] ${
                    mDateFormat.format(nowTime)
                } ${
                    mTimeFormat.format(nowTime)
                } $message\n"
            )
        }

        override fun logToChat(message: String, logLevel: LogLevel) {
            if (mChatId != -1L) {
                val nowTime = Date(System.currentTimeMillis())
                // The level opens the code block, the message is escaped before it is embedded,
                // and the equals sign is escaped by hand.
                val logAction = SendMessage(
                    mKey, "```$logLevel\nTime \\= ${
                        mDateFormat.format(nowTime)
                    } ${
                        mTimeFormat.format(nowTime)
                    }\n${
                        ToMarkdownSupported.Base(message).convertedString()
                    }```\n", chatId = mChatId
                )
                // Until initBot sets a bot, the message is built but not sent.
                mBot?.implementRequest(
                    logAction.map(JSONObject()), logAction
                )
            }
        }

        override fun logToAll(message: String, logLevel: LogLevel) {
            log(message, logLevel)
            logToChat(message, logLevel)
            logToFile(message, logLevel)
        }

        override fun initBot(bot: Bot, basePath: String) {
            mBot = bot
            mBasePath = basePath
        }
    }

}
