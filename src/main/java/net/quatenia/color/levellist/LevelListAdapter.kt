/*
 * Adapter for the level list. It keeps its own copy of the items, and it pairs each item with a
 * holder through the ItemType ordinal, which getItemViewType returns and onCreateViewHolder maps
 * back.
 */
package net.quatenia.color.levellist

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import net.quatenia.color.levellist.level.LevelItem
import net.quatenia.color.levellist.level.LevelViewHolder

class LevelListAdapter(private val levelListener: LevelViewHolder.OnLevelItemClickListener) : RecyclerView.Adapter<ItemViewHolder>() {

    private val items = mutableListOf<Item>()

    override fun getItemCount() = items.size

    /**
     * This copies newItems, so later changes to the caller's list are not seen. It then redraws
     * every row.
     */
    fun submitList(newItems: List<Item>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // This reverses getItemViewType, so the ordinal is only meaningful within one run.
        val initialType = ItemType.values()[viewType]
        return when (initialType) {
            ItemType.LEVEL -> LevelViewHolder.create(parent, levelListener)
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = items[position]
        when (item.type) {
            // Both casts assume that every LEVEL item is a LevelItem and that its holder came from
            // the LEVEL branch above. Otherwise they throw ClassCastException.
            ItemType.LEVEL -> (holder as LevelViewHolder).bind(item as LevelItem)
        }
    }

    override fun getItemViewType(position: Int) = items[position].type.ordinal
}
