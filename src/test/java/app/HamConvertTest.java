/*
 * Drives HAM_convert through its own controls and checks the results it exposes. Each test builds
 * a window on the Swing event thread, converts a generated PNG in a per-test temporary folder, and
 * compares codes, palette, outputImage or the saved files with values worked out in the test. The
 * helper error measures how close two images are, and dismissNextMessage reads and closes a dialog
 * that convert shows. The save tests call finish, read the IFF back through IffWriterTest.chunks
 * and decode, and replay BODY with CMAP (and PCHG) to rebuild every pixel of outputImage.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the main window as the program builds it: pick a mode and a palette source, convert a
 * small picture, then carry out the post-conversion choices.
 */
public class HamConvertTest {

    /**
     * A fresh directory per test; picture writes pic.png here, so every output named after it
     * lands here too, and modeWithoutConverterSaysSo can count the directory's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Built and configured inside invokeAndWait, so the constructor and the combo listeners have
     * run on the event thread before the test reads any field. The mode is set before the format
     * index, and the one-element array carries the instance out of the lambda.
     */
    private HAM_convert window(final String mode, final int format) throws Exception {
        final HAM_convert[] h = new HAM_convert[1];
        SwingUtilities.invokeAndWait(() -> {
            h[0] = new HAM_convert();
            h[0].colorSpaceCombo.setSelectedItem(mode);
            h[0].formatCombo.setSelectedIndex(format);
        });
        return h[0];
    }

