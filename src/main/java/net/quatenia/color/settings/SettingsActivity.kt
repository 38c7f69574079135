/*
 * Builds the settings screen, where each checkbox is bound to one BooleanSetting. setUp shows the
 * stored value and sends later toggles to Settings.set, logging each one first. onCreate sets the
 * title and back button and wires the sound boxes. It then either wires the two vibration boxes or
 * hides them, with their header, when the device reports no vibrator. Last, it wires the booster,
 * long-press, animation and dark-theme boxes. Hidden vibration boxes get no listener, so their
 * stored values cannot change from this screen.
 */
package net.quatenia.color.settings

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import net.quatenia.color.R
import net.quatenia.color.log.Logger
import net.quatenia.color.settings.Settings.ALLOW_BOOSTERS
import net.quatenia.color.settings.Settings.ANIMATIONS
import net.quatenia.color.settings.Settings.BooleanSetting
import net.quatenia.color.settings.Settings.CHANGE_COLOR_ON_LONG_PRESS
import net.quatenia.color.settings.Settings.COLORING_SOUNDS
import net.quatenia.color.settings.Settings.COLORING_VIBRATIONS
import net.quatenia.color.settings.Settings.DARK_THEME
import net.quatenia.color.settings.Settings.INTERFACE_SOUNDS
import net.quatenia.color.settings.Settings.WRONG_COLOR_SOUNDS
import net.quatenia.color.settings.Settings.WRONG_COLOR_VIBRATIONS
import net.quatenia.color.settings.Settings.get
import net.quatenia.color.settings.Settings.set
import net.quatenia.color.sound.Vibrations
import net.quatenia.color.util.ColorManiaActivity

class SettingsActivity: ColorManiaActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val title = findViewById<TextView>(R.id.app_bar_title)
        title.text = "Settings"

        val backButton = findViewById<ImageView>(R.id.app_bar_back_button)
        // The back arrow reuses the deprecated onBackPressed path, hence the suppression.
        backButton.setOnClickListener {
            @Suppress("DEPRECATION")
            this.onBackPressed()
        }

        val interfaceSoundsBox = findViewById<CheckBox>(R.id.interface_sounds)
        setUp(interfaceSoundsBox, INTERFACE_SOUNDS)
        val coloringSoundsBox = findViewById<CheckBox>(R.id.coloring_sounds)
        setUp(coloringSoundsBox, COLORING_SOUNDS)
        val wrongColorSoundsBox = findViewById<CheckBox>(R.id.wrong_color_sounds)
        setUp(wrongColorSoundsBox, WRONG_COLOR_SOUNDS)

        // When hasVibrator is false, the header and both boxes use GONE, so they take no space in
        // the layout.
        if (Vibrations.hasVibrator(this)) {
            val coloringVibrationsBox = findViewById<CheckBox>(R.id.coloring_vibrations)
            setUp(coloringVibrationsBox, COLORING_VIBRATIONS)
            val wrongColorVibrationsBox = findViewById<CheckBox>(R.id.wrong_color_vibrations)
            setUp(wrongColorVibrationsBox, WRONG_COLOR_VIBRATIONS)

        } else {
            val vibrationsHeader = findViewById<TextView>(R.id.vibrations_header)
            vibrationsHeader.visibility = View.GONE
            val coloringVibrationsBox = findViewById<CheckBox>(R.id.coloring_vibrations)
            coloringVibrationsBox.visibility = View.GONE
            val wrongColorVibrationsBox = findViewById<CheckBox>(R.id.wrong_color_vibrations)
            wrongColorVibrationsBox.visibility = View.GONE
        }

        val allowBoostersBox = findViewById<CheckBox>(R.id.allow_boosters)
        setUp(allowBoostersBox, ALLOW_BOOSTERS)
        val changeColorBox = findViewById<CheckBox>(R.id.change_color_on_long_press)
        setUp(changeColorBox, CHANGE_COLOR_ON_LONG_PRESS)
        val animationsBox = findViewById<CheckBox>(R.id.animations)
        setUp(animationsBox, ANIMATIONS)
        val darkThemeBox = findViewById<CheckBox>(R.id.dark_theme)
        setUp(darkThemeBox, DARK_THEME)
    }

    /**
     * isChecked is assigned before the listener exists, so loading the stored value triggers no
     * logging, no write and no afterSet sound.
     */
    private fun setUp(checkBox: CheckBox, setting: BooleanSetting) {
        val context = checkBox.context
        checkBox.isChecked = get(setting, context)
        // Each user toggle logs, then persists and runs afterSet; e.g. unticking DARK_THEME stores
        // false, plays the neutral sound and calls refreshDarkMode.
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            Logger.logSetting(setting, isChecked)
            set(setting, checkBox.context, isChecked)
        }
    }
}
