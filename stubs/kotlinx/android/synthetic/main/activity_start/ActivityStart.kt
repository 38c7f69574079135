// Stand-in for the synthetic views that the retired kotlin-android-extensions compiler plugin made
// from activity_start.xml: each is a lookup of its id, with the type that the layout declares.
package kotlinx.android.synthetic.main.activity_start

import android.app.Activity
import android.widget.Button

import net.quatenia.color.R

val Activity.play: Button get() = findViewById(R.id.play)
val Activity.levels: Button get() = findViewById(R.id.levels)
val Activity.info: Button get() = findViewById(R.id.info)
val Activity.settings: Button get() = findViewById(R.id.settings)
val Activity.contact_us: Button get() = findViewById(R.id.contact_us)
val Activity.share: Button get() = findViewById(R.id.share)
val Activity.more_games: Button get() = findViewById(R.id.more_games)
