/*
 * Checks IffWriter.write by writing to a temporary file and reading it back. The helper write
 * returns the chunks, parsed by chunks, which also checks FORM framing and pad bytes. decode
 * reverses ByteRun1 packing and plane interleaving, so the tests compare codes directly. The tests
 * cover BMHD fields, where control bits land in the planes, packing gains and the PCHG layout;
 * HamConvertTest reuses chunks and decode.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

public class IffWriterTest {

    /**
     * All zeros and big enough for the 5 and 16 colours asked for, so CMAP is zeros unless line
     * palettes are passed.
     */
    private final int[] palette = new int[3 * 64];

    @Test
    public void bodyRoundTripsPackedAndRaw() throws Exception {
        // A fixed seed keeps the noise the same on every run.
        Random rnd = new Random(1);
        // 17 x 3 noise; then per plane row a 150-byte run and 150 bytes of noise.
        for (int w : new int[] {17, 2401}) {
            // 17 wide leaves 15 padding bits per 4-byte row, and 2401 wide gives 302-byte rows;
            // decode checks both paddings are zero.
            int h = w == 17 ? 3 : 2;
            int[][] codes = new int[w][h];
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    // Code 21 is the same in every column, so each plane row starts with a run
                    // longer than 128 bytes, which must be split.
                    codes[x][y] = w > 17 && x < 1200 ? 21 : rnd.nextInt(32);
                }
            }
            // 5 CMAP entries: an odd chunk length, so the pad byte is exercised.
            byte[] raw = write(codes, 5, 5, 0x8004, false, null).get("BODY");
            Map<String, byte[]> c = write(codes, 5, 5, 0x8004, true, null);
            ByteBuffer b = ByteBuffer.wrap(c.get("BMHD"));
            // BMHD order: width, height, x, y, planes, masking, compression, pad, transparent
            // colour, aspect x and y, page width and height.
            assertArrayEquals(new int[] {w, h, 0, 0, 5, 0, 1, 0, 0, 10, 11, w, h}, new int[] {
                b.getShort(), b.getShort(), b.getShort(), b.getShort(), b.get(), b.get(), b.get(),
                b.get(), b.getShort(), b.get(), b.get(), b.getShort(), b.getShort()});
            assertEquals(0x8004, ByteBuffer.wrap(c.get("CAMG")).getInt());
            assertEquals(15, c.get("CMAP").length);
            assertArrayEquals(codes, decode(raw, w, h, 5, false));
            assertArrayEquals(codes, decode(c.get("BODY"), w, h, 5, true));
            // Only the wide case must shrink; 17 wide noise has no runs and may grow.
            assertTrue(w == 17 || c.get("BODY").length < raw.length);
        }
    }

    @Test
    public void hamControlBitsLandInPlanes4And5() throws Exception {
        int[][] codes = {{0x1A}, {0x2A}, {0x3A}, {0x05}};
        Map<String, byte[]> c = write(codes, 6, 16, 0x800, false, null);
        byte[] body = c.get("BODY");
        // Row 0: six 2-byte plane rows; plane 4 holds 1,0,1,0 and plane 5 holds 0,1,1,0.
        assertEquals((byte) 0xA0, body[8]);
        assertEquals((byte) 0x60, body[10]);
        // Four pixels by one row with six planes, unpacked and then packed.
        assertArrayEquals(codes, decode(body, 4, 1, 6, false));
        assertArrayEquals(codes, decode(write(codes, 6, 16, 0x800, true, null).get("BODY"), 4, 1,
                6, true));
    }

    @Test
    public void pchgListsChangedRegisters() throws Exception {
        int[][] pals = new int[3][];
        pals[0] = new int[] {0, 0, 0, 10, 20, 30, 40, 50, 60, 70, 80, 90};
        pals[1] = pals[0].clone();
        pals[1][6] = 0xFF; // entry 2: ff,32,3c
        pals[2] = pals[1].clone();
        pals[2][1] = 0x81; // entry 0: 00,81,00
        pals[2][11] = 0xFE; // entry 3: 46,50,fe
        Map<String, byte[]> c = write(new int[4][3], 2, 4, 0, false, pals);
        assertEquals("[BMHD, CMAP, CAMG, PCHG, BODY]", c.keySet().toString());
        for (int i = 0; i < 12; i++) {
            assertEquals(pals[0][i], c.get("CMAP")[i]);
        }
        ByteBuffer p = ByteBuffer.wrap(c.get("PCHG"));
        // Compression, Flags, StartLine, LineCount, ChangedLines, MinReg, MaxReg, MaxChanges
        for (int v : new int[] {0, 2, 0, 3, 2, 0, 3, 2}) {
            assertEquals(v, p.getShort());
        }
        assertEquals(3, p.getInt()); // TotalChanges
        assertEquals(0x60000000, p.getInt()); // lines 1 and 2
        // Per line a count word; per change a register word, alpha, red, blue, green.
        int[] want = {0, 1, 0, 2, 0, 255, 60, 50, 0, 2, 0, 0, 0, 0, 0, 0x81, 0, 3, 0, 70, 254, 80};
        // 24 is the 20-byte header plus the single mask longword that three lines need.
        assertEquals(24 + want.length, p.capacity());
        for (int v : want) {
            assertEquals(v, p.get() & 0xFF);
        }
    }

    private Map<String, byte[]> write(int[][] codes, int planes, int colors, int camg,
            boolean compress, int[][] pals) throws Exception {
        File f = File.createTempFile("iff", ".iff");
        f.deleteOnExit();
        IffWriter.write(f, codes, planes, pals == null ? palette : pals[0], colors, camg, compress,
                pals);
        return chunks(f);
    }

    /** The chunks of an IFF ILBM file, checking the FORM size and the pad bytes. */
    static Map<String, byte[]> chunks(File f) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath()));
        assertEquals(0x464F524D, b.getInt()); // FORM
        // The FORM size counts everything after the size field, that is, the file length minus 8.
        assertEquals(b.capacity() - 8, b.getInt());
        assertEquals(0x494C424D, b.getInt()); // ILBM
        Map<String, byte[]> chunks = new LinkedHashMap<>();
        while (b.hasRemaining()) {
            byte[] id = new byte[4];
            b.get(id);
            byte[] data = new byte[b.getInt()];
            b.get(data);
            // An odd length is followed by a zero pad byte that the length does not count.
            if ((data.length & 1) != 0) {
                assertEquals(0, b.get());
            }
            // A LinkedHashMap keeps the file's chunk order, which pchgListsChangedRegisters
            // checks; a repeated id would overwrite.
            chunks.put(new String(id, "US-ASCII"), data);
        }
        return chunks;
    }

    /** Reads the interleaved BODY back into codes; each plane row must unpack on its own. */
    static int[][] decode(byte[] body, int w, int h, int planes, boolean packed) {
        // Bytes per plane row, rounded up to 16 bits; raw holds h * planes rows in file order, row
        // y plane p at index y * planes + p.
        int rb = (w + 15) / 16 * 2;
        byte[] raw = new byte[rb * planes * h];
        int in = 0;
        for (int out = 0; out < raw.length;) {
            int end = out + rb;
            while (packed && out < end) {
                // A signed count: n >= 0 copies n + 1 literal bytes, and n < 0 repeats the next
                // byte 1 - n times. -128 is not allowed, and the writer's longest run, 128, gives
                // -127.
                int n = body[in++];
                assertTrue(n != -128);
                for (int k = 0; k < (n < 0 ? 1 - n : n + 1); k++) {
                    raw[out++] = body[n < 0 ? in : in + k];
                }
                in += n < 0 ? 1 : n + 1;
            }
            if (!packed) {
                System.arraycopy(body, in, raw, out, rb);
                in += rb;
                out = end;
            }
            // Unpacking must stop exactly at the row's end; a run crossing into the next plane row
            // fails here.
            assertEquals(end, out);
        }
        // Every BODY byte must be used, with nothing left over.
        assertEquals(body.length, in);
        int[][] codes = new int[w][h];
        for (int i = 0; i < raw.length * 8; i++) {
            // Bit i sits at column x of padded row number row. row / planes is the picture row and
            // row % planes is the plane, so plane p gives bit p of the code.
            int x = i % (rb * 8);
            int row = i / (rb * 8);
            int bit = raw[i >> 3] >> (7 - (i & 7)) & 1;
            if (x >= w) {
                assertEquals(0, bit);
            } else {
                codes[x][row / planes] |= bit << (row % planes);
            }
        }
        return codes;
    }
}
