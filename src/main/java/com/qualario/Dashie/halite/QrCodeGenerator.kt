/*
 * Turns text into a square black-and-white QR bitmap using the ZXing writer, one bitmap pixel per
 * matrix cell, and returns null when encoding throws WriterException.
 */
package com.qualario.Dashie.halite

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter

object QrCodeGenerator {
    /** A [size] x [size] black-on-white QR code of [text], or null when it can't be encoded. */
    fun generateQrCode(text: String, size: Int): Bitmap? {
        return try {
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
            // Pixels are in row order: index i is column i % size and row i / size, so with size
            // 200, index 401 is x 1, y 2.
            val pixels = IntArray(size * size) { i ->
                if (matrix.get(i % size, i / size)) Color.BLACK else Color.WHITE
            }
            Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
        } catch (e: WriterException) {
            Log.w("QrCodeGenerator", "QR code failed: ${e.message}")
            null
        }
    }
}
