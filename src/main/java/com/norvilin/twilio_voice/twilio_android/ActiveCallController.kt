/*
 * Wraps a CallSession with the notification setup that an ongoing call needs. Construction first
 * creates the notification channel, then runs the permission step, and only then builds the
 * CallSession, so the channel already exists before any notification is built for it. Before an
 * invite is accepted or an outbound call is connected, a notification titled with the caller name
 * is stored in NotificationCache. The call action is then handed to the CallSession. The remaining
 * public methods forward straight to the CallSession and return its result.
 */
package com.norvilin.twilio_voice.twilio_android

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.twilio.voice.CallInvite
import voice.plugin.CallEventListener
import java.util.HashMap

class ActiveCallController(
  private val context: Context,
  private val activity: Activity,
  private val notificationManager: NotificationManager,
  baseListener: CallEventListener,
  private val isOutboundCall: Boolean
) {
  private val logTag = "VoiceActivity"
  private val permissionRequestCode = 1
  private val channelId = "VoiceActivity/NOTIFICATION_CHANNEL_ID"
  /**
   * Assigned only in init, after channel creation and the permission request.
   */
  private val callSession: CallSession

  init {
    createNotificationChannel()
    requestPermissions()
    callSession = CallSession(context, activity, baseListener, isOutboundCall)
  }

  /**
   * buildNotification reads this, so it must be assigned before connect is called; showCallInvite
   * assigns it itself before building.
   */
  lateinit var defaultIcon: String

  /**
   * Tapping the notification relaunches the activity's own class. It is marked ongoing so it can't
   * be swiped away, and the chronometer counts up from the moment the notification is built.
   */
  private fun buildNotification(name: String): Notification {
    val intent = Intent(context, activity::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
    // With the fixed request code 0 and FLAG_UPDATE_CURRENT, every build reuses one PendingIntent
    // slot. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
    val pendingIntent = PendingIntent.getActivity(
      activity,
      0,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    return NotificationCompat.Builder(context, channelId)
      .setSmallIcon(getIconResId(context, defaultIcon))
      .setContentTitle(name).setContentText(
        "Outbound call"
      ).setContentIntent(pendingIntent).setOngoing(true).setUsesChronometer(true).build()
  }

  private fun requestPermissions() {
    val permissionsNeeded: MutableList<String> = ArrayList()
    for (permission in listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT)) {
      if (ContextCompat.checkSelfPermission(
          context,
          permission
        ) != PackageManager.PERMISSION_GRANTED
      ) {
        permissionsNeeded.add(permission)
      }
    }
    if (!permissionsNeeded.isEmpty()) {
      ActivityCompat.requestPermissions(
        activity,
        permissionsNeeded.toTypedArray(),
        permissionRequestCode
      )
    }
  }

  /**
   * Registering a channel id that already exists creates no duplicate, so every controller shares
   * the same channel.
   */
  private fun createNotificationChannel() {
    val callInviteChannel = NotificationChannel(
      channelId,
      "notification_channel",
      NotificationManager.IMPORTANCE_DEFAULT
    )
    notificationManager.createNotificationChannel(callInviteChannel)
  }

  /**
   * getIdentifier returns 0 when no drawable resource has that name.
   */
  private fun getIconResId(context: Context, iconName: String): Int {
    return context.resources.getIdentifier(iconName, "drawable", context.packageName)
  }

  fun showCallInvite(
    callInvite: CallInvite,
    name: String,
    onNavigateNext: () -> Unit,
    onError: (String?) -> Unit
  ) {
    defaultIcon = "logo_small"
    // A failure to build the notification is only logged; the invite is still accepted, and
    // onError is not called for it.
    try {
      NotificationCache.setNotification(buildNotification(name))
    } catch (e: Exception) {
      Log.d(ActiveCallController::class.java.name, "Fail to build")
    }
    callSession.acceptCall(callInvite, onNavigateNext, onError)
  }

  fun disconnect(): String? {
    return callSession.disconnectCall()
  }

  fun isOnHold(): Boolean {
    return callSession.isOnHold()
  }

  fun isMuted(): Boolean {
    return callSession.isMuted()
  }

  fun hasCall(): Boolean {
    return callSession.hasCall()
  }

  fun sendDigits(digit: String) {
    callSession.sendDigits(digit)
  }

  /**
   * Unlike showCallInvite, an exception from building the notification propagates here, and
   * connectCall is then never reached.
   */
  fun connect(name: String, accessToken: String, data: HashMap<String, String>?): String? {
    NotificationCache.setNotification(buildNotification(name))
    return callSession.connectCall(accessToken, data)
  }

  fun toggleHold(): Boolean {
    return callSession.toggleHold()
  }

  fun toggleMute(): Boolean {
    return callSession.toggleMute()
  }
}
