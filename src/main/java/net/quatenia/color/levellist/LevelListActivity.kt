/*
 * Shows every level in a list. On creation it builds the items from LevelListDataFactory, hands
 * them to LevelListAdapter and scrolls so the next level is near the top. It rebuilds the items on
 * every resume, so completion marks stay current after a game. Taps come back through
 * OnLevelItemClickListener and start GameActivity with the tapped level's id.
 */
package net.quatenia.color.levellist

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.quatenia.color.R
import net.quatenia.color.data.sharedprefs.Progress
import net.quatenia.color.game.GameActivity
import net.quatenia.color.levellist.level.LevelItem
import net.quatenia.color.levellist.level.LevelViewHolder
import net.quatenia.color.sound.Sounds
import net.quatenia.color.util.ColorManiaActivity
import net.quatenia.color.util.putLevelId

class LevelListActivity : ColorManiaActivity(), LevelViewHolder.OnLevelItemClickListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: LevelListAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var items: List<LevelItem>
    /**
     * Set by the first tap so that more taps cannot launch a second GameActivity. It is cleared in
     * onResume, once this screen is visible again.
     */
    private var starting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_levellist)
        findViewById<TextView>(R.id.app_bar_title).text = "Levels"
        findViewById<ImageView>(R.id.app_bar_back_button).setOnClickListener {
            onBackPressed()
        }

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)

        layoutManager = LinearLayoutManager(this)

        recyclerView.layoutManager = layoutManager

        adapter = LevelListAdapter(this)
        recyclerView.adapter = adapter

        updateItems()
        // This must run after updateItems, because it searches the lateinit items list.
        scrollToPosition()
    }

    /**
     * onResume also runs right after onCreate, so on first launch the list is built twice. When
     * coming back from a game, this rebuild picks up newly completed levels without changing the
     * scroll position.
     */
    override fun onResume() {
        super.onResume()
        updateItems()
        starting = false
    }

    private fun updateItems() {
        items = LevelListDataFactory(this).create()
        adapter.submitList(items)
    }

    private fun scrollToPosition() {
        val nextLevel = Progress.getNextLevel(this)
        // The match is by metadata equality. Subtracting 2 keeps two earlier levels visible above
        // the target: a match at index 10 scrolls to 8. If nothing matches, indexOfFirst gives -1,
        // so position becomes -3, and it is clamped to 0 below.
        val position = items.indexOfFirst { it.metadata == nextLevel } - 2
        layoutManager.scrollToPosition(0.coerceAtLeast(position))
    }

    override fun onLevelItemClicked(item: LevelItem) {
        if (starting) {
            return
        }

        starting = true

        Sounds.playNeutral()
        val intent = Intent(this, GameActivity::class.java).putLevelId(item.metadata.id)
        startActivity(intent)
    }
}
