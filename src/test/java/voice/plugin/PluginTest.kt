package voice.plugin

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.telecom.Connection
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import com.norvilin.twilio_voice.twilio_android.ActiveCallController
import com.norvilin.twilio_voice.twilio_android.HLCallConnectionService
import com.norvilin.twilio_voice.twilio_android.IncomingCallConnection
import com.norvilin.twilio_voice.twilio_android.OnGoingCallService
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.ShadowTelecomManager
import telecom.PhoneAccountHelper

const val TOKEN = "eyJhbGciOiJIUzI1NiJ9.eyJpZGVudGl0eSI6ImFsaWNlIn0.c2lnbmF0dXJl"
const val INVITE_SID = "CA11111111111111111111111111111111"

val app get() = RuntimeEnvironment.getApplication()
val notifications: ShadowNotificationManager get() = shadowOf(app.getSystemService(NotificationManager::class.java))
val telecom: ShadowTelecomManager get() = shadowOf(app.getSystemService(TelecomManager::class.java))

/** The plugin and the connection service keep their state in singletons: each test starts anew. */
fun newHost(): Host {
    VoicePlugin::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    HLCallConnectionService.disconnectCurrent()
    return Host(Robolectric.buildActivity(Activity::class.java).setup().get())
}

fun invite(type: String = "twilio.voice.call", sid: String = INVITE_SID, params: String = "subscriber_name=Ada%20Lovelace", from: String? = "+15550001111") =
    hashMapOf("remoteMessage" to hashMapOf("twi_message_type" to type, "twi_call_sid" to sid, "twi_from" to from, "twi_to" to "client:alice", "twi_params" to params, "app_name" to "Voice Example"))

fun makeCall(accessToken: String = TOKEN) = hashMapOf(
    "connectOptions" to hashMapOf("accessToken" to accessToken, "to" to "+15552223333", "icon" to "audio", "params" to hashMapOf("To" to "+15552223333")),
)

fun connection() = HLCallConnectionService.getCurrentConnection()!!

fun Host.lastEvent() = events.last()["event"]

