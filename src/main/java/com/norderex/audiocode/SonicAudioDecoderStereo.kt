/*
 * Turns audio samples into text in two stages. detectSymbols slides a Hann-windowed, zero-padded
 * FFT over the signal and takes the strongest in-band peak of each frame as a semitone index. It
 * groups steady frames into runs, re-estimates each run's note with a longer FFT, and expands long
 * runs into repeated symbols. parse splits that note list at start and end markers, checks each
 * candidate body's trailing checksum and picks the best candidate. decodeStereo runs the same
 * pipeline on the mono mix and on each channel, and all working state is local to each call.
 */
package com.norderex.audiocode

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

// Sonic Audio — decoder estéreo: detecta las notas tono a tono y valida cada
// trama con su checksum.
object SonicAudioDecoderStereo {

    /**
     * A frame counts as active only if its peak exceeds this multiple of the band's mean power,
     * where the mean leaves out the 4 bins on each side of the peak.
     */
    private const val RATIO_THRESHOLD = 10.0      // pico / media del resto de la banda mínimo
    /**
     * Runs shorter than this are discarded as noise before same-note runs are merged.
     */
    private const val MIN_RUN_FRAMES = 4          // tramas consecutivas mínimas por nota

    const val SAMPLE_RATE = SonicProtocol.SAMPLE_RATE

    /**
     * Decodes each channel independently at the default rate and keeps only the texts, left first.
     */
    fun decodeChannelToText(samplesL: ShortArray, samplesR: ShortArray): Pair<String, String> =
        decode(samplesL, SAMPLE_RATE).text to decode(samplesR, SAMPLE_RATE).text

    fun decodeStereo(
        samplesL: ShortArray,
        samplesR: ShortArray,
        sampleRate: Int = SAMPLE_RATE
    ): StereoDecodeResult {
        // The mix covers only the shorter channel, but the per-channel decodes below still use
        // every sample of each channel.
        val n = min(samplesL.size, samplesR.size)
        val mix = FloatArray(n)
        for (i in 0 until n) {
            // The Int sum of two shorts lies in -65536..65534, so dividing by 65536 averages the
            // channels onto the same -1..1 scale that decode uses.
            mix[i] = (samplesL[i] + samplesR[i]) / 65536f
        }

        return StereoDecodeResult(
            decodeFloat(mix, sampleRate),
            decode(samplesL, sampleRate),
            decode(samplesR, sampleRate)
        )
    }

    fun decode(samples: ShortArray, sampleRate: Int = SAMPLE_RATE): DecodeResult {
        val x = FloatArray(samples.size) { samples[it] / 32768f }
        return decodeFloat(x, sampleRate)
    }

    fun decodeFloat(x: FloatArray, sampleRate: Int = SAMPLE_RATE): DecodeResult =
        parse(detectSymbols(x, sampleRate))

    // ---- Detección tono a tono ----

    /** Rango de bins que cubre las 43 notas del diccionario; excluye DC. */
    private fun bandBins(nfft: Int, sr: Int): IntRange {
        // The band runs from 6% below the lowest note to 4% above the highest, capped at 0.475·sr.
        // The bin limits of at least 2 and at most nfft/2−2 let peak read kp±1 and let callers
        // fill band.first−1..band.last+1 inside pw.
        val lo = SonicDictionaryStereo.frequency(0) * 0.94
        val hi = min(SonicDictionaryStereo.frequency(SonicDictionaryStereo.TOTAL_TONES - 1) * 1.04,
            sr * 0.475)
        return ((nfft * lo / sr).toInt().coerceAtLeast(2))..
               ((nfft * hi / sr).toInt().coerceAtMost(nfft / 2 - 2))
    }

    private fun noteOfFreq(f: Double): Int {
        if (f <= 0.0) return -1
        // Rounds 12·log2(f/BASE_FREQ) to the nearest semitone, so f = 2·BASE_FREQ gives 12;
        // out-of-range results map to -1.
        val n = (12.0 * ln(f / SonicDictionaryStereo.BASE_FREQ) / ln(2.0)).roundToInt()
        return if (n in 0 until SonicDictionaryStereo.TOTAL_TONES) n else -1
    }

