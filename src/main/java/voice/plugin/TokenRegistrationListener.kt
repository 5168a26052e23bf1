/*
 * Completes one pending Flutter result for token registration, with true on success or
 * TOKEN_REGISTRATION_FAILED carrying details from the plugin's errorHandler.
 */
package voice.plugin

import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import io.flutter.plugin.common.MethodChannel

class TokenRegistrationListener(
    private val result: MethodChannel.Result,
    private val plugin: VoicePlugin,
) : RegistrationListener {
    /**
     * Each instance answers one register call exactly once.
     */
    override fun onRegistered(accessToken: String, fcmToken: String) {
        result.success(true)
    }

    override fun onError(registrationException: RegistrationException, accessToken: String, fcmToken: String) {
        result.error("TOKEN_REGISTRATION_FAILED", "Could not register the token to the Twilio", plugin.errorHandler.getErrorDetails(registrationException))
    }
}
