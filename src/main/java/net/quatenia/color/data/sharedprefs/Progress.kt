/*
 * Stores, in one progress preferences file, the id of the level to play next and a completed flag
 * per level. The next level is read back through Levels.get, so an absent or unknown id gives the
 * first level.
 */
package net.quatenia.color.data.sharedprefs

import android.content.Context

import net.quatenia.color.data.LevelMetadata
import net.quatenia.color.data.Levels

object Progress {

    private const val SHARED_PREF_NAME = "progress"
    private const val NEXT_LEVEL_KEY = "next_level"
    private const val COMPLETED_KEY = "completed"

    fun getNextLevel(context: Context): LevelMetadata {
        val id = getSharedPrefs(context).getString(NEXT_LEVEL_KEY, null)
        return Levels.get(id ?: Levels.firstLevel().id)
    }

    /**
     * Passing null removes the key, after which getNextLevel again returns the first level.
     */
    fun putNextLevel(context: Context, level: LevelMetadata?) {
        if(level != null)
            getSharedPrefs(context).edit().putString(NEXT_LEVEL_KEY, level.id).apply()
        else
            getSharedPrefs(context).edit().remove(NEXT_LEVEL_KEY).apply()
    }

    fun isCompleted(context: Context, level: LevelMetadata): Boolean {
        return getSharedPrefs(context).getBoolean(completedKey(level), false)
    }

    fun setCompleted(context: Context, level: LevelMetadata, completed: Boolean = true) {
        getSharedPrefs(context).edit().putBoolean(completedKey(level), completed).apply()
    }

    /**
     * Example: the level with id hat is flagged under completed:hat.
     */
    private fun completedKey(level: LevelMetadata) = "$COMPLETED_KEY:${level.id}"

    private fun getSharedPrefs(context: Context) = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
}
