/*
 * Draws a level with OpenGL ES 2 for a GLSurfaceView. Surface creation picks a theme-based clear
 * color and builds the line, polygon and number drawers, and surface change stores the viewport
 * size. Each frame combines an orthographic projection from scale with a look-at view from center
 * and passes the result to the three drawers.
 */
package net.quatenia.color.game

import android.content.Context
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import net.quatenia.color.common.model.Coord
import net.quatenia.color.common.model.Lvl
import net.quatenia.color.game.drawing.Lines
import net.quatenia.color.game.drawing.Numbers
import net.quatenia.color.game.drawing.Polygons
import net.quatenia.color.util.isDarkMode

import unnamed.LevelData

class GameRenderer(
  private val context: Context,
  private val levelData: LevelData,
) : GLSurfaceView.Renderer {
  private val lvl: Lvl = levelData.lvl
  private val vPMatrix = FloatArray(16)
  private val projectionMatrix = FloatArray(16)
  private val viewMatrix = FloatArray(16)

  private lateinit var lines: Lines
  private lateinit var polygons: Polygons
  private lateinit var numbers: Numbers

  private val fpsCounter = FpsCounter()

  @Volatile
  var center = Coord(.5f, .5f)
    set(value) {
      // Writes before onSurfaceChanged are dropped, keeping (.5, .5). With width 1000 and height
      // 2000, aspectRatio is 1, so y is clamped to -1.5..2.5.
      if (height == 0 || width == 0) return // not yet initialized
      val aspectRatio = height.toFloat() / width / 2.0f
      field = Coord(
          value.x.coerceIn(-0.5f, 1.5f),
          value.y.coerceIn(0.5f - aspectRatio - 1.0f, 0.5f + aspectRatio + 1.0f))
    }

  @Volatile
  var scale = .8f
    set(value) {
      field = coerceScale(value)
    }

  /**
   * For example, 12 becomes 10 and 0.5 becomes 0.7.
   */
  fun coerceScale(scale: Float) = scale.coerceIn(0.7f, 10.0f)

  override fun onSurfaceCreated(unused: GL10, config: EGLConfig) {
    if (context.isDarkMode) {
      GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
    } else {
      GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f)
    }
    lines = Lines(context, lvl)
    polygons = Polygons(context, levelData)
    numbers = Numbers(context, lvl)
  }

  override fun onDrawFrame(unused: GL10) {
    fpsCounter.logFrame()
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    prepareProjectionMatrix()
    prepareViewMatrix()
    // Projection times view, so the view transform is applied to vertices first.
    Matrix.multiplyMM(vPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
    numbers.draw(vPMatrix)
    lines.draw(vPMatrix)
    polygons.draw(vPMatrix)
  }

  private var width: Int = 0

  private var height: Int = 0

  override fun onSurfaceChanged(unused: GL10, width: Int, height: Int) {
    GLES20.glViewport(0, 0, width, height)
    this.width = width
    this.height = height
  }

  private fun prepareViewMatrix() {
    val centerX = center.x
    val centerY = center.y
    // The camera sits 1.5 in front of z=0, looking along +z with up -y, so level y grows downward
    // on screen.
    Matrix.setLookAtM(
        viewMatrix, 0,
        centerX, centerY, -1.5f,
        centerX, centerY, 0.0f,
        0.0f, -1.0f, 0.0f)
  }

  private fun prepareProjectionMatrix() {
    val aspectRatio = height.toFloat() / width
    // Half the visible width: the default scale 0.8 gives 0.625, a view 1.25 units wide; the
    // height is scaled by height/width.
    val ortho = 1 / scale / 2
    Matrix.orthoM(projectionMatrix, 0,
        -ortho, ortho,
        -ortho * aspectRatio, ortho * aspectRatio,
        1f, 10f)
  }

  /**
   * Only valid after onSurfaceCreated has built the drawers; lines are not refreshed.
   */
  fun refreshPolygons() {
    polygons.requestRefresh()
    numbers.requestRefresh()
  }
}
