/*
 * Builds and shows a dialog from the shared dialog layout, with a title, an optional body, an
 * optional top button and a required bottom button, both buttons styled by buttonBackground. Each
 * button plays a sound and passes the dialog to its callback, which leaves closing it to the
 * callback. The dialog is displayed through showUnfocused.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.core.util.Consumer
import net.quatenia.color.R
import net.quatenia.color.sound.Sounds
import net.quatenia.color.util.setImmersiveMode

fun showDialog(
        activity: Activity,
        title: String,
        body: String? = null,
        topButtonText: String? = null,
        bottomButtonText: String,
        topCallback: Consumer<Dialog>? = null,
        bottomCallback: Consumer<Dialog>
) {
    val dialog = Dialog(activity)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    // Immersive mode is applied to the dialog window before any content is set or the dialog is
    // shown.
    dialog.window!!.setImmersiveMode()
    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    // Touches outside the dialog do not close it, and any other cancel plays the wrong sound.
    dialog.setCanceledOnTouchOutside(false)
    dialog.setOnCancelListener {
        Sounds.playWrong()
    }
    dialog.setContentView(R.layout.dialog)
    dialog.findViewById<TextView>(R.id.title).text = title
    // The body view keeps its layout visibility unless a body is given.
    body?.let {
        dialog.findViewById<TextView>(R.id.body).apply {
            visibility = View.VISIBLE
        }.text = it
    }
    // topCallback is forced non-null only on click, so giving topButtonText without topCallback
    // throws when the top button is pressed.
    topButtonText?.let { topButtonText ->
        val button = dialog.findViewById<View>(R.id.top_button)
        button.background = buttonBackground(activity)
        button.visibility = View.VISIBLE
        button.setOnClickListener {
            Sounds.playNeutral()
            topCallback!!.accept(dialog)
        }
        dialog.findViewById<TextView>(R.id.top_button_text).apply {
            text = topButtonText
        }
    }
    dialog.findViewById<View>(R.id.bottom_button).apply {
        background = buttonBackground(activity)
        visibility = View.VISIBLE
        setOnClickListener {
            Sounds.playNeutral()
            bottomCallback.accept(dialog)
        }
    }
    dialog.findViewById<TextView>(R.id.bottom_button_text).apply {
        text = bottomButtonText
    }
    showUnfocused(dialog)
}

// Shows the dialog without taking focus, then makes it focusable again
private fun showUnfocused(dialog: Dialog) {
    val window = dialog.window!!
    window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    )
    dialog.show()
    dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
}
