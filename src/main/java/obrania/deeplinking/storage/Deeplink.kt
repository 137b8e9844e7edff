package obrania.deeplinking.storage

/**
 * A start link's code and how many new users it brought.
 */
data class Deeplink(private val mCode: String, private val mUsersCount: Int) {

    interface Mapper<T> {
        fun map(code: String, usersCount: Int): T
    }

    fun <T> map(mapper: Mapper<T>): T = mapper.map(mCode, mUsersCount)
}
