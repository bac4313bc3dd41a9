// Stand-in for TensorFlow Lite's GPU delegate: this machine has no GPU delegate, so
// CompatibilityList reports none and MLManager takes its CPU branch.
package org.tensorflow.lite.gpu

import org.tensorflow.lite.Delegate

class GpuDelegate(private val options: Options) : Delegate {
    class Options

    override fun getNativeHandle() = 0L
}

class CompatibilityList {
    val isDelegateSupportedOnThisDevice = false
    val bestOptionsForThisDevice = GpuDelegate.Options()
}
