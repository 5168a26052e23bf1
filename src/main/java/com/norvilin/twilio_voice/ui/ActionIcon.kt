/*
 * A FrameLayout that inflates the actionIcon layout into itself from every constructor and offers
 * setters for its two image children: the foreground icon, tinted from a color resource, and the
 * background image. Both setters look their child up by id on each call, which works because every
 * constructor has already inflated the layout.
 */
package com.norvilin.twilio_voice.ui

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.norvilin.twilio_voice.R

class ActionIcon : FrameLayout {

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
        View.inflate(context, R.layout.action_icon, this)
    }

    fun setIcon(iconResId: Int, colorResId: Int) {
        val imageView = findChildView<androidx.appcompat.widget.AppCompatImageView>(R.id.action_icon_image)
        imageView.setImageResource(iconResId)
        // The color resource is resolved once and wrapped as a single-state list, so the tint
        // stays the same in pressed or disabled states.
        imageView.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(context, colorResId)
        )
    }

    fun setBackground(resId: Int) {
        val bgView = findChildView<androidx.appcompat.widget.AppCompatImageView>(R.id.action_icon_background)
        bgView.setImageResource(resId)
    }
}
