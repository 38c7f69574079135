/*
 * Runs one level of the game: it reads the level id from the intent, loads the level asset and any
 * saved progress off the main thread, then adds a GameSurfaceView and wires up the colour and
 * booster views. The level's update listeners call update(), and the completed flag makes sure
 * onCompleted runs only once; it records progress, awards stars and schedules the end-screen
 * animations. The next and repeat buttons each start a fresh GameActivity and finish this one.
 * Unfinished progress is saved in onStop, and the listener is removed in onDestroy.
 */
package net.quatenia.color.game

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.quatenia.color.R
import net.quatenia.color.data.LevelMetadata
import net.quatenia.color.data.Levels
import net.quatenia.color.data.sharedprefs.Actions
import net.quatenia.color.data.sharedprefs.LevelProgress
import net.quatenia.color.data.sharedprefs.Progress
import net.quatenia.color.data.sharedprefs.Stars
import net.quatenia.color.game.colorview.ColorsView
import net.quatenia.color.game.helpview.HelpsView
import net.quatenia.color.game.rateprompt.RatePrompt
import net.quatenia.color.log.Logger
import net.quatenia.color.settings.Settings
import net.quatenia.color.sound.Sounds
import net.quatenia.color.util.ColorManiaActivity
import net.quatenia.color.util.forceRepeat
import net.quatenia.color.util.levelId
import net.quatenia.color.util.onAnimationEnd
import net.quatenia.color.util.putLevelId
import net.quatenia.color.util.setForceRepeat

import unnamed.LevelData
import unnamed.UPTIME_OFFSET
import unnamed.buttonBackground
import unnamed.lvlFromStream

class GameActivity : ColorManiaActivity() {
    private lateinit var levelMetadata: LevelMetadata
    /**
     * Stays null until the coroutine started in onCreate finishes, so every lifecycle method that
     * can run earlier reaches it through a safe call.
     */
    private var levelData: LevelData? = null

    private var glView: GameSurfaceView? = null
    /**
     * Set once the level is seen as completed, so that onCompleted is not run again by later
     * listener calls.
     */
    private var completed = false

    /**
     * Held in a field so the same lambda instance can be removed in onDestroy; it captures this
     * activity through update().
     */
    private val updateListener = { update() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game)

        levelMetadata = Levels.get(intent.levelId)

        // When Levels.next returns null, the next button wraps around to the first level.
        val nextLevelMetadata = Levels.next(levelMetadata) ?: Levels.firstLevel()

        findViewById<LinearLayout>(R.id.next_level_button).run {
            background = buttonBackground(this@GameActivity)
            setOnClickListener { view ->
                Sounds.playNeutral()
                Logger.logForLevel(levelMetadata, "game_next")
                startActivity(
                    Intent(this@GameActivity, GameActivity::class.java)
                        .putLevelId(nextLevelMetadata.id)
                )
                // Disabling the button stops a second tap from starting another activity before
                // finish() takes effect.
                view.isEnabled = false
                finish()
            }

            findViewById<TextView>(R.id.bottom_text).text = nextLevelMetadata.name
        }

        findViewById<FrameLayout>(R.id.repeat_button).run {
            background = buttonBackground(this@GameActivity)
            setOnClickListener { view ->
                Sounds.playNeutral()
                Logger.logForLevel(levelMetadata, "game_repeat")
                startActivity(
                    Intent(this@GameActivity, GameActivity::class.java)
                        .putLevelId(levelMetadata.id)
                        .setForceRepeat()
                )
                view.isEnabled = false
                finish()
            }
        }

        findViewById<FrameLayout>(R.id.share_button).run {
            background = buttonBackground(this@GameActivity)
            setOnClickListener {
                Sounds.playNeutral()
                Logger.logForLevel(levelMetadata, "game_share")
                onShare()
            }
        }

        refreshStars()

        lifecycleScope.launch {
            levelData = loadLevelData()
            onLoaded()
        }

