/*
 * Builds two 16-bit PCM channels for a text, in this order: lead silence, a start tone, an extra
 * gap, then one tone and gap per character at that character's own left and right amplitudes. A
 * checksum tone over the content notes follows, then a gap, an end tone and tail silence. Both
 * ShortBuilders receive every segment in the same order, so the channels have equal length. Text
 * that normalizes to empty yields empty arrays.
 */
package com.norderex.audiocode

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

object SonicAudioEncoderStereo {
    const val SAMPLE_RATE = SonicProtocol.SAMPLE_RATE

    /**
     * Uses the default sample rate.
     */
    fun encodeTextStereo(text: String): Pair<ShortArray, ShortArray> {
        val m = encode(text)
        return m.left to m.right
    }

    fun encode(text: String, sampleRate: Int = SAMPLE_RATE): EncodedMessage {
        val (clean, skipped) = SonicDictionaryStereo.normalize(text)
        val l = ShortBuilder(); val r = ShortBuilder()
        if (clean.isEmpty())
            return EncodedMessage(ShortArray(0), ShortArray(0), "", skipped, sampleRate)

        encodeSilence(sampleRate, l, r, SonicProtocol.LEAD_SILENCE_MS)
        // Markers and the checksum play at 0.80 on both channels.
        encodeTone(sampleRate, l, r, SonicDictionaryStereo.START_NOTE, SonicProtocol.PREAMBLE_MS,
            0.80f, 0.80f)
        encodeSilence(sampleRate, l, r, SonicProtocol.AFTER_PREAMBLE_MS)  // gap extra antes del contenido

        // The checksum covers the content notes only, which matches the payload the decoder
        // checks.
        val notes = clean.map { SonicDictionaryStereo.noteOf(it)!! }  // SOLO contenido
        clean.forEach { c ->
            val u = SonicDictionaryStereo.symbols.getValue(c)
            encodeTone(sampleRate, l, r, u.note, SonicProtocol.TONE_MS, u.amplitudeL, u.amplitudeR)
            encodeSilence(sampleRate, l, r, SonicProtocol.GAP_MS)
        }

        encodeTone(sampleRate, l, r, SonicDictionaryStereo.checksum(notes), SonicProtocol.TONE_MS,
            0.80f, 0.80f)
        encodeSilence(sampleRate, l, r, SonicProtocol.GAP_MS)
        encodeTone(sampleRate, l, r, SonicDictionaryStereo.END_NOTE, SonicProtocol.END_MS,
            0.80f, 0.80f)
        encodeSilence(sampleRate, l, r, SonicProtocol.TAIL_SILENCE_MS)

        return EncodedMessage(l.toArray(), r.toArray(), clean, skipped, sampleRate)
    }

    private fun encodeSilence(sr: Int, l: ShortBuilder, r: ShortBuilder, ms: Int) {
        val n = samples(ms, sr); l.zeros(n); r.zeros(n)
    }

    private fun encodeTone(sr: Int, l: ShortBuilder, r: ShortBuilder, note: Int, ms: Int,
                           ampL: Float, ampR: Float) {
        val t = generateTone(SonicDictionaryStereo.frequency(note), samples(ms, sr), sr)
        l.addScaled(t, ampL); r.addScaled(t, ampR)
    }

    /**
     * Multiplying in Long avoids Int overflow, and the result truncates; for example, 44100 Hz and
     * 80 ms give 3528 samples.
     */
    private fun samples(ms: Int, sr: Int) = (sr.toLong() * ms / 1000).toInt()

    private fun generateTone(freq: Double, n: Int, sr: Int): FloatArray {
        // Raised-cosine fade in and fade out over RAMP_MS, at least 1 sample. If n < 2·ramp, the
        // fade-in branch takes precedence.
        val ramp = max(1, samples(SonicProtocol.RAMP_MS, sr))
        return FloatArray(n) { i ->
            val env = when {
                i < ramp -> 0.5 - 0.5 * cos(PI * i / ramp)
                i >= n - ramp -> 0.5 - 0.5 * cos(PI * (n - 1 - i) / ramp)
                else -> 1.0
            }
            (sin(2.0 * PI * freq * i / sr) * env).toFloat()
        }
    }

    private class ShortBuilder {
        /**
         * Grows by doubling. zeros only advances n, which works because slots past n are never
         * written and copyOf pads with zeros.
         */
        private var data = ShortArray(65_536); private var n = 0
        private fun ensure(extra: Int) {
            if (n + extra > data.size) data = data.copyOf(maxOf(data.size * 2, n + extra))
        }
        fun zeros(count: Int) { ensure(count); n += count }
        fun addScaled(t: FloatArray, amp: Float) {
            ensure(t.size)
            // Scales to 16-bit, truncates toward zero and clamps to the short range.
            t.forEach { data[n++] = (it * amp * 32_767f).toInt().coerceIn(-32768, 32767).toShort() }
        }
        /**
         * Returns a copy trimmed to the written length.
         */
        fun toArray() = data.copyOf(n)
    }
}
