/*
 * Shows a two-state help panel for a level: a collapsed bar that slides in and an expanded panel
 * with three paid helps. init must run first: it stores the level objects, inflates the layout,
 * adds update to lvl's update listeners and wires every click handler. update hides both panels
 * once the level is completed and marks each help as regular or disabled by whether the player's
 * stars cover its price. Color and find pay stars when clicked, while explode only toggles a
 * selection flag on levelData.
 */
package net.quatenia.color.game.helpview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout

import net.quatenia.color.R
import net.quatenia.color.common.model.Lvl
import net.quatenia.color.data.LevelMetadata
import net.quatenia.color.data.sharedprefs.Stars
import net.quatenia.color.game.GameSurfaceView
import net.quatenia.color.log.Logger
import net.quatenia.color.sound.Sounds
import net.quatenia.color.util.onAnimationEnd

import unnamed.LevelData

class HelpsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /**
     * Assigned only in init, so reading these before init throws.
     */
    lateinit var levelData: LevelData
    lateinit var levelMetadata: LevelMetadata
    lateinit var lvl: Lvl

    private val interpolator = OvershootInterpolator(1.2f)
    /**
     * Held in a field so one fixed instance is the object added to lvl.updateListeners.
     */
    private val updateListener = { -> update() }
    /**
     * Panels start below their resting place by this offset, and the expanded panel returns to it
     * when closed.
     */
    private val translateDistance = context.resources.getDimension(R.dimen.help_translate_distance)
    /**
     * Smaller offset used when the collapsed bar leaves on open and when hide slides it away.
     */
    private val translateDistanceSmall = context.resources.getDimension(R.dimen.help_translate_distance_small)

    fun init(levelMetadata: LevelMetadata, level: LevelData, gameSurfaceView: GameSurfaceView) {
        visibility = View.VISIBLE
        this.levelMetadata = levelMetadata
        this.levelData = level
        this.lvl = level.lvl

        inflate(context, R.layout.helpsview, this)
        // The expanded panel starts hidden, shifted down and fully transparent, which is the state
        // onOpen animates from.
        findViewById<LinearLayout>(R.id.help_opened).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.help_opened).translationY = translateDistance
        findViewById<LinearLayout>(R.id.help_opened).alpha = 0f
        // The collapsed bar starts shifted down and animates up to zero with overshoot, so it
        // slides in on init.
        findViewById<LinearLayout>(R.id.help_closed).translationY = translateDistance
        findViewById<LinearLayout>(R.id.help_closed)
            .animate()
            .translationY(0f)
            .setInterpolator(interpolator)
            .start()

        lvl.updateListeners.add(updateListener)

        // Runs once now so the help states match the current stars before any listener call.
        this.update()

        findViewById<LinearLayout>(R.id.help_closed).setOnClickListener {
            Sounds.playColoring()

            Logger.logForLevel(levelMetadata, "help_open")
            this.onOpen()
        }
        findViewById<FrameLayout>(R.id.help_close).setOnClickListener {
            Sounds.playColoring()

            Logger.logForLevel(levelMetadata, "help_close")
            this.onClose()
        }
        findViewById<HelpView>(R.id.help_color).setOnClickListener {
            // The color help is applied only when payStars reports success; otherwise only the
            // back sound plays.
            if (Stars.payStars(context, Stars.COLOR_PRICE)) {
                Sounds.playBooster()

                Logger.logForLevel(levelMetadata, "help_color")
                lvl.helpColor(levelData.uptimeNow())
            } else {
                Sounds.playBack()
            }
        }
        findViewById<HelpView>(R.id.help_explode).setOnClickListener {
            // Deselecting is always allowed. Selecting needs the explode price, but no stars are
            // paid in this handler.
            if (Stars.getStars(context) < Stars.EXPLODE_PRICE && !levelData.nextExplodes) {
                Sounds.playBack()
                return@setOnClickListener
            }

            Sounds.playColoring()

            // Toggles first, then reads nextExplodes below, so the icon shows the new selection
            // state.
            levelData.toggleHelpExplode()

            if (levelData.nextExplodes) {
                Logger.logForLevel(levelMetadata, "help_explode_select")
                findViewById<HelpView>(R.id.help_explode).selected()
            } else {
                Logger.logForLevel(levelMetadata, "help_explode_unselect")
                findViewById<HelpView>(R.id.help_explode).regular()
            }
        }
        findViewById<HelpView>(R.id.help_find).setOnClickListener {
            if (Stars.payStars(context, Stars.FIND_PRICE)) {
                Sounds.playBooster()

                Logger.logForLevel(levelMetadata, "help_find")
                gameSurfaceView.helpFind()
            } else {
                Sounds.playBack()
            }
        }
    }

    private fun onOpen() {
        // The collapsed bar fades while rising by the small offset and becomes invisible only when
        // its animation ends.
        findViewById<LinearLayout>(R.id.help_closed).animate()
            .alpha(0f)
            .translationY(-translateDistanceSmall)
            .setInterpolator(interpolator)
            .onAnimationEnd {
                findViewById<LinearLayout>(R.id.help_closed).visibility = View.INVISIBLE
            }

        // Made visible before the fade-in starts, otherwise the alpha animation would not be seen.
        findViewById<LinearLayout>(R.id.help_opened).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.help_opened).animate()
            .alpha(1f)
            .translationY(0f)
            .setInterpolator(interpolator)
            .onAnimationEnd {
            }
    }

    private fun onClose() {
        // Reverses onOpen: the collapsed bar is shown first and returns to full alpha at zero
        // offset.
        findViewById<LinearLayout>(R.id.help_closed).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.help_closed).animate()
            .alpha(1f)
            .translationY(0f)
            .onAnimationEnd {

            }

        // The expanded panel goes back to init's start position and is hidden once the slide ends.
        findViewById<LinearLayout>(R.id.help_opened)
            .animate()
            .alpha(0f)
            .translationY(translateDistance)
            .onAnimationEnd {
                findViewById<LinearLayout>(R.id.help_opened).visibility = View.INVISIBLE
            }
    }

    /**
     * Both panels slide down and fade, then become invisible when their animations end.
     */
    private fun hide() {
        findViewById<LinearLayout>(R.id.help_closed).animate()
            .translationY(translateDistanceSmall)
            .alpha(0f)
            .onAnimationEnd {
                findViewById<LinearLayout>(R.id.help_closed).visibility = View.INVISIBLE
            }
        findViewById<LinearLayout>(R.id.help_opened).animate()
            .translationY(translateDistance)
            .alpha(0f)
            .onAnimationEnd {
                findViewById<LinearLayout>(R.id.help_opened).visibility = View.INVISIBLE
            }
    }

    private fun update() {
        // If the level is completed, hide all the helps
        if (lvl.isCompleted) {
            hide()
        }

        updateView(findViewById(R.id.help_find), Stars.FIND_PRICE)
        updateView(findViewById(R.id.help_color), Stars.COLOR_PRICE)
        updateView(findViewById(R.id.help_explode), Stars.EXPLODE_PRICE)

        // updateView just set explode to regular or disabled, so an active selection is reapplied
        // here; without this step, each update would clear the selected look.
        if (levelData.nextExplodes) {
            findViewById<HelpView>(R.id.help_explode).selected()
        }
    }

    private fun updateView(helpView: HelpView, cost: Int) {
        if (Stars.canPurchase(context, cost)) {
            helpView.regular()
        } else {
            helpView.disabled()
        }
    }
}
