/*
 * Builds the info screen: it sets the app-bar title, routes the back arrow to onBackPressed, and
 * wires three buttons (contact, rate, more games). Every button follows the same steps: it gets
 * its own background from buttonBackground, and when clicked it logs an event name, plays the
 * neutral sound and hands its intent to tryStartActivity.
 */
package net.quatenia.color.info

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import net.quatenia.color.R
import net.quatenia.color.log.Logger
import net.quatenia.color.sound.Sounds
import net.quatenia.color.util.ColorManiaActivity
import net.quatenia.color.util.contactUsIntent
import net.quatenia.color.util.moreGamesIntent
import net.quatenia.color.util.rateIntent
import net.quatenia.color.util.tryStartActivity

import unnamed.buttonBackground

class InfoActivity : ColorManiaActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        findViewById<TextView>(R.id.app_bar_title).text = "Info"
        findViewById<ImageView>(R.id.app_bar_back_button).setOnClickListener {
            onBackPressed()
        }

        // buttonBackground(this) is called once for each button, so no background object is shared
        // between the three views. Each click handler logs before it launches, so the event is
        // recorded even if the launch does nothing.
        findViewById<FrameLayout>(R.id.contact_us).background = buttonBackground(this)
        findViewById<FrameLayout>(R.id.contact_us).setOnClickListener {
            Logger.log("info_contact_us")
            Sounds.playNeutral()
            tryStartActivity(contactUsIntent())
        }

        findViewById<FrameLayout>(R.id.rate).background = buttonBackground(this)
        findViewById<FrameLayout>(R.id.rate).setOnClickListener {
            Logger.log("info_rate")
            Sounds.playNeutral()
            tryStartActivity(rateIntent())
        }

        findViewById<FrameLayout>(R.id.more_games).background = buttonBackground(this)
        findViewById<FrameLayout>(R.id.more_games).setOnClickListener {
            Logger.log("info_more_games")
            Sounds.playNeutral()
            tryStartActivity(moreGamesIntent())
        }
    }
}
