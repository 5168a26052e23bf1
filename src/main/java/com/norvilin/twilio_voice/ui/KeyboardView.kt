/*
 * A FrameLayout dial pad that inflates keyboardView and sets itself as the click listener for all
 * twelve keys. On each number-key press it reports the key's text to the registered callback and
 * appends that text to the input field. Presses before setOnDigitClick is called only update the
 * field.
 */
package com.norvilin.twilio_voice.ui

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.norvilin.twilio_voice.R

class KeyboardView : FrameLayout, View.OnClickListener {

    private var digitDisplay: EditText? = null
    private var digitCallback: ((String) -> Unit)? = null

    constructor(context: Context) : super(context) {
        inflateLayout()
    }

    constructor(context: Context, attrs: android.util.AttributeSet?) : super(context, attrs) {
        inflateLayout()
    }

    constructor(context: Context, attrs: android.util.AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflateLayout()
    }

    private fun <T : View> findChildView(id: Int): T = super.findViewById(id)

    private fun inflateLayout() {
        View.inflate(context, R.layout.keyboard_view, this)
        bindKeys()
    }

    private fun bindKeys() {
        digitDisplay = findChildView<EditText>(R.id.keyboard_input)

        listOf(
            R.id.keyboard_key_1 to this,
            R.id.keyboard_key_2 to this,
            R.id.keyboard_key_3 to this,
            R.id.keyboard_key_4 to this,
            R.id.keyboard_key_5 to this,
            R.id.keyboard_key_6 to this,
            R.id.keyboard_key_7 to this,
            R.id.keyboard_key_8 to this,
            R.id.keyboard_key_9 to this,
            R.id.keyboard_key_10 to this,
            R.id.keyboard_key_11 to this,
            R.id.keyboard_key_12 to this,
        ).forEach { (id, listener) ->
            findChildView<View>(id).setOnClickListener(listener)
        }
    }

    override fun onClick(v: View) {
        // Only views tagged "number_button" act as digit keys; clicks on any of the twelve without
        // that tag do nothing. A tagged view must be a TextView, or the cast throws.
        if (v.tag != null && "number_button" == v.tag) {
            val keyView = v as TextView
            // The callback gets the key's label exactly as shown; for example, a key labelled 5
            // sends "5". The callback runs before the label is appended to the display.
            digitCallback?.invoke(keyView.text.toString())
            digitDisplay?.append(keyView.text)
        }
    }

    fun setOnDigitClick(callBack: (String) -> Unit) {
        digitCallback = callBack
    }
}
