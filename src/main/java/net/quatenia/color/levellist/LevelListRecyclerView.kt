/*
 * A RecyclerView whose constructors all create a CustomFastScroller bound to this view, so the
 * scroller is configured whether the view is built in code or inflated from XML. The scroller is
 * given thumb and track drawables plus three sizes read from dimension resources. It is not
 * stored, so any effect comes from what its constructor does with the given recyclerView.
 */
package net.quatenia.color.levellist

import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.CustomFastScroller
import androidx.recyclerview.widget.RecyclerView

import net.quatenia.color.R

class LevelListRecyclerView : RecyclerView {

    constructor(context: Context) : super(context) {
        initCustomFastScroller()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initCustomFastScroller()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initCustomFastScroller()
    }

    private fun initCustomFastScroller() {
        // with(context.resources) makes getDimensionPixelSize and getDimensionPixelOffset below
        // resolve against the context's resources.
        with(context.resources) {
            // If fast_scroll_thumb is not a StateListDrawable, the casts throw ClassCastException.
            // getDimensionPixelSize rounds, and it returns at least one pixel for a non-zero
            // value. getDimensionPixelOffset truncates the margin.
            CustomFastScroller(
                recyclerView = this@LevelListRecyclerView,
                verticalThumbDrawable = ContextCompat.getDrawable(context, R.drawable.fast_scroll_thumb) as StateListDrawable,
                verticalTrackDrawable = ContextCompat.getDrawable(context, R.drawable.fast_scroll_track),
                horizontalThumbDrawable = ContextCompat.getDrawable(context, R.drawable.fast_scroll_thumb) as StateListDrawable,
                horizontalTrackDrawable = ContextCompat.getDrawable(context, R.drawable.fast_scroll_track),
                defaultWidth = getDimensionPixelSize(R.dimen.custom_fastscroll_thickness),
                scrollbarMinimumRange = getDimensionPixelSize(R.dimen.custom_fastscroll_minimum_range),
                margin = getDimensionPixelOffset(R.dimen.custom_fastscroll_margin)
            )
        }
    }
}
