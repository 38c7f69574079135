/*
 * Draws every polygon of the level as triangles in a single draw call, using a fragment shader
 * that can reveal each polygon as a circle growing from a center point. The constructor builds the
 * shader program and triangulates each polygon path into a static position buffer. It also fills a
 * static color buffer with one ABGR int per vertex, while the center and time buffers get their
 * data later. requestRefresh only sets a flag, and the next draw rebuilds and uploads the center
 * and time buffers before binding all four attributes. Every buffer walks lvl.polygons in the same
 * order and writes (path.size - 2) * 3 vertices per polygon, so entry i of each buffer describes
 * the same vertex.
 */
package net.quatenia.color.game.drawing

import android.content.Context
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.IntBuffer
import net.quatenia.color.common.model.Lvl
import net.quatenia.color.common.util.argbToAbgr
import net.quatenia.color.game.DarkeningColorConverter
import net.quatenia.color.game.drawing.geometry.Triangulator
import net.quatenia.color.game.loadShader
import net.quatenia.color.settings.Settings
import unnamed.LevelData

class Polygons(context: Context,
               private val levelData: LevelData) {
    private val colorConverter = DarkeningColorConverter(context)
    private val lvl = levelData.lvl
    private val animationDuration = 8.0f  // 8 seconds

    private val animationRadius = 1.0f    // in game coordinates
    /**
     * With a 1.0 radius over 8 seconds this is 0.125 units per second, and it is pasted into the
     * shader source as the literal 0.125.
     */
    private val animationSpeed = animationRadius / animationDuration

    /**
     * The vertex shader passes the untransformed xy to the fragment stage, so the reveal circle is
     * measured in game coordinates rather than screen pixels.
     */
    private val vertexShaderCode = """uniform mat4 uMVPMatrix;
attribute vec4 vPosition;
attribute vec2 vCenter;
attribute vec4 vColor;
attribute float vTime;

varying vec2 fPosition;
varying vec2 fCenter;
varying vec4 fColor;
varying float fTime;

void main() {
    gl_Position = uMVPMatrix * vPosition;
    fPosition = vPosition.xy;
    fCenter = vCenter;
    fColor = vColor;
    fTime = vTime;
}"""

    /**
     * A fragment is discarded when its time is zero or less, or when uTime has not yet passed it.
     * With animations on, the radius is r = t*0.125 + t*t*0.125, so at t = 2 seconds r = 0.25 +
     * 0.5 = 0.75. After 8 seconds the fragment is always filled. Kotlin writes the floats as "8.0"
     * and "0.125", which GLSL parses as float literals.
     */
    private fun fragmentShaderCode(animations: Boolean) = """
        precision highp float;

        uniform float uTime;

        varying vec2 fPosition;
        varying vec2 fCenter;
        varying vec4 fColor;
        varying float fTime;

        void main() {
            if (fTime <= 0.0) {
                discard;
                return;
            }
            float timeDiff = uTime - fTime;
            if (timeDiff <= 0.0) {
                discard;
                return;
            }
            ${if (animations) """
            if (timeDiff > $animationDuration) {
                gl_FragColor = fColor;
                return;
            }
            vec2 distVec = fPosition - fCenter;
            float distSq = distVec.x * distVec.x + distVec.y * distVec.y;
            float r = timeDiff * $animationSpeed + timeDiff * timeDiff * $animationSpeed;
            float rSq = r * r;
            if (distSq > rSq) {
                discard;
            } else {
                gl_FragColor = fColor;
            }
            """
        else "gl_FragColor = fColor;"
        }}""".trimIndent()

    /**
     * The animations setting is read only here, so the shader keeps the variant chosen when this
     * object was built.
     */
    private val program: Int = GLES20.glCreateProgram().also {
        val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode)
        val animationSetting = Settings.get(Settings.ANIMATIONS, context)
        val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER,
                fragmentShaderCode(animationSetting))

        GLES20.glAttachShader(it, vertexShader)
        GLES20.glAttachShader(it, fragmentShader)
        GLES20.glLinkProgram(it)
    }

    /**
     * A polygon with n points gives n - 2 triangles of 3 vertices each, so a quad adds 2 triangles
     * and 6 vertices.
     */
    private val vertexCount: Int = triangleCount(lvl) * 3
    private val triangulator = Triangulator()

    /**
     * Holds the four buffer names in a fixed order: position, color, center, time.
     */
    private val buffers = IntArray(4)

    private val positionBufferIndex: Int
    private val positionHandle: Int
    private val positionBuffer: FloatBuffer

    private val colorBufferIndex: Int
    private val colorHandle: Int
    private val colorBuffer: IntBuffer

    private val centerBufferIndex: Int
    private val centerHandle: Int

    private val timeBufferIndex: Int
    private val timeHandle: Int

    private val mvpMatrixHandle: Int
    private val uTimeHandle: Int

    /**
     * These are assigned only in refresh, which the first draw always runs because needsRefresh
     * starts true.
     */
    private lateinit var centerBuffer: FloatBuffer
    private lateinit var timeBuffer: FloatBuffer


    init {
        GLES20.glGenBuffers(4, buffers, 0)

        positionBufferIndex = buffers[0]
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition")
        positionBuffer = constructPositionBuffer()
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionBufferIndex)
        // A freshly allocated buffer has limit equal to capacity, so limit * 4 is the full byte
        // size of the vertex data.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                positionBuffer.limit() * 4, // in bytes,
                positionBuffer,
                GLES20.GL_STATIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        colorBufferIndex = buffers[1]
        colorHandle = GLES20.glGetAttribLocation(program, "vColor")
        colorBuffer = constructColorBuffer()
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, colorBufferIndex)
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                colorBuffer.limit() * 4, // in bytes,
                colorBuffer,
                GLES20.GL_STATIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        // The center and time buffer names get no data here; refresh uploads it on the first draw.
        centerBufferIndex = buffers[2]
        centerHandle = GLES20.glGetAttribLocation(program, "vCenter")

        timeBufferIndex = buffers[3]
        timeHandle = GLES20.glGetAttribLocation(program, "vTime")

        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix")
        uTimeHandle = GLES20.glGetUniformLocation(program, "uTime")
    }

    fun draw(mvpMatrix: FloatArray) {
        GLES20.glUseProgram(program)

        // The refresh runs before the attribute pointers are set up, so those pointers refer to
        // the data just uploaded.
        if (needsRefresh) refresh()

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionBufferIndex)
        GLES20.glEnableVertexAttribArray(positionHandle)
        GLES20.glVertexAttribPointer(positionHandle, 2,
                GLES20.GL_FLOAT,
                false,
                8, // 2 * 4 bytes stride (2 floats)
                0) // offset
        // Unbinding is harmless because glVertexAttribPointer records the buffer that was bound
        // when it was called.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, colorBufferIndex)
        GLES20.glEnableVertexAttribArray(colorHandle)
        // Each color int is read as four bytes in memory order, normalized from 0..255 to 0..1, so
        // with native little-endian order the int's lowest byte becomes the first component.
        GLES20.glVertexAttribPointer(colorHandle, 4,
                GLES20.GL_UNSIGNED_BYTE,
                true,
                4, // 4 bytes stride (4 unsigned bytes)
                0) // offset
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, centerBufferIndex)
        GLES20.glEnableVertexAttribArray(centerHandle)
        GLES20.glVertexAttribPointer(centerHandle, 2,
                GLES20.GL_FLOAT,
                false,
                8, // 2 * 4 bytes stride (2 floats)
                0) // offset
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, timeBufferIndex)
        GLES20.glEnableVertexAttribArray(timeHandle)
        GLES20.glVertexAttribPointer(timeHandle, 1,
                GLES20.GL_FLOAT,
                false,
                4, // 4 bytes stride (1 float)
                0) // offset
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0)
        // uptimeNow is divided by 1000, and the shader subtracts each vertex's time value from the
        // result.
        GLES20.glUniform1f(uTimeHandle, levelData.uptimeNow() / 1000f)

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount)
    }


    /**
     * The triangulator returns three indices into the path per triangle, and each resolved Coord
     * is written as an x, y float pair.
     */
    private fun constructPositionBuffer(): FloatBuffer {
        val buffer = ByteBuffer.allocateDirect(vertexCount * 2 * 4) // 4 bytes per float
        buffer.order(ByteOrder.nativeOrder())
        val floatBuffer = buffer.asFloatBuffer()

        for (polygon in lvl.polygons) {
            val coords = polygon.path
            // Throws IllegalStateException for any path with fewer than three points.
            check(coords.size >= 3)
            val startIndices = triangulator.computeTriangles(coords)
            for (i in 0 until coords.size - 2) {
                val startIndex = i * 3
                floatBuffer.put(coords[startIndices[startIndex]])
                floatBuffer.put(coords[startIndices[startIndex + 1]])
                floatBuffer.put(coords[startIndices[startIndex + 2]])
            }
        }
        // Rewinding sets the position back to 0, because glBufferData reads from the buffer's
        // current position.
        floatBuffer.rewind()
        return floatBuffer
    }

    private fun constructColorBuffer(): IntBuffer {
        val buffer = ByteBuffer.allocateDirect(vertexCount * 4) // 4 bytes per integer
        buffer.order(ByteOrder.nativeOrder())
        val intBuffer = buffer.asIntBuffer()

        for (polygon in lvl.polygons) {
            val abgr = colorConverter.convertColor(polygon.color).argbToAbgr()
            // This repeat count must match the vertices that constructPositionBuffer emits for the
            // same polygon, or the colors shift onto other polygons.
            val repeat = (polygon.path.size - 2) * 3
            for (i in 0 until repeat) {
                intBuffer.put(abgr)
            }
        }

        intBuffer.rewind()
        return intBuffer
    }

    private fun constructCenterBuffer(): FloatBuffer {
        val buffer = ByteBuffer.allocateDirect(vertexCount * 2 * 4) // 4 bytes per float
        buffer.order(ByteOrder.nativeOrder())
        val floatBuffer = buffer.asFloatBuffer()

        for (polygon in lvl.polygons) {
            // Every vertex of a polygon carries the same center, so the shader measures its
            // distance from one point per polygon.
            val center = polygon.revealedCenter
            val repeat = (polygon.path.size - 2) * 3
            for (i in 0 until repeat) {
                floatBuffer.put(center)
            }
        }

        floatBuffer.rewind()
        return floatBuffer
    }

    private fun constructTimeBuffer(): FloatBuffer {
        val buffer = ByteBuffer.allocateDirect(vertexCount * 4) // 4 bytes per float
        buffer.order(ByteOrder.nativeOrder())
        val floatBuffer = buffer.asFloatBuffer()

        for (polygon in lvl.polygons) {
            // A value of zero or less makes the shader discard the whole polygon.
            val seconds = polygon.revealedAtUptimeSeconds
            val repeat = (polygon.path.size - 2) * 3
            for (i in 0 until repeat) {
                floatBuffer.put(seconds)
            }
        }

        floatBuffer.rewind()
        return floatBuffer
    }

    private fun triangleCount(lvl: Lvl): Int = lvl.polygons.map { it.path.size - 2 }.sum()


    /**
     * Marked volatile so a request made on another thread becomes visible to the thread that calls
     * draw.
     */
    @Volatile
    private var needsRefresh: Boolean = true

    fun requestRefresh() {
        needsRefresh = true
    }

    private fun refresh() {
        // The flag is cleared before rebuilding, so a request that arrives during the rebuild
        // triggers another refresh on the next draw.
        needsRefresh = false

        centerBuffer = constructCenterBuffer()
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, centerBufferIndex)
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                centerBuffer.limit() * 4, // in bytes,
                centerBuffer,
                GLES20.GL_DYNAMIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        timeBuffer = constructTimeBuffer()
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, timeBufferIndex)
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                4 * timeBuffer.limit(), // in bytes
                timeBuffer,
                GLES20.GL_DYNAMIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }
}
