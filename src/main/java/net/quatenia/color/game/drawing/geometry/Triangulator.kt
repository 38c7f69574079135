package net.quatenia.color.game.drawing.geometry

import net.quatenia.color.common.model.Coord
import net.quatenia.color.common.util.isClockwise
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

/**
 * Ear clipping of a simple polygon, concave or not, in either winding. Returns (n - 2) triangles as
 * three indices into the path each.
 */
class Triangulator {
    fun computeTriangles(path: List<Coord>): IntArray {
        val indices = path.indices.toMutableList()
        // Convex corners of a clockwise path span a positive sign.
        if (!isClockwise(path, 0, path.size)) indices.reverse()

        val triangles = ArrayList<Int>()
        while (indices.size >= 3) {
            val ear = findEar(path, indices)
            triangles += indices[previous(ear, indices.size)]
            triangles += indices[ear]
            triangles += indices[(ear + 1) % indices.size]
            indices.removeAt(ear)
        }
        return triangles.toIntArray()
    }

    /**
     * A convex corner whose triangle holds no other corner. Collinear or degenerate paths may have
     * none; then a convex corner, or else the first, is clipped so the loop always ends.
     */
    private fun findEar(path: List<Coord>, indices: List<Int>): Int {
        val types = indices.indices.map { i ->
            computeSpannedAreaSign(corner(path, indices, previous(i, indices.size)), corner(path, indices, i),
                corner(path, indices, (i + 1) % indices.size))
        }
        return indices.indices.firstOrNull { types[it] == CONVEX && isEar(path, indices, types, it) }
            ?: types.indexOf(CONVEX).coerceAtLeast(0)
    }

    private fun isEar(path: List<Coord>, indices: List<Int>, types: List<Int>, i: Int): Boolean {
        val a = corner(path, indices, previous(i, indices.size))
        val b = corner(path, indices, i)
        val c = corner(path, indices, (i + 1) % indices.size)
        // Only corners that are not convex can lie inside an ear's triangle.
        return indices.indices.none { j ->
            val p = corner(path, indices, j)
            types[j] != CONVEX && p != a && p != b && p != c &&
                computeSpannedAreaSign(a, b, p) != CONCAVE &&
                computeSpannedAreaSign(b, c, p) != CONCAVE &&
                computeSpannedAreaSign(c, a, p) != CONCAVE
        }
    }

    private fun corner(path: List<Coord>, indices: List<Int>, i: Int) = path[indices[i]]

    private fun previous(i: Int, size: Int) = (i + size - 1) % size
}
