/*
 * Runs a foreground service that keeps a call notification on screen while a call is in progress.
 * Callers use the companion's startCall and stopCall, which build the same explicit intent
 * carrying the caller name and call direction. onStartCommand reads those extras back and promotes
 * the service with a notification from CallNotificationBuilder. Without microphone permission
 * startCall starts no service, and a service started anyway stops itself before it ever calls
 * startForeground.
 */
package com.norvilin.twilio_voice.twilio_android

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

class OnGoingCallService : Service() {
    companion object CallServiceCompanion {
        private fun buildIntent(context: Context, callerName: String, isOutboundCall: Boolean): Intent {
            val intent = Intent(context, OnGoingCallService::class.java)
            intent.putExtra("callerName", callerName)
            intent.putExtra("isOutbound", isOutboundCall)
            return intent
        }

        fun startCall(context: Context, callerName: String, isOutboundCall: Boolean) {
            // startForegroundService requires the service to call startForeground soon after it
            // starts, which onStartCommand can't do without microphone permission.
            if (MicrophonePermissionChecker.hasMicrophonePermission(context)) {
                context.startForegroundService(buildIntent(context, callerName, isOutboundCall))
            }
        }

        fun stopCall(context: Context, callerName: String, isOutboundCall: Boolean) {
            // stopService identifies the service by its component, so the extras on this intent
            // are not read.
            context.stopService(buildIntent(context, callerName, isOutboundCall))
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private val notificationId = 126737

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!MicrophonePermissionChecker.hasMicrophonePermission(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        val callerName = intent?.extras?.getString("callerName") ?: ""
        // A missing intent or missing extras count as an outbound call, but extras without an
        // "isOutbound" key give false, because Bundle.getBoolean defaults to false.
        val isOutboundCall = intent?.extras?.getBoolean("isOutbound") ?: true
        // From Android R the microphone foreground service type is declared, and older versions
        // use the overload that takes no type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(
                notificationId,
                CallNotificationBuilder().createOutgoingCallNotification(
                    this,
                    callerName,
                    isOutboundCall
                ),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
        } else {
            startForeground(
                notificationId,
                CallNotificationBuilder().createOutgoingCallNotification(
                    this,
                    callerName,
                    isOutboundCall
                )
            )
        }

        // With START_NOT_STICKY, the system does not recreate the service after it kills it.
        return START_NOT_STICKY
    }
}
