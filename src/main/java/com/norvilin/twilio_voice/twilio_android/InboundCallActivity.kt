/*
 * Shows an incoming call and the call in progress. With an invite in its intent it makes the inbound
 * ActiveCallController, hands it to the plugin, binds the CallViewModel and cancels the incoming
 * notification. ACTION_ACCEPT accepts at once; ACTION_INCOMING_CALL_NOTIFICATION (the full-screen
 * intent) shows the caller with Accept and Reject; ACTION_ONGOING_CALL_NOTIFICATION shows the call
 * the plugin holds, or closes when there is none. Once the call connects, OnGoingCallFragment shows.
 */
package com.norvilin.twilio_voice.twilio_android

import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.norvilin.twilio_voice.R
import com.twilio.voice.CallInvite
import voice.plugin.CallEventListener
import voice.plugin.VoicePlugin

class InboundCallActivity : FragmentActivity() {
    private lateinit var viewModel: CallViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.inbound_call)
        viewModel = ViewModelProvider(this)[CallViewModel::class.java]
        val plugin = VoicePlugin.getInstance(applicationContext)
        val inviteBundle = intent.getBundleExtra("INCOMING_CALL_INVITE_BUNDLE")
        inviteBundle?.classLoader = CallInvite::class.java.classLoader
        val callInvite = inviteBundle?.getParcelable("INCOMING_CALL_INVITE", CallInvite::class.java)
        if (callInvite != null) {
            val notificationId = intent.getIntExtra("INCOMING_CALL_NOTIFICATION_ID", 0)
            val notificationManager = getSystemService(NotificationManager::class.java)
            val controller = ActiveCallController(this, this, notificationManager, CallEventListener.getInstance(), false)
            plugin.setTwilioManager(controller)
            viewModel.bindCall(callInvite, notificationId, controller)
            notificationManager.cancel(notificationId)
        }
        when (intent.action) {
            "ACTION_ACCEPT" -> acceptCall()
            "ACTION_INCOMING_CALL_NOTIFICATION" -> showIncomingCall()
            "ACTION_ONGOING_CALL_NOTIFICATION" -> plugin.twilioManager?.let {
                viewModel.bindCall(null, 0, it)
                showOngoingCall()
            } ?: finish()
        }
    }

    private fun acceptCall() {
        viewModel.acceptCall({ showOngoingCall() }, { finish() })
    }

    private fun showIncomingCall() {
        findViewById<View>(R.id.incomingCall).visibility = View.VISIBLE
        findViewById<TextView>(R.id.incomingCallerName).text = viewModel.getCallerName()
        findViewById<View>(R.id.acceptButton).setOnClickListener { acceptCall() }
        findViewById<View>(R.id.rejectButton).setOnClickListener {
            viewModel.rejectCall(this)
            finish()
        }
    }

    private fun showOngoingCall() {
        findViewById<View>(R.id.incomingCall).visibility = View.GONE
        supportFragmentManager.beginTransaction().replace(R.id.callContainer, OnGoingCallFragment()).commit()
    }
}
