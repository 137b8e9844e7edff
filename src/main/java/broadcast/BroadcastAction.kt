package broadcast

import okhttp3.Callback
import okhttp3.Request

/**
 * A request of a broadcast, addressed to one user beforehand.
 */
interface BroadcastAction : Callback {
    fun toRequest(): Request
}
