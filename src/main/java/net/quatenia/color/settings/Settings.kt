/*
 * Stores app-wide on/off preferences in one private SharedPreferences file and runs a per-setting
 * hook each time a value is written. Each BooleanSetting pairs a storage key with the value
 * returned while nothing is stored yet, plus an afterSet callback. set writes the value and then
 * calls that callback with the same context and value, so feedback such as Sounds calls or
 * refreshDarkMode follows each change. get only reads and never writes a default back.
 */
package net.quatenia.color.settings

import android.content.Context
import android.content.SharedPreferences
import net.quatenia.color.sound.Sounds
import net.quatenia.color.util.refreshDarkMode

object Settings {

    private const val SHARED_PREF_NAME = "settings"

    /**
     * In each sound and vibration hook, Sounds.reload runs before the sample is played.
     */
    val INTERFACE_SOUNDS = BooleanSetting(
        key = "interface_sounds",
        default = true,
        afterSet = { context, _ ->
            Sounds.reload(context)
            Sounds.playNeutral()
        }
    )
    val COLORING_SOUNDS = BooleanSetting(
        key = "coloring_sounds",
        default = true,
        afterSet = { context, _ ->
            Sounds.reload(context)
            Sounds.playColoring(vibrate = false)
        }
    )

    val WRONG_COLOR_SOUNDS = BooleanSetting(
        key = "wrong_color_sounds",
        default = false,
        afterSet = { context, _ ->
            Sounds.reload(context)
            Sounds.playWrong(vibrate = false)
        }
    )

    val COLORING_VIBRATIONS = BooleanSetting(
        key = "coloring_vibrations",
        default = false,
        afterSet = { context, _ ->
            Sounds.reload(context)
            Sounds.playColoring(sound = false)
        }
    )

    val WRONG_COLOR_VIBRATIONS = BooleanSetting(
        key = "wrong_color_vibrations",
        default = false,
        afterSet = { context, _ ->
            Sounds.reload(context)
            Sounds.playWrong(sound = false)
        }
    )

    val ALLOW_BOOSTERS = BooleanSetting(
        key = "allow_boosters",
        default = true,
        afterSet = { context, _ ->
            Sounds.playNeutral()
        }
    )

    val CHANGE_COLOR_ON_LONG_PRESS = BooleanSetting(
        key = "change_color_on_long_press",
        default = true,
        afterSet = { context, _ ->
            Sounds.playNeutral()
        }
    )

    val ANIMATIONS = BooleanSetting(
        key = "animations",
        default = true,
        afterSet = { context, _ ->
            Sounds.playNeutral()
        }
    )

    /**
     * Besides the neutral sound, this hook passes the context given to set on to refreshDarkMode.
     */
    val DARK_THEME = BooleanSetting(
        key = "dark_theme",
        default = false,
        afterSet = { context, _ ->
            Sounds.playNeutral()
            refreshDarkMode(context)
        })

    /**
     * Falls back to setting.default while the key was never written; e.g. WRONG_COLOR_SOUNDS reads
     * false on a fresh install.
     */
    fun get(setting: BooleanSetting, context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(setting.key, setting.default)
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so a
     * get inside afterSet already sees the new value.
     */
    fun set(setting: BooleanSetting, context: Context, value: Boolean) {
        getSharedPrefs(context).edit().putBoolean(setting.key, value).apply()
        setting.afterSet(context, value)
    }

    private fun getSharedPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)

    /**
     * afterSet defaults to a no-op, so a setting with no feedback can leave it out.
     */
    data class BooleanSetting(
        val key: String,
        val default: Boolean,
        val afterSet: (context: Context, value: Boolean) -> Unit = { _, _ -> }
    )
}
