/*
 * Builds a triangle mesh that outlines every polygon edge of the level as a thin band, uploads it
 * once to a GPU vertex buffer, and draws it in one flat color. Construction compiles the shader
 * program and creates the buffer, so it must run where a GL context is current. After that, draw
 * only rebinds this state and applies the caller's MVP matrix. The geometry is fixed at
 * construction, so later changes to lvl's polygons do not show up.
 */
package net.quatenia.color.game.drawing

import android.content.Context
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import net.quatenia.color.common.model.Lvl
import net.quatenia.color.game.loadShader
import net.quatenia.color.util.isDarkMode

class Lines(context: Context, private val lvl: Lvl) {

    private val vertexShaderCode =
        """
        uniform mat4 uMVPMatrix;
        attribute vec4 vPosition;

        void main() {
            gl_Position = uMVPMatrix * vPosition;
        }""".trimIndent()

    private val fragmentShaderCode =
        """
        precision mediump float;

        uniform vec4 uColor;

        void main() {
            gl_FragColor = uColor;
        }""".trimIndent()

    /**
     * Picked once, from the context's dark mode, when the object is built, so a theme change needs
     * a new instance.
     */
    private val color =
        if (context.isDarkMode) floatArrayOf(0.3F, 0.3F, 0.3F, 1.0F)
        else floatArrayOf(0.72F, 0.74F, 0.78F, 1.0F)
    /**
     * Full band width in the same coordinate space as the polygon paths, before the MVP transform;
     * each side of an edge gets halfWidth, which is 0.0005.
     */
    private val width = 0.001F
    private val halfWidth = width / 2

    private var program: Int
    private val vertexCount: Int
    private val positionBuffer: FloatBuffer
    private val positionBufferIndex: Int
    private val positionHandle: Int
    private val colorHandle: Int
    private val mvpMatrixHandle: Int

    init {
        val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode)
        val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode)
        program = GLES20.glCreateProgram().also {
            GLES20.glAttachShader(it, vertexShader)
            GLES20.glAttachShader(it, fragmentShader)
            GLES20.glLinkProgram(it)
        }

        // Each polygon edge is drawn as a quad of two triangles
        vertexCount = lineCount(lvl) * 6
        val buffers = IntArray(1)
        GLES20.glGenBuffers(buffers.size, buffers, 0)
        positionBufferIndex = buffers[0]
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition")
        // vertexCount must already be set here, because constructVertexBuffer sizes and fills the
        // buffer from it.
        positionBuffer = constructVertexBuffer()
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionBufferIndex)
        // limit() counts floats, so multiplying by 4 gives bytes: three 4-point polygons make 12
        // edges, 72 vertices, 144 floats and 576 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, positionBuffer.limit() * 4, positionBuffer, GLES20.GL_STATIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        colorHandle = GLES20.glGetUniformLocation(program, "uColor")
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix")
    }

    fun draw(mvpMatrix: FloatArray) {
        GLES20.glUseProgram(program)
        GLES20.glUniform4fv(colorHandle, 1, color, 0)
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionBufferIndex)
        GLES20.glEnableVertexAttribArray(positionHandle)
        // Two floats per vertex, so the stride is 8 bytes; the attribute keeps the buffer that was
        // bound when this pointer was set, so unbinding afterwards does not affect the draw.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount)
    }

    /**
     * A closed path of n points has n edges, because the last point joins back to the first, so
     * summing point counts gives the edge count.
     */
    private fun lineCount(lvl: Lvl) = lvl.polygons.map { it.path.size }.sum()

    private fun constructVertexBuffer(): FloatBuffer = ByteBuffer.allocateDirect(vertexCount * 2 * 4)
        .run {
            order(ByteOrder.nativeOrder())
            asFloatBuffer()
        }
        .apply {
            // Each edge becomes the triangles (c0+o, c0-o, c1+o) and (c0-o, c1-o, c1+o); the
            // modulo wraps the last point to the first, so a 3-point path gives edges 0→1, 1→2 and
            // 2→0, and an empty path adds nothing.
            lvl.polygons.forEach { polygon ->
                polygon.path.forEachIndexed { c0index, c0 ->
                    val c1 = polygon.path[(c0index + 1) % polygon.path.size]
                    // Perpendicular offset giving the edge its width
                    val offset = (c1 - c0).rotate90().normalized() * halfWidth
                    put(c0 + offset)
                    put(c0 - offset)
                    put(c1 + offset)
                    put(c0 - offset)
                    put(c1 - offset)
                    put(c1 + offset)
                }
            }
            // Each put advances the position to the end, and rewinding lets glBufferData read from
            // the first float.
            rewind()
        }
}
