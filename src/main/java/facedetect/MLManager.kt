package facedetect

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.CompatibilityList
import org.tensorflow.lite.gpu.GpuDelegate
import org.tensorflow.lite.support.common.FileUtil
import org.tensorflow.lite.support.common.TensorOperator
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import kotlin.math.pow
import kotlin.math.sqrt

class MLManager(private val context: Context) {
    // Private properties
    private val bufferSize = 6144  // Passed to the bitmap loader
    private val inputSize = 160    // Model input size
    private val embeddingSize = 128 // Size of face embedding vector
    private val similarityThreshold = 0.5  // Threshold for face matching
    private val modelPath = "model.tflite"  // Path to the TFLite model

    private lateinit var interpreter: Interpreter  // TensorFlow Lite interpreter
    private var initialized = false

    // Image processing pipeline
    private val imageTensorProcessor = ImageProcessor.Builder()
        .add(ResizeOp(inputSize, inputSize, ResizeOp.ResizeMethod.BILINEAR))
        .add(ImageNormalizer())
        .build()

    // Face detector setup with fast performance mode
    private val faceDetectorOptions = FaceDetectorOptions.Builder()
        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
        .build()

    private val faceDetector = FaceDetection.getClient(faceDetectorOptions)
    private val scope = CoroutineScope(Dispatchers.Main)
    // The interpreter is not thread-safe, and a GPU delegate must run on the thread that added it,
    // so one thread builds and runs it.
    private val inferenceDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * Preprocesses an image for the face recognition model
     */
    private fun preprocess(bitmap: Bitmap): ByteBuffer {
        val tensorImage = TensorImage.fromBitmap(bitmap)
        return imageTensorProcessor.process(tensorImage).buffer
    }

    /**
     * Calculates cosine similarity between two face embeddings
     */
    private fun cosineSimilarity(a: FloatArray, b: FloatArray): Float {
        val squaredSumA = a.map { it * it }.sum()
        val squaredSumB = b.map { it * it }.sum()
        val normA = sqrt(squaredSumA)
        val normB = sqrt(squaredSumB)
        // Indexes b by a's indices, so b must be at least as long as a. An all-zero vector makes
        // the norm product 0 and the result NaN.
        val dotProduct = a.indices.map { a[it] * b[it] }.sum()
        return dotProduct / (normA * normB)
    }

    /**
     * Extracts and processes face embedding from a bitmap
     */
    private suspend fun getEmbedding(bitmap: Bitmap, rect: Rect, savePath: String?): FloatArray {
        return withContext(inferenceDispatcher) {
            val faceImage = ImageUtils.cropFace(bitmap, rect, savePath)
            return@withContext embed(faceImage)
        }
    }

    /**
     * Generates face embedding using the TFLite model
     */
    private fun embed(bitmap: Bitmap): FloatArray {
        val preprocessedBuffer = preprocess(bitmap)
        val embedding = runInterpreter(preprocessedBuffer)
        // Only row 0 exists because the batch holds one image.
        return embedding[0]
    }

    /**
     * Loads and processes an image from a file path
     */
    private suspend fun getImageFromPath(path: String): Pair<Bitmap, InputImage> {
        return withContext(Dispatchers.Default) {
            val bitmap = ImageUtils.loadBitmap(path, bufferSize)
                ?: throw Exception("Failed to get image from path")

            // NV21 with rotation 0, so the bitmap must already be upright for detection.
            val yuv = ImageUtils.toNv21(bitmap)
            val inputImage = InputImage.fromByteArray(
                yuv,
                bitmap.width,
                bitmap.height,
                0,
                InputImage.IMAGE_FORMAT_NV21
            )

            Pair(bitmap, inputImage)
        }
    }

    /**
     * Runs the face recognition model
     */
    private fun runInterpreter(input: ByteBuffer): Array<FloatArray> {
        // Batch of one with 128 floats. The model's output tensor must match this [1, 128] shape.
        val output = Array(1) { FloatArray(embeddingSize) }
        interpreter.run(input, output)
        return output
    }

