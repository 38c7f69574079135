/*
 * Chooses an EGL config for a GLSurfaceView by trying three attribute lists from strictest to
 * loosest and returning the first match, or null when none matches; each list that fails is logged
 * by its index.
 */
package net.quatenia.color.game

import android.opengl.EGL14
import android.opengl.GLSurfaceView
import android.util.Log

import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay

const val TAG = "GameConfigChooser"

// Attribute lists are tried in order until one yields a matching config.
class GameConfigChooser : GLSurfaceView.EGLConfigChooser {
  /**
   * Key/value pairs ending in EGL_NONE: ES 2 renderable, at least 5/6/5 color bits and 16-bit
   * depth, with 4x multisampling in the first list only.
   */
  val attribsList = listOf(
      intArrayOf( // multisampled
          EGL14.EGL_LEVEL, 0,
          EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
          EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
          EGL14.EGL_RED_SIZE, 5,
          EGL14.EGL_GREEN_SIZE, 6,
          EGL14.EGL_BLUE_SIZE, 5,
          EGL14.EGL_DEPTH_SIZE, 16,
          EGL14.EGL_SAMPLE_BUFFERS, 1,
          EGL14.EGL_SAMPLES, 4,
          EGL14.EGL_NONE),
      intArrayOf( // no multisampling
          EGL14.EGL_LEVEL, 0,
          EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
          EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
          EGL14.EGL_RED_SIZE, 5,
          EGL14.EGL_GREEN_SIZE, 6,
          EGL14.EGL_BLUE_SIZE, 5,
          EGL14.EGL_DEPTH_SIZE, 16,
          EGL14.EGL_NONE),
      intArrayOf( // minimum
          EGL14.EGL_LEVEL, 0,
          EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
          EGL14.EGL_NONE))

  override fun chooseConfig(egl: EGL10, display: EGLDisplay): EGLConfig? {
    for (attribs in attribsList) {
      // Only one config is requested; success is judged by the count EGL writes into
      // numConfigs[0].
      val configs = arrayOfNulls<EGLConfig>(1)
      val numConfigs = IntArray(1)
      egl.eglChooseConfig(display, attribs, configs, 1, numConfigs)
      if (numConfigs[0] != 0) {
        return configs[0]
      } else {
        // Logs 0, 1 or 2 for the multisampled, plain or minimum list.
        Log.e(TAG, "Error choosing config: ${attribsList.indexOf(attribs)}")
      }
    }
    return null
  }
}
