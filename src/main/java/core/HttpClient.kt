package core

import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The client every Bot API request goes through. One request at a time per host, so queued
 * requests reach Telegram in the order they were queued. The read timeout outlasts the long poll.
 */
val mClient: OkHttpClient = OkHttpClient.Builder()
    .dispatcher(Dispatcher().apply { maxRequestsPerHost = 1 })
    .readTimeout(LONG_POLL_SECONDS + 15, TimeUnit.SECONDS)
    .build()

const val LONG_POLL_SECONDS = 25L
