/*
 * Completes one pending Flutter result for token unregistration, with true once removed or
 * TOKEN_UNREGISTRATION_FAILED carrying details from the plugin's errorHandler.
 */
package voice.plugin

import com.twilio.voice.RegistrationException
import com.twilio.voice.UnregistrationListener
import io.flutter.plugin.common.MethodChannel

class TokenUnregistrationListener(
    private val result: MethodChannel.Result,
    private val plugin: VoicePlugin,
) : UnregistrationListener {
    /**
     * Both tokens may be null here and are ignored, so the reply is always true.
     */
    override fun onUnregistered(accessToken: String?, fcmToken: String?) {
        result.success(true)
    }

    override fun onError(registrationException: RegistrationException, accessToken: String, fcmToken: String) {
        result.error(
            "TOKEN_UNREGISTRATION_FAILED",
            "Could not unregister the token to the Twilio",
            plugin.errorHandler.getErrorDetails(registrationException),
        )
    }
}
