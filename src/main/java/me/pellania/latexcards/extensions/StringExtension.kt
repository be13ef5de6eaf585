/*
 * String helpers for parsing yyyy-MM-dd dates and rendering a string as a QR code.
 */
package me.pellania.latexcards.extensions

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A new formatter is created on each access; input that does not parse makes parse throw
 * ParseException.
 */
val String.asDate: Date?
    get() = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(this)

/**
 * Returns a 512x512 pair: white on transparent first, black on white second. Both are null if
 * encoding throws.
 */
fun String.generateQRCode(): Pair<Bitmap?, Bitmap?> {
    return try {
        val encoder = BarcodeEncoder()
        val matrix = encoder.encode(this, BarcodeFormat.QR_CODE, 512, 512)
        Pair(
            createBitmap(matrix, Color.WHITE, Color.TRANSPARENT),
            createBitmap(matrix, Color.BLACK, Color.WHITE)
        )
    } catch (e: Exception) {
        Pair(null, null)
    }
}
