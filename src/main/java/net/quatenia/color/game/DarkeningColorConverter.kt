/*
 * Converts colors for dark mode by compressing lightness above 0.5 and blending 15% toward black;
 * in light mode colors pass through unchanged.
 */
package net.quatenia.color.game

import android.content.Context
import android.graphics.Color

import androidx.core.graphics.ColorUtils

import net.quatenia.color.common.util.ColorConverter
import net.quatenia.color.util.isDarkMode

class DarkeningColorConverter(context: Context) : ColorConverter {
  /**
   * Read once, at construction.
   */
  private val isDarkMode: Boolean = context.isDarkMode
  private val hsl = FloatArray(3)
  override fun convertColor(color: Int): Int {
    return if (isDarkMode) {
      ColorUtils.colorToHSL(color, hsl)
      // Example: lightness 0.9 becomes 0.4*0.7+0.5 = 0.78, while values below 0.5 stay as they
      // are.
      hsl[2] = if (hsl[2] < 0.5f) {
        hsl[2]
      } else {
        (hsl[2] - 0.5f) * 0.7f + 0.5f
      }
      ColorUtils.blendARGB(ColorUtils.HSLToColor(hsl), Color.BLACK, 0.15f)
    } else {
      color
    }
  }
}
