/*
 * Keeps a single process-wide call notification; each set replaces the previous one, and null
 * clears it.
 */
package com.norvilin.twilio_voice.twilio_android

import android.app.Notification

object NotificationCache {
  private var notification: Notification? = null

  fun setNotification(notif: Notification?) {
    notification = notif
  }
}
