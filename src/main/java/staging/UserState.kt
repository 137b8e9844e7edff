/*
 * Holds one user's values as read, parses them on demand, and hands out an Editor that collects
 * puts and deletes for a later commit. The editor never changes the values already read, so a
 * fresh state must be read after a commit.
 */
package staging

/**
 * A user's state as read; changes go through an editor and are written by commit.
 */
class UserState(private val mUserId: Long, private val mValues: Map<String, String>) {

    /**
     * "12" gives 12, while a missing key and "x" both throw, since toIntOrNull turns a bad number
     * into null.
     */
    fun int(key: String): Int = mValues[key]?.toIntOrNull() ?: throw NotFoundStateValue(key)

    fun boolean(key: String): Boolean = mValues[key]?.toBooleanStrictOrNull() ?: throw NotFoundStateValue(key)

    fun editor(stateHandling: StateHandling) = Editor(stateHandling)

    inner class Editor(private val mStateHandling: StateHandling) {
        private val mPut = mutableMapOf<String, String>()
        private val mDeleted = mutableSetOf<String>()

        fun putInt(key: String, value: Int) = put(key, value.toString())

        fun putBoolean(key: String, value: Boolean) = put(key, value.toString())

        fun deleteValue(key: String) {
            mPut.remove(key)
            mDeleted.add(key)
        }

        fun commit() = mStateHandling.write(mUserId, mPut, mDeleted)

        // A key lives in at most one of mPut and mDeleted, so the last put or delete for it before
        // commit wins.
        private fun put(key: String, value: String) {
            mDeleted.remove(key)
            mPut[key] = value
        }
    }
}

// -1 and false when the value is absent.
fun UserState.safetyInt(key: String): Int = try {
    int(key)
} catch (e: NotFoundStateValue) {
    -1
}

fun UserState.safetyBoolean(key: String): Boolean = try {
    boolean(key)
} catch (e: NotFoundStateValue) {
    false
}
