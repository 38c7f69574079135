/*
 * Tests of the game rules with no screen open. They cover colour order and navigation on a small
 * Lvl, the explosion radius, the level list, and star payments and saved progress in shared
 * preferences. They also cover polygon geometry, triangulation and colour conversions. Most tests
 * build their own level of four 0.2 squares or use the L-shaped path, so every number below can be
 * traced by hand.
 */
package net.quatenia.color

import android.content.res.Configuration
import android.graphics.Color
import kotlin.math.abs
import net.quatenia.color.Driver.app
import net.quatenia.color.common.model.Coord
import net.quatenia.color.common.model.Lvl
import net.quatenia.color.common.model.Polygon
import net.quatenia.color.common.util.abgrToArgb
import net.quatenia.color.common.util.argbToAbgr
import net.quatenia.color.common.util.distanceSq
import net.quatenia.color.common.util.fullAlpha
import net.quatenia.color.common.util.hit
import net.quatenia.color.common.util.isClockwise
import net.quatenia.color.data.LevelMetadata
import net.quatenia.color.data.Levels
import net.quatenia.color.data.sharedprefs.LevelProgress
import net.quatenia.color.data.sharedprefs.Progress
import net.quatenia.color.data.sharedprefs.Stars
import net.quatenia.color.game.DarkeningColorConverter
import net.quatenia.color.game.drawing.geometry.Triangulator
import net.quatenia.color.util.isDarkMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Three opaque colours, far enough apart that colour order and counts are easy to trace.
     */
    private val a = 0xffaa0000.toInt()
    private val b = 0xff00aa00.toInt()
    private val c = 0xff0000aa.toInt()

    private fun path(vararg xy: Float) = xy.toList().chunked(2).map { Coord(it[0], it[1]) }

    /**
     * An axis-aligned square of side 0.2 with its corner at x, y.
     */
    private fun square(color: Int, x: Float, y: Float) = Polygon(path(x, y, x + .2f, y, x + .2f, y + .2f, x, y + .2f), color)

    /** Colours a, b, c in that order; a has two polygons. */
    private fun lvl() = Lvl(listOf(square(a, 0f, 0f), square(b, .3f, 0f), square(a, .6f, 0f), square(c, 0f, .5f)))

    /**
     * A 2 x 2 square without its top-right unit square, so (1,1) is its only reflex corner.
     */
    private val ell = path(0f, 0f, 2f, 0f, 2f, 1f, 1f, 1f, 1f, 2f, 0f, 2f)

    @Test
    fun colourNavigation() {
        val lvl = lvl()
        // Each colour is listed once, in order of first appearance.
        assertEquals(listOf(a, b, c), lvl.colors)
        assertEquals(0, lvl.currentColorIndex)
        // numberOf is the 1-based position in colors, and 0 for a colour that is not in the level.
        assertEquals(2, lvl.numberOf(b))
        assertEquals(0, lvl.numberOf(Color.WHITE))

        lvl.revealPolygon(lvl.polygons[1], 1000)
        // Searching forward from index 1 gives 2; searching backward gives 0.
        assertEquals(2, lvl.findNextColorIndex(1, true))
        assertEquals(0, lvl.findNextColorIndex(1, false))
        assertEquals(0f, lvl.percentage(1))
        lvl.revealPolygon(lvl.polygons[0], 1000)
        // One of a's two polygons is revealed: 1 / 2 = 0.5.
        assertEquals(0.5f, lvl.percentage(0))

        lvl.setCurrentColor(Color.WHITE)
        // A colour that is not in the level leaves the index at 0.
        assertEquals(0, lvl.currentColorIndex)
        lvl.setCurrentColorIndex(2)
        assertEquals(c, lvl.currentColor)
        // helpColor colours c's only polygon, polygons[3], then moves to index 0, where a still
        // has polygons[2] open.
        lvl.helpColor(2000)
        assertTrue(lvl.polygons[3].visible)
        assertFalse(lvl.polygons[2].visible)
        assertEquals(0, lvl.currentColorIndex)
        assertFalse(lvl.isCompleted)

        lvl.revealPolygon(lvl.polygons[2], 3000)
        assertTrue(lvl.isCompleted)
        // Once the level is complete there is no current colour: the index is -1, the colour null,
        // and findFirstColor gives -1.
        assertEquals(-1, lvl.currentColorIndex)
        assertNull(lvl.currentColor)
        assertEquals(-1, lvl.findFirstColor())
    }

    @Test
    fun explodeRadius() {
        val lvl = lvl()
        // b's edge is 0.15 away, the other a and c are 0.45 and 0.4 away
        lvl.helpExplode(1000, Coord(.15f, .1f))
        // The radius therefore lies between 0.15 and 0.4; polygons[0] holds the point itself.
        assertEquals(listOf(true, true, false, false), lvl.polygons.map { it.visible })
    }

    @Test
    fun levels() {
        // There are 132 levels numbered 1 to 132 in order, with distinct ids.
        assertEquals((1..132).toList(), Levels.all.map { it.num })
        assertEquals(132, Levels.all.map { it.id }.toSet().size)
        // An unknown id falls back to the first level.
        assertEquals(Levels.firstLevel(), Levels.get("no such level"))
        assertEquals("lipstick", Levels.next(Levels.get("watermelon"))!!.id)
        assertNull(Levels.next(Levels.get("flower")))
        // A level with an unknown id is followed by level 2, the one after the first, whatever num
        // it carries.
        assertEquals(2, Levels.next(LevelMetadata(70, "no such level", "?"))!!.num)
    }

    @Test
    fun starsAndProgress() {
        assertEquals(20, Stars.getStars(app))
        assertFalse(Stars.payStars(app, 21))
        assertEquals(20, Stars.getStars(app))
        assertTrue(Stars.payStars(app, Stars.COLOR_PRICE))
        Stars.addStarsForLevel(app)
        // 20 - COLOR_PRICE + the level reward gives 18, while the lifetime count grows by the
        // reward alone.
        assertEquals(18, Stars.getStars(app))
        assertEquals(3, Stars.getLifetimeStars(app))
        // canPurchase is false for 19 while 18 stars are held.
        assertFalse(Stars.canPurchase(app, 19))

        val level = Levels.get("hat")
        Progress.putNextLevel(app, level)
        // null resets the next level to the first.
        Progress.putNextLevel(app, null)
        assertEquals(Levels.firstLevel(), Progress.getNextLevel(app))

        val played = lvl()
        played.revealPolygon(played.polygons[0], 1)
        played.revealPolygon(played.polygons[2], 1)
        LevelProgress.putProgress(app, level, played)
        // Coloured polygons are stored as their indices, separated by commas.
        assertEquals("0,2", app.getSharedPreferences("level_progress_hat", 0).getString("visible_list", null))
        val resumed = lvl().also { LevelProgress.pullProgress(app, level, it) }
        assertEquals(listOf(true, false, true, false), resumed.polygons.map { it.visible })

        // an index past the end, as from an older picture, is skipped
        app.getSharedPreferences("level_progress_hat", 0).edit().putString("visible_list", "1,9").commit()
        assertEquals(listOf(false, true, false, false), lvl().also { LevelProgress.pullProgress(app, level, it) }.polygons.map { it.visible })

        LevelProgress.clearProgress(app, level)
        Progress.setCompleted(app, level)
        // A completed level loads fully coloured unless forceRepeat is set, which loads it blank.
        assertTrue(lvl().also { LevelProgress.pullProgress(app, level, it) }.isCompleted)
        assertTrue(lvl().also { LevelProgress.pullProgress(app, level, it, forceRepeat = true) }.polygons.none { it.visible })
    }

    @Test
    fun geometry() {
        // A point in the notch of the L is outside, as is one to the right of the L.
        assertTrue(ell.hit(.5f, 1.5f))
        assertFalse(ell.hit(1.5f, 1.5f))
        assertFalse(ell.hit(3f, .5f))

        val square = square(a, 0f, 0f)
        assertEquals(0f, square.distanceSq(Coord(.1f, .1f)))
        // The point is 0.3 above the top edge at y 0.2, so the squared distance is 0.3² = 0.09.
        assertEquals(.09f, square.distanceSq(Coord(.1f, .5f)), 1e-6f)
        // nearest to the edge that closes the path
        assertEquals(.01f, square.distanceSq(Coord(-.1f, .1f)), 1e-6f)

        // Reversing the path flips the result; a two-point range encloses no area and is not
        // clockwise.
        assertFalse(isClockwise(ell, 0, ell.size))
        assertTrue(isClockwise(ell.reversed(), 0, ell.size))
        assertFalse(isClockwise(ell, 0, 2))
    }

    private fun area(path: List<Coord>) = abs(path.indices.sumOf { i ->
        val p = path[i]
        // The modulo joins the last point back to the first; the sum is the shoelace formula,
        // halved.
        val q = path[(i + 1) % path.size]
        (p.x * q.y - q.x * p.y).toDouble()
    } / 2)

    @Test
    fun triangulator() {
        // A 2 x 2 square with a midpoint on every side, so some triangles may be flat.
        val collinear = path(0f, 0f, 1f, 0f, 2f, 0f, 2f, 1f, 2f, 2f, 1f, 2f, 0f, 2f, 0f, 1f)
        // A dart whose corner at (1,1) is reflex.
        val arrow = path(0f, 0f, 2f, 1f, 0f, 2f, 1f, 1f)
        for (polygon in listOf(ell, ell.reversed(), collinear, arrow, arrow.reversed())) {
            // computeTriangles gives point indices, three per triangle, which are turned back into
            // points here.
            val triangles = Triangulator().computeTriangles(polygon).toList().chunked(3).map { t -> t.map { polygon[it] } }
            // A simple polygon of n points splits into n - 2 triangles.
            assertEquals(polygon.size - 2, triangles.size)
            // the triangles cover the polygon without overlap: their areas add up, and each lies inside
            assertEquals(area(polygon), triangles.sumOf { area(it) }, 1e-6)
            // Flat triangles are skipped, since their centroid lies on an edge, where hit may go
            // either way.
            for (t in triangles.filter { area(it) > 0 })
                assertTrue(polygon.hit(Coord(t.sumOf { it.x.toDouble() }.toFloat() / 3, t.sumOf { it.y.toDouble() }.toFloat() / 3)))
        }
    }

    @Test
    fun colours() {
        // Red and blue swap places and alpha becomes full: 0x80112233 becomes 0xff332211.
        assertEquals(0xff332211.toInt(), 0x80112233.toInt().argbToAbgr())
        assertEquals(0xff112233.toInt(), 0xff332211.toInt().abgrToArgb())
        assertEquals(0xff112233.toInt(), 0x00112233.fullAlpha())

        // In light mode white is unchanged.
        assertEquals(Color.WHITE, DarkeningColorConverter(app).convertColor(Color.WHITE))
        val night = app.createConfigurationContext(Configuration(app.resources.configuration).apply {
            // Only the night bits of a copied configuration are replaced with NIGHT_YES.
            uiMode = Configuration.UI_MODE_NIGHT_YES or (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv())
        })
        assertTrue(night.isDarkMode)
        val dark = DarkeningColorConverter(night)
        // In night mode the red of white comes out near 184, and the blue of 0x202020, 32, comes
        // out near 27, each within 1.
        assertEquals(184f, Color.red(dark.convertColor(Color.WHITE)).toFloat(), 1f)
        assertEquals(27f, Color.blue(dark.convertColor(0xff202020.toInt())).toFloat(), 1f)
    }
}
