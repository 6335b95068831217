/*
 * Pairs a symbol's note index with its left and right channel amplitudes.
 */
package com.norderex.audiocode

data class SonicUnit(
    val note: Int,
    val amplitudeL: Float,
    val amplitudeR: Float
)
