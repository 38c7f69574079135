/*
 * Plays short game sounds and vibrations, each gated by a user setting cached in memory. load must
 * run first: it queues the five clips in one shared SoundPool, fetches the system vibrator, then
 * calls reload to copy the five setting flags into fields; call reload again whenever those
 * settings change. Until load runs, every flag is false, so nothing plays and the lateinit
 * vibrator is never touched. Each public method checks its flag and passes a clip id to play;
 * vibration is handed to Vibrations.
 */
package net.quatenia.color.sound

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Vibrator

import net.quatenia.color.R
import net.quatenia.color.settings.Settings

object Sounds {
    private val audioAttributes: AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    private val soundPool = SoundPool.Builder()
        .setAudioAttributes(audioAttributes)
        .setMaxStreams(2)
        .build()

    /**
     * The -1 sentinels are skipped by play, which ignores ids not above zero, so nothing plays
     * before load assigns real ids.
     */
    private var neutral = -1
    private var coloring = -1
    private var wrong = -1
    private var win = -1
    private var booster = -1

    private var interfaceSounds = false
    private var coloringSounds = false
    private var wrongColorSounds = false

    private var coloringVibrations = false
    private var wrongColorVibrations = false

    private lateinit var vibrator: Vibrator

    fun load(context: Context) {
        // SoundPool.load decodes asynchronously, so a clip played right after load may still be
        // silent.
        neutral = soundPool.load(context, R.raw.sound_neutral, 1)
        coloring = soundPool.load(context, R.raw.sound_coloring, 1)
        wrong = soundPool.load(context, R.raw.sound_wrong, 1)
        win = soundPool.load(context, R.raw.sound_win, 1)
        booster = soundPool.load(context, R.raw.sound_booster, 1)

        vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        reload(context)
    }

    fun reload(context: Context) {
        interfaceSounds = Settings.get(Settings.INTERFACE_SOUNDS, context)
        coloringSounds = Settings.get(Settings.COLORING_SOUNDS, context)
        wrongColorSounds = Settings.get(Settings.WRONG_COLOR_SOUNDS, context)

        coloringVibrations = Settings.get(Settings.COLORING_VIBRATIONS, context)
        wrongColorVibrations = Settings.get(Settings.WRONG_COLOR_VIBRATIONS, context)
    }

    fun playNeutral() {
        if (interfaceSounds) play(neutral)
    }

    fun playBack() {
        // Back navigation reuses the wrong-color clip but follows the interface setting, not the
        // wrong-color one.
        if (interfaceSounds) play(wrong)
    }

    /**
     * The sound and vibrate arguments let a caller drop one channel; each channel needs both its
     * argument and its setting to be true.
     */
    fun playColoring(
        sound: Boolean = true,
        vibrate: Boolean = true
    ) {
        if (sound && coloringSounds) play(coloring)
        if (vibrate && coloringVibrations) Vibrations.lightVibrate(vibrator)
    }

    fun playBooster() {
        if (interfaceSounds) play(booster)
    }

    fun playWrong(
        sound: Boolean = true,
        vibrate: Boolean = true
    ) {
        if (sound && wrongColorSounds) play(wrong)
        if (vibrate && wrongColorVibrations) Vibrations.wrongVibrate(vibrator)
    }

    fun playWin() {
        if (interfaceSounds) play(win)
    }

    private fun play(id: Int) {
        // Both channels play at 0.6 volume, priority 1, with loop 0 (play once) and normal rate 1.
        if (id > 0) soundPool.play(id, 0.6f, 0.6f, 1, 0, 1f)
    }
}