    /**
     * Detects faces in the image at the given path and computes an embedding for each
     */
    fun getFaceData(filePath: String, outputDir: String?, completion: (Result<Any>) -> Unit) {
        scope.launch {
            try {
                val (bitmap, inputImage) = getImageFromPath(filePath)

                // The Task listeners are not suspending, so the success path relaunches on scope
                // to call the suspend getEmbedding.
                faceDetector.process(inputImage)
                    .addOnSuccessListener { faces ->
                        scope.launch {
                            try {
                                // No faces gives an empty list and still reports success. The
                                // first failing face fails the whole call through the catch below.
                                val result = faces.mapIndexed { index, face ->
                                    val faceImageName = outputDir?.let { "${index}.png" }
                                    val faceImagePath = outputDir?.let { "$it/$faceImageName" }

                                    val embedding = getEmbedding(bitmap, face.boundingBox, faceImagePath)
                                    mapOf(
                                        "faceData" to embedding,
                                        "faceImageName" to faceImageName
                                    )
                                }
                                completion(Result.success(result))
                            } catch (e: Exception) {
                                completion(Result.failure(e))
                            }
                        }
                    }
                    .addOnFailureListener { exception ->
                        completion(Result.failure(exception))
                    }
            } catch (e: Exception) {
                // Covers load or conversion failures before detection starts. Each path calls
                // completion once.
                completion(Result.failure(e))
            }
        }
    }

    /**
     * Compares two face embeddings and determines if they match
     */
    fun compareFaces(data1: FloatArray, data2: FloatArray): Any {
        val similarity = if (data1.isNotEmpty() && data2.isNotEmpty()) {
            cosineSimilarity(data1, data2)
        } else null

        // Strictly greater than 0.5. A NaN similarity also compares false here, and empty input
        // gives null, so both report not similar.
        val isSimilar = similarity?.let { it > similarityThreshold } ?: false
        return mapOf(
            "isSimilar" to isSimilar,
            "similarity" to similarity
        )
    }

    /**
     * Initializes the TFLite model with appropriate delegates
     */
    @Throws(IOException::class)
    fun initialize() {
        // Repeat calls are no-ops. embed() and compareFaces-ready data depend on this having run,
        // since interpreter is lateinit and throws if it is read before assignment.
        if (initialized) return

        fun options() = Interpreter.Options().apply {
            // Try to use GPU, fallback to CPU if not available
            if (CompatibilityList().isDelegateSupportedOnThisDevice) {
                // Uses the GPU delegate when supported, otherwise four CPU threads. NNAPI is
                // requested in both cases.
                addDelegate(GpuDelegate(CompatibilityList().bestOptionsForThisDevice))
            } else {
                setNumThreads(4)  // Fallback to multi-threaded CPU
            }
            setUseNNAPI(true)  // Try to use Android Neural Networks API
        }

        val modelBuffer = FileUtil.loadMappedFile(context, modelPath)
        interpreter = runBlocking(inferenceDispatcher) { Interpreter(modelBuffer, options()) }
        initialized = true
    }

    /**
     * Standardizes pixel values before inference
     */
    private class ImageNormalizer : TensorOperator {
        override fun apply(input: TensorBuffer): TensorBuffer {
            val pixels = input.floatArray
            val mean = pixels.average().toFloat()
            // Per-image standardization over all channels. The floor keeps a uniform crop (zero
            // spread) from dividing by zero. For a 160x160 RGB input that is 76800 values, so the
            // floor is 1/sqrt(76800), about 0.0036.
            val std = sqrt(pixels.map { (it - mean).pow(2) }.sum() / pixels.size)
                .coerceAtLeast(1.0f / sqrt(pixels.size.toFloat()))

            pixels.indices.forEach { i ->
                pixels[i] = (pixels[i] - mean) / std
            }

            // Result is written into a new FLOAT32 buffer of the input's shape rather than
            // returned in place.
            val output = TensorBuffer.createFixedSize(input.shape, DataType.FLOAT32)
            output.loadArray(pixels)
            return output
        }
    }
}
