/*
 * Robolectric tests of the game screen on its first level, watermelon, which has five polygons.
 * Taps are real touch events sent to the window at the point where a level coordinate shows.
 * Driver feeds the renderer its surface callbacks with a GL10 proxy whose methods do nothing, and
 * draws a frame only on layout changes. The tests follow stars as boosters spend them, the end of
 * a level, the repeat and next intents and resuming saved progress. They read renderer buffers and
 * drawable paints through reflection with field().
 */
package net.quatenia.color

import android.content.Intent
import android.graphics.Paint
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView
import java.nio.FloatBuffer
import kotlin.math.abs
import net.quatenia.color.Driver.click
import net.quatenia.color.Driver.finish
import net.quatenia.color.Driver.game
import net.quatenia.color.Driver.gl
import net.quatenia.color.Driver.idle
import net.quatenia.color.Driver.longPress
import net.quatenia.color.Driver.lvl
import net.quatenia.color.Driver.play
import net.quatenia.color.Driver.played
import net.quatenia.color.Driver.setting
import net.quatenia.color.Driver.sounds
import net.quatenia.color.Driver.stars
import net.quatenia.color.Driver.tap
import net.quatenia.color.Driver.touch
import net.quatenia.color.data.Levels
import net.quatenia.color.data.sharedprefs.Progress
import net.quatenia.color.data.sharedprefs.Stars
import net.quatenia.color.game.GameActivity
import net.quatenia.color.game.colorview.ArrowView
import net.quatenia.color.game.colorview.ColorView
import net.quatenia.color.game.colorview.ColorsView
import net.quatenia.color.game.helpview.HelpView
import net.quatenia.color.util.putLevelId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameTest {
    @After
    fun close() = Driver.closeAll()

    @Test
    fun colourLevel() {
        // Turned on before the game opens so the wrong tap below plays its sound.
        setting(R.id.wrong_color_sounds, true)
        val game = play().get()
        val lvl = lvl(game)
        // From the asserts below, polygons[0] has the starting colour and polygons[1] another.
        assertEquals(5, lvl.polygons.size)
        val first = lvl.polygons[0]
        val other = lvl.polygons[1]

        tap(game, other)
        assertFalse(other.visible)
        // A wrong-colour tap leaves the polygon uncoloured.
        assertTrue(played(R.raw.sound_wrong))

        tap(game, first)
        assertTrue(first.visible)
        assertTrue(played(R.raw.sound_coloring))

        // the colour bar: the right colour button, then the forward arrow's jump to the last colour
        val bar = game.findViewById<ColorsView>(R.id.colors_view)
        // Re-read on every call, since clicks change which buttons show; hidden buttons are left
        // out.
        fun children() = (0 until bar.childCount).map { bar.getChildAt(it) }.filter { it.visibility == View.VISIBLE }
        // The rightmost visible colour button selects index 1.
        children().filterIsInstance<ColorView>().maxByOrNull { it.left }!!.performClick()
        assertEquals(1, lvl.currentColorIndex)
        children().filterIsInstance<ArrowView>().maxByOrNull { it.left }!!.performClick()
        assertEquals(3, lvl.currentColorIndex)

        // A long press picks the polygon's colour without colouring it.
        longPress(game, other)
        assertEquals(other.color, lvl.currentColor)
        assertFalse(other.visible)
        // Colour 0 covers polygons[0] and polygons[4], both coloured by the colour booster in
        // boosters(), and one of the two is done: 1 / 2 = 0.5.
        assertEquals(0.5f, lvl.percentage(0))
        assertTrue(gl(game).isShown)
    }

    @Test
    fun boosters() {
        val game = play().get()
        val lvl = lvl(game)
        val data = gl(game).levelData
        fun view(id: Int) = game.findViewById<View>(id)
        assertEquals(VISIBLE, view(R.id.helps_view).visibility)
        view(R.id.help_closed).performClick()
        // idle lets the panel animation run before visibility is checked.
        idle(1000)
        assertEquals(VISIBLE, view(R.id.help_opened).visibility)

        view(R.id.help_find).performClick()
        idle(1000)
        // Find costs one star: 20 to 19.
        assertEquals(19, stars(game))
        // The renderer centres on polygons[0], the open polygon of the current colour.
        assertEquals(lvl.polygons[0].center, gl(game).renderer.center)
        assertTrue(played(R.raw.sound_booster))

        view(R.id.help_color).performClick()
        // The colour booster costs five stars, 19 to 14; it colours both polygons of colour 0 and
        // moves on to index 1.
        assertEquals(14, stars(game))
        assertTrue(lvl.polygons[0].visible && lvl.polygons[4].visible)
        assertEquals(1, lvl.currentColorIndex)

        view(R.id.help_explode).performClick()
        // Arming the explosion charges nothing yet; the next touch pays ten, 14 to 4, disarms it
        // and colours polygons near the touch, so 1 and 2 join 0 and 4 while 3 stays open.
        assertTrue(data.nextExplodes)
        assertEquals(14, stars(game))
        touch(game, lvl.polygons[1].center)
        assertFalse(data.nextExplodes)
        assertEquals(4, stars(game))
        assertEquals(listOf(true, true, true, false, true), lvl.polygons.map { it.visible })

        // four stars buy no colour and arm no explosion: refused with the back sound
        sounds.clearPlayed()
        view(R.id.help_color).performClick()
        view(R.id.help_explode).performClick()
        assertEquals(4, stars(game))
        // Four stars are below both prices, five and ten, so neither booster acts.
        assertFalse(data.nextExplodes || lvl.polygons[3].visible)
        assertTrue(played(R.raw.sound_wrong))
        val colour = view(R.id.help_color) as HelpView
        // The colour button's background paint turns to its disabled colour once the stars cannot
        // pay for it.
        assertEquals(colour.drawable.disabledColor, colour.drawable.field<Paint>("backgroundPaint").color)

        view(R.id.help_close).performClick()
        idle(1000)
        // The closed panel is hidden once its animation has run.
        assertEquals(INVISIBLE, view(R.id.help_opened).visibility)
    }

    @Test
    fun finishLevel() {
        val game = play().get()
        var confetti = false
        // The flag records any child added to the confetti container.
        game.findViewById<ViewGroup>(R.id.confetti_view).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) { confetti = true }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        finish(game)
        val level = Levels.get("watermelon")
        // Finishing adds three stars, 20 to 23, and three lifetime stars.
        assertEquals(23, stars(game))
        assertEquals(3, Stars.getLifetimeStars(game))
        assertTrue(Progress.isCompleted(game, level))
        assertEquals("lipstick", Progress.getNextLevel(game).id)
        // The level's saved per-polygon progress is cleared once it is completed.
        assertTrue(game.getSharedPreferences("level_progress_watermelon", 0).all.isEmpty())
        // The win sound follows the last tap after a delay, and the end screen a few seconds
        // later; each idle advances the main looper's clock by that amount.
        idle(400)
        assertTrue(played(R.raw.sound_win))
        idle(2500)
        for (id in listOf(R.id.end_stars, R.id.star3, R.id.repeat_button, R.id.share_button, R.id.next_level_button))
            assertEquals(VISIBLE, game.findViewById<View>(id).visibility)
        assertTrue(confetti)

        // a tap on the finished picture replays the reveal
        val lvl = lvl(game)
        val revealed = lvl.polygons.map { it.revealedAtUptimeSeconds }
        // The clock is advanced first so the replayed reveal times differ from the stored ones.
        idle(1000)
        tap(game, lvl.polygons[2])
        assertNotEquals(revealed, lvl.polygons.map { it.revealedAtUptimeSeconds })
    }

    @Test
    fun nextAndRepeat() {
        val game = play().get()
        finish(game)
        idle(2500)
        // Both buttons start intents carrying level_id; the repeat intent is kept and opened
        // below.
        val repeat = click(game, R.id.repeat_button)!!
        assertEquals("watermelon", repeat.getStringExtra("level_id"))
        val next = click(game, R.id.next_level_button)!!
        assertEquals("lipstick", next.getStringExtra("level_id"))
        // Choosing the next level finishes this screen.
        assertTrue(game.isFinishing)

        val repeated = game(repeat).get()
        // Unlike a plain intent for a completed level (see resumeLevel), the repeat intent gives
        // an uncoloured picture with the boosters back.
        assertTrue(lvl(repeated).polygons.none { it.visible })
        assertEquals(VISIBLE, repeated.findViewById<View>(R.id.helps_view).visibility)

        assertEquals(5, lvl(game(Intent(game, GameActivity::class.java).putLevelId("orchid ")).get()).polygons.size)
        // after the last level comes the first
        val last = game(Intent(game, GameActivity::class.java).putLevelId("flower")).get()
        // Levels.next returns null for flower, so this first-level name does not come from it.
        assertEquals("Watermelon", last.findViewById<TextView>(R.id.bottom_text).text)
    }

    @Test
    fun resumeLevel() {
        val controller = play()
        val lvl = lvl(controller.get())
        tap(controller.get(), lvl.polygons[0])
        // Destroying the screen keeps the tap: Play reopens watermelon with only polygons[0]
        // coloured.
        controller.pause().stop().destroy()

        val reopened = play().get()
        assertEquals(listOf(true, false, false, false, false), lvl(reopened).polygons.map { it.visible })
        finish(reopened)

        // A plain intent for a completed level opens it completed, and its end screen shows after
        // the wait.
        val finished = game(Intent(reopened, GameActivity::class.java).putLevelId("watermelon")).get()
        assertTrue(lvl(finished).isCompleted)
        idle(2500)
        assertEquals(VISIBLE, finished.findViewById<View>(R.id.next_level_button).visibility)
    }

    @Test
    fun renderer() {
        val game = play().get()
        val polygons = gl(game).renderer.field<Any>("polygons")
        val lvl = lvl(game)
        val vertices = polygons.field<Int>("vertexCount")
        // Each polygon of n points becomes n - 2 triangles of 3 vertices; a 4-point polygon gives
        // 2 triangles and 6 vertices.
        assertEquals(lvl.polygons.sumOf { it.path.size - 2 } * 3, vertices)
        // the triangles cover the unit square of the picture exactly
        val buffer = polygons.field<FloatBuffer>("positionBuffer")
        var area = 0f
        for (t in 0 until vertices / 3) {
            // The position buffer holds x and y per vertex, so six floats per triangle.
            val v = FloatArray(6) { buffer.get(t * 6 + it) }
            // Half the absolute cross product of two edges is the triangle's area; for (0,0),
            // (1,0), (0,1) it is |1*1 - 0*0| / 2 = 0.5.
            area += abs((v[2] - v[0]) * (v[5] - v[1]) - (v[4] - v[0]) * (v[3] - v[1])) / 2
        }
        assertEquals(1f, area, 1e-4f)
        // The line buffer holds six vertices per path point of every polygon.
        assertEquals(lvl.polygons.sumOf { it.path.size } * 6, gl(game).renderer.field<Any>("lines").field<Int>("vertexCount"))
        // a reveal reaches the time buffer on the next frame
        tap(game, lvl.polygons[0])
        // Driver draws only on layout changes, so a frame is drawn by hand to carry the reveal
        // into the buffer.
        Driver.drawFrame(game)
        val times = gl(game).renderer.field<Any>("polygons").field<FloatBuffer>("timeBuffer")
        // After the reveal the entry at 0 holds a positive time, while the entry at 12 stays
        // exactly 0.
        assertTrue(times.get(0) > 0f)
        assertEquals(0f, times.get(12), 0f)
    }
}
