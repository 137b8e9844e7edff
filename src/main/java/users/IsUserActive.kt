/*
 * Mapper that takes a User apart and keeps only its active flag.
 */
package users

class IsUserActive : User.Mapper<Boolean> {
    override fun map(
        id: Long,
        username: String,
        firstName: String,
        secondName: String,
        languageCode: String,
        isPremium: Boolean,
        isActive: Boolean,
        joinDate: Long
    ): Boolean = isActive
}
