/*
 * Shows a view or sets it to GONE, so a hidden view takes no layout space.
 */
package net.quatenia.color.util

import android.view.View

fun View.setVisibility(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}
