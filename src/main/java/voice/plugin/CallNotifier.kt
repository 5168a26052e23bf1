/*
 * Holds the call's audio focus for voice communication while the in-call screen is up: one shared
 * instance takes it when made, release gives it back, and clear also forgets the instance.
 */
package voice.plugin

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

class CallNotifier private constructor(context: Context) {
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        ).build()

    init {
        audioManager.requestAudioFocus(focusRequest)
    }

    fun release() {
        audioManager.abandonAudioFocusRequest(focusRequest)
    }

    fun clear() {
        release()
        instance = null
    }

    companion object {
        private var instance: CallNotifier? = null

        fun getInstance(context: Context): CallNotifier =
            instance ?: CallNotifier(context.applicationContext).also { instance = it }

        fun find(context: Context): CallNotifier? = instance
    }
}
