/*
 * Tears down call state in a fixed order: the live connection is marked disconnected with the
 * given cause first, then the service drops its current connection and the plugin resets. These
 * last two steps run even when no connection exists.
 */
package com.norvilin.twilio_voice.twilio_android

import android.content.Context
import android.telecom.DisconnectCause
import voice.plugin.VoicePlugin

object CallEndHelper {
/// Ends the current call: disconnects the active connection with the given cause,
/// then resets the plugin.
fun endCall(context: Context, disconnectCause: Int) {
    val connection = HLCallConnectionService.getCurrentConnection()
    if (connection != null) {
        connection.setDisconnected(DisconnectCause(disconnectCause))
    }
    HLCallConnectionService.disconnectCurrent()
    VoicePlugin.getInstance(context).reset()
}
}
