/*
 * Holds one colorable region, its outline path and fill color, plus the mutable label placement
 * and reveal state; the width and height methods give bounding-box extents from the path.
 */
package net.quatenia.color.common.model

import androidx.annotation.ColorInt

data class Polygon(
    val path: List<Coord>,
    @ColorInt val color: Int,
    var center: Coord = Coord(0f, 0f),
    var numberHeight: Float = 0f,

    var visible: Boolean = false,
    var revealedAtUptimeSeconds: Float = 0f,
    var revealedCenter: Coord = Coord(0f, 0f)
) {
    /**
     * Bounding-box extent along x; an empty path throws.
     */
    fun width(): Float { return path.map { it.x }.max() - path.map { it.x }.min() }
    fun height(): Float { return path.map { it.y }.max() - path.map { it.y }.min() }
}
