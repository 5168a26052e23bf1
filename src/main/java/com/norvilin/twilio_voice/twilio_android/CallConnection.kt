/*
 * Wraps a self-managed telecom Connection for one call and tracks the audio devices it can route
 * to, plus the active one. Below API 34, onCallAudioStateChanged rebuilds the devices from the
 * supported route mask. From API 34, onAvailableCallEndpointsChanged and onCallEndpointChanged
 * drive them from CallEndpoint objects. Every change is sent as an "audioDeviceUpdate" event and
 * passed to the registered listeners. selectAudioDevice uses the request API that matches the
 * running version, and abort or disconnect hand teardown to the plugin's twilioManager, if one
 * exists.
 */
package com.norvilin.twilio_voice.twilio_android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.OutcomeReceiver
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.CallEndpointException
import android.telecom.Connection
import android.util.Log
import androidx.annotation.RequiresApi
import voice.plugin.CallEventListener
import voice.plugin.VoicePlugin
import java.util.concurrent.Executors

/// Connection for managing active call state and audio device routing.
open class CallConnection(private val context: Context, callSid: String) : Connection() {

    /// The unique call identifier from Twilio.
    val callSid: String
    
    /// Set of available audio devices for routing.
    var availableAudioDevices: MutableSet<AudioDevice> = mutableSetOf()
        private set
    
    /// The currently active audio device.
    var currentAudioDevice: AudioDevice = AudioDevice.Earpiece()
        private set
    
    private val listeners = mutableListOf<AudioDeviceListener>()
    /**
     * Holds the last list from onAvailableCallEndpointsChanged, which selectAudioDevice searches.
     * Until that first callback arrives, an endpoint request finds no match and does nothing.
     */
    private var availableEndpoints = listOf<CallEndpoint>()
    private val eventReporter = CallEventListener.create()

    init {
        this.callSid = callSid
        // Self-managed means the app shows its own call UI, and hold and mute are the only
        // capabilities advertised.
        this.connectionProperties = PROPERTY_SELF_MANAGED
        this.connectionCapabilities =
                (CAPABILITY_SUPPORT_HOLD or CAPABILITY_MUTE)
        this.setAudioModeIsVoip(true)
    }

    private fun clearDevices() {
        this.availableAudioDevices.clear()
        this.listeners.clear()
    }

    /**
     * Tests each route bit in a fixed order: Bluetooth, wired headset, earpiece, speaker. For
     * example, a mask with the earpiece and speaker bits set yields [Earpiece, Speakerphone].
     */
    private fun listAudioDevices(routeMask: Int): List<AudioDevice> {
        val devices = mutableListOf<AudioDevice>()
        if (routeMask and CallAudioState.ROUTE_BLUETOOTH != 0) {
            // With BLUETOOTH_CONNECT granted on API 28 or later, each supported Bluetooth device
            // becomes its own entry keyed by its address. Otherwise one generic Bluetooth entry
            // stands for the whole route.
            if (this.context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                for (dev in this.callAudioState.supportedBluetoothDevices) {
                    devices.add(AudioDevice.BluetoothHeadset(dev.name, dev.address))
                }
            } else {
                devices.add(AudioDevice.BluetoothHeadset())
            }
        }
        if (routeMask and CallAudioState.ROUTE_WIRED_HEADSET != 0) {
            devices.add(AudioDevice.WiredHeadset())
        }
        if (routeMask and CallAudioState.ROUTE_EARPIECE != 0) {
            devices.add(AudioDevice.Earpiece())
        }
        if (routeMask and CallAudioState.ROUTE_SPEAKER != 0) {
            devices.add(AudioDevice.Speakerphone())
        }
        return devices
    }

    /**
     * The event is sent first, then the listeners are called in the order they were registered,
     * all on the calling thread.
     */
    private fun notifyAudioDeviceChanged() {
        this.eventReporter.sendEvent(
                "audioDeviceUpdate",
                mapOf(
                        "name" to this.currentAudioDevice.getName(),
                        "type" to this.currentAudioDevice.typeName
                )
        )
        for (listener in listeners) {
            listener.onAudioDeviceChanged(this.currentAudioDevice)
        }
    }

