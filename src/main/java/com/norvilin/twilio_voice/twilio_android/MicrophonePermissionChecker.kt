/*
 * Reports whether the app may use the microphone. Below Android 14 it always returns true; from 14
 * on, FOREGROUND_SERVICE_MICROPHONE and RECORD_AUDIO must both be granted.
 */
package com.norvilin.twilio_voice.twilio_android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.PermissionChecker

object MicrophonePermissionChecker {

    fun hasMicrophonePermission(context: Context ) : Boolean{
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true
        }
        val permissions = arrayOf(
            Manifest.permission.FOREGROUND_SERVICE_MICROPHONE,
            Manifest.permission.RECORD_AUDIO
        )
        return permissions.all { permission ->
            PackageManager.PERMISSION_GRANTED == PermissionChecker.checkSelfPermission(context, permission)
        }
    }

}
