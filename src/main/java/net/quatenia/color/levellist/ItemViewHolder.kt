/*
 * A shared base, so the adapter can return a holder for any item type.
 */
package net.quatenia.color.levellist

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view)
