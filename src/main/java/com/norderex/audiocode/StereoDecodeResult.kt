package com.norderex.audiocode

/**
 * Keeps the mixed, left and right channel results apart so that any one of them can be picked.
 */
data class StereoDecodeResult(
    val mix: DecodeResult,     // canal mixado
    val left: DecodeResult,    // canal esquerdo
    val right: DecodeResult    // canal direito
) {
    /** Retorna o melhor resultado (prioriza checksum OK). */
    val best: DecodeResult
        get() = listOf(mix, left, right)
            .firstOrNull { it.checksumOk == true }
            ?: mix
}
