/*
 * Linear helpers for blending, drawing random values in a range, and remapping between ranges.
 */
package net.quatenia.color.common.util

import kotlin.random.Random

fun interpolate(v: Float, start: Float, end: Float): Float {
    return start + v * (end - start)
}

fun Random.nextFloat(from: Float, to: Float): Float {
    val range = to - from
    return from + (this.nextFloat() * range)
}

/**
 * For example, map(0, 10, 100, 200, 5) gives 150; values outside the input range extrapolate.
 */
fun map(inRangeStart: Float, inRangeEnd: Float, outRangeStart: Float, outRangeEnd: Float, value: Float): Float {
    return outRangeStart + (value - inRangeStart) * (outRangeEnd - outRangeStart) / (inRangeEnd - inRangeStart)
}
