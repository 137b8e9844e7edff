/*
 * Mapper that takes a User apart and keeps only its join date.
 */
package users

class UserJoinDate : User.Mapper<Long> {
    override fun map(
        id: Long,
        username: String,
        firstName: String,
        secondName: String,
        languageCode: String,
        isPremium: Boolean,
        isActive: Boolean,
        joinDate: Long
    ): Long = joinDate
}
