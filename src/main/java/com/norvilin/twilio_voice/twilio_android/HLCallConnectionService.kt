/*
 * Builds the telecom connection objects that the system asks for when a call is reported or
 * placed, and records the most recent one in a companion field. Incoming connections take the
 * caller's address and name from the plugin's pending call invite, and outgoing ones take the call
 * SID and number from the request extras. Call sessions read the shared connection through
 * getCurrentConnection to push ringing and active states into telecom.
 */
package com.norvilin.twilio_voice.twilio_android

import android.net.Uri
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import voice.plugin.VoicePlugin

class HLCallConnectionService : ConnectionService() {
    companion object {
        /**
         * Only one connection is tracked; each newly created connection overwrites it, incoming or
         * outgoing.
         */
        private var currentConnection: CallConnection? = null

        fun getCurrentConnection(): CallConnection? = currentConnection

        /**
         * Destroys the tracked connection and clears it; does nothing when none is tracked.
         */
        fun disconnectCurrent() {
            getCurrentConnection()?.apply {
                this.destroy()
                currentConnection = null
            }
        }
    }

    override fun onCreateIncomingConnection(connectionManagerPhoneAccount: PhoneAccountHandle?, request: ConnectionRequest?): Connection {
        super.onCreateIncomingConnection(connectionManagerPhoneAccount, request)
        val TAG = "HLCallConnectionService"

        Log.d(TAG, "onCreateIncomingConnection")

        // The request must carry extras or this throws; a missing notification id reads as 0.
        val notificationId = request?.extras!!.getInt("INCOMING_CALL_NOTIFICATION_ID")

        val callInvite = VoicePlugin.getInstance(applicationContext).callInvite

        // Without a pending invite the connection gets an empty call SID.
        val connection = IncomingCallConnection(applicationContext, notificationId, callInvite?.callSid ?: "")

        connection.setAddress(CallerInfo.getCallerUri(callInvite), TelecomManager.PRESENTATION_ALLOWED)

        connection.setCallerDisplayName(CallerInfo.getCallerName(callInvite), TelecomManager.PRESENTATION_ALLOWED)

        currentConnection = connection
        
        return connection
    }

    override fun onCreateOutgoingConnection(connectionManagerPhoneAccount: PhoneAccountHandle?, request: ConnectionRequest?): Connection? {
        super.onCreateOutgoingConnection(connectionManagerPhoneAccount, request)

        // These extras are the ones CallSession.connectCall puts into the bundle passed to
        // placeCall.
        val callSid = request?.extras?.getString("CALL_SID")
        
        val connection = CallConnection(applicationContext, callSid ?: "")

        val number = request?.extras?.getString("EXTRA_OUTGOING_CALL_NUMBER")

        connection.setAddress(Uri.parse("tel:$number"), TelecomManager.PRESENTATION_ALLOWED)

        currentConnection = connection
        
        return connection
    }
}
