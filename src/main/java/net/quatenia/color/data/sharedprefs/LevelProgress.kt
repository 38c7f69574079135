/*
 * Saves and restores which polygons of a level are revealed, in one preferences file per level
 * named from its id. Saving writes the indices of visible polygons as a comma-separated string;
 * restoring parses them and reveals each matching polygon on the given Lvl.
 */
package net.quatenia.color.data.sharedprefs

import android.content.Context

import net.quatenia.color.common.model.Lvl
import net.quatenia.color.data.LevelMetadata

object LevelProgress {

    private const val SHARED_PREF_PREFIX = "level_progress_"
    private const val VISIBLE_LIST_KEY = "visible_list"
    private const val SEPARATOR = ","

    fun putProgress(context: Context, level: LevelMetadata, lvl: Lvl) {
        // Example: with polygons 0 and 2 visible out of three, this stores "0,2"; with none
        // visible it stores an empty string.
        val revealedIndices = lvl.polygons.withIndex().filter { it.value.visible }.map { it.index }.joinToString(separator = SEPARATOR)
        // commit writes synchronously, unlike the apply used elsewhere here, so the data is on
        // disk when this returns.
        getSharedPrefs(context, level).edit().putString(VISIBLE_LIST_KEY, revealedIndices).commit()
    }

    fun pullProgress(context: Context, level: LevelMetadata, lvl: Lvl, forceRepeat: Boolean = false) {
        val indexList = getSharedPrefs(context, level).getString(VISIBLE_LIST_KEY, "")!!
        // An empty string means either nothing was saved or nothing was visible at save time; in
        // both cases a level marked completed comes back fully revealed unless forceRepeat is set.
        if(indexList == "") {
            if(Progress.isCompleted(context, level) && !forceRepeat)
                lvl.polygons.forEach { lvl.revealPolygon(it, 1L) }
            return
        }

        // Indices past the end of polygons are skipped by getOrNull; a non-numeric token would
        // make toInt throw.
        indexList.split(SEPARATOR).map { it.toInt() }.forEach {
            lvl.polygons.getOrNull(it)?.let { polygon -> lvl.revealPolygon(polygon, 1L) }
        }
    }

    fun clearProgress(context: Context, level: LevelMetadata) {
        removeSharedPrefs(context, level)
    }

    private fun getSharedPrefs(context: Context, level: LevelMetadata) = context.getSharedPreferences(SHARED_PREF_PREFIX + level.id, Context.MODE_PRIVATE)

    private fun removeSharedPrefs(context: Context, level: LevelMetadata) = getSharedPrefs(context, level).edit().clear().apply()
}
