/*
 * Resolves the launcher activity through the package manager and builds it through its full
 * lifecycle. It then walks the window's views for visible text and draws the window into a bitmap
 * saved as PNG.
 */
package net.quatenia.color

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way a launcher does, under Robolectric: the manifest's launch intent, then the
 * texts the screen shows and a picture of it in target/start.png. Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        // setup runs create, start and resume and makes the activity visible, so the window is
        // attached before its texts and size are read.
        val screen = Robolectric.buildActivity(activityClass, intent).setup().get().window.decorView

        // A view that is not VISIBLE drops its whole subtree. Buttons count as TextViews, and
        // children are read in index order.
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString())
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        println("${activityClass.simpleName} shows: ${texts(screen).joinToString(" | ")}")

        // createBitmap throws if the decor view has zero width or height.
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        // The path is relative to the working directory, and the write fails if target is missing.
        // PNG ignores the quality of 100.
        val file = File("target/start.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the screen: ${file.absolutePath}")
    }
}
