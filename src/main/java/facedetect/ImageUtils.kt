package facedetect

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import java.io.FileOutputStream

object ImageUtils {
    /**
     * Decodes the image file at path, or null where it is missing or no image
     */
    fun loadBitmap(path: String, bufferSize: Int): Bitmap? {
        val options = BitmapFactory.Options().apply { inTempStorage = ByteArray(bufferSize) }
        return BitmapFactory.decodeFile(path, options)
    }

    /**
     * Crops the face's box, clamped to the bitmap, and saves it as a PNG where savePath is given
     */
    fun cropFace(bitmap: Bitmap, rect: Rect, savePath: String?): Bitmap {
        val box = Rect(rect)
        box.intersect(0, 0, bitmap.width, bitmap.height)
        val face = Bitmap.createBitmap(bitmap, box.left, box.top, box.width(), box.height())
        savePath?.let { path ->
            FileOutputStream(path).use { face.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return face
    }

    /**
     * Converts the bitmap's pixels to NV21 (BT.601): the luma plane, then V and U at half resolution
     */
    fun toNv21(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        val nv21 = ByteArray(width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2))
        var uvIndex = width * height
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = pixels[y * width + x]
                val r = (pixel shr 16) and 0xff
                val g = (pixel shr 8) and 0xff
                val b = pixel and 0xff
                nv21[y * width + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                if (y % 2 == 0 && x % 2 == 0) {
                    nv21[uvIndex++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                    nv21[uvIndex++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                }
            }
        }
        return nv21
    }
}
