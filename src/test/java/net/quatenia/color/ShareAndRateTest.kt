/*
 * Checks the shared picture and the rate prompt after a level is finished. share clicks the share
 * button, polls until a chooser intent appears, and decodes the single PNG written under
 * shared_images in cacheDir. The prompt test moves stored times back with past, so the prompt's
 * minute thresholds pass without waiting. It then walks the dialog's two stages through their
 * buttons.
 */
package net.quatenia.color

import android.app.Dialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.TextView
import java.io.File
import net.quatenia.color.Driver.click
import net.quatenia.color.Driver.game
import net.quatenia.color.Driver.idle
import net.quatenia.color.Driver.play
import net.quatenia.color.Driver.setting
import net.quatenia.color.Driver.start
import net.quatenia.color.game.GameActivity
import net.quatenia.color.util.putLevelId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareAndRateTest {
    @After
    fun close() = Driver.closeAll()

    private fun finish(game: GameActivity) {
        Driver.finish(game)
        // The wait lets the completion run before sharing or opening another level.
        idle(2500)
    }

    /** Share, then wait for the GL thread's frame and the framed PNG. */
    private fun share(game: GameActivity): Pair<Uri, android.graphics.Bitmap> {
        game.findViewById<View>(R.id.share_button).performClick()
        var chooser: Intent? = null
        // Polls up to 1000 times: idle(50) advances the main looper, while the real sleep gives
        // the GL thread time. If nothing is started, chooser stays null and the !! below throws.
        for (i in 0 until 1000) {
            idle(50)
            Thread.sleep(10)
            chooser = shadowOf(game).nextStartedActivity ?: continue
            break
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("net.quatenia.color.fileprovider", uri.authority)
        // single() fails unless exactly one file was written.
        val file = File(game.cacheDir, "shared_images").listFiles()!!.single()
        assertEquals(file.name, uri.lastPathSegment)
        return uri to file.inputStream().use { BitmapFactory.decodeStream(it) }
    }

    /**
     * NATIVE graphics make decoded bitmaps hold real pixels, so getPixel reads what was drawn.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sharePicture() {
        val game = play().get()
        finish(game)
        val (_, light) = share(game)
        // The width is the crop, 0.8 of the surface width rounded, plus a quarter of the crop on
        // each side. A surface width of 1000 gives a crop of 800, a border of 200 and 1200 in all,
        // and pixel (2, 2) lies in that border.
        val crop = Math.round(Driver.gl(game).width * 0.8f)
        assertEquals(crop + 2 * Math.round(crop * 0.25f), light.width)
        assertEquals(Color.rgb(106, 76, 147), light.getPixel(2, 2))

        setting(R.id.dark_theme, true)
        val night = game(Intent(game, GameActivity::class.java).putLevelId("watermelon")).get()
        idle(2500)
        val (_, dark) = share(night)
        val grey = Color.red(dark.getPixel(2, 2))
        // In dark theme that border pixel is grey: its red channel lies in 160..175 and equals its
        // green channel.
        assertTrue(grey in 160..175 && Color.green(dark.getPixel(2, 2)) == grey)
    }

    /**
     * A dismissed dialog reads as null.
     */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun Dialog.press(id: Int) = findViewById<View>(id).performClick()

    private fun openLevel5() = game(Intent(Driver.app, GameActivity::class.java).putLevelId("stars"))

    /** Moves a stored time back, as if that much time had passed; the prompt reads the wall clock. */
    private fun past(file: String, key: String, minutes: Long) {
        val prefs = Driver.app.getSharedPreferences(file, 0)
        // A key not yet stored reads as 0 and is moved back from there.
        prefs.edit().putLong(key, prefs.getLong(key, 0) - minutes * 60_000).commit()
    }

    private fun minutesPass(minutes: Long) {
        past("actions", "last_open", minutes)
        past("actions", "last_win", minutes)
        past("rating", "last_ask", minutes)
    }

    @Test
    fun ratePrompt() {
        start()
        finish(play().get())
        openLevel5()
        assertNull(dialog())

        minutesPass(3)
        // Three minutes on, opening "hat" still shows nothing, while opening "stars" shows the
        // first stage.
        game(Intent(Driver.app, GameActivity::class.java).putLevelId("hat"))
        assertNull(dialog())
        openLevel5()
        assertEquals("Quick pause", dialog()!!.findViewById<TextView>(R.id.title).text)
        // The top button of the first stage leads to the second, and a bottom press closes the
        // dialog at either stage.
        dialog()!!.press(R.id.top_button)
        assertEquals("Help us!", dialog()!!.findViewById<TextView>(R.id.title).text)
        dialog()!!.press(R.id.bottom_button)
        assertNull(dialog())

        openLevel5()
        assertNull(dialog())
        // Reopening at once shows nothing, and 30 more minutes bring the prompt back.
        minutesPass(30)
        openLevel5()
        dialog()!!.press(R.id.bottom_button)
        assertNull(dialog())

        minutesPass(30)
        openLevel5()
        dialog()!!.press(R.id.top_button)
        // checkActivities(true) makes startActivity fail when no activity resolves the intent, so
        // the second top press ends in the no-store toast.
        shadowOf(Driver.app).checkActivities(true)
        dialog()!!.press(R.id.top_button)
        assertEquals("No Play Store on device :(", ShadowToast.getTextOfLatestToast())
        // After that press no prompt appears even 30 minutes later, and the start screen still
        // yields a play intent.
        minutesPass(30)
        openLevel5()
        assertNull(dialog())
        assertNotNull(click(start().get(), R.id.play))
    }
}