    /** Pico local (interpolación parabólica log-potencia) y su relación pico/media. */
    private fun peak(pw: DoubleArray, band: IntRange, nfft: Int, sr: Int): Triple<Double, Double, Double> {
        var kp = band.first
        for (k in band) if (pw[k] > pw[kp]) kp = k

        var sum = 0.0; var cnt = 0
        // Leaving out bins within 4 of the peak keeps the peak's own main lobe from raising the
        // background mean.
        for (k in band) if (abs(k - kp) > 4) { sum += pw[k]; cnt++ }
        val mean = if (cnt > 0) sum / cnt else 0.0
        val pk = pw[kp]
        val ratio = when {
            mean > 0.0 -> pk / mean
            // A nonzero peak over a zero background counts as arbitrarily strong, while an
            // all-zero band gives ratio 0 and stays inactive.
            pk > 0.0 -> Double.MAX_VALUE
            else -> 0.0
        }

        var delta = 0.0
        // Parabolic fit on log power: delta = 0.5(α−γ)/(α−2β+γ). The logs need all three bins
        // positive, and a negative denominator means a true maximum. Equal neighbours give delta
        // 0, and the result is clamped to half a bin.
        if (pk > 0.0 && pw[kp - 1] > 0.0 && pw[kp + 1] > 0.0) {
            val alpha = ln(pw[kp - 1])
            val beta = ln(pk)
            val gamma = ln(pw[kp + 1])
            val denom = alpha - 2 * beta + gamma
            if (denom < 0.0) delta = (0.5 * (alpha - gamma) / denom).coerceIn(-0.5, 0.5)
        }

        // Returns the interpolated frequency in Hz (fractional bin × sr/nfft), the peak power and
        // the peak ratio.
        return Triple((kp + delta) * sr / nfft, pk, ratio)
    }

