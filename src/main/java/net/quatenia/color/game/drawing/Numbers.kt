/*
 * Draws each polygon's number as alpha-masked glyph quads cut from a font map texture, centered on
 * the polygon and scaled to its numberHeight. Positions and texture coordinates are built once
 * into static GPU buffers. Per-vertex colors live in a dynamic buffer that is rebuilt on the next
 * draw after requestRefresh, and they highlight polygons whose color equals the level's current
 * color. All three buffers walk lvl.polygons in the same order and give each digit six vertices,
 * which keeps them aligned index by index. Construction and draw issue GL calls and need a current
 * context, while requestRefresh only sets a flag.
 */
package net.quatenia.color.game.drawing

import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES20
import androidx.core.content.ContextCompat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.IntBuffer
import kotlin.math.max
import net.quatenia.color.R
import net.quatenia.color.common.fontmap.SPACE_SIZE
import net.quatenia.color.common.fontmap.TEXTURE_SIZE
import net.quatenia.color.common.model.Coord
import net.quatenia.color.common.model.Lvl
import net.quatenia.color.common.model.Polygon
import net.quatenia.color.common.util.argbToAbgr
import net.quatenia.color.game.loadShader
import net.quatenia.color.game.numbers.FontMapFactory

class Numbers(context: Context, val lvl: Lvl) {

    private val vertexShaderCode =
        """
        uniform mat4 uMVPMatrix;
        attribute vec4 vPosition;
        attribute vec4 vColor;
        attribute vec2 vTexCoordinate;
                
        varying vec4 fColor;
        varying vec2 fTexCoordinate;
        
        void main() {
            gl_Position = uMVPMatrix * vPosition;
            fColor = vColor;
            fTexCoordinate = vTexCoordinate;
        }""".trimIndent()

    /**
     * The glyph's shape comes only from the texture alpha and its color only from the vertex, so
     * one font texture serves every color.
     */
    private val fragmentShaderCode =
        """
        precision mediump float;
        
        uniform sampler2D uTexture;

        varying vec4 fColor;
        varying vec2 fTexCoordinate;

        void main() {
            float alpha = texture2D(uTexture, fTexCoordinate).a;
            gl_FragColor = vec4(fColor.rgb, alpha);
        }""".trimIndent()


    private val primaryColor = ContextCompat.getColor(context, R.color.number_color_primary)
    private val secondaryColor = ContextCompat.getColor(context, R.color.number_color_secondary)
    /**
     * fontMap.first feeds the texture upload, and fontMap.second maps each digit character to its
     * pixel rectangle in that texture.
     */
    private val fontMap = FontMapFactory(context).read()
    private val textureDataHandle = loadTexture(fontMap.first)

    private var program: Int
    /**
     * Volatile so that a requestRefresh from another thread is seen by the thread running draw;
     * init sets it true so that the first draw fills the color buffer, which holds no data until
     * then.
     */
    @Volatile
    private var needsRefresh: Boolean = false
    private val vertexCount: Int
    private val buffers: IntArray
    private val positionBuffer: FloatBuffer
    private val positionBufferIndex: Int
    private val positionHandle: Int
    /**
     * Assigned only inside refresh, so reading it before the first draw would throw.
     */
    private lateinit var colorBuffer: IntBuffer
    private val colorBufferIndex: Int
    private val colorHandle: Int
    private val textureCoordsBuffer: FloatBuffer
    private val textureCoordsBufferIndex: Int
    private val textureCoordsHandle: Int
    private val mvpMatrixHandle: Int
    private val textureHandle: Int

