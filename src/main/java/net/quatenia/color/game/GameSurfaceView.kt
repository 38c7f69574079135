/*
 * Hosts the OpenGL view of one level and turns touches into game actions and camera moves. Taps
 * and long presses are converted to world coordinates and matched to the nearest eligible polygon,
 * while scrolls and pinches change the renderer's center and scale directly. While the view is
 * attached, level changes reach it through a listener that refreshes the renderer. After
 * onCompleted, panning and zooming stop and taps only replay the animation.
 */
package net.quatenia.color.game

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.SurfaceHolder
import android.view.animation.AccelerateDecelerateInterpolator

import java.nio.IntBuffer
import java.util.concurrent.CompletableFuture

import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

import kotlinx.coroutines.future.await

import net.quatenia.color.common.model.Coord
import net.quatenia.color.common.model.Lvl
import net.quatenia.color.common.model.Polygon
import net.quatenia.color.common.util.distanceSq
import net.quatenia.color.common.util.interpolate
import net.quatenia.color.data.LevelMetadata
import net.quatenia.color.data.sharedprefs.Stars
import net.quatenia.color.log.Logger
import net.quatenia.color.settings.Settings
import net.quatenia.color.sound.Sounds

import unnamed.LevelData

class GameSurfaceView(
    context: Context,
    private val levelMetadata: LevelMetadata,
    val levelData: LevelData,
) : GLSurfaceView(context) {

    val renderer: GameRenderer
    /**
     * Kept as one lambda instance so the object added on attach is the same one removed on detach.
     */
    private val updateListener = { update() }
    private val lvl: Lvl = levelData.lvl
    private val gestureDetector: GestureDetector
    private val scaleDetector: ScaleGestureDetector
    /**
     * Set by onCompleted; afterwards scroll and scale gestures are refused and taps replay the
     * animation.
     */
    private var completed = false

    init {
        setEGLContextClientVersion(2)
        renderer = GameRenderer(context, levelData)
        setEGLConfigChooser(GameConfigChooser())
        setRenderer(renderer)

        gestureDetector = GestureDetector(context, MyGestureListener()).apply {
            setIsLongpressEnabled(Settings.get(Settings.CHANGE_COLOR_ON_LONG_PRESS, context))
            setOnDoubleTapListener(null)
        }

        scaleDetector = ScaleGestureDetector(context, MyScaleGestureListener()).apply {
            isQuickScaleEnabled = false
            isStylusScaleEnabled = false
        }
    }

    /**
     * Maps a touch in pixels to world coordinates around the renderer's center, dividing both axes
     * by the view width so the aspect ratio is kept; a touch at the view's middle maps to
     * renderer.center, and at scale 2 the right edge lies 0.25 to its right.
     */
    fun MotionEvent.toCoord() = Coord(
        renderer.center.x + (x / width - 0.5f) / renderer.scale,
        renderer.center.y + (y / height - 0.5f) * height / width / renderer.scale
    )

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every event goes to the scale detector first, but only the gesture detector's result is
        // returned.
        scaleDetector.onTouchEvent(event)
        return gestureDetector.onTouchEvent(event)
    }

    private fun onTap(tap: Coord) {
        // In explode mode the tap triggers the booster instead of coloring.
        if (levelData.nextExplodes) {
            explode(tap)
        } else {
            closest(tap, this::tapPredicate)?.let { p ->
                Sounds.playColoring()
                lvl.revealPolygon(p, levelData.uptimeNow(), tap)
            } ?: run {
                Sounds.playWrong()
            }
        }
    }

    private fun onLongPress(tap: Coord) {
        if (levelData.nextExplodes) {
            explode(tap)
        } else {
            // Picks a hidden polygon of a different color, or any hidden one when no color is
            // chosen, and switches to its color; with none near enough it falls back to a normal
            // tap.
            closest(tap, this::longPressPredicate)?.let { p ->
                Sounds.playColoring()
                lvl.setCurrentColor(p.color)
            } ?: run {
                onTap(tap)
            }
        }
    }

    private fun explode(tap: Coord) {
        // The flag is cleared before payment, so a failed purchase also leaves explode mode.
        levelData.nextExplodes = false
        if (Stars.payStars(context, Stars.EXPLODE_PRICE)) {
            lvl.helpExplode(levelData.uptimeNow(), tap)
            Logger.logForLevel(levelMetadata, "help_find")
            Sounds.playBooster()
        } else {
            lvl.onUpdate()
            Sounds.playBack()
        }
    }

    /**
     * Compares squared distances among polygons passing the predicate and takes one square root
     * for the winner; returns null when none pass or the winner is beyond closeEnough.
     */
    private fun closest(tap: Coord, predicate: (Polygon) -> Boolean): Polygon? {
        var closest: Pair<Polygon, Float>? = null
        lvl.polygons.forEach { p ->
            if (predicate(p)) {
                val distanceSq = p.distanceSq(tap)
                if (closest == null || distanceSq < closest!!.second) {
                    closest = p to distanceSq
                }
            }
        }
        return if (closest != null && closeEnough(sqrt(closest!!.second)))
            closest!!.first
        else
            null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        super.surfaceCreated(holder)
        setWillNotDraw(false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lvl.updateListeners.add(updateListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        lvl.updateListeners.remove(updateListener)
    }

    private fun update() {
        // Polygons are refreshed before the render request so the next frame uses the new state.
        renderer.refreshPolygons()
        requestRender()
    }

    fun onCompleted() {
        completed = true
        animateTo(GameViewConfig.levelEndScale, Coord(0.5f, GameViewConfig.levelEndY))
    }

    /**
     * Captures the start center and scale once; each animator frame sets both to the eased blend
     * toward the targets, so at fraction 0.5 the center sits halfway.
     */
    private fun animateTo(endScale: Float, endCenter: Coord, durationMs: Long = 1000) {
        val startCenter = renderer.center
        val startScale = renderer.scale
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            interpolator = AccelerateDecelerateInterpolator()
            duration = durationMs
            addUpdateListener { animation ->
                val fraction = animation.animatedFraction
                renderer.center = Coord(
                    interpolate(fraction, startCenter.x, endCenter.x),
                    interpolate(fraction, startCenter.y, endCenter.y)
                )
                renderer.scale = interpolate(fraction, startScale, endScale)
            }
        }
        animator.start()
    }

    private fun closeEnough(distance: Float): Boolean {
        // The hit radius is 0.03 world units at scale 1 and shrinks when zoomed in; at scale 2 a
        // polygon must lie within 0.015.
        return distance < 3 * 0.01f / renderer.scale
    }

    suspend fun snapshot(): Bitmap {
        return snapshotFuture().await()
    }

    // Pixels must be read on the GL thread, so the read is queued there
    private fun snapshotFuture(): CompletableFuture<Bitmap> {
        val future = CompletableFuture<Bitmap>()
        queueEvent {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val buffer = IntBuffer.wrap(IntArray(width * height)).apply { rewind() }
            GLES20.glReadPixels(
                0,
                0,
                width,
                height,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE,
                buffer
            )
            bitmap.copyPixelsFromBuffer(buffer)
            future.complete(bitmap)
        }
        return future
    }

    fun helpFind() {
        // Finds the first hidden polygon in the current color; does nothing when no color is set
        // or none remain hidden.
        lvl.polygons.firstOrNull { p -> !p.visible && (lvl.currentColor?.let { p.color == it } ?: false)}?.also { p ->
            val polygonScale = max(p.width(), p.height())
            val goalScale = 1 / polygonScale * 0.6f
            val scale = renderer.coerceScale(goalScale)
            animateTo(scale, p.center, 500)
            lvl.onUpdate()
        }
    }

    /**
     * Tap targets are hidden polygons of the current color; nothing qualifies while no color is
     * set.
     */
    private fun tapPredicate(p: Polygon) = !p.visible && lvl.currentColor?.let { p.color == it } ?: false
    private fun longPressPredicate(p: Polygon) = !p.visible && (lvl.currentColor?.let { p.color != it } ?: true)


    inner class MyGestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onDown(e: MotionEvent) = true

        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent?,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            if (completed) {
                return false
            }
            // Scroll distances are the previous minus the current finger position, so adding them
            // moves the center against the finger and the content follows it; dividing both by
            // width matches toCoord.
            renderer.center =
                Coord(
                    renderer.center.x + distanceX / width / renderer.scale,
                    renderer.center.y + distanceY / width / renderer.scale
                )
            requestRender()
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return if (completed) {
                // After completion a tap replays the reveal animation, but only when animations
                // are enabled.
                if (Settings.get(Settings.ANIMATIONS, context)) {
                    lvl.replayAnimation(levelData.uptimeNow())
                    Sounds.playColoring()
                }
                true
            } else {
                onTap(e.toCoord())
                true
            }
        }

        override fun onLongPress(e: MotionEvent) {
            this@GameSurfaceView.onLongPress(e.toCoord())
        }
    }

    inner class MyScaleGestureListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            return if (completed) {
                false
            } else {
                // The factor is raised to the power 1.8 so pinches zoom faster: a factor of 1.1
                // becomes about 1.19.
                renderer.scale *= (detector.scaleFactor.toDouble().pow(1.8)).toFloat()
                requestRender()
                true
            }
        }
    }
}
