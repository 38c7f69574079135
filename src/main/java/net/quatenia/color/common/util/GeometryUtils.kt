/*
 * Point-in-polygon, winding and distance tests on Coord lists. The distanceSq extension on Polygon
 * calls hit first, then falls back to the private per-edge squared-distance helpers.
 */
package net.quatenia.color.common.util

import kotlin.math.min
import net.quatenia.color.common.model.Coord
import net.quatenia.color.common.model.Polygon

fun List<Coord>.hit(coord: Coord): Boolean {
    return hit(coord.x, coord.y)
}

/**
 * Even-odd test: j trails i, so the closing edge is included, and c flips for each edge crossed by
 * a ray from (x, y) toward smaller x.
 */
fun List<Coord>.hit(x: Float, y: Float): Boolean {
    var j = lastIndex
    var c = false

    for (i in indices) {
        // Here the half-open y test counts a shared vertex once and skips horizontal edges, so the
        // division below never divides by zero.
        if (this[i].y < y && this[j].y >= y || this[j].y < y && this[i].y >= y) {
            if (this[i].x + (y - this[i].y) / (this[j].y - this[i].y) * (this[j].x - this[i].x) < x) {
                c = !c
            }
        }
        j = i
    }

    return c
}

/**
 * This is a shoelace sum over points offset to offset + count - 1, wrapping to close; a negative
 * total returns true.
 */
fun isClockwise(polygon: List<Coord>, offset: Int, count: Int): Boolean {
    if (count <= 2) {
        return false
    }

    var sum = 0f
    var p1: Coord = polygon[offset + count - 1]
    for (i in offset..(offset + count - 1)) {
        val p2: Coord = polygon[i]
        sum += p1.x * p2.y - p2.x * p1.y
        p1 = p2
    }

    return sum < 0f
}

/**
 * Zero inside, otherwise squared distance to the nearest edge, the closing one included;
 * comparing squares avoids sqrt.
 */
fun Polygon.distanceSq(tap: Coord): Float {
    if (path.hit(tap.x, tap.y)) {
        return 0f
    }

    var dist = Float.MAX_VALUE
    path.indices.forEach { i ->
        dist = min(dist, distanceSq(tap, path[i], path[(i + 1) % path.size]))
    }

    return dist
}

private fun squared(x: Float): Float { return x * x }

// Squared distance from point p to the segment l1-l2.
private fun distanceSq(p: Coord, l1: Coord, l2: Coord): Float {
    val lengthSq = distanceSq(l1, l2)

    if (lengthSq == 0f) {
        return distanceSq(p, l1)
    }

    var t = ((p.x - l1.x) * (l2.x - l1.x) +
            (p.y - l1.y) * (l2.y - l1.y)) / lengthSq
    // Clamping to the segment's ends keeps the projection from landing past l1 or l2.
    t = t.coerceIn(0f, 1f)

    return distanceSq(
        p,
        Coord(
            x = l1.x + t * (l2.x - l1.x),
            y = l1.y + t * (l2.y - l1.y)
        )
    )
}

private fun distanceSq(a: Coord, b: Coord): Float {
    return squared(a.x - b.x) + squared(a.y - b.y)
}
