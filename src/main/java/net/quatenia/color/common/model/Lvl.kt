/*
 * Tracks a colouring level: its polygons grouped by colour, how many of each colour are still
 * hidden, and which colour is selected. Revealing a polygon lowers its colour's count, moves the
 * selection to a colour that still has hidden polygons, and notifies listeners. Top-level helpers
 * rescale coordinates into the unit square and size each polygon's number label from digit glyph
 * rectangles.
 */
package net.quatenia.color.common.model

import kotlin.math.max
import kotlin.math.min

import net.quatenia.color.common.fontmap.CharRect
import net.quatenia.color.common.fontmap.SPACE_SIZE
import net.quatenia.color.common.util.NumberPlacer
import net.quatenia.color.common.util.distanceSq
import net.quatenia.color.common.util.map

class Lvl(val polygons: List<Polygon>) {
    /**
     * Distinct colours in first-seen order; numberOf shows a colour as its index plus one.
     */
    val colors = mutableListOf<Int>()
    private var currentColorIndexValue: Int = 0
    private val currentColorCounts = mutableListOf<Int>()
    /**
     * Snapshot of the starting counts, used as the denominator in percentage.
     */
    private val initColorCounts: List<Int>
    /**
     * The list is copied before iterating in onUpdate, so a listener may add or remove listeners.
     */
    val updateListeners = mutableListOf<() -> Unit>()
    val currentColorIndex get() = currentColorIndexValue

    init {
        fun findColors() {
            for (p in polygons) {
                if (!colors.contains(p.color)) {
                    colors += p.color
                }
            }
        }

        fun findColorCounts() {
            colors.indices.forEach { currentColorCounts.add(0) }

            for (p in polygons) {
                val index = colors.indexOf(p.color)
                currentColorCounts[index]++
            }
        }

        findColors()
        findColorCounts()

        initColorCounts = currentColorCounts.toList()

        // Counts exist by now, so the selection lands on index 0, or on -1 when there are no
        // polygons.
        updateColor()
    }

    fun validColorIndex(colorIndex: Int) = colorIndex in colors.indices

    /**
     * updateColor leaves the selection on a colour with hidden polygons or on -1, so this turns
     * true only once none remain.
     */
    val isCompleted get() = !hasColors(currentColorIndex)

    fun hasColors(colorIndex: Int) = validColorIndex(colorIndex) && (currentColorCounts[colorIndex] > 0)

    val currentColor get() = colors.getOrNull(currentColorIndex)

    fun colorAt(colorIndex: Int) = colors[colorIndex]

    fun revealPolygon(polygon: Polygon, uptimeMillis: Long, revealedCenter: Coord = polygon.center) {
        val colorIndex = colors.indexOf(polygon.color)
        currentColorCounts[colorIndex]--

        polygon.visible = true
        // Stored in seconds: 12500 ms becomes 12.5.
        polygon.revealedAtUptimeSeconds = uptimeMillis / 1000.0f
        polygon.revealedCenter = revealedCenter

        updateColor()
    }

    /**
     * Re-times all polygons in their earlier reveal order, spaced evenly over 3 seconds; with 60
     * polygons, each starts 0.05 s after the previous.
     */
    fun replayAnimation(startAtMillis: Long) {
        var runningTs = startAtMillis / 1000.0f
        val animationLength = 3.0f
        val stepTs = animationLength / polygons.size
        polygons.sortedBy { it.revealedAtUptimeSeconds }.forEach { polygon ->
            polygon.revealedAtUptimeSeconds = runningTs
            runningTs += stepTs
        }
        onUpdate()
    }

    fun setCurrentColorIndex(index: Int) {
        currentColorIndexValue = index
        updateColor()
    }

    fun setCurrentColor(color: Int) {
        val index = colors.indexOf(color)
        if (index >= 0) {
            setCurrentColorIndex(index)
        }
    }

    /**
     * The search begins at the current index itself, so the selection stays put while its colour
     * still has hidden polygons.
     */
    private fun updateColor(forward: Boolean = true) {
        currentColorIndexValue = findNextColorIndex(currentColorIndexValue, forward)
        onUpdate()
    }

    /**
     * Step 0 tests from itself; later steps wrap in the chosen direction, and adding colors.size
     * keeps the sum non-negative when stepping back. With 4 colours, from 1 backward checks 1, 0,
     * 3, 2. Returns -1 when no colour has hidden polygons.
     */
    fun findNextColorIndex(from: Int, forward: Boolean): Int {
        repeat(colors.size) { i ->
            val newPos = (from + colors.size + (if (forward) 1 else -1) * i) % colors.size
            if (hasColors(newPos)) return newPos
        }

        return -1
    }

    fun findFirstColor() = findNextColorIndex(0, true)

