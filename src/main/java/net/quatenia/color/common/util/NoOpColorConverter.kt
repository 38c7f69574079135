/*
 * Identity ColorConverter: convertColor returns the given color unchanged.
 */
package net.quatenia.color.common.util

import androidx.annotation.ColorInt

class NoOpColorConverter : ColorConverter {
    @ColorInt override fun convertColor(color: Int): Int { return color }
}
