package app.tvinfo.parent

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.ByteArrayOutputStream
import java.io.File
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

/**
 * Stands in for a device's MP4 muxer, which Robolectric lacks: at stop it writes ftyp, an mdat
 * with the samples, then a moov with a version 0 mvhd (timescale the sample rate) and one trak
 * with a version 0 tkhd, both giving the duration of the samples at 1024 per AAC packet.
 */
@Implements(MediaMuxer::class)
class DeviceMuxer {
    private lateinit var path: String
    private var sampleRate = 0
    private var packets = 0
    private val samples = ByteArrayOutputStream()

    @Implementation
    fun __constructor__(path: String, format: Int) {
        this.path = path
    }

    @Implementation
    fun addTrack(format: MediaFormat): Int {
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        return 0
    }

    @Implementation
    fun start() {}

    @Implementation
    fun writeSampleData(track: Int, data: ByteBuffer, info: MediaCodec.BufferInfo) {
        val bytes = ByteArray(info.size)
        data.position(info.offset)
        data.get(bytes)
        samples.write(bytes)
        packets++
    }

    @Implementation
    fun stop() {
        val duration = packets * 1024
        val mvhd = box("mvhd", ByteBuffer.allocate(100).putInt(12, sampleRate).putInt(16, duration).array())
        val tkhd = box("tkhd", ByteBuffer.allocate(84).putInt(20, duration).array())
        File(path).writeBytes(
            box("ftyp", "isom".toByteArray() + ByteArray(4)) + box("mdat", samples.toByteArray()) +
                box("moov", mvhd + box("trak", tkhd)),
        )
    }

    @Implementation
    fun release() {}

    private fun box(type: String, content: ByteArray): ByteArray =
        ByteBuffer.allocate(8 + content.size).putInt(8 + content.size).put(type.toByteArray()).put(content).array()
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyFileExtractor::class, DeviceMuxer::class])
class AudioCompressionTest {
    @Test
    fun audioIsDownmixedEncodedMuxedAndTaggedGapless() {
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
        assertEquals("success", answer!!.kind)
        val result = answer.value as Map<*, *>
        assertEquals("reminder.m4a", result["name"])
        assertEquals(1000L, result["durationMs"])
        val packets = result["packets"] as Int
        assertEquals(11, packets)
        val data = result["data"] as ByteArray
        fun size(at: Int) = ByteBuffer.wrap(data, at, 4).int
        fun type(at: Int) = String(data, at + 4, 4, Charsets.ISO_8859_1)
        // ftyp, mdat, the old moov turned free, then the new moov to the end.
        val free = 16 + size(16)
        assertEquals("free", type(free))
        val moov = free + size(free)
        assertEquals("moov", type(moov))
        assertEquals(data.size - moov, size(moov))
        // mvhd and the trak's tkhd give the 8000 samples at the 8000 Hz timescale.
        assertEquals("mvhd", type(moov + 8))
        assertEquals(8000, size(moov + 8 + 24))
        val trak = moov + 8 + size(moov + 8)
        assertEquals("tkhd", type(trak + 8))
        assertEquals(8000, size(trak + 8 + 28))
        // udta/meta/ilst closes the moov, and the iTunSMPB value closes the ilst.
        val udta = trak + size(trak)
        assertEquals(listOf("udta", "meta", "hdlr"), listOf(type(udta), type(udta + 8), type(udta + 20)))
        val ilst = udta + 20 + size(udta + 20)
        assertEquals("ilst", type(ilst))
        assertEquals(data.size, udta + size(udta))
        assertEquals(data.size, ilst + size(ilst))
        val value = String.format(" 00000000 00000800 %08X %016X", packets * 1024 - 8000 - 2048, 8000)
        assertEquals(value, String(data, data.size - value.length, value.length, Charsets.UTF_8))
    }
}
