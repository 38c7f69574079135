/*
 * Holds two prebuilt one-shot vibration effects and helpers to fetch the system vibrator and play
 * them; Sounds calls the two vibrate methods with the vibrator it cached in load.
 */
package net.quatenia.color.sound

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

object Vibrations {
    /**
     * A 20 ms pulse at amplitude 100 (of 1 to 255); wrong below is ten times longer at amplitude
     * 200.
     */
    val light: VibrationEffect = VibrationEffect.createOneShot(20L, 100)
    val wrong: VibrationEffect = VibrationEffect.createOneShot(200L, 200)

    fun hasVibrator(context: Context): Boolean =
        vibrator(context).hasVibrator()

    fun vibrator(context: Context): Vibrator =
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    fun lightVibrate(vibrator: Vibrator): Unit =
        vibrator.vibrate(light)

    fun wrongVibrate(vibrator: Vibrator): Unit =
        vibrator.vibrate(wrong)
}
