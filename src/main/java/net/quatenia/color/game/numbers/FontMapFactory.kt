/*
 * Renders a range of characters into a square, transparent bitmap used as a glyph atlas, recording
 * each glyph's cell as a CharRect. It can also write that pair to app-private files, or load a
 * prebuilt pair from the bundled assets. create() does the layout and drawing. store() runs
 * create() and then writes the PNG before the map. read() decodes the asset PNG and turns each
 * stored CharRect into an android Rect, keeping the map's order.
 */
package net.quatenia.color.game.numbers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

import com.google.common.base.Preconditions

import java.io.IOException

import net.quatenia.color.common.fontmap.CharRect
import net.quatenia.color.common.fontmap.FIRST_CHAR
import net.quatenia.color.common.fontmap.GAP
import net.quatenia.color.common.fontmap.LAST_CHAR
import net.quatenia.color.common.fontmap.TEXTURE_SIZE
import net.quatenia.color.common.fontmap.TEXT_SIZE
import net.quatenia.color.common.fontmap.readMap
import net.quatenia.color.common.fontmap.storeMap

class FontMapFactory(private val context: Context) {

    @Throws(IOException::class)
    fun store(): Bitmap {
        // The bitmap is returned only after both writes succeed; an IOException from the PNG write
        // stops the method before the map file is written.
        val pair = create()
        storeBitmap(pair.first)
        storeMap(pair.second)
        return pair.first
    }

    @Throws(IOException::class)
    private fun storeBitmap(bitmap: Bitmap) {
        // checkState throws IllegalStateException if compress reports failure, so a bad PNG write
        // fails loudly instead of leaving a silently empty file.
        context.openFileOutput(FILENAME_NUMBERS_BMP, Context.MODE_PRIVATE).use { stream ->
            Preconditions.checkState(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
        }
    }

    @Throws(IOException::class)
    private fun storeMap(map: Map<Char, CharRect>) {
        context.openFileOutput(FILENAME_NUMBERS_MAP, Context.MODE_PRIVATE).use { stream ->
            storeMap(stream, map)
        }
    }

    fun read(): Pair<Bitmap, Map<Char, Rect>> {
        val stream = context.assets.open(ASSET_PATH_NUMBERS_BMP)
        val options = BitmapFactory.Options()
        // ALPHA_8 keeps only the alpha channel, which holds the glyph shapes because create()
        // draws opaque black onto transparent pixels.
        options.inPreferredConfig = Bitmap.Config.ALPHA_8
        val bitmap = BitmapFactory.decodeStream(stream, null, options)!!
        stream.close()

        val mapStream = context.assets.open(ASSET_PATH_NUMBERS_MAP)
        val map = readMap(mapStream)
        val rects = LinkedHashMap<Char, Rect>(map.size)
        for (entry in map.entries) {
            rects[entry.key] = toRect(entry.value)
        }
        mapStream.close()

        return Pair(bitmap, rects)
    }

    fun create(): Pair<Bitmap, Map<Char, CharRect>> {
        val bitmap = Bitmap.createBitmap(TEXTURE_SIZE, TEXTURE_SIZE, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.TRANSPARENT)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.textSize = TEXT_SIZE
        paint.color = Color.BLACK

        val canvas = Canvas(bitmap)
        val rect = Rect()

        // Measuring the whole digit string at once gives one shared height and bottom offset, so
        // every glyph in a row uses the same baseline whatever its own bounds are.
        paint.getTextBounds("0123456789", 0, 10, rect)

        val textHeight = rect.height()
        val textBottomY = rect.bottom

        // Example: textHeight 130 gives rowHeight 165. The first row's bottom is then at y=165,
        // leaving 35px above the tallest glyph.
        val rowHeight = textHeight + GAP
        // rowStartY is the bottom edge of the current row, so the first row spans 0 to rowHeight.
        var rowStartY = rowHeight
        var currentStartX = GAP

        val bounds = LinkedHashMap<Char, CharRect>()

        // Lays the digits out left to right with 35px padding, wrapping to a new row at the bitmap edge
        for (c in FIRST_CHAR..LAST_CHAR) {
            paint.getTextBounds(c.toString(), 0, 1, rect)
            // The wrap test uses rect.right of the glyph about to be placed, so a glyph is moved
            // to the next row only when its ink would cross the right edge.
            if (currentStartX + rect.right > TEXTURE_SIZE) {
                rowStartY += rowHeight
                currentStartX = GAP
            }

            // Subtracting rect.left makes the ink start exactly at currentStartX; for example,
            // rect.left 3 and currentStartX 35 draw at x=32. Subtracting textBottomY puts the
            // bottom of the shared text box on rowStartY.
            canvas.drawText(
                    c.toString(),
                    (currentStartX - rect.left).toFloat(),
                    (rowStartY - textBottomY).toFloat(),
                    paint)

            // A cell's height is the row's shared textHeight, not the glyph's own height, so all
            // cells in a row line up; its width is the glyph's own ink width.
            bounds[c] = CharRect(
                    currentStartX,
                    rowStartY - textHeight,
                    currentStartX + rect.width(),
                    rowStartY)

            currentStartX += rect.width() + GAP
        }

        return Pair(bitmap, bounds)
    }

    /**
     * Copies the four edges one to one.
     */
    private fun toRect(charRect: CharRect): Rect {
        return Rect(charRect.left, charRect.top, charRect.right, charRect.bottom)
    }

    companion object {
        private const val FILENAME_NUMBERS_BMP = "numbers.png"
        private const val FILENAME_NUMBERS_MAP = "numbers.map"
        private const val ASSET_PATH_NUMBERS_BMP = "numbers/numbers.png"
        private const val ASSET_PATH_NUMBERS_MAP = "numbers/numbers.map"
    }

}
