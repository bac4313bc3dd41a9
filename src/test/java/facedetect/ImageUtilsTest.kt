/*
 * Checks ImageUtils against hand-worked values on small solid-colour bitmaps run under
 * Robolectric. The NV21 test pins the exact luma and chroma bytes and the buffer size. The crop
 * test compares the returned bitmap with the PNG decoded back from the temporary folder. The load
 * test covers a missing file and a file that holds no image.
 */
package facedetect

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageUtilsTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun bitmap(width: Int, height: Int, color: Int) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    @Test
    fun toNv21LumaThenInterleavedVU() {
        fun nv21(color: Int) = ImageUtils.toNv21(bitmap(4, 2, color)).map { it.toInt() and 0xff }
        // White gives luma ((220 * 255 + 128) shr 8) + 16 = 235, and both chroma weights sum to
        // zero, so chroma is 128; a 4x2 bitmap has chroma pairs only on row 0, at x 0 and 2.
        assertEquals(List(8) { 235 } + List(4) { 128 }, nv21(Color.WHITE))
        assertEquals(List(8) { 16 } + List(4) { 128 }, nv21(Color.BLACK))
        // Red gives luma 66 + 16 = 82, then V before U: V is 112 + 128 = 240, and U is -9562 shr
        // 8, which rounds down to -38, plus 128, giving 90.
        assertEquals(List(8) { 82 } + listOf(240, 90, 240, 90), nv21(Color.RED))
        // Odd sizes round the chroma planes up: 3x3 takes 9 luma bytes plus 2 * 2 pairs, which are
        // written at the even rows and columns 0 and 2.
        assertEquals(3 * 3 + 2 * 2 * 2, ImageUtils.toNv21(bitmap(3, 3, Color.BLUE)).size)
    }

    @Test
    fun cropFaceClampsAndSavesPng() {
        val source = bitmap(100, 80, Color.BLUE).apply { setPixel(99, 79, Color.RED) }
        val path = File(folder.root, "face.png").path
        // The box is clamped to (60, 50, 100, 80), giving 40x30, so the red source pixel (99, 79)
        // lands at (39, 29).
        val face = ImageUtils.cropFace(source, Rect(60, 50, 130, 120), path)
        val saved = BitmapFactory.decodeFile(path)
        for (crop in listOf(face, saved)) {
            assertEquals(listOf(40, 30, Color.RED), listOf(crop.width, crop.height, crop.getPixel(39, 29)))
        }
    }

    @Test
    fun loadBitmapGivesNullForMissingOrNoImage() {
        assertNull(ImageUtils.loadBitmap(File(folder.root, "missing.png").path, 6144))
        assertNull(ImageUtils.loadBitmap(folder.newFile("note.png").apply { writeText("no image") }.path, 6144))
    }
}
