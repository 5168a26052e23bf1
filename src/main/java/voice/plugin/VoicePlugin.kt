/*
 * Connects a Flutter method channel to the Twilio Voice SDK and Android Telecom to place, receive
 * and control calls. onMethodCall dispatches each method. Token requests go through Voice.register
 * or Voice.unregister, whose listeners answer the result later. A push payload goes to
 * Voice.handleMessage, which on an invite posts a notification and hands the call to
 * TelecomManager. "makeCall" builds the ActiveCallController that the later control methods read
 * through twilioManager, while audio routing uses the connection held by HLCallConnectionService.
 * attachActivity must run before "makeCall", because it stores the activity that call dereferences
 * and registers the phone account the telecom checks use.
 */
package voice.plugin

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.util.Log
import com.norvilin.twilio_voice.twilio_android.ActiveCallController
import com.norvilin.twilio_voice.twilio_android.AudioDevice
import com.norvilin.twilio_voice.twilio_android.CallConnection
import com.norvilin.twilio_voice.twilio_android.CallEndHelper
import com.norvilin.twilio_voice.twilio_android.CallNotificationBuilder
import com.norvilin.twilio_voice.twilio_android.HLCallConnectionService
import com.norvilin.twilio_voice.twilio_android.MicrophonePermissionChecker
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import com.twilio.voice.CancelledCallInvite
import com.twilio.voice.MessageListener
import com.twilio.voice.Voice
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import telecom.PhoneAccountHelper
import telecom.PhoneAccountLabel
import unnamed.CallStateCleaner

/**
 * Built only through getInstance, so all channel calls share one controller, invite and callback.
 */
class VoicePlugin private constructor(val context: Context) : MethodChannel.MethodCallHandler {

    /**
     * Set only by "makeCall" from connectOptions, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var accessToken: String
    /**
     * Set by "makeCall" or setTwilioManager and cleared by reset; every control method treats null
     * as having no call and answers false.
     */
    var twilioManager: ActiveCallController? = null
        private set
    /**
     * Holds only invites that passed the device and telecom checks in onCallInvite.
     */
    var callInvite: CallInvite? = null

    val errorHandler: CallEventListener = CallEventListener.getInstance()

    private var activity: Activity? = null
    /**
     * Invoked after toggleHold, toggleMute and switchAudio, whether or not a call exists; it is
     * set through setCallBack.
     */
    private var callBack : (() -> Unit)? = null
    /**
     * After this, the state queries answer false until a new controller is set.
     */
    fun reset() {
        callInvite = null
        twilioManager = null
    }

    private fun getAudioController(): CallConnection? {
        return HLCallConnectionService.getCurrentConnection()
    }

    /**
     * Maps a type string to the first available device of the matching class, and any unknown type
     * takes the first device in the list. With no connection the list is empty, so first throws
     * NoSuchElementException, as it does when no device matches.
     */
    private fun findAudioDevice(type: String): AudioDevice {
        val devices = getAudioController()?.availableAudioDevices.orEmpty()

        return when (type) {
            "speaker" -> devices.first { it is AudioDevice.Speakerphone }
            "earpiece" -> devices.first { it is AudioDevice.Earpiece }
            "headset" -> devices.first { it is AudioDevice.WiredHeadset }
            "bluetooth" -> devices.first { it is AudioDevice.BluetoothHeadset }
            else -> devices.first()
        }
    }

    private fun getTelecomManager(): TelecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager

    private fun getNotificationManager(context: Context) = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Posts under notificationId so that onCancelledCallInvite can later cancel the same
     * notification.
     */
    private fun showIncomingNotification(callInvite: CallInvite, notificationId: Int) {
        getNotificationManager(context).notify(
            notificationId,
            CallNotificationBuilder().createIncomingCallNotification(context, notificationId, callInvite),
        )
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "registerToken" -> handleTokenRequest(call, result, true)
            "unregisterToken" -> handleTokenRequest(call, result, false)
            "handleMessage" -> handleMessage(call, result)
            "makeCall" -> {
                try {
                    // Checks run in order (phone state, microphone, then telecom) and the first
                    // failure returns its own error code and stops.
                    if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        result.error(
                            "READ_PHONE_STATE_PERMISSION_DENIED",
                            "The app does not have the required permissions to make a call.",
                            null,
                        )
                        return
                    }

                    if (!MicrophonePermissionChecker.hasMicrophonePermission(context)) {
                        result.error("MICROPHONE_PERMISSION_DENIED", "The app does not have the required permissions to make a call.", null)
                        return
                    }

                    // Both the permission check and the active-call check use this app's phone
                    // account handle, and either failure is reported as DEVICE_ALREADY_ON_A_CALL.
                    val isOutgoingCallPermitted = getTelecomManager().isOutgoingCallPermitted(
                        PhoneAccountHelper.getPhoneAccountHandle(getTelecomManager(), context),
                    )

                    val isDeviceOnCall = PhoneAccountHelper.hasActiveCall(getTelecomManager(), context)

                    if (!isOutgoingCallPermitted || isDeviceOnCall) {
                        result.error("DEVICE_ALREADY_ON_A_CALL", "The device is already on a call.", null)
                        return
                    }

                    // A missing or wrongly typed connectOptions, icon, accessToken or to throws
                    // ClassCastException or NullPointerException, as does a null activity, and the
                    // catch below reports all of them as REQUIRED_CONNECT_PARAMS_MISSING.
                    val connectOptions = call.arguments<HashMap<String, Any>>()?.get("connectOptions") as HashMap<String, Any>
                    val notificationManager = activity!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                    // Each call replaces any previous controller.
                    twilioManager = ActiveCallController(activity!!, activity!!, notificationManager, errorHandler, true)

                    // The icon is applied only when the app package has a drawable with that name.
                    val defaultIcon = connectOptions["icon"] as String

                    if (hasDrawableResource(context, defaultIcon)) {
                        twilioManager?.defaultIcon = defaultIcon
                    }

                    accessToken = connectOptions["accessToken"] as String
                    val to = connectOptions["to"] as String
                    // The cast is safe, so params may be absent and then null is passed to
                    // connect.
                    val extraMap = connectOptions["params"] as? HashMap<String, String>

                    // Replies with whatever connect returns.
                    result.success(twilioManager?.connect(to, accessToken, extraMap))
                } catch (e: Exception) {
                    result.error("REQUIRED_CONNECT_PARAMS_MISSING", "Could not retrieve the required params from the arguments.", null)
                }
            }

