/*
 * The plugin's bridge to the Flutter side for events and error details. It is the event channel's
 * stream handler: onListen keeps the sink, onCancel drops it. Each event goes to the sink as one
 * map (the event's name, its params and, when an exception came with it, the error details); while
 * nothing listens, events are dropped. getInstance and create answer the one shared instance.
 */
package voice.plugin

import com.twilio.voice.VoiceException
import io.flutter.plugin.common.EventChannel

class CallEventListener private constructor() : EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    fun getErrorDetails(exception: VoiceException): Map<String, Any?> =
        mapOf("code" to exception.errorCode, "message" to exception.message)

    fun publish(event: String, params: Map<String, Any?>, callException: VoiceException?) {
        val data = hashMapOf("event" to event, "params" to params)
        if (callException != null) {
            data["error"] = getErrorDetails(callException)
        }
        eventSink?.success(data)
    }

    fun sendEvent(event: String, params: Map<String, Any?>) = publish(event, params, null)

    companion object {
        private val instance = CallEventListener()

        fun getInstance(): CallEventListener = instance

        fun create(): CallEventListener = instance
    }
}