    /** Devuelve la secuencia de notas (0..42) detectadas en la señal. */
    fun detectSymbols(x: FloatArray, sr: Int): List<Int> {
        // w is the largest power of two from 256 up to 1.3 times about 23.2 ms of samples; at
        // 44100 Hz, upper ≈ 1330, so w = 1024. Hop w/4 gives 75% overlap, and nfft = 2w zero-pads
        // the frame.
        val target = sr * 0.0232; val upper = target * 1.3
        var w = 256; while (w * 2 <= upper) w *= 2
        val hop = w / 4; val nfft = w * 2
        if (x.size < w) return emptyList()

        val win = hann(w); val band = bandBins(nfft, sr); val fft = Fft(nfft)
        // Counts only frames that lie fully inside x.
        val nFrames = (x.size - w) / hop + 1
        val frameNote = IntArray(nFrames) { -1 }
        val bestP = DoubleArray(nFrames)
        val ratio = DoubleArray(nFrames)
        val re = DoubleArray(nfft); val im = DoubleArray(nfft)
        val pw = DoubleArray(nfft / 2 + 1)

        for (f in 0 until nFrames) {
            val off = f * hop
            // Windows the first w samples and zero-fills the rest; im must be cleared because
            // transform works in place.
            for (i in 0 until nfft) { re[i] = if (i < w) (x[off + i] * win[i]).toDouble() else 0.0; im[i] = 0.0 }
            fft.transform(re, im)
            // Fills power only for the band plus one bin on each side, which is all that peak
            // reads.
            for (k in (band.first - 1)..(band.last + 1)) pw[k] = re[k] * re[k] + im[k] * im[k]
            val (freq, pk, rt) = peak(pw, band, nfft, sr)
            frameNote[f] = noteOfFreq(freq)
            bestP[f] = pk
            ratio[f] = rt
        }

        val sortedP = bestP.sortedArray()
        // ref is the frame peak at the 98th percentile (index 98 of 101 frames), used as a
        // loudness reference. If it is zero, the whole signal is silent.
        val ref = sortedP[((nFrames - 1) * 0.98).toInt()]
        if (ref <= 0.0) return emptyList()

        // The floor of 1e-5·ref sits 50 dB below the loud frames.
        val active = BooleanArray(nFrames) { f ->
            frameNote[f] >= 0 && bestP[f] > 1e-5 * ref && ratio[f] > RATIO_THRESHOLD
        }

        // Agrupa tramas activas contiguas con la misma nota.
        class Run(val a: Int, var b: Int, val note: Int)
        val raw = mutableListOf<Run>()
        var f = 0
        while (f < nFrames) {
            if (!active[f]) { f++; continue }
            var g = f
            // A run ends at the first inactive frame or at a change of note.
            while (g + 1 < nFrames && active[g + 1] && frameNote[g + 1] == frameNote[f]) g++
            raw += Run(f, g, frameNote[f])
            f = g + 1
        }

        val hopMs = hop * 1000.0 / sr
        val wMs = w * 1000.0 / sr
        // Codificación: 80 ms de tono y 40 ms de silencio, 120 ms por símbolo.
        val silenceMs = SonicProtocol.GAP_MS.toDouble()
        val strideMs = SonicProtocol.PERIOD_MS.toDouble()
        // Same-note runs separated by at most one silence worth of hops, plus one, are joined.
        // This also merges consecutive identical symbols, which the reps count below splits apart
        // again.
        val mergeGap = (silenceMs / hopMs).toInt() + 1

        val runs = mutableListOf<Run>()
        for (r in raw) {
            // The length filter comes before merging, so a short fragment can neither bridge two
            // runs nor extend one.
            if (r.b - r.a + 1 < MIN_RUN_FRAMES) continue
            val last = runs.lastOrNull()
            if (last != null && last.note == r.note && r.a - last.b - 1 <= mergeGap) last.b = r.b
            else runs += r
        }

        val out = mutableListOf<Int>()
        for (r in runs) {
            // The refined span runs from the first frame's start to the last frame's end.
            val note = refine(x, r.a * hop, r.b * hop + w, sr)
            // Notes above 40 are emitted once without repeat counting, and -1 (no valid note) is
            // dropped.
            if (note !in 0..40) {
                if (note >= 0) out += note
                continue
            }
            val coreMs = (r.b - r.a + 1) * hopMs
            // Una corrida larga de la misma nota equivale a varios símbolos repetidos.
            val reps = max(1, ((coreMs - wMs - 15 + silenceMs) / strideMs).roundToInt())
            repeat(reps) { out += note }
        }
        return out
    }

    /** Reestima la nota con una FFT más fina sobre el 60 % central del tramo. */
    private fun refine(x: FloatArray, s0: Int, s1: Int, sr: Int): Int {
        // Analyses 60% of the span starting 20% in, away from the edges. n is at least 64 samples
        // but never runs past the end of x.
        val len = minOf(s1, x.size) - s0
        val a = s0 + (len * 0.2).toInt()
        val n = max(64, (len * 0.6).toInt()).coerceAtMost(x.size - a)
        // Pads to the smallest power of two of at least 4n, which gives a finer bin grid.
        var nfft = 1; while (nfft < n * 4) nfft *= 2

        val win = hann(n)
        val re = DoubleArray(nfft); val im = DoubleArray(nfft)
        for (i in 0 until nfft) re[i] = if (i < n) (x[a + i] * win[i]).toDouble() else 0.0

        Fft(nfft).transform(re, im)

        val band = bandBins(nfft, sr)
        val pw = DoubleArray(nfft / 2 + 1)
        for (k in (band.first - 1)..(band.last + 1)) pw[k] = re[k] * re[k] + im[k] * im[k]
        val (freq, _, _) = peak(pw, band, nfft, sr)
        return noteOfFreq(freq)
    }

    /**
     * Symmetric Hann window, since the phase divides by n−1.
     */
    private fun hann(n: Int): FloatArray =
        FloatArray(n) { (0.5 - 0.5 * cos(2.0 * PI * it / (n - 1))).toFloat() }

    // ---- Parseo de la secuencia de notas ----

    private fun decodeBodyText(l: List<Int>): String =
        l.mapNotNull { SonicDictionaryStereo.charOf(it) }.joinToString("")

