/*
 * Draws a round arrow button whose glyph points forward or back; a tap plays the coloring sound
 * and sets the level's current color index to one found by searching from ten places ahead or
 * behind. When that search gives no index past the current one in the arrow's direction, the
 * button jumps to the last or first color instead.
 */
package net.quatenia.color.game.colorview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import net.quatenia.color.R
import net.quatenia.color.common.model.Lvl
import net.quatenia.color.sound.Sounds

class ArrowView(context: Context, private val lvl: Lvl, private val forward: Boolean) : View(context) {
    private val bounds = Rect()

    init {
        setOnClickListener {
            Sounds.playColoring()
            lvl.setCurrentColorIndex(getNextColorIndex())
        }
    }

    /**
     * A result must lie strictly beyond the current index in the arrow's direction, or the
     * fallback is used. For example, with current index 5 going forward, the search starts at 15,
     * and a result of 3 is rejected in favour of findLastColor().
     */
    private fun getNextColorIndex() = if (forward) {
        lvl.findNextColorIndex(lvl.currentColorIndex + 10, forward).takeIf { nextIx ->
            nextIx > lvl.currentColorIndex
        } ?: lvl.findLastColor()
    } else {
        lvl.findNextColorIndex(lvl.currentColorIndex - 10, forward).takeIf { nextIx ->
            nextIx < lvl.currentColorIndex
        } ?: lvl.findFirstColor()
    }

    private val allStrokeWidth = 2f

    private val backgroundPaint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(context, R.color.color_arrow_background)
    }

    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = allStrokeWidth
        color = ContextCompat.getColor(context, R.color.color_arrow_stroke)
    }

    private val textPaint = Paint().apply {
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
        color = ContextCompat.getColor(context, R.color.color_arrow_text)
    }

    override fun onDraw(canvas: Canvas) {
        // The radius comes from the height alone, so the circle fills the view only when it is
        // square, as ColorsView lays it out.
        val radius = height / 2f

        canvas.drawCircle(radius, radius, radius, backgroundPaint)
        // The stroke is centred on its path, so shrinking the radius by half its width keeps the
        // 2px outline inside the view.
        canvas.drawCircle(radius, radius, radius - (allStrokeWidth / 2f), strokePaint)

        val text = if (forward) "\u00bb" else "\u00ab"

        textPaint.getTextBounds(text, 0, 1, bounds)
        // The text bounds are measured from the baseline, so adding half their height and
        // subtracting their bottom puts the glyph's middle at the circle's centre.
        canvas.drawText(text, radius, radius + (bounds.height() / 2f) - bounds.bottom, textPaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The text size is set here because the height is only known once the view has a size.
        textPaint.textSize = 0.8f * h
    }
}
