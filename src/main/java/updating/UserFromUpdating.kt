package updating

import all_users_handling.storage.UserNotFoundException

import core.Updating
import core.storage.Storages

import helpers.safetyBoolean
import helpers.safetyString

import kotlinx.coroutines.runBlocking

import org.json.JSONException
import org.json.JSONObject

import users.IsUserActive
import users.User
import users.UserJoinDate

/**
 * Creates user model from telegram api update
 * takes default active value as [mIsActive] param, which might be -1, 1 or anything else
 * if -1 -> isActive will be get from database
 * if 1 -> isActive = true
 * otherwise -> isActive = false
 * if not in storage -> isActive = true
 */
class UserFromUpdating(private val mIsActive: Int = -1) : Updating.Mapper<User> {
    /**
     * This blocks the calling thread until the storage lookup finishes.
     */
    override fun map(updating: JSONObject): User = runBlocking {

        try {
            // Other update types fall through to "message". If no "from" is found, the empty user
            // below is returned with id 0.
            val from = when {
                updating.has("callback_query") -> {
                    updating.getJSONObject("callback_query").getJSONObject("from")
                }
                updating.has("my_chat_member") -> {
                    updating.getJSONObject("my_chat_member").getJSONObject("from")
                }
                else -> updating.getJSONObject("message").getJSONObject("from")
            }

            // A user not found in storage counts as new: the user becomes active, and the join
            // date is now.
            val user = try {
                Storages.Main.Provider().stUsersStorage.userById(from.getLong("id"))
            } catch (e: UserNotFoundException) {
                null
            }

            // mIsActive only matters for stored users. With -1 the stored flag is kept, 1 forces
            // true, and any other value such as 0 forces false.
            val isActive = when {
                user != null -> when {
                    mIsActive == -1 -> user.map(IsUserActive()) // get from storage, cuz it's undefined
                    mIsActive == 1 -> true
                    else -> false
                }
                else -> true
            }

            User(
                mId = from.getLong("id"),
                mUsername = from.safetyString("username"),
                mFirstName = from.safetyString("first_name"),
                mSecondName = from.safetyString("last_name"),
                mLanguageCode = from.safetyString("language_code"),
                mIsPremium = from.safetyBoolean("is_premium"),
                mIsActive = isActive,
                mJoinDate = when {
                    // A stored user keeps the original join date, so re-mapping never resets it.
                    user != null -> user.map(UserJoinDate())
                    else -> System.currentTimeMillis()
                }
            )
        } catch (e: JSONException) {

            // falls back to an empty user when the update can't be parsed
            User(
                mId = 0,
                mUsername = "",
                mFirstName = "",
                mSecondName = "",
                mLanguageCode = "",
                mIsPremium = false,
                mIsActive = true,
                mJoinDate = System.currentTimeMillis()
            )
        }


    }
}