            "endCall" -> {
                if (twilioManager === null) {
                    result.success(false)
                    return
                }

                // Ends the call and replies with its id, or false when no controller exists.
                val activeCallId = twilioManager!!.disconnect()
                result.success(activeCallId)
            }

            "toggleHold" -> {
                if (twilioManager === null) {
                    result.success(false)
                } else {
                    result.success(twilioManager!!.toggleHold())
                }
                callBack?.invoke()
            }

            "pressKey" -> {
                if (twilioManager != null) {
                    // The digit argument is required, and the reply is true even when no
                    // controller exists.
                    twilioManager!!.sendDigits(call.argument<String>("digit")!!)
                }
                result.success(true)
            }

            "toggleMute" -> {
                if (twilioManager === null) {
                    result.success(false)
                } else {
                    result.success(twilioManager!!.toggleMute())
                }
                callBack?.invoke()
            }

            "getMuteState" -> {
                if (twilioManager === null) {
                    result.success(false)
                    return
                }

                result.success(twilioManager!!.isMuted())
            }

            "getHoldState" -> {
                if (twilioManager === null) {
                    result.success(false)
                    return
                }
                result.success(twilioManager!!.isOnHold())
            }

            "getCurrentAudioDevice" -> {
                // Replies with a map of the device's name and type strings, or null without one.
                getAudioController()?.currentAudioDevice?.let { device ->
                    result.success(
                        mapOf(
                            "name" to device.getName(),
                            "type" to device.typeName,
                        ),
                    )
                } ?: result.success(null)
            }

            "switchAudioToDevice" -> {
                // Replies whether there was a connection to switch.
                getAudioController()?.let { c ->
                    c.selectAudioDevice(findAudioDevice(call.argument<String>("type")!!))
                }
                result.success(getAudioController() != null)
            }

            "getAvailableAudioDevices" -> {
                // The list stays empty when there is no connection.
                val devices = mutableListOf<Map<String, String>>()

                getAudioController()?.availableAudioDevices?.let {
                    devices.addAll(
                        it.map { device ->
                            mapOf(
                                "name" to device.getName(),
                                "type" to device.typeName,
                            )
                        },
                    )
                }

                result.success(devices)
            }

            "switchAudio" -> {
                // Toggles the route. Speaker goes to a new earpiece device. Anything else,
                // including no current device, goes to the first available speaker, and nothing
                // changes if none is listed. Replies whether there was a connection.
                val device = getAudioController()?.currentAudioDevice

                when (device) {
                    is AudioDevice.Speakerphone -> {
                        getAudioController()?.selectAudioDevice(AudioDevice.Earpiece())
                    }

                    else -> {
                        getAudioController()?.availableAudioDevices?.let { devices ->
                            devices.firstOrNull { it is AudioDevice.Speakerphone }?.let {
                                getAudioController()?.selectAudioDevice(it)
                            }
                        }
                    }
                }
                result.success(getAudioController() != null)
                callBack?.invoke()
            }

            "getInitialIntent" -> result.success(activity?.intent?.data?.toString())

            "resetInitialIntent" -> {
                // Clears the data of the activity's intent and replies true even without an
                // activity.
                activity?.intent?.data = null
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }

    private fun handleMessage(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        val args = call.arguments<HashMap<String, Any>>()!!

        val messageData = args["remoteMessage"] as Map<String, String>
        // The id derives from the call SID, so an invite and its cancellation share it. The one id
        // is shared by the notification, the telecom extras and the cancel path.
        val notificationId = messageData["twi_call_sid"].hashCode()
        // Stores the payload's app_name, which is null when the key is absent.
        AppNameStore.setAppName(messageData["app_name"])

        // Returns whether the payload was a Voice SDK message, and the listener runs for an invite
        // or a cancellation.
        val handled = Voice.handleMessage(
            context,
            messageData,
            object : MessageListener {
                override fun onCallInvite(callInvite: CallInvite) {
                    val handle = PhoneAccountHelper.getPhoneAccountHandle(
                        getTelecomManager(),
                        this@VoicePlugin.context,
                    )
                    val isDeviceOnCall = PhoneAccountHelper.hasActiveCall(
                        getTelecomManager(),
                        this@VoicePlugin.context,
                    )

                    val isIncomingCallPermitted = getTelecomManager().isIncomingCallPermitted(
                        handle,
                    )

                    // An invite that arrives during another call, or that telecom refuses, is
                    // dropped with no notification and no reply beyond handled.
                    if (!isDeviceOnCall && isIncomingCallPermitted) {
                        this@VoicePlugin.callInvite = callInvite

                        showIncomingNotification(
                            callInvite,
                            notificationId,
                        )

                        val extras = Bundle()

                        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
                        // The notification id travels with the handle under
                        // INCOMING_CALL_NOTIFICATION_ID in the extras for the new incoming call.
                        extras.putInt("INCOMING_CALL_NOTIFICATION_ID", notificationId)

                        getTelecomManager().addNewIncomingCall(handle, extras)
                    }
                }

                override fun onCancelledCallInvite(
                    cancelledCallInvite: CancelledCallInvite,
                    callException: CallException?,
                ) {
                    // Clears shared call state and cancels the invite's notification. The call
                    // is ended only when the current connection's call SID equals the cancelled
                    // invite's SID.
                    CallStateCleaner.clear()
                    getNotificationManager(context).cancel(notificationId)

                    if (getAudioController()?.callSid == cancelledCallInvite.getCallSid()) {
                        CallEndHelper.endCall(context, DisconnectCause.CANCELED)
                    }
                }
            },
        )
        if (!handled) {
            Log.e("Twillio Voice", "The message was not a valid Twilio Voice SDK payload: $messageData")
        }
        // Replies with handled whether or not the payload was valid.
        result.success(handled)
    }

    private fun hasDrawableResource(context: Context, resourceName: String): Boolean {
        // getIdentifier returns 0 when no drawable of that name exists in the package.
        val resourceId = context.resources.getIdentifier(resourceName, "drawable", context.packageName)
        return resourceId != 0
    }

    /**
     * Both accessToken and deviceToken are required. The result is answered later by the
     * registration or unregistration listener, not here.
     */
    private fun handleTokenRequest(
        call: MethodCall,
        result: MethodChannel.Result,
        isRegister: Boolean,
    ) {
        val accessToken = call.argument<String>("accessToken")
        val fcmToken = call.argument<String>("deviceToken")

        if (accessToken != null && fcmToken != null) {
            when (isRegister) {
                true -> registerToken(accessToken, fcmToken, result)
                false -> unregisterToken(accessToken, fcmToken, result)
            }
        } else {
            result.error(
                "REQUIRED_PARAMS_MISSING",
                "Could not retrieve the required params from the arguments.",
                null,
            )
        }
    }

    /**
     * Registers the device token on the FCM channel, and the listener completes result.
     */
    private fun registerToken(accessToken: String, fcmToken: String, result: MethodChannel.Result) = Voice.register(
        accessToken,
        Voice.RegistrationChannel.FCM,
        fcmToken,
        TokenRegistrationListener(result, this),
    )

    /**
     * Mirrors registerToken, but its listener completes result once the token is removed.
     */
    private fun unregisterToken(accessToken: String, fcmToken: String, result: MethodChannel.Result) = Voice.unregister(
        accessToken,
        Voice.RegistrationChannel.FCM,
        fcmToken,
        TokenUnregistrationListener(result, this),
    )

    /**
     * The first context passed to getInstance is kept, and later calls ignore their argument.
     */
    companion object {
        private var instance: VoicePlugin? = null

        fun getInstance(applicationContext: Context): VoicePlugin {
            if (instance == null) {
                instance = VoicePlugin(applicationContext)
            }
            return instance!!
        }
    }

    fun setCallBack(callBack: () -> Unit) {
        this.callBack = callBack
    }

    // Renamed on the JVM so it does not clash with the property's nullable setter
    @JvmName("setTwilioManager1")
    fun setTwilioManager(twilioManager: ActiveCallController) {
        // Gives a non-null setter, since the property's own setter is private.
        this.twilioManager = twilioManager
    }

    /**
     * Stores the activity for "makeCall" and registers a self-managed phone account under the
     * app's handle and label. The outgoing and incoming permission checks query this account.
     */
    fun attachActivity(activity: Activity) {
        this.activity = activity

        val phoneAccount = PhoneAccount.Builder(
            PhoneAccountHelper.getPhoneAccountHandle(
                getTelecomManager(),
                this@VoicePlugin.context,
            ),
            PhoneAccountLabel.getLabel(this@VoicePlugin.context),
        ).setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
            .build()

        getTelecomManager().registerPhoneAccount(phoneAccount)
    }
}