    private fun updateFromAudioState(callAudioState: CallAudioState) {
        // From API 31, without BLUETOOTH_CONNECT the current device stays unchanged and no event is
        // sent, even for routes that are not Bluetooth. Older versions have no such permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && this.context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
                        PackageManager.PERMISSION_GRANTED
        ) {
            Log.d("AudioDevice", "Bluetooth permission not granted")
            return
        }
        this.currentAudioDevice = AudioDevice.fromAudioState(callAudioState)
        this.notifyAudioDeviceChanged()
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private fun updateFromEndpoint(callEndpoint: CallEndpoint) {
        this.currentAudioDevice = AudioDevice.fromEndpoint(callEndpoint)
        this.notifyAudioDeviceChanged()
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private fun updateAvailableEndpoints(callEndpoints: List<CallEndpoint>) {
        val devices = callEndpoints.map { AudioDevice.fromEndpoint(it) }
        this.availableAudioDevices = devices.toMutableSet()
        // The current device is not changed here, so the event re-reports it after the available
        // set has been replaced.
        this.notifyAudioDeviceChanged()
    }

    /// Adds a listener for audio device changes.
    fun addListener(listener: AudioDeviceListener) {
        this.listeners.add(listener)
    }

    /// Selects an audio device for call audio routing.
    fun selectAudioDevice(audioDevice: AudioDevice) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // A new single-thread executor is created for each request and runs that request's
            // outcome callback.
            val executor = Executors.newSingleThreadExecutor()
            val receiver = EndpointChangeReceiver(audioDevice)
            val matches =
                    this.availableEndpoints.filter { it.endpointType == audioDevice.endpointType }
            // If no endpoint has the requested type, no request is made and nothing reports the
            // failure.
            if (matches.isNotEmpty()) {
                if (audioDevice is AudioDevice.BluetoothHeadset) {
                    // The endpoint whose identifier string equals the device's identifier is
                    // chosen; if none matches, for example with an empty identifier, the first
                    // Bluetooth endpoint is used.
                    val endpoint =
                            matches.firstOrNull { it.identifier.toString() == audioDevice.identifier }
                                    ?: matches.first()
                    this.requestCallEndpointChange(endpoint, executor, receiver)
                } else {
                    this.requestCallEndpointChange(
                            matches.first(),
                            executor,
                            receiver
                    )
                }
            }
        } else {
            if (audioDevice is AudioDevice.BluetoothHeadset) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val bluetoothDevices = this.callAudioState.supportedBluetoothDevices
                    // Devices are matched by hardware address, which is what listAudioDevices
                    // stores. A generic entry has an empty identifier, finds no match and falls
                    // through to the plain Bluetooth route.
                    val selectedDevice =
                            bluetoothDevices.firstOrNull { it.address == audioDevice.identifier }
                    if (selectedDevice != null) {
                        this.requestBluetoothAudio(selectedDevice)
                        return
                    }
                    this.setAudioRoute(audioDevice.routeMask)
                } else {
                    this.setAudioRoute(audioDevice.routeMask)
                }
            } else {
                this.setAudioRoute(audioDevice.routeMask)
            }
        }
    }

    /**
     * Only logs the outcome of a request; the actual switch arrives separately through
     * onCallEndpointChanged.
     */
    class EndpointChangeReceiver(private val device: AudioDevice) :
            OutcomeReceiver<Void?, CallEndpointException> {

        override fun onResult(result: Void?) {
            Log.d("CallEndpointChange", "Call endpoint change succeeded $device")
        }

        override fun onError(error: CallEndpointException) {
            Log.e(
                "CallEndpointChange",
                "Call endpoint change failed $device, Error: ${error.message}"
            )
        }
    }

    override fun onAbort() {
        super.onAbort()
        VoicePlugin.getInstance(context).twilioManager?.disconnect()
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    override fun onAvailableCallEndpointsChanged(availableEndpoints: List<CallEndpoint>) {
        super.onAvailableCallEndpointsChanged(availableEndpoints)
        // The raw endpoint objects are kept so that selectAudioDevice can pass one back to
        // requestCallEndpointChange.
        this.availableEndpoints = availableEndpoints.filterNotNull()
        this.updateAvailableEndpoints(this.availableEndpoints)
    }

    override fun onCallAudioStateChanged(state: CallAudioState?) {
        super.onCallAudioStateChanged(state)
        if (state == null) {
            return
        }
        // From API 34 the endpoint callbacks update state instead, so on any version only one path
        // changes the devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            this.availableAudioDevices =
                    this.listAudioDevices(state.supportedRouteMask).toMutableSet()
            this.updateFromAudioState(state)
        }
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    override fun onCallEndpointChanged(callEndpoint: CallEndpoint) {
        super.onCallEndpointChanged(callEndpoint)
        this.updateFromEndpoint(callEndpoint)
    }

    override fun onDisconnect() {
        super.onDisconnect()
        VoicePlugin.getInstance(context).twilioManager?.disconnect()
    }

    override fun onStateChanged(state: Int) {
        super.onStateChanged(state)
        if (state == Connection.STATE_DISCONNECTED) {
            // Clears both the devices and the listeners, so any listener must be added again if
            // the object is reused.
            this.clearDevices()
        }
    }
}
