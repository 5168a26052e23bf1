/*
 * The layout and view ids that ActionIcon and KeyboardView inflate and look up.
 */
package res

import com.norvilin.twilio_voice.R

object Layouts {
    val actionIcon = R.layout.action_icon
    val keyboardView = R.layout.keyboard_view
}

object Ids {
    val actionIconImage = R.id.action_icon_image
    val actionIconBackground = R.id.action_icon_background
    val keyboardInput = R.id.keyboard_input
    val keyboardKey1 = R.id.keyboard_key_1
    val keyboardKey2 = R.id.keyboard_key_2
    val keyboardKey3 = R.id.keyboard_key_3
    val keyboardKey4 = R.id.keyboard_key_4
    val keyboardKey5 = R.id.keyboard_key_5
    val keyboardKey6 = R.id.keyboard_key_6
    val keyboardKey7 = R.id.keyboard_key_7
    val keyboardKey8 = R.id.keyboard_key_8
    val keyboardKey9 = R.id.keyboard_key_9
    val keyboardKey10 = R.id.keyboard_key_10
    val keyboardKey11 = R.id.keyboard_key_11
    val keyboardKey12 = R.id.keyboard_key_12
}
