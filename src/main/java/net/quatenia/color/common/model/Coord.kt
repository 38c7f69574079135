/*
 * Represents a mutable 2D vector whose operators return new copies. minus and div reuse plus and
 * times, so normalized on a zero vector yields NaN components.
 */
package net.quatenia.color.common.model

import kotlin.math.sqrt

data class Coord(var x: Float, var y: Float) {
    operator fun plus(c: Coord) = copy(x = x + c.x, y = y + c.y)
    operator fun minus(c: Coord) = plus(-c)
    operator fun unaryMinus() = copy(x = -x, y = -y)
    operator fun times(m: Float) = copy(x = x * m, y = y * m)
    operator fun div(d: Float) = times(1 / d)
    fun length(): Float {
        return sqrt(x * x + y * y)
    }

    fun normalized() = div(length())

    fun rotate90(): Coord = copy(x = -y, y = x)
}
