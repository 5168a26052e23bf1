/*
 * Runs one Twilio Voice call for an activity, either by accepting an incoming invite or by
 * connecting an outgoing call that is then also placed through the system telecom service. A
 * single Call.Listener turns SDK events into published events on the CallEventListener, moves the
 * telecom connection shared through HLCallConnectionService into the ringing or active state, and
 * starts or stops the ongoing-call service. The current call is held in one field that accept,
 * connect, the listener and disconnect all read and replace. The navigate and error callbacks
 * exist only after acceptCall has stored them.
 */
package com.norvilin.twilio_voice.twilio_android

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.util.Log
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.twilio.voice.AcceptOptions
import com.twilio.voice.AudioCodec
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import com.twilio.voice.ConnectOptions
import com.twilio.voice.OpusCodec
import com.twilio.voice.PcmuCodec
import com.twilio.voice.Voice
import voice.plugin.CallEventListener
import voice.plugin.CallNotifier
import telecom.PhoneAccountHelper

internal class CallSession(
    private val context: Context,
    private val activity: Activity,
    private var listener: CallEventListener,
    private val outbound: Boolean
) {
    private var errorCallback: ((String?) -> Unit)? = null
    private var navigateNextCallback: (() -> Unit)? = null
    private var call: Call? = null
    private val extraParams = HashMap<String, String>()
    /**
     * Built once at construction; the object only refers back to the session when its callbacks
     * fire, so field order does not matter here.
     */
    private val callListener: Call.Listener = createCallListener()
    private val windowFlags: Int = (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            or WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
    private val telecomManager: TelecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager

    /**
     * List order gives the preference: Opus is offered first, with PCMU as the fallback.
     */
    private fun createAudioCodecs(): ArrayList<AudioCodec> {
        val codecs = ArrayList<AudioCodec>()
        codecs.add(OpusCodec())
        codecs.add(PcmuCodec())
        return codecs
    }

    private fun createCallListener(): Call.Listener {
        return object : Call.Listener {
            override fun onConnected(call: Call) {
                this@CallSession.showCallOnLockScreen()
                // Overwrites the field with the connected call, so both accepted and outgoing
                // calls end up stored.
                this@CallSession.call = call

                this@CallSession.getConnection()?.setActive()

                val from: String? = call.from
                val sid: String? = call.sid
                val params = HashMap<String, Any>()
                params["status"] = "connected"
                if (sid != null) {
                    params["callId"] = sid
                    params["sid"] = sid
                }
                if (from != null) {
                    params["from"] = from
                }
                // The navigate callback runs before "connected" is published, so navigation starts
                // before listeners see the event.
                this@CallSession.getNavigateNextCallback()?.invoke()
                this@CallSession.getListener().publish("connected", params, null)
            }

            override fun onReconnecting(call: Call, callException: CallException) {
                val params = HashMap<String, Any>()
                val sid: String? = call.sid
                if (sid != null) {
                    params["callId"] = sid
                }
                this@CallSession.getListener().publish("reconnecting", params, null)
            }

            override fun onReconnected(call: Call) {
                val params = HashMap<String, Any>()
                val sid: String? = call.sid
                if (sid != null) {
                    params["callId"] = sid
                }
                this@CallSession.getNavigateNextCallback()?.invoke()
                this@CallSession.getListener().publish("reconnected", params, null)
            }

            /**
             * Ends the call, stops the ongoing-call service and drops the call, then reports the
             * failure both to the error callback and as a "connectionFailed" event carrying the
             * exception.
             */
            override fun onConnectFailure(call: Call, callException: CallException) {
                CallEndHelper.endCall(context, DisconnectCause.ERROR)
                this@CallSession.stopOngoingCall()
                this@CallSession.call = null
                val errorMessage = String.format("Call Error:%d, %s", callException.errorCode, callException.message)
                val params = HashMap<String, Any>()
                params["status"] = "connect_failure"
                params["message"] = errorMessage
                val sid: String? = call.sid
                if (sid != null) {
                    params["callId"] = sid
                }

                this@CallSession.getErrorCallback()?.invoke(callException.localizedMessage)
                
                this@CallSession.getListener().publish("connectionFailed", params, callException)
            }

            override fun onRinging(call: Call) {
                this@CallSession.showCallOnLockScreen()
                
                this@CallSession.getConnection()?.setRinging()

                val params = HashMap<String, Any>()
                val sid: String? = call.sid
                if (sid != null) {
                    params["callId"] = sid
                }
                this@CallSession.getListener().publish("ringing", params, null)
            }

            /**
             * Runs on every hang-up, and drops the call. The error callback is invoked even for a
             * clean hang-up, and then gets null. The notifier is cleared and the activity is
             * scheduled to close after the event is published.
             */
            override fun onDisconnected(call: Call, callException: CallException?) {
                CallEndHelper.endCall(context, DisconnectCause.REMOTE)
                this@CallSession.stopOngoingCall()
                this@CallSession.call = null
                val params = HashMap<String, Any>()
                if (callException != null) {
                    val errorMessage = String.format("Call Error: %d %s", callException.errorCode, callException.message)
                    params["message"] = errorMessage
                }
                params["status"] = "disconnected"
                val sid: String? = call.sid
                if (sid != null) {
                    params["callId"] = sid
                }

                this@CallSession.getErrorCallback()?.invoke(callException?.localizedMessage)

                this@CallSession.getListener().publish("disconnected", params, callException)
                CallNotifier.find(context)?.clear()
                this@CallSession.scheduleActivityFinish()
            }

            override fun onCallQualityWarningsChanged(call: Call, currentWarnings: Set<Call.CallQualityWarning>, previousWarnings: Set<Call.CallQualityWarning>) {
                // An empty current set returns without publishing, so listeners never hear that
                // the warnings have cleared.
                if (currentWarnings.isEmpty()) {
                    return
                }
                val params = HashMap<String, Any?>()
                val sid: String? = call.sid
                if (sid != null) {
                    params["callId"] = sid
                }
                val names: Set<String?> = toWarningNames(currentWarnings)
                params["warnings"] = names.toList()
                // A publish failure here is printed and swallowed, so it cannot propagate out of
                // the SDK callback.
                try {
                    this@CallSession.getListener().publish("callQualityUpdates", params, null)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Maps each warning enum to its event name. For example, {WARN_HIGH_JITTER, WARN_LOW_MOS}
     * becomes "high-jitter" and "low-mos", in no fixed order because a HashSet is used.
     */
    private fun toWarningNames(currentWarnings: Set<Call.CallQualityWarning>): Set<String> {
        val result = HashSet<String>()
        for (warning in currentWarnings) {
            val name: String = when (warning) {
                Call.CallQualityWarning.WARN_CONSTANT_AUDIO_IN_LEVEL -> "constant-audio-input-level"
                Call.CallQualityWarning.WARN_HIGH_JITTER -> "high-jitter"
                Call.CallQualityWarning.WARN_HIGH_PACKET_LOSS -> "high-packets-lost-fraction"
                Call.CallQualityWarning.WARN_HIGH_RTT -> "high-rtt"
                Call.CallQualityWarning.WARN_LOW_MOS -> "low-mos"
            }
            result.add(name)
        }
        return result
    }

    private fun scheduleActivityFinish() {
        // Only the inbound call activity is finished. The 200 ms delay on the main looper lets the
        // disconnect handling above finish before the task is removed.
        if (activity is InboundCallActivity) {
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({ activity.finishAndRemoveTask() }, 200)
        }
    }

    fun acceptCall(callInvite: CallInvite, onNavigateNext: () -> Unit, onError: (String?) -> Unit) {
        // Callbacks are stored before accepting, so listener events fired by the accept can
        // already reach them.
        navigateNextCallback = onNavigateNext
        errorCallback = onError

        try {
            val acceptOptions = AcceptOptions.Builder()
                .preferAudioCodecs(createAudioCodecs())
                .build()

            call = callInvite.accept(context, acceptOptions, callListener)

            this.getConnection()?.setActive()
        } catch (e: Exception) {
            Log.d(CallSession::class.java.name, "Fail to accept")
            onError(e.localizedMessage)
        }
    }

    fun connectCall(accessToken: String, data: HashMap<String, String>?): String? {
        // Returns null without a call when MANAGE_OWN_CALLS has not been granted.
        if (context.checkSelfPermission(Manifest.permission.MANAGE_OWN_CALLS) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        if (data != null) {
            // Entries are merged into a map kept on the session, so keys from an earlier
            // connectCall on the same session persist unless overwritten.
            for (entry in data.entries) {
                extraParams[entry.key] = entry.value
            }
        }
        
        val connectOptions = ConnectOptions.Builder(accessToken)
            .params(extraParams)
            .preferAudioCodecs(createAudioCodecs())
            .build()
            
        call = Voice.connect(context, connectOptions, callListener)

        if (call != null) {
            // Telecom hands the EXTRA_OUTGOING_CALL_EXTRAS bundle to
            // HLCallConnectionService.onCreateOutgoingConnection, which reads it back to set up the
            // outgoing telecom connection and its address.
            val callExtras = Bundle()
            callExtras.putString("EXTRA_OUTGOING_CALL_NUMBER", call!!.to)
            callExtras.putString("CALL_SID", call!!.sid)
            val extras = Bundle()
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHelper.getPhoneAccountHandle(telecomManager, context))
            extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, callExtras)

            telecomManager.placeCall(Uri.parse("tel:" + call?.to), extras);
        }

        return call?.sid
    }

    fun hasCall(): Boolean {
        return this.call != null
    }

    fun sendDigits(digit: String) {
        call?.sendDigits(digit)
    }

    fun toggleMute(): Boolean {
        // The status-change event is published before the toggle, so a listener reading isMuted at
        // once may still see the old value.
        this.getListener().publish("callActionsStatusChanges", emptyMap<String, Any>(), null)

        // Returns the new state: if not muted, mute(true) is called and true is returned. Returns
        // false when there is no call.
        return this.call?.let {
            it.mute(!it.isMuted)
            it.isMuted
        } ?: run {
            false
        }
    }

    fun isMuted(): Boolean = call?.isMuted ?: false

    fun toggleHold(): Boolean {
        // Mirrors toggleMute: the event is published first, then the hold state flips, and the new
        // state is returned (false with no call).
        this.getListener().publish("callActionsStatusChanges", emptyMap<String, Any>(), null)

        return this.call?.let {
            it.hold(!it.isOnHold)
            it.isOnHold
        } ?: run {
            false
        }
    }

    fun isOnHold(): Boolean = call?.isOnHold ?: false

    fun disconnectCall(): String? {
        // Returns the SID of the call it ended, or null when there was no call, in which case
        // nothing else happens.
        var callSid: String? = null
        this.call?.let {
            callSid = it.sid
            it.disconnect()
            this.call = null

            CallEndHelper.endCall(context, DisconnectCause.LOCAL)
        }
        return callSid
    }

    fun showCallOnLockScreen() {
        try {
            // Any failure to start the ongoing-call service is dropped, so the lock-screen setup
            // below still runs.
            OnGoingCallService.startCall(context, call?.from ?: "", outbound)
        } catch (e: Exception) {
            // Failure to start the ongoing-call service is ignored
        }

        // API 27 and above use the activity's own lock-screen methods; older versions fall back to
        // window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(true)
            activity.setTurnScreenOn(true)
        } else {
            activity.window.addFlags(windowFlags)
        }
        val keyguardManager = ContextCompat.getSystemService(context, KeyguardManager::class.java)
        if (keyguardManager != null) {
            keyguardManager.requestDismissKeyguard(activity, null)
        }
    }

    fun stopOngoingCall() {
        // Passes an empty string as the caller when no call is held.
        OnGoingCallService.stopCall(context, call?.from ?: "", outbound)
    }

    fun getConnection(): CallConnection? {
        // Reads the connection shared through the service's companion, which is whichever
        // connection telecom created most recently.
        return HLCallConnectionService.getCurrentConnection()
    }

    fun getListener(): CallEventListener {
        return listener
    }

    fun getErrorCallback(): ((String?) -> Unit)? {
        return errorCallback
    }

    fun getNavigateNextCallback(): (() -> Unit)? {
        return navigateNextCallback
    }

}