    init {
        val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode)
        val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode)
        program = GLES20.glCreateProgram().also {
            GLES20.glAttachShader(it, vertexShader)
            GLES20.glAttachShader(it, fragmentShader)
            GLES20.glLinkProgram(it)
        }

        needsRefresh = true

        // Two triangles of three vertices per digit
        vertexCount = lvl.polygons.map { digits(number(it)) }.sum() * 2 * 3
        // One buffer each for positions, colors and texture coordinates; the color buffer only
        // gets its data in refresh.
        buffers = IntArray(3)
        GLES20.glGenBuffers(buffers.size, buffers, 0)
        positionBufferIndex = buffers[0]
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition")
        // vertexCount is set above because each construct function sizes its buffer from it.
        positionBuffer = constructPositionBuffer()
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionBufferIndex)
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, positionBuffer.limit() * 4, positionBuffer, GLES20.GL_STATIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        colorBufferIndex = buffers[1]
        colorHandle = GLES20.glGetAttribLocation(program, "vColor")

        textureCoordsBufferIndex = buffers[2]
        textureCoordsHandle = GLES20.glGetAttribLocation(program, "vTexCoordinate")
        textureCoordsBuffer = constructTextureCoordsBuffer()
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, textureCoordsBufferIndex)
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, textureCoordsBuffer.limit() * 4, textureCoordsBuffer, GLES20.GL_STATIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix")
        textureHandle = GLES20.glGetUniformLocation(program, "uTexture")
    }

    fun draw(mvpMatrix: FloatArray) {
        GLES20.glUseProgram(program)
        // These states are changed and not restored, so later draws inherit blending on and depth
        // test and culling off.
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // Runs after glUseProgram and before the color attribute is pointed at its buffer, so the
        // draw below uses the freshly uploaded colors.
        if (needsRefresh) refresh()

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionBufferIndex)
        GLES20.glEnableVertexAttribArray(positionHandle)
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        // Colors are packed ints, read as four normalized unsigned bytes
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, colorBufferIndex)
        GLES20.glEnableVertexAttribArray(colorHandle)
        GLES20.glVertexAttribPointer(colorHandle, 4, GLES20.GL_UNSIGNED_BYTE, true, 4, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, textureCoordsBufferIndex)
        GLES20.glEnableVertexAttribArray(textureCoordsHandle)
        GLES20.glVertexAttribPointer(textureCoordsHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureDataHandle)
        // Points the sampler at texture unit 0, the unit the font texture was just bound to.
        GLES20.glUniform1i(textureHandle, 0)

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount)
    }

    /**
     * Only sets the flag, so it can be called off the GL thread; the rebuild happens in the next
     * draw.
     */
    fun requestRefresh() {
        needsRefresh = true
    }

    private fun refresh() {
        // Cleared before rebuilding, so a request that arrives during the rebuild sets the flag
        // again and causes one more rebuild on the following draw.
        needsRefresh = false

        colorBuffer = constructColorBuffer()
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, colorBufferIndex)
        // DYNAMIC_DRAW because this buffer is replaced on every refresh; limit() counts ints, so
        // multiplying by 4 gives bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, colorBuffer.limit() * 4, colorBuffer, GLES20.GL_DYNAMIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    private fun constructColorBuffer(): IntBuffer {
        // One 4-byte packed color per vertex.
        return ByteBuffer.allocateDirect(vertexCount * 4)
            .run {
                order(ByteOrder.nativeOrder())
                asIntBuffer()
            }
            .apply {
                // Polygons of the level's current color get the primary color and all others the
                // secondary. The choice is read from lvl at refresh time, so a change of current
                // color only shows after requestRefresh.
                lvl.polygons.forEach { polygon ->
                    val color =
                        (if (polygon.color == lvl.currentColor) primaryColor
                        else secondaryColor).argbToAbgr()
                    // Repeats the same per-polygon vertex count used for vertexCount and the
                    // position buffer, so polygon k's color lands on polygon k's glyph quads; a
                    // two-digit number gets 12 copies.
                    repeat(digits(number(polygon)) * 2 * 3) {
                        put(color)
                    }
                }
                rewind()
            }
    }

    private fun constructPositionBuffer(): FloatBuffer = ByteBuffer.allocateDirect(vertexCount * 2 * 4)
        .run {
            order(ByteOrder.nativeOrder())
            asFloatBuffer()
        }
        .apply {
            lvl.polygons.forEach { polygon ->
                getNumberCoordRects(polygon).forEach { rect ->
                    put(Coord(rect.left, rect.bottom))
                    // Each glyph quad takes six vertices, (left,bottom), (left,top), (right,top),
                    // then (left,bottom), (right,top), (right,bottom); the texture buffer uses the
                    // same corner order, so each position corner gets the same-named corner of its
                    // glyph.
                    put(Coord(rect.left, rect.top))
                    put(Coord(rect.right, rect.top))
                    put(Coord(rect.left, rect.bottom))
                    put(Coord(rect.right, rect.top))
                    put(Coord(rect.right, rect.bottom))
                }
            }
            rewind()
        }

    private fun getNumberCoordRects(polygon: Polygon): List<RectF> {
        val n = number(polygon)
        // The quad keeps the glyph's aspect ratio: a glyph 30 px wide and 50 high gives 0.6, so
        // with numberHeight 0.1 the quad is 0.06 wide; toFloat avoids integer division, which
        // would give 0.
        return if (digits(n) == 1) listOf(fontRectFor(n)).map { rect ->
            getNumberCoordRect(polygon, rect.width().toFloat() / rect.height())
        } else {
            val leftRect = fontRectFor(n / 10).let(::RectF)
            val rightRect = fontRectFor(n % 10).let(::RectF)
            // SPACE_SIZE is the gap between the two glyphs in font map pixels. For glyphs 30 and 30
            // wide with height 50, totalWidth is 70 and the ratio is 1.4. Each digit takes 30/70 of
            // the quad from its own edge, leaving a 10/70 gap in the middle.
            val totalWidth = leftRect.width() + SPACE_SIZE + rightRect.width()
            // The quad height follows the taller glyph, and both digit quads below span the full
            // height of coordRect.
            val ratio = totalWidth / max(leftRect.height(), rightRect.height())
            val coordRect = getNumberCoordRect(polygon, ratio)
            listOf(
                RectF(
                    coordRect.left,
                    coordRect.top,
                    coordRect.left + coordRect.width() * leftRect.width() / totalWidth,
                    coordRect.bottom
                ),
                RectF(
                    coordRect.right - coordRect.width() * rightRect.width() / totalWidth,
                    coordRect.top,
                    coordRect.right,
                    coordRect.bottom
                )
            )
        }
    }

    /**
     * For center (0.5, 0.5), numberHeight 0.1 and ratio 1.4, the result is a 0.14 by 0.1 rect from
     * x 0.43 to 0.57 and y 0.45 to 0.55; top here is the smaller y.
     */
    private fun getNumberCoordRect(polygon: Polygon, widthByHeight: Float): RectF {
        val numberWidth = polygon.numberHeight * widthByHeight
        return RectF(
            polygon.center.x - numberWidth / 2,
            polygon.center.y - polygon.numberHeight / 2,
            polygon.center.x + numberWidth / 2,
            polygon.center.y + polygon.numberHeight / 2
        )
    }

    private fun constructTextureCoordsBuffer() = ByteBuffer.allocateDirect(vertexCount * 2 * 4)
        .run {
            order(ByteOrder.nativeOrder())
            asFloatBuffer()
        }
        .apply {
            lvl.polygons.forEach { polygon ->
                getNumberTextureRects(polygon).forEach { rect ->
                    put(Coord(rect.left, rect.bottom))
                    put(Coord(rect.left, rect.top))
                    put(Coord(rect.right, rect.top))
                    put(Coord(rect.left, rect.bottom))
                    put(Coord(rect.right, rect.top))
                    put(Coord(rect.right, rect.bottom))
                }
            }
            rewind()
        }

    private fun getNumberTextureRects(polygon: Polygon): List<RectF> {
        val n = number(polygon)
        // Gives one rect per decimal character, left to right, matching the order of
        // getNumberCoordRects: for 42, '4' comes before '2'.
        return n.toString().map { c ->
            RectF(fontRectFor(c)).let { rect ->
                // Normalize font map pixels to texture coordinates: pixel 128 becomes 0.25.
                RectF(rect.left / TEXTURE_SIZE, rect.top / TEXTURE_SIZE, rect.right / TEXTURE_SIZE, rect.bottom / TEXTURE_SIZE)
            }
        }
    }

    /**
     * The number depends only on the polygon's color as looked up in lvl.
     */
    private fun number(polygon: Polygon) = lvl.numberOf(polygon.color)

    /**
     * getValue throws NoSuchElementException when the font map has no rectangle for the character.
     */
    private fun fontRectFor(digit: Char): Rect = fontMap.second.getValue(digit)
    /**
     * Uses the last decimal character, so the digit 7 maps to '7'.
     */
    private fun fontRectFor(digit: Int): Rect = fontRectFor(digit.toString().last())

    /**
     * Any value of 9 or below, including 0, counts as one digit, and larger values count as two.
     */
    private fun digits(number: Int) = if (number > 9) 2 else 1
}