        if (RatePrompt.shouldShowRatingPrompt(this, levelMetadata)) {
            Logger.logForLevel(levelMetadata, "rate_prompt")
            RatePrompt.showRateScreeningDialog(this)
        }
    }

    private fun refreshStars() {
        val starsText = Stars.getStars(this).toString()
        // The text is assigned only when the star count has changed, because this runs on every
        // level update.
        if (findViewById<TextView>(R.id.stars_text).text != starsText)
            findViewById<TextView>(R.id.stars_text).text = starsText
    }

    private suspend fun loadLevelData(): LevelData {
        // Reading the asset and pulling saved progress both run on the IO dispatcher; the
        // coroutine then resumes on the lifecycle scope's main thread.
        val lvl = withContext(Dispatchers.IO) {
            val lvl = resources.assets.open("lvl/" + levelMetadata.id + ".lvl").let(::lvlFromStream)

            LevelProgress.pullProgress(
                this@GameActivity,
                levelMetadata,
                lvl,
                forceRepeat = intent.forceRepeat
            )

            lvl
        }

        // The base uptime is read after loading finishes, so time spent in IO is not counted.
        return LevelData(lvl, SystemClock.uptimeMillis() + UPTIME_OFFSET)
    }

    private fun onLoaded() {
        // The spinner waits 500 ms, fades out over 500 ms, and is then set to GONE so it no longer
        // takes part in layout.
        findViewById<FrameLayout>(R.id.loading_spinner).animate()
            .alpha(0f)
            .setStartDelay(500)
            .setDuration(500)
            .onAnimationEnd {
                findViewById<FrameLayout>(R.id.loading_spinner).visibility = View.GONE
            }

        val container = findViewById<FrameLayout>(R.id.main_container)
        // levelData is non-null here because onLoaded is called only right after the coroutine
        // assigns it.
        val glView = GameSurfaceView(this, levelMetadata, levelData!!)
        glView.postDelayed({ container.setBackgroundColor(Color.TRANSPARENT) }, 2000)
        this.glView = glView

        Progress.putNextLevel(this, levelMetadata)

        val completed = levelData!!.lvl.isCompleted
        // When a level loads already completed, update runs onCompleted without logging a win or
        // adding stars, but the end screen is still shown.
        update(skipStarAnimation = completed)
        // The listener is added after the first update call, so completion is checked once
        // directly and then again on every later change.
        levelData!!.lvl.updateListeners.add(updateListener)

        // Index 0 places the GL view behind the container's other children.
        findViewById<FrameLayout>(R.id.main_container).addView(glView, 0)

        // The colours and booster views are set up only for levels that are still unfinished.
        if (!completed) {
            Logger.logForLevel(levelMetadata, "game_start")

            findViewById<ColorsView>(R.id.colors_view).init(levelData!!)

            if (Settings.get(Settings.ALLOW_BOOSTERS, this))
                findViewById<HelpsView>(R.id.helps_view).init(levelMetadata, levelData!!, glView)
        }

        findViewById<FrameLayout>(R.id.stars).apply {
            visibility = View.VISIBLE
            translationY = resources.getDimension(R.dimen.help_translate_distance_small)
            animate()
                .translationY(0f)
                .setInterpolator(OvershootInterpolator(1.2f))
        }
    }

    override fun onResume() {
        super.onResume()

        // This clears the background that onBackPressed sets and moves the GL view back on screen,
        // undoing that method's changes.
        window.decorView.background = null
        glView?.translationX = 0f

        glView?.onResume()
    }

    override fun onPause() {
        glView?.onPause()
        super.onPause()
    }

    override fun onStop() {
        // Progress is saved only for unfinished levels, because onCompleted clears the stored
        // progress of completed ones.
        levelData?.let { level ->
            if (!level.lvl.isCompleted)
                LevelProgress.putProgress(this, levelMetadata, level.lvl)
        }
        super.onStop()
    }

    override fun onDestroy() {
        levelData?.lvl?.updateListeners?.remove(updateListener)
        super.onDestroy()
    }

    /**
     * Moves the GL view off screen and restores the window background before going back.
     */
    override fun onBackPressed() {
        glView?.translationX = 5000f
        window.decorView.setBackgroundColor(getColor(R.color.background_color))
        super.onBackPressed()
    }

    private fun update(skipStarAnimation: Boolean = false) {
        // The completed field and the level's own state together make onCompleted fire exactly
        // once, whether completion is found at load time or through a listener.
        if (!completed && levelData!!.lvl.isCompleted) {
            completed = true
            onCompleted(skipStarAnimation = skipStarAnimation)
        }

        refreshStars()
    }

    private fun onCompleted(skipStarAnimation: Boolean) {
        if (!skipStarAnimation) {
            Logger.logForLevel(
                levelMetadata,
                "game_win",
                (SystemClock.uptimeMillis() - levelData!!.baseUptimeMillis) + UPTIME_OFFSET
            )

            Stars.addStarsForLevel(this)

            Actions.markWin(this)

            refreshStars()
        }

        // Mark the level completed and store the next one
        Progress.setCompleted(this, levelMetadata)
        // After a level is marked completed, the level following it is stored as next, replacing
        // the current level that onLoaded stored.
        Progress.putNextLevel(this, Levels.next(levelMetadata))

        // Remove saved progress
        LevelProgress.clearProgress(this, levelMetadata)

        // The confetti starts at 1000 ms and the replay at 1700 ms, and only when animations are
        // enabled; the win sound at 300 ms does not depend on that setting.
        if (Settings.get(Settings.ANIMATIONS, this)) {
            findViewById<FrameLayout>(R.id.confetti_view).postDelayed({
                Confetti.start(findViewById<ViewGroup>(R.id.confetti_view))
            }, 1000)

            glView!!.postDelayed({
                levelData!!.lvl.replayAnimation(levelData!!.uptimeNow())
            }, 1700)
        }

        glView!!.postDelayed({ Sounds.playWin() }, 300)

        glView!!.onCompleted()

        // The staggered delays bring in the stars at 1000–1200 ms, then repeat, share and next;
        // the next button uses a lower overshoot tension of 2.0.
        animateIn(findViewById(R.id.repeat_button), delay = 1350)
        animateIn(findViewById(R.id.share_button), delay = 1450)
        animateIn(findViewById(R.id.next_level_button), delay = 1600, tension = 2.0f)

        findViewById<FrameLayout>(R.id.end_stars).visibility = View.VISIBLE
        animateIn(findViewById(R.id.star1), delay = 1000)
        animateIn(findViewById(R.id.star2), delay = 1100)
        animateIn(findViewById(R.id.star3), delay = 1200)
    }

    private fun onShare() {
        // Moves the level's base time 10000 ms earlier before the snapshot is taken.
        levelData!!.baseUptimeMillis = levelData!!.baseUptimeMillis - 10000

        // Start export in 300ms
        Choreographer.getInstance().postFrameCallbackDelayed(object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                lifecycleScope.launch {
                    val snapshot = glView!!.snapshot()
                    share(this@GameActivity, snapshot)
                }
            }
        }, 300)
    }

    /**
     * Each view is made visible at zero scale and grows to full size with an overshoot after the
     * given delay; a higher tension gives a bigger overshoot.
     */
    private fun animateIn(
        view: View,
        delay: Long = 1500,
        duration: Long = 500,
        tension: Float = 3.0f
    ) {
        view.visibility = View.VISIBLE
        view.scaleX = 0f
        view.scaleY = 0f
        view.animate()
            .scaleX(1f)
            .scaleY(1f)
            .setInterpolator(OvershootInterpolator(tension))
            .setDuration(duration)
            .setStartDelay(delay)
            .start()
    }
}
