/*
 * Exercises MLManager under Robolectric with a real application context. getFaceData reports
 * through a callback, so a helper idles the main looper until a Result arrives. compareFaces is
 * checked on small hand-made vectors, and face detection runs on a test photo and on a blank
 * image. Each test calls initialize before detecting, except the one that checks the failure when
 * it is not called.
 */
package facedetect

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper.getMainLooper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MLManagerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val photo = "src/test/resources/astronaut.png"
    private val manager = MLManager(RuntimeEnvironment.getApplication())

    /**
     * Polls for up to 60 seconds, idling the main looper so that callbacks posted there get
     * delivered; if none arrives in time, result!! throws.
     */
    private fun faceData(path: String, outputDir: String?): Result<Any> {
        var result: Result<Any>? = null
        manager.getFaceData(path, outputDir) { result = it }
        val deadline = System.currentTimeMillis() + 60_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result!!
    }

    @Suppress("UNCHECKED_CAST")
    private fun faces(path: String, outputDir: String?) = faceData(path, outputDir).getOrThrow() as List<Map<String, Any?>>

    @Test
    fun compareFaces() {
        val face = floatArrayOf(0.5f, -1f, 2f)
        // A vector and its copy must be similar with similarity 1; its negation must not be
        // similar.
        val same = manager.compareFaces(face, face.copyOf()) as Map<*, *>
        assertEquals(true, same["isSimilar"])
        assertEquals(1f, same["similarity"] as Float, 1e-6f)
        assertEquals(false, (manager.compareFaces(face, FloatArray(3) { -face[it] }) as Map<*, *>)["isSimilar"])
        // An empty vector gives no similarity value at all: null, together with isSimilar false.
        assertEquals(mapOf("isSimilar" to false, "similarity" to null), manager.compareFaces(floatArrayOf(), face))
    }

    @Test
    fun initializeOnceThenUninitializedFails() {
        // Before initialize, getFaceData fails with the exception Kotlin raises for reading an
        // unset lateinit property.
        assertTrue(faceData(photo, null).exceptionOrNull() is UninitializedPropertyAccessException)
        manager.initialize()
        // A second initialize must leave the manager working.
        manager.initialize()
        assertTrue(faceData(photo, null).isSuccess)
    }

    @Test
    fun getFaceDataEmbedsAndSavesFaces() {
        manager.initialize()
        // With no output directory, faces carry no image name and nothing is written to the
        // folder.
        val unsaved = faces(photo, null)
        assertNull(unsaved[0]["faceImageName"])
        assertEquals(0, folder.root.list()!!.size)

        val saved = faces(photo, folder.root.path)
        assertTrue(saved.isNotEmpty())
        saved.forEachIndexed { index, face ->
            assertEquals(128, (face["faceData"] as FloatArray).size)
            // Saved crops are named by their index in the result list.
            assertEquals("$index.png", face["faceImageName"])
        }
        assertTrue(BitmapFactory.decodeFile(File(folder.root, "0.png").path).width in 1 until 512)
        // The same photo embedded twice, once with saving and once without, must come out similar.
        assertEquals(true, (manager.compareFaces(saved[0]["faceData"] as FloatArray, unsaved[0]["faceData"] as FloatArray) as Map<*, *>)["isSimilar"])
    }

    @Test
    fun getFaceDataWithoutFacesOrFile() {
        manager.initialize()
        val blank = folder.newFile("blank.png")
        // A fresh ARGB_8888 bitmap is blank, so detection finds no faces and an empty list comes
        // back.
        blank.outputStream().use { Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertEquals(emptyList<Any>(), faces(blank.path, folder.root.path))
        assertEquals("Failed to get image from path", faceData(File(folder.root, "missing.png").path, null).exceptionOrNull()?.message)
    }
}
