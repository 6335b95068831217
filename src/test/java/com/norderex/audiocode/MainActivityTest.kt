/*
 * Drives MainActivity under Robolectric through its send, receive, permission and clear buttons,
 * and reads the results from the status and output views. Sent sound is captured by ShadowSpeaker
 * as interleaved stereo shorts and then decoded; received sound comes from a ShadowAudioRecord
 * source that feeds an encoded message. waitFor keeps the main looper running so that UI updates
 * from background work land before the assertions.
 */
package com.norderex.audiocode

import android.Manifest
import android.app.Application
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSpeaker::class])
class MainActivityTest {

    /**
     * JUnit creates a new instance for each test, so every test starts with a freshly set-up
     * activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<Button>(id).performClick()

    /** Runs the main looper until [done] holds, while the coroutines work on other threads. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            // Fails after 30 seconds and quotes the status, so a stuck run shows where it stopped.
            assertTrue("timed out; status: " + text(R.id.statusText), System.currentTimeMillis() < end)
            // Runs the tasks posted to the main thread; without this, results from the coroutines
            // would never reach the views.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * The speaker's record is static and shared by all tests, so it is emptied before each one.
     */
    @Before
    fun quietSpeaker() = ShadowSpeaker.reset()

    @Test
    fun sendPlaysTheNormalizedText() {
        activity.findViewById<EditText>(R.id.inputText).setText("Hola #1")
        click(R.id.playButton)
        waitFor { text(R.id.statusText).startsWith("Enviado") }
        // '#' is the only unsupported character, so it is dropped and counted, and the rest is
        // upper-cased.
        assertEquals("Enviado: \"HOLA 1\" · 1 car. no soportados omitidos", text(R.id.statusText))

        val played = ShadowSpeaker.played()
        // The played shorts are interleaved frames, so even indices hold the left channel and odd
        // ones the right.
        val left = ShortArray(played.size / 2) { played[2 * it] }
        val right = ShortArray(played.size / 2) { played[2 * it + 1] }
        val heard = SonicAudioDecoderStereo.decodeStereo(left, right).best
        assertEquals("HOLA 1", heard.text)
        assertEquals(true, heard.checksumOk)
    }

    @Test
    fun sendRefusesBlankOrUnsupportedText() {
        val input = activity.findViewById<EditText>(R.id.inputText)
        input.setText("  ")
        click(R.id.playButton)
        // Blank input is rejected during the click itself, so no wait is needed before this check.
        assertEquals("Escribe un texto para enviar", text(R.id.statusText))

        input.setText("#@")
        click(R.id.playButton)
        waitFor { text(R.id.statusText).startsWith("Ningún carácter soportado") }
        // Nothing may reach the speaker when every character is dropped.
        assertEquals(0, ShadowSpeaker.played().size)
    }

    @Test
    fun receiveDecodesWhatTheMicrophoneHears() {
        shadowOf(RuntimeEnvironment.getApplication() as Application)
            .grantPermissions(Manifest.permission.RECORD_AUDIO)
        val msg = SonicAudioEncoderStereo.encode("SOS 112")
        // Stereo frames [L0, R0, L1, R1, ...], then half a second of silence.
        val sound = ShortArray((msg.left.size + msg.sampleRate / 2) * 2)
        for (i in msg.left.indices) { sound[2 * i] = msg.left[i]; sound[2 * i + 1] = msg.right[i] }
        var pos = 0
        val source = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                val n = minOf(size, sound.size - pos)
                // Once the sound is used up, the source returns 0 after a short pause, so a reader
                // that keeps polling gets no data without spinning.
                if (n == 0) Thread.sleep(5)
                System.arraycopy(sound, pos, audioData, offset, n)
                pos += n
                return n
            }
        }
        ShadowAudioRecord.setSourceProvider { source }

        click(R.id.recordButton)
        assertEquals("⏹ Detener", text(R.id.recordButton))
        // Stops the recording only after every short, including the silence, has been read.
        waitFor { pos == sound.size }
        click(R.id.recordButton)
        // Recording has ended once the button shows its idle label again and is enabled.
        waitFor { text(R.id.recordButton) == "⏺ Grabar" && activity.findViewById<Button>(R.id.recordButton).isEnabled }

        assertEquals("SOS 112", text(R.id.outputText))
        assertEquals("L: SOS 112  ✓", text(R.id.outputTextL))
        assertEquals("R: SOS 112  ✓", text(R.id.outputTextR))
        assertEquals("✓ Mensaje verificado (checksum correcto)", text(R.id.statusText))
    }

    @Test
    fun receiveWithoutPermissionAsksForItAndDoesNotRecord() {
        click(R.id.recordButton)
        assertEquals("Concede el permiso de micrófono y vuelve a pulsar Grabar", text(R.id.statusText))
        assertEquals("⏺ Grabar", text(R.id.recordButton))
    }

    @Test
    fun clearEmptiesTheFields() {
        activity.findViewById<EditText>(R.id.inputText).setText("HOLA")
        activity.findViewById<TextView>(R.id.outputText).text = "SOS"
        click(R.id.clearButton)
        for (id in listOf(R.id.inputText, R.id.outputText, R.id.outputTextL, R.id.outputTextR))
            assertEquals("", text(id))
        assertEquals("Listo", text(R.id.statusText))
    }
}
