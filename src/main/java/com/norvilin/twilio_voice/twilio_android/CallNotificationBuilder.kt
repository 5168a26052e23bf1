/*
 * Builds call-style notifications for incoming and ongoing calls, all posted to one
 * high-importance ringtone channel that is registered again on every build. The incoming
 * notification has a full-screen intent and an accept intent, both opening InboundCallActivity
 * with the invite packed in a bundle, plus a reject intent sent to InboundCallRejectionService.
 * The ongoing notification opens either the host app's MainActivity or InboundCallActivity, and
 * its hang-up action goes to CallHangupService. Every PendingIntent is immutable and updates any
 * existing one that matches it.
 */
package com.norvilin.twilio_voice.twilio_android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.twilio.voice.CallInvite

class CallNotificationBuilder {

    fun createIncomingCallNotification(
        context: Context,
        notificationId: Int,
        callInvite: CallInvite?
    ): Notification {
        val channelId = createNotificationChannel(context)

        val rejectIntent = createRejectIntent(context, notificationId, callInvite)
        val acceptIntent = createCallActivityIntent(context, notificationId, callInvite, "ACTION_ACCEPT")
        // Accept and full-screen share the request code notificationId and the same target, but
        // their actions differ. So the intents don't match, and FLAG_UPDATE_CURRENT keeps them as
        // two separate PendingIntents.
        val fullScreenIntent = createCallActivityIntent(
            context,
            notificationId,
            callInvite,
            "ACTION_INCOMING_CALL_NOTIFICATION"
        )

        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setOngoing(true)
            .setFullScreenIntent(fullScreenIntent, true)
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    buildCallerPerson(CallerInfo.getCallerName(callInvite) ?: ""),
                    rejectIntent,
                    acceptIntent
                )
            )
            .build()
    }

    fun createOutgoingCallNotification(
        context: Context,
        callerName: String,
        shouldOpenMainApp: Boolean
    ): Notification {
        val channelId = createNotificationChannel(context)

        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.sym_call_outgoing)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setContentIntent(createOngoingCallIntent(context, shouldOpenMainApp))
            .setStyle(
                NotificationCompat.CallStyle.forOngoingCall(
                    buildCallerPerson(callerName),
                    createHangupIntent(context)
                )
            )
            .build()
    }

    /**
     * Builds the caller Person; an empty name falls back to "Ongoing call".
     */
    private fun buildCallerPerson(callerName: String): Person =
        Person.Builder()
            .setName(callerName.ifEmpty { "Ongoing call" })
            .setImportant(false)
            .build()

    /**
     * The request code is the notification id, so each call id gets its own PendingIntent, and
     * building again for the same id and action replaces its extras. The invite travels in a
     * nested Bundle whose class loader is set to the one that loaded CallInvite.
     */
    private fun createCallActivityIntent(
        context: Context,
        notificationId: Int,
        callInvite: CallInvite?,
        action: String
    ): PendingIntent {
        val intent = Intent(context, InboundCallActivity::class.java).apply {
            this.action = action
            putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId)
            putExtra("INCOMING_CALL_INVITE_BUNDLE", Bundle().apply {
                putParcelable("INCOMING_CALL_INVITE", callInvite)
                classLoader = CallInvite::class.java.classLoader
            })
            // NEW_TASK lets the activity start from a notification outside any activity. CLEAR_TOP
            // brings an existing InboundCallActivity forward and clears the activities above it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        return PendingIntent.getActivity(
            context, notificationId, intent,
            getPendingIntentFlags()
        )
    }

    private fun createOngoingCallIntent(
        context: Context,
        shouldOpenMainApp: Boolean
    ): PendingIntent {
        val intent = if (shouldOpenMainApp) {
            createMainAppIntent(context)
        } else {
            Intent(context, InboundCallActivity::class.java)
        }.apply {
            action = "ACTION_ONGOING_CALL_NOTIFICATION"
        }

        // The request code is fixed, so repeated builds for the same target reuse and update one
        // PendingIntent.
        return PendingIntent.getActivity(
            context, 2365, intent,
            getPendingIntentFlags()
        )
    }

    private fun createHangupIntent(context: Context): PendingIntent {
        val intent = Intent(context, CallHangupService::class.java).apply {
            action = "ACTION_HANGUP_CALL"
        }
        return PendingIntent.getService(
            context, 0, intent,
            getPendingIntentFlags()
        )
    }

    private fun createRejectIntent(
        context: Context,
        notificationId: Int,
        callInvite: CallInvite?
    ): PendingIntent {
        val intent = Intent(context, InboundCallRejectionService::class.java).apply {
            action = "ACTION_REJECT"
            // Unlike the activity intents, the invite goes in as a direct extra.
            putExtra("INCOMING_CALL_INVITE", callInvite)
            putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId)
        }

        return PendingIntent.getService(
            context, notificationId, intent,
            getPendingIntentFlags()
        )
    }

    /**
     * FLAG_IMMUTABLE stops receivers from changing the intent and meets the Android 12+ rule that
     * mutability be declared. FLAG_UPDATE_CURRENT replaces the extras of a matching existing
     * PendingIntent.
     */
    private fun getPendingIntentFlags(): Int =
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

    /**
     * The target is the activity named MainActivity directly under the app's package name. For
     * example, package com.example.app resolves to com.example.app.MainActivity.
     */
    private fun createMainAppIntent(context: Context): Intent {
        val startActivityIntent = Intent()
        val packageName = context.packageName
        val componentName = ComponentName(packageName, "$packageName.MainActivity")
        startActivityIntent.setComponent(componentName)
        return startActivityIntent
    }

    /**
     * Calling this on every build is harmless because creating a channel whose id already exists
     * only updates its name and description. The sound, vibration, light and importance set here
     * apply only when the channel is first created.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(context: Context): String {
        val channelId = "notification-channel-high-importance"
        val channelName = "Primary Voice Channel"
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH).apply {
            lightColor = Color.GREEN
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            enableVibration(true)
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build()
            )
            notificationManager.createNotificationChannel(this)
        }
        return channelId
    }
}
