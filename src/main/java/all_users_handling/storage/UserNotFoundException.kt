/*
 * Exception whose message names the id of a user that was not found.
 */
package all_users_handling.storage

class UserNotFoundException(id: Long) : Exception("User with id = $id not found")
