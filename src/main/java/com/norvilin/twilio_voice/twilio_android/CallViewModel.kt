/*
 * Holds one call's invite, notification id and controller, all set by bindCall, and passes the
 * call screen's actions on to that controller. Every action is skipped without any error until
 * bindCall has supplied a controller. acceptCall also needs a non-null invite.
 */
package com.norvilin.twilio_voice.twilio_android

import android.content.Context
import android.telecom.DisconnectCause
import androidx.lifecycle.ViewModel
import com.twilio.voice.CallInvite

class CallViewModel:ViewModel() {
    private var twilioManager: ActiveCallController? = null
    private var callInvite: CallInvite? = null
    private var notificationId: Int = 0

    fun bindCall(callInvite: CallInvite?, notificationId: Int, twilioManager: ActiveCallController) {
        this.callInvite = callInvite
        this.notificationId = notificationId
        this.twilioManager = twilioManager
    }

    val isMuted: Boolean get() = twilioManager?.isMuted() ?: false
    val isSpeakerOn: Boolean get() = HLCallConnectionService.getCurrentConnection()?.currentAudioDevice is AudioDevice.Speakerphone
    val isOnHold: Boolean get() = twilioManager?.isOnHold() ?: false


    fun getCallerName(): String? = CallerInfo.getCallerName(callInvite)

    fun toggleMute() {
        twilioManager?.let { manager ->
            manager.toggleMute()
        }
    }

    fun toggleHold() {
        twilioManager?.let { manager ->
            manager.toggleHold()
        }
    }

    fun sendDigits(digits: String) {
        twilioManager?.sendDigits(digits)
    }

    /**
     * If the controller or the invite is missing, neither callback runs, so the caller gets no
     * signal. Otherwise the invite is shown with the caller's name, or "Unknown" when no name is
     * found.
     */
    fun acceptCall(onNavigateNext:() -> Unit, onError: (String?) -> Unit) {
        twilioManager?.let { manager ->
            callInvite?.let {
                val callerName = getCallerName() ?: "Unknown"
                manager.showCallInvite(it, callerName,onNavigateNext, onError)
            }
        }
    }

    /**
     * Rejecting acts on the invite directly, so it works even when no controller has been bound.
     */
    fun rejectCall(context:Context) {
        callInvite?.reject(context)
        CallEndHelper.endCall(context, DisconnectCause.REJECTED)
    }

    fun endCall() {
        twilioManager?.let { manager ->
            manager.disconnect()
        }
    }
}
