package com.norvilin.twilio_voice.twilio_android

/// Listener for audio device changes during a call.
fun interface AudioDeviceListener {
    /// Called when the active audio device changes.
    fun onAudioDeviceChanged(audioDevice: AudioDevice)
}
