package net.quatenia.color.game

import android.opengl.GLES20

/**
 * Creates a shader of the given type, compiles the code into it and returns its id.
 */
fun loadShader(type: Int, shaderCode: String): Int =
    GLES20.glCreateShader(type).also { shader ->
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
    }
