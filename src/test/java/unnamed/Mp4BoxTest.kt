/*
 * Tests how Mp4Utils builds MP4 boxes, parses them and writes a gapless-playback tag. Helpers
 * build plain boxes, full boxes with a version byte and one int or long planted at a content
 * offset, and a small movie of ftyp, moov (mvhd and a trak with tkhd) and mdat in version 0 or 1
 * layout. parseAtoms yields Mp4Atom records of start, size, header size and type, and children()
 * reparses an atom's content range to walk down the tree. The gapless tests check where the new
 * moov lands, which durations change and what the iTunSMPB text holds.
 */
package unnamed

import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class Mp4BoxTest {
    private fun box(type: String, vararg children: ByteArray) =
        Mp4Utils.buildBox(type, children.fold(ByteArray(0)) { all, child -> all + child })

    /** A full box of [size] content bytes with its version and [long] at [offset] of the content. */
    private fun fullBox(type: String, version: Int, size: Int, offset: Int, value: Long, long: Boolean) =
        box(type, ByteBuffer.allocate(size).put(0, version.toByte()).apply {
            // ByteBuffer puts are big-endian by default, as MP4 fields are.
            if (long) putLong(offset, value) else putInt(offset, value.toInt())
        }.array())

    private fun movie(version: Int): ByteArray {
        val long = version == 1
        // Timescale 1000 goes at content offset 12 (version 0) or 20 (version 1), past
        // version/flags and two time fields of 4 or 8 bytes each.
        val mvhd = fullBox("mvhd", version, 108, if (long) 20 else 12, 1000, false)
        // A starting duration of 7 goes at offset 20 or 28, past the times, track id and a
        // reserved field; it is 64-bit only in version 1.
        val tkhd = fullBox("tkhd", version, 92, if (long) 28 else 20, 7, long)
        return box("ftyp", "M4A ".toByteArray()) + box("moov", mvhd, box("trak", tkhd)) + box("mdat", ByteArray(5))
    }

    /**
     * A parent's children start after its header and end where the parent ends.
     */
    private fun children(bytes: ByteArray, atom: Mp4Atom) = Mp4Utils.parseAtoms(bytes, atom.start + atom.headerSize, atom.start + atom.size)!!

    private fun child(bytes: ByteArray, atom: Mp4Atom, type: String) = children(bytes, atom).single { it.type == type }

    @Test
    fun buildBoxWritesSizeTypeAndContent() {
        // Size 10 is the 8-byte header plus two content bytes.
        assertArrayEquals(byteArrayOf(0, 0, 0, 10, 'f'.code.toByte(), 'r'.code.toByte(), 'e'.code.toByte(), 'e'.code.toByte(), 1, 2), Mp4Utils.buildBox("free", byteArrayOf(1, 2)))
    }

    @Test
    fun parseAtomsReadsPlainLargeAndToEndSizes() {
        // A size field of 1 means a 64-bit size follows the type, giving a 16-byte header; that
        // size, 20, covers the whole box.
        val large = ByteBuffer.allocate(20).putInt(1).put("mdat".toByteArray()).putLong(20).array()
        // A size of 0 means the box runs to the end of the range, here the remaining 12 bytes.
        val toEnd = ByteBuffer.allocate(12).putInt(0).put("skip".toByteArray()).array()
        val bytes = box("ftyp", ByteArray(4)) + large + toEnd
        assertEquals(
            listOf(Mp4Atom(0, 12, 8, "ftyp"), Mp4Atom(12, 20, 16, "mdat"), Mp4Atom(32, 12, 8, "skip")),
            Mp4Utils.parseAtoms(bytes, 0, bytes.size),
        )
    }

    @Test
    fun parseAtomsRejectsSizesThatDoNotTile() {
        val tooSmall = ByteBuffer.allocate(8).putInt(4).put("free".toByteArray()).array()
        val pastEnd = ByteBuffer.allocate(8).putInt(9).put("free".toByteArray()).array()
        // Size 4 is smaller than the header, size 9 runs one byte past the data, and a 3-byte tail
        // is too short for a header; each throws rather than being ignored.
        val shortTail = box("free") + ByteArray(3)
        for (bytes in listOf(tooSmall, pastEnd, shortTail)) {
            assertThrows(IllegalArgumentException::class.java) { Mp4Utils.parseAtoms(bytes, 0, bytes.size) }
        }
    }

    @Test
    fun gaplessTagFreesTheOldMoovAndAppendsAPatchedOne() {
        for (version in 0..1) {
            val input = movie(version)
            // 44100 samples at 44100 Hz in 46 packets: padding 46 * 1024 - 44100 - 2048 = 956.
            val output = Mp4Utils.addGaplessTag(input, 44100, 44100, 46)!!
            val atoms = Mp4Utils.parseAtoms(output, 0, output.size)!!
            // The old moov's place becomes free and the new moov goes last, so mdat keeps its
            // offset.
            assertEquals(listOf("ftyp", "free", "mdat", "moov"), atoms.map { it.type })
            // Everything from past the free header through the end of mdat matches the input byte
            // for byte, so only the old moov's 8-byte header changes.
            assertArrayEquals(input.copyOfRange(atoms[1].start + 8, atoms[2].start + atoms[2].size), output.copyOfRange(atoms[1].start + 8, atoms[2].start + atoms[2].size))

            val moov = atoms[3]
            assertEquals(listOf("mvhd", "trak", "udta"), children(output, moov).map { it.type })
            val buffer = ByteBuffer.wrap(output)
            val mvhd = child(output, moov, "mvhd")
            val tkhd = child(output, child(output, moov, "trak"), "tkhd")
            if (version == 1) {
                // Version 1 durations are 64-bit at content offsets 24 (mvhd) and 28 (tkhd), plus
                // the 8-byte header; both become 1000, which is 44100 samples at 44100 Hz in a
                // timescale of 1000.
                assertEquals(listOf(1000L, 1000L), listOf(buffer.getLong(mvhd.start + 32), buffer.getLong(tkhd.start + 36)))
            } else {
                // In version 0 the same durations are 32-bit, at content offsets 16 and 20.
                assertEquals(listOf(1000, 1000), listOf(buffer.getInt(mvhd.start + 24), buffer.getInt(tkhd.start + 28)))
            }

            val meta = child(output, child(output, moov, "udta"), "meta")
            // meta is a full box, so its children start 12 bytes in: an 8-byte header plus 4 bytes
            // of version and flags.
            val metaChildren = Mp4Utils.parseAtoms(output, meta.start + 12, meta.start + meta.size)!!
            assertEquals(listOf("hdlr", "ilst"), metaChildren.map { it.type })
            val freeform = child(output, metaChildren[1], "----")
            assertEquals(listOf("mean", "name", "data"), children(output, freeform).map { it.type })
            val text = String(output, freeform.start, freeform.size, Charsets.ISO_8859_1)
            assertTrue(text.contains("com.apple.iTunes") && text.contains("iTunSMPB"))
            // The last three hex fields are 0x800 = 2048, the padding 0x3BC = 956 and the sample
            // count 0xAC44 = 44100, matching the comment above.
            assertTrue(text.endsWith(" 00000000 00000800 000003BC 000000000000AC44"))
        }
    }

    @Test
    fun gaplessTagNeedsPaddingInRangeAndExactlyOneMoovAndMvhd() {
        // 45 packets give 46080 - 44100 - 2048 = -68 and 49 packets give 4028; both are refused.
        assertThrows(IllegalArgumentException::class.java) { Mp4Utils.addGaplessTag(movie(0), 44100, 44100, 45) }
        assertThrows(IllegalArgumentException::class.java) { Mp4Utils.addGaplessTag(movie(0), 44100, 44100, 49) }
        val twoMoovs = movie(0) + box("moov", fullBox("mvhd", 0, 108, 12, 1000, false))
        assertThrows(IllegalArgumentException::class.java) { Mp4Utils.addGaplessTag(twoMoovs, 44100, 44100, 46) }
        // A moov without mvhd throws NoSuchElementException, as does a trak without tkhd below.
        assertThrows(NoSuchElementException::class.java) { Mp4Utils.addGaplessTag(box("moov", box("trak")), 44100, 44100, 46) }
        val noTkhd = box("moov", fullBox("mvhd", 0, 108, 12, 1000, false), box("trak"))
        assertThrows(NoSuchElementException::class.java) { Mp4Utils.addGaplessTag(noTkhd, 44100, 44100, 46) }
    }
}
