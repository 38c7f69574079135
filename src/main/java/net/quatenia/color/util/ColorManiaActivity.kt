/*
 * Base for the app's screens: every resume re-applies immersive fullscreen and routes the volume
 * keys to the media stream, and back presses play the back sound after normal back handling.
 */
package net.quatenia.color.util

import android.media.AudioManager

import androidx.appcompat.app.AppCompatActivity

import net.quatenia.color.sound.Sounds

open class ColorManiaActivity : AppCompatActivity() {
    override fun onResume() {
        super.onResume()
        window.setImmersiveMode()
        volumeControlStream = AudioManager.STREAM_MUSIC
    }

    override fun onBackPressed() {
        super.onBackPressed()
        Sounds.playBack()
    }
}
