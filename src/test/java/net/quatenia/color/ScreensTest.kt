/*
 * Drives the level list, settings and start screens under Robolectric and checks what they show
 * and how their choices carry into the game screen. Each test reaches a screen from the start
 * screen by clicking a button and opening the intent that click yields. It calls idle between
 * steps so queued work finishes before the next assertion. Settings written in one step are read
 * by screens opened later in the same test.
 */
package net.quatenia.color

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.shape.MaterialShapeDrawable
import java.nio.IntBuffer
import net.quatenia.color.Driver.app
import net.quatenia.color.Driver.click
import net.quatenia.color.Driver.game
import net.quatenia.color.Driver.gl
import net.quatenia.color.Driver.idle
import net.quatenia.color.Driver.longPress
import net.quatenia.color.Driver.lvl
import net.quatenia.color.Driver.open
import net.quatenia.color.Driver.played
import net.quatenia.color.Driver.setting
import net.quatenia.color.Driver.sounds
import net.quatenia.color.Driver.start
import net.quatenia.color.common.util.argbToAbgr
import net.quatenia.color.data.Levels
import net.quatenia.color.data.sharedprefs.Progress
import net.quatenia.color.game.GameActivity
import net.quatenia.color.levellist.LevelListActivity
import net.quatenia.color.settings.SettingsActivity
import net.quatenia.color.util.isDarkMode
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @After
    fun close() = Driver.closeAll()

    @Test
    fun levelList() {
        // Both progress values are stored before the list opens, so the list reads them when it is
        // built.
        Progress.setCompleted(app, Levels.get("hat"))
        Progress.putNextLevel(app, Levels.get("dog"))
        val list = open(LevelListActivity::class.java, click(start().get(), R.id.levels)!!).get()
        idle()
        val recycler = list.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(132, recycler.adapter!!.itemCount)
        assertEquals("CustomFastScroller", recycler.getItemDecorationAt(0).javaClass.simpleName)
        val layout = recycler.layoutManager as LinearLayoutManager
        // The list opens scrolled so that row 13 is the first visible one, which leaves rows 1 and
        // 2 off screen. Without the scroll back to 0, findViewHolderForAdapterPosition could
        // return null for them and the !! in row would throw.
        assertEquals(13, layout.findFirstVisibleItemPosition())

        layout.scrollToPosition(0)
        idle()
        // fill takes layer 0 of the button's RippleDrawable, a MaterialShapeDrawable, and reads
        // its fill colour.
        fun row(position: Int) = recycler.findViewHolderForAdapterPosition(position)!!.itemView
        fun fill(position: Int) = ((row(position).findViewById<View>(R.id.button).background as RippleDrawable)
            .getDrawable(0) as MaterialShapeDrawable).fillColor!!.defaultColor
        // Position 2 is shown as "Level 3" and is the "hat" level marked completed above, while
        // position 1 keeps the standard colour.
        assertEquals("Level 3", row(2).findViewById<TextView>(R.id.top_text).text)
        assertEquals("Hat", row(2).findViewById<TextView>(R.id.bottom_text).text)
        assertEquals(list.getColor(R.color.level_completed), fill(2))
        assertEquals(list.getColor(R.color.level_standard), fill(1))

        // Of these two clicks exactly one starts an activity: the first read returns its intent,
        // with level id "lipstick", and the second read is null.
        row(1).findViewById<View>(R.id.button).performClick()
        row(2).findViewById<View>(R.id.button).performClick()
        assertEquals("lipstick", shadowOf(list).nextStartedActivity.getStringExtra("level_id"))
        assertNull(shadowOf(list).nextStartedActivity)
    }

    @Test
    fun settings() {
        val settings = open(SettingsActivity::class.java, click(start().get(), R.id.settings)!!).get()
        val boxes = listOf(R.id.interface_sounds, R.id.coloring_sounds, R.id.wrong_color_sounds, R.id.coloring_vibrations,
            R.id.wrong_color_vibrations, R.id.allow_boosters, R.id.change_color_on_long_press, R.id.animations, R.id.dark_theme)
        assertEquals(listOf(true, true, false, false, false, true, true, true, false),
            boxes.map { settings.findViewById<CheckBox>(it).isChecked })

        // Clearing first means the check below sees only the sound that clicking the box plays.
        sounds.clearPlayed()
        settings.findViewById<CheckBox>(R.id.wrong_color_sounds).performClick()
        assertTrue(played(R.raw.sound_wrong))
        assertTrue(open(SettingsActivity::class.java).get().findViewById<CheckBox>(R.id.wrong_color_sounds).isChecked)

        // the settings take effect in the game: no boosters, and a long press only taps
        setting(R.id.allow_boosters, false)
        setting(R.id.change_color_on_long_press, false)
        val game = game(click(start().get(), R.id.play)!!).get()
        assertEquals(View.GONE, game.findViewById<View>(R.id.helps_view).visibility)
        // After the long press, polygon 1 stays hidden and currentColorIndex stays 0, so the press
        // neither filled it nor switched colour.
        val other = lvl(game).polygons[1]
        longPress(game, other)
        assertFalse(other.visible)
        assertEquals(0, lvl(game).currentColorIndex)

        // without animations a finished picture gets no confetti and a tap replays nothing
        setting(R.id.animations, false)
        Driver.finish(game)
        idle(2500)
        // Equal revealedAtUptimeSeconds lists before and after the tap show that no polygon was
        // revealed again.
        val revealed = lvl(game).polygons.map { it.revealedAtUptimeSeconds }
        Driver.tap(game, lvl(game).polygons[2])
        assertEquals(revealed, lvl(game).polygons.map { it.revealedAtUptimeSeconds })
        assertEquals(0, game.findViewById<ViewGroup>(R.id.confetti_view).childCount)

        // With no vibrator reported, a settings screen opened afterwards hides the vibrations
        // header and both vibration boxes.
        shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).setHasVibrator(false)
        val quiet = open(SettingsActivity::class.java).get()
        for (id in listOf(R.id.vibrations_header, R.id.coloring_vibrations, R.id.wrong_color_vibrations))
            assertEquals(View.GONE, quiet.findViewById<View>(id).visibility)
    }

    @Test
    fun darkTheme() {
        val day = game(click(start().get(), R.id.play)!!).get()
        val dayBackground = day.getColor(R.color.background_color)
        setting(R.id.dark_theme, true)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        val screen = start().get()
        assertTrue(screen.isDarkMode)
        // The start screen's root, the play button's parent, has a ColorDrawable background
        // painted with the night background_color, which differs from the day value read earlier.
        assertEquals(screen.getColor(R.color.background_color), ((screen.findViewById<View>(R.id.play).parent as View).background as ColorDrawable).color)
        assertNotEquals(dayBackground, screen.getColor(R.color.background_color))

        val night = game(click(screen, R.id.play)!!).get()
        // Night lines are drawn in 0.3 grey with full alpha, compared with zero tolerance.
        assertArrayEquals(floatArrayOf(0.3F, 0.3F, 0.3F, 1.0F), gl(night).renderer.field<Any>("lines").field<FloatArray>("color"), 0f)
        fun firstColour(game: GameActivity) = gl(game).renderer.field<Any>("polygons").field<IntBuffer>("colorBuffer").get(0)
        // The day game's colour buffer starts with polygon 0's colour converted by argbToAbgr,
        // while the night game writes a different first value.
        assertEquals(lvl(night).polygons[0].color.argbToAbgr(), firstColour(day))
        assertNotEquals(firstColour(day), firstColour(night))
    }
}
