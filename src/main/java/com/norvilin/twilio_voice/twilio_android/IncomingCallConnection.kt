/*
 * Specializes the call connection for an inbound call, which starts out ringing. When the system
 * answers or rejects the call, the plugin's stored CallInvite is forwarded to InboundCallActivity
 * or to InboundCallRejectionService. Both are tagged with the notification id given at
 * construction.
 */
package com.norvilin.twilio_voice.twilio_android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.content.ContextCompat
import com.twilio.voice.CallInvite
import voice.plugin.VoicePlugin

/// Specialized connection for incoming calls.
class IncomingCallConnection(
    private val context: Context,
    private val notificationId: Int,
    callSid: String
) : CallConnection(context, callSid) {

    init {
        setRinging()
    }

    override fun onAnswer() {
        super.onAnswer()
        val LOG_TAG = "HLCallIncomingConnection"
        Log.d(LOG_TAG, "onAnswer")

        val callInvite = VoicePlugin.getInstance(context).callInvite

        val incomingCallInviteBundle = Bundle().apply {
            putParcelable("INCOMING_CALL_INVITE", callInvite)
            // The bundle uses the class loader that loaded CallInvite, so the receiver can
            // unparcel the invite from it.
            classLoader = CallInvite::class.java.classLoader
        }

        val intent = Intent(context, InboundCallActivity::class.java).apply {
            action = "ACTION_ACCEPT"
            putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId)
            putExtra("INCOMING_CALL_INVITE_BUNDLE", incomingCallInviteBundle)
            // NEW_TASK is required to start an activity from a context that is not an activity,
            // and CLEAR_TOP clears any activities above an existing InboundCallActivity in that
            // task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        ContextCompat.startActivity(context, intent, null)
    }

    override fun onReject() {
        super.onReject()
        val LOG_TAG = "HLCallIncomingConnection"
        Log.d(LOG_TAG, "onReject")
        val intent = Intent(context, InboundCallRejectionService::class.java).apply {
            action = "ACTION_REJECT"
            putExtra("INCOMING_CALL_INVITE", VoicePlugin.getInstance(context).callInvite)
            putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId)
        }
        // Rejection is handed to a foreground service, which Android requires to call
        // startForeground shortly after it starts.
        ContextCompat.startForegroundService(context, intent)
    }
}
