/*
 * Turns a picked image URI into JPEG bytes whose size is bounded by maxDim. It opens the URI three
 * times: once to read the dimensions, once to decode a downsampled bitmap, and once to read the
 * EXIF orientation. The bitmap is rotated to match that orientation before it is recompressed.
 */
package com.tormenix.sirri

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri

import java.io.ByteArrayOutputStream

/** Decodes a picked image to a capped, EXIF-correct, JPEG-recompressed byte[]. */
object ImageImport {
    fun decodeSampled(cr: ContentResolver, uri: Uri, maxDim: Int): ByteArray? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass reads only the header. A null stream or an unreadable image leaves the
        // dimensions non-positive, which returns null below.
        cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // The sample size keeps doubling while half of either side at the next step would still
        // reach maxDim. For 4000x3000 with maxDim 1000 it stops at 4, which decodes about
        // 1000x750; either side can land just under twice maxDim.
        while (bounds.outWidth / (sample * 2) >= maxDim || bounds.outHeight / (sample * 2) >= maxDim) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
        val oriented = rotateIfNeeded(cr, bmp, uri)
        val out = ByteArrayOutputStream()
        oriented.compress(Bitmap.CompressFormat.JPEG, 88, out)
        return out.toByteArray()
    }

    private fun rotateIfNeeded(cr: ContentResolver, bmp: Bitmap, uri: Uri): Bitmap {
        // If the stream cannot be opened, the orientation counts as normal.
        val o = cr.openInputStream(uri)?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
            ?: ExifInterface.ORIENTATION_NORMAL
        val deg = when (o) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
        if (deg == 0) return bmp
        val m = Matrix().apply { postRotate(deg.toFloat()) }
        // The true argument turns on filtering during the rotated copy.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    }
}
