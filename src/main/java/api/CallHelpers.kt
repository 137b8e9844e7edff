/*
 * Read request headers: a missing User-Id gives -1, a missing User-Lang gives an empty string.
 */
package api

import io.ktor.server.application.ApplicationCall

suspend fun ApplicationCall.userId() = request.headers["User-Id"]?.toLong() ?: -1L
suspend fun ApplicationCall.userLang() = request.headers["User-Lang"].orEmpty()
