/*
 * Builds the rotate-to-portrait overlay entirely in code: a vertical, centred LinearLayout holding
 * the image, title, separator and instruction in that order, exposed as layout for a caller to
 * place. The setters push colour and text straight into the child views.
 */
package com.ixrerex.sdk.face

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import com.ixrerex.iproov.R

/** The overlay that asks to turn the device to portrait: image, title, separator, instruction. */
class FaceLandscape(context: Context?) {
    private val image = ImageView(context).apply { setImageResource(R.drawable.ic_rotate) }
    private val title = TextView(context)
    private val separator = View(context)
    private val instruction = TextView(context)

    val layout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        addView(image)
        addView(title)
        // Full width; the height 4 is in pixels, not dp.
        addView(separator, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 4))
        addView(instruction)
    }

    /**
     * Delegates to the ImageView's own property, so reads and writes go straight to it.
     */
    var contentDescription: CharSequence? by image::contentDescription

    var imageColor = 0
        set(value) {
            field = value
            // Tints the rotate drawable that was set when the image was built.
            DrawableCompat.setTint(image.drawable, value)
        }

    var seperatorColor = 0
        set(value) {
            field = value
            separator.setBackgroundColor(value)
        }

    fun setTitle(text: CharSequence, color: Int) {
        title.text = text
        title.setTextColor(color)
    }

    fun setInstruction(text: CharSequence, color: Int) {
        instruction.text = text
        instruction.setTextColor(color)
    }
}
