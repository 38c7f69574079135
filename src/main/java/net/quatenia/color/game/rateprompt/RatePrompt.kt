/*
 * Decides when to ask the player for a store rating and shows the two-step prompt.
 * shouldShowRatingPrompt checks a stored answered flag, a minimum level, a cooldown since the last
 * ask, the time since the app was opened, and whether there was a win after that open. When every
 * check passes, it saves the ask time as a side effect. The top callback of the screening dialog
 * leads to showRateDialog, whose top callback opens the store through startPlayStore.
 * startPlayStore sets the answered flag, which blocks all later prompts.
 */
package net.quatenia.color.game.rateprompt

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

import androidx.core.util.Consumer

import java.util.concurrent.TimeUnit

import net.quatenia.color.data.LevelMetadata
import net.quatenia.color.data.sharedprefs.Actions
import net.quatenia.color.log.Logger
import net.quatenia.color.util.rateIntent

import unnamed.showDialog

object RatePrompt {
    private val PROMPT_SINCE_START_MILLIS = TimeUnit.MINUTES.toMillis(3)
    private val PROMPT_LATER_MILLIS = TimeUnit.MINUTES.toMillis(30)

    private const val LAST_ASK = "last_ask"
    private const val HAS_ANSWERED = "has_answered"
    private const val RATE_PROMPT_MIN_LEVEL = 5
    private const val SHARED_PREF_NAME = "rating"

    /**
     * The bottom callback only logs, so nothing is stored and the player stays eligible once the
     * cooldown ends.
     */
    fun showRateScreeningDialog(activity: Activity) {
        showDialog(activity,
                "Quick pause",
                "Enjoying the game so far?",
                "Yes", "Not sure yet",
                topCallback = Consumer {
                    Logger.log("rate_enjoying")
                    showRateDialog(activity)

                    it.dismiss()
                },
                bottomCallback = Consumer {
                    Logger.log("rate_not_sure")
                    it.dismiss()
                })
    }

    internal fun showRateDialog(activity: Activity) {
        showDialog(activity,
                "Help us!",
                "Rate this app on Play Store to help other people discover this game. :)\n",
                "Sure", "Not now",
                topCallback = Consumer {
                    Logger.log("rate_yes")
                    startPlayStore(activity)

                    it.dismiss()
                },
                bottomCallback = Consumer {
                    Logger.log("rate_not_now")
                    it.dismiss()
                })
    }

    fun startPlayStore(context: Context) {
        // The flag is set before the launch, so the player is never asked again, even when no
        // store activity exists and only the toast appears.
        markHasAnswered(context)

        val intent = rateIntent()
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                    context,
                    "No Play Store on device :(",
                    Toast.LENGTH_SHORT)
                    .show()
        }
    }

    fun shouldShowRatingPrompt(context: Context, level: LevelMetadata): Boolean {
        // The cheap checks run first; shouldShowAnyPrompt runs last because it writes LAST_ASK
        // when it returns true.
        if (hasAnswered(context)) return false
        if (level.num < RATE_PROMPT_MIN_LEVEL) return false

        return shouldShowAnyPrompt(context)
    }

    private fun shouldShowAnyPrompt(context: Context): Boolean {
        // With no stored LAST_ASK the default 0 makes sinceLastAsk equal to the current epoch
        // millis, far above 30 minutes, so the first ask always passes this check.
        if (sinceLastAsk(context) < PROMPT_LATER_MILLIS) return false
        if (sinceLastOpen(context) < PROMPT_SINCE_START_MILLIS) return false
        // A win counts only if its timestamp is strictly later than the last open; equal
        // timestamps fail.
        if (!lastGameThisOpenWasWin(context)) return false

        // Because the ask time is stored here, two calls within 30 minutes return true only once,
        // even if the caller never shows a dialog.
        markLastAsk(context)
        return true
    }

    private fun lastGameThisOpenWasWin(context: Context): Boolean {
        return Actions.lastWin(context) > Actions.lastOpen(context)
    }

    private fun sinceLastAsk(context: Context): Long {
        return System.currentTimeMillis() - getSharedPrefs(context).getLong(LAST_ASK, 0L)
    }

    private fun sinceLastOpen(context: Context): Long {
        return System.currentTimeMillis() - Actions.lastOpen(context)
    }

    private fun markLastAsk(context: Context) {
        getSharedPrefs(context)
                .edit()
                .putLong(LAST_ASK, System.currentTimeMillis())
                .apply()
    }

    private fun hasAnswered(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(HAS_ANSWERED, false)
    }

    private fun markHasAnswered(context: Context) {
        getSharedPrefs(context).edit().putBoolean(HAS_ANSWERED, true).apply()
    }

    private fun getSharedPrefs(context: Context): SharedPreferences {
        // Every helper reads and writes the same "rating" file; apply() writes asynchronously, but
        // later reads in this process already see the new value.
        return context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
    }
}
