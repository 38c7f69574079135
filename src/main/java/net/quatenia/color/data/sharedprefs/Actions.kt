/*
 * Records, in the actions preferences file, the wall-clock time in milliseconds of the latest
 * markOpen and markWin calls, plus the app version code seen at the first markOpen. Readers get 0
 * for a timestamp that was never marked.
 */
package net.quatenia.color.data.sharedprefs

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat

object Actions {

    private const val LAST_OPEN = "last_open"
    private const val LAST_WIN = "last_win"
    private const val SHARED_PREF_NAME = "actions"
    private const val FIRST_VERSION = "first_version"

    fun markOpen(context: Context) {
        mark(context, LAST_OPEN)

        // Written only once: later opens find the key and leave the first recorded version in
        // place.
        if(!getSharedPrefs(context).contains(FIRST_VERSION)) {
            // toInt keeps only the low 32 bits of the long version code.
            val version = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
            getSharedPrefs(context).edit().putInt(FIRST_VERSION, version.toInt()).apply()
        }
    }

    fun markWin(context: Context) {
        mark(context, LAST_WIN)
    }

    fun lastOpen(context: Context) : Long {
        return get(context, LAST_OPEN)
    }

    fun lastWin(context: Context) : Long {
        return get(context, LAST_WIN)
    }

    private fun mark(context: Context, id: String) {
        getSharedPrefs(context).edit().putLong(id, now()).apply()
    }

    private fun get(context: Context, id: String) : Long {
        return getSharedPrefs(context).getLong(id, 0)
    }

    private fun getSharedPrefs(context: Context) = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)

    private fun now() = System.currentTimeMillis()
}
