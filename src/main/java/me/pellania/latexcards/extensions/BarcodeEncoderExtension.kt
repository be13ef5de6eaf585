/*
 * Converts a ZXing BitMatrix into an ARGB_8888 bitmap of the same size, painting set modules with
 * primary and unset modules with secondary.
 */
package me.pellania.latexcards.extensions

import android.graphics.Bitmap
import com.google.zxing.common.BitMatrix

fun createBitmap(matrix: BitMatrix, primary: Int, secondary: Int): Bitmap {
    val width: Int = matrix.width
    val height: Int = matrix.height
    val bmp = IntArray(width * height)
    for (y in 0 until height) {
        // Pixels are row-major: x=3, y=2 with width 512 goes to index 1027, which matches the
        // stride of width passed to setPixels.
        val offset = y * width
        for (x in 0 until width) {
            bmp[offset + x] = if (matrix[x, y]) primary else secondary
        }
    }
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.setPixels(bmp, 0, width, 0, 0, width, height)
    return bitmap
}
