/*
 * The resource ids the in-call screen uses, under the names it uses them by.
 */
package voice.plugin

import com.norvilin.twilio_voice.R

object DrawableRes {
    val audio = R.drawable.audio
    val hold = R.drawable.hold
    val holdActive = R.drawable.hold_active
    val keypad = R.drawable.keypad
    val hangup = R.drawable.hangup
    val mute = R.drawable.mute
    val bluetooth = R.drawable.bluetooth
    val headset = R.drawable.headset
    val dangerBackground = R.drawable.danger_background
    val activeBackground = R.drawable.active_background
    val regularBackground = R.drawable.regular_background
}

object IconTint {
    val regular = R.color.icon_tint_regular
    val active = R.color.icon_tint_active
}

object AnimationRes {
    val slideInUp = R.anim.slide_in_up
    val slideOutDown = R.anim.slide_out_down
}

object StringRes {
    val audioDevice = R.string.audio_device
}
