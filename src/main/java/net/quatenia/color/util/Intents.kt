/*
 * Writes and reads two intent extras, a level id and a force-repeat flag, and builds intents for
 * emailing feedback, sharing a promo text and opening store pages. tryStartActivity launches any
 * of them and shows a toast when no app handles it.
 */
package net.quatenia.color.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

private const val LEVEL_ID_INTENT_KEY = "level_id"

fun Intent.putLevelId(levelId: String): Intent =
    putExtra(LEVEL_ID_INTENT_KEY, levelId)

/**
 * Throws NullPointerException when the intent has no extras or no level id, so read it only from
 * intents built with putLevelId.
 */
val Intent.levelId: String get() =
    extras!!.getString(LEVEL_ID_INTENT_KEY)!!

private const val FORCE_REPEAT_INTENT_KEY = "force_repeat"

fun Intent.setForceRepeat(): Intent =
    putExtra(FORCE_REPEAT_INTENT_KEY, true)

/**
 * The flag defaults to false, but extras!! still throws when the intent carries no extras at all.
 */
val Intent.forceRepeat: Boolean get() =
    extras!!.getBoolean(FORCE_REPEAT_INTENT_KEY, false)

/**
 * ACTION_SENDTO with a mailto URI offers only email apps; the chooser lets the user pick one each
 * time.
 */
fun contactUsIntent(): Intent =
    Intent.createChooser(
        Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.fromParts("mailto", "feedback@studio.example", null)
        },
        "Choose app"
    )

fun shareIntent(): Intent {
    val sendIntent: Intent = Intent(Intent.ACTION_SEND).apply {
        type  = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "Try Color Mania - relaxing coloring game: http://game.studio.example/")
    }

    return Intent.createChooser(sendIntent, "Choose app")
}

fun moreGamesIntent(): Intent =
    Intent(Intent.ACTION_VIEW).apply {
        data = Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")
        // Pinning the package opens the Play Store app only; without it, startActivity throws
        // ActivityNotFoundException, which tryStartActivity catches.
        `package` = "com.android.vending"
    }

fun rateIntent(): Intent =
    Intent(Intent.ACTION_VIEW).apply {
        data = Uri.parse("http://play.google.com/store/apps/details?id=APP_ID")
        `package` = "com.android.vending"
    }

fun Context.tryStartActivity(intent: Intent) {
    try {
        startActivity(intent)
    } catch(e: ActivityNotFoundException) {
        Toast.makeText(this, "No app on device :(", Toast.LENGTH_SHORT).show()
    }
}
