/*
 * Holds stereo PCM with metadata; duration comes from left-channel length and sample rate.
 */
package com.norderex.audiocode

/** Encoded stereo PCM plus metadata. */
data class EncodedMessage(
    val left: ShortArray,
    val right: ShortArray,
    val sentText: String,
    val skipped: Int,
    val sampleRate: Int,
) {
    /**
     * Truncates toward zero, e.g. 22050 samples at 44100 Hz gives 500 ms.
     */
    val durationMs: Long get() = left.size * 1000L / sampleRate
}
