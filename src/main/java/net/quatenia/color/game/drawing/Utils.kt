/*
 * Provides small OpenGL ES helpers: one appends a Coord to a FloatBuffer as an x, y pair, and the
 * other uploads a Bitmap as a mipmapped 2D texture and returns its GL name.
 */
package net.quatenia.color.game.drawing

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import java.nio.FloatBuffer
import net.quatenia.color.common.model.Coord

/**
 * Advances the buffer position by two floats.
 */
fun FloatBuffer.put(coord: Coord) {
    put(coord.x)
    put(coord.y)
}


/**
 * Leaves the new texture bound to GL_TEXTURE_2D and recycles the bitmap, so callers must not use
 * the bitmap afterwards. Throws if glGenTextures returned name 0.
 */
fun loadTexture(bitmap: Bitmap): Int {
    val textures = IntArray(1)
    GLES20.glGenTextures(1, textures, 0)
    if (textures[0] != 0) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
        bitmap.recycle()
    }
    if (textures[0] == 0) {
        throw RuntimeException("Error loading texture.")
    }
    return textures[0]
}
