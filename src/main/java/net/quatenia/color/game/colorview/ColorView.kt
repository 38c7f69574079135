/*
 * Draws one palette color as a numbered circle with a pie-shaped ring showing
 * lvl.percentage(colorIndex), and selects that color when tapped if the index is valid. While the
 * view is attached it listens to lvl.updateListeners. Each update recomputes the paints from the
 * converted color and either sets the percentage directly the first time or animates it from the
 * last drawn value. Drawing reads only the paints and the percentage that update leaves behind.
 */
package net.quatenia.color.game.colorview

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import net.quatenia.color.R
import net.quatenia.color.common.model.Polygon
import net.quatenia.color.common.util.fullAlpha
import net.quatenia.color.game.DarkeningColorConverter
import net.quatenia.color.sound.Sounds
import unnamed.LevelData

class ColorView(
    context: Context,
    private val levelData: LevelData,
    private val colorIndex: Int
) : View(context) {
    private val lvl = levelData.lvl
    /**
     * Null until the first update, so the first value appears without animation and later changes
     * animate from the value shown.
     */
    private var percentage: Float? = null
    private val colorConverter = DarkeningColorConverter(context)

    init {
        setOnClickListener {
            Sounds.playColoring()
            if (lvl.validColorIndex(colorIndex)) {
                lvl.setCurrentColorIndex(colorIndex)
            }
        }
    }

    private val allStrokeWidth = 2f

    private val colorPaint = Paint().apply {
        isAntiAlias = true
    }

    private val lightColorPaint = Paint().apply {
        isAntiAlias = true
    }

    private val centerPaint = Paint().apply {
        isAntiAlias = true
    }

    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = allStrokeWidth
    }

    private val textPaint = Paint().apply {
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
        color = ContextCompat.getColor(context, R.color.number_color_primary)
    }

    override fun onDraw(canvas: Canvas) {
        // An invalid index draws nothing, and update still invalidates so the old drawing is
        // cleared.
        if (!lvl.validColorIndex(colorIndex)) {
            return
        }

        val radius = height / 2f
        val smallRadius = 0.7f * radius

        canvas.drawCircle(radius, radius, radius, lightColorPaint)

        val percentage = percentage
        // Layering order: a pale full disc, then the colored wedge for progress, then a paler
        // centre disc over it, which leaves the progress as a ring; the outlines go on top.
        drawArc(canvas, percentage ?: 1f, colorPaint)
        canvas.drawCircle(radius, radius, smallRadius, centerPaint)

        canvas.drawCircle(radius, radius, radius - (allStrokeWidth / 2f), strokePaint)
        canvas.drawCircle(radius, radius, smallRadius, strokePaint)

        // Font metrics are used instead of glyph bounds so every number shares the same vertical
        // placement, with the line box centred on the radius.
        val textHeight = textPaint.descent() - textPaint.ascent()
        canvas.drawText(
            (colorIndex + 1).toString(),
            radius,
            radius + (textHeight / 2f) - textPaint.descent(),
            textPaint
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Running update before registering prepares the paints and, on the first attach, sets the
        // percentage without animation.
        update()
        lvl.updateListeners.add(updateListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        lvl.updateListeners.remove(updateListener)
    }

    /**
     * Kept as a single lambda instance so that remove in onDetachedFromWindow finds the same
     * object that was added.
     */
    private val updateListener = { update() }

    private fun update() {
        if (!lvl.validColorIndex(colorIndex)) {
            invalidate()
            return
        }
        // One converted color drives four paints: the outline is 30% toward black at alpha 153,
        // and the ring background and centre are 70% and 80% toward the background color.
        val color = colorConverter.convertColor(lvl.colorAt(colorIndex)).fullAlpha()
        colorPaint.color = color
        strokePaint.color = ColorUtils.setAlphaComponent(
            ColorUtils.blendARGB(color, Color.BLACK, 0.3f), (0.6f * 255).toInt())
        lightColorPaint.color =
            ColorUtils.blendARGB(color, ContextCompat.getColor(context, R.color.background_color), 0.7f)
        centerPaint.color =
            ColorUtils.blendARGB(color, ContextCompat.getColor(context, R.color.background_color), 0.8f)

        if (percentage == null) {
            percentage = lvl.percentage(colorIndex)
        } else {
            // This branch already has a non-null value; the elvis operator is there only because a
            // mutable property cannot be smart-cast.
            animate(percentage ?: 0f, lvl.percentage(colorIndex))
        }

        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        textPaint.textSize = 0.4f * h
    }

    private fun drawArc(canvas: Canvas, percent: Float, paint: Paint) {
        // A start of 270° is twelve o'clock and a negative sweep runs counterclockwise, so 0.25
        // sweeps −90° to nine o'clock; useCenter makes the shape a wedge.
        canvas.drawArc(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(),
                270f, -percent * 360f, true, paint)
    }

    private fun animate(from: Float, to: Float): ValueAnimator {
        // Each update starts its own 600 ms decelerating animation, which writes percentage and
        // redraws on every frame.
        val animator = ValueAnimator.ofFloat(from, to)
        animator.duration = 600
        animator.interpolator = DecelerateInterpolator()
        animator.addUpdateListener { valueAnimator ->
            percentage = valueAnimator.animatedValue as Float
            invalidate()
        }
        animator.start()
        return animator
    }

    // Reveals every hidden polygon except the last one
    private fun forceAlmostComplete() {
        // With a single polygon, take(0) yields nothing, so nothing is revealed; each reveal is
        // stamped with levelData.uptimeNow().
        levelData.lvl.polygons.take(levelData.lvl.polygons.size - 1).filterNot(Polygon::visible).forEach { polygon ->
            levelData.lvl.revealPolygon(polygon, levelData.uptimeNow())
        }
    }

}
