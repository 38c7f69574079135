package net.quatenia.color.util

import android.content.Context
import android.content.res.Configuration

import androidx.appcompat.app.AppCompatDelegate

import net.quatenia.color.settings.Settings

/**
 * True when this context's configuration is in night mode, which refreshDarkMode sets for the app.
 */
val Context.isDarkMode: Boolean
    get() = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

/**
 * Applies the stored dark theme setting to the whole app; open activities are recreated.
 */
fun refreshDarkMode(context: Context) {
    AppCompatDelegate.setDefaultNightMode(
        if (Settings.get(Settings.DARK_THEME, context)) AppCompatDelegate.MODE_NIGHT_YES
        else AppCompatDelegate.MODE_NIGHT_NO
    )
}
