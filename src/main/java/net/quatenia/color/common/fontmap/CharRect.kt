/*
 * Stores a rectangle whose width and height are absolute differences, so swapped edges still give
 * positive sizes.
 */
package net.quatenia.color.common.fontmap

import kotlin.math.abs

data class CharRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    fun width(): Int = abs(right - left)

    fun height(): Int = abs(top - bottom)
}
