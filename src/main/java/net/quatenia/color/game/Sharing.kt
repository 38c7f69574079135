/*
 * Shares a snapshot of the game board through the Android share sheet. The GL frame is first
 * flipped and cropped to the board, then drawn inside a scaled border image on a background that
 * follows dark mode. The result is written as a PNG into a cache subfolder and exposed through a
 * FileProvider URI. share runs these steps in order, and writeFile and share must agree on the
 * same cacheDir/IMAGE_DIR location.
 */
package net.quatenia.color.game

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.quatenia.color.R
import net.quatenia.color.util.isDarkMode

private const val FILE_PROVIDER_AUTHORITY = "net.quatenia.color.fileprovider"
private const val IMAGE_DIR = "shared_images"

suspend fun share(activity: Activity, glBitmap: Bitmap) {

    val bitmap = prepareBitmap(activity, glBitmap)

    // save bitmap to file
    val filename = writeFile(activity, bitmap)

    // create URI for file
    val imagePath = File(activity.cacheDir, IMAGE_DIR)
    val file = File(imagePath, filename)
    // getUriForFile throws if this authority does not match a declared provider or the file is
    // outside its configured paths.
    val uri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file)

    // build intent
    val intent = Intent().apply {
        action = Intent.ACTION_SEND
        // Without this grant, the receiving app cannot open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // For a FileProvider URI, getType derives the MIME type from the ".png" extension.
        setDataAndType(uri, activity.contentResolver.getType(uri))
        putExtra(Intent.EXTRA_TEXT, "Try Color Mania: https://link.example/share #ColorMania")
        putExtra(Intent.EXTRA_STREAM, uri)
    }

    activity.startActivity(Intent.createChooser(intent, "Share to:"))
}

/**
 * Returns only the file name, and share rebuilds the path from the same folder. The work runs on
 * the IO dispatcher.
 */
private suspend fun writeFile(context: Context, bitmap: Bitmap): String {
    return withContext(Dispatchers.IO) {
        // ensure only one image is stored at a time
        val imagePath = File(context.cacheDir, IMAGE_DIR)
        // Clearing the folder first means the file from any earlier share is gone once a new share
        // starts.
        imagePath.deleteRecursively()

        // generate a random filename
        val filename = "image_${Random.nextInt(0, 1_000_000)}.png"

        // write bitmap to file
        imagePath.mkdirs()
        val fos = FileOutputStream("$imagePath/$filename")
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
        fos.close()
        filename
    }
}

/**
 * Takes a raw GL image, crops it to a board and adds a border around it.
 */
private suspend fun prepareBitmap(context: Context, glBitmap: Bitmap): Bitmap {
    return withContext(Dispatchers.Default) {
        val cropped = glBitmap.extractFromGlBitmap()
        // The caller's bitmap is recycled here, so it must not be used after share is called.
        glBitmap.recycle()

        // Add border with 25% width/height on each side and match colors
        val border = readBorder(context)
        // For example, a 400 px crop gives an inset of 100, so the output is 600×600 with the
        // board centred.
        val borderInset = (cropped.width * 0.25f).roundToInt()
        val size = cropped.width + 2 * borderInset
        val withBorder = Bitmap.createBitmap(size, size, cropped.config)

        val canvas = Canvas(withBorder)
        val paint = Paint().apply {
            color = if (context.isDarkMode) Color.BLACK else Color.WHITE
            style = Paint.Style.FILL
        }
        // Filling first gives a solid background wherever the border image has transparent pixels.
        canvas.drawPaint(paint)
        // The border image is stretched to the full output square. In dark mode it is inverted to
        // match the black fill.
        canvas.drawBitmap(
            border, // source
            Rect(0, 0, border.width, border.height), // source region
            Rect(0, 0, size, size), // target region
            if (context.isDarkMode) invertingPaint() else null
        )
        canvas.drawBitmap(
            cropped,
            Rect(0, 0, cropped.width, cropped.height),
            Rect(borderInset, borderInset, borderInset + cropped.width, borderInset + cropped.height),
            null
        )

        border.recycle()
        withBorder
    }
}

/**
 * Turns each pixel grey, then flips the RGB channels to 255 minus their value and leaves alpha as
 * it is. For example, grey 200 becomes 55.
 */
fun invertingPaint(): Paint {
    val grayscale = ColorMatrix().apply {
        setSaturation(0f)
    }
    val colorFilter = ColorMatrixColorFilter(ColorMatrix().apply {
        set(floatArrayOf(
            -1f, 0f, 0f, 0f, 255f,
            0f, -1f, 0f, 0f, 255f,
            0f, 0f, -1f, 0f, 255f,
            0f, 0f, 0f, 1f, 0f,
        ))
        // With preConcat, the grayscale step runs before the inversion.
        preConcat(grayscale)
    })
    return Paint().apply { setColorFilter(colorFilter) }
}

private suspend fun readBorder(context: Context): Bitmap {
    return withContext(Dispatchers.IO) {
        BitmapFactory.decodeResource(context.resources, R.drawable.border)
    }
}

private fun Bitmap.extractFromGlBitmap(): Bitmap {
    // flip the board image vertically
    val matrix = Matrix().apply {

        // GL read-back rows run bottom-up, so the crop is mirrored vertically to show it upright.
        postScale(1f, -1f, width / 2f, height / 2f)
    }

    // extract the inner square of the board image
    val size = (width * GameViewConfig.levelEndScale).roundToInt()
    val x = (width - size) / 2 // horizontally centered
    // This equals 1.25 × height / width.
    val surfaceAspectRatio = 1.25f / width * height
    val bottomMargin = GameViewConfig.levelEndY
    val surfaceHeight = height
    // This is the distance from the top of the surface to the crop. Because rows are bottom-up,
    // the source y below is measured as surfaceHeight − yFromTop − size.
    val yFromTop = ((surfaceAspectRatio / 2 - bottomMargin) / surfaceAspectRatio * surfaceHeight).roundToInt()

    return Bitmap.createBitmap(
        this, x, surfaceHeight - yFromTop - size, size, size, matrix, true
    )
}
