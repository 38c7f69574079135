/*
 * A round background that switches among three fill colors. HelpView sets a HelpDrawable as its
 * background; regular, selected and disabled hand one of its resource colors to changeColor, which
 * repaints only on an actual change. The drawable paints a filled disc, then a stroke ring over
 * its edge.
 */
package net.quatenia.color.game.helpview

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.core.content.ContextCompat.getColor

import net.quatenia.color.R

class HelpView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {

    val drawable = HelpDrawable(context)

    init {
        background = drawable
    }

    fun regular() {
        drawable.changeColor(drawable.regularColor)
    }

    fun selected() {
        drawable.changeColor(drawable.selectedColor)
    }

    fun disabled() {
        drawable.changeColor(drawable.disabledColor)
    }

    class HelpDrawable(context: Context) : Drawable() {

        val regularColor = getColor(context, R.color.color_help_background)

        val selectedColor = getColor(context, R.color.color_help_background_selected)

        val disabledColor = getColor(context, R.color.color_help_background_disabled)

        private val allStrokeWidth = 2f

        private val backgroundPaint = Paint().apply {
            isAntiAlias = true
            color = regularColor
        }

        private val strokePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = allStrokeWidth
            color = getColor(context, R.color.color_arrow_stroke)
        }

        /**
         * Center and radius come only from the bounds width, so a view taller than wide still gets
         * a circle sized by its width. With width 40, the center is (20, 20), the fill radius is
         * 20, and the stroke radius is 19, so the 2-pixel ring ends at the edge.
         */
        override fun draw(canvas: Canvas) = with(bounds) {
            canvas.drawCircle(
                    width().toFloat() / 2,
                    width().toFloat() / 2,
                    width().toFloat() / 2,
                    backgroundPaint)
            canvas.drawCircle(
                    width().toFloat() / 2,
                    width().toFloat() / 2,
                    width().toFloat() / 2 - allStrokeWidth / 2,
                    strokePaint)
        }

        fun changeColor(color: Int) {
            // Setting the same color again triggers no redraw.
            if (backgroundPaint.color != color) {
                backgroundPaint.color = color
                invalidateSelf()
            }
        }

        override fun setAlpha(alpha: Int) {}

        /**
         * The area outside the circle stays transparent.
         */
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

        override fun setColorFilter(colorFilter: ColorFilter?) {}
    }
}
