/*
 * Builds the admin's paged list of start links as one bot message. It reads the page index from
 * the user's state and gets that page and the page count from DeeplinkStorage. Each link is shown
 * as a t.me start URL followed by the number of users it brought. The same text and keyboard are
 * either sent as a new message or edited into the pressed one, chosen by isEdit. The paging and
 * creating chains write "deeplinkPage"; this class only reads it.
 */
package obrania.deeplinking

import core.Updating
import core.storage.Storages
import executables.EditTextMessage
import executables.Executable
import executables.SendMessage
import helpers.ToMarkdownSupported
import keyboard_markup.InlineButton
import keyboard_markup.InlineKeyboardMarkup
import obrania.deeplinking.storage.Deeplink
import obrania.deeplinking.storage.DeeplinkStorage
import staging.safetyInt

interface DeeplinkPageMessage {

    fun message(updating: Updating, isEdit: Boolean): Executable

    /**
     * The links of the admin's page in "deeplinkPage", each with the number of users it brought.
     */
    class Base(
        private val mKey: String,
        private val mDeeplinks: DeeplinkStorage
    ) : DeeplinkPageMessage {

        override fun message(updating: Updating, isEdit: Boolean): Executable {
            val states = Storages.Main.Provider().stStateStorage
            // A negative stored value is read as page 0. Only the lower end is clamped, so a page
            // past the last one shows the "no links yet" text.
            val page = states.state(updating).safetyInt("deeplinkPage").coerceAtLeast(0)
            // With no links pagesCount returns 0, so the counter is clamped to show "1/1" rather
            // than "1/0".
            val pages = mDeeplinks.pagesCount().coerceAtLeast(1)
            val botUsername = Storages.Main.Provider().stConfig.configValueString("botUsername")
            val links = mDeeplinks.page(page).joinToString("") {
                it.map(object : Deeplink.Mapper<String> {
                    // Only the URL goes through ToMarkdownSupported. The bold markers around the
                    // count are added after it, so they stay Markdown.
                    override fun map(code: String, usersCount: Int) = ToMarkdownSupported.Base(
                        "https://t.me/$botUsername?start=$code"
                    ).convertedString() + " — *$usersCount*\n"
                })
            }
            val text = "*Ссылки*\n\n" + links.ifEmpty { "Ссылок пока нет\n" }
            val keyboard = InlineKeyboardMarkup(
                listOf(
                    listOf(
                        InlineButton("◀️", callbackData = "previousDeeplinkPage"),
                        InlineButton("${page + 1}/$pages", callbackData = "deeplinkPage"),
                        InlineButton("▶️", callbackData = "nextDeeplinkPage")
                    ),
                    listOf(InlineButton("Создать ссылку", callbackData = "createDeeplink")),
                    listOf(InlineButton("Назад", callbackData = "backToAdminPanel"))
                )
            )
            return if (isEdit) EditTextMessage(mKey, text, replyMarkup = keyboard)
            else SendMessage(mKey, text, keyboard)
        }
    }
}
