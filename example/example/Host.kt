/*
 * Plays the host's part around the plugin under Robolectric (Android's stand-in here), for the
 * example host and the tests: it grants the permissions a user would grant, lets Telecom allow
 * calls, attaches the plugin's start to a stand-in engine binding and to an activity, listens on
 * the event channel, and plays Telecom's part in audio routing: a connected call's connection is
 * told its endpoints (earpiece, speaker), and an endpoint it requests is reported back to it.
 */
package example

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.os.Looper
import android.os.OutcomeReceiver
import android.os.ParcelUuid
import android.telecom.CallEndpoint
import android.telecom.CallEndpointException
import android.telecom.Connection
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.norvilin.twilio_voice.twilio_android.CallConnection
import com.norvilin.twilio_voice.twilio_android.HLCallConnectionService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowConnection
import org.robolectric.shadows.ShadowTelecomManager
import voice.plugin.VoiceFlutterPlugin

class Host(val activity: Activity, private val onEvent: (Map<*, *>) -> Unit = {}) {
    val events = mutableListOf<Map<*, *>>()
    val handlers = HashMap<String, Any?>()
    val start = VoiceFlutterPlugin()
    val binding = FlutterPlugin.FlutterPluginBinding(activity.applicationContext, BinaryMessenger { channel, handler -> handlers[channel] = handler })

    init {
        shadowOf(activity.application).grantPermissions(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.MANAGE_OWN_CALLS, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.FOREGROUND_SERVICE_MICROPHONE, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        shadowOf(activity.getSystemService(TelecomManager::class.java)).apply {
            setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL)
            setIsOutgoingCallPermitted(true)
        }
        // The device is locked, so the call screen asks to dismiss the keyguard (Robolectric's
        // shadow calls a null dismiss callback when it is not locked).
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        start.onAttachedToEngine(binding)
        start.onAttachedToActivity { activity }
        (handlers[VoiceFlutterPlugin.EVENT_CHANNEL] as EventChannel.StreamHandler).onListen(null) { event ->
            event as Map<*, *>
            events += event
            onEvent(event)
            if (event["event"] == "connected") {
                HLCallConnectionService.getCurrentConnection()?.let(::reportEndpoints)
            }
        }
    }

    /** Sends a method call over the method channel, then lets the main looper run. */
    fun call(method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        (handlers[VoiceFlutterPlugin.METHOD_CHANNEL] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments), reply)
        idle()
        return reply
    }

    /** Lets the main looper run for a second, time enough for the calls' round trips. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun reportEndpoints(connection: CallConnection) {
        val earpiece = CallEndpoint("Earpiece", CallEndpoint.TYPE_EARPIECE, ParcelUuid(UUID.randomUUID()))
        val speaker = CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER, ParcelUuid(UUID.randomUUID()))
        connection.onAvailableCallEndpointsChanged(listOf(earpiece, speaker))
        connection.onCallEndpointChanged(earpiece)
    }
}

class Reply : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    var errorCode: String? = null
    var errorDetails: Any? = null
    private var errorMessage: String? = null
    private var notImplemented = false

    override fun success(result: Any?) {
        answered = true
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answered = true
        this.errorCode = errorCode
        this.errorMessage = errorMessage
        this.errorDetails = errorDetails
    }

    override fun notImplemented() {
        answered = true
        notImplemented = true
    }

    override fun toString() = when {
        !answered -> "(no reply)"
        notImplemented -> "not implemented"
        errorCode != null -> "error $errorCode: $errorMessage" + (errorDetails?.let { " $it" } ?: "")
        else -> "$value"
    }
}

/** Telecom permits this app's incoming calls (Robolectric has no shadow for it). */
@Implements(TelecomManager::class)
class HostTelecomManager : ShadowTelecomManager() {
    @Implementation
    protected fun isIncomingCallPermitted(phoneAccountHandle: PhoneAccountHandle?): Boolean = true
}

/** Telecom switches to the endpoint a connection requests and tells the connection so. */
@Implements(Connection::class)
class HostConnection : ShadowConnection() {
    @RealObject
    private lateinit var connection: Connection

    @Implementation
    protected fun requestCallEndpointChange(endpoint: CallEndpoint, executor: Executor, callback: OutcomeReceiver<Void?, CallEndpointException>) {
        connection.onCallEndpointChanged(endpoint)
        executor.execute { callback.onResult(null) }
    }
}
