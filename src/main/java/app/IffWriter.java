package app;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes IFF ILBM pictures: BMHD, CMAP, CAMG, an optional PCHG and an interleaved BODY.
 */
final class IffWriter {

    private IffWriter() {
    }

    /** Writes codes (codes[x][y], column first: the pixel values for the bitplanes) as an IFF ILBM file. */
    static void write(File file, int[][] codes, int planes, int[] palette, int colors, int camg,
            boolean compress, int[][] linePalettes) throws IOException {
        int w = codes.length;
        int h = codes[0].length;
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(form);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream c = new DataOutputStream(buf);
        f.writeBytes("ILBM");
        // x, y, masking, pad and transparent colour are all 0; aspect 10:11
        c.writeShort(w);
        c.writeShort(h);
        c.writeInt(0);
        c.writeByte(planes);
        c.writeByte(0);
        c.writeByte(compress ? 1 : 0);
        c.writeByte(0);
        c.writeShort(0);
        c.writeByte(10);
        c.writeByte(11);
        c.writeShort(w);
        c.writeShort(h);
        chunk(f, "BMHD", buf);
        for (int i = 0; i < colors * 3; i++) {
            c.writeByte(palette[i]);
        }
        chunk(f, "CMAP", buf);
        c.writeInt(camg);
        chunk(f, "CAMG", buf);
        if (linePalettes != null) {
            pchg(c, linePalettes, colors, h);
            chunk(f, "PCHG", buf);
        }
        // Rows are padded to 16 bits; plane p holds bit p of each code.
        byte[] row = new byte[(w + 15) / 16 * 2];
        for (int y = 0; y < h; y++) {
            for (int p = 0; p < planes; p++) {
                Arrays.fill(row, (byte) 0);
                for (int x = 0; x < w; x++) {
                    if ((codes[x][y] >> p & 1) != 0) {
                        row[x >> 3] |= 0x80 >> (x & 7);
                    }
                }
                if (compress) {
                    byteRun1(c, row);
                } else {
                    c.write(row);
                }
            }
        }
        chunk(f, "BODY", buf);
        try (OutputStream out = new FileOutputStream(file)) {
            DataOutputStream d = new DataOutputStream(out);
            d.writeBytes("FORM");
            d.writeInt(form.size());
            form.writeTo(d);
            d.flush();
        }
    }

    /** Appends a chunk holding buf's bytes, plus a pad byte when odd, then empties buf. */
    private static void chunk(DataOutputStream f, String id, ByteArrayOutputStream buf)
            throws IOException {
        f.writeBytes(id);
        f.writeInt(buf.size());
        buf.writeTo(f);
        if ((buf.size() & 1) != 0) {
            f.writeByte(0);
        }
        buf.reset();
    }

    /** PackBits: runs of 3 to 128 equal bytes, other bytes as literals of up to 128. */
    private static void byteRun1(DataOutputStream c, byte[] b) throws IOException {
        int n = b.length;
        int i = 0;
        while (i < n) {
            int run = 1;
            while (i + run < n && run < 128 && b[i + run] == b[i]) {
                run++;
            }
            if (run >= 3) {
                c.writeByte(1 - run);
                c.writeByte(b[i]);
                i += run;
                continue;
            }
            int start = i;
            // The literal stops where a run of 3 begins.
            while (i < n && i - start < 128
                    && !(i + 2 < n && b[i] == b[i + 1] && b[i] == b[i + 2])) {
                i++;
            }
            c.writeByte(i - start - 1);
            c.write(b, start, i - start);
        }
    }

    /**
     * PCHG, uncompressed, PCHGF_32BIT: the 20-byte header, the line mask (one bit per line,
     * MSB first, in longwords), then per changed line a word count and 6-byte changes
     * (register word, then alpha, red, blue, green bytes).
     */
    private static void pchg(DataOutputStream c, int[][] pals, int colors, int h)
            throws IOException {
        int[] mask = new int[(h + 31) / 32];
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(data);
        int[] regs = new int[colors];
        int lines = 0;
        int total = 0;
        int most = 0;
        int min = Integer.MAX_VALUE;
        int max = 0;
        for (int y = 1; y < h; y++) {
            int n = 0;
            for (int i = 0; i < colors; i++) {
                int j = 3 * i;
                if (pals[y][j] != pals[y - 1][j] || pals[y][j + 1] != pals[y - 1][j + 1]
                        || pals[y][j + 2] != pals[y - 1][j + 2]) {
                    regs[n++] = i;
                }
            }
            if (n == 0) {
                continue;
            }
            mask[y >> 5] |= 1 << (31 - (y & 31));
            lines++;
            total += n;
            most = Math.max(most, n);
            min = Math.min(min, regs[0]);
            max = Math.max(max, regs[n - 1]);
            d.writeShort(n);
            for (int k = 0; k < n; k++) {
                int[] p = pals[y];
                d.writeShort(regs[k]);
                d.writeByte(0);
                d.writeByte(p[3 * regs[k]]);
                d.writeByte(p[3 * regs[k] + 2]);
                d.writeByte(p[3 * regs[k] + 1]);
            }
        }
        c.writeShort(0); // Compression: none
        c.writeShort(2); // Flags: PCHGF_32BIT
        c.writeShort(0); // StartLine
        c.writeShort(h); // LineCount
        c.writeShort(lines);
        c.writeShort(lines == 0 ? 0 : min);
        c.writeShort(max);
        c.writeShort(most);
        c.writeInt(total);
        for (int m : mask) {
            c.writeInt(m);
        }
        data.writeTo(c);
    }
}
