/*
 * Robolectric tests of the start and info screens and of the settings that change sounds and
 * vibrations, all driven through Driver. Driver opens activities from the launcher intent and
 * clicks views. It returns the intent an activity started without following it, so each test
 * checks intents, toasts and view state rather than the next screen. Analytics events are read
 * back from log lines under the tag FirebaseAnalytics. Each test starts with the shared sound
 * pool's record cleared and ends by destroying every activity it opened.
 */
package net.quatenia.color

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import net.quatenia.color.Driver.app
import net.quatenia.color.Driver.click
import net.quatenia.color.Driver.game
import net.quatenia.color.Driver.lvl
import net.quatenia.color.Driver.open
import net.quatenia.color.Driver.played
import net.quatenia.color.Driver.setting
import net.quatenia.color.Driver.sounds
import net.quatenia.color.Driver.start
import net.quatenia.color.Driver.tap
import net.quatenia.color.game.GameActivity
import net.quatenia.color.info.InfoActivity
import net.quatenia.color.levellist.LevelListActivity
import net.quatenia.color.start.StartActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @After
    fun close() = Driver.closeAll()

    /**
     * The sound pool is taken by reflection from the Sounds object, which outlives a single test,
     * so its record is cleared here and played() reflects only this test.
     */
    @Before
    fun quiet() = sounds.clearPlayed()

    /**
     * Messages are matched by prefix and substring, so the parameter order printed inside the
     * braces matters for the startsWith checks.
     */
    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    @Test
    fun startApp() {
        val screen = start().get()
        assertTrue(screen is StartActivity)
        val buttons = listOf(R.id.play, R.id.levels, R.id.info, R.id.settings, R.id.contact_us, R.id.share, R.id.more_games)
        // Labels are compared position by position with the ids above, so both lists must keep the
        // same order.
        assertEquals(listOf("Play", "Levels", "Info", "Settings", "Contact us", "Share", "More games"),
            buttons.map { screen.findViewById<TextView>(it).text.toString() })
        // MODE_NIGHT_NO is what refreshDarkMode sets while the stored dark theme setting is false.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        // The returned intent is only recorded, not launched, so just its target class is checked.
        assertEquals(LevelListActivity::class.java.name, click(screen, R.id.levels)!!.component!!.className)
        assertTrue(played(R.raw.sound_neutral))
        // The event carries extra parameters, here dark_theme=false and current_stars=20, the
        // starting star count.
        assertTrue(events().any { it.startsWith("event levels_button_click {}") && "dark_theme=false" in it && "current_stars=20" in it })
    }

    @Test
    fun playNextLevel() {
        val controller = start()
        val screen = controller.get()
        val intent = click(screen, R.id.play)!!
        assertEquals(GameActivity::class.java.name, intent.component!!.className)
        // After a click Play stays disabled until the screen is paused and resumed.
        assertFalse(screen.findViewById<TextView>(R.id.play).isEnabled)
        controller.pause().resume()
        assertTrue(screen.findViewById<TextView>(R.id.play).isEnabled)
        // game() opens the intent and waits until the GL surface has a width; the first level id
        // is watermelon.
        assertEquals("watermelon", game(intent).get().intent.getStringExtra("level_id"))
    }

    /** Without the store app a toast says so; once it is installed, the intent starts. */
    private fun storeOrToast(screen: Activity, id: Int) {
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // app shows its toast and click returns null.
        shadowOf(app).checkActivities(true)
        assertNull(click(screen, id))
        assertEquals("No app on device :(", ShadowToast.getTextOfLatestToast())
        // A store activity that handles VIEW intents for http and https in the default category
        // lets the same click resolve on the second try.
        val store = ComponentName("com.android.vending", "Store")
        shadowOf(app.packageManager).addActivityIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
            addDataScheme("http")
        })
        // The started intent is pinned to the store package.
        assertEquals("com.android.vending", click(screen, id)!!.`package`)
    }

    /**
     * Expects a chooser and returns the intent it wraps in EXTRA_INTENT; if either is missing, the
     * test fails.
     */
    private fun chooser(screen: Activity, id: Int) =
        click(screen, id)!!.also { assertEquals(Intent.ACTION_CHOOSER, it.action) }.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun info() {
        // Opened with the very intent the start screen built, not a fresh one.
        val info = open(InfoActivity::class.java, click(start().get(), R.id.info)!!).get()
        assertEquals(Intent.ACTION_SENDTO, chooser(info, R.id.contact_us).action)
        storeOrToast(info, R.id.rate)
        // Runs after storeOrToast has registered the store activity, so this intent resolves
        // without the toast.
        assertEquals("com.android.vending", click(info, R.id.more_games)!!.`package`)
        info.findViewById<View>(R.id.app_bar_back_button).performClick()
        assertTrue(info.isFinishing)
    }

    @Test
    fun startScreenExtras() {
        val screen = start().get()
        // On this screen Contact us wraps a mailto intent, while the info screen's wraps a SENDTO
        // action.
        assertEquals("mailto", chooser(screen, R.id.contact_us).data!!.scheme)
        assertEquals("text/plain", chooser(screen, R.id.share).type)
        storeOrToast(screen, R.id.more_games)
    }

    @Test
    fun analytics() {
        val game = game(click(start().get(), R.id.play)!!).get()
        assertTrue(events().any { it.startsWith("event game_start {level_id=watermelon, level_num=1}") })
        setting(R.id.animations, false)
        assertTrue(events().any { it.startsWith("event settings_change {setting=animations, value=false}") })
        assertTrue(lvl(game).polygons.isNotEmpty())
    }

    @Test
    fun soundsAndVibrations() {
        val screen = start().get()
        // With interface sounds off the Levels click is silent; clearPlayed first drops anything
        // played while the setting was changed.
        setting(R.id.interface_sounds, false)
        sounds.clearPlayed()
        click(screen, R.id.levels)
        assertFalse(played(R.raw.sound_neutral))

        // The shadow vibrator keeps the duration of the last vibration only, so each check sees
        // the most recent one.
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        setting(R.id.coloring_vibrations, true)
        // Ticking the coloring vibrations box itself gives a 20 ms vibration.
        assertEquals(20L, vibrator.milliseconds)
        val game = game(click(screen, R.id.play)!!).get()
        setting(R.id.coloring_sounds, false)
        setting(R.id.wrong_color_vibrations, true)
        // Ticking wrong color vibrations gives 200 ms, so the 20 ms checked after the tap comes
        // from colouring.
        assertEquals(200L, vibrator.milliseconds)
        sounds.clearPlayed()
        // polygons[0] has the starting colour, so the tap colours it, silently with coloring
        // sounds off.
        tap(game, lvl(game).polygons[0])
        assertTrue(lvl(game).polygons[0].visible)
        assertFalse(played(R.raw.sound_coloring))
        assertEquals(20L, vibrator.milliseconds)
    }
}
