package net.quatenia.color.game.drawing.geometry

import net.quatenia.color.common.model.Coord
import kotlin.math.sign

private const val CONCAVE = -1

private const val CONVEX = 1

/**
 * Twice the signed triangle area; zero when the points are collinear.
 */
fun computeSpannedAreaSign(c1: Coord, c2: Coord, c3: Coord): Int {
    val area =
        (c1.x * (c3.y - c2.y) + c2.x * (c1.y - c3.y) + c3.x * (c2.y - c1.y))

    return sign(area).toInt()
}