    fun findLastColor() = findNextColorIndex(colors.size - 1, false)

    fun onUpdate() {
        updateListeners.toList().forEach { it() }
    }

    /**
     * Gives the fraction still hidden: 3 of 12 left gives 0.25.
     */
    fun percentage(colorIndex: Int): Float = currentColorCounts[colorIndex].toFloat() / initColorCounts[colorIndex]

    /**
     * Yields 0 for an unknown colour, because indexOf returns -1.
     */
    fun numberOf(color: Int): Int = colors.indexOf(color) + 1

    /**
     * Reveals every hidden polygon of the selected colour 10 ms apart. Each reveal re-runs
     * updateColor, which moves the selection once the colour is exhausted.
     */
    fun helpColor(uptimeMillis: Long) {
        var time = uptimeMillis
        val color = currentColor
        for (p in polygons) {
            if (!p.visible) {
                if (color != null && p.color == color) {
                    revealPolygon(p, time)
                    time += 10
                }
            }
        }
    }

    fun helpExplode(uptimeMillis: Long, tap: Coord) {
        // Uses a squared radius of 0.04, which is 0.2 units, so squared distances compare without
        // square roots.
        val dist = 0.200 * 0.200
        var time = uptimeMillis
        val neighbours = polygons.filter {
            !it.visible
        }.map {
            it.distanceSq(tap) to it
        }.filter {
            it.first < dist
        }.sortedBy {
            it.first
        }
        // Spreads reveals over about a second, capped at 50 ms per step: 10 neighbours give 50 ms
        // and 40 give 25 ms. coerceAtLeast(1) avoids dividing by zero.
        val delay = (1000 / neighbours.size.coerceAtLeast(1)).coerceAtMost(50)
        neighbours.forEach { (_, polygon) ->
            revealPolygon(polygon, time)
            time += delay
        }
        onUpdate()
    }
}

// Scales all coordinates into the unit square, keeping the aspect ratio and centering the shorter side.
fun normalize(lvl: Lvl) {
    var minX = Float.MAX_VALUE
    var maxX = -Float.MAX_VALUE
    var minY = Float.MAX_VALUE
    var maxY = -Float.MAX_VALUE

    for (p in lvl.polygons) {
        for (c in p.path) {
            minX = min(minX, c.x)
            maxX = max(maxX, c.x)
            minY = min(minY, c.y)
            maxY = max(maxY, c.y)
        }
    }

    val target = 1.0f
    val width = maxX - minX
    val height = maxY - minY
    // With width 4 and height 2: gapX is 0 and newMaxX is capped at 1, while gapY is (1 - 0.5) / 2
    // = 0.25 and newMaxY is 0.75. So x fills 0..1 and y fills 0.25..0.75.
    val gapX = if (width > height) 0.0f else (target - width / height) / 2
    val gapY = if (height > width) 0.0f else (target - height / width) / 2
    val newMaxX = (width / height + gapX).coerceAtMost(target)
    val newMaxY = (height / width + gapY).coerceAtMost(target)
    fun Float.mapX(): Float = map(minX, maxX, gapX, newMaxX, this)
    fun Float.mapY(): Float = map(minY, maxY, gapY, newMaxY, this)

    for (p in lvl.polygons) {
        for (c in p.path) {
            c.x = c.x.mapX()
            c.y = c.y.mapY()
        }
    }
}

/**
 * Stores the centre and size that NumberPlacer returns for the polygon's path and the aspect ratio
 * of its colour number.
 */
fun placeNumbers(lvl: Lvl, map: Map<Char, CharRect>) {
    lvl.polygons.forEach { p ->
        val placer = NumberPlacer(p.path, widthByHeight(lvl.numberOf(p.color), map))
        val (center, fontSize) = placer.placeRect()
        p.center = center
        p.numberHeight = fontSize
    }
}

/**
 * For one digit, uses that glyph's rectangle. For two digits, adds both widths plus SPACE_SIZE and
 * takes the taller height. Glyphs 60x100 and 50x90 for 12 give (60 + 10 + 50) / 100 = 1.2.
 */
fun widthByHeight(number: Int, map: Map<Char, CharRect>): Float {
    val width: Float
    val height: Int

    // getValue throws when the map has no rectangle for that digit.
    fun getFor(digit: Int) = map.getValue(digit.toString().last())

    if (number < 10) {
        getFor(number).also {
            width = it.width().toFloat()
            height = it.height()
        }
    } else {
        getFor(number / 10).also { leftWithMeasure ->
            getFor(number % 10).also { rightWithMeasure ->
                width = (leftWithMeasure.width() + SPACE_SIZE + rightWithMeasure.width())
                height = leftWithMeasure.height().coerceAtLeast(rightWithMeasure.height())
            }
        }
    }

    return width / height
}
