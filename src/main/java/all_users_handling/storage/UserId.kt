/*
 * Maps a User to its id alone, dropping every other field the mapper receives.
 */
package all_users_handling.storage

import users.User

class UserId : User.Mapper<Long> {
    override fun map(
        id: Long,
        username: String,
        firstName: String,
        secondName: String,
        languageCode: String,
        isPremium: Boolean,
        isActive: Boolean,
        joinDate: Long
    ): Long = id
}
