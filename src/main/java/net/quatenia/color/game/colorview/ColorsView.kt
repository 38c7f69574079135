/*
 * Lays out a bottom strip with the current color large in the centre, the nearest neighbouring
 * colors that still hasColors small on either side, and an arrow at each edge. init must run
 * first: onLayout returns early until levelData is set, and update dereferences lvl and the arrows
 * with !!. On each level update the shown indices are recalculated inside a delayed transition, so
 * ColorViews leaving or entering slide with an overshoot and kept ones move to their new slots.
 * ColorViews are cached per index in viewMap and reused.
 */
package net.quatenia.color.game.colorview

import android.content.Context
import android.transition.ChangeBounds
import android.transition.Slide
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import net.quatenia.color.R
import net.quatenia.color.common.model.Lvl
import unnamed.LevelData

class ColorsView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : ViewGroup(context, attributeSet, defStyle) {
    /**
     * Both are set only by init; onLayout uses levelData as its readiness check.
     */
    var levelData: LevelData? = null
    var lvl: Lvl? = null
    private var backArrowView: ArrowView? = null
    private var forwardArrowView: ArrowView? = null

    /**
     * ChangeBounds moves views that stay, Slide animates added and removed ones, and a null
     * propagation makes them all start together without per-view delays.
     */
    private val transition = TransitionSet().apply {
        addTransition(ChangeBounds().setDuration(400).setInterpolator(
                OvershootInterpolator(1.5f)))
        addTransition(Slide().setInterpolator(OvershootInterpolator(1.5f)).setDuration(400).also {
            it.propagation = null
        })
    }

    private val largeSize = context.resources.getDimensionPixelSize(R.dimen.color_circle_large)
    private val smallSize = context.resources.getDimensionPixelSize(R.dimen.color_circle_small)
    private val arrowSize = context.resources.getDimensionPixelSize(R.dimen.color_circle_arrow)
    private val arrowPadding =
            context.resources.getDimensionPixelSize(R.dimen.color_circle_arrow_center_padding)
    private val bottomMargin =
            context.resources.getDimensionPixelOffset(R.dimen.color_circle_bottom_margin)

    /**
     * Reusing one ColorView per index lets ChangeBounds move an existing view instead of removing
     * it and adding a new one.
     */
    private val viewMap = mutableMapOf<Int, ColorView>()

    private val updateListener = { update() }

    fun init(level: LevelData) {
        this.levelData = level
        this.lvl = level.lvl
        // The arrows start invisible; update decides whether each one is shown.
        ArrowView(context, level.lvl, forward = false).apply {
            visibility = View.INVISIBLE
        }.also {
            backArrowView = it
        }
        ArrowView(context, level.lvl, forward = true).apply {
            visibility = View.INVISIBLE
        }.also {
            forwardArrowView = it
        }
        addView(backArrowView)
        addView(forwardArrowView)

        level.lvl.updateListeners.add(updateListener)
        update()
    }

    /**
     * Every slot is bottom-aligned at bottomMargin above the bottom, and the small views sit inset
     * by arrowSize + arrowPadding. For example, with width 1000 and largeSize 200, the centre view
     * spans 400 to 600.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (levelData == null) {
            return
        }
        // Layout left arrow
        backArrowView!!.layout(0, height - arrowSize - bottomMargin, arrowSize,
                height - bottomMargin)

        // Layout left ColorView
        var l = arrowSize + arrowPadding
        var t = height - smallSize - bottomMargin
        var r = arrowSize + arrowPadding + smallSize
        var b = height - bottomMargin
        viewFor(indices.left).layout(l, t, r, b)

        // Layout center ColorView
        l = (width - largeSize) / 2
        t = height - largeSize - bottomMargin
        r = largeSize + l
        b = height - bottomMargin
        viewFor(indices.center).layout(l, t, r, b)

        // Layout right ColorView
        l = width - arrowSize - arrowPadding - smallSize
        t = height - smallSize - bottomMargin
        r = width - arrowSize - arrowPadding
        b = height - bottomMargin
        viewFor(indices.right).layout(l, t, r, b)

        // Layout right arrow
        l = width - arrowSize
        t = height - arrowSize - bottomMargin
        r = width
        b = height - bottomMargin
        forwardArrowView!!.layout(l, t, r, b)
    }

    /**
     * These -1 values match the marker for a missing neighbour, so a -1 in the first calculated
     * indices counts as already present.
     */
    private var indices = Indices(-1, -1, -1)

    private fun update() {
        // The transition must begin before any child changes so the framework records the old
        // positions and animates toward the next layout.
        TransitionManager.beginDelayedTransition(this, transition)
        val oldIndices = indices
        indices = calculateIndices()
        // Set differences keep views that stay on screen: going from (2,3,5) to (3,5,6) removes 2
        // and adds 6, while 3 and 5 stay and are moved.
        if (childCount != 0) {
            // remove old child views
            (oldIndices.asSet() - indices.asSet()).forEach { index ->
                val childView = viewFor(index)
                removeView(childView)
            }
        }
        // add new views
        (indices.asSet() - oldIndices.asSet()).forEach { index ->
            val childView = viewFor(index)
            // A view still attached to a parent, such as one being animated out, would make
            // addView throw, so running transitions are ended first.
            if (childView.parent != null) {
                TransitionManager.endTransitions(this)
            }
            childView.apply {
                // This clears any translation left over from an earlier slide so the view lands
                // exactly in its laid-out slot.
                translationX = 0f
                translationY = 0f
            }
            addView(childView)
        }

        // Each arrow shows only when a search one step away returns an index strictly on that side
        // of the current one.
        val hasLeft = lvl!!.findNextColorIndex(lvl!!.currentColorIndex - 1, false) < lvl!!.currentColorIndex
        val hasRight = lvl!!.findNextColorIndex(lvl!!.currentColorIndex + 1, true) > lvl!!.currentColorIndex
        backArrowView!!.visibility = if (hasLeft) View.VISIBLE else View.INVISIBLE
        forwardArrowView!!.visibility = if (hasRight) View.VISIBLE else View.INVISIBLE
        // The new layout places views in their new slots, and the delayed transition animates them
        // there.
        requestLayout()
    }

    private fun viewFor(colorIndex: Int) = viewMap.getOrPut(colorIndex) {
        ColorView(context, levelData!!, colorIndex)
    }

    private fun calculateIndices(): Indices {
        val leftIndex = findLeftIndex()
        val centerIndex = lvl!!.currentColorIndex
        val rightIndex = findRightIndex()
        return Indices(leftIndex, centerIndex, rightIndex)
    }

    /**
     * This scans downward from current−1 to 0 for the first index that hasColors, or gives -1. For
     * example, with current index 4, index 3 failing and index 2 passing, the result is 2.
     */
    private fun findLeftIndex() = (lvl!!.currentColorIndex - 1 downTo 0).find(
            lvl!!::hasColors) ?: -1

    /**
     * This parses as (range find predicate) ?: -1, with colors.size excluded from the range.
     */
    private fun findRightIndex() = lvl!!.currentColorIndex + 1 until lvl!!.colors.size find lvl!!::hasColors ?: -1

    private infix fun IntRange.find(predicate: (Int) -> Boolean) = firstOrNull { predicate(it) }

    /**
     * asSet merges duplicates, so with no neighbour on either side both -1 values become a single
     * element.
     */
    private data class Indices(val left: Int, val center: Int, val right: Int) {
        fun asSet() = setOf(left, center, right)
    }
}
