package net.quatenia.color.game

import android.os.SystemClock
import android.util.Log

/**
 * Counts drawn frames and logs the frame rate about once a second.
 */
class FpsCounter {
    private var frames = 0
    private var startMillis = SystemClock.uptimeMillis()

    fun logFrame() {
        frames++
        val elapsed = SystemClock.uptimeMillis() - startMillis
        if (elapsed >= 1000) {
            Log.d("FpsCounter", "fps: ${frames * 1000f / elapsed}")
            frames = 0
            startMillis += elapsed
        }
    }
}
