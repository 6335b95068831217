package com.norderex.audiocode

/**
 * Parâmetros globais do protocolo.
 * Todas as durações estão em milissegundos.
 */
object SonicProtocol {

    const val SAMPLE_RATE = 44100

    // Durações internas
    const val TONE_MS = 80
    /**
     * Together with TONE_MS, this sets one symbol every 120 ms.
     */
    const val GAP_MS = 40
    /**
     * At SAMPLE_RATE, 5 ms comes to about 220 samples.
     */
    const val RAMP_MS = 5

    // Períodos derivados
    const val PERIOD_MS = TONE_MS + GAP_MS // 120 ms

    // Estruturas principais
    const val LEAD_SILENCE_MS = 150
    /**
     * At 44100 Hz, 200 ms is 8820 samples.
     */
    const val PREAMBLE_MS = 200
    const val AFTER_PREAMBLE_MS = 60
    const val END_MS = 150
    const val TAIL_SILENCE_MS = 150
}