fun sentDigits(digits: String) = ShadowLog.getLogsForTag("Call").any { it.msg.endsWith("sent digits $digits") }

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    private lateinit var host: Host

    @Before
    fun attach() {
        host = newHost()
    }

    @Test
    fun attachRegistersAccountAndChannels() {
        val handle = PhoneAccountHelper.getPhoneAccountHandle(app.getSystemService(TelecomManager::class.java), app)
        val account = app.getSystemService(TelecomManager::class.java).getPhoneAccount(handle)
        assertEquals(app.applicationInfo.loadLabel(app.packageManager), account.label)
        assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED))
        assertEquals(false, host.call("getMuteState").value)
        assertSame(CallEventListener.getInstance(), host.handlers[VoiceFlutterPlugin.EVENT_CHANNEL])
        host.start.onDetachedFromEngine(host.binding)
        assertEquals(mapOf(VoiceFlutterPlugin.METHOD_CHANNEL to null, VoiceFlutterPlugin.EVENT_CHANNEL to null), host.handlers)
    }

    @Test
    fun registersAndUnregistersToken() {
        val tokens = hashMapOf("accessToken" to TOKEN, "deviceToken" to "fcm-1")
        assertEquals(true, host.call("registerToken", tokens).value)
        assertEquals(true, host.call("unregisterToken", tokens).value)
    }

    @Test
    fun tokenErrors() {
        assertEquals("REQUIRED_PARAMS_MISSING", host.call("unregisterToken", hashMapOf("accessToken" to TOKEN)).errorCode)
        val badToken = host.call("registerToken", hashMapOf("accessToken" to "not-a-jwt", "deviceToken" to "fcm-1"))
        assertEquals("TOKEN_REGISTRATION_FAILED", badToken.errorCode)
        assertEquals(mapOf("code" to 20101, "message" to "Invalid access token"), badToken.errorDetails)
        val blankDevice = host.call("unregisterToken", hashMapOf("accessToken" to TOKEN, "deviceToken" to " "))
        assertEquals("TOKEN_UNREGISTRATION_FAILED", blankDevice.errorCode)
        assertEquals(mapOf("code" to 31400, "message" to "Invalid device token"), blankDevice.errorDetails)
    }

    @Test
    fun inviteRingsThroughTelecom() {
        assertEquals(true, host.call("handleMessage", invite()).value)
        assertEquals(1, notifications.allNotifications.size)
        assertEquals(1, telecom.allIncomingCalls.size)
        val connection = connection() as IncomingCallConnection
        assertEquals(Connection.STATE_RINGING, connection.state)
        assertEquals("Ada Lovelace", connection.callerDisplayName)
        assertEquals(Uri.parse("tel:+15550001111"), connection.address)
        assertEquals(INVITE_SID, connection.callSid)
        assertEquals("Voice Example", AppNameStore.getAppName())
    }

    @Test
    fun cancellationEndsTheInvite() {
        host.call("handleMessage", invite())
        val connection = connection()
        SystemClock.sleep(1500)
        assertEquals(true, host.call("handleMessage", invite(type = "twilio.voice.cancel")).value)
        assertEquals(0, notifications.allNotifications.size)
        assertEquals(Connection.STATE_DISCONNECTED, connection.state)
        assertNull(VoicePlugin.getInstance(app).callInvite)
    }

    @Test
    fun handleMessageRules() {
        assertEquals(false, host.call("handleMessage", invite(type = "chat.message")).value)
        host.call("handleMessage", invite())
        host.call("handleMessage", invite(type = "twilio.voice.cancel", sid = "CA22222222222222222222222222222222"))
        assertEquals(Connection.STATE_RINGING, connection().state)
        assertEquals(1, notifications.allNotifications.size)
        telecom.setIsInCall(true)
        host.call("handleMessage", invite(sid = "CA33333333333333333333333333333333"))
        assertEquals(1, telecom.allIncomingCalls.size)
        assertEquals(INVITE_SID, connection().callSid)
    }

    @Test
    fun callerNameRules() {
        host.call("handleMessage", invite(params = "subscriber_name=%20"))
        assertEquals("+1 555-000-1111", connection().callerDisplayName)
        host.call("handleMessage", invite(params = "", from = null))
        assertEquals("unknown", connection().callerDisplayName)
    }

    @Test
    fun makeCallPlacesAndConnects() {
        val sid = host.call("makeCall", makeCall()).value
        assertEquals(Uri.parse("tel:+15552223333"), telecom.onlyOutgoingCall.address)
        assertEquals(sid, connection().callSid)
        assertEquals(Uri.parse("tel:+15552223333"), connection().address)
        assertEquals(Connection.STATE_ACTIVE, connection().state)
        assertEquals(OnGoingCallService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(listOf("ringing", "connected"), host.events.take(2).map { it["event"] })
    }

    @Test
    fun makeCallErrors() {
        fun errorCode() = host.call("makeCall", makeCall()).errorCode
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        assertEquals("READ_PHONE_STATE_PERMISSION_DENIED", errorCode())
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("MICROPHONE_PERMISSION_DENIED", errorCode())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        telecom.setIsInCall(true)
        assertEquals("DEVICE_ALREADY_ON_A_CALL", errorCode())
        telecom.setIsInCall(false)
        assertEquals("REQUIRED_CONNECT_PARAMS_MISSING", host.call("makeCall", hashMapOf<String, Any>()).errorCode)
        host.call("makeCall", makeCall(accessToken = "not-a-jwt"))
        assertEquals("connectionFailed", host.lastEvent())
        assertEquals(20101, (host.events.last()["error"] as Map<*, *>)["code"])
        // The failed call is dropped, so later actions find no call.
        val controller = ActiveCallController(host.activity, host.activity, app.getSystemService(NotificationManager::class.java), CallEventListener.getInstance(), true)
        controller.defaultIcon = "audio"
        controller.connect("+15552223333", "not-a-jwt", hashMapOf("To" to "+15552223333"))
        host.idle()
        assertEquals(false, controller.toggleMute())
    }

    @Test
    fun endCallDisconnectsAndResets() {
        val sid = host.call("makeCall", makeCall()).value
        val connection = connection()
        assertEquals(sid, host.call("endCall").value)
        assertEquals(Connection.STATE_DISCONNECTED, connection.state)
        assertEquals("disconnected", host.lastEvent())
        assertNull(VoicePlugin.getInstance(app).twilioManager)
    }

    @Test
    fun muteAndHoldChangeTheCall() {
        host.call("makeCall", makeCall())
        assertEquals(true, host.call("toggleMute").value)
        assertEquals(true, host.call("getMuteState").value)
        assertEquals(false, host.call("getHoldState").value)
        assertEquals(true, host.call("toggleHold").value)
        assertEquals(true, host.call("getHoldState").value)
        assertEquals(false, host.call("toggleMute").value)
        assertEquals(false, host.call("getMuteState").value)
    }

    @Test
    fun controlsWithoutCallAnswerFalse() {
        for (method in listOf("endCall", "toggleHold", "toggleMute", "getMuteState", "getHoldState", "switchAudio", "switchAudioToDevice")) {
            assertEquals(method, false, host.call(method).value)
        }
        assertTrue(host.call("getCurrentAudioDevice").answered)
    }

    @Test
    fun pressKeySendsTheDigit() {
        host.call("makeCall", makeCall())
        assertEquals(true, host.call("pressKey", hashMapOf("digit" to "7")).value)
        assertTrue(sentDigits("7"))
    }

    @Test
    fun audioDevicesFollowTelecom() {
        val earpiece = mapOf("name" to "Earpiece", "type" to "earpiece")
        val speaker = mapOf("name" to "Speaker", "type" to "speaker")
        host.call("makeCall", makeCall())
        assertEquals(listOf(earpiece, speaker), host.call("getAvailableAudioDevices").value)
        assertEquals(earpiece, host.call("getCurrentAudioDevice").value)
        assertEquals(true, host.call("switchAudioToDevice", hashMapOf("type" to "speaker")).value)
        assertEquals(speaker, host.call("getCurrentAudioDevice").value)
        assertEquals(true, host.call("switchAudio").value)
        assertEquals(earpiece, host.call("getCurrentAudioDevice").value)
        val updates = host.events.filter { it["event"] == "audioDeviceUpdate" }.takeLast(2).map { it["params"] }
        assertEquals(listOf(speaker, earpiece), updates)
    }

    @Test
    fun initialIntentIsAnsweredAndReset() {
        host.activity.intent = Intent(Intent.ACTION_VIEW, Uri.parse("voice://call/42"))
        assertEquals("voice://call/42", host.call("getInitialIntent").value)
        assertEquals(true, host.call("resetInitialIntent").value)
        val reply = host.call("getInitialIntent")
        assertTrue(reply.answered)
        assertNull(reply.value)
    }
}
