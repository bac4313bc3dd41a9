// Stand-in for ML Kit's face detection, which is not served: finds faces with OpenCV's Haar
// cascade on the NV21 luma plane and completes a Play services Task off the caller's thread.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfRect
import org.opencv.objdetect.CascadeClassifier
import java.util.concurrent.Executors

class FaceDetectorOptions private constructor(val performanceMode: Int) {
    class Builder {
        private var performanceMode = PERFORMANCE_MODE_FAST

        fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }
        fun build() = FaceDetectorOptions(performanceMode)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
    }
}

class Face(val boundingBox: Rect)

class FaceDetector internal constructor(private val options: FaceDetectorOptions) {
    init {
        nu.pattern.OpenCV.loadLocally()
    }

    private val executor = Executors.newSingleThreadExecutor()
    private val classifier = CascadeClassifier("/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml")

    /**
     * This stub ignores the options' performance mode and the image's rotation, both of which ML
     * Kit's detector applies.
     */
    fun process(image: InputImage): Task<List<Face>> = Tasks.call(executor) {
        val luma = Mat(image.height, image.width, CvType.CV_8UC1)
        luma.put(0, 0, image.bytes.copyOf(image.width * image.height))
        val boxes = MatOfRect()
        classifier.detectMultiScale(luma, boxes)
        boxes.toArray().map { Face(Rect(it.x, it.y, it.x + it.width, it.y + it.height)) }
    }
}

object FaceDetection {
    fun getClient(options: FaceDetectorOptions) = FaceDetector(options)
}
