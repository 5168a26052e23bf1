/*
 * Derives the display name and a tel: Uri for the caller of a Twilio CallInvite.
 */
package com.norvilin.twilio_voice.twilio_android

import android.net.Uri
import android.telephony.PhoneNumberUtils
import com.twilio.voice.CallInvite
import java.util.Locale

object CallerInfo {

  fun getCallerName(callInvite: CallInvite?): String? {
    val callerParameters = callInvite?.customParameters
    val callerName = if (callInvite != null && callerParameters != null) {
      callerParameters["subscriber_name"]
    } else null
    // The name is chosen in order: a non-blank subscriber_name custom parameter, then `from`
    // formatted for the default locale's country, then the raw `from` if formatting throws, and
    // finally "unknown" when there is no `from`.
    return if (callerName != null && callerName.trim().isNotEmpty()) {
      callerName
    }else if (callInvite?.from != null){
      try {
        // Format the phone number
        callInvite.from?.let {
          PhoneNumberUtils.formatNumber(it, Locale.getDefault().country)
        }
      }catch (exception:Exception){
        callInvite.from
      }
    }else {"unknown"}


  }

  // Get the Uri of the caller
  fun getCallerUri(callInvite: CallInvite?): Uri? {
    return Uri.parse("tel:${callInvite?.from}")
  }
}
