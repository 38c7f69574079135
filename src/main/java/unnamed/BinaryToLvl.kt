/*
 * Decodes a gzip-compressed level: an int polygon count, then for each polygon an int color, a
 * byte point count, float-pair points, a snap position and a float snap angle.
 */
package unnamed

import net.quatenia.color.common.model.Coord
import net.quatenia.color.common.model.Lvl
import net.quatenia.color.common.model.Polygon
import java.io.DataInputStream
import java.io.InputStream
import java.util.zip.GZIPInputStream

fun lvlFromStream(inputStream: InputStream): Lvl {
    val dataInputStream = DataInputStream(GZIPInputStream(inputStream))
    val size = dataInputStream.readInt()
    val polygons = ArrayList<Polygon>()
    for (i in 0 until size){
        val color = dataInputStream.readInt()
        // read() returns a single unsigned byte, so each polygon holds at most 255 points.
        val pointSize = dataInputStream.read()
        val points = ArrayList<Coord>()
        for (j in 0 until pointSize){
            points.add(dataInputStream.readCoord())
        }
        val snapPos = dataInputStream.readCoord()
        val snapAngleRadians = dataInputStream.readFloat()
        polygons.add(Polygon(points, color, snapPos, snapAngleRadians))
    }
    dataInputStream.close()
    return Lvl(polygons)

}

/**
 * Kotlin evaluates arguments left to right, so the first float read becomes Coord's first
 * argument.
 */
fun DataInputStream.readCoord()=Coord(this.readFloat(), this.readFloat())
