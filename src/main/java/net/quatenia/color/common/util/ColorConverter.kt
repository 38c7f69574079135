/*
 * Declares a single method that maps one packed color int to another.
 */
package net.quatenia.color.common.util

import androidx.annotation.ColorInt

interface ColorConverter {
    @ColorInt fun convertColor(@ColorInt color: Int): Int
}
