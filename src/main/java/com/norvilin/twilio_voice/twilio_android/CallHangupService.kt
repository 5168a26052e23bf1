/*
 * Ends the plugin's current call for the ongoing-call notification's hang-up action, then stops.
 */
package com.norvilin.twilio_voice.twilio_android

import android.app.Service
import android.content.Intent
import android.os.IBinder
import voice.plugin.VoicePlugin

class CallHangupService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        VoicePlugin.getInstance(applicationContext).twilioManager?.disconnect()
        stopSelf()
        return START_NOT_STICKY
    }
}
