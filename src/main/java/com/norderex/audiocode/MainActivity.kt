package com.norderex.audiocode

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Aplicación demo en dos modos:
 *
 *  • Enviar:   escribir un texto → se codifica en estéreo y se reproduce por
 *              el altavoz.
 *  • Recibir:  pulsar Grabar, dejar el móvil escuchando mientras el otro
 *              dispositivo reproduce el audio → se decodifica el texto.
 *
 * Codificación, captura y decodificación van en coroutines para no bloquear la UI.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var inputText: EditText
    private lateinit var outputText: TextView     // mejor resultado (elegido entre L/R)
    private lateinit var outputTextL: TextView    // lectura Pista Izquierda
    private lateinit var outputTextR: TextView    // lectura Pista Derecha
    private lateinit var statusText: TextView
    private lateinit var playButton: Button
    private lateinit var recordButton: Button
    private lateinit var clearButton: Button

    /**
     * SupervisorJob keeps one failed child from cancelling the scope for later taps. Main is the
     * default dispatcher, so UI writes inside launch need no switching.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Estado de captura (el botón conmuta Grabar/Detener; se corta a los MAX_RECORD_MS por seguridad).
    @Volatile private var isRecording = false
    /**
     * Read and written only on the main thread, unlike isRecording, which the capture loop polls
     * from IO.
     */
    private var isDecoding = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        inputText = findViewById(R.id.inputText)
        outputText = findViewById(R.id.outputText)
        outputTextL = findViewById(R.id.outputTextL)
        outputTextR = findViewById(R.id.outputTextR)
        statusText = findViewById(R.id.statusText)
        playButton = findViewById(R.id.playButton)
        recordButton = findViewById(R.id.recordButton)
        clearButton = findViewById(R.id.clearButton)

        // Pedir micrófono de entrada
        if (!hasMicPermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQ_AUDIO)
        }

        playButton.setOnClickListener { playAudio() }
        recordButton.setOnClickListener { toggleRecording() }
        clearButton.setOnClickListener { clearAll() }

        setRecordUi(false)
    }

    override fun onDestroy() {
        // Clearing the flag first lets the blocking capture loop exit and release the AudioRecord.
        // Cancelling the scope alone would not interrupt a loop running on IO.
        isRecording = false
        scope.cancel()
        super.onDestroy()
    }

    private fun hasMicPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    // ---------------------------------------------------------------
    //  ENVIAR: codificar el texto y reproducirlo
    // ---------------------------------------------------------------

    private fun playAudio() {
        val text = inputText.text.toString()
        if (text.isBlank()) { statusText.text = "Escribe un texto para enviar"; return }

        playButton.isEnabled = false
        scope.launch {
            try {
                statusText.text = "Codificando…"
                // Codificar fuera del hilo principal.
                val msg = withContext(Dispatchers.Default) { SonicAudioEncoderStereo.encode(text) }
                // An empty sentText means every input character was unsupported, so there is
                // nothing to play.
                if (msg.sentText.isEmpty()) {
                    statusText.text = "Ningún carácter soportado (A-Z, 0-9, espacio . , ! ?)"
                    return@launch
                }
                val note = if (msg.skipped > 0) " · ${msg.skipped} car. no soportados omitidos" else ""
                statusText.text = String.format(
                    "Reproduciendo \"${msg.sentText}\" (%.1f s)$note", msg.durationMs / 1000.0)

                withContext(Dispatchers.IO) { playAudioTrack(interleave(msg.left, msg.right), msg.sampleRate) }
                statusText.text = "Enviado: \"${msg.sentText}\"$note"
            } catch (e: Exception) {
                statusText.text = "Error al reproducir: ${e.message}"
            } finally {
                playButton.isEnabled = true
            }
        }
    }

    /** Reproduce PCM estéreo entrelazado y bloquea hasta que termina. */
    private fun playAudioTrack(interleaved: ShortArray, sampleRate: Int) {
        val track = AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
            AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
            interleaved.size * 2, AudioTrack.MODE_STATIC)
        try {
            track.write(interleaved, 0, interleaved.size)
            track.play()
            // Blocks this IO thread for the clip length plus a 150 ms margin, because MODE_STATIC
            // play() returns at once. The track is stereo, so frames = size / 2; for example 88200
            // shorts at 44100 Hz sleep 1000 + 150 ms.
            Thread.sleep((interleaved.size / 2L) * 1000L / sampleRate + 150)
            track.stop()
        } finally {
            track.release()
        }
    }

    /** Entrelaza PCM MONO (uno por canal L/R) en estéreo crudo [L0,R0,L1,R1,…]. */
    private fun interleave(left: ShortArray, right: ShortArray): ShortArray {
        // Pads the shorter channel with silence so every frame has both L and R.
        val out = ShortArray(maxOf(left.size, right.size) * 2)
        for (i in 0 until (out.size / 2)) {
            out[2 * i]     = if (i < left.size) left[i] else 0
            out[2 * i + 1] = if (i < right.size) right[i] else 0
        }
        return out
    }

    // ---------------------------------------------------------------
    //  RECIBIR: grabar mientras suena el audio y decodificar
    // ---------------------------------------------------------------

    /** Conmuta Grabar ↔ Detener. */
    private fun toggleRecording() {
        if (isRecording) {
            // Detener: el bucle de captura sale y la coroutine decodifica lo grabado.
            isRecording = false
            // The button stays disabled until the capture coroutine ends and setRecordUi runs,
            // which blocks a second start during shutdown.
            recordButton.isEnabled = false
            statusText.text = "Deteniendo…"
        } else if (!isDecoding) {
            startRecording()
        }
    }

    private fun setRecordUi(recording: Boolean) {
        recordButton.text = if (recording) "⏹ Detener" else "⏺ Grabar"
        recordButton.isEnabled = !isDecoding
    }

    private fun startRecording() {
        if (!hasMicPermission()) {
            statusText.text = "Concede el permiso de micrófono y vuelve a pulsar Grabar"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQ_AUDIO)
            return
        }

        isRecording = true
        setRecordUi(true)
        statusText.text = "Escuchando… (pulsa Detener al terminar; máx. ${MAX_RECORD_MS / 1000} s)"
        outputText.text = "…"; outputTextL.text = ""; outputTextR.text = ""

        scope.launch {
            try {
                // Captura hasta que el usuario pulse Detener (o alcance el tope). Hilo de IO.
                val cap = withContext(Dispatchers.IO) { capture() }
                // The loop may have stopped on its own at MAX_RECORD_MS, so the flag is cleared
                // here too. isDecoding is set before setRecordUi so the button stays disabled
                // while decoding.
                isRecording = false
                isDecoding = true
                setRecordUi(false)
                statusText.text = "Decodificando…"
                // Guard: solo decodificar si realmente se capturó (si no hay micro, avisar).
                if (cap == null) { statusText.text = "No se pudo abrir el micrófono"; return@launch }
                val right = cap.right
                if (right != null) {
                    val st = withContext(Dispatchers.Default) {
                        SonicAudioDecoderStereo.decodeStereo(cap.left, right, cap.sampleRate) }
                    showResult(st.best)
                    outputTextL.text = "L: " + describe(st.left)
                    outputTextR.text = "R: " + describe(st.right)
                } else {
                    val r = withContext(Dispatchers.Default) {
                        SonicAudioDecoderStereo.decode(cap.left, cap.sampleRate) }
                    showResult(r)
                    outputTextL.text = "L: (grabación mono) " + describe(r)
                    outputTextR.text = "R: (grabación mono)"
                }
            } catch (e: Exception) {
                statusText.text = "Error: ${e.message}"
            } finally {
                // Resets both flags on every path, including cancellation in onDestroy, so Grabar
                // is never left disabled.
                isRecording = false; isDecoding = false; setRecordUi(false)
            }
        }
    }

    private fun describe(r: DecodeResult): String = when {
        r.text.isEmpty() -> "(nada)"
        r.checksumOk == true  -> r.text + "  ✓"
        r.checksumOk == false -> r.text + "  ⚠"
        else                  -> r.text + "  ?"
    }

    private fun showResult(r: DecodeResult) {
        outputText.text = if (r.text.isEmpty()) "(no se detectó ningún mensaje)" else r.text
        statusText.text = when {
            // Zero symbols with empty text means no tone was detected at all, as opposed to tones
            // without a full message.
            r.text.isEmpty() && r.symbols == 0 ->
                "Silencio: no se oyó ningún tono. Sube el volumen o acerca los móviles."
            r.text.isEmpty() ->
                "Se oyeron tonos pero no un mensaje completo. Repite más cerca."
            r.checksumOk == true ->
                "✓ Mensaje verificado (checksum correcto)"
            r.checksumOk == false ->
                "⚠ Recibido con errores (checksum incorrecto). Repite el envío."
            // This is reached only when checksumOk is null, so whether the start was found
            // separates a missed beginning from a cut-off end.
            !r.foundStart ->
                "? Se perdió el inicio: empieza a grabar antes de reproducir."
            else ->
                "? Sin verificar: se cortó antes del final."
        }
    }

    /** Captura estéreo (2 canales) preservando L/R como PCM MONO separado (channel 0 = izq., 1 = der.). */
    /* channels == 2 → L = canal izquierdo, R = canal derecho. En mono: left = grabación, right = null. */
    private class Captured(val left: ShortArray, val right: ShortArray?, val sampleRate: Int)

    /** Captura hasta que el usuario pulse Detener (o MAX_RECORD_MS). Devuelve L/R o null si no hay mic. */
    private fun capture(): Captured? {
        val sr = SonicProtocol.SAMPLE_RATE

        // Origen de fuente
        val unprocessedOk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true"
        } else false
        val primarySource = if (unprocessedOk) MediaRecorder.AudioSource.UNPROCESSED
                            else MediaRecorder.AudioSource.VOICE_RECOGNITION

        // Se prueba primero estéreo y luego mono; en cada caso la fuente preferida y después MIC.
        var rec: AudioRecord? = null
        var channelsActual = 1
        outer@ for ((chCfg, chCount) in listOf(
                AudioFormat.CHANNEL_IN_STEREO to 2, AudioFormat.CHANNEL_IN_MONO to 1)) {
            for (source in listOf(primarySource, MediaRecorder.AudioSource.MIC)) {
                val minBuf = AudioRecord.getMinBufferSize(sr, chCfg, AudioFormat.ENCODING_PCM_16BIT)
                // A zero or negative value means this rate or channel layout is unsupported, or
                // the query failed. Skip to the next combination.
                if (minBuf <= 0) continue
                val candidate = try {
                    AudioRecord(source, sr, chCfg, AudioFormat.ENCODING_PCM_16BIT,
                        maxOf(minBuf * 4, sr * chCount))
                } catch (e: Exception) { null }
                // Construction can succeed without a usable device, so the state check is what
                // decides. Rejected candidates are released at once so the mic is not held.
                if (candidate != null && candidate.state == AudioRecord.STATE_INITIALIZED) {
                    rec = candidate; channelsActual = chCount; break@outer
                }
                candidate?.release()
            }
        }
        // Null tells the caller that no source and channel combination could be opened.
        rec ?: return null
        // Buffer intercalado (interleaved): [L0,R0,L1,R1,…] si channelsActual==2, [M0,M1,…] en mono.
        var data = ShortArray(sr * channelsActual * 4) // ~4 s iniciales en muestras interleaved

        var n = 0
        val chunk = ShortArray(channelsActual * 4096)  // bloque de lectura
        val start = SystemClock.elapsedRealtime()
        try {
            rec.startRecording()
            var lastSec = -1L
            while (isRecording) {
                val elapsed = SystemClock.elapsedRealtime() - start
                if (elapsed >= MAX_RECORD_MS) break       // seguridad
                // A blocking read of up to channelsActual * 4096 shorts, so the isRecording and
                // MAX_RECORD_MS checks run about every 4096 frames (roughly 93 ms at 44100 Hz). A
                // zero or negative read stores nothing and the loop simply retries.
                val read = rec.read(chunk, 0, chunk.size)
                if (read > 0) {
                    // Grows the buffer to at least double, or to exactly n + read if one chunk
                    // would overflow even that, so appends stay amortised O(1).
                    if (n + read > data.size) data = data.copyOf(maxOf(data.size * 2, n + read))
                    System.arraycopy(chunk, 0, data, n, read)
                    n += read
                }
                val sec = elapsed / 1000
                if (sec != lastSec) {
                    lastSec = sec
                    // Posted to the UI thread, because this loop runs on IO. The isRecording check
                    // stops a late tick from overwriting "Decodificando…" after Detener.
                    statusText.post { if (isRecording) statusText.text =
                        "Escuchando… ${sec} s (pulsa Detener al terminar; máx. ${MAX_RECORD_MS / 1000} s)" }
                }
            }
            rec.stop()
        } finally {
            rec.release()
        }

        return if (channelsActual == 2) {
            // Desentrelazar L/R (la muestra i de la izquierda está en data[2i], la de la derecha en data[2i+1]).
            val frames = n / 2
            val l = ShortArray(frames)
            for (i in 0 until frames) l[i] = data[2 * i]
            val r = ShortArray(frames)
            for (i in 0 until frames) r[i] = data[2 * i + 1]
            Captured(l, r, sr)
        } else {
            Captured(data.copyOf(n), null, sr)
        }
    }

    private fun clearAll() {
        inputText.text.clear()
        outputText.text = ""; outputTextL.text = ""; outputTextR.text = ""
        statusText.text = "Listo"
    }

    companion object {
        private const val REQ_AUDIO = 1001
        private const val MAX_RECORD_MS = 30_000L   // tope de seguridad por si se olvida pulsar Detener
    }
}
