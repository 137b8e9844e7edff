/*
 * Extracts a user's first name by implementing the mapper that User.map calls with all eight
 * fields.
 */
package users

class UserFirstName : User.Mapper<String> {
    override fun map(
        id: Long,
        username: String,
        firstName: String,
        secondName: String,
        languageCode: String,
        isPremium: Boolean,
        isActive: Boolean,
        joinDate: Long
    ): String {
        // Every other argument is ignored, so only firstName decides the result.
        return firstName
    }
}
