package net.quatenia.color.util

import android.view.View
import android.view.Window

@Suppress("DEPRECATION")
fun Window.setImmersiveMode() {
    // Assigns the whole flag set at once, replacing any flags set earlier rather than adding to
    // them.
    decorView.systemUiVisibility = (
        // Set the content to appear under the system bars so that the
        // content doesn't resize when the system bars hide and show.
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        // Hide navigation bar
        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        // Bars shown by a swipe hide again by themselves
        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        // Hide the status bars.
        or View.SYSTEM_UI_FLAG_FULLSCREEN
        )
}
