/*
 * Creates one LevelItem for each entry in Levels.all, in the same order, and marks each one
 * completed by asking Progress. Adapter positions and the scroll target in LevelListActivity
 * depend on that order.
 */
package net.quatenia.color.levellist

import android.content.Context

import net.quatenia.color.data.Levels
import net.quatenia.color.data.sharedprefs.Progress
import net.quatenia.color.levellist.level.LevelItem

class LevelListDataFactory(private val context: Context) {
    fun create(): List<LevelItem> =
        Levels.all
            .map { metadata ->
                LevelItem(
                    metadata = metadata,
                    completed = Progress.isCompleted(context, metadata)
                )
            }
}
