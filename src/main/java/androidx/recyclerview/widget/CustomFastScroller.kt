package androidx.recyclerview.widget

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable

/**
 * RecyclerView's own fast scroller, whose class is package-private; its constructor attaches it to
 * the given RecyclerView.
 */
internal class CustomFastScroller(
    recyclerView: RecyclerView,
    verticalThumbDrawable: StateListDrawable,
    verticalTrackDrawable: Drawable?,
    horizontalThumbDrawable: StateListDrawable,
    horizontalTrackDrawable: Drawable?,
    defaultWidth: Int,
    scrollbarMinimumRange: Int,
    margin: Int
) : FastScroller(
    recyclerView,
    verticalThumbDrawable,
    verticalTrackDrawable,
    horizontalThumbDrawable,
    horizontalTrackDrawable,
    defaultWidth,
    scrollbarMinimumRange,
    margin
)
