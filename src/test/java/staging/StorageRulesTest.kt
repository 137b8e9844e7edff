/*
 * Checks storage rules directly on a storage provider opened with a test config, without running
 * the bot. User state values become visible only after an editor commits them. Saving a user by id
 * replaces the row. The user list pages cover every row in id order.
 */
package staging

import all_users_handling.storage.UserId
import configuration.Config
import core.storage.Storages
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import support.TestBot
import users.AllUsersStorage
import users.User
import users.UserFirstName
import java.io.File

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StorageRulesTest {
    private val storages = Storages.Main.Provider()

    @BeforeAll
    fun start() {
        // Opens the storages against the local database; every test below needs this done first.
        storages.createdInstance(Config.Base(File(TestBot.config() + "config.json")))
    }

    /**
     * Only the id, first name and active flag vary between test users.
     */
    private fun user(id: Long, name: String, active: Boolean = true) = User(id, "", name, "", "ru", false, active, 1L)

    @Test
    fun `state values are written by commit and read again by a new state`() {
        val states = storages.stStateStorage
        val user = TestBot.newUser()
        // safetyInt gives -1 for a value never written.
        assertEquals(-1, states.state(user).safetyInt("page"))
        states.state(user).editor(states).apply {
            putInt("page", 3)
            putBoolean("waiting", true)
        }.commit()
        // A fresh state read after the commit sees both values.
        assertEquals(3, states.state(user).int("page"))
        assertTrue(states.state(user).safetyBoolean("waiting"))

        states.state(user).editor(states).apply { deleteValue("page") }.commit()
        // int throws for a deleted value, while the untouched boolean remains.
        assertThrows<NotFoundStateValue> { states.state(user).int("page") }
        assertTrue(states.state(user).safetyBoolean("waiting"))
    }

    @Test
    fun `saving a user again replaces his row`() {
        val id = TestBot.newUser()
        storages.stUsersStorage.saveUser(user(id, "Ann"))
        storages.stUsersStorage.saveUser(user(id, "Anna", active = false))
        // Both saves share the id, so one row remains, holding the second save.
        assertEquals(1, TestBot.query("SELECT COUNT(*) FROM users WHERE id = ?", id) { it.getInt(1) }.single())
        assertEquals("Anna", storages.stUsersStorage.userById(id).map(UserFirstName()))
    }

    @Test
    fun `users come in pages from the first, and only active ones when asked`() {
        val users = storages.stUsersStorage
        // One more than a page of inactive users guarantees at least two pages.
        repeat(AllUsersStorage.PAGE_SIZE + 1) { users.saveUser(user(TestBot.newUser(), "Page", active = false)) }
        val all = TestBot.query("SELECT id FROM users ORDER BY id") { it.getLong(1) }
        // Reads pages from index 0 until an empty page comes back.
        val pages = generateSequence(0) { it + 1 }.map { users.userPage(it, false) }.takeWhile { it.isNotEmpty() }.toList()
        // The joined pages give every id in order, with no gaps or repeats.
        assertEquals(all, pages.flatten().map { it.map(UserId()) })
        // Every page but the last is full.
        assertTrue(pages.dropLast(1).all { it.size == AllUsersStorage.PAGE_SIZE })
        assertEquals(all.size, users.countUser(false))

        val active = generateSequence(0) { it + 1 }.map { users.userPage(it, true) }.takeWhile { it.isNotEmpty() }.flatten()
        assertEquals(users.countUser(true), active.count())
        // The inactive users saved above never appear in the active pages.
        assertFalse(active.any { it.map(UserFirstName()) == "Page" })
    }
}
