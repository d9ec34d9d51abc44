package app.tvinfo.parent

import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** The host's extractor serves the one registered track for whatever temporary file it is given. */
@Implements(MediaExtractor::class)
class AnyFileExtractor : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(path: String) = super.setDataSource("track")
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyFileExtractor::class])
class AudioCompressionTest {
    @Test
    fun audioIsDecodedDownmixedToMonoAndEncodedThenMuxed() {
        val app = startApp()
        // One second of stereo PCM at 8 kHz: left 1000, right 3000.
        val pcm = ByteBuffer.allocate(8000 * 4).order(ByteOrder.LITTLE_ENDIAN)
        repeat(8000) { pcm.putShort(1000).putShort(3000) }
        val format = MediaFormat.createAudioFormat("audio/raw", 8000, 2).apply { setLong(MediaFormat.KEY_DURATION, 1_000_000) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("track"), format, pcm.array())
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        // The host's encoder: one 16-byte packet for each 1024 samples it is given.
        val samples = ArrayList<Short>()
        ShadowMediaCodec.addEncoder("c2.android.aac.encoder", ShadowMediaCodec.CodecConfig(2048, 2048) { input, output ->
            val shorts = input.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            while (shorts.hasRemaining()) samples.add(shorts.get())
            if (input.hasRemaining()) output.put(ByteArray(16))
        })
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("c2.android.aac.encoder").setIsEncoder(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1))
                        .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel())).build(),
                ).build(),
        )

        val answer = app.call("compressMedia", mapOf("kind" to "AUDIO", "data" to byteArrayOf(1)))

        // The mono downmix, then 3072 samples of silence.
        assertEquals(List(8000) { 2000.toShort() } + List(3072) { 0.toShort() }, samples)
        // Robolectric's MediaMuxer writes the packets without an MP4 container, so the gapless tag
        // finds no moov box and the host ends the run with the compression error.
        assertEquals(Answer("error", code = "COMPRESSION_FAILED"), answer)
    }
}
