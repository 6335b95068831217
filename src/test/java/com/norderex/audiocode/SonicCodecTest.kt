/*
 * Checks the stereo codec without audio devices: a full encode and decode round trip, text
 * normalization, frame parsing between the start and end markers, and how the stereo result picks
 * its best channel.
 */
package com.norderex.audiocode

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class SonicCodecTest {

    private val start = listOf(SonicDictionaryStereo.START_NOTE)
    private val end = SonicDictionaryStereo.END_NOTE

    /**
     * Throws if a character has no note, so only supported text may be passed.
     */
    private fun notes(text: String) = text.map { SonicDictionaryStereo.noteOf(it)!! }

    @Test
    fun textComesBackWholeThroughTheStereoTones() {
        val text = "HELLO, 2001 ZOO!?"
        val msg = SonicAudioEncoderStereo.encode(text)
        val st = SonicAudioDecoderStereo.decodeStereo(msg.left, msg.right, msg.sampleRate)
        for (r in listOf(st.mix, st.left, st.right)) {
            assertEquals(text, r.text)
            assertEquals(true, r.checksumOk)
        }
    }

    @Test
    fun normalizeKeepsBaseLettersAndCountsWhatItDrops() {
        // Accents are stripped, letters are upper-cased and the tab becomes a space, while '#' and
        // '@' are dropped, which gives the count of 2.
        assertEquals("EL ANO, CAFE " to 2, SonicDictionaryStereo.normalize("Él\taño, café #@"))
    }

    @Test
    fun parseChecksTheFrameBetweenTheMarkers() {
        val body = notes("SOS")
        val chk = SonicDictionaryStereo.checksum(body)

        val good = SonicAudioDecoderStereo.parse(start + body + chk + end)
        assertEquals("SOS", good.text)
        assertEquals(true, good.checksumOk)
        assertTrue(good.foundStart && good.foundEnd)

        // Changes the checksum note to a different value, so the text still parses but the check
        // fails.
        val bad = SonicAudioDecoderStereo.parse(start + body + (chk + 1) % 41 + end)
        assertEquals("SOS", bad.text)
        assertEquals(false, bad.checksumOk)

        val noStart = SonicAudioDecoderStereo.parse(body)
        assertFalse(noStart.foundStart)
        // Without a start marker, the text is still returned, but the checksum result is null
        // rather than false.
        assertNull(noStart.checksumOk)
        assertEquals("SOS", noStart.text)

        // A second start marker discards the notes before it, in this case XY.
        val restarted = SonicAudioDecoderStereo.parse(start + notes("XY") + start + body + chk + end)
        assertEquals("SOS", restarted.text)
        assertEquals(true, restarted.checksumOk)
    }

    @Test
    fun bestPrefersAChannelWithAGoodChecksum() {
        val mix = DecodeResult("SOX", false, true, true, 6)
        val left = DecodeResult("SO", null, true, false, 5)
        val right = DecodeResult("SOS", true, true, true, 6)
        assertSame(right, StereoDecodeResult(mix, left, right).best)
        // When no channel reports a good checksum, the mix is returned rather than the left
        // result.
        assertSame(mix, StereoDecodeResult(mix, left, left).best)
    }
}
