/*
 * Wraps one level's metadata and its completion flag as a list entry of the LEVEL item type.
 */
package net.quatenia.color.levellist.level

import net.quatenia.color.data.LevelMetadata
import net.quatenia.color.levellist.Item
import net.quatenia.color.levellist.ItemType

data class LevelItem(
    val metadata: LevelMetadata,
    val completed: Boolean
) : Item {
    override val type: ItemType = ItemType.LEVEL
}
