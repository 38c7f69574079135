/*
 * Writes and reads a character-to-rectangle map as big-endian ints: first the entry count, then
 * for each entry the char code followed by left, top, right and bottom. readMap must consume
 * fields in exactly the order that storeMap and writeRect produce them.
 */
package net.quatenia.color.common.fontmap

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream

const val FIRST_CHAR = '0'
const val LAST_CHAR = '9'
const val TEXT_SIZE = 180.0F
const val SPACE_SIZE = 10.0F
const val TEXTURE_SIZE = 512
const val GAP = 35

fun storeMap(out: OutputStream, map: Map<Char, CharRect>) {
    // The wrapper is never closed here, so the caller keeps ownership of the underlying stream.
    DataOutputStream(out).run {
        writeInt(map.size)
        map.entries.forEach {
            writeInt(it.key.toInt())
            writeRect(this, it.value)
        }
    }
}

fun readMap(input: InputStream): Map<Char, CharRect> {
    val map = mutableMapOf<Char, CharRect>()

    DataInputStream(input).run {
        val amount = readInt()

        for (i in 0 until amount) {
            // Char codes travel as full ints and are narrowed back with toChar. An empty map
            // round-trips as a lone zero count.
            map[readInt().toChar()] = readCharRect(this)
        }
    }

    return map
}

private fun readCharRect(stream: DataInputStream) = stream.run {
    CharRect(readInt(), readInt(), readInt(), readInt())
}

private fun writeRect(stream: DataOutputStream, rect: CharRect): Unit = stream.run {
    writeInt(rect.left)
    writeInt(rect.top)
    writeInt(rect.right)
    writeInt(rect.bottom)
}
