package net.quatenia.color.common.util

import androidx.annotation.ColorInt

// Swaps the red and blue channels; the result always has full alpha.
@ColorInt fun Int.argbToAbgr(): Int {
    val r = this and 0x00ff0000 shr 16
    val g = this and 0x0000ff00
    val b = this and 0x000000ff shl 16

    return 0xff000000.toInt() or g or r or b
}

@ColorInt fun Int.fullAlpha(): Int {
    return this or 0xff000000.toInt()
}

/**
 * Swapping red and blue is self-inverse, so one conversion serves both directions.
 */
@ColorInt fun Int.abgrToArgb(): Int {
    return this.argbToAbgr()
}
