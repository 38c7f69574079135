/*
 * Tests of how level data is made and read. normalize fits a hand-built picture into the unit
 * square, and placeNumbers puts each colour number where its whole label fits inside its polygon.
 * lvlFromStream reads the gzipped binary layout that one test writes by hand. The digit map format
 * is round-tripped through storeMap and readMap, and FontMapFactory's drawn digits are checked
 * against the map shipped in the assets.
 */
package net.quatenia.color

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.util.zip.GZIPOutputStream
import net.quatenia.color.common.fontmap.CharRect
import net.quatenia.color.common.fontmap.readMap
import net.quatenia.color.common.fontmap.storeMap
import net.quatenia.color.common.model.Coord
import net.quatenia.color.common.model.Lvl
import net.quatenia.color.common.model.Polygon
import net.quatenia.color.common.model.normalize
import net.quatenia.color.common.model.placeNumbers
import net.quatenia.color.common.model.widthByHeight
import net.quatenia.color.common.util.hit
import net.quatenia.color.data.Levels
import net.quatenia.color.game.numbers.FontMapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import unnamed.lvlFromStream

@RunWith(RobolectricTestRunner::class)
class LevelMakingTest {
    /**
     * Pairs a flat list of x and y values into points; an odd count fails on the last pair.
     */
    private fun polygon(color: Int, vararg xy: Float) = Polygon(xy.toList().chunked(2).map { Coord(it[0], it[1]) }, color)

    /** A 2 x 1 picture: an L-shaped (concave) polygon and the rectangle in its notch. */
    private fun picture() = Lvl(listOf(
        polygon(0xffff0000.toInt(), 0f, 0f, 20f, 0f, 20f, 4f, 8f, 4f, 8f, 10f, 0f, 10f),
        polygon(0xff0000ff.toInt(), 8f, 4f, 20f, 4f, 20f, 10f, 8f, 10f),
    ))

    /**
     * The shipped digit map, read afresh on each call.
     */
    private fun map() = Driver.app.assets.open("numbers/numbers.map").use(::readMap)

    @Test
    fun normalizeAndPlaceNumbers() {
        val lvl = picture()
        // The 20 x 10 picture is scaled by 1/20, so x runs from 0 to 1; y spans 0.5 and is
        // centred, from 0.25 to 0.75.
        normalize(lvl)
        val points = lvl.polygons.flatMap { it.path }
        assertEquals(0f, points.minOf { it.x }, 1e-6f)
        assertEquals(1f, points.maxOf { it.x }, 1e-6f)
        assertEquals(0.25f, points.minOf { it.y }, 1e-6f)
        assertEquals(0.75f, points.maxOf { it.y }, 1e-6f)

        // The L shape is concave, so a label at the centre of its bounding box could fall into the
        // notch; all four label corners must hit the polygon.
        placeNumbers(lvl, map())
        for (p in lvl.polygons) {
            // The label width is its height times the number's width-to-height ratio from the map.
            val halfWidth = p.numberHeight * widthByHeight(lvl.numberOf(p.color), map()) / 2
            val half = p.numberHeight / 2
            assertTrue(p.numberHeight > 0.01f)
            for (dx in listOf(-halfWidth, halfWidth)) for (dy in listOf(-half, half))
                assertTrue(p.path.hit(p.center.x + dx, p.center.y + dy))
        }
    }

    @Test
    fun widthByHeightOfOneAndTwoDigits() {
        // Digit d gets a box 40 + d wide and 100 high.
        val map = ('0'..'9').associateWith { CharRect(0, 0, 40 + (it - '0'), 100) }
        assertEquals(0.47f, widthByHeight(7, map), 1e-6f)
        // For 12 the widths of 1 and 2, 41 and 42, with 10 more between them, are divided by the
        // height 100.
        assertEquals((41 + 10 + 42) / 100f, widthByHeight(12, map), 1e-6f)
    }

    @Test
    fun lvlFromStreamReadsWrittenLevel() {
        val lvl = picture().also { normalize(it); placeNumbers(it, map()) }
        val bytes = ByteArrayOutputStream().also { out ->
            DataOutputStream(GZIPOutputStream(out)).use { data ->
                data.writeInt(lvl.polygons.size)
                for (p in lvl.polygons) {
                    data.writeInt(p.color)
                    // write keeps only the low byte, so the point count is one byte; the points
                    // and the centre follow as float pairs, then the number height.
                    data.write(p.path.size)
                    for (c in p.path + p.center) { data.writeFloat(c.x); data.writeFloat(c.y) }
                    data.writeFloat(p.numberHeight)
                }
            }
        }.toByteArray()
        val read = lvlFromStream(ByteArrayInputStream(bytes))
        assertEquals(lvl.polygons, read.polygons)
        // The colour list, derived from the polygons, must match as well.
        assertEquals(lvl.colors, read.colors)

        // every level's asset loads, with its numbers inside the polygons
        for (level in Levels.all) {
            val asset = Driver.app.assets.open("lvl/${level.id}.lvl").use(::lvlFromStream)
            // The level id is the failure message; each asset needs at least three polygons and
            // every centre inside its own path.
            assertTrue(level.id, asset.polygons.size >= 3 && asset.polygons.all { it.path.hit(it.center) })
        }
    }

    @Test
    fun storeAndReadMap() {
        // The negative coordinate checks that signed values survive the round trip.
        val map = mapOf('0' to CharRect(1, 2, 3, 4), '9' to CharRect(-5, 6, 7, 8))
        val bytes = ByteArrayOutputStream().also { storeMap(it, map) }.toByteArray()
        assertEquals(map, readMap(ByteArrayInputStream(bytes)))
        val truncated = ByteArrayInputStream(bytes.copyOf(bytes.size - 1))
        // One byte short, readMap throws EOFException instead of returning part of the map.
        assertTrue(runCatching { readMap(truncated) }.exceptionOrNull() is EOFException)
    }

    /**
     * Native graphics mode makes the factory's bitmap hold real drawn pixels for getPixel.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun fontMapFactory() {
        val factory = FontMapFactory(Driver.app)
        val (bitmap, map) = factory.create()
        assertEquals(('0'..'9').toList(), map.keys.toList())
        // each digit's box holds ink, and the boxes do not overlap
        for ((_, r) in map) {
            assertTrue((r.left until r.right).any { x -> (r.top until r.bottom).any { y -> bitmap.getPixel(x, y) != 0 } })
            // Boxes are treated as half-open, so two that only touch along an edge do not count as
            // overlapping.
            assertTrue(map.values.none { it != r && it.left < r.right && r.left < it.right && it.top < r.bottom && r.top < it.bottom })
        }
        factory.store()
        // store writes numbers.map into filesDir with the same content that create returned.
        assertEquals(map, File(Driver.app.filesDir, "numbers.map").inputStream().use(::readMap))
        val (atlas, shipped) = factory.read()
        // The shipped atlas is 512 pixels wide, and its map matches the asset's when the four
        // coordinates of each box are compared.
        assertEquals(512, atlas.width)
        assertEquals(map().mapValues { (_, r) -> listOf(r.left, r.top, r.right, r.bottom) },
            shipped.mapValues { (_, r) -> listOf(r.left, r.top, r.right, r.bottom) })
    }
}
