// Stand-in for ML Kit's InputImage, which needs the ML Kit runtime: holds the frame as given.
package com.google.mlkit.vision.common

class InputImage private constructor(
    val bytes: ByteArray,
    val width: Int,
    val height: Int,
    val rotationDegrees: Int,
    val format: Int
) {
    companion object {
        const val IMAGE_FORMAT_NV21 = 17

        fun fromByteArray(bytes: ByteArray, width: Int, height: Int, rotationDegrees: Int, format: Int) =
            InputImage(bytes, width, height, rotationDegrees, format)
    }
}
