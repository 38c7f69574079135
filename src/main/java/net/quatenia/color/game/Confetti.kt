/*
 * Rains confetti over the given container in a fixed nine-color palette for 5000 milliseconds.
 */
package net.quatenia.color.game

import android.view.ViewGroup

import com.github.jinatonic.confetti.CommonConfetti

object Confetti {
  /**
   * The literals are Long-sized, so toInt() keeps the ARGB bits as a signed Int.
   */
  private val colors = intArrayOf(
      0xff1f9bdb.toInt(),
      0xff00c5bc.toInt(),
      0xffa1d31b.toInt(),
      0xffffd900.toInt(),
      0xffffa900.toInt(),
      0xffff5500.toInt(),
      0xfff00016.toInt(),
      0xffff4870.toInt(),
      0xffbb00d8.toInt())

  fun start(container: ViewGroup) {
    CommonConfetti.rainingConfetti(container, colors)
        .stream(5000)
  }
}
