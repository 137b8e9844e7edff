/*
 * Writes every user id from AllUsersStorage into all_users.txt under basePath, one per line,
 * reading the storage page by page until a page comes back empty.
 */
package obrania.all_users_db

import all_users_handling.storage.UserId

import java.io.File

import users.AllUsersStorage

interface UnloadAllUsers {

    fun allUsersFile(): File

    class Base(private val allUsers: AllUsersStorage, private val basePath: String) : UnloadAllUsers {

        override fun allUsersFile(): File {
            // basePath is joined without a separator, so it needs a trailing slash: "/data/" gives
            // /data/all_users.txt.
            val allUsersFile = File("${basePath}all_users.txt")
            // An earlier export is deleted first so new lines are not appended to it.
            if (allUsersFile.exists().not()) allUsersFile.createNewFile()
            else {
                allUsersFile.delete()
                allUsersFile.createNewFile()
            }

            var userPage = 0
            var currentPage = allUsers.userPage(userPage, false).toMutableList()

            // Paging starts at 0, and an empty first page leaves an empty file.
            while (currentPage.isNotEmpty()) {
                repeat(currentPage.size) {
                    allUsersFile.appendText("${currentPage[it].map(UserId())}\n")
                }

                userPage++
                currentPage = mutableListOf()
                currentPage.addAll(allUsers.userPage(userPage, false))
            }

            return allUsersFile
        }
    }
}
