package net.quatenia.color

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.media.SoundPool
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import java.lang.reflect.Proxy
import java.time.Duration
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import net.quatenia.color.common.model.Coord
import net.quatenia.color.common.model.Polygon
import net.quatenia.color.game.GameActivity
import net.quatenia.color.game.GameSurfaceView
import net.quatenia.color.settings.SettingsActivity
import net.quatenia.color.sound.Sounds
import net.quatenia.color.start.StartActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSoundPool

/** Drives the app the way a user does: the launcher, clicks and touches. */
object Driver {
    val app get() = RuntimeEnvironment.getApplication()

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private val opened = mutableListOf<ActivityController<*>>()

    fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): ActivityController<T> {
        if (watched !== app) app.registerActivityLifecycleCallbacks(surfaces).also { watched = app }
        return Robolectric.buildActivity(type, intent).setup().also { opened += it }
    }

    /** Closes every screen a test opened, so no level still loading reaches the next test. */
    fun closeAll() {
        opened.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        opened.clear()
        idle()
    }

    fun start(): ActivityController<StartActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        return open(Class.forName(intent.component!!.className) as Class<StartActivity>, intent)
    }

    /** Clicks a view of the activity and returns the activity it started, if any. */
    fun click(activity: Activity, id: Int): Intent? {
        activity.findViewById<View>(id).performClick()
        return shadowOf(activity).nextStartedActivity
    }

    /** Start screen, Play, then the game until its level has loaded. */
    fun play(): ActivityController<GameActivity> = game(click(start().get(), R.id.play)!!)

    /** Opens the game from the intent the app built and waits for its level to be shown. */
    fun game(intent: Intent): ActivityController<GameActivity> {
        val controller = open(GameActivity::class.java, intent)
        repeat(1000) {
            idle(10)
            if ((surfaceView(controller.get())?.width ?: 0) > 0) return controller
            Thread.sleep(5)
        }
        throw AssertionError("level did not load")
    }

    /**
     * Every game's GL surface comes up as soon as its view is added, and takes its size once laid
     * out, as on a device.
     */
    private val surfaces = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityPostCreated(activity: Activity, state: Bundle?) {
            val container = activity.findViewById<ViewGroup>(R.id.main_container) ?: return
            // a level that loads at once is already shown when onCreate returns
            (container.getChildAt(0) as? GameSurfaceView)?.let(::surfaceCreated)
            container.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: View, child: View) {
                    if (child is GameSurfaceView) surfaceCreated(child)
                }

                override fun onChildViewRemoved(parent: View, child: View) {}
            })
        }

        override fun onActivityCreated(activity: Activity, state: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
    private var watched: Application? = null

    private fun surfaceCreated(view: GameSurfaceView) {
        view.renderer.onSurfaceCreated(gl10, object : EGLConfig() {})
        view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            view.renderer.onSurfaceChanged(gl10, view.width, view.height)
            view.renderer.onDrawFrame(gl10)
        }
    }

    fun surfaceView(game: GameActivity) =
        game.findViewById<FrameLayout>(R.id.main_container).getChildAt(0) as? GameSurfaceView

    fun gl(game: GameActivity) = surfaceView(game)!!

    fun drawFrame(game: GameActivity) = gl(game).renderer.onDrawFrame(gl10)

    private val gl10 = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

    fun lvl(game: GameActivity) = gl(game).levelData.lvl

    /** Where a level coordinate shows in the window. */
    private fun screenPoint(game: GameActivity, coord: Coord): Pair<Float, Float> {
        val view = gl(game)
        val renderer = view.renderer
        val location = IntArray(2).also { view.getLocationInWindow(it) }
        val x = ((coord.x - renderer.center.x) * renderer.scale + 0.5f) * view.width
        val y = ((coord.y - renderer.center.y) * renderer.scale * view.width / view.height + 0.5f) * view.height
        return x + location[0] to y + location[1]
    }

    fun touch(game: GameActivity, coord: Coord, holdMillis: Long = 50) {
        val (x, y) = screenPoint(game, coord)
        val down = SystemClock.uptimeMillis()
        game.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        idle(holdMillis)
        game.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    fun tap(game: GameActivity, polygon: Polygon) = touch(game, polygon.center)

    /** Taps the picture colour by colour until the level is finished. */
    fun finish(game: GameActivity) {
        val lvl = lvl(game)
        while (!lvl.isCompleted) tap(game, lvl.polygons.first { !it.visible && it.color == lvl.currentColor })
    }

    fun longPress(game: GameActivity, polygon: Polygon) = touch(game, polygon.center, 1000)

    /** Ticks or unticks a box on the settings screen, as the user does. */
    fun setting(id: Int, checked: Boolean) {
        val settings = open(SettingsActivity::class.java)
        val box = settings.get().findViewById<CheckBox>(id)
        if (box.isChecked != checked) box.performClick()
        idle()
        settings.pause().stop().destroy()
    }

    val sounds: ShadowSoundPool
        get() = shadowOf(Sounds::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(Sounds) as SoundPool)

    fun played(resource: Int) = sounds.wasResourcePlayed(resource)

    fun stars(game: GameActivity) = game.findViewById<TextView>(R.id.stars_text).text.toString().toInt()
}

/** A private field of the app's code, for what only the GL buffers or a drawable hold. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
