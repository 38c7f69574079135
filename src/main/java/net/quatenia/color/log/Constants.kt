/*
 * Holds the key strings for the user properties that Logger sets on the analytics backend.
 */
package net.quatenia.color.log

object Constants {
    object UserProperty {
        const val VERSION_CODE = "version_code"
        const val BUILD_TYPE = "build_type"
        const val LOCALE = "locale"
        const val DARK_THEME = "dark_theme"
        const val LIFETIME_STARS = "lifetime_stars"
        const val CURRENT_STARS = "current_stars"
    }
}
