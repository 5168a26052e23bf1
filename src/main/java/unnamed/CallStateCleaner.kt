/*
 * Clears the call state that outlives one call: the call notification NotificationCache holds.
 */
package unnamed

import com.norvilin.twilio_voice.twilio_android.NotificationCache

object CallStateCleaner {
    fun clear() {
        NotificationCache.setNotification(null)
    }
}
