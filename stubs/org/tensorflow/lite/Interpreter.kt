// Stand-in for TensorFlow Lite's Interpreter, whose native runtime is built for Android alone:
// run() fills the output row with the mean of each equal band of the input floats.
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.ByteOrder

class Interpreter(private val model: ByteBuffer, private val options: Options) {
    // The stand-in runs on the calling thread alone, so the options change nothing.
    class Options {
        fun addDelegate(delegate: Delegate) = this
        fun setNumThreads(numThreads: Int) = this
        fun setUseNNAPI(useNNAPI: Boolean) = this
    }

    fun run(input: Any, output: Any) {
        val floats = (input as ByteBuffer).duplicate().order(ByteOrder.nativeOrder()).rewind().asFloatBuffer()
        val row = (output as Array<*>)[0] as FloatArray
        val band = floats.remaining() / row.size
        for (i in row.indices) {
            row[i] = (0 until band).sumOf { floats.get(i * band + it).toDouble() }.toFloat() / band
        }
    }
}
