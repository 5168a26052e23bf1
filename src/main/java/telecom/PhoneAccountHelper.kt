/*
 * This app's self-managed phone account, and whether the device is already in a call.
 */
package telecom

import android.Manifest
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.norvilin.twilio_voice.twilio_android.HLCallConnectionService

object PhoneAccountHelper {
    /**
     * The same handle every time: HLCallConnectionService's component under the app's package name.
     */
    fun getPhoneAccountHandle(telecomManager: TelecomManager, context: Context): PhoneAccountHandle =
        PhoneAccountHandle(ComponentName(context, HLCallConnectionService::class.java), context.packageName)

    /**
     * Telecom answers only with READ_PHONE_STATE; without it no call is known.
     */
    @SuppressLint("MissingPermission")
    fun hasActiveCall(telecomManager: TelecomManager, context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
            telecomManager.isInCall
}
