package com.norderex.audiocode

/** Result of decoding a recording. */
data class DecodeResult(
    val text: String,
    val checksumOk: Boolean?,
    val foundStart: Boolean,
    val foundEnd: Boolean,
    val symbols: Int,
)