    // La última nota del cuerpo es el checksum del resto.
    private fun decodeBody(body: List<Int>, foundStart: Boolean, foundEnd: Boolean, nSym: Int): DecodeResult {
        // An empty body gives empty text with checksum status unknown (null).
        if (body.isEmpty()) return DecodeResult("", null, foundStart, foundEnd, nSym)
        val payload = body.dropLast(1)
        // A one-note body has no payload, so it can never validate.
        val checksumOk = payload.isNotEmpty() && SonicDictionaryStereo.checksum(payload) == body.last()
        // When the checksum fails but an end marker was seen, the last note is still dropped and
        // the result is marked false. With no end marker the body may be cut short, so all notes
        // are decoded and validity is null.
        return when {
            checksumOk -> DecodeResult(decodeBodyText(payload), true, foundStart, foundEnd, nSym)
            foundEnd -> DecodeResult(decodeBodyText(payload), false, foundStart, true, nSym)
            else -> DecodeResult(decodeBodyText(body), null, foundStart, false, nSym)
        }
    }

    fun parse(symbols: List<Int>): DecodeResult {
        // Every START_NOTE index opens its own candidate.
        val starts = symbols.mapIndexedNotNull { i, n ->
            i.takeIf { n == SonicDictionaryStereo.START_NOTE }
        }
        val searchRegions = if (starts.isEmpty()) {
            // With no start marker, scanning begins at index 0 and the result reports foundStart
            // false.
            listOf(-1)
        } else {
            starts
        }
        val candidates = searchRegions.map { startIndex ->
            val body = mutableListOf<Int>()
            var sawEnd = false

            // A body stops at END_NOTE (sawEnd) or at the next START_NOTE, so repeated start
            // markers yield separate candidates.
            for (index in (startIndex + 1) until symbols.size) {
                when (symbols[index]) {
                    SonicDictionaryStereo.END_NOTE -> {
                        sawEnd = true
                        break
                    }
                    SonicDictionaryStereo.START_NOTE -> {
                        break
                    }
                    else -> body += symbols[index]
                }
            }

            decodeBody(
                body = body,
                foundStart = startIndex >= 0,
                foundEnd = sawEnd,
                nSym = symbols.size
            )
        }

        // Preference order is the first valid checksum, then the first candidate with an end
        // marker and non-empty text, then the longest text.
        return candidates.firstOrNull { it.checksumOk == true }
            ?: candidates.firstOrNull { it.foundEnd && it.text.isNotEmpty() }
            ?: candidates.maxByOrNull { it.text.length }
            ?: DecodeResult("", null, false, false, symbols.size)
    }

    /**
     * In-place iterative radix-2 forward FFT without scaling, for power-of-two n, using tables of
     * cos and −sin for e^(−2πik/n).
     */
    private class Fft(val n: Int) {
        private val cosT = DoubleArray(n / 2) { cos(2.0 * PI * it / n) }
        private val sinT = DoubleArray(n / 2) { -sin(2.0 * PI * it / n) }

        fun transform(re: DoubleArray, im: DoubleArray) {
            // Bit-reversal permutation: j tracks i with its bits reversed, updated by a carrying
            // add from the top bit.
            var j = 0
            for (i in 1 until n) {
                var bit = n shr 1
                while ((j and bit) != 0) { j = j xor bit; bit = bit shr 1 }
                j = j xor bit
                if (i < j) {
                    var t = re[i]; re[i] = re[j]; re[j] = t
                    t = im[i]; im[i] = im[j]; im[j] = t
                }
            }

            var len = 2
            while (len <= n) {
                // step = n/len lets each stage reuse the size-n twiddle table.
                val step = n / len; val half = len / 2
                var i = 0
                while (i < n) {
                    for (k in 0 until half) {
                        val wr = cosT[k * step]; val wi = sinT[k * step]
                        val ur = re[i + k]; val ui = im[i + k]
                        val vr = re[i + k + half] * wr - im[i + k + half] * wi
                        val vi = re[i + k + half] * wi + im[i + k + half] * wr
                        re[i + k] = ur + vr; im[i + k] = ui + vi
                        re[i + k + half] = ur - vr; im[i + k + half] = ui - vi
                    }
                    i += len
                }
                len = len shl 1
            }
        }
    }
}
