/*
 * Runs once when the app process starts, loading sounds, applying the dark-mode setting and
 * initialising logging.
 */
package net.quatenia.color

import android.app.Application
import android.content.Context

import net.quatenia.color.log.Logger
import net.quatenia.color.sound.Sounds
import net.quatenia.color.util.refreshDarkMode

class ColorManiaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Sounds.load(this)
        refreshDarkMode(this)
        Logger.init(this)
    }
}
