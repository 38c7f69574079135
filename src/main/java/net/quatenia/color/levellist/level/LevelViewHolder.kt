/*
 * Shows one level as a clickable button in the level list. create inflates the row, and bind fills
 * in the level number and name and picks a background by completion state. A click passes the
 * bound item to the listener. A holder is reused across levels, so bind must set every view state
 * that depends on the item.
 */
package net.quatenia.color.levellist.level

import android.graphics.drawable.RippleDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import net.quatenia.color.R
import net.quatenia.color.levellist.ItemViewHolder

import unnamed.buttonBackground

class LevelViewHolder(
    view: ViewGroup,
    private val listener: OnLevelItemClickListener
) : ItemViewHolder(view) {
    /**
     * Set by bind and read by the click handler, so a click before the first bind would throw.
     */
    private lateinit var item: LevelItem

    /**
     * Both backgrounds are built once for each holder, so bind only swaps between them when the
     * holder is reused.
     */
    private val backgroundStandard: RippleDrawable
    private val backgroundCompleted: RippleDrawable

    private val button: ViewGroup
    private val topTextView: TextView
    private val bottomTextView: TextView

    init {
        backgroundStandard = buttonBackground(view.context, R.color.level_standard)
        backgroundCompleted = buttonBackground(view.context, R.color.level_completed)

        button = view.findViewById(R.id.button)
        topTextView = view.findViewById(R.id.top_text)
        bottomTextView = view.findViewById(R.id.bottom_text)

        // The lambda reads item at click time, so it reports whichever item was bound last.
        button.setOnClickListener({ listener.onLevelItemClicked(item) })
    }

    fun bind(item: LevelItem) {
        this.item = item

        topTextView.text = "Level ${item.metadata.num}"
        bottomTextView.text = item.metadata.name

        // A completed level gets the completed colour, and any other level gets the standard one.
        button.background =
                if (item.completed) backgroundCompleted
                else backgroundStandard
    }

    companion object {
        fun create(parent: ViewGroup, listener: OnLevelItemClickListener): LevelViewHolder {
            // The parent supplies layout params without attaching the row, and the layout root
            // must be a ViewGroup or the cast throws.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.levellist_level, parent, false)
            return LevelViewHolder(view as ViewGroup, listener)
        }
    }

    interface OnLevelItemClickListener {
        fun onLevelItemClicked(item: LevelItem)
    }
}
