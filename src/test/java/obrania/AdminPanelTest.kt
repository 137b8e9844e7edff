/*
 * Runs a polling bot with ExampleChains and walks the admin panel by pressing its buttons. The
 * tests cover who may open the panel, the user export, the language-pack screens and the lookup of
 * localized strings with fallback to the default pack. Two packs are inserted: "ru" as the default
 * and "en".
 */
package obrania

import example.ExampleChains
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import support.Stub
import support.TestBot
import translations.domain.ContextString
import translations.domain.TextPairNotFound

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AdminPanelTest {
    /**
     * Lazy, so it is first read inside a test, after start() has run.
     */
    private val admin by lazy { TestBot.admin() }

    @BeforeAll
    fun start() {
        TestBot.polling(ExampleChains())
        // INSERT IGNORE skips rows that clash with existing keys, so a database kept from an
        // earlier run doesn't make this fail.
        TestBot.sql("INSERT IGNORE INTO language_packs VALUES ('ru', 'Русский', true), ('en', 'English', false)")
    }

    private fun panel(): JSONObject {
        return Stub.reply(admin, "/admin_panel").also { assertTrue(it.getString("text").contains("Панель админа")) }
    }

    private fun press(message: JSONObject, data: String, textPart: String) = Stub.press(admin, message, data, textPart)

    @Test
    fun `the panel opens for an admin and for nobody else`() {
        assertEquals(
            listOf("startViewStat", "translations", "goToLinkEditor", "goToBroadcasting", "unloadUsersAdmin"),
            Stub.buttons(panel()).flatten()
        )
        val user = TestBot.newUser()
        Stub.text(user, "/admin_panel")
        // A non-admin gets only greeting messages: neither /admin_panel nor the export button does
        // anything for him.
        Stub.barrier(user)
        Stub.press(user, Stub.botMessage(user).getInt("message_id"), "unloadUsersAdmin")
        Stub.barrier(user)
        assertTrue(Stub.botMessages(user).all { it.getString("text").startsWith("Привет") })
    }

    @Test
    fun `the export sends every stored user's id, and its cancel goes back to the panel`() {
        val confirm = press(panel(), "unloadUsersAdmin", "Подтвердите выгрузку")
        // The cancel leads back to the panel, from which the export is opened again before it is
        // confirmed.
        val again = press(press(confirm, "backToAdminPanel", "Панель админа"), "unloadUsersAdmin", "Подтвердите")
        Stub.press(admin, again.getInt("message_id"), "submitUnloadUsers")
        val fileId = Stub.botMessage(admin) { it.has("document") }.getJSONObject("document").getString("file_id")
        val ids = TestBot.query("SELECT id FROM users ORDER BY id") { it.getLong(1) }
        // The stub serves the sent document by file id, and its non-empty lines must be every
        // stored id in id order.
        assertEquals(ids, Stub.request("http://localhost:8081/files/$fileId").body().lines().filter { it.isNotEmpty() }.map { it.toLong() })
        assertTrue(admin in ids)
    }

    @Test
    fun `localization lists the language packs and shows one`() {
        val menu = press(panel(), "translations", "Mеню локализации")
        val packs = press(menu, "languagesPacks", "Языковые пакеты")
        assertTrue(Stub.buttons(packs).flatten().containsAll(listOf("languagePack=ru", "languagePack=en", "translations")))
        val pack = press(packs, "languagePack=en", "English")
        // "en" was inserted with false, so its view says it isn't the default.
        assertTrue(pack.getString("text").contains("Код: en\nПо умолчанию: нет"))
        // The back buttons lead from the pack view to the pack list, then to the localization
        // menu, then to the panel.
        press(press(press(pack, "languagesPacks", "Языковые пакеты"), "translations", "Mеню"), "backToAdminPanel", "Панель админа")
    }

    @Test
    fun `a string comes in the user's language, else in the default pack's`() {
        // A fresh user id makes the key unique to this run.
        val key = "greet${TestBot.newUser()}"
        TestBot.sql("INSERT INTO text_pairs (language_code, string_key, string_value) VALUES ('ru', ?, 'Привет, %s')", key)
        // Only "ru" has the key, so the "en" request falls back to the default pack and fills %s
        // with the argument.
        assertEquals("Привет, Ann", ContextString.Base.Strings().string(key, "en", "Ann"))
        TestBot.sql("INSERT INTO text_pairs (language_code, string_key, string_value) VALUES ('en', ?, 'Hello, %s')", key)
        assertEquals("Hello, Ann", ContextString.Base.Strings().string(key, "en", "Ann"))
        // With the key in neither pack, the lookup throws.
        assertThrows<TextPairNotFound> { ContextString.Base.Strings().string("none$key", "en") }
    }
}
