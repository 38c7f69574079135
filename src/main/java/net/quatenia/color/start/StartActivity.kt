/*
 * Home screen: it applies the app theme, records the open through Actions.markOpen, gives four
 * main buttons their background, and wires seven buttons that each log an event, play the neutral
 * sound, then open a screen or an outside app. The play button starts GameActivity on the next
 * level from Progress and disables itself until the screen resumes, so quick repeated taps cannot
 * stack several game screens.
 */
package net.quatenia.color.start

import android.content.Intent
import android.os.Bundle

import kotlinx.android.synthetic.main.activity_start.*

import net.quatenia.color.R
import net.quatenia.color.data.sharedprefs.Actions
import net.quatenia.color.data.sharedprefs.Progress
import net.quatenia.color.game.GameActivity
import net.quatenia.color.info.InfoActivity
import net.quatenia.color.levellist.LevelListActivity
import net.quatenia.color.log.Logger
import net.quatenia.color.settings.SettingsActivity
import net.quatenia.color.sound.Sounds
import net.quatenia.color.util.ColorManiaActivity
import net.quatenia.color.util.contactUsIntent
import net.quatenia.color.util.moreGamesIntent
import net.quatenia.color.util.putLevelId
import net.quatenia.color.util.shareIntent
import net.quatenia.color.util.tryStartActivity

import unnamed.buttonBackground

class StartActivity : ColorManiaActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so the layout inflates with
        // AppTheme.
        setTheme(R.style.AppTheme)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)

        Actions.markOpen(this)

        play.background = buttonBackground(this)
        play.setOnClickListener {
            Logger.log("play_button_click")
            Sounds.playNeutral()
            // The level id travels as the intent extra written by putLevelId.
            startActivity(
                Intent(this, GameActivity::class.java)
                    .putLevelId(Progress.getNextLevel(this).id)
            )
            // Stays disabled while the game screen is shown; onResume turns it back on when the
            // user returns.
            it.isEnabled = false
        }

        levels.background = buttonBackground(this)
        levels.setOnClickListener {
            Logger.log("levels_button_click")
            Sounds.playNeutral()
            startActivity(Intent(this, LevelListActivity::class.java))
        }

        info.background = buttonBackground(this)
        info.setOnClickListener {
            Logger.log("info_button_click")
            Sounds.playNeutral()
            startActivity(Intent(this, InfoActivity::class.java))
        }

        settings.background = buttonBackground(this)
        settings.setOnClickListener {
            Logger.log("settings_button_click")
            Sounds.playNeutral()
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        contact_us.setOnClickListener {
            Logger.log("home_contact_us")
            Sounds.playNeutral()
            // tryStartActivity shows a toast instead of crashing when no app on the device can
            // handle the intent.
            tryStartActivity(contactUsIntent())
        }

        share.setOnClickListener {
            Logger.log("home_share")
            Sounds.playNeutral()
            tryStartActivity(shareIntent())
        }

        more_games.setOnClickListener {
            Logger.log("home_more_games")
            Sounds.playNeutral()
            tryStartActivity(moreGamesIntent())
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-enables the play button that its click handler disabled, so it works again after
        // returning here.
        play.isEnabled = true
    }
}