    // A photo-like picture: three gradients and a bright square
    private File picture(int w, int h) throws Exception {
        // Red rises with x, green rises with y and blue falls from 200 towards 50 with x. For w =
        // 24 at x = 12: red 12*255/24 = 127 and blue 200 - 75 = 125.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // Strictly past both midpoints, so for 24 x 8 the square is x 13..23 and y 5..7.
                boolean square = x > w / 2 && y > h / 2;
                img.setRGB(x, y, square ? 0xf0e040 : new Color(x * 255 / w, y * 255 / h, 200 - x * 150 / w).getRGB());
            }
        }
        File file = new File(folder.getRoot(), "pic.png");
        ImageIO.write(img, "png", file);
        return file;
    }

    /**
     * Sums squared channel differences over a's size, so b must be at least that large. Zero means
     * every pixel's RGB matches; one pixel's term is at most 3 * 255 * 255, which fits an int.
     */
    private static long error(BufferedImage a, BufferedImage b) {
        long sum = 0;
        for (int x = 0; x < a.getWidth(); x++) {
            for (int y = 0; y < a.getHeight(); y++) {
                Color p = new Color(a.getRGB(x, y)), q = new Color(b.getRGB(x, y));
                int dr = p.getRed() - q.getRed(), dg = p.getGreen() - q.getGreen(), db = p.getBlue() - q.getBlue();
                sum += dr * dr + dg * dg + db * db;
            }
        }
        return sum;
    }

    // Closes the next message dialog and returns its text
    private static String[] dismissNextMessage() {
        // Filled in by the polling thread once a dialog is found; callers read it after the action
        // that shows the dialog has returned.
        final String[] text = new String[1];
        new Thread(() -> {
            // Polls up to 200 times at 50 ms, about ten seconds, then gives up and leaves the text
            // null.
            for (int i = 0; i < 200 && text[0] == null; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isVisible()) {
                        // Expects the pane that JOptionPane puts in its dialog as the content
                        // pane's first component.
                        JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                        text[0] = String.valueOf(pane.getMessage());
                        w.dispose();
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
        return text;
    }

    @Test
    public void everyModeNameSetsItsModeAndPanel() throws Exception {
        // The colorSpace value each combo item must set, in item order; the first two items both
        // give 0.
        int[] expected = { 0, 0, 1, 2, 32, 3, 4, 5, 6, 7, 8, 9, 10, 22, 11, 12, 13, 14, 15, 16, 17, 18, 19, 24, 25,
                26, 27, 28, 31, 33, 20, 21, 23, 29 };
        HAM_convert h = window("Amiga OCS HAM6", 1);
        assertEquals(expected.length, h.colorSpaceCombo.getItemCount());
        // Walks from the last item down to the first and checks each item's colorSpace in turn.
        for (int i = expected.length - 1; i >= 0; i--) {
            final int item = i;
            SwingUtilities.invokeAndWait(() -> h.colorSpaceCombo.setSelectedIndex(item));
            assertEquals(h.colorSpaceCombo.getItemAt(i), expected[i], h.colorSpace);
            int cs = h.colorSpace;
            // The file tab must be present exactly when colorSpace is at most 10, 22 or 32, and
            // absent for every other mode.
            assertEquals(cs <= 10 || cs == 22 || cs == 32, h.mainTabs.indexOfComponent(h.fileScrollPane) >= 0);
        }
        // HAM5 shares colorSpace 0 and differs by ham5Mode; EHB's palette size is 32 + 32
        SwingUtilities.invokeAndWait(() -> h.colorSpaceCombo.setSelectedItem("Amiga OCS HAM5 (experimental)"));
        assertTrue(h.ham5Mode && h.is16ColorPalette());
        SwingUtilities.invokeAndWait(() -> h.colorSpaceCombo.setSelectedItem("Amiga OCS 64-color EHB"));
        assertEquals(64, h.engineColors());
        // In the dynamic HiRes mode, line colours index 1 makes engineColors 8.
        SwingUtilities.invokeAndWait(() -> {
            h.colorSpaceCombo.setSelectedItem("Amiga OCS Dynamic HiRes/PCHG software mode");
            h.lineColorsCombo.setSelectedIndex(1);
        });
        assertEquals(8, h.engineColors());
    }

    @Test
    public void ham6ConversionWritesPngBesideTheSource() throws Exception {
        HAM_convert h = window("Amiga OCS HAM6", 0);
        // Format 0 is used; the output is the source's name with _converted added, in the same
        // folder.
        File out = h.convert(picture(24, 8));
        assertEquals(new File(folder.getRoot(), "pic_converted.png"), out);
        // The saved PNG must equal outputImage pixel for pixel.
        assertEquals(0, error(ImageIO.read(out), h.outputImage));
        Set<Integer> tags = new HashSet<>();
        for (int[] column : h.codes) {
            for (int code : column) {
                // HAM6 codes use six bits; code >> 4 is the two control bits, and all four values
                // must occur in this picture.
                assertTrue(code < 0x40);
                tags.add(code >> 4);
            }
        }
        assertEquals(4, tags.size());
    }

    @Test
    public void ham5WritesOnlyPaletteOrBlueModify() throws Exception {
        HAM_convert h = window("Amiga OCS HAM5 (experimental)", 0);
        h.convert(picture(24, 8));
        for (int[] column : h.codes) {
            for (int code : column) {
                // Below 0x20 means the top control bit is never set, leaving only tags 0 and 1.
                assertTrue(code < 0x20);
            }
        }
    }

    @Test
    public void indexedConversionDithersWithKernelsAndOrderedModes() throws Exception {
        HAM_convert h = window("Amiga OCS 16-color indexed", 0);
        File pic = picture(32, 16);
        // doClick toggles the box; the assertion confirms dithering is now off, so plain is the
        // undithered baseline.
        SwingUtilities.invokeAndWait(() -> h.ditheringCheck.doClick());
        assertTrue(!h.ditherEnabled);
        h.convert(pic);
        BufferedImage plain = h.outputImage;
        SwingUtilities.invokeAndWait(() -> h.ditheringCheck.doClick());
        // After dithering is switched back on, modes 1 and 6 must each change at least one pixel
        // against the baseline.
        for (int method : new int[] { 1, 6 }) {
            h.modeCombo.setSelectedIndex(method);
            h.convert(pic);
            assertTrue(error(plain, h.outputImage) > 0);
            for (int x = 0; x < 32; x++) {
                for (int y = 0; y < 16; y++) {
                    int c = h.codes[x][y];
                    assertTrue(c < 16);
                    // Whatever the dithering, each pixel is exactly the palette entry its code
                    // names, and every code is below 16.
                    assertEquals(new Color(h.palette[3 * c], h.palette[3 * c + 1], h.palette[3 * c + 2]).getRGB(),
                            h.outputImage.getRGB(x, y));
                }
            }
        }
    }

    @Test
    public void modeWithoutConverterSaysSo() throws Exception {
        HAM_convert h = window("ZX Spectrum 8x8", 0);
        // Started before convert so the poller is already running when the message appears.
        String[] message = dismissNextMessage();
        assertNull(h.convert(picture(8, 8)));
        assertEquals("This program has no converter for this mode.", message[0]);
        // Only pic.png is in the folder, so a mode without a converter writes no output.
        assertEquals(1, folder.getRoot().list().length);
    }

    @Test
    public void fixedPalettesAreGreyRampAndLevelCube() throws Exception {
        HAM_convert h = window("Amiga OCS 16-color indexed", 0);
        int[] pal = h.buildPalette(null);
        for (int i = 0; i < 16; i++) {
            // Format 0 in 16-colour mode is a grey ramp: entry i is 17 * i on each channel, from 0
            // to 255.
            assertArrayEquals(new int[] { 17 * i, 17 * i, 17 * i }, Arrays.copyOfRange(pal, 3 * i, 3 * i + 3));
        }
        SwingUtilities.invokeAndWait(() -> {
            h.colorSpaceCombo.setSelectedItem("Amiga AGA HAM8");
            h.formatCombo.setSelectedIndex(0);
        });
        pal = h.buildPalette(null);
        // Checks one entry of the HAM8 format 0 palette: entry 29, bytes 87..89.
        assertArrayEquals(new int[] { 85, 255, 255 }, Arrays.copyOfRange(pal, 3 * 29, 3 * 30));
    }

    @Test
    public void optimizedPaletteBeatsTheFixedOne() throws Exception {
        HAM_convert h = window("Amiga OCS 8-color indexed", 0);
        // Dithering is off for both runs, so the two errors differ only through the palette.
        SwingUtilities.invokeAndWait(() -> h.ditheringCheck.doClick());
        File pic = picture(32, 16);
        h.convert(pic);
        long fixed = error(ImageIO.read(pic), h.outputImage);
        SwingUtilities.invokeAndWait(() -> h.formatCombo.setSelectedIndex(1));
        h.convert(pic);
        // Format 1 on the same picture must give a strictly smaller error than format 0.
        assertTrue(error(ImageIO.read(pic), h.outputImage) < fixed);
    }

    @Test
    public void generatorKeepsThePicturesColoursWithoutDuplicates() throws Exception {
        HAM_convert h = window("Amiga OCS 4-color indexed", 1);
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                img.setRGB(x, y, x < 8 ? 0xff0000 : y < 8 ? 0x0000ff : 0xffffff);
            }
        }
        // Three colours for four entries: all three must appear, and the four entries must be
        // distinct, so the spare one is not a copy.
        int[] pal = h.generatePalette(img);
        Set<Integer> entries = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            entries.add(pal[3 * i] << 16 | pal[3 * i + 1] << 8 | pal[3 * i + 2]);
        }
        assertEquals(4, entries.size());
        assertTrue(entries.containsAll(Arrays.asList(0xff0000, 0x0000ff, 0xffffff)));
    }

    @Test
    public void ehbUpperHalfIsHalfBright() throws Exception {
        HAM_convert h = window("Amiga OCS 64-color EHB", 1);
        h.convert(picture(24, 8));
        for (int i = 0; i < 96; i++) {
            // Entries 32..63 (bytes 96..191) are the first 32 at half brightness in 4-bit steps.
            // Example: 255 / 17 = 15, halved to 7, so 119.
            assertEquals(h.palette[i] / 17 / 2 * 17, h.palette[96 + i]);
        }
    }

    @Test
    public void externalPaletteFileIsUsedAndMalformedOneGivesAMessage() throws Exception {
        HAM_convert h = window("Amiga OCS 4-color indexed", 2);
        File pal = folder.newFile("four.pal");
        // Format 2 loads this JASC file from pathField; its four entries must reach palette in
        // file order.
        Files.write(pal.toPath(), "JASC-PAL\r\n0100\r\n4\r\n0 0 0\r\n255 0 0\r\n0 255 0\r\n17 34 51\r\n".getBytes());
        h.pathField.setText(pal.getPath());
        assertNotNull(h.convert(picture(8, 8)));
        assertArrayEquals(new int[] { 0, 0, 0, 255, 0, 0, 0, 255, 0, 17, 34, 51 }, Arrays.copyOf(h.palette, 12));
        // A truncated entry makes convert return null and show a message naming both the picture
        // and the palette file.
        Files.write(pal.toPath(), "JASC-PAL\r\n0100\r\n4\r\n0 0\r\n".getBytes());
        String[] message = dismissNextMessage();
        assertNull(h.convert(picture(8, 8)));
        assertEquals("Cannot convert pic.png: four.pal is not a valid JASC palette", message[0]);
    }

    @Test
    public void colourPickedInTheEditorAppearsInTheResult() throws Exception {
        HAM_convert h = window("Amiga OCS 2-color indexed", 3);
        // Format 3 takes entries from the buttons' backgrounds; pixel (15, 7) lies in the square,
        // so it must come out exactly as the picked colour.
        h.paletteButtons[1].setBackground(new Color(0xf0e040));
        h.convert(picture(16, 8));
        assertEquals(0xfff0e040, h.outputImage.getRGB(15, 7));
    }

    @Test
    public void patternModesForceTheChannelOrder() throws Exception {
        HAM_convert h = window("Amiga OCS HAM6", 5);
        // Format 5 fixes the modify channel per column; column 0 is skipped by the loop below.
        h.convert(picture(16, 4));
        // RGBG on even rows and BGRG on odd rows: tags 2 red, 3 green, 1 blue
        for (int x = 1; x < 16; x++) {
            // Example: x = 6 gives tag 1 (blue) on row 0 and tag 2 (red) on row 1.
            assertEquals(new int[] { 2, 3, 1, 3 }[x % 4], h.codes[x][0] >> 4);
            assertEquals(new int[] { 1, 3, 2, 3 }[x % 4], h.codes[x][1] >> 4);
        }
    }

    @Test
    public void postConversionChoicesSaveMapIffPaletteAndOpen() throws Exception {
        HAM_convert h = window("Amiga OCS HAM6", 1);
        // Makes the IFF BODY ByteRun1-packed; decode is called with packed true to match.
        h.compressBody = true;
        File out = h.convert(picture(20, 6));
        // Cleared so that only what finish opens is compared at the end.
        host.DesktopStandIn.opened.clear();
        // All five choices on: map PNG, IFF, palette file and the two openings checked below.
        h.finish(new boolean[] { true, true, true, true, true });
        assertEquals(0, error(ImageIO.read(new File(folder.getRoot(), "pic_converted_map.png")), h.hamMap));
        int[] pal = HAM_convert.readPalette(new File(folder.getRoot(), "pic_converted.pal"));
        // The .pal file holds the first 16 entries, 48 values, of the palette.
        assertArrayEquals(Arrays.copyOf(h.palette, 48), pal);
        File iff = new File(folder.getRoot(), "pic_converted.iff");
        assertArrayEquals(pal, HAM_convert.readPalette(iff));
        Map<String, byte[]> chunks = IffWriterTest.chunks(iff);
        // BMHD bytes 8..10 are planes 6, masking 0 and compression 1.
        assertArrayEquals(new byte[] { 6, 0, 1 }, Arrays.copyOfRange(chunks.get("BMHD"), 8, 11));
        assertEquals(0x800, ByteBuffer.wrap(chunks.get("CAMG")).getInt());
        // Decoding the HAM6 BODY with its CMAP, from colour 0 at each row's start, gives the picture
        int[][] codes = IffWriterTest.decode(chunks.get("BODY"), 20, 6, 6, true);
        for (int y = 0; y < 6; y++) {
            int[] rgb = Arrays.copyOf(pal, 3);
            for (int x = 0; x < 20; x++) {
                int c = codes[x][y];
                if (c < 16) {
                    rgb = Arrays.copyOfRange(pal, 3 * c, 3 * c + 3);
                } else {
                    // Tag 1 sets blue, 2 red and 3 green to the low four bits times 17. Example:
                    // 0x2A sets red to 10 * 17 = 170.
                    rgb[new int[] { 0, 2, 0, 1 }[c >> 4]] = (c & 15) * 17;
                }
                assertEquals(h.outputImage.getRGB(x, y), new Color(rgb[0], rgb[1], rgb[2]).getRGB());
            }
        }
        // The converted PNG is opened first, then its folder.
        assertEquals(Arrays.asList(out, folder.getRoot()), host.DesktopStandIn.opened);
    }

    @Test
    public void pchgFileKeepsEachLinesChangesWithinTheLimit() throws Exception {
        HAM_convert h = window("Amiga OCS Dynamic HiRes/PCHG software mode", 1);
        SwingUtilities.invokeAndWait(() -> {
            // Eight line colours with merge option 2.
            h.lineColorsCombo.setSelectedIndex(1);
            h.mergeCombo.setSelectedIndex(2);
        });
        h.convert(picture(16, 12));
        // Only the second choice is on, so pic_converted.iff is written for the checks below.
        h.finish(new boolean[] { false, true, false, false, false });
        Map<String, byte[]> chunks = IffWriterTest.chunks(new File(folder.getRoot(), "pic_converted.iff"));
        ByteBuffer pchg = ByteBuffer.wrap(chunks.get("PCHG"));
        // Offset 14 of the PCHG header is the largest number of changes on any one line.
        assertTrue(pchg.getShort(14) <= 3);
        int[][] codes = IffWriterTest.decode(chunks.get("BODY"), 16, 12, 3, false);
        int[] pal = HAM_convert.readPalette(new File(folder.getRoot(), "pic_converted.iff"));
        // The first mask longword, enough for 12 lines; the changes start after the 20-byte header
        // and this word.
        int mask = pchg.getInt(20);
        pchg.position(24);
        for (int y = 0; y < 12; y++) {
            // (mask << y) < 0 tests bit y counted from the MSB; a set line starts with its change
            // count.
            for (int k = (mask << y) < 0 ? pchg.getShort() : 0; k > 0; k--) {
                int register = pchg.getShort();
                // Skips alpha; the colour bytes come in red, blue, green order.
                pchg.get();
                pal[3 * register] = pchg.get() & 255;
                pal[3 * register + 2] = pchg.get() & 255;
                pal[3 * register + 1] = pchg.get() & 255;
            }
            for (int x = 0; x < 16; x++) {
                // With this line's changes applied, every pixel must match the palette entry its
                // code names.
                int c = codes[x][y];
                assertEquals(h.outputImage.getRGB(x, y), new Color(pal[3 * c], pal[3 * c + 1], pal[3 * c + 2]).getRGB());
            }
        }
    }
}
