/*
 * Finds where a label box with a fixed width-to-height ratio fits inside a path, and its height.
 * placeRect scores the vertex average first, then random points near it. tryPlace scores a point
 * by binary-searching box height. The box counts as fitting only when all four corners pass hit.
 */
package net.quatenia.color.common.util

import kotlin.random.Random
import net.quatenia.color.common.model.Coord

class NumberPlacer(
    private val path: List<Coord>,
    private val widthByHeight: Float
) {
    private val minHeight = 0.003f
    private val centerDistance = 0.3f
    private val randomTries = 100
    private val binarySteps = 15

    private val center = center()
    private val random = Random(center.hashCode())
    private val boundingSize = boundingSize()

    fun placeRect(): Pair<Coord, Float> {
        var place = center
        var height = tryPlace(path, place)
        // If a box taller than 0.05 fits at the center, it is accepted at once and scaled to 40%
        // for the label.
        if (height > 0.05) {
            return Pair(place, height * 0.4f)
        }

        repeat(randomTries) {
            val position = randomPointNearCenter()
            if (path.hit(position)) {
                val newHeight = tryPlace(path, position)
                if (newHeight > height) {
                    height = newHeight
                    place = position
                }
            }
        }
        height = height.coerceAtLeast(minHeight)
        // The height is floored at minHeight (0.003). Heights up to 0.004 keep 70% and larger ones
        // keep 50%; for example, 0.01 gives 0.005.
        return Pair(place, height * (if (height > 0.004) 0.5f else 0.7f))
    }

    /**
     * Offsets reach up to ±30% of the bounding width and height from the center.
     */
    private fun randomPointNearCenter(): Coord {
        return Coord(
            center.x + centerDistance * 2f * (random.nextFloat() - 0.5f) * boundingSize.x,
            center.y + centerDistance * 2f * (random.nextFloat() - 0.5f) * boundingSize.y
        )
    }

    /**
     * Searches between 0 and the bounding height. The 15 halvings leave a gap of
     * boundingSize.y/32768. It returns the last height that fit, or 0 if none did.
     */
    private fun tryPlace(list: List<Coord>, point: Coord): Float {
        var min = 0f
        var max = boundingSize.y

        repeat(binarySteps) {
            val v = (min + max) / 2
            val w = v * widthByHeight
            if (fits(list, point, w, v)) {
                min = v
            } else {
                max = v
            }
        }

        return min
    }

    private fun fits(list: List<Coord>, center: Coord, width: Float, height: Float): Boolean {
        return list.hit(center.x - (width / 2f), center.y - (height / 2f))
                && list.hit(center.x - (width / 2f), center.y + (height / 2f))
                && list.hit(center.x + (width / 2f), center.y - (height / 2f))
                && list.hit(center.x + (width / 2f), center.y + (height / 2f))
    }

    private fun center(): Coord {
        return Coord(
            path.map { it.x }.average().toFloat(),
            path.map { it.y }.average().toFloat()
        )
    }

    private fun boundingSize(): Coord {
        return Coord(
            path.map { it.x }.let {
                it.max() - it.min()
            },
            path.map { it.y }.let {
                it.max() - it.min()
            }
        )
    }
}
