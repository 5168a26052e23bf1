/*
 * Models the four audio routes a call can use as a sealed hierarchy, and converts between them and
 * two telecom representations: the older CallAudioState route constants and the CallEndpoint
 * types. The factory maps an incoming state or endpoint to a device, and routeMask and
 * endpointType map a device back. This lets CallConnection both report the active route and
 * request a new one. Every subclass carries a display name with a default, and the Bluetooth
 * subclass also carries an identifier that tells apart several connected headsets.
 */
package com.norvilin.twilio_voice.twilio_android

import android.os.Build
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import androidx.annotation.RequiresApi

/// Representation of various audio input and output devices.
/// Supports earpiece, speaker, wired headset, and Bluetooth headset options.
sealed class AudioDevice {
    /// Creates audio devices from the telecom audio state or from call endpoints.
    companion object AudioDeviceFactory {
        fun fromAudioState(callAudioState: CallAudioState): AudioDevice {
            // Any route other than the four known constants falls back to a default Earpiece.
            return when (callAudioState.route) {
                CallAudioState.ROUTE_EARPIECE -> Earpiece()
                CallAudioState.ROUTE_SPEAKER -> Speakerphone()
                CallAudioState.ROUTE_WIRED_HEADSET -> WiredHeadset()
                CallAudioState.ROUTE_BLUETOOTH -> {
                    try {
                        // Reading activeBluetoothDevice needs API 28, so earlier versions get a
                        // Bluetooth entry with the default name and an empty identifier.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            val activeDevice = callAudioState.activeBluetoothDevice
                            // The name and address come from the active device, and any exception
                            // thrown while reading them is caught below and turned into the
                            // default BluetoothHeadset.
                            val name = activeDevice.name
                            val identifier = activeDevice.address
                            BluetoothHeadset(name, identifier)
                        } else {
                            BluetoothHeadset()
                        }
                    } catch (ex: Exception) {
                        BluetoothHeadset()
                    }
                }

                else -> Earpiece()
            }
        }

        @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        fun fromEndpoint(callEndpoint: CallEndpoint): AudioDevice {
            // The endpoint's own name replaces the default, so an earpiece endpoint named "Phone"
            // gives Earpiece("Phone"), whose getName() returns "Phone".
            val name = callEndpoint.endpointName.toString()
            return when (callEndpoint.endpointType) {
                CallEndpoint.TYPE_EARPIECE -> Earpiece(name)
                CallEndpoint.TYPE_SPEAKER -> Speakerphone(name)
                CallEndpoint.TYPE_WIRED_HEADSET -> WiredHeadset(name)
                CallEndpoint.TYPE_BLUETOOTH -> {
                    // The identifier is a ParcelUuid kept in its string form, which is the same
                    // form selectAudioDevice compares against when it picks a Bluetooth endpoint.
                    val identifier = callEndpoint.identifier.toString()
                    BluetoothHeadset(name, identifier)
                }

                else -> Earpiece()
            }
        }
    }

    /// Returns the human-readable device name.
    abstract fun getName() : String

    /// Returns the device type identifier as a string.
    val typeName: String
        get() = when (this) {
            is Earpiece -> "earpiece"
            is Speakerphone -> "speaker"
            is WiredHeadset -> "headset"
            is BluetoothHeadset -> "bluetooth"
        }

    /// Returns the Android audio routing constant for this device.
    val routeMask: Int
        get() = when (this) {
            is Earpiece -> CallAudioState.ROUTE_EARPIECE
            is Speakerphone -> CallAudioState.ROUTE_SPEAKER
            is WiredHeadset -> CallAudioState.ROUTE_WIRED_HEADSET
            is BluetoothHeadset -> CallAudioState.ROUTE_BLUETOOTH
        }

    /**
     * These values match CallEndpoint.getEndpointType, so CallConnection can filter the available
     * endpoints by the type of the requested device.
     */
    @get:RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    val endpointType: Int
        get() = when (this) {
            is Earpiece -> CallEndpoint.TYPE_EARPIECE
            is Speakerphone -> CallEndpoint.TYPE_SPEAKER
            is WiredHeadset -> CallEndpoint.TYPE_WIRED_HEADSET
            is BluetoothHeadset -> CallEndpoint.TYPE_BLUETOOTH
        }

    override fun equals(other: Any?): Boolean {
        return if (other is AudioDevice) {
            other.getName() == this.getName()
        } else false
    }

    override fun hashCode(): Int {
        return getName().hashCode()
    }

    /// The device built-in earpiece speaker (for phone calls).
    /// 
    /// This is the traditional phone speaker held to the ear during calls.
    data class Earpiece(private val name: String = "Earpiece") :
        AudioDevice() {
        override fun getName(): String {
            return this.name
        }
    }

    /// Represents the built-in device speaker (loudspeaker).
    /// 
    /// This uses the main device speaker rather than the earpiece.
    data class Speakerphone(private val name: String = "Speakerphone") :
        AudioDevice() {
        override fun getName(): String {
            return this.name
        }
    }

    /// A wired headset connected to the device.
    data class WiredHeadset(private val name: String = "Wired Headset") :
        AudioDevice() {
        override fun getName(): String {
            return this.name
        }
    }

    /// A Bluetooth device connected to the device.
    data class BluetoothHeadset(
        private val name: String = "Bluetooth",
        /// The unique identifier for this Bluetooth device.
        /// 
        /// Used to distinguish between multiple connected Bluetooth devices.
        val identifier: String = ""
    ) :
        AudioDevice() {
        override fun getName(): String {
            return this.name
        }
    }
}
