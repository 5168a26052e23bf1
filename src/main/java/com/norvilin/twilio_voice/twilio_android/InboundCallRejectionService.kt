/*
 * Rejects an incoming call for Telecom's onReject and for the incoming notification's decline
 * action. Started as a foreground service, it goes to the foreground with a call notification,
 * rejects the invite, cancels the incoming notification, ends the call and stops itself.
 */
package com.norvilin.twilio_voice.twilio_android

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.telecom.DisconnectCause
import com.twilio.voice.CallInvite

class InboundCallRejectionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.setExtrasClassLoader(CallInvite::class.java.classLoader)
        val callInvite = intent?.getParcelableExtra("INCOMING_CALL_INVITE", CallInvite::class.java)
        val notificationId = intent?.getIntExtra("INCOMING_CALL_NOTIFICATION_ID", 0) ?: 0
        startForeground(
            notificationId,
            CallNotificationBuilder().createOutgoingCallNotification(this, CallerInfo.getCallerName(callInvite) ?: "", false)
        )
        callInvite?.reject(this)
        stopForeground(STOP_FOREGROUND_REMOVE)
        getSystemService(NotificationManager::class.java).cancel(notificationId)
        CallEndHelper.endCall(this, DisconnectCause.REJECTED)
        stopSelf()
        return START_NOT_STICKY
    }
}
