/*
 * Turns a source image into palette indices or channel-change codes, drawing the chosen colours
 * into frames[0]. The constructor only stores its inputs, and run hands them to dither. Several
 * instances can split one image by rows: each takes rows threadIndex, threadIndex plus
 * rowsDone.length, and so on, and all of them share the images and arrays passed in. For each
 * pixel, dither takes the nearest palette colour and may diffuse the error into source or swap in
 * a pair or ordered pick. In the ham6Mode, ham8Mode and ham10Mode paths it then weighs that pick
 * against changing one channel of the previous output pixel, looking up to three pixels ahead.
 */
package app;
import com.icafe4j.image.quant.WuQuant;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import javax.media.jai.RenderedOp;
import javax.media.jai.operator.ColorQuantizerDescriptor;

/**
 * Every field is set by the constructor and read by dither. Images and arrays are held by
 * reference. The caller therefore sees source, order, frames[0], codes, errorMap, debugImages[0],
 * rowsDone and maxErrors change while run is going, and instances given the same objects write
 * into them together.
 */
public final class ColorPairSearch implements Runnable {
    /**
     * Selects this instance's rows and its result slot. dither starts at row threadIndex, steps by
     * rowsDone.length, and writes rowsDone[threadIndex] and maxErrors[threadIndex]. It must
     * therefore be below the length of both arrays.
     */
    private int threadIndex;
    /**
     * Read only when perLinePalette rebuilds an even row with ham6Mode set, usePaletteImage true
     * and this image non-null. Such a rebuild takes paletteSize colours from pixels 0 to
     * paletteSize - 1 of row y. The image therefore needs at least that width and as many rows as
     * the source.
     */
    private BufferedImage paletteImage;
    private boolean running = false;

    private boolean paused = false;
    private boolean done = false;

    /**
     * Read for every pixel. When a diffusion kernel runs, adjusted values are written back at
     * neighbouring positions, so each later pixel is scored against its own colour plus the error
     * pushed into it. The original colours are not kept anywhere.
     */
    private BufferedImage source;
    private boolean scaled;
    /**
     * Indexed [x][y]. In the ham paths each written pixel gets its distance to the source colour,
     * truncated to int. dither reads it back only to keep maxError up to date.
     */
    private int[][] errorMap;
    private int height;
    private int width;

    /**
     * One slot per instance. After its last row, dither stores the largest errorMap value it wrote
     * at maxErrors[threadIndex], or 0 when no ham pixel was written.
     */
    private double[] maxErrors;
    private long seed;
    private boolean boostEdges;
    /**
     * Scratch image for the per-row quantizer. dither works on a local reference, which a rebuild
     * replaces with a fresh 256-row image. When perLinePalette is clear, the flatRun test reads
     * this image at (x, y), so it must then cover the whole width and height.
     */
    private BufferedImage rowImage;
    private int tableSize;
    /**
     * Selects what happens after the nearest pick. Values 0 to 5 spread the error over
     * neighbouring source pixels, each with its own kernel. Values 6 to 9 replace the pick with a
     * pair or ordered choice outside ham6Mode. Any other value does neither. All of them act only
     * when errorDiffusion is set.
     */
    private int ditherMode;
    /**
     * Gates the error computation and every ditherMode branch. It also takes part in the test that
     * chooses between the RGB and the Lab nearest search.
     */
    private boolean errorDiffusion;
    /**
     * With allowRemap or threaded set, the nearest pick may use the compactMode range searches
     * starting at endColumn. The picked colour is also snapped to multiples of 17 when ham6Mode or
     * an adjust flag is set. With neither flag, none of this happens.
     */
    private boolean allowRemap;
    /**
     * Threshold table for the ditherPixel methods. The value at (x & 7) + ((y & 7) << 3) selects
     * one of their 64 luma-sorted picks.
     */
    private int[] orderMatrix;
    private boolean grayscale;
    private boolean clampValues;
    private boolean adjustSaturation;
    private boolean adjustGamma;
    private boolean adjustContrast;
    private boolean adjustBrightness;
    private boolean adjustHue;
    private int candidateCount;
    /**
     * The length of this array is the row stride. Instances sharing one image therefore need a
     * rowsDone whose length equals their number, and distinct threadIndex values. Entry
     * threadIndex is increased after each finished row.
     */
    private int[] rowsDone;
    /**
     * Indexed [x][y]. Receives palette indices or the tagged channel codes described at the write
     * step. A pixel whose write is skipped keeps its earlier value until it is written again.
     */
    private int[][] codes;
    private int offsetX;
    private int offsetY;

    /**
     * Only stores the arguments and builds orderMatrix; nothing is computed until run. The order
     * array must hold at least 3 * paletteSize values, and more where a path scans a fixed count:
     * 64 entries in compactMode and in the ham8Mode paths, and 256 in the ham10Mode one-step
     * look-ahead.
     */
    public ColorPairSearch(Boolean usePaletteImage, BufferedImage paletteImage, int threadIndex, int offsetX, int offsetY, int width, int height, BufferedImage source, BufferedImage rowImage, int candidateCount, int tableSize, int ditherMode, long seed, int[][] codes, int[][] errorMap, int[] rowsDone, double[] maxErrors, int[] order, int paletteSize, boolean strictMatch, boolean ham6Mode, boolean ham10Mode, boolean ham8Mode, boolean boostEdges, boolean grayscale, boolean clampValues, boolean adjustContrast, boolean adjustBrightness, boolean adjustHue, boolean adjustSaturation, boolean adjustGamma, boolean compactMode, boolean useWuQuantizer, boolean reversed, boolean perLinePalette, boolean pairRows, boolean scaled, boolean blended, boolean masked, boolean doubleRowPattern, BufferedImage[] frames, BufferedImage[] debugImages, boolean threaded, boolean diffuseAll, boolean matchLuma, boolean allowRemap, boolean errorDiffusion, boolean errorDiffusionCreep, int matchMode, int patternOrder, int endRow, double errorScale, int endColumn) {
        // 8x8 Bayer threshold matrix, row by row
        int[] bayer = {
            0, 48, 12, 60, 3, 51, 15, 63,
            32, 16, 44, 28, 35, 19, 47, 31,
            8, 56, 4, 52, 11, 59, 7, 55,
            40, 24, 36, 20, 43, 27, 39, 23,
            2, 50, 14, 62, 1, 49, 13, 61,
            34, 18, 46, 30, 33, 17, 45, 29,
            10, 58, 6, 54, 9, 57, 5, 53,
            42, 26, 38, 22, 41, 25, 37, 21
        };
        // The values run from 0 to 63, so each one indexes one of the 64 mapping slots in the
        // ditherPixel methods. Both x and y wrap every 8 pixels.
        this.orderMatrix = bayer;
        // a second 8x8 threshold table, built but not kept
        int[] alternateMatrix = {
            24, 10, 12, 26, 35, 47, 49, 37,
            8, 0, 2, 14, 45, 59, 61, 51,
            22, 6, 4, 16, 43, 57, 63, 53,
            30, 20, 18, 28, 33, 41, 55, 39,
            34, 46, 48, 36, 25, 11, 13, 27,
            44, 58, 60, 50, 9, 1, 3, 15,
            42, 56, 62, 52, 23, 7, 5, 17,
            32, 40, 54, 38, 31, 21, 19, 29
        };
        this.usePaletteImage = usePaletteImage;
        this.paletteImage = paletteImage;
        this.threadIndex = threadIndex;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        this.source = source;
        this.rowImage = rowImage;
        this.candidateCount = candidateCount;
        this.tableSize = tableSize;
        this.ditherMode = ditherMode;
        this.seed = 0L;
        this.codes = codes;
        this.errorMap = errorMap;
        this.rowsDone = rowsDone;
        this.maxErrors = maxErrors;
        this.order = order;
        this.paletteSize = paletteSize;
        this.strictMatch = strictMatch;
        this.ham6Mode = ham6Mode;
        this.ham10Mode = ham10Mode;
        this.ham8Mode = ham8Mode;
        this.boostEdges = boostEdges;
        this.grayscale = grayscale;
        this.clampValues = clampValues;
        this.adjustContrast = adjustContrast;
        this.adjustBrightness = adjustBrightness;
        this.adjustHue = adjustHue;
        this.adjustSaturation = adjustSaturation;
        this.adjustGamma = adjustGamma;
        this.compactMode = compactMode;
        this.useWuQuantizer = useWuQuantizer;
        this.perLinePalette = perLinePalette;
        this.pairRows = pairRows;
        this.scaled = scaled;
        this.blended = blended;
        this.masked = masked;
        this.doubleRowPattern = doubleRowPattern;
        this.frames = frames;
        this.debugImages = debugImages;
        this.threaded = threaded;
        this.diffuseAll = diffuseAll;
        this.matchLuma = matchLuma;
        this.allowRemap = allowRemap;
        this.errorDiffusion = errorDiffusion;
        this.errorDiffusionCreep = errorDiffusionCreep;
        this.matchMode = matchMode;
        this.patternOrder = patternOrder;
        this.endRow = endRow;
        this.errorScale = errorScale;
        this.endColumn = endColumn;
    }

    private boolean errorDiffusionCreep;

    private Boolean usePaletteImage;
    

    /**
     * Does the whole pass on the calling thread. dither mutates source and order, and changes
     * paletteSize when compactMode rebuilds a palette. A second call therefore starts from those
     * changed values, not from the constructor's.
     */
    @Override
    public final void run() {
        dither(usePaletteImage, paletteImage, threadIndex, width, height, source, rowImage, candidateCount, tableSize, ditherMode, codes, errorMap, rowsDone, maxErrors);
    }

    /**
     * Palette stored as consecutive r, g, b triples, with entry p at 3p, 3p + 1 and 3p + 2.
     * Per-row rebuilds overwrite it in place and zero what follows the new entries, so an array
     * shared with other instances changes under them.
     */
    private int[] order;
    /**
     * Number of entries the nearest searches scan, and the size of the Lab copies. A compactMode
     * rebuild sets it to 32 for quantizing, then to 64 once the half-bright copies are added.
     */
    private int paletteSize;
    /**
     * Limits which cost indices may win the minimum search. The rule is spelled out at the search
     * loop after the cost tables.
     */
    private boolean strictMatch;
    /**
     * Snaps channel targets and palette picks to multiples of 17 and scores 16 palette entries in
     * its look-ahead layouts. It writes codes tagged 0x10 to 0x30 and enables the rewind checks.
     */
    private boolean ham6Mode;
    /**
     * A channel target keeps its top six bits from the source and its low two bits from prev. This
     * mode scores 64 palette entries and writes codes tagged 0x40 to 0xC0. It also sends every
     * colorDistance call to the squared Lab formula, whatever matchMode and endRow are.
     */
    private boolean ham8Mode;
    /**
     * Overwritten at the start of every dither call from ham8Mode, matchMode and endRow,
     * so a value set beforehand does not last into the pass.
     */
    private boolean exactPalette;
    /**
     * Uses raw channel targets. With matchLuma set it uses the 256-entry one-step layout;
     * otherwise only the four choices at x are scored. It writes no codes.
     */
    private boolean ham10Mode;
    /**
     * Switches to a 32-colour palette plus 32 half-bright copies. It also switches to the
     * range-limited searches that start at endColumn, which skip indices from 32 up to endColumn +
     * 31.
     */
    private boolean compactMode;
    /**
     * Enables the per-row palette rebuild. When it is clear, the palette passed in is used for
     * every row and the flatRun test may run.
     */
    private boolean perLinePalette;
    /**
     * Makes the even row's palette sample rows y and y + 1 alike. In the quantizer path, odd rows
     * are then left without a rebuild.
     */
    private boolean pairRows;
    /**
     * With ham6Mode or ham8Mode, selects the two-step look-ahead layouts and turns on the per-row
     * palette fill of the slot tables.
     */
    private boolean blended;
    /**
     * Selects the smaller look-ahead layouts, in which x + 1 can take only a channel hold or its
     * nearest palette entry. It also shrinks paletteCosts to a single slot.
     */
    private boolean masked;
    /**
     * With ham6Mode set, selects the three-step look-ahead.
     */
    private boolean doubleRowPattern;
    /**
     * Treated the same as allowRemap in the nearest-pick step.
     */
    private boolean threaded;
    /**
     * Picks the Lab nearest search when nothing else forces RGB. It also enables the one-step
     * look-ahead and widens the minimum search to candidateLimit.
     */
    private boolean matchLuma;
    /**
     * Lets the diffusion kernels and the ditherMode 6 to 9 pickers run with no adjust flag set. It
     * also keeps rgbToLab output unscaled.
     */
    private boolean diffuseAll;
    /**
     * Multiplies the error before it is diffused. The ditherPixel methods use errorScale / 5 as
     * their feedback scale when it lies between 0 and 1, and 0.095 otherwise.
     */
    private double errorScale;
    /**
     * At 1, the ham look-ahead paths use labDistance instead of colorDistance and rewind ranges
     * can open. Together with ham6Mode or ham10Mode, it also moves colorDistance to its Lab
     * formulas.
     */
    private int matchMode;
    /**
     * 0 lets the cost search pick the channel. 1, 2 and 3 force a fixed channel sequence while
     * ham6Mode is set. Any non-zero value stops rewind ranges from opening.
     */
    private int patternOrder;
    /**
     * Chooses the distance formula in colorDistance and labDistance. It also sets the threshold
     * for rewinds: a range needs at least 2, and the second reason-2 test needs 3.
     */
    private int endRow;
    /**
     * Start index for the compactMode range searches, passed to them as fromIndex or offset.
     */
    private int endColumn;
    /**
     * frames[0] is the output image. The previous output colour is read back from it at x - 1
     * before each pixel, so each pixel must be written before the next one is scored.
     */
    private BufferedImage[] frames;
    /**
     * debugImages[0] gets one marker colour per written ham pixel. Black marks the nearest palette
     * pick and dark grey another palette entry. Red, green or blue marks a channel change, and
     * lighter red or blue a ±17 move.
     */
    private BufferedImage[] debugImages;

    private void dither(Boolean usePaletteImage, BufferedImage paletteImage, int threadIndex, int width, int height,
            BufferedImage source, BufferedImage rowImage, int candidateCount, int tableSize, int ditherMode,
            int[][] codes, int[][] errorMap, int[] rowsDone, double[] maxErrors) {
        // Set to 1 while a marked range is being recomputed. Every distance call receives
        // rewinding == 0 as its isSimpleDist flag. With matchMode 1 and endRow of 2 or more,
        // recomputed pixels are therefore measured with the plain squared Lab formula instead of
        // the CIE94 or CIEDE2000 one.
        int rewinding = 0;
        // Set on the pixel that closes a range. That pixel then writes no code, colour, errorMap
        // entry or debug marker. Reset after every pixel.
        int skipWrite = 0;
        // First column to redo, or -1 when no range is pending. Closing a range sets x to
        // rewindStart - 2, and the loop's x++ resumes one column earlier still. That pixel, whose
        // output serves as prev for rewindStart, is recomputed as well.
        int rewindStart = -1;
        // Exclusive end of the redo range. When x reaches rewindEnd - 1 during a rewind, the range
        // state is cleared and normal scoring resumes at rewindEnd.
        int rewindEnd = -1;
        // Choice written at the last written pixel: 0 palette, 1 red, 2 green, 3 blue, or -1
        // before any write. It is compared with best in the conflict test.
        int lastChannel = -1;
        double[] lab = new double[3];
        double[] labCurrent = new double[3];
        double[] labNext = new double[3];
        // Largest errorMap value written by this instance over all of its rows.
        double maxError = 0.0;
        // One slot per candidate index; unscored slots stay at the sentinel set per pixel.
        // candidateCount must cover the largest index the active layout writes. Examples: 48668
        // for the three-step look-ahead, 17956 for the blended HAM8 layout, and 816 for the
        // one-step look-ahead over 256 palette entries.
        double[] costs = new double[candidateCount];
        double[] labAt0 = new double[3];
        double[] labAt1 = new double[3];
        double[] labAt2 = new double[3];
        double[] labAt3 = new double[3];
        // Scratch pairs handed to colorDistance and labDistance, which overwrite them with Lab
        // values on each call. Their contents carry no meaning from one call to the next.
        double[] distScratch = new double[3];
        double[] distCache = new double[3];
        double[] nextScratch = new double[3];
        double[] nextCache = new double[3];
        // Sized to the slot layout: 23 slots outside HAM8 (7 moves plus 16 palette entries), 67 in
        // HAM8 (3 moves plus 64 palette entries).
        double[] stepCosts1 = new double[!ham8Mode ? 23 : 67];
        // Holds the two-step sums. Outside ham8Mode it has 529 entries (23 x 23), or 92 (23 x 4)
        // when masked. In ham8Mode it has 4489 (67 x 67), or 268 (67 x 4) when masked.
        double[] stepCosts2 = new double[!ham8Mode ? !masked ? 529 : 92 : 67 * (masked ? 4 : 67)];
        // Distance from a look-ahead target to each palette entry. It has 16 slots in unmasked
        // layouts outside ham8Mode and 64 in unmasked ham8Mode. Masked layouts use a single slot,
        // since only the nearest entry is scored.
        double[] paletteCosts = new double[!ham8Mode || masked ? !masked ? 16 : 1 : 64];
        // Candidate colours for one, two and three steps, indexed like the cost tables. tableSize
        // must be at least 23 for the HAM6 layouts and 67 for the HAM8 layouts, since up to
        // 23^3 = 12167 and 67^2 = 4489 entries are written.
        int[] reds1 = new int[tableSize];
        int[] greens1 = new int[tableSize];
        int[] blues1 = new int[tableSize];
        int[] reds2 = new int[tableSize * tableSize];
        int[] greens2 = new int[tableSize * tableSize];
        int[] blues2 = new int[tableSize * tableSize];
        int[] reds3 = new int[tableSize * tableSize * tableSize];
        int[] greens3 = new int[tableSize * tableSize * tableSize];
        int[] blues3 = new int[tableSize * tableSize * tableSize];
        // Why the pending range opened. 1 means the output repeats the previous pixel, 2 the
        // palette or zero-channel patterns, and 3 a repeated-channel conflict. Only reason 2 can
        // push the range end one pixel further.
        int rewindReason = -1;
        // Lab copies of the palette for nearestLabIndex and nearestLabIndexFrom. They are
        // refreshed after each rebuild.
        double[] paletteL = new double[this.paletteSize];
        double[] paletteA = new double[this.paletteSize];
        double[] paletteB = new double[this.paletteSize];
        exactPalette = ham8Mode && matchMode == 1 && endRow == 2;
        // compactMode converts 64 entries whatever paletteSize is. paletteSize must therefore
        // already be at least 64 here, and order must hold 192 values.
        for (int p = 0; p < (!compactMode ? this.paletteSize : 64); p++) {
            lab = new double[3];
            rgbToLab(order[3 * p], order[3 * p + 1], order[3 * p + 2], lab);
            paletteL[p] = lab[0];
            paletteA[p] = lab[1];
            paletteB[p] = lab[2];
        }
        // Rows are interleaved among instances: with rowsDone.length 4 and threadIndex 1, this
        // visits rows 1, 5, 9 and so on. Scoring a row reads only that row of frames[0].
        // Diffusion, however, writes source rows further down.
        for (int y = threadIndex; y < height; y += rowsDone.length) {
            // Without a usable palette image, the palette is rebuilt every row, or only on even
            // rows with pairRows, since that palette also covers the odd row below. With a palette
            // image only even rows refresh. Nothing is rebuilt unless perLinePalette is set.
            // usePaletteImage is unboxed here and must not be null.
            if ((!usePaletteImage.booleanValue() || paletteImage == null
                    ? !pairRows || pairRows && y % 2 == 0
                    : y % 2 == 0) && perLinePalette) {
                // Rebuild the palette for this row
                if (!usePaletteImage || paletteImage == null || !ham6Mode) {
                    // compactMode quantizes 32 colours on every rebuild. paletteSize goes back to
                    // 64 once the half-bright copies are appended below.
                    if (compactMode) {
                        this.paletteSize = 32;
                    }
                    // A fresh 256-row image is built on every rebuild. Each column is filled with
                    // that pixel's colour, so the quantizer sees row y repeated 256 times. Columns
                    // from width up to the source width stay black.
                    rowImage = new BufferedImage(source.getWidth(null), 256, BufferedImage.TYPE_3BYTE_BGR);
                    // With 64 or more entries the raw colours are sampled. Smaller palettes sample
                    // colours snapped to multiples of 17, so their quantizer input is already on
                    // the 16-level scale.
                    if (this.paletteSize >= 64) {
                        for (int x = 0; x < width; x++) {
                            Color color;
                            int red = (color = new Color(source.getRGB(x, y))).getRed();
                            int green = color.getGreen();
                            int blue = color.getBlue();
                            for (int py = 0; py < 256; py++) {
                                rowImage.setRGB(x, py, new Color(red, green, blue).getRGB());
                            }
                            // With pairRows, the even rows of each column are overwritten with the
                            // pixel below. Rows y and y + 1 then each supply 128 of the 256
                            // samples and share one palette.
                            if (pairRows && y + 1 < height) {
                                Color below;
                                int belowRed = (below = new Color(source.getRGB(x, y + 1))).getRed();
                                int belowGreen = below.getGreen();
                                int belowBlue = below.getBlue();
                                for (int py = 0; py < 256; py += 2) {
                                    rowImage.setRGB(x, py, new Color(belowRed, belowGreen, belowBlue).getRGB());
                                }
                            }
                        }
                    } else {
                        for (int x = 0; x < width; x++) {
                            Color color;
                            int red = snapToLevel((color = new Color(source.getRGB(x, y))).getRed());
                            int green = snapToLevel(color.getGreen());
                            int blue = snapToLevel(color.getBlue());
                            for (int py = 0; py < 256; py++) {
                                rowImage.setRGB(x, py, new Color(red, green, blue).getRGB());
                            }
                            if (pairRows && y + 1 < height) {
                                Color below;
                                int belowRed = snapToLevel((below = new Color(source.getRGB(x, y + 1))).getRed());
                                int belowGreen = snapToLevel(below.getGreen());
                                int belowBlue = snapToLevel(below.getBlue());
                                for (int py = 0; py < 256; py += 2) {
                                    rowImage.setRGB(x, py, new Color(belowRed, belowGreen, belowBlue).getRGB());
                                }
                            }
                        }
                    }
                    // Returns paletteSize r, g, b triples. For palettes under 64 entries, each
                    // value is snapped to a multiple of 17 as it is copied into order.
                    int[] quantized = quantizePalette(rowImage, this.paletteSize, 2);
                    for (int p = 0; p < quantized.length; p++) {
                        if (this.paletteSize >= 64) {
                            order[p] = quantized[p];
                        } else {
                            order[p] = snapToLevel(quantized[p]);
                        }
                    }
                    // Entries past the new palette become black (0, 0, 0). Look-ahead loops that
                    // scan a fixed 64 or 256 entries read these zeros.
                    for (int i = quantized.length; i < order.length; i++) {
                        order[i] = 0;
                    }
                    if (!compactMode) {
                        if (this.paletteSize < 64) {
                            // Make duplicate palette entries distinct
                            for (int p = 0; p < this.paletteSize; p++) {
                                int r0 = order[3 * p];
                                int g0 = order[3 * p + 1];
                                int b0 = order[3 * p + 2];
                                for (int q = 0; q < this.paletteSize; q++) {
                                    if (q != p && r0 == order[3 * q] && g0 == order[3 * q + 1]
                                            && b0 == order[3 * q + 2]) {
                                        int halfRed = (r0 & 0xf) >> 1;
                                        int newRed = halfRed | halfRed << 4;
                                        int halfGreen = (g0 & 0xf) >> 1;
                                        int newGreen = halfGreen | halfGreen << 4;
                                        int halfBlue = (b0 & 0xf) >> 1;
                                        int newBlue = halfBlue | halfBlue << 4;
                                        order[3 * q] = newRed;
                                        order[3 * q + 1] = newGreen;
                                        order[3 * q + 2] = newBlue;
                                    }
                                }
                            }
                        }
                    } else {
                        // Second half of the palette holds half-bright copies of the first half
                        for (int p = 0; p < 32; p++) {
                            int r0 = order[3 * p];
                            int g0 = order[3 * p + 1];
                            int b0 = order[3 * p + 2];
                            int snapRed = snapToLevel(r0);
                            int snapGreen = snapToLevel(g0);
                            int snapBlue = snapToLevel(b0);
                            int halfRed = snapToLevel(snapRed / 2);
                            int halfGreen = snapToLevel(snapGreen / 2);
                            int halfBlue = snapToLevel(snapBlue / 2);
                            order[3 * (p + 32)] = halfRed;
                            order[3 * (p + 32) + 1] = halfGreen;
                            order[3 * (p + 32) + 2] = halfBlue;
                        }
                        this.paletteSize = 64;
                    }
                } else {
                    // In paletteImage row y, entry p sits at column p. The colours are used as
                    // read, without snapping, and the rest of order is zeroed after them.
                    for (int p = 0; p < this.paletteSize; p++) {
                        Color color = new Color(paletteImage.getRGB(p, y));
                        order[3 * p] = color.getRed();
                        order[3 * p + 1] = color.getGreen();
                        order[3 * p + 2] = color.getBlue();
                    }
                    for (int p = 3 * this.paletteSize; p < order.length; p++) {
                        order[p] = 0;
                    }
                }
                // Refreshes the Lab copies from the new palette. After a compactMode rebuild,
                // paletteSize is already 64 here.
                for (int p = 0; p < this.paletteSize; p++) {
                    rgbToLab(order[3 * p], order[3 * p + 1], order[3 * p + 2], lab);
                    paletteL[p] = lab[0];
                    paletteA[p] = lab[1];
                    paletteB[p] = lab[2];
                }
            }
            // Once per row, fills slots 7 to 22 of the one-step table and the x + 1 part of the
            // two-step table with palette entries 0 to 15. The per-pixel code rewrites only slots
            // 0 to 6. In the two-step table, index k takes entry k / 23 % 23 - 7, so k = 200 gets
            // entry 1. Masked layouts skip the two-step fill, since their table has no per-entry
            // slots.
            if (ham6Mode & blended) {
                for (int k = 0; k < 23; k++) {
                    int slot;
                    if ((slot = k % 23) >= 7) {
                        int p = slot - 7;
                        reds1[k] = order[3 * p];
                        greens1[k] = order[3 * p + 1];
                        blues1[k] = order[3 * p + 2];
                    }
                }
                if (!masked) {
                    for (int k = 0; k < 529; k++) {
                        int slot;
                        if ((slot = k / 23 % 23) >= 7) {
                            int p = slot - 7;
                            reds2[k] = order[3 * p];
                            greens2[k] = order[3 * p + 1];
                            blues2[k] = order[3 * p + 2];
                        }
                    }
                }
            }
            // Same scheme for the HAM8 layouts: slot s >= 3 holds entry s - 3, covering entries 0
            // to 63, with 67 * 67 = 4489 second-level entries.
            if (ham8Mode & blended) {
                for (int k = 0; k < 67; k++) {
                    int slot;
                    if ((slot = k % 67) >= 3) {
                        int p = slot - 3;
                        reds1[k] = order[3 * p];
                        greens1[k] = order[3 * p + 1];
                        blues1[k] = order[3 * p + 2];
                    }
                }
                if (!masked) {
                    for (int k = 0; k < 4489; k++) {
                        int slot;
                        if ((slot = k / 67 % 67) >= 3) {
                            int p = slot - 3;
                            reds2[k] = order[3 * p];
                            greens2[k] = order[3 * p + 1];
                            blues2[k] = order[3 * p + 2];
                        }
                    }
                }
            }
            // The three-step layout needs the same fills for x, x + 1 and x + 2. This runs on
            // every row whether or not blended is set.
            if (ham6Mode & doubleRowPattern) {
                for (int k = 0; k < 23; k++) {
                    int slot;
                    if ((slot = k % 23) >= 7) {
                        int p = slot - 7;
                        reds1[k] = order[3 * p];
                        greens1[k] = order[3 * p + 1];
                        blues1[k] = order[3 * p + 2];
                    }
                }
                for (int k = 0; k < 529; k++) {
                    int slot;
                    if ((slot = k / 23 % 23) >= 7) {
                        int p = slot - 7;
                        reds2[k] = order[3 * p];
                        greens2[k] = order[3 * p + 1];
                        blues2[k] = order[3 * p + 2];
                    }
                }
                // At the third level, slot k / 529 % 23 belongs to x + 2. So k = 4000 has slot 7
                // and gets entry 0.
                for (int k = 0; k < 12167; k++) {
                    int slot;
                    if ((slot = k / 529 % 23) >= 7) {
                        int p = slot - 7;
                        reds3[k] = order[3 * p];
                        greens3[k] = order[3 * p + 1];
                        blues3[k] = order[3 * p + 2];
                    }
                }
            }
            // Per-row error values. They are set only when errorDiffusion is on, and the kernels
            // that scale per share divide them in place.
            double errRed = 0.0;
            double errGreen = 0.0;
            double errBlue = 0.0;
            // The rewind logic can also move x backwards, so some columns are processed more than
            // once per row.
            for (int x = 0; x < width; x++) {
                // The current source colour, already shifted by any error diffused from earlier
                // pixels.
                int rgb = source.getRGB(x, y);
                Color color;
                int red = (color = new Color(rgb)).getRed();
                int green = color.getGreen();
                int blue = color.getBlue();
                // prev is black at x = 0. Otherwise it is the colour already written to frames[0]
                // at x - 1, which is what a channel change modifies. After a rewind jump, the
                // first recomputed pixel reads the colour left at rewindStart - 2.
                int prevRgb = 0;
                if (x > 0) {
                    prevRgb = frames[0].getRGB(x - 1, y);
                }
                Color prevColor;
                int prevRed = (prevColor = new Color(prevRgb)).getRed();
                int prevGreen = prevColor.getGreen();
                int prevBlue = prevColor.getBlue();
                int index;
                int palRed;
                int palGreen;
                int palBlue;
                // The RGB nearest search is used when a ham mode, clampValues or a clear matchLuma
                // applies. It is also used when errorDiffusion is set with no adjust flag and no
                // compactMode. Otherwise the Lab search runs. Only this branch offers the
                // compactMode range searches and the snapping below.
                if (allowRemap || threaded) {
                    if (!matchLuma || clampValues || ham6Mode || ham8Mode || ham10Mode
                            || errorDiffusion && !adjustHue && !adjustBrightness && !adjustContrast
                                    && !adjustSaturation && !adjustGamma && !compactMode) {
                        if (!compactMode) {
                            // rewinding == 0 is passed as isSimpleDist, so the same pixel may pick
                            // a different entry when it is recomputed during a rewind.
                            index = nearestPaletteIndex(red, green, blue, order, rewinding == 0, distScratch, distCache);
                        } else {
                            index = nearestPaletteIndexFrom(red, green, blue, order, rewinding == 0, distScratch,
                                    distCache, endColumn);
                        }
                    } else if (!compactMode) {
                        // Lab search over the cached palette Lab values, using the scaled
                        // CIEDE2000 distance.
                        index = nearestLabIndex(red, green, blue, distScratch, distCache, paletteL, paletteA, paletteB);
                    } else {
                        index = nearestLabIndexFrom(red, green, blue, distScratch, distCache, paletteL, paletteA,
                                paletteB, endColumn);
                    }
                    // The nearest palette colour. The ditherMode 6 to 9 pickers and the ham
                    // decoding may replace it later.
                    palRed = order[3 * index];
                    palGreen = order[3 * index + 1];
                    palBlue = order[3 * index + 2];
                    // Snapping puts the palette pick on the 16-level grid: 200 becomes 204 and 100
                    // becomes 102.
                    if (ham6Mode || adjustHue || adjustBrightness || adjustContrast || adjustSaturation
                            || adjustGamma) {
                        palRed = snapToLevel(palRed);
                        palGreen = snapToLevel(palGreen);
                        palBlue = snapToLevel(palBlue);
                    }
                } else {
                    // Without allowRemap or threaded, the compactMode range searches and the
                    // snapping step are never used for the first pick.
                    if (!matchLuma || clampValues || ham6Mode || ham8Mode || ham10Mode
                            || errorDiffusion && !adjustHue && !adjustBrightness && !adjustContrast
                                    && !adjustSaturation && !adjustGamma && !compactMode) {
                        index = nearestPaletteIndex(red, green, blue, order, rewinding == 0, distScratch, distCache);
                    } else {
                        index = nearestLabIndex(red, green, blue, distScratch, distCache, paletteL, paletteA, paletteB);
                    }
                    palRed = order[3 * index];
                    palGreen = order[3 * index + 1];
                    palBlue = order[3 * index + 2];
                }
                // The error is the source minus the pick, times errorScale. For red 200, pick 170
                // and errorScale 1, it is 30.
                if (errorDiffusion) {
                    errRed = errorScale * (red - palRed);
                    errGreen = errorScale * (green - palGreen);
                    errBlue = errorScale * (blue - palBlue);
                }
                // Error diffusion kernels, chosen by ditherMode
                if (errorDiffusion && ditherMode == 1 && (diffuseAll || adjustHue || adjustBrightness || adjustContrast
                        || adjustSaturation || adjustGamma || boostEdges || grayscale)) {
                    // Each share is added to the neighbour's current value, truncated toward zero
                    // and clamped to 0 to 255. An error of 30 adds 13.125, so 100 becomes 113.
                    // Targets outside the image are skipped, and their share is lost.
                    if (x < width - 1) {
                        int neighbor = source.getRGB(x + 1, y);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + 7.0 * (errRed / 16.0));
                        int newGreen = (int) (nGreen + 7.0 * (errGreen / 16.0));
                        int newBlue = (int) (nBlue + 7.0 * (errBlue / 16.0));
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x + 1, y, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    // x > 0 guards the down-left neighbour at the left edge. On the last row, all
                    // downward shares are dropped.
                    if (x > 0 && y < height - 1) {
                        int neighbor = source.getRGB(x - 1, y + 1);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + 3.0 * (errRed / 16.0));
                        int newGreen = (int) (nGreen + 3.0 * (errGreen / 16.0));
                        int newBlue = (int) (nBlue + 3.0 * (errBlue / 16.0));
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x - 1, y + 1, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (y < height - 1) {
                        int neighbor = source.getRGB(x, y + 1);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + 5.0 * (errRed / 16.0));
                        int newGreen = (int) (nGreen + 5.0 * (errGreen / 16.0));
                        int newBlue = (int) (nBlue + 5.0 * (errBlue / 16.0));
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x, y + 1, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x < width - 1 && y < height - 1) {
                        int neighbor = source.getRGB(x + 1, y + 1);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed / 16.0);
                        int newGreen = (int) (nGreen + errGreen / 16.0);
                        int newBlue = (int) (nBlue + errBlue / 16.0);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x + 1, y + 1, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                }
                // Mode 0 gives one eighth of the error to each of six neighbours: right, two
                // right, down-left, down, down-right and two down. Six eighths are spread in
                // total, so an error of 32 adds 4 to each neighbour.
                if (errorDiffusion && ditherMode == 0 && (diffuseAll || adjustHue || adjustBrightness || adjustContrast
                        || adjustSaturation || adjustGamma || boostEdges || grayscale)) {
                    errRed /= 8.0;
                    errGreen /= 8.0;
                    errBlue /= 8.0;
                    if (x < width - 1) {
                        int neighbor = source.getRGB(x + 1, y);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed);
                        int newGreen = (int) (nGreen + errGreen);
                        int newBlue = (int) (nBlue + errBlue);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x + 1, y, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x > 0 && y < height - 1) {
                        int neighbor = source.getRGB(x - 1, y + 1);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed);
                        int newGreen = (int) (nGreen + errGreen);
                        int newBlue = (int) (nBlue + errBlue);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x - 1, y + 1, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (y < height - 1) {
                        int neighbor = source.getRGB(x, y + 1);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed);
                        int newGreen = (int) (nGreen + errGreen);
                        int newBlue = (int) (nBlue + errBlue);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x, y + 1, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x < width - 1 && y < height - 1) {
                        int neighbor = source.getRGB(x + 1, y + 1);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed);
                        int newGreen = (int) (nGreen + errGreen);
                        int newBlue = (int) (nBlue + errBlue);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x + 1, y + 1, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    // The two-right and two-down targets need two columns or rows of room.
                    if (x < width - 2) {
                        int neighbor = source.getRGB(x + 2, y);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed);
                        int newGreen = (int) (nGreen + errGreen);
                        int newBlue = (int) (nBlue + errBlue);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x + 2, y, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (y < height - 2) {
                        int neighbor = source.getRGB(x, y + 2);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed);
                        int newGreen = (int) (nGreen + errGreen);
                        int newBlue = (int) (nBlue + errBlue);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x, y + 2, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                }
                // Mode 2 spreads over twelve neighbours up to two pixels away, with weights out of
                // 48. Right and down get 7. Two right, two down, down-left and down-right get 5.
                // The four knight-move cells get 3, and the two far diagonals get 1. The error is
                // divided inline rather than in place.
                if (errorDiffusion && ditherMode == 2 && (diffuseAll || adjustHue || adjustBrightness || adjustContrast
                        || adjustSaturation || adjustGamma || boostEdges || grayscale)) {
                    if (x < width - 1) {
                        int neighbor = source.getRGB(x + 1, y);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + 7.0 * (errRed / 48.0));
                        int newGreen = (int) (nGreen + 7.0 * (errGreen / 48.0));
                        int newBlue = (int) (nBlue + 7.0 * (errBlue / 48.0));
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x + 1, y, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x > 0 && y < height - 1) {
                        int neighbor = source.getRGB(x - 1, y + 1);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + 5.0 * (errRed / 48.0));
                        int newGreen = (int) (nGreen + 5.0 * (errGreen / 48.0));
                        int newBlue = (int) (nBlue + 5.0 * (errBlue / 48.0));
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x - 1, y + 1, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (y < height - 1) {
                        int neighbor = source.getRGB(x, y + 1);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + 7.0 * (errRed / 48.0));
                        int newGreen = (int) (nGreen + 7.0 * (errGreen / 48.0));
                        int newBlue = (int) (nBlue + 7.0 * (errBlue / 48.0));
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x, y + 1, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x < width - 1 && y < height - 1) {
                        int neighbor = source.getRGB(x + 1, y + 1);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + 5.0 * (errRed / 48.0));
                        int newGreen = (int) (nGreen + 5.0 * (errGreen / 48.0));
                        int newBlue = (int) (nBlue + 5.0 * (errBlue / 48.0));
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x + 1, y + 1, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x < width - 2) {
                        int neighbor = source.getRGB(x + 2, y);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + 5.0 * (errRed / 48.0));
                        int newGreen = (int) (nGreen + 5.0 * (errGreen / 48.0));
                        int newBlue = (int) (nBlue + 5.0 * (errBlue / 48.0));
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x + 2, y, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x < width - 2 && y < height - 1) {
                        int neighbor = source.getRGB(x + 2, y + 1);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + 3.0 * (errRed / 48.0));
                        int newGreen = (int) (nGreen + 3.0 * (errGreen / 48.0));
                        int newBlue = (int) (nBlue + 3.0 * (errBlue / 48.0));
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x + 2, y + 1, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x < width - 1 && y < height - 2) {
                        int neighbor = source.getRGB(x + 1, y + 2);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + 3.0 * (errRed / 48.0));
                        int newGreen = (int) (nGreen + 3.0 * (errGreen / 48.0));
                        int newBlue = (int) (nBlue + 3.0 * (errBlue / 48.0));
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x + 1, y + 2, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (y < height - 2) {
                        int neighbor = source.getRGB(x, y + 2);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + 5.0 * (errRed / 48.0));
                        int newGreen = (int) (nGreen + 5.0 * (errGreen / 48.0));
                        int newBlue = (int) (nBlue + 5.0 * (errBlue / 48.0));
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x, y + 2, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x > 0 && y < height - 2) {
                        int neighbor = source.getRGB(x - 1, y + 2);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + 3.0 * (errRed / 48.0));
                        int newGreen = (int) (nGreen + 3.0 * (errGreen / 48.0));
                        int newBlue = (int) (nBlue + 3.0 * (errBlue / 48.0));
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x - 1, y + 2, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    // x > 1 is the left-edge guard for targets two columns back.
                    if (x > 1 && y < height - 1) {
                        int neighbor = source.getRGB(x - 2, y + 1);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + 3.0 * (errRed / 48.0));
                        int newGreen = (int) (nGreen + 3.0 * (errGreen / 48.0));
                        int newBlue = (int) (nBlue + 3.0 * (errBlue / 48.0));
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x - 2, y + 1, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x > 1 && y < height - 2) {
                        int neighbor = source.getRGB(x - 2, y + 2);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed / 48.0);
                        int newGreen = (int) (nGreen + errGreen / 48.0);
                        int newBlue = (int) (nBlue + errBlue / 48.0);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x - 2, y + 2, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x < width - 2 && y < height - 2) {
                        int neighbor = source.getRGB(x + 2, y + 2);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed / 48.0);
                        int newGreen = (int) (nGreen + errGreen / 48.0);
                        int newBlue = (int) (nBlue + errBlue / 48.0);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x + 2, y + 2, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                }
                // Mode 5 uses ten neighbours, with weights out of 32. Right and down get 5,
                // down-left and down-right get 4, two right and two down get 3, and the four
                // knight-move cells get 2. The division by 32 is done once, in place.
                if (errorDiffusion && ditherMode == 5 && (diffuseAll || adjustHue || adjustBrightness || adjustContrast
                        || adjustSaturation || adjustGamma || boostEdges || grayscale)) {
                    errRed /= 32.0;
                    errGreen /= 32.0;
                    errBlue /= 32.0;
                    if (x < width - 1) {
                        int neighbor = source.getRGB(x + 1, y);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed * 5.0);
                        int newGreen = (int) (nGreen + errGreen * 5.0);
                        int newBlue = (int) (nBlue + errBlue * 5.0);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x + 1, y, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x > 0 && y < height - 1) {
                        int neighbor = source.getRGB(x - 1, y + 1);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed * 4.0);
                        int newGreen = (int) (nGreen + errGreen * 4.0);
                        int newBlue = (int) (nBlue + errBlue * 4.0);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x - 1, y + 1, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (y < height - 1) {
                        int neighbor = source.getRGB(x, y + 1);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed * 5.0);
                        int newGreen = (int) (nGreen + errGreen * 5.0);
                        int newBlue = (int) (nBlue + errBlue * 5.0);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x, y + 1, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x < width - 1 && y < height - 1) {
                        int neighbor = source.getRGB(x + 1, y + 1);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed * 4.0);
                        int newGreen = (int) (nGreen + errGreen * 4.0);
                        int newBlue = (int) (nBlue + errBlue * 4.0);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x + 1, y + 1, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x < width - 2) {
                        int neighbor = source.getRGB(x + 2, y);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed * 3.0);
                        int newGreen = (int) (nGreen + errGreen * 3.0);
                        int newBlue = (int) (nBlue + errBlue * 3.0);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x + 2, y, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x < width - 2 && y < height - 1) {
                        int neighbor = source.getRGB(x + 2, y + 1);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed * 2.0);
                        int newGreen = (int) (nGreen + errGreen * 2.0);
                        int newBlue = (int) (nBlue + errBlue * 2.0);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x + 2, y + 1, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x < width - 1 && y < height - 2) {
                        int neighbor = source.getRGB(x + 1, y + 2);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed * 2.0);
                        int newGreen = (int) (nGreen + errGreen * 2.0);
                        int newBlue = (int) (nBlue + errBlue * 2.0);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x + 1, y + 2, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (y < height - 2) {
                        int neighbor = source.getRGB(x, y + 2);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed * 3.0);
                        int newGreen = (int) (nGreen + errGreen * 3.0);
                        int newBlue = (int) (nBlue + errBlue * 3.0);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x, y + 2, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x > 0 && y < height - 2) {
                        int neighbor = source.getRGB(x - 1, y + 2);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed * 2.0);
                        int newGreen = (int) (nGreen + errGreen * 2.0);
                        int newBlue = (int) (nBlue + errBlue * 2.0);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x - 1, y + 2, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x > 1 && y < height - 1) {
                        int neighbor = source.getRGB(x - 2, y + 1);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed * 2.0);
                        int newGreen = (int) (nGreen + errGreen * 2.0);
                        int newBlue = (int) (nBlue + errBlue * 2.0);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x - 2, y + 1, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                }
                // Mode 4 uses seven neighbours, with weights out of 16. Right gets 4, down and two
                // right get 3, down-left and down-right get 2, and the two cells two columns over
                // on the next row get 1 each.
                if (errorDiffusion && ditherMode == 4 && (diffuseAll || adjustHue || adjustBrightness || adjustContrast
                        || adjustSaturation || adjustGamma || boostEdges || grayscale)) {
                    errRed /= 16.0;
                    errGreen /= 16.0;
                    errBlue /= 16.0;
                    if (x < width - 1) {
                        int neighbor = source.getRGB(x + 1, y);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed * 4.0);
                        int newGreen = (int) (nGreen + errGreen * 4.0);
                        int newBlue = (int) (nBlue + errBlue * 4.0);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x + 1, y, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x > 0 && y < height - 1) {
                        int neighbor = source.getRGB(x - 1, y + 1);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed * 2.0);
                        int newGreen = (int) (nGreen + errGreen * 2.0);
                        int newBlue = (int) (nBlue + errBlue * 2.0);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x - 1, y + 1, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (y < height - 1) {
                        int neighbor = source.getRGB(x, y + 1);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed * 3.0);
                        int newGreen = (int) (nGreen + errGreen * 3.0);
                        int newBlue = (int) (nBlue + errBlue * 3.0);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x, y + 1, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x < width - 1 && y < height - 1) {
                        int neighbor = source.getRGB(x + 1, y + 1);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed * 2.0);
                        int newGreen = (int) (nGreen + errGreen * 2.0);
                        int newBlue = (int) (nBlue + errBlue * 2.0);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x + 1, y + 1, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x < width - 2) {
                        int neighbor = source.getRGB(x + 2, y);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed * 3.0);
                        int newGreen = (int) (nGreen + errGreen * 3.0);
                        int newBlue = (int) (nBlue + errBlue * 3.0);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x + 2, y, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x < width - 2 && y < height - 1) {
                        int neighbor = source.getRGB(x + 2, y + 1);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed);
                        int newGreen = (int) (nGreen + errGreen);
                        int newBlue = (int) (nBlue + errBlue);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x + 2, y + 1, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x > 1 && y < height - 1) {
                        int neighbor = source.getRGB(x - 2, y + 1);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed);
                        int newGreen = (int) (nGreen + errGreen);
                        int newBlue = (int) (nBlue + errBlue);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x - 2, y + 1, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                }
                // Mode 3 uses three neighbours, with weights out of 4: 2 right, 1 down-left and 1
                // down. An error of -10 becomes -2.5 per share, so a right neighbour of 100
                // becomes 95 and one below becomes 97 after truncation.
                if (errorDiffusion && ditherMode == 3 && (diffuseAll || adjustHue || adjustBrightness || adjustContrast
                        || adjustSaturation || adjustGamma || boostEdges || grayscale)) {
                    errRed /= 4.0;
                    errGreen /= 4.0;
                    errBlue /= 4.0;
                    if (x < width - 1) {
                        int neighbor = source.getRGB(x + 1, y);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed * 2.0);
                        int newGreen = (int) (nGreen + errGreen * 2.0);
                        int newBlue = (int) (nBlue + errBlue * 2.0);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x + 1, y, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (x > 0 && y < height - 1) {
                        int neighbor = source.getRGB(x - 1, y + 1);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed);
                        int newGreen = (int) (nGreen + errGreen);
                        int newBlue = (int) (nBlue + errBlue);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x - 1, y + 1, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                    if (y < height - 1) {
                        int neighbor = source.getRGB(x, y + 1);
                        Color nColor;
                        int nRed = (nColor = new Color(neighbor)).getRed();
                        int nGreen = nColor.getGreen();
                        int nBlue = nColor.getBlue();
                        int newRed = (int) (nRed + errRed);
                        int newGreen = (int) (nGreen + errGreen);
                        int newBlue = (int) (nBlue + errBlue);
                        if (newRed < 0) newRed = 0;
                        if (newRed > 255) newRed = 255;
                        if (newGreen < 0) newGreen = 0;
                        if (newGreen > 255) newGreen = 255;
                        if (newBlue < 0) newBlue = 0;
                        if (newBlue > 255) newBlue = 255;
                        source.setRGB(x, y + 1, new Color(newRed, newGreen, newBlue).getRGB());
                    }
                }
                // Modes 6 to 9 replace the palette pick instead of spreading error, and only
                // outside HAM6. palRed and the other channels are reloaded from the
                // new index, but the error computed above is not redone.
                if (errorDiffusion && ditherMode == 6 && !ham6Mode && (diffuseAll || adjustHue
                        || adjustBrightness || adjustContrast || adjustSaturation || adjustGamma || boostEdges
                        || grayscale)) {
                    if (!compactMode) {
                        // The pair searches read palette colours from order and scan paletteSize
                        // entries.
                        index = findBestPairParity(red, green, blue, order, this.paletteSize, x, y);
                    } else {
                        index = findBestPairFromOffset(red, green, blue, order, this.paletteSize, x, y, endColumn);
                    }
                    palRed = order[3 * index];
                    palGreen = order[3 * index + 1];
                    palBlue = order[3 * index + 2];
                }
                // Mode 7 scores three mixes per pair and lays the pair out in a 2x2 pattern that
                // matches the winning mix.
                if (errorDiffusion && ditherMode == 7 && !ham6Mode && (diffuseAll || adjustHue
                        || adjustBrightness || adjustContrast || adjustSaturation || adjustGamma || boostEdges
                        || grayscale)) {
                    if (!compactMode) {
                        index = findBestSampledPair(red, green, blue, order, this.paletteSize, x, y);
                    } else {
                        index = findBestSampledPairFromOffset(red, green, blue, order, this.paletteSize, x, y, endColumn);
                    }
                    palRed = order[3 * index];
                    palGreen = order[3 * index + 1];
                    palBlue = order[3 * index + 2];
                }
                // Mode 8 builds 64 error-fed picks and selects one through orderMatrix. Inside
                // this branch, distanceMode is 1 for the Lab variants and 0 for the palette
                // variants, because each variant is reached only under that matchLuma value.
                if (errorDiffusion && ditherMode == 8 && !ham6Mode && (diffuseAll || adjustHue
                        || adjustBrightness || adjustContrast || adjustSaturation || adjustGamma || boostEdges
                        || grayscale)) {
                    if (matchLuma) {
                        if (!compactMode) {
                            index = ditherPixelLab(red, green, blue, order, this.paletteSize, x, y,
                                    !matchLuma ? 0 : 1, errorScale);
                        } else {
                            index = ditherPixelLabRange(red, green, blue, order, this.paletteSize, x, y,
                                    !matchLuma ? 0 : 1, errorScale, endColumn);
                        }
                    } else if (!compactMode) {
                        index = ditherPixelPalette(red, green, blue, order, this.paletteSize, x, y,
                                !matchLuma ? 0 : 1, errorScale);
                    } else {
                        index = ditherPixelPaletteRange(red, green, blue, order, this.paletteSize, x, y,
                                !matchLuma ? 0 : 1, errorScale, endColumn);
                    }
                    palRed = order[3 * index];
                    palGreen = order[3 * index + 1];
                    palBlue = order[3 * index + 2];
                }
                // Mode 9 uses the same pair search as mode 6 but alternates by row only.
                if (errorDiffusion && ditherMode == 9 && !ham6Mode && (diffuseAll || adjustHue
                        || adjustBrightness || adjustContrast || adjustSaturation || adjustGamma || boostEdges
                        || grayscale)) {
                    if (!compactMode) {
                        index = findBestPairModulo(red, green, blue, order, this.paletteSize, y);
                    } else {
                        index = findBestPairModuloFromOffset(red, green, blue, order, this.paletteSize, y, endColumn);
                    }
                    palRed = order[3 * index];
                    palGreen = order[3 * index + 1];
                    palBlue = order[3 * index + 2];
                }
                // Choose between a palette color and modifying one channel of the previous pixel
                if (ham6Mode || ham8Mode || ham10Mode) {
                    // The targets start as the raw source colour; the block below may snap them or
                    // merge their bits.
                    int modRed = red;
                    int modGreen = green;
                    int modBlue = blue;
                    // Targets for a channel change. In HAM6 they are snapped.
                    // Otherwise the top six bits come from the source and the low two from the
                    // previous output: source red 0x9E with previous red 0x41 gives 0x9C + 1 =
                    // 0x9D. In HAM10, or with exactPalette, they stay the raw
                    // source values.
                    if (!ham10Mode && !exactPalette) {
                        if (ham6Mode) {
                            modRed = snapToLevel(modRed);
                            modGreen = snapToLevel(modGreen);
                            modBlue = snapToLevel(modBlue);
                        } else {
                            modRed = (modRed & 0xfc) + (prevRed & 3);
                            modGreen = (modGreen & 0xfc) + (prevGreen & 3);
                            modBlue = (modBlue & 0xfc) + (prevBlue & 3);
                        }
                    }
                    // Every slot starts at the sentinel on each pixel. A slot the active layout
                    // does not score can therefore win only if every scored slot is at least as
                    // large.
                    for (int c = 0; c < costs.length; c++) {
                        costs[c] = 9.99999999E08;
                    }
                    int flatRun;
                    // flatRun can be 1 only when x > 0, in HAM6, when blended or
                    // doubleRowPattern is set, and perLinePalette is clear. It then needs the output at
                    // x - 1 to equal rowImage at x, and rowImage to be constant over x to x + 2,
                    // clamped at the right edge. With perLinePalette clear no palette rebuild has
                    // replaced rowImage, so the caller's rowImage must cover width by height.
                    if (x <= 0 || !ham6Mode || !blended && !doubleRowPattern || perLinePalette) {
                        flatRun = 0;
                    } else {
                        flatRun = frames[0].getRGB(x - 1, y) != rowImage.getRGB(x, y)
                                || rowImage.getRGB(x, y) != rowImage.getRGB(x >= width - 1 ? x : x + 1, y)
                                || rowImage.getRGB(x >= width - 1 ? x : x + 1, y)
                                != rowImage.getRGB(x >= width - 2 ? x >= width - 1 ? x : x + 1 : x + 2, y) ? 0 : 1;
                    }
                    // 96, 240 and 816 are the one-step layout sizes: 48 + 3 x 16, 64 or 256
                    // palette entries. The blended, three-step and masked values are their prefix
                    // counts times four. Later assignments override earlier ones.
                    int candidateLimit = 96;
                    if (ham8Mode) {
                        candidateLimit = 240;
                    }
                    if (ham10Mode) {
                        candidateLimit = 816;
                    }
                    if (ham6Mode && blended && flatRun == 0) {
                        candidateLimit = 2116;
                    }
                    if (ham8Mode && blended && flatRun == 0) {
                        candidateLimit = 17956;
                    }
                    if (ham6Mode && doubleRowPattern && flatRun == 0) {
                        candidateLimit = 48668;
                    }
                    // The masked overrides come last, so masked ham6Mode uses 368 even with
                    // blended or doubleRowPattern set: 92 two-step prefixes times four options.
                    if (ham6Mode && masked) {
                        candidateLimit = 368;
                    }
                    if (ham8Mode && masked) {
                        candidateLimit = 1072;
                    }
                    // ±17 targets for moves 3 to 6 of the HAM6 layouts. They stay unchanged
                    // only at exactly 0 or 255; for example, 34 gives 17 and 51.
                    int redDown = modRed <= 0 ? modRed : modRed - 17;
                    int redUp = modRed >= 255 ? modRed : modRed + 17;
                    int blueDown = modBlue <= 0 ? modBlue : modBlue - 17;
                    int blueUp = modBlue >= 255 ? modBlue : modBlue + 17;
                    // One-step look-ahead. It needs matchLuma or flatRun, and then runs for
                    // ham8Mode, for ham10Mode, or for ham6Mode without blended and
                    // doubleRowPattern unless flatRun is set.
                    if ((matchLuma || flatRun != 0) && (ham6Mode
                            && (!blended && !doubleRowPattern || flatRun != 0) || ham8Mode
                            || ham10Mode)) {
                        // Look one pixel ahead
                        int nextRed;
                        int nextGreen;
                        int nextBlue;
                        // At the right edge, the current colour stands in for x + 1.
                        if (x >= width - 1) {
                            nextRed = red;
                            nextGreen = green;
                            nextBlue = blue;
                        } else {
                            Color nextColor;
                            nextRed = (nextColor = new Color(source.getRGB(x + 1, y))).getRed();
                            nextGreen = nextColor.getGreen();
                            nextBlue = nextColor.getBlue();
                        }
                        if (!ham6Mode) {
                            // Reached by ham10Mode, and by ham8Mode with exactPalette. The holds
                            // are the raw x + 1 colour.
                            if (!ham8Mode || exactPalette) {
                                int holdRed = nextRed;
                                int holdGreen = nextGreen;
                                int holdBlue = nextBlue;
                                // nextCost assumes that x + 1 takes its own nearest entry,
                                // whatever x chose.
                                int nextIndex = nearestPaletteIndex(nextRed, nextGreen, nextBlue, order,
                                        rewinding == 0, distScratch, distCache);
                                double nextCost = colorDistance(nextRed, nextGreen, nextBlue, order[3 * nextIndex],
                                        order[3 * nextIndex + 1], order[3 * nextIndex + 2], rewinding == 0,
                                        distScratch, distCache);
                                double costPalette = colorDistance(red, green, blue, palRed, palGreen, palBlue,
                                        rewinding == 0, distScratch, distCache);
                                double costRed = colorDistance(red, green, blue, modRed, prevGreen, prevBlue,
                                        rewinding == 0, distScratch, distCache);
                                double costGreen = colorDistance(red, green, blue, prevRed, modGreen, prevBlue,
                                        rewinding == 0, distScratch, distCache);
                                double costBlue = colorDistance(red, green, blue, prevRed, prevGreen, modBlue,
                                        rewinding == 0, distScratch, distCache);
                                // Index 4h + c. Here c is the choice at x (0 palette, 1 red, 2
                                // green, 3 blue). h is what x + 1 does: 0 takes its nearest entry,
                                // and 1, 2 or 3 holds red, green or blue over the colour at x. So
                                // costs[6] is green at x, then red at x + 1. Indices 16 to 47 stay
                                // unscored.
                                costs[0] = costPalette + nextCost;
                                costs[1] = costRed + nextCost;
                                costs[2] = costGreen + nextCost;
                                costs[3] = costBlue + nextCost;
                                costs[4] = costPalette + colorDistance(nextRed, nextGreen, nextBlue, holdRed, palGreen,
                                        palBlue, rewinding == 0, nextScratch, nextCache);
                                costs[5] = costRed + colorDistance(nextRed, nextGreen, nextBlue, holdRed, prevGreen,
                                        prevBlue, rewinding == 0, nextScratch, nextCache);
                                costs[6] = costGreen + colorDistance(nextRed, nextGreen, nextBlue, holdRed, modGreen,
                                        prevBlue, rewinding == 0, nextScratch, nextCache);
                                costs[7] = costBlue + colorDistance(nextRed, nextGreen, nextBlue, holdRed, prevGreen,
                                        modBlue, rewinding == 0, nextScratch, nextCache);
                                costs[8] = costPalette + colorDistance(nextRed, nextGreen, nextBlue, palRed, holdGreen,
                                        palBlue, rewinding == 0, nextScratch, nextCache);
                                costs[9] = costRed + colorDistance(nextRed, nextGreen, nextBlue, modRed, holdGreen,
                                        prevBlue, rewinding == 0, nextScratch, nextCache);
                                costs[10] = costGreen + colorDistance(nextRed, nextGreen, nextBlue, prevRed, holdGreen,
                                        prevBlue, rewinding == 0, nextScratch, nextCache);
                                costs[11] = costBlue + colorDistance(nextRed, nextGreen, nextBlue, prevRed, holdGreen,
                                        modBlue, rewinding == 0, nextScratch, nextCache);
                                costs[12] = costPalette + colorDistance(nextRed, nextGreen, nextBlue, palRed, palGreen,
                                        holdBlue, rewinding == 0, nextScratch, nextCache);
                                costs[13] = costRed + colorDistance(nextRed, nextGreen, nextBlue, modRed, prevGreen,
                                        holdBlue, rewinding == 0, nextScratch, nextCache);
                                costs[14] = costGreen + colorDistance(nextRed, nextGreen, nextBlue, prevRed, modGreen,
                                        holdBlue, rewinding == 0, nextScratch, nextCache);
                                costs[15] = costBlue + colorDistance(nextRed, nextGreen, nextBlue, prevRed, prevGreen,
                                        holdBlue, rewinding == 0, nextScratch, nextCache);
                                // Index 48 + 3p + h means x takes entry p and x + 1 holds channel
                                // h (0 red, 1 green, 2 blue) over it. So p = 5 with a green hold
                                // is index 64. With exactPalette only 64 entries are scanned,
                                // otherwise 256.
                                for (int p = 0; p < (!exactPalette ? 256 : 64); p++) {
                                    double palCost = colorDistance(red, green, blue, order[3 * p], order[3 * p + 1],
                                            order[3 * p + 2], rewinding == 0, distScratch, distCache);
                                    costs[48 + 3 * p] = palCost + colorDistance(nextRed, nextGreen, nextBlue, holdRed,
                                            order[3 * p + 1], order[3 * p + 2], rewinding == 0, distScratch, distCache);
                                    costs[49 + 3 * p] = palCost + colorDistance(nextRed, nextGreen, nextBlue,
                                            order[3 * p], holdGreen, order[3 * p + 2], rewinding == 0, distScratch,
                                            distCache);
                                    costs[50 + 3 * p] = palCost + colorDistance(nextRed, nextGreen, nextBlue,
                                            order[3 * p], order[3 * p + 1], holdBlue, rewinding == 0, distScratch,
                                            distCache);
                                }
                            } else {
                                // HAM8 branch without exactPalette. When x + 1 replaces a channel,
                                // only the top six bits are its own and the low two stay from the
                                // colour before it. Example: palRed 0x41 with next red 0x9E gives
                                // 0x01 | 0x9C = 0x9D.
                                int holdRed = nextRed;
                                int holdGreen = nextGreen;
                                int holdBlue = nextBlue;
                                int nextIndex = nearestPaletteIndex(nextRed, nextGreen, nextBlue, order,
                                        rewinding == 0, distScratch, distCache);
                                int nextPalRed = order[3 * nextIndex];
                                int nextPalGreen = order[3 * nextIndex + 1];
                                int nextPalBlue = order[3 * nextIndex + 2];
                                // With matchMode 1 the same layout is scored with labDistance.
                                // Both source colours are converted once, and each call converts
                                // only its candidate.
                                if (matchMode != 1) {
                                    double nextCost = colorDistance(nextRed, nextGreen, nextBlue, nextPalRed,
                                            nextPalGreen, nextPalBlue, rewinding == 0, distScratch, distCache);
                                    double costPalette = colorDistance(red, green, blue, palRed, palGreen, palBlue,
                                            rewinding == 0, distScratch, distCache);
                                    double costRed = colorDistance(red, green, blue, modRed, prevGreen, prevBlue,
                                            rewinding == 0, distScratch, distCache);
                                    double costGreen = colorDistance(red, green, blue, prevRed, modGreen, prevBlue,
                                            rewinding == 0, distScratch, distCache);
                                    double costBlue = colorDistance(red, green, blue, prevRed, prevGreen, modBlue,
                                            rewinding == 0, distScratch, distCache);
                                    costs[0] = costPalette + nextCost;
                                    costs[1] = costRed + nextCost;
                                    costs[2] = costGreen + nextCost;
                                    costs[3] = costBlue + nextCost;
                                    costs[4] = costPalette + colorDistance(nextRed, nextGreen, nextBlue,
                                            palRed & 3 | holdRed & 0xfc, palGreen, palBlue, rewinding == 0, nextScratch,
                                            nextCache);
                                    costs[5] = costRed + colorDistance(nextRed, nextGreen, nextBlue,
                                            modRed & 3 | holdRed & 0xfc, prevGreen, prevBlue, rewinding == 0,
                                            nextScratch, nextCache);
                                    costs[6] = costGreen + colorDistance(nextRed, nextGreen, nextBlue,
                                            prevRed & 3 | holdRed & 0xfc, modGreen, prevBlue, rewinding == 0,
                                            nextScratch, nextCache);
                                    costs[7] = costBlue + colorDistance(nextRed, nextGreen, nextBlue,
                                            prevRed & 3 | holdRed & 0xfc, prevGreen, modBlue, rewinding == 0,
                                            nextScratch, nextCache);
                                    costs[8] = costPalette + colorDistance(nextRed, nextGreen, nextBlue, palRed,
                                            palGreen & 3 | holdGreen & 0xfc, palBlue, rewinding == 0, nextScratch,
                                            nextCache);
                                    costs[9] = costRed + colorDistance(nextRed, nextGreen, nextBlue, modRed,
                                            prevGreen & 3 | holdGreen & 0xfc, prevBlue, rewinding == 0, nextScratch,
                                            nextCache);
                                    costs[10] = costGreen + colorDistance(nextRed, nextGreen, nextBlue, prevRed,
                                            modGreen & 3 | holdGreen & 0xfc, prevBlue, rewinding == 0, nextScratch,
                                            nextCache);
                                    costs[11] = costBlue + colorDistance(nextRed, nextGreen, nextBlue, prevRed,
                                            prevGreen & 3 | holdGreen & 0xfc, modBlue, rewinding == 0, nextScratch,
                                            nextCache);
                                    costs[12] = costPalette + colorDistance(nextRed, nextGreen, nextBlue, palRed,
                                            palGreen, palBlue & 3 | holdBlue & 0xfc, rewinding == 0, nextScratch,
                                            nextCache);
                                    costs[13] = costRed + colorDistance(nextRed, nextGreen, nextBlue, modRed,
                                            prevGreen, prevBlue & 3 | holdBlue & 0xfc, rewinding == 0, nextScratch,
                                            nextCache);
                                    costs[14] = costGreen + colorDistance(nextRed, nextGreen, nextBlue, prevRed,
                                            modGreen, prevBlue & 3 | holdBlue & 0xfc, rewinding == 0, nextScratch,
                                            nextCache);
                                    costs[15] = costBlue + colorDistance(nextRed, nextGreen, nextBlue, prevRed,
                                            prevGreen, modBlue & 3 | holdBlue & 0xfc, rewinding == 0, nextScratch,
                                            nextCache);
                                    for (int p = 0; p < 64; p++) {
                                        double palCost = colorDistance(red, green, blue, order[3 * p],
                                                order[3 * p + 1], order[3 * p + 2], rewinding == 0, distScratch,
                                                distCache);
                                        costs[48 + 3 * p] = palCost + colorDistance(nextRed, nextGreen, nextBlue,
                                                order[3 * p] & 3 | holdRed & 0xfc, order[3 * p + 1], order[3 * p + 2],
                                                rewinding == 0, distScratch, distCache);
                                        costs[49 + 3 * p] = palCost + colorDistance(nextRed, nextGreen, nextBlue,
                                                order[3 * p], order[3 * p + 1] & 3 | holdGreen & 0xfc,
                                                order[3 * p + 2], rewinding == 0, distScratch, distCache);
                                        costs[50 + 3 * p] = palCost + colorDistance(nextRed, nextGreen, nextBlue,
                                                order[3 * p], order[3 * p + 1], order[3 * p + 2] & 3 | holdBlue & 0xfc,
                                                rewinding == 0, distScratch, distCache);
                                    }
                                } else {
                                    // labCurrent and labNext are reused by every labDistance call
                                    // below.
                                    rgbToLab(red, green, blue, labCurrent);
                                    rgbToLab(nextRed, nextGreen, nextBlue, labNext);
                                    double nextCost = labDistance(labNext, nextPalRed, nextPalGreen, nextPalBlue,
                                            rewinding == 0, distCache);
                                    double costPalette = labDistance(labCurrent, palRed, palGreen, palBlue,
                                            rewinding == 0, distCache);
                                    double costRed = labDistance(labCurrent, modRed, prevGreen, prevBlue,
                                            rewinding == 0, distCache);
                                    double costGreen = labDistance(labCurrent, prevRed, modGreen, prevBlue,
                                            rewinding == 0, distCache);
                                    double costBlue = labDistance(labCurrent, prevRed, prevGreen, modBlue,
                                            rewinding == 0, distCache);
                                    costs[0] = costPalette + nextCost;
                                    costs[1] = costRed + nextCost;
                                    costs[2] = costGreen + nextCost;
                                    costs[3] = costBlue + nextCost;
                                    costs[4] = costPalette + labDistance(labNext, palRed & 3 | holdRed & 0xfc,
                                            palGreen, palBlue, rewinding == 0, nextCache);
                                    costs[5] = costRed + labDistance(labNext, modRed & 3 | holdRed & 0xfc, prevGreen,
                                            prevBlue, rewinding == 0, nextCache);
                                    costs[6] = costGreen + labDistance(labNext, prevRed & 3 | holdRed & 0xfc,
                                            modGreen, prevBlue, rewinding == 0, nextCache);
                                    costs[7] = costBlue + labDistance(labNext, prevRed & 3 | holdRed & 0xfc,
                                            prevGreen, modBlue, rewinding == 0, nextCache);
                                    costs[8] = costPalette + labDistance(labNext, palRed,
                                            palGreen & 3 | holdGreen & 0xfc, palBlue, rewinding == 0, nextCache);
                                    costs[9] = costRed + labDistance(labNext, modRed, prevGreen & 3 | holdGreen & 0xfc,
                                            prevBlue, rewinding == 0, nextCache);
                                    costs[10] = costGreen + labDistance(labNext, prevRed,
                                            modGreen & 3 | holdGreen & 0xfc, prevBlue, rewinding == 0, nextCache);
                                    costs[11] = costBlue + labDistance(labNext, prevRed,
                                            prevGreen & 3 | holdGreen & 0xfc, modBlue, rewinding == 0, nextCache);
                                    costs[12] = costPalette + labDistance(labNext, palRed, palGreen,
                                            palBlue & 3 | holdBlue & 0xfc, rewinding == 0, nextCache);
                                    costs[13] = costRed + labDistance(labNext, modRed, prevGreen,
                                            prevBlue & 3 | holdBlue & 0xfc, rewinding == 0, nextCache);
                                    costs[14] = costGreen + labDistance(labNext, prevRed, modGreen,
                                            prevBlue & 3 | holdBlue & 0xfc, rewinding == 0, nextCache);
                                    costs[15] = costBlue + labDistance(labNext, prevRed, prevGreen,
                                            modBlue & 3 | holdBlue & 0xfc, rewinding == 0, nextCache);
                                    for (int p = 0; p < 64; p++) {
                                        double palCost = labDistance(labCurrent, order[3 * p], order[3 * p + 1],
                                                order[3 * p + 2], rewinding == 0, distCache);
                                        costs[48 + 3 * p] = palCost + labDistance(labNext,
                                                order[3 * p] & 3 | holdRed & 0xfc, order[3 * p + 1], order[3 * p + 2],
                                                rewinding == 0, distCache);
                                        costs[49 + 3 * p] = palCost + labDistance(labNext, order[3 * p],
                                                order[3 * p + 1] & 3 | holdGreen & 0xfc, order[3 * p + 2],
                                                rewinding == 0, distCache);
                                        costs[50 + 3 * p] = palCost + labDistance(labNext, order[3 * p],
                                                order[3 * p + 1], order[3 * p + 2] & 3 | holdBlue & 0xfc,
                                                rewinding == 0, distCache);
                                    }
                                }
                            }
                        } else {
                            // HAM6 branch: every target is snapped, and both cost terms are
                            // measured from the snapped values rather than the raw source. Only 16
                            // palette entries take part.
                            int holdRed = !ham6Mode ? nextRed : snapToLevel(nextRed);
                            int holdGreen = !ham6Mode ? nextGreen : snapToLevel(nextGreen);
                            int holdBlue = !ham6Mode ? nextBlue : snapToLevel(nextBlue);
                            int nextIndex = nearestPaletteIndex(nextRed, nextGreen, nextBlue, order, rewinding == 0,
                                    distScratch, distCache);
                            int nextPalRed = order[3 * nextIndex];
                            int nextPalGreen = order[3 * nextIndex + 1];
                            int nextPalBlue = order[3 * nextIndex + 2];
                            if (matchMode != 1) {
                                double nextCost = colorDistance(holdRed, holdGreen, holdBlue, nextPalRed, nextPalGreen,
                                        nextPalBlue, rewinding == 0, distScratch, distCache);
                                double costPalette = colorDistance(modRed, modGreen, modBlue, palRed, palGreen, palBlue,
                                        rewinding == 0, distScratch, distCache);
                                double costRed = colorDistance(modRed, modGreen, modBlue, modRed, prevGreen, prevBlue,
                                        rewinding == 0, distScratch, distCache);
                                double costGreen = colorDistance(modRed, modGreen, modBlue, prevRed, modGreen, prevBlue,
                                        rewinding == 0, distScratch, distCache);
                                double costBlue = colorDistance(modRed, modGreen, modBlue, prevRed, prevGreen, modBlue,
                                        rewinding == 0, distScratch, distCache);
                                costs[0] = costPalette + nextCost;
                                costs[1] = costRed + nextCost;
                                costs[2] = costGreen + nextCost;
                                costs[3] = costBlue + nextCost;
                                costs[4] = costPalette + colorDistance(holdRed, holdGreen, holdBlue, holdRed, palGreen,
                                        palBlue, rewinding == 0, nextScratch, nextCache);
                                costs[5] = costRed + colorDistance(holdRed, holdGreen, holdBlue, holdRed, prevGreen,
                                        prevBlue, rewinding == 0, nextScratch, nextCache);
                                costs[6] = costGreen + colorDistance(holdRed, holdGreen, holdBlue, holdRed, modGreen,
                                        prevBlue, rewinding == 0, nextScratch, nextCache);
                                costs[7] = costBlue + colorDistance(holdRed, holdGreen, holdBlue, holdRed, prevGreen,
                                        modBlue, rewinding == 0, nextScratch, nextCache);
                                costs[8] = costPalette + colorDistance(holdRed, holdGreen, holdBlue, palRed, holdGreen,
                                        palBlue, rewinding == 0, nextScratch, nextCache);
                                costs[9] = costRed + colorDistance(holdRed, holdGreen, holdBlue, modRed, holdGreen,
                                        prevBlue, rewinding == 0, nextScratch, nextCache);
                                costs[10] = costGreen + colorDistance(holdRed, holdGreen, holdBlue, prevRed, holdGreen,
                                        prevBlue, rewinding == 0, nextScratch, nextCache);
                                costs[11] = costBlue + colorDistance(holdRed, holdGreen, holdBlue, prevRed, holdGreen,
                                        modBlue, rewinding == 0, nextScratch, nextCache);
                                costs[12] = costPalette + colorDistance(holdRed, holdGreen, holdBlue, palRed, palGreen,
                                        holdBlue, rewinding == 0, nextScratch, nextCache);
                                costs[13] = costRed + colorDistance(holdRed, holdGreen, holdBlue, modRed, prevGreen,
                                        holdBlue, rewinding == 0, nextScratch, nextCache);
                                costs[14] = costGreen + colorDistance(holdRed, holdGreen, holdBlue, prevRed, modGreen,
                                        holdBlue, rewinding == 0, nextScratch, nextCache);
                                costs[15] = costBlue + colorDistance(holdRed, holdGreen, holdBlue, prevRed, prevGreen,
                                        holdBlue, rewinding == 0, nextScratch, nextCache);
                                // Only entries 0 to 15 are scored. The highest index is therefore
                                // 48 + 45 + 2 = 95, just inside the 96 limit.
                                for (int p = 0; p < 16; p++) {
                                    double palCost = colorDistance(modRed, modGreen, modBlue, order[3 * p],
                                            order[3 * p + 1], order[3 * p + 2], rewinding == 0, distScratch, distCache);
                                    costs[48 + 3 * p] = palCost + colorDistance(holdRed, holdGreen, holdBlue, holdRed,
                                            order[3 * p + 1], order[3 * p + 2], rewinding == 0, distScratch, distCache);
                                    costs[49 + 3 * p] = palCost + colorDistance(holdRed, holdGreen, holdBlue,
                                            order[3 * p], holdGreen, order[3 * p + 2], rewinding == 0, distScratch,
                                            distCache);
                                    costs[50 + 3 * p] = palCost + colorDistance(holdRed, holdGreen, holdBlue,
                                            order[3 * p], order[3 * p + 1], holdBlue, rewinding == 0, distScratch,
                                            distCache);
                                }
                            } else {
                                rgbToLab(modRed, modGreen, modBlue, labCurrent);
                                rgbToLab(holdRed, holdGreen, holdBlue, labNext);
                                double nextCost = labDistance(labNext, nextPalRed, nextPalGreen, nextPalBlue,
                                        rewinding == 0, distCache);
                                double costPalette = labDistance(labCurrent, palRed, palGreen, palBlue, rewinding == 0,
                                        distCache);
                                double costRed = labDistance(labCurrent, modRed, prevGreen, prevBlue, rewinding == 0,
                                        distCache);
                                double costGreen = labDistance(labCurrent, prevRed, modGreen, prevBlue, rewinding == 0,
                                        distCache);
                                double costBlue = labDistance(labCurrent, prevRed, prevGreen, modBlue, rewinding == 0,
                                        distCache);
                                costs[0] = costPalette + nextCost;
                                costs[1] = costRed + nextCost;
                                costs[2] = costGreen + nextCost;
                                costs[3] = costBlue + nextCost;
                                costs[4] = costPalette + labDistance(labNext, holdRed, palGreen, palBlue,
                                        rewinding == 0, nextCache);
                                costs[5] = costRed + labDistance(labNext, holdRed, prevGreen, prevBlue, rewinding == 0,
                                        nextCache);
                                costs[6] = costGreen + labDistance(labNext, holdRed, modGreen, prevBlue,
                                        rewinding == 0, nextCache);
                                costs[7] = costBlue + labDistance(labNext, holdRed, prevGreen, modBlue, rewinding == 0,
                                        nextCache);
                                costs[8] = costPalette + labDistance(labNext, palRed, holdGreen, palBlue,
                                        rewinding == 0, nextCache);
                                costs[9] = costRed + labDistance(labNext, modRed, holdGreen, prevBlue, rewinding == 0,
                                        nextCache);
                                costs[10] = costGreen + labDistance(labNext, prevRed, holdGreen, prevBlue,
                                        rewinding == 0, nextCache);
                                costs[11] = costBlue + labDistance(labNext, prevRed, holdGreen, modBlue,
                                        rewinding == 0, nextCache);
                                costs[12] = costPalette + labDistance(labNext, palRed, palGreen, holdBlue,
                                        rewinding == 0, nextCache);
                                costs[13] = costRed + labDistance(labNext, modRed, prevGreen, holdBlue, rewinding == 0,
                                        nextCache);
                                costs[14] = costGreen + labDistance(labNext, prevRed, modGreen, holdBlue,
                                        rewinding == 0, nextCache);
                                costs[15] = costBlue + labDistance(labNext, prevRed, prevGreen, holdBlue,
                                        rewinding == 0, nextCache);
                                for (int p = 0; p < 16; p++) {
                                    double palCost = labDistance(labCurrent, order[3 * p], order[3 * p + 1],
                                            order[3 * p + 2], rewinding == 0, distCache);
                                    costs[48 + 3 * p] = palCost + labDistance(labNext, holdRed, order[3 * p + 1],
                                            order[3 * p + 2], rewinding == 0, distCache);
                                    costs[49 + 3 * p] = palCost + labDistance(labNext, order[3 * p], holdGreen,
                                            order[3 * p + 2], rewinding == 0, distCache);
                                    costs[50 + 3 * p] = palCost + labDistance(labNext, order[3 * p], order[3 * p + 1],
                                            holdBlue, rewinding == 0, distCache);
                                }
                            }
                        }
                    } else if (!ham8Mode || !blended || masked) {
                        // The layout is chosen by flags, checked in this order. HAM8 and masked
                        // gives 67 x 4 prefixes (1072 candidates). HAM6, blended and unmasked
                        // gives 23 x 23 prefixes (2116). HAM6 and masked gives 23 x 4 (368).
                        // HAM6 with doubleRowPattern gives the three-step layout (48668). Anything
                        // else scores only indices 0 to 3. The case of HAM8, blended and unmasked
                        // is the final else further down (17956).
                        if (!ham8Mode || !masked) {
                            if (!ham6Mode || !blended || masked) {
                                if (!ham6Mode || !masked) {
                                    if (!ham6Mode || !doubleRowPattern) {
                                        // Only the four choices at x are scored. In HAM6 the
                                        // distances are taken from the snapped
                                        // targets instead of the source.
                                        if (!ham6Mode) {
                                            if (matchMode != 1) {
                                                costs[0] = colorDistance(red, green, blue, palRed, palGreen, palBlue,
                                                        rewinding == 0, distScratch, distCache);
                                                costs[1] = colorDistance(red, green, blue, modRed, prevGreen, prevBlue,
                                                        rewinding == 0, distScratch, distCache);
                                                costs[2] = colorDistance(red, green, blue, prevRed, modGreen, prevBlue,
                                                        rewinding == 0, distScratch, distCache);
                                                costs[3] = colorDistance(red, green, blue, prevRed, prevGreen, modBlue,
                                                        rewinding == 0, distScratch, distCache);
                                            } else {
                                                rgbToLab(red, green, blue, labCurrent);
                                                costs[0] = labDistance(labCurrent, palRed, palGreen, palBlue,
                                                        rewinding == 0, distCache);
                                                costs[1] = labDistance(labCurrent, modRed, prevGreen, prevBlue,
                                                        rewinding == 0, distCache);
                                                costs[2] = labDistance(labCurrent, prevRed, modGreen, prevBlue,
                                                        rewinding == 0, distCache);
                                                costs[3] = labDistance(labCurrent, prevRed, prevGreen, modBlue,
                                                        rewinding == 0, distCache);
                                            }
                                        } else if (matchMode != 1) {
                                            costs[0] = colorDistance(modRed, modGreen, modBlue, palRed, palGreen,
                                                    palBlue, rewinding == 0, distScratch, distCache);
                                            costs[1] = colorDistance(modRed, modGreen, modBlue, modRed, prevGreen,
                                                    prevBlue, rewinding == 0, distScratch, distCache);
                                            costs[2] = colorDistance(modRed, modGreen, modBlue, prevRed, modGreen,
                                                    prevBlue, rewinding == 0, distScratch, distCache);
                                            costs[3] = colorDistance(modRed, modGreen, modBlue, prevRed, prevGreen,
                                                    modBlue, rewinding == 0, distScratch, distCache);
                                        } else {
                                            rgbToLab(modRed, modGreen, modBlue, labCurrent);
                                            costs[0] = labDistance(labCurrent, palRed, palGreen, palBlue,
                                                    rewinding == 0, distCache);
                                            costs[1] = labDistance(labCurrent, modRed, prevGreen, prevBlue,
                                                    rewinding == 0, distCache);
                                            costs[2] = labDistance(labCurrent, prevRed, modGreen, prevBlue,
                                                    rewinding == 0, distCache);
                                            costs[3] = labDistance(labCurrent, prevRed, prevGreen, modBlue,
                                                    rewinding == 0, distCache);
                                        }
                                    } else {
                                        // Look three pixels ahead
                                        int nextRed;
                                        int nextGreen;
                                        int nextBlue;
                                        if (x >= width - 1) {
                                            nextRed = red;
                                            nextGreen = green;
                                            nextBlue = blue;
                                        } else {
                                            Color nextColor;
                                            nextRed = (nextColor = new Color(source.getRGB(x + 1, y))).getRed();
                                            nextGreen = nextColor.getGreen();
                                            nextBlue = nextColor.getBlue();
                                        }
                                        int next2Red;
                                        int next2Green;
                                        int next2Blue;
                                        if (x >= width - 2) {
                                            next2Red = nextRed;
                                            next2Green = nextGreen;
                                            next2Blue = nextBlue;
                                        } else {
                                            Color nextColor;
                                            next2Red = (nextColor = new Color(source.getRGB(x + 2, y))).getRed();
                                            next2Green = nextColor.getGreen();
                                            next2Blue = nextColor.getBlue();
                                        }
                                        int next3Red;
                                        int next3Green;
                                        int next3Blue;
                                        if (x >= width - 3) {
                                            next3Red = next2Red;
                                            next3Green = next2Green;
                                            next3Blue = next2Blue;
                                        } else {
                                            Color nextColor;
                                            next3Red = (nextColor = new Color(source.getRGB(x + 3, y))).getRed();
                                            next3Green = nextColor.getGreen();
                                            next3Blue = nextColor.getBlue();
                                        }
                                        // This condition always holds in this branch. holdRedDown
                                        // and the other ±17 variants are the x + 1 moves, built
                                        // from the snapped x + 1 target in the same way as
                                        // redDown.
                                        if (ham6Mode) {
                                            int holdRed = !ham6Mode ? nextRed : snapToLevel(nextRed);
                                            int holdGreen = !ham6Mode ? nextGreen : snapToLevel(nextGreen);
                                            int holdBlue = !ham6Mode ? nextBlue : snapToLevel(nextBlue);
                                            int holdRedDown = holdRed <= 0 ? holdRed : holdRed - 17;
                                            int holdRedUp = holdRed >= 255 ? holdRed : holdRed + 17;
                                            int holdBlueDown = holdBlue <= 0 ? holdBlue : holdBlue - 17;
                                            int holdBlueUp = holdBlue >= 255 ? holdBlue : holdBlue + 17;
                                            int hold2Red = !ham6Mode ? next2Red : snapToLevel(next2Red);
                                            int hold2Green = !ham6Mode ? next2Green
                                                    : snapToLevel(next2Green);
                                            int hold2Blue = !ham6Mode ? next2Blue
                                                    : snapToLevel(next2Blue);
                                            int hold2RedDown = hold2Red <= 0 ? hold2Red : hold2Red - 17;
                                            int hold2RedUp = hold2Red >= 255 ? hold2Red : hold2Red + 17;
                                            int hold2BlueDown = hold2Blue <= 0 ? hold2Blue : hold2Blue - 17;
                                            int hold2BlueUp = hold2Blue >= 255 ? hold2Blue : hold2Blue + 17;
                                            int hold3Red = !ham6Mode ? next3Red : snapToLevel(next3Red);
                                            int hold3Green = !ham6Mode ? next3Green
                                                    : snapToLevel(next3Green);
                                            int hold3Blue = !ham6Mode ? next3Blue
                                                    : snapToLevel(next3Blue);
                                            // Slots 0 to 6 at x are: hold red, green or blue, then
                                            // red down 17, blue down 17, red up 17 and blue up 17.
                                            // Slots 7 to 22 keep the palette colours filled before
                                            // the pixel loop.
                                            for (int k = 0; k < 23; k++) {
                                                int step = k % 23;
                                                if (step == 0) {
                                                    reds1[k] = modRed;
                                                    greens1[k] = prevGreen;
                                                    blues1[k] = prevBlue;
                                                } else if (step == 1) {
                                                    reds1[k] = prevRed;
                                                    greens1[k] = modGreen;
                                                    blues1[k] = prevBlue;
                                                } else if (step == 2) {
                                                    reds1[k] = prevRed;
                                                    greens1[k] = prevGreen;
                                                    blues1[k] = modBlue;
                                                } else if (step == 3) {
                                                    reds1[k] = redDown;
                                                    greens1[k] = prevGreen;
                                                    blues1[k] = prevBlue;
                                                } else if (step == 4) {
                                                    reds1[k] = prevRed;
                                                    greens1[k] = prevGreen;
                                                    blues1[k] = blueDown;
                                                } else if (step == 5) {
                                                    reds1[k] = redUp;
                                                    greens1[k] = prevGreen;
                                                    blues1[k] = prevBlue;
                                                } else if (step == 6) {
                                                    reds1[k] = prevRed;
                                                    greens1[k] = prevGreen;
                                                    blues1[k] = blueUp;
                                                }
                                            }
                                            // Two-step table: k = 23s + p. p = k % 23 is the slot
                                            // at x, and s = k / 23 is the slot at x + 1, applied
                                            // on top of slot p's colour. For k = 48, p = 2 and s =
                                            // 2: blue at x, then blue held at x + 1.
                                            for (int k = 0; k < 529; k++) {
                                                int step = k / 23 % 23;
                                                int prior = k % 23;
                                                if (step == 0) {
                                                    reds2[k] = holdRed;
                                                    greens2[k] = greens1[prior];
                                                    blues2[k] = blues1[prior];
                                                } else if (step == 1) {
                                                    reds2[k] = reds1[prior];
                                                    greens2[k] = holdGreen;
                                                    blues2[k] = blues1[prior];
                                                } else if (step == 2) {
                                                    reds2[k] = reds1[prior];
                                                    greens2[k] = greens1[prior];
                                                    blues2[k] = holdBlue;
                                                } else if (step == 3) {
                                                    reds2[k] = holdRedDown;
                                                    greens2[k] = greens1[prior];
                                                    blues2[k] = blues1[prior];
                                                } else if (step == 4) {
                                                    reds2[k] = reds1[prior];
                                                    greens2[k] = greens1[prior];
                                                    blues2[k] = holdBlueDown;
                                                } else if (step == 5) {
                                                    reds2[k] = holdRedUp;
                                                    greens2[k] = greens1[prior];
                                                    blues2[k] = blues1[prior];
                                                } else if (step == 6) {
                                                    reds2[k] = reds1[prior];
                                                    greens2[k] = greens1[prior];
                                                    blues2[k] = holdBlueUp;
                                                }
                                            }
                                            // Three-step table: k = 529s + q. q = k % 529 is the
                                            // two-step index and s = k / 529 is the slot at x + 2.
                                            for (int k = 0; k < 12167; k++) {
                                                int step = k / 529 % 23;
                                                int prior = k % 529;
                                                if (step == 0) {
                                                    reds3[k] = hold2Red;
                                                    greens3[k] = greens2[prior];
                                                    blues3[k] = blues2[prior];
                                                } else if (step == 1) {
                                                    reds3[k] = reds2[prior];
                                                    greens3[k] = hold2Green;
                                                    blues3[k] = blues2[prior];
                                                } else if (step == 2) {
                                                    reds3[k] = reds2[prior];
                                                    greens3[k] = greens2[prior];
                                                    blues3[k] = hold2Blue;
                                                } else if (step == 3) {
                                                    reds3[k] = hold2RedDown;
                                                    greens3[k] = greens2[prior];
                                                    blues3[k] = blues2[prior];
                                                } else if (step == 4) {
                                                    reds3[k] = reds2[prior];
                                                    greens3[k] = greens2[prior];
                                                    blues3[k] = hold2BlueDown;
                                                } else if (step == 5) {
                                                    reds3[k] = hold2RedUp;
                                                    greens3[k] = greens2[prior];
                                                    blues3[k] = blues2[prior];
                                                } else if (step == 6) {
                                                    reds3[k] = reds2[prior];
                                                    greens3[k] = greens2[prior];
                                                    blues3[k] = hold2BlueUp;
                                                }
                                            }
                                            // The nearest entry to the snapped x + 3 target
                                            // supplies the constant cost of the fourth group.
                                            int next3Index = nearestPaletteIndex(hold3Red, hold3Green, hold3Blue, order,
                                                    rewinding == 0, distScratch, distCache);
                                            int next3PalRed = order[3 * next3Index];
                                            int next3PalGreen = order[3 * next3Index + 1];
                                            int next3PalBlue = order[3 * next3Index + 2];
                                            // The four targets are converted once here, and every
                                            // labDistance call below reuses them.
                                            if (ham6Mode && matchMode == 1) {
                                                rgbToLab(modRed, modGreen, modBlue, labAt0);
                                                rgbToLab(holdRed, holdGreen, holdBlue, labAt1);
                                                rgbToLab(hold2Red, hold2Green, hold2Blue, labAt2);
                                                rgbToLab(hold3Red, hold3Green, hold3Blue, labAt3);
                                            }
                                            // Allocated anew for every pixel of this layout,
                                            // unlike the other cost tables.
                                            double[] stepCosts3 = new double[12167];
                                            double[] paletteCosts2 = new double[16];
                                            for (int k = 0; k < 23; k++) {
                                                if (ham6Mode && matchMode == 1) {
                                                    stepCosts1[k] = labDistance(labAt0, reds1[k], greens1[k],
                                                            blues1[k], rewinding == 0, distCache);
                                                } else {
                                                    stepCosts1[k] = colorDistance(modRed, modGreen, modBlue, reds1[k],
                                                            greens1[k], blues1[k], rewinding == 0, distScratch,
                                                            distCache);
                                                }
                                            }
                                            // paletteCosts[k] is the distance from the x + 1
                                            // target to entry k. Every x + 1 palette slot takes
                                            // its cost from here rather than from its table
                                            // colour.
                                            for (int k = 0; k < 16; k++) {
                                                if (ham6Mode && matchMode == 1) {
                                                    paletteCosts[k] = labDistance(labAt1, order[3 * k],
                                                            order[3 * k + 1], order[3 * k + 2], rewinding == 0,
                                                            distCache);
                                                } else {
                                                    paletteCosts[k] = colorDistance(holdRed, holdGreen, holdBlue,
                                                            order[3 * k], order[3 * k + 1], order[3 * k + 2],
                                                            rewinding == 0, distScratch, distCache);
                                                }
                                            }
                                            // 161 = 7 x 23. Below it, the x + 1 slot is a move and
                                            // is scored from its table colour. From 161 on, the
                                            // slot is entry k / 23 - 7, so k = 200 adds
                                            // paletteCosts[1].
                                            for (int k = 0; k < 161; k++) {
                                                if (ham6Mode && matchMode == 1) {
                                                    stepCosts2[k] = stepCosts1[k % 23] + labDistance(labAt1, reds2[k],
                                                            greens2[k], blues2[k], rewinding == 0, distCache);
                                                } else {
                                                    stepCosts2[k] = stepCosts1[k % 23] + colorDistance(holdRed,
                                                            holdGreen, holdBlue, reds2[k], greens2[k], blues2[k],
                                                            rewinding == 0, distScratch, distCache);
                                                }
                                            }
                                            for (int k = 161; k < 529; k++) {
                                                stepCosts2[k] = stepCosts1[k % 23] + paletteCosts[k / 23 - 7];
                                            }
                                            for (int k = 0; k < 16; k++) {
                                                if (ham6Mode && matchMode == 1) {
                                                    paletteCosts2[k] = labDistance(labAt2, order[3 * k],
                                                            order[3 * k + 1], order[3 * k + 2], rewinding == 0,
                                                            distCache);
                                                } else {
                                                    paletteCosts2[k] = colorDistance(hold2Red, hold2Green, hold2Blue,
                                                            order[3 * k], order[3 * k + 1], order[3 * k + 2],
                                                            rewinding == 0, distScratch, distCache);
                                                }
                                            }
                                            // 3703 = 7 x 529 splits the third level the same way.
                                            // For example, k = 4000 adds paletteCosts2[0] to
                                            // stepCosts2[297].
                                            for (int k = 0; k < 3703; k++) {
                                                if (ham6Mode && matchMode == 1) {
                                                    stepCosts3[k] = stepCosts2[k % 529] + labDistance(labAt2, reds3[k],
                                                            greens3[k], blues3[k], rewinding == 0, distCache);
                                                } else {
                                                    stepCosts3[k] = stepCosts2[k % 529] + colorDistance(hold2Red,
                                                            hold2Green, hold2Blue, reds3[k], greens3[k], blues3[k],
                                                            rewinding == 0, distScratch, distCache);
                                                }
                                            }
                                            for (int k = 3703; k < 12167; k++) {
                                                stepCosts3[k] = stepCosts2[k % 529] + paletteCosts2[k / 529 - 7];
                                            }
                                            // The last term scores one more step against the x + 3
                                            // target, in four groups of 12167. The first three
                                            // groups set red, green or blue to it on top of the
                                            // three-step colour. The last group adds the distance
                                            // to the nearest palette entry to the x + 3 target.
                                            for (int k = 0; k < 12167; k++) {
                                                if (ham6Mode && matchMode == 1) {
                                                    costs[k] = stepCosts3[k % 12167] + labDistance(labAt3, hold3Red,
                                                            greens3[k % 12167], blues3[k % 12167], rewinding == 0,
                                                            distCache);
                                                } else {
                                                    costs[k] = stepCosts3[k % 12167] + colorDistance(hold3Red,
                                                            hold3Green, hold3Blue, hold3Red, greens3[k % 12167],
                                                            blues3[k % 12167], rewinding == 0, distScratch, distCache);
                                                }
                                            }
                                            // The second and third groups hold green and blue at x
                                            // + 3. In all four groups, k % 12167 is the three-step
                                            // index.
                                            for (int k = 12167; k < 24334; k++) {
                                                if (ham6Mode && matchMode == 1) {
                                                    costs[k] = stepCosts3[k % 12167] + labDistance(labAt3,
                                                            reds3[k % 12167], hold3Green, blues3[k % 12167],
                                                            rewinding == 0, distCache);
                                                } else {
                                                    costs[k] = stepCosts3[k % 12167] + colorDistance(hold3Red,
                                                            hold3Green, hold3Blue, reds3[k % 12167], hold3Green,
                                                            blues3[k % 12167], rewinding == 0, distScratch, distCache);
                                                }
                                            }
                                            for (int k = 24334; k < 36501; k++) {
                                                if (ham6Mode && matchMode == 1) {
                                                    costs[k] = stepCosts3[k % 12167] + labDistance(labAt3,
                                                            reds3[k % 12167], greens3[k % 12167], hold3Blue,
                                                            rewinding == 0, distCache);
                                                } else {
                                                    costs[k] = stepCosts3[k % 12167] + colorDistance(hold3Red,
                                                            hold3Green, hold3Blue, reds3[k % 12167],
                                                            greens3[k % 12167], hold3Blue, rewinding == 0,
                                                            distScratch, distCache);
                                                }
                                            }
                                            // The fourth group adds one constant, so within it the
                                            // ranking follows stepCosts3 alone.
                                            double paletteCost;
                                            if (ham6Mode && matchMode == 1) {
                                                paletteCost = labDistance(labAt3, next3PalRed, next3PalGreen, next3PalBlue,
                                                        rewinding == 0, distCache);
                                            } else {
                                                paletteCost = colorDistance(hold3Red, hold3Green, hold3Blue, next3PalRed,
                                                        next3PalGreen, next3PalBlue, rewinding == 0, distScratch, distCache);
                                            }
                                            for (int k = 36501; k < 48668; k++) {
                                                costs[k] = stepCosts3[k % 12167] + paletteCost;
                                            }
                                        }
                                    }
                                } else {
                                    // Masked HAM6 layout, 23 x 4. The step at x + 1 is one of
                                    // the three channel holds, or step 3, the nearest palette
                                    // colour to the snapped x + 1 target.
                                    int nextRed;
                                    int nextGreen;
                                    int nextBlue;
                                    if (x >= width - 1) {
                                        nextRed = red;
                                        nextGreen = green;
                                        nextBlue = blue;
                                    } else {
                                        Color nextColor;
                                        nextRed = (nextColor = new Color(source.getRGB(x + 1, y))).getRed();
                                        nextGreen = nextColor.getGreen();
                                        nextBlue = nextColor.getBlue();
                                    }
                                    int next2Red;
                                    int next2Green;
                                    int next2Blue;
                                    if (x >= width - 2) {
                                        next2Red = nextRed;
                                        next2Green = nextGreen;
                                        next2Blue = nextBlue;
                                    } else {
                                        Color nextColor;
                                        next2Red = (nextColor = new Color(source.getRGB(x + 2, y))).getRed();
                                        next2Green = nextColor.getGreen();
                                        next2Blue = nextColor.getBlue();
                                    }
                                    // Masked ham6Mode snaps both look-ahead targets. The nearest
                                    // entry for x + 1 is found from the snapped colour.
                                    int holdRed = snapToLevel(nextRed);
                                    int holdGreen = snapToLevel(nextGreen);
                                    int holdBlue = snapToLevel(nextBlue);
                                    int nextIndex = nearestPaletteIndex(holdRed, holdGreen, holdBlue, order,
                                            rewinding == 0, distScratch, distCache);
                                    int nextPalRed = order[3 * nextIndex];
                                    int nextPalGreen = order[3 * nextIndex + 1];
                                    int nextPalBlue = order[3 * nextIndex + 2];
                                    int hold2Red = snapToLevel(next2Red);
                                    int hold2Green = snapToLevel(next2Green);
                                    int hold2Blue = snapToLevel(next2Blue);
                                    for (int k = 0; k < 23; k++) {
                                        int step = k % 23;
                                        if (step == 0) {
                                            reds1[k] = modRed;
                                            greens1[k] = prevGreen;
                                            blues1[k] = prevBlue;
                                        } else if (step == 1) {
                                            reds1[k] = prevRed;
                                            greens1[k] = modGreen;
                                            blues1[k] = prevBlue;
                                        } else if (step == 2) {
                                            reds1[k] = prevRed;
                                            greens1[k] = prevGreen;
                                            blues1[k] = modBlue;
                                        } else if (step == 3) {
                                            reds1[k] = redDown;
                                            greens1[k] = prevGreen;
                                            blues1[k] = prevBlue;
                                        } else if (step == 4) {
                                            reds1[k] = prevRed;
                                            greens1[k] = prevGreen;
                                            blues1[k] = blueDown;
                                        } else if (step == 5) {
                                            reds1[k] = redUp;
                                            greens1[k] = prevGreen;
                                            blues1[k] = prevBlue;
                                        } else if (step == 6) {
                                            reds1[k] = prevRed;
                                            greens1[k] = prevGreen;
                                            blues1[k] = blueUp;
                                        }
                                    }
                                    // 92 = 23 x 4. k % 23 is the slot at x and k / 23 is the x + 1
                                    // option: 0 to 2 hold a channel, and 3 takes the nearest
                                    // entry.
                                    for (int k = 0; k < 92; k++) {
                                        int step = k / 23 % 4;
                                        int prior = k % 23;
                                        if (step == 0) {
                                            reds2[k] = holdRed;
                                            greens2[k] = greens1[prior];
                                            blues2[k] = blues1[prior];
                                        } else if (step == 1) {
                                            reds2[k] = reds1[prior];
                                            greens2[k] = holdGreen;
                                            blues2[k] = blues1[prior];
                                        } else if (step == 2) {
                                            reds2[k] = reds1[prior];
                                            greens2[k] = greens1[prior];
                                            blues2[k] = holdBlue;
                                        } else if (step == 3) {
                                            reds2[k] = nextPalRed;
                                            greens2[k] = nextPalGreen;
                                            blues2[k] = nextPalBlue;
                                        }
                                    }
                                    int next2Index = nearestPaletteIndex(hold2Red, hold2Green, hold2Blue, order,
                                            rewinding == 0, distScratch, distCache);
                                    int next2PalRed = order[3 * next2Index];
                                    int next2PalGreen = order[3 * next2Index + 1];
                                    int next2PalBlue = order[3 * next2Index + 2];
                                    if (ham6Mode && matchMode == 1) {
                                        rgbToLab(modRed, modGreen, modBlue, labAt0);
                                        rgbToLab(holdRed, holdGreen, holdBlue, labAt1);
                                        rgbToLab(hold2Red, hold2Green, hold2Blue, labAt2);
                                    }
                                    for (int k = 0; k < 23; k++) {
                                        if (ham6Mode && matchMode == 1) {
                                            stepCosts1[k] = labDistance(labAt0, reds1[k], greens1[k], blues1[k],
                                                    rewinding == 0, distCache);
                                        } else {
                                            stepCosts1[k] = colorDistance(modRed, modGreen, modBlue, reds1[k],
                                                    greens1[k], blues1[k], rewinding == 0, distScratch, distCache);
                                        }
                                    }
                                    // Only one palette cost is needed: the one for the nearest
                                    // entry to the snapped x + 1 target.
                                    for (int k = 0; k <= 0; k++) {
                                        if (ham6Mode && matchMode == 1) {
                                            paletteCosts[k] = labDistance(labAt1, nextPalRed, nextPalGreen,
                                                    nextPalBlue, rewinding == 0, distCache);
                                        } else {
                                            paletteCosts[k] = colorDistance(holdRed, holdGreen, holdBlue, nextPalRed,
                                                    nextPalGreen, nextPalBlue, rewinding == 0, distScratch, distCache);
                                        }
                                    }
                                    // The 69 = 3 x 23 indices that hold a channel at x + 1 are
                                    // scored by colour. Indices 69 to 91 add paletteCosts[0].
                                    for (int k = 0; k < 69; k++) {
                                        if (ham6Mode && matchMode == 1) {
                                            stepCosts2[k] = stepCosts1[k % 23] + labDistance(labAt1, reds2[k],
                                                    greens2[k], blues2[k], rewinding == 0, distCache);
                                        } else {
                                            stepCosts2[k] = stepCosts1[k % 23] + colorDistance(holdRed, holdGreen,
                                                    holdBlue, reds2[k], greens2[k], blues2[k], rewinding == 0,
                                                    distScratch, distCache);
                                        }
                                    }
                                    for (int k = 69; k < 92; k++) {
                                        stepCosts2[k] = stepCosts1[k % 23] + paletteCosts[0];
                                    }
                                    // This is the red-hold group for x + 2, indices 0 to 91. A
                                    // candidate equal to the snapped x + 2 target costs 0. The
                                    // last cost is reused while green and blue repeat between
                                    // consecutive indices. The green and blue groups follow at 92
                                    // and 184.
                                    int lastGreenForRed = -1;
                                    int lastBlueForRed = -1;
                                    double redStepCost = 0.0;
                                    for (int k = 0; k < 92; k++) {
                                        int candRed = hold2Red;
                                        int candGreen = greens2[k % 92];
                                        int candBlue = blues2[k % 92];
                                        if (candRed != hold2Red || candGreen != hold2Green || candBlue != hold2Blue) {
                                            if (lastGreenForRed != candGreen || lastBlueForRed != candBlue) {
                                                lastGreenForRed = candGreen;
                                                lastBlueForRed = candBlue;
                                                if (ham6Mode && matchMode == 1) {
                                                    redStepCost = labDistance(labAt2, candRed, candGreen, candBlue,
                                                            rewinding == 0, distCache);
                                                } else {
                                                    redStepCost = colorDistance(hold2Red, hold2Green, hold2Blue,
                                                            candRed, candGreen, candBlue, rewinding == 0, distScratch,
                                                            distCache);
                                                }
                                            }
                                        } else {
                                            lastGreenForRed = candGreen;
                                            lastBlueForRed = candBlue;
                                            redStepCost = 0.0;
                                        }
                                        costs[k] = stepCosts2[k % 92] + redStepCost;
                                    }
                                    int lastRedForGreen = -1;
                                    int lastBlueForGreen = -1;
                                    double greenStepCost = 0.0;
                                    for (int k = 92; k < 184; k++) {
                                        int candRed = reds2[k % 92];
                                        int candGreen = hold2Green;
                                        int candBlue = blues2[k % 92];
                                        if (candRed != hold2Red || candGreen != hold2Green || candBlue != hold2Blue) {
                                            if (lastRedForGreen != candRed || lastBlueForGreen != candBlue) {
                                                lastRedForGreen = candRed;
                                                lastBlueForGreen = candBlue;
                                                if (ham6Mode && matchMode == 1) {
                                                    greenStepCost = labDistance(labAt2, candRed, candGreen, candBlue,
                                                            rewinding == 0, distCache);
                                                } else {
                                                    greenStepCost = colorDistance(hold2Red, hold2Green, hold2Blue,
                                                            candRed, candGreen, candBlue, rewinding == 0, distScratch,
                                                            distCache);
                                                }
                                            }
                                        } else {
                                            lastRedForGreen = candRed;
                                            lastBlueForGreen = candBlue;
                                            greenStepCost = 0.0;
                                        }
                                        costs[k] = stepCosts2[k % 92] + greenStepCost;
                                    }
                                    int lastRedForBlue = -1;
                                    int lastGreenForBlue = -1;
                                    double blueStepCost = 0.0;
                                    for (int k = 184; k < 276; k++) {
                                        int candRed = reds2[k % 92];
                                        int candGreen = greens2[k % 92];
                                        int candBlue = hold2Blue;
                                        if (candRed != hold2Red || candGreen != hold2Green || candBlue != hold2Blue) {
                                            if (lastRedForBlue != candRed || lastGreenForBlue != candGreen) {
                                                lastRedForBlue = candRed;
                                                lastGreenForBlue = candGreen;
                                                if (ham6Mode && matchMode == 1) {
                                                    blueStepCost = labDistance(labAt2, candRed, candGreen, candBlue,
                                                            rewinding == 0, distCache);
                                                } else {
                                                    blueStepCost = colorDistance(hold2Red, hold2Green, hold2Blue,
                                                            candRed, candGreen, candBlue, rewinding == 0, distScratch,
                                                            distCache);
                                                }
                                            }
                                        } else {
                                            lastRedForBlue = candRed;
                                            lastGreenForBlue = candGreen;
                                            blueStepCost = 0.0;
                                        }
                                        costs[k] = stepCosts2[k % 92] + blueStepCost;
                                    }
                                    double paletteCost = colorDistance(hold2Red, hold2Green, hold2Blue, next2PalRed,
                                            next2PalGreen, next2PalBlue, rewinding == 0, distScratch, distCache);
                                    // Fourth group: x + 2 takes its nearest entry. Every group
                                    // size here is a multiple of 23, so the x slot of the winner
                                    // is still index % 23.
                                    for (int k = 276; k < 368; k++) {
                                        costs[k] = stepCosts2[k % 92] + paletteCost;
                                    }
                                }
                            } else {
                                // Two-step HAM6 layout: 529 prefixes (choice at x, choice at
                                // x + 1) times four options for x + 2. Those are red, green or
                                // blue hold (0 to 1586) or the nearest palette colour (1587 to
                                // 2115).
                                int nextRed;
                                int nextGreen;
                                int nextBlue;
                                if (x >= width - 1) {
                                    nextRed = red;
                                    nextGreen = green;
                                    nextBlue = blue;
                                } else {
                                    Color nextColor;
                                    nextRed = (nextColor = new Color(source.getRGB(x + 1, y))).getRed();
                                    nextGreen = nextColor.getGreen();
                                    nextBlue = nextColor.getBlue();
                                }
                                int next2Red;
                                int next2Green;
                                int next2Blue;
                                if (x >= width - 2) {
                                    next2Red = nextRed;
                                    next2Green = nextGreen;
                                    next2Blue = nextBlue;
                                } else {
                                    Color nextColor;
                                    next2Red = (nextColor = new Color(source.getRGB(x + 2, y))).getRed();
                                    next2Green = nextColor.getGreen();
                                    next2Blue = nextColor.getBlue();
                                }
                                if (ham6Mode) {
                                    int holdRed = !ham6Mode ? nextRed : snapToLevel(nextRed);
                                    int holdGreen = !ham6Mode ? nextGreen : snapToLevel(nextGreen);
                                    int holdBlue = !ham6Mode ? nextBlue : snapToLevel(nextBlue);
                                    int holdRedDown = holdRed <= 0 ? holdRed : holdRed - 17;
                                    int holdRedUp = holdRed >= 255 ? holdRed : holdRed + 17;
                                    int holdBlueDown = holdBlue <= 0 ? holdBlue : holdBlue - 17;
                                    int holdBlueUp = holdBlue >= 255 ? holdBlue : holdBlue + 17;
                                    int hold2Red = !ham6Mode ? next2Red : snapToLevel(next2Red);
                                    int hold2Green = !ham6Mode ? next2Green : snapToLevel(next2Green);
                                    int hold2Blue = !ham6Mode ? next2Blue : snapToLevel(next2Blue);
                                    // The two-step ham6Mode tables are built exactly as in the
                                    // three-step branch. Slots 7 to 22 come from the fill before
                                    // the pixel loop.
                                    for (int k = 0; k < 23; k++) {
                                        int step = k % 23;
                                        if (step == 0) {
                                            reds1[k] = modRed;
                                            greens1[k] = prevGreen;
                                            blues1[k] = prevBlue;
                                        } else if (step == 1) {
                                            reds1[k] = prevRed;
                                            greens1[k] = modGreen;
                                            blues1[k] = prevBlue;
                                        } else if (step == 2) {
                                            reds1[k] = prevRed;
                                            greens1[k] = prevGreen;
                                            blues1[k] = modBlue;
                                        } else if (step == 3) {
                                            reds1[k] = redDown;
                                            greens1[k] = prevGreen;
                                            blues1[k] = prevBlue;
                                        } else if (step == 4) {
                                            reds1[k] = prevRed;
                                            greens1[k] = prevGreen;
                                            blues1[k] = blueDown;
                                        } else if (step == 5) {
                                            reds1[k] = redUp;
                                            greens1[k] = prevGreen;
                                            blues1[k] = prevBlue;
                                        } else if (step == 6) {
                                            reds1[k] = prevRed;
                                            greens1[k] = prevGreen;
                                            blues1[k] = blueUp;
                                        }
                                    }
                                    for (int k = 0; k < 529; k++) {
                                        int step = k / 23 % 23;
                                        int prior = k % 23;
                                        if (step == 0) {
                                            reds2[k] = holdRed;
                                            greens2[k] = greens1[prior];
                                            blues2[k] = blues1[prior];
                                        } else if (step == 1) {
                                            reds2[k] = reds1[prior];
                                            greens2[k] = holdGreen;
                                            blues2[k] = blues1[prior];
                                        } else if (step == 2) {
                                            reds2[k] = reds1[prior];
                                            greens2[k] = greens1[prior];
                                            blues2[k] = holdBlue;
                                        } else if (step == 3) {
                                            reds2[k] = holdRedDown;
                                            greens2[k] = greens1[prior];
                                            blues2[k] = blues1[prior];
                                        } else if (step == 4) {
                                            reds2[k] = reds1[prior];
                                            greens2[k] = greens1[prior];
                                            blues2[k] = holdBlueDown;
                                        } else if (step == 5) {
                                            reds2[k] = holdRedUp;
                                            greens2[k] = greens1[prior];
                                            blues2[k] = blues1[prior];
                                        } else if (step == 6) {
                                            reds2[k] = reds1[prior];
                                            greens2[k] = greens1[prior];
                                            blues2[k] = holdBlueUp;
                                        }
                                    }
                                    int next2Index = nearestPaletteIndex(hold2Red, hold2Green, hold2Blue, order,
                                            rewinding == 0, distScratch, distCache);
                                    int next2PalRed = order[3 * next2Index];
                                    int next2PalGreen = order[3 * next2Index + 1];
                                    int next2PalBlue = order[3 * next2Index + 2];
                                    if (ham6Mode && matchMode == 1) {
                                        rgbToLab(modRed, modGreen, modBlue, labAt0);
                                        rgbToLab(holdRed, holdGreen, holdBlue, labAt1);
                                        rgbToLab(hold2Red, hold2Green, hold2Blue, labAt2);
                                    }
                                    for (int k = 0; k < 23; k++) {
                                        if (ham6Mode && matchMode == 1) {
                                            stepCosts1[k] = labDistance(labAt0, reds1[k], greens1[k], blues1[k],
                                                    rewinding == 0, distCache);
                                        } else {
                                            stepCosts1[k] = colorDistance(modRed, modGreen, modBlue, reds1[k],
                                                    greens1[k], blues1[k], rewinding == 0, distScratch, distCache);
                                        }
                                    }
                                    for (int k = 0; k < 16; k++) {
                                        if (ham6Mode && matchMode == 1) {
                                            paletteCosts[k] = labDistance(labAt1, order[3 * k], order[3 * k + 1],
                                                    order[3 * k + 2], rewinding == 0, distCache);
                                        } else {
                                            paletteCosts[k] = colorDistance(holdRed, holdGreen, holdBlue, order[3 * k],
                                                    order[3 * k + 1], order[3 * k + 2], rewinding == 0, distScratch,
                                                    distCache);
                                        }
                                    }
                                    for (int k = 0; k < 161; k++) {
                                        if (ham6Mode && matchMode == 1) {
                                            stepCosts2[k] = stepCosts1[k % 23] + labDistance(labAt1, reds2[k],
                                                    greens2[k], blues2[k], rewinding == 0, distCache);
                                        } else {
                                            stepCosts2[k] = stepCosts1[k % 23] + colorDistance(holdRed, holdGreen,
                                                    holdBlue, reds2[k], greens2[k], blues2[k], rewinding == 0,
                                                    distScratch, distCache);
                                        }
                                    }
                                    // From 161 on, the x + 1 slot is entry k / 23 - 7, as in the
                                    // three-step branch.
                                    for (int k = 161; k < 529; k++) {
                                        stepCosts2[k] = stepCosts1[k % 23] + paletteCosts[k / 23 - 7];
                                    }
                                    // Groups of 529 hold red, green or blue at x + 2. Indices 1587
                                    // to 2115 take the nearest entry for x + 2.
                                    for (int k = 0; k < 529; k++) {
                                        if (ham6Mode && matchMode == 1) {
                                            costs[k] = stepCosts2[k % 529] + labDistance(labAt2, hold2Red,
                                                    greens2[k % 529], blues2[k % 529], rewinding == 0, distCache);
                                        } else {
                                            costs[k] = stepCosts2[k % 529] + colorDistance(hold2Red, hold2Green,
                                                    hold2Blue, hold2Red, greens2[k % 529], blues2[k % 529],
                                                    rewinding == 0, distScratch, distCache);
                                        }
                                    }
                                    for (int k = 529; k < 1058; k++) {
                                        if (ham6Mode && matchMode == 1) {
                                            costs[k] = stepCosts2[k % 529] + labDistance(labAt2, reds2[k % 529],
                                                    hold2Green, blues2[k % 529], rewinding == 0, distCache);
                                        } else {
                                            costs[k] = stepCosts2[k % 529] + colorDistance(hold2Red, hold2Green,
                                                    hold2Blue, reds2[k % 529], hold2Green, blues2[k % 529],
                                                    rewinding == 0, distScratch, distCache);
                                        }
                                    }
                                    for (int k = 1058; k < 1587; k++) {
                                        if (ham6Mode && matchMode == 1) {
                                            costs[k] = stepCosts2[k % 529] + labDistance(labAt2, reds2[k % 529],
                                                    greens2[k % 529], hold2Blue, rewinding == 0, distCache);
                                        } else {
                                            costs[k] = stepCosts2[k % 529] + colorDistance(hold2Red, hold2Green,
                                                    hold2Blue, reds2[k % 529], greens2[k % 529], hold2Blue,
                                                    rewinding == 0, distScratch, distCache);
                                        }
                                    }
                                    double paletteCost;
                                    if (ham6Mode && matchMode == 1) {
                                        paletteCost = labDistance(labAt2, next2PalRed, next2PalGreen, next2PalBlue,
                                                rewinding == 0, distCache);
                                    } else {
                                        paletteCost = colorDistance(hold2Red, hold2Green, hold2Blue, next2PalRed,
                                                next2PalGreen, next2PalBlue, rewinding == 0, distScratch, distCache);
                                    }
                                    for (int k = 1587; k < 2116; k++) {
                                        costs[k] = stepCosts2[k % 529] + paletteCost;
                                    }
                                }
                            }
                        } else {
                            // HAM8 masked layout: 67 x 4 prefixes and four groups of 268 for x + 2.
                            // Without exactPalette the look-ahead targets keep only their top six
                            // bits.
                            int nextRed;
                            int nextGreen;
                            int nextBlue;
                            if (x >= width - 1) {
                                nextRed = red;
                                nextGreen = green;
                                nextBlue = blue;
                            } else {
                                Color nextColor;
                                nextRed = (nextColor = new Color(source.getRGB(x + 1, y))).getRed();
                                nextGreen = nextColor.getGreen();
                                nextBlue = nextColor.getBlue();
                            }
                            int next2Red;
                            int next2Green;
                            int next2Blue;
                            if (x >= width - 2) {
                                next2Red = nextRed;
                                next2Green = nextGreen;
                                next2Blue = nextBlue;
                            } else {
                                Color nextColor;
                                next2Red = (nextColor = new Color(source.getRGB(x + 2, y))).getRed();
                                next2Green = nextColor.getGreen();
                                next2Blue = nextColor.getBlue();
                            }
                            int holdRed;
                            int holdGreen;
                            int holdBlue;
                            // With exactPalette the holds are raw colours. Otherwise only the top
                            // six bits of the next pixel are kept, and the low two come from the
                            // colour being modified.
                            if (exactPalette) {
                                holdRed = nextRed;
                                holdGreen = nextGreen;
                                holdBlue = nextBlue;
                            } else {
                                holdRed = nextRed & 0xfc;
                                holdGreen = nextGreen & 0xfc;
                                holdBlue = nextBlue & 0xfc;
                            }
                            // The nearest entry is searched with the raw x + 1 colour, not with
                            // the masked hold.
                            int nextIndex = nearestPaletteIndex(nextRed, nextGreen, nextBlue, order, rewinding == 0,
                                    distScratch, distCache);
                            int nextPalRed = order[3 * nextIndex];
                            int nextPalGreen = order[3 * nextIndex + 1];
                            int nextPalBlue = order[3 * nextIndex + 2];
                            int hold2Red;
                            int hold2Green;
                            int hold2Blue;
                            if (exactPalette) {
                                hold2Red = next2Red;
                                hold2Green = next2Green;
                                hold2Blue = next2Blue;
                            } else {
                                hold2Red = next2Red & 0xfc;
                                hold2Green = next2Green & 0xfc;
                                hold2Blue = next2Blue & 0xfc;
                            }
                            if (exactPalette) {
                                // Only slots 0 to 2 are rewritten per pixel. Slots 3 to 66 are
                                // scored with whatever colours are already in reds1, greens1 and
                                // blues1.
                                for (int k = 0; k < 67; k++) {
                                    int step = k % 67;
                                    if (step == 0) {
                                        reds1[k] = modRed;
                                        greens1[k] = prevGreen;
                                        blues1[k] = prevBlue;
                                    } else if (step == 1) {
                                        reds1[k] = prevRed;
                                        greens1[k] = modGreen;
                                        blues1[k] = prevBlue;
                                    } else if (step == 2) {
                                        reds1[k] = prevRed;
                                        greens1[k] = prevGreen;
                                        blues1[k] = modBlue;
                                    }
                                }
                                // 268 = 67 x 4. k % 67 is the slot at x and k / 67 is the x + 1
                                // option.
                                for (int k = 0; k < 268; k++) {
                                    int step = k / 67 % 4;
                                    int prior = k % 67;
                                    if (step == 0) {
                                        reds2[k] = holdRed;
                                        greens2[k] = greens1[prior];
                                        blues2[k] = blues1[prior];
                                    } else if (step == 1) {
                                        reds2[k] = reds1[prior];
                                        greens2[k] = holdGreen;
                                        blues2[k] = blues1[prior];
                                    } else if (step == 2) {
                                        reds2[k] = reds1[prior];
                                        greens2[k] = greens1[prior];
                                        blues2[k] = holdBlue;
                                    } else if (step == 3) {
                                        reds2[k] = nextPalRed;
                                        greens2[k] = nextPalGreen;
                                        blues2[k] = nextPalBlue;
                                    }
                                }
                                int next2Index = nearestPaletteIndex(next2Red, next2Green, next2Blue, order,
                                        rewinding == 0, distScratch, distCache);
                                int next2PalRed = order[3 * next2Index];
                                int next2PalGreen = order[3 * next2Index + 1];
                                int next2PalBlue = order[3 * next2Index + 2];
                                if (ham8Mode && matchMode == 1) {
                                    rgbToLab(red, green, blue, labAt0);
                                    rgbToLab(nextRed, nextGreen, nextBlue, labAt1);
                                    rgbToLab(next2Red, next2Green, next2Blue, labAt2);
                                }
                                for (int k = 0; k < 67; k++) {
                                    if (ham8Mode && matchMode == 1) {
                                        stepCosts1[k] = labDistance(labAt0, reds1[k], greens1[k], blues1[k],
                                                rewinding == 0, distCache);
                                    } else {
                                        stepCosts1[k] = colorDistance(red, green, blue, reds1[k], greens1[k],
                                                blues1[k], rewinding == 0, distScratch, distCache);
                                    }
                                }
                                for (int k = 0; k <= 0; k++) {
                                    if (ham8Mode && matchMode == 1) {
                                        paletteCosts[k] = labDistance(labAt1, nextPalRed, nextPalGreen, nextPalBlue,
                                                rewinding == 0, distCache);
                                    } else {
                                        paletteCosts[k] = colorDistance(nextRed, nextGreen, nextBlue, nextPalRed,
                                                nextPalGreen, nextPalBlue, rewinding == 0, distScratch, distCache);
                                    }
                                }
                                // The 201 = 3 x 67 channel-hold indices are scored by colour.
                                // Indices 201 to 267 add paletteCosts[0].
                                for (int k = 0; k < 201; k++) {
                                    if (ham8Mode && matchMode == 1) {
                                        stepCosts2[k] = stepCosts1[k % 67] + labDistance(labAt1, reds2[k], greens2[k],
                                                blues2[k], rewinding == 0, distCache);
                                    } else {
                                        stepCosts2[k] = stepCosts1[k % 67] + colorDistance(nextRed, nextGreen,
                                                nextBlue, reds2[k], greens2[k], blues2[k], rewinding == 0, distScratch,
                                                distCache);
                                    }
                                }
                                for (int k = 201; k < 268; k++) {
                                    stepCosts2[k] = stepCosts1[k % 67] + paletteCosts[0];
                                }
                                int lastGreenForRed = -1;
                                int lastBlueForRed = -1;
                                double redStepCost = 0.0;
                                // Red-hold group for x + 2. The cost is reused while green and
                                // blue repeat. Unlike the ham6Mode masked groups, there is no
                                // zero-cost shortcut for an exact match.
                                for (int k = 0; k < 268; k++) {
                                    int candRed = hold2Red;
                                    int candGreen = greens2[k % 268];
                                    int candBlue = blues2[k % 268];
                                    if (lastGreenForRed != candGreen || lastBlueForRed != candBlue) {
                                        lastGreenForRed = candGreen;
                                        lastBlueForRed = candBlue;
                                        if (ham8Mode && matchMode == 1) {
                                            redStepCost = labDistance(labAt2, candRed, candGreen, candBlue,
                                                    rewinding == 0, distCache);
                                        } else {
                                            redStepCost = colorDistance(next2Red, next2Green, next2Blue, candRed,
                                                    candGreen, candBlue, rewinding == 0, distScratch, distCache);
                                        }
                                    }
                                    costs[k] = stepCosts2[k % 268] + redStepCost;
                                }
                                int lastRedForGreen = -1;
                                int lastBlueForGreen = -1;
                                double greenStepCost = 0.0;
                                for (int k = 268; k < 536; k++) {
                                    int candRed = reds2[k % 268];
                                    int candGreen = hold2Green;
                                    int candBlue = blues2[k % 268];
                                    if (lastRedForGreen != candRed || lastBlueForGreen != candBlue) {
                                        lastRedForGreen = candRed;
                                        lastBlueForGreen = candBlue;
                                        if (ham8Mode && matchMode == 1) {
                                            greenStepCost = labDistance(labAt2, candRed, candGreen, candBlue,
                                                    rewinding == 0, distCache);
                                        } else {
                                            greenStepCost = colorDistance(next2Red, next2Green, next2Blue, candRed,
                                                    candGreen, candBlue, rewinding == 0, distScratch, distCache);
                                        }
                                    }
                                    costs[k] = stepCosts2[k % 268] + greenStepCost;
                                }
                                int lastRedForBlue = -1;
                                int lastGreenForBlue = -1;
                                double blueStepCost = 0.0;
                                for (int k = 536; k < 804; k++) {
                                    int candRed = reds2[k % 268];
                                    int candGreen = greens2[k % 268];
                                    int candBlue = hold2Blue;
                                    if (lastRedForBlue != candRed || lastGreenForBlue != candGreen) {
                                        lastRedForBlue = candRed;
                                        lastGreenForBlue = candGreen;
                                        if (ham8Mode && matchMode == 1) {
                                            blueStepCost = labDistance(labAt2, candRed, candGreen, candBlue,
                                                    rewinding == 0, distCache);
                                        } else {
                                            blueStepCost = colorDistance(next2Red, next2Green, next2Blue, candRed,
                                                    candGreen, candBlue, rewinding == 0, distScratch, distCache);
                                        }
                                    }
                                    costs[k] = stepCosts2[k % 268] + blueStepCost;
                                }
                                double paletteCost = colorDistance(next2Red, next2Green, next2Blue, next2PalRed,
                                        next2PalGreen, next2PalBlue, rewinding == 0, distScratch, distCache);
                                for (int k = 804; k < 1072; k++) {
                                    costs[k] = stepCosts2[k % 268] + paletteCost;
                                }
                            } else {
                                for (int k = 0; k < 67; k++) {
                                    int step = k % 67;
                                    if (step == 0) {
                                        reds1[k] = modRed;
                                        greens1[k] = prevGreen;
                                        blues1[k] = prevBlue;
                                    } else if (step == 1) {
                                        reds1[k] = prevRed;
                                        greens1[k] = modGreen;
                                        blues1[k] = prevBlue;
                                    } else if (step == 2) {
                                        reds1[k] = prevRed;
                                        greens1[k] = prevGreen;
                                        blues1[k] = modBlue;
                                    }
                                }
                                // In this branch a hold keeps the low two bits of the colour it
                                // modifies. A hold of 0x80 over a red of 0x43 gives 0x83.
                                for (int k = 0; k < 268; k++) {
                                    int step = k / 67 % 4;
                                    int prior = k % 67;
                                    if (step == 0) {
                                        reds2[k] = holdRed + (reds1[prior] & 3);
                                        greens2[k] = greens1[prior];
                                        blues2[k] = blues1[prior];
                                    } else if (step == 1) {
                                        reds2[k] = reds1[prior];
                                        greens2[k] = holdGreen + (greens1[prior] & 3);
                                        blues2[k] = blues1[prior];
                                    } else if (step == 2) {
                                        reds2[k] = reds1[prior];
                                        greens2[k] = greens1[prior];
                                        blues2[k] = holdBlue + (blues1[prior] & 3);
                                    } else if (step == 3) {
                                        reds2[k] = nextPalRed;
                                        greens2[k] = nextPalGreen;
                                        blues2[k] = nextPalBlue;
                                    }
                                }
                                int next2Index = nearestPaletteIndex(next2Red, next2Green, next2Blue, order,
                                        rewinding == 0, distScratch, distCache);
                                int next2PalRed = order[3 * next2Index];
                                int next2PalGreen = order[3 * next2Index + 1];
                                int next2PalBlue = order[3 * next2Index + 2];
                                if (ham8Mode && matchMode == 1) {
                                    rgbToLab(red, green, blue, labAt0);
                                    rgbToLab(nextRed, nextGreen, nextBlue, labAt1);
                                    rgbToLab(next2Red, next2Green, next2Blue, labAt2);
                                }
                                for (int k = 0; k < 67; k++) {
                                    if (ham8Mode && matchMode == 1) {
                                        stepCosts1[k] = labDistance(labAt0, reds1[k], greens1[k], blues1[k],
                                                rewinding == 0, distCache);
                                    } else {
                                        stepCosts1[k] = colorDistance(red, green, blue, reds1[k], greens1[k],
                                                blues1[k], rewinding == 0, distScratch, distCache);
                                    }
                                }
                                for (int k = 0; k <= 0; k++) {
                                    if (ham8Mode && matchMode == 1) {
                                        paletteCosts[k] = labDistance(labAt1, nextPalRed, nextPalGreen, nextPalBlue,
                                                rewinding == 0, distCache);
                                    } else {
                                        paletteCosts[k] = colorDistance(nextRed, nextGreen, nextBlue, nextPalRed,
                                                nextPalGreen, nextPalBlue, rewinding == 0, distScratch, distCache);
                                    }
                                }
                                for (int k = 0; k < 201; k++) {
                                    if (ham8Mode && matchMode == 1) {
                                        stepCosts2[k] = stepCosts1[k % 67] + labDistance(labAt1, reds2[k], greens2[k],
                                                blues2[k], rewinding == 0, distCache);
                                    } else {
                                        stepCosts2[k] = stepCosts1[k % 67] + colorDistance(nextRed, nextGreen,
                                                nextBlue, reds2[k], greens2[k], blues2[k], rewinding == 0, distScratch,
                                                distCache);
                                    }
                                }
                                for (int k = 201; k < 268; k++) {
                                    stepCosts2[k] = stepCosts1[k % 67] + paletteCosts[0];
                                }
                                // The x + 2 hold merges its bits the same way, using the low bits
                                // of the two-step colour.
                                for (int k = 0; k < 268; k++) {
                                    if (ham8Mode && matchMode == 1) {
                                        costs[k] = stepCosts2[k] + labDistance(labAt2, hold2Red + (reds2[k] & 3),
                                                greens2[k], blues2[k], rewinding == 0, distCache);
                                    } else {
                                        costs[k] = stepCosts2[k] + colorDistance(next2Red, next2Green, next2Blue,
                                                hold2Red + (reds2[k] & 3), greens2[k], blues2[k], rewinding == 0,
                                                distScratch, distCache);
                                    }
                                }
                                for (int k = 268; k < 536; k++) {
                                    if (ham8Mode && matchMode == 1) {
                                        costs[k] = stepCosts2[k % 268] + labDistance(labAt2, reds2[k % 268],
                                                hold2Green + (greens2[k % 268] & 3), blues2[k % 268], rewinding == 0,
                                                distCache);
                                    } else {
                                        costs[k] = stepCosts2[k % 268] + colorDistance(next2Red, next2Green,
                                                next2Blue, reds2[k % 268], hold2Green + (greens2[k % 268] & 3),
                                                blues2[k % 268], rewinding == 0, distScratch, distCache);
                                    }
                                }
                                for (int k = 536; k < 804; k++) {
                                    if (ham8Mode && matchMode == 1) {
                                        costs[k] = stepCosts2[k % 268] + labDistance(labAt2, reds2[k % 268],
                                                greens2[k % 268], hold2Blue + (blues2[k % 268] & 3), rewinding == 0,
                                                distCache);
                                    } else {
                                        costs[k] = stepCosts2[k % 268] + colorDistance(next2Red, next2Green,
                                                next2Blue, reds2[k % 268], greens2[k % 268],
                                                hold2Blue + (blues2[k % 268] & 3), rewinding == 0, distScratch,
                                                distCache);
                                    }
                                }
                                double paletteCost = colorDistance(next2Red, next2Green, next2Blue, next2PalRed,
                                        next2PalGreen, next2PalBlue, rewinding == 0, distScratch, distCache);
                                for (int k = 804; k < 1072; k++) {
                                    costs[k] = stepCosts2[k % 268] + paletteCost;
                                }
                            }
                        }
                    } else {
                        // Two-step HAM8 layout: 67 choices at x by 67 at x + 1 (4489 prefixes),
                        // times four x + 2 options, 17956 in all. Here x + 1 may pick any of the
                        // 64 palette entries, not only the nearest.
                        int nextRed;
                        int nextGreen;
                        int nextBlue;
                        if (x >= width - 1) {
                            nextRed = red;
                            nextGreen = green;
                            nextBlue = blue;
                        } else {
                            Color nextColor;
                            nextRed = (nextColor = new Color(source.getRGB(x + 1, y))).getRed();
                            nextGreen = nextColor.getGreen();
                            nextBlue = nextColor.getBlue();
                        }
                        int next2Red;
                        int next2Green;
                        int next2Blue;
                        if (x >= width - 2) {
                            next2Red = nextRed;
                            next2Green = nextGreen;
                            next2Blue = nextBlue;
                        } else {
                            Color nextColor;
                            next2Red = (nextColor = new Color(source.getRGB(x + 2, y))).getRed();
                            next2Green = nextColor.getGreen();
                            next2Blue = nextColor.getBlue();
                        }
                        if (ham8Mode) {
                            int holdRed;
                            int holdGreen;
                            int holdBlue;
                            if (exactPalette) {
                                holdRed = nextRed;
                                holdGreen = nextGreen;
                                holdBlue = nextBlue;
                            } else {
                                holdRed = nextRed & 0xfc;
                                holdGreen = nextGreen & 0xfc;
                                holdBlue = nextBlue & 0xfc;
                            }
                            int hold2Red;
                            int hold2Green;
                            int hold2Blue;
                            if (exactPalette) {
                                hold2Red = next2Red;
                                hold2Green = next2Green;
                                hold2Blue = next2Blue;
                            } else {
                                hold2Red = next2Red & 0xfc;
                                hold2Green = next2Green & 0xfc;
                                hold2Blue = next2Blue & 0xfc;
                            }
                            // With exactPalette the holds are raw colours. The x + 1 table fills
                            // only hold slots 0 to 2. Slots 3 to 66 at x + 1 are scored through
                            // paletteCosts instead of table colours.
                            if (exactPalette) {
                                for (int k = 0; k < 67; k++) {
                                    int step = k % 67;
                                    if (step == 0) {
                                        reds1[k] = modRed;
                                        greens1[k] = prevGreen;
                                        blues1[k] = prevBlue;
                                    } else if (step == 1) {
                                        reds1[k] = prevRed;
                                        greens1[k] = modGreen;
                                        blues1[k] = prevBlue;
                                    } else if (step == 2) {
                                        reds1[k] = prevRed;
                                        greens1[k] = prevGreen;
                                        blues1[k] = modBlue;
                                    }
                                }
                                for (int k = 0; k < 4489; k++) {
                                    int step = k / 67 % 67;
                                    int prior = k % 67;
                                    if (step == 0) {
                                        reds2[k] = holdRed;
                                        greens2[k] = greens1[prior];
                                        blues2[k] = blues1[prior];
                                    } else if (step == 1) {
                                        reds2[k] = reds1[prior];
                                        greens2[k] = holdGreen;
                                        blues2[k] = blues1[prior];
                                    } else if (step == 2) {
                                        reds2[k] = reds1[prior];
                                        greens2[k] = greens1[prior];
                                        blues2[k] = holdBlue;
                                    }
                                }
                                int next2Index = nearestPaletteIndex(next2Red, next2Green, next2Blue, order,
                                        rewinding == 0, distScratch, distCache);
                                int next2PalRed = order[3 * next2Index];
                                int next2PalGreen = order[3 * next2Index + 1];
                                int next2PalBlue = order[3 * next2Index + 2];
                                if (ham8Mode && matchMode == 1) {
                                    rgbToLab(red, green, blue, labAt0);
                                    rgbToLab(nextRed, nextGreen, nextBlue, labAt1);
                                    rgbToLab(next2Red, next2Green, next2Blue, labAt2);
                                }
                                for (int k = 0; k < 67; k++) {
                                    if (ham8Mode && matchMode == 1) {
                                        stepCosts1[k] = labDistance(labAt0, reds1[k], greens1[k], blues1[k],
                                                rewinding == 0, distCache);
                                    } else {
                                        stepCosts1[k] = colorDistance(red, green, blue, reds1[k], greens1[k],
                                                blues1[k], rewinding == 0, distScratch, distCache);
                                    }
                                }
                                for (int k = 0; k < 64; k++) {
                                    if (ham8Mode && matchMode == 1) {
                                        paletteCosts[k] = labDistance(labAt1, order[3 * k], order[3 * k + 1],
                                                order[3 * k + 2], rewinding == 0, distCache);
                                    } else {
                                        paletteCosts[k] = colorDistance(nextRed, nextGreen, nextBlue, order[3 * k],
                                                order[3 * k + 1], order[3 * k + 2], rewinding == 0, distScratch,
                                                distCache);
                                    }
                                }
                                for (int k = 0; k < 201; k++) {
                                    if (ham8Mode && matchMode == 1) {
                                        stepCosts2[k] = stepCosts1[k % 67] + labDistance(labAt1, reds2[k], greens2[k],
                                                blues2[k], rewinding == 0, distCache);
                                    } else {
                                        stepCosts2[k] = stepCosts1[k % 67] + colorDistance(nextRed, nextGreen,
                                                nextBlue, reds2[k], greens2[k], blues2[k], rewinding == 0, distScratch,
                                                distCache);
                                    }
                                }
                                // From 3 up, the x + 1 slot k / 67 is entry k / 67 - 3. So k = 300
                                // has slot 4 and adds paletteCosts[1].
                                for (int k = 201; k < 4489; k++) {
                                    stepCosts2[k] = stepCosts1[k % 67] + paletteCosts[k / 67 - 3];
                                }
                                // Four groups of 4489: hold red, green or blue at x + 2, then
                                // indices 13467 to 17955 take the nearest entry for x + 2.
                                for (int k = 0; k < 4489; k++) {
                                    if (ham8Mode && matchMode == 1) {
                                        costs[k] = stepCosts2[k] + labDistance(labAt2, hold2Red, greens2[k],
                                                blues2[k], rewinding == 0, distCache);
                                    } else {
                                        costs[k] = stepCosts2[k] + colorDistance(next2Red, next2Green, next2Blue,
                                                hold2Red, greens2[k], blues2[k], rewinding == 0, distScratch,
                                                distCache);
                                    }
                                }
                                for (int k = 4489; k < 8978; k++) {
                                    if (ham8Mode && matchMode == 1) {
                                        costs[k] = stepCosts2[k % 4489] + labDistance(labAt2, reds2[k % 4489],
                                                hold2Green, blues2[k % 4489], rewinding == 0, distCache);
                                    } else {
                                        costs[k] = stepCosts2[k % 4489] + colorDistance(next2Red, next2Green,
                                                next2Blue, reds2[k % 4489], hold2Green, blues2[k % 4489],
                                                rewinding == 0, distScratch, distCache);
                                    }
                                }
                                for (int k = 8978; k < 13467; k++) {
                                    if (ham8Mode && matchMode == 1) {
                                        costs[k] = stepCosts2[k % 4489] + labDistance(labAt2, reds2[k % 4489],
                                                greens2[k % 4489], hold2Blue, rewinding == 0, distCache);
                                    } else {
                                        costs[k] = stepCosts2[k % 4489] + colorDistance(next2Red, next2Green,
                                                next2Blue, reds2[k % 4489], greens2[k % 4489], hold2Blue,
                                                rewinding == 0, distScratch, distCache);
                                    }
                                }
                                double paletteCost = colorDistance(next2Red, next2Green, next2Blue, next2PalRed,
                                        next2PalGreen, next2PalBlue, rewinding == 0, distScratch, distCache);
                                for (int k = 13467; k < 17956; k++) {
                                    costs[k] = stepCosts2[k % 4489] + paletteCost;
                                }
                            } else {
                                for (int k = 0; k < 67; k++) {
                                    int step = k % 67;
                                    if (step == 0) {
                                        reds1[k] = modRed;
                                        greens1[k] = prevGreen;
                                        blues1[k] = prevBlue;
                                    } else if (step == 1) {
                                        reds1[k] = prevRed;
                                        greens1[k] = modGreen;
                                        blues1[k] = prevBlue;
                                    } else if (step == 2) {
                                        reds1[k] = prevRed;
                                        greens1[k] = prevGreen;
                                        blues1[k] = modBlue;
                                    }
                                }
                                for (int k = 0; k < 4489; k++) {
                                    int step = k / 67 % 67;
                                    int prior = k % 67;
                                    if (step == 0) {
                                        reds2[k] = holdRed + (reds1[prior] & 3);
                                        greens2[k] = greens1[prior];
                                        blues2[k] = blues1[prior];
                                    } else if (step == 1) {
                                        reds2[k] = reds1[prior];
                                        greens2[k] = holdGreen + (greens1[prior] & 3);
                                        blues2[k] = blues1[prior];
                                    } else if (step == 2) {
                                        reds2[k] = reds1[prior];
                                        greens2[k] = greens1[prior];
                                        blues2[k] = holdBlue + (blues1[prior] & 3);
                                    }
                                }
                                int next2Index = nearestPaletteIndex(next2Red, next2Green, next2Blue, order,
                                        rewinding == 0, distScratch, distCache);
                                int next2PalRed = order[3 * next2Index];
                                int next2PalGreen = order[3 * next2Index + 1];
                                int next2PalBlue = order[3 * next2Index + 2];
                                if (ham8Mode && matchMode == 1) {
                                    rgbToLab(red, green, blue, labAt0);
                                    rgbToLab(nextRed, nextGreen, nextBlue, labAt1);
                                    rgbToLab(next2Red, next2Green, next2Blue, labAt2);
                                }
                                for (int k = 0; k < 67; k++) {
                                    if (ham8Mode && matchMode == 1) {
                                        stepCosts1[k] = labDistance(labAt0, reds1[k], greens1[k], blues1[k],
                                                rewinding == 0, distCache);
                                    } else {
                                        stepCosts1[k] = colorDistance(red, green, blue, reds1[k], greens1[k],
                                                blues1[k], rewinding == 0, distScratch, distCache);
                                    }
                                }
                                for (int k = 0; k < 64; k++) {
                                    if (ham8Mode && matchMode == 1) {
                                        paletteCosts[k] = labDistance(labAt1, order[3 * k], order[3 * k + 1],
                                                order[3 * k + 2], rewinding == 0, distCache);
                                    } else {
                                        paletteCosts[k] = colorDistance(nextRed, nextGreen, nextBlue, order[3 * k],
                                                order[3 * k + 1], order[3 * k + 2], rewinding == 0, distScratch,
                                                distCache);
                                    }
                                }
                                for (int k = 0; k < 201; k++) {
                                    if (ham8Mode && matchMode == 1) {
                                        stepCosts2[k] = stepCosts1[k % 67] + labDistance(labAt1, reds2[k], greens2[k],
                                                blues2[k], rewinding == 0, distCache);
                                    } else {
                                        stepCosts2[k] = stepCosts1[k % 67] + colorDistance(nextRed, nextGreen,
                                                nextBlue, reds2[k], greens2[k], blues2[k], rewinding == 0, distScratch,
                                                distCache);
                                    }
                                }
                                for (int k = 201; k < 4489; k++) {
                                    stepCosts2[k] = stepCosts1[k % 67] + paletteCosts[k / 67 - 3];
                                }
                                for (int k = 0; k < 4489; k++) {
                                    if (ham8Mode && matchMode == 1) {
                                        costs[k] = stepCosts2[k] + labDistance(labAt2, hold2Red + (reds2[k] & 3),
                                                greens2[k], blues2[k], rewinding == 0, distCache);
                                    } else {
                                        costs[k] = stepCosts2[k] + colorDistance(next2Red, next2Green, next2Blue,
                                                hold2Red + (reds2[k] & 3), greens2[k], blues2[k], rewinding == 0,
                                                distScratch, distCache);
                                    }
                                }
                                for (int k = 4489; k < 8978; k++) {
                                    if (ham8Mode && matchMode == 1) {
                                        costs[k] = stepCosts2[k % 4489] + labDistance(labAt2, reds2[k % 4489],
                                                hold2Green + (greens2[k % 4489] & 3), blues2[k % 4489],
                                                rewinding == 0, distCache);
                                    } else {
                                        costs[k] = stepCosts2[k % 4489] + colorDistance(next2Red, next2Green,
                                                next2Blue, reds2[k % 4489], hold2Green + (greens2[k % 4489] & 3),
                                                blues2[k % 4489], rewinding == 0, distScratch, distCache);
                                    }
                                }
                                for (int k = 8978; k < 13467; k++) {
                                    if (ham8Mode && matchMode == 1) {
                                        costs[k] = stepCosts2[k % 4489] + labDistance(labAt2, reds2[k % 4489],
                                                greens2[k % 4489], hold2Blue + (blues2[k % 4489] & 3),
                                                rewinding == 0, distCache);
                                    } else {
                                        costs[k] = stepCosts2[k % 4489] + colorDistance(next2Red, next2Green,
                                                next2Blue, reds2[k % 4489], greens2[k % 4489],
                                                hold2Blue + (blues2[k % 4489] & 3), rewinding == 0, distScratch,
                                                distCache);
                                    }
                                }
                                double paletteCost = colorDistance(next2Red, next2Green, next2Blue, next2PalRed,
                                        next2PalGreen, next2PalBlue, rewinding == 0, distScratch, distCache);
                                for (int k = 13467; k < 17956; k++) {
                                    costs[k] = stepCosts2[k % 4489] + paletteCost;
                                }
                            }
                        }
                    }
                    // The first pixel of a row cannot modify a previous pixel
                    if (x == 0) {
                        // At x = 0, prev is black, so options that keep channels of prev at x are
                        // blocked. In the blended ham8Mode layout, slots 0 to 2 at x are blocked.
                        // In blended or three-step ham6Mode, slots 0 to 6 are blocked. In other
                        // layouts only multiples of 4 below 48 survive; everything from 48 up is
                        // blocked.
                        if (!ham6Mode || !blended && !doubleRowPattern) {
                            if (!ham8Mode || !blended) {
                                for (int c = 1; c < costs.length; c++) {
                                    if (c % 4 != 0 && c < 48 || c >= 48) {
                                        costs[c] = 9.99999999E08;
                                    }
                                }
                            } else {
                                for (int c = 0; c < costs.length; c++) {
                                    if (c % 67 < 3) {
                                        costs[c] = 9.99999999E08;
                                    }
                                }
                            }
                        } else {
                            for (int c = 0; c < costs.length; c++) {
                                if (c % 23 < 7) {
                                    costs[c] = 9.99999999E08;
                                }
                            }
                        }
                    }
                    int best = 0;
                    int nudged = 0;
                    int paletteChanged = 0;
                    // candidateLimit applies with matchLuma, with masked ham6Mode, or with
                    // ham6Mode or ham8Mode plus blended or doubleRowPattern. Otherwise only
                    // indices 0 to 3 are searched: the four choices at x with no look-ahead.
                    int searchLimit = matchLuma || ham6Mode && masked
                            || (ham6Mode || ham8Mode) && (blended || doubleRowPattern)
                                    ? candidateLimit
                                    : 4;
                    // Strict < keeps the lowest index on ties. With strictMatch and a look-ahead,
                    // an index below 48 wins only if c % 4 is 0 or 3 and c is at most 3 or at
                    // least 12, so c = 7 is skipped and c = 15 allowed. Without look-ahead, only c
                    // % 4 of 0 or 3 may win.
                    for (int c = 0; c < searchLimit; c++) {
                        if (costs[c] < costs[best]) {
                            if (strictMatch && (matchLuma || flatRun != 0) && (c >= 48
                                    || c < 48 && c % 4 != 1 && c % 4 != 2 && (c <= 3 || c >= 12))) {
                                best = c;
                            } else if (strictMatch && !matchLuma && flatRun == 0 && c % 4 != 1 && c % 4 != 2) {
                                best = c;
                            } else if (!strictMatch) {
                                best = c;
                            }
                        }
                    }
                    int baseRed;
                    int baseGreen;
                    int baseBlue;
                    // Reference colour for the rewind checks: the targets themselves, or their top
                    // six bits in HAM8 without exactPalette.
                    if (!ham8Mode || exactPalette) {
                        baseRed = modRed;
                        baseGreen = modGreen;
                        baseBlue = modBlue;
                    } else {
                        baseRed = modRed & 0xfc;
                        baseGreen = modGreen & 0xfc;
                        baseBlue = modBlue & 0xfc;
                    }
                    // The raw winning index, kept for the reason-2 test after best has been
                    // decoded.
                    int chosen = best;
                    // Blended and three-step layouts decode here. Every group size is a multiple
                    // of 23 in ham6Mode or of 67 in ham8Mode, so best % 23 or best % 67 is the
                    // slot at x. In ham6Mode, best = 1000 gives 1000 % 23 = 11, which is palette
                    // entry 4.
                    if ((ham6Mode || ham8Mode) && (blended || doubleRowPattern || masked)
                            && flatRun == 0) {
                        if (!ham6Mode || !blended && !doubleRowPattern) {
                            if (ham8Mode & (blended || doubleRowPattern)) {
                                int step = best % 67;
                                if (step == 0) {
                                    best = 1;
                                } else if (step == 1) {
                                    best = 2;
                                } else if (step == 2) {
                                    best = 3;
                                } else if (step >= 3) {
                                    int p = step - 3;
                                    palRed = order[3 * p];
                                    palGreen = order[3 * p + 1];
                                    palBlue = order[3 * p + 2];
                                    // paletteChanged marks a palette entry other than the nearest
                                    // pick; debugImages[0] shows it in dark grey.
                                    if (index != p) {
                                        paletteChanged = 1;
                                    }
                                    index = p;
                                    best = 0;
                                }
                            }
                        } else {
                            // ham6Mode slots 3 to 6 become a red or blue change. modRed or modBlue
                            // is replaced by the ±17 target, and nudged is set for the debug
                            // marker.
                            int step = best % 23;
                            if (step == 0) {
                                best = 1;
                            } else if (step == 1) {
                                best = 2;
                            } else if (step == 2) {
                                best = 3;
                            } else if (step == 3) {
                                best = 1;
                                modRed = redDown;
                                nudged = 1;
                            } else if (step == 4) {
                                best = 3;
                                modBlue = blueDown;
                                nudged = 1;
                            } else if (step == 5) {
                                best = 1;
                                modRed = redUp;
                                nudged = 1;
                            } else if (step == 6) {
                                best = 3;
                                modBlue = blueUp;
                                nudged = 1;
                            } else if (step >= 7) {
                                int p = step - 7;
                                palRed = order[3 * p];
                                palGreen = order[3 * p + 1];
                                palBlue = order[3 * p + 2];
                                if (index != p) {
                                    paletteChanged = 1;
                                }
                                index = p;
                                best = 0;
                            }
                        }
                    } else {
                        // One-step and four-choice layouts: indices 4 to 47 keep only the choice
                        // at x, best % 4. Before that, indices 16 to 31 raise every target by 17
                        // and 32 to 47 lower it by 17, unless the target is within 17 of the range
                        // end.
                        if (best > 3 && best < 48) {
                            if (best >= 16 && best <= 31) {
                                modRed = modRed > 238 ? modRed : modRed + 17;
                                modGreen = modGreen > 238 ? modGreen : modGreen + 17;
                                modBlue = modBlue > 238 ? modBlue : modBlue + 17;
                            }
                            if (best >= 32) {
                                modRed = modRed < 17 ? modRed : modRed - 17;
                                modGreen = modGreen < 17 ? modGreen : modGreen - 17;
                                modBlue = modBlue < 17 ? modBlue : modBlue - 17;
                            }
                            best %= 4;
                        }
                        if (best >= 48) {
                            best -= 48;
                            // best - 48 is 3p + h, so p = (best - best % 3) / 3. Index 64 gives
                            // 16, so p = 5.
                            int p = (best - best % 3) / 3;
                            palRed = order[3 * p];
                            palGreen = order[3 * p + 1];
                            palBlue = order[3 * p + 2];
                            if (index != p) {
                                paletteChanged = 1;
                            }
                            index = p;
                            best = 0;
                        }
                    }
                    // Fixed channel order patterns
                    if (ham6Mode && patternOrder != 0) {
                        if (patternOrder != 3) {
                            if (y % 2 == 0 || patternOrder == 1) {
                                switch (x % 4) {
                                    case 0:
                                        best = 1;
                                        break;
                                    case 1:
                                        best = 2;
                                        break;
                                    case 2:
                                        best = 3;
                                        break;
                                    case 3:
                                        best = 2;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                switch (x % 4) {
                                    case 0:
                                        best = 3;
                                        break;
                                    case 1:
                                        best = 2;
                                        break;
                                    case 2:
                                        best = 1;
                                        break;
                                    case 3:
                                        best = 2;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            switch (y % 3) {
                                case 0:
                                    best = 1;
                                    break;
                                case 1:
                                    best = 2;
                                    break;
                                case 2:
                                    best = 3;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Detect runs that should be redone and step back over them
                    if ((ham6Mode || exactPalette) && x > 0) {
                        int outRed = 0;
                        int outGreen = 0;
                        int outBlue = 0;
                        if (ham6Mode || exactPalette) {
                            if (best == 0) {
                                outRed = palRed;
                                outGreen = palGreen;
                                outBlue = palBlue;
                            } else if (best == 1) {
                                outRed = modRed;
                                outGreen = prevGreen;
                                outBlue = prevBlue;
                            } else if (best == 2) {
                                outRed = prevRed;
                                outGreen = modGreen;
                                outBlue = prevBlue;
                            } else if (best == 3) {
                                outRed = prevRed;
                                outGreen = prevGreen;
                                outBlue = modBlue;
                            }
                        } else if (ham8Mode) {
                            if (best == 0) {
                                outRed = palRed & 0xfc;
                                outGreen = palGreen & 0xfc;
                                outBlue = palBlue & 0xfc;
                            } else if (best == 1) {
                                outRed = modRed & 0xfc;
                                outGreen = prevGreen & 0xfc;
                                outBlue = prevBlue & 0xfc;
                            } else if (best == 2) {
                                outRed = prevRed & 0xfc;
                                outGreen = modGreen & 0xfc;
                                outBlue = prevBlue & 0xfc;
                            } else if (best == 3) {
                                outRed = prevRed & 0xfc;
                                outGreen = prevGreen & 0xfc;
                                outBlue = modBlue & 0xfc;
                            }
                        }
                        Color leftColor;
                        // Source colour at x - 1, after diffusion. A prev channel that differs
                        // from it has already drifted from its own target.
                        int leftRed = (leftColor = new Color(source.getRGB(x <= 0 ? x : x - 1, y))).getRed();
                        int leftGreen = leftColor.getGreen();
                        int leftBlue = leftColor.getBlue();
                        int conflict = 0;
                        // A conflict is the same channel as the last pixel changing again while
                        // another output channel misses its target, and that channel had already
                        // drifted in prev. For best 1, green counts when outGreen differs from
                        // baseGreen and prevGreen differs from leftGreen.
                        if (best == lastChannel) {
                            if (best == 1 && (outGreen != baseGreen && prevGreen != leftGreen
                                    || outBlue != baseBlue && prevBlue != leftBlue)) {
                                conflict = 1;
                            }
                            if (best == 3 && (outGreen != baseGreen && prevGreen != leftGreen
                                    || outRed != baseRed && prevRed != leftRed)) {
                                conflict = 1;
                            }
                            if (best == 2 && (outRed != baseRed && prevRed != leftRed
                                    || outBlue != baseBlue && prevBlue != leftBlue)) {
                                conflict = 1;
                            }
                        }
                        // Reason 1 opens a range when this whole test fails. That needs matchMode
                        // 1, endRow of at least 2, no rewind in progress, no pattern and not the
                        // last column. The output must also equal the previous pixel while missing
                        // its target. The range starts at x.
                        if (x == width - 1 || matchMode != 1 || endRow < 2 || rewinding != 0 || patternOrder != 0
                                || outRed != prevRed || outGreen != prevGreen || outBlue != prevBlue
                                || outRed == baseRed && outGreen == baseGreen && outBlue == baseBlue) {
                            // Reason 2, blended HAM6 layout only: both the step at x and the
                            // step at x + 1 of the winning index were palette entries (slot 7 or
                            // above), and x + 2 took the nearest palette colour (group 3). The
                            // range starts at x + 1.
                            if (x == width - 1 || matchMode != 1 || endRow < 2 || rewinding != 0
                                    || patternOrder != 0 || !ham6Mode || !blended || flatRun != 0
                                    || chosen % 23 < 7 || chosen / 23 % 23 < 7 || chosen / 529 % 4 != 3) {
                                // Reason 2 again, needing endRow of at least 3: the output would
                                // be non-zero red with zero green and blue while the green and
                                // blue targets are both non-zero. The range starts at x + 1.
                                if (x == width - 1 || matchMode != 1 || endRow < 3 || rewinding != 0
                                        || patternOrder != 0 || !ham6Mode || !blended || flatRun != 0
                                        || outRed == 0 || outGreen != 0 || outBlue != 0 || modGreen == 0
                                        || modBlue == 0) {
                                    // Reason 3 applies with exactPalette only. It is a conflict
                                    // from x = 2 on where, by changedChannel, neither the change
                                    // from source to output nor the change from the left source to
                                    // prev lies mainly in the repeated channel. The range starts
                                    // at x.
                                    if (!exactPalette || conflict == 0 || x <= 1 || x == width - 1 || matchMode != 1
                                            || endRow < 2 || rewinding != 0 || patternOrder != 0
                                            || best != lastChannel
                                            || changedChannel(outRed, outGreen, outBlue, red, green, blue) == best
                                            || changedChannel(prevRed, prevGreen, prevBlue, leftRed, leftGreen,
                                                    leftBlue) == best) {
                                        // No reason fired, so any pending range closes here: this
                                        // pixel is skipped and x jumps back. For a range opened at
                                        // 10 and closed at 13, pixels 9 to 12 are redone with
                                        // rewinding set, the state clears at 12, and 13 is scored
                                        // again. Reason 2 with a palette output missing both its
                                        // red and green targets ends at x + 1 instead.
                                        if (rewinding == 0 && rewindStart != -1) {
                                            if (rewindReason != 2 || best != 0 || outRed == baseRed
                                                    || outGreen == baseGreen) {
                                                rewindEnd = x;
                                            } else {
                                                rewindEnd = x + 1;
                                            }
                                            rewinding = 1;
                                            x = rewindStart - 2;
                                            skipWrite = 1;
                                        }
                                    } else {
                                        if (rewindStart == -1) {
                                            rewindStart = x;
                                        }
                                        rewindReason = 3;
                                    }
                                } else {
                                    if (rewindStart == -1) {
                                        rewindStart = x + 1;
                                    }
                                    rewindReason = 2;
                                }
                            } else {
                                if (rewindStart == -1) {
                                    rewindStart = x + 1;
                                }
                                rewindReason = 2;
                            }
                        } else {
                            if (rewindStart == -1) {
                                rewindStart = x;
                            }
                            rewindReason = 1;
                        }
                        // Clears the range at its last pixel. Every opening test fails at the last
                        // column, so a pending range always closes by then and never carries into
                        // the next row.
                        if (x == rewindEnd - 1) {
                            rewindStart = -1;
                            rewindEnd = -1;
                            rewinding = 0;
                        }
                    }
                    // Each code is either a palette index or a tagged channel value. In HAM6,
                    // the tag is 0x10 blue, 0x20 red or 0x30 green over the low four bits of the
                    // target. In HAM8, it is 0x40 blue, 0x80 red or 0xC0 green over the top six
                    // bits. Palette indices stay below the lowest tag (16 entries below 0x10, 64
                    // below 0x40), so the two kinds never overlap. In neither mode, channel changes
                    // write no code.
                    if (skipWrite == 0) {
                        // Nothing is written for the pixel that closed a range; it is recomputed
                        // after the jump.
                        if (best == 0) {
                            rgb = new Color(palRed, palGreen, palBlue).getRGB();
                            if (paletteChanged != 0) {
                                debugImages[0].setRGB(x, y, new Color(68, 68, 68).getRGB());
                            } else {
                                debugImages[0].setRGB(x, y, Color.BLACK.getRGB());
                            }
                            if (ham6Mode || ham8Mode) {
                                // Palette picks write their index in ham6Mode and ham8Mode.
                                // ham10Mode writes no code for any choice, so codes keeps its old
                                // value there.
                                codes[x][y] = index;
                            }
                            // Distance to the source, computed with isSimpleDist true whatever the
                            // rewind state and truncated to int. maxError follows the largest
                            // value.
                            errorMap[x][y] = (int) colorDistance(red, green, blue, palRed, palGreen, palBlue, true,
                                    distScratch, distCache);
                            if (errorMap[x][y] > maxError) {
                                maxError = errorMap[x][y];
                            }
                            lastChannel = 0;
                        } else if (best == 1) {
                            rgb = new Color(modRed, prevGreen, prevBlue).getRGB();
                            if (nudged != 0) {
                                debugImages[0].setRGB(x, y, new Color(255, 119, 119).getRGB());
                            } else {
                                debugImages[0].setRGB(x, y, Color.RED.getRGB());
                            }
                            if (!ham6Mode) {
                                if (ham8Mode) {
                                    // ham8Mode red code: the top six bits plus the tag. 0x9D >>> 2
                                    // = 0x27, and 0x27 | 0x80 = 0xA7.
                                    codes[x][y] = modRed >>> 2 | 0x80;
                                }
                            } else {
                                // ham6Mode red code: the low nibble plus the tag, so a snapped
                                // 0xBB gives 0x2B. A snapped value repeats its nibble, so the low
                                // nibble identifies the level.
                                codes[x][y] = modRed & 0xf | 0x20;
                            }
                            errorMap[x][y] = (int) colorDistance(red, green, blue, modRed, prevGreen, prevBlue, true,
                                    distScratch, distCache);
                            if (errorMap[x][y] > maxError) {
                                maxError = errorMap[x][y];
                            }
                            lastChannel = 1;
                        } else if (best == 2) {
                            rgb = new Color(prevRed, modGreen, prevBlue).getRGB();
                            debugImages[0].setRGB(x, y, Color.GREEN.getRGB());
                            if (!ham6Mode) {
                                if (ham8Mode) {
                                    // ham8Mode green code: 0x60 gives 0x18 | 0xC0 = 0xD8.
                                    codes[x][y] = modGreen >>> 2 | 0xc0;
                                }
                            } else {
                                codes[x][y] = modGreen & 0xf | 0x30;
                            }
                            errorMap[x][y] = (int) colorDistance(red, green, blue, prevRed, modGreen, prevBlue, true,
                                    distScratch, distCache);
                            if (errorMap[x][y] > maxError) {
                                maxError = errorMap[x][y];
                            }
                            lastChannel = 2;
                        } else if (best == 3) {
                            rgb = new Color(prevRed, prevGreen, modBlue).getRGB();
                            if (nudged != 0) {
                                debugImages[0].setRGB(x, y, new Color(119, 119, 255).getRGB());
                            } else {
                                debugImages[0].setRGB(x, y, Color.BLUE.getRGB());
                            }
                            if (!ham6Mode) {
                                if (ham8Mode) {
                                    codes[x][y] = modBlue >>> 2 | 0x40;
                                }
                            } else {
                                // ham6Mode blue code: a snapped 0x33 gives 0x13.
                                codes[x][y] = modBlue & 0xf | 0x10;
                            }
                            errorMap[x][y] = (int) colorDistance(red, green, blue, prevRed, prevGreen, modBlue, true,
                                    distScratch, distCache);
                            if (errorMap[x][y] > maxError) {
                                maxError = errorMap[x][y];
                            }
                            lastChannel = 3;
                        }
                    }
                } else {
                    // Outside the three HAM modes, the output is the palette pick;
                    // errorMap, maxError and debugImages are not updated in this path.
                    rgb = new Color(palRed, palGreen, palBlue).getRGB();
                    // Outside the ham modes, the code is always the final palette index.
                    codes[x][y] = index;
                }
                // frames[0] is written here so that the next pixel's read of prev sees this
                // choice.
                if (skipWrite == 0) {
                    frames[0].setRGB(x, y, rgb);
                }
                skipWrite = 0;
            }
            // Increased once after each finished row, however many rewinds the row had.
            rowsDone[threadIndex]++;
        }
        // Written once, after the last row. It is 0 if no ham pixel was written.
        maxErrors[threadIndex] = maxError;
        // Only exactPalette passes (ham8Mode, matchMode 1 and endRow 2) post-process the output.
        if (!exactPalette) {
            return;
        }
        // Clears the low two bits of every channel in this instance's rows of frames[0], so 0x9D
        // becomes 0x9C. codes and errorMap are left unchanged.
        for (int y = threadIndex; y < height; y += rowsDone.length) {
            for (int x = 0; x < width; x++) {
                Color color = new Color(frames[0].getRGB(x, y));
                frames[0].setRGB(x, y,
                        new Color(color.getRed() & 0xfc, color.getGreen() & 0xfc, color.getBlue() & 0xfc).getRGB());
            }
        }
    }

	private int sinkColumnCount;
	/**
	 * true selects the Wu quantizer in quantizePalette; false selects the JAI NeuQuant operation.
	 */
	private boolean useWuQuantizer;

    // Snaps a channel value to the nearest multiple of 17 (a 16-level scale)
    private static int snapToLevel(int colorValue) {
        // Each band is 17 values wide and centred on its level: 8 gives 0, 9 gives 17, and 136
        // stays 136. Values below 0 give 0 and values above 255 give 255. Every level is 0x11
        // times a nibble, so its two nibbles match.
        if (colorValue <= 8) {
            colorValue = 0;
        } else if (colorValue >= 9 && colorValue <= 25) {
            colorValue = 17;
        } else if (colorValue >= 26 && colorValue <= 42) {
            colorValue = 34;
        } else if (colorValue >= 43 && colorValue <= 59) {
            colorValue = 51;
        } else if (colorValue >= 60 && colorValue <= 76) {
            colorValue = 68;
        } else if (colorValue >= 77 && colorValue <= 93) {
            colorValue = 85;
        } else if (colorValue >= 94 && colorValue <= 110) {
            colorValue = 102;
        } else if (colorValue >= 111 && colorValue <= 127) {
            colorValue = 119;
        } else if (colorValue >= 128 && colorValue <= 144) {
            colorValue = 136;
        } else if (colorValue >= 145 && colorValue <= 161) {
            colorValue = 153;
        } else if (colorValue >= 162 && colorValue <= 178) {
            colorValue = 170;
        } else if (colorValue >= 179 && colorValue <= 195) {
            colorValue = 187;
        } else if (colorValue >= 196 && colorValue <= 212) {
            colorValue = 204;
        } else if (colorValue >= 213 && colorValue <= 229) {
            colorValue = 221;
        } else if (colorValue >= 230 && colorValue <= 246) {
            colorValue = 238;
        } else if (colorValue >= 247) {
            colorValue = 255;
        }
        return colorValue;
    }

    // Builds a palette of colorCount colours from the image, returned as consecutive r,g,b triples
    int[] quantizePalette(final BufferedImage image, final int colorCount, final int quality) {
    	int[] palette;
    	// NeuQuant path. Copies the image into a 3-byte BGR image, runs the JAI colour quantizer
    	// with sample factor 300, and reads the first colorCount colours of the result's colour
    	// model.
    	if(!useWuQuantizer) {
    		// use the NeuQuant neural-net quantizing algorithm
        	palette = new int[colorCount*3];
        	final int sampleFactor = 300, w = image.getWidth(null);
	        final int h = image.getHeight(null);
	        final BufferedImage img2 = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
	        final Graphics2D g2 = img2.createGraphics();
	        g2.drawImage(image, 0, 0, null);
	        g2.dispose();
        	final RenderedOp renderOp = ColorQuantizerDescriptor.create(img2, ColorQuantizerDescriptor.NEUQUANT,
	                Integer.valueOf(colorCount), Integer.valueOf(sampleFactor), null, null, null, null);
	        final BufferedImage imageWithColorModelUpdated = renderOp.getAsBufferedImage(null, renderOp.getColorModel());
	        final ColorModel colorModel = imageWithColorModelUpdated.getColorModel();
	        for (int i = 0; i < colorCount; ++i) {
	        	palette[3*i] = colorModel.getRed(i);
	        	palette[3*i+1] = colorModel.getGreen(i);
	        	palette[3*i+2] = colorModel.getBlue(i);
	        }
        } else {
        	// use Xiaolin Wu's quantizing algorithm
        	// DataBuffer.TYPE_INT images are required for this.  We will create a temporary one here.
    		final BufferedImage tempImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
    		final Graphics2D g2 = tempImage.createGraphics();
    		g2.drawImage(image, 0, 0, null);
    		g2.dispose();
            final DataBufferInt dbi = (DataBufferInt) tempImage.getRaster().getDataBuffer();
            final int[] pixels = dbi.getData();
            final int[] outcnt = new int[2];
            // paletteInt receives colorCount packed 0xRRGGBB colours. The loop below unpacks them,
            // so 0x12A4F0 becomes 0x12, 0xA4 and 0xF0.
            final int[] paletteInt = new int[colorCount];
    		palette = new int[colorCount*3];
        	final WuQuant wu = new WuQuant(pixels, colorCount);
        	wu.quantize(paletteInt, outcnt);
	        for (int i = 0; i < colorCount; ++i) {
	        	palette[3*i] = (paletteInt[i] >> 16) & 255;
	        	palette[3*i+1] = (paletteInt[i] >> 8) & 255;
	        	palette[3*i+2] = paletteInt[i] & 255;
	        }
        }
        return palette;
    }

    // Converts an sRGB colour to CIE Lab (D50 reference white) and stores it in lab
    private void rgbToLab(final int r, final int g, final int b, final double[] lab) {
    	final float var_R = r / 255.0F;     //RGB values = 0.0 - 1.0
        final float var_G = g / 255.0F;
        final float var_B = b / 255.0F;
        // undo the sRGB companding
        float linearR;
        // sRGB decoding per channel: linear at or below 0.04045, otherwise a 2.4 power. An input
        // of 128 gives 0.502, which decodes to about 0.216.
        if (var_R <= 0.04045) {
            linearR = (float) (var_R / 12.92);
        }
        else {
            linearR = (float) Math.pow((var_R + 0.055) / 1.055, 2.4);
        }
        float linearG;
        if (var_G <= 0.04045) {
            linearG = (float) (var_G / 12.92);
        }
        else {
            linearG = (float) Math.pow((var_G + 0.055) / 1.055, 2.4);
        }
        float linearB;
        if (var_B <= 0.04045) {
            linearB = (float) (var_B / 12.92);
        }
        else {
            linearB = (float) Math.pow((var_B + 0.055) / 1.055, 2.4);
        }
        // From linear RGB to XYZ:
        final float x = 0.43605202F * linearR + 0.3850816F * linearG + 0.14308742F * linearB;
        final float y = 0.22249159F * linearR + 0.71688604F * linearG + 0.060621485F * linearB;
        final float z = 0.013929122F * linearR + 0.097097F * linearG + 0.7141855F * linearB;
        // relative to the reference white
        final float xr = x / 0.964221F;
        final float yr = y;
        final float zr = z / 0.825211F;
        // from XYZ to Lab:
        float fx;
        // Cube root above 0.008856, linear segment below. White gives f of 1 and L of 100; black
        // gives f of 16 / 116 and L of 0.
        if (xr > 0.008856452F) {
        	fx = (float) Math.pow(xr, 1.0 / 3.0);
        }
        else {
            fx = (float) ((903.2963F * xr + 16.0) / 116.0);
        }
        float fy;
        if (yr > 0.008856452F) {
        	fy = (float) Math.pow(yr, 1.0 / 3.0);
        }
        else {
            fy = (float) ((903.2963F * yr + 16.0) / 116.0);
        }
        float fz;
        if (zr > 0.008856452F) {
        	fz = (float) Math.pow(zr, 1.0 / 3.0);
        }
        else {
            fz = (float) ((903.2963F * zr + 16.0) / 116.0);
        }
        final float sr = 116.0F * fy - 16.0F;
        final float i = 500.0F * (fx - fy);
        final float j = 200.0F * (fy - fz);
        // With any of these flags, Lab is kept as computed, with L from 0 to 100. Otherwise L is
        // scaled to 0 to 255 and 0.5 is added to each part, so white gives 255.5. The offset
        // cancels in Euclidean differences.
        if(diffuseAll || adjustContrast || adjustBrightness || adjustHue || adjustSaturation || adjustGamma || compactMode || boostEdges || grayscale || clampValues ) {
	        lab[0] = sr;
	        lab[1] = i;
	        lab[2] = j;
        }
        else {
        	// lightness scaled to 0-255, all components offset by 0.5
        	lab[0] = 2.55 * sr + 0.5;
        	lab[1] = i + 0.5;
        	lab[2] = j + 0.5;
        }
    }

    // for use with CIELab color only
    // returns the index of the palette colour nearest to r,g,b
    private int nearestLabIndex(final int r, final int g, final int b, final double[] labPixel, final double[] labPaletteColor, final double[] labPaletteColorL, final double[] labPaletteColorA, final double[] labPaletteColorB) {
        int i;
        // floatDiff is allocated on every call. labPixel receives the pixel's Lab values, and
        // labPaletteColor is overwritten with each entry before it is compared.
        final double[] floatDiff = new double[paletteSize];
        rgbToLab(r, g, b, labPixel);
        // until end of palette
        for (i = 0; i < paletteSize; i++) {
	        	labPaletteColor[0] = labPaletteColorL[i];
	        	labPaletteColor[1] = labPaletteColorA[i];
	        	labPaletteColor[2] = labPaletteColorB[i];
	            floatDiff[i] = ciede2000Distance(labPixel, labPaletteColor);
        }
        int bestMatch = 0;
        for (i = 0; i < paletteSize; i++) {
            // Strict < keeps the lowest index on ties. With paletteSize 0 the loop is
            // skipped and 0 is returned.
            if (floatDiff[i] < floatDiff[bestMatch]) {
                bestMatch = i;
            }
        }

        return bestMatch;
    }

    // for use with CIELab color only
    // searches the palette from fromIndex on; with compactMode set, only indices below 32
    // or at least 32 past fromIndex can replace the starting entry
    private int nearestLabIndexFrom(final int r, final int g, final int b, final double[] labPixel, final double[] labPaletteColor, final double[] labPaletteColorL, final double[] labPaletteColorA, final double[] labPaletteColorB, final int fromIndex) {
        int i;
        // Entries below fromIndex stay 0 in floatDiff and are never compared. A fromIndex at or
        // past paletteSize is returned unchanged.
        final double[] floatDiff = new double[paletteSize];
        rgbToLab(r, g, b, labPixel);

        for (i = fromIndex; i < paletteSize; i++) {
	        	labPaletteColor[0] = labPaletteColorL[i];
	        	labPaletteColor[1] = labPaletteColorA[i];
	        	labPaletteColor[2] = labPaletteColorB[i];
	            floatDiff[i] = ciede2000Distance(labPixel, labPaletteColor);
        }
        int bestMatch = fromIndex;
        for (i = fromIndex; i < paletteSize; i++) {
        	// With compactMode set, indices from 32 up to fromIndex+31 can never replace the
        	// start. For fromIndex 40 only 72 and above compete with 40; for fromIndex 10 the
        	// candidates are 10-31 and 42 up.
        	if ((!compactMode || (i<32 && i>=fromIndex) || i>=fromIndex+32) && floatDiff[i] < floatDiff[bestMatch]) {
	                bestMatch = i;
	        }
        }

        return bestMatch;
    }

    // Calculate CIEDE2000 distance between two CIE Lab colours, scaled by 100.
    private double ciede2000Distance(final double[] labL, final double[] labR) {
        // Calculate average chroma between both colors
        final double cMean = (Math.sqrt(labL[1] * labL[1] + labL[2] * labL[2]) + Math.sqrt(labR[1] * labR[1] + labR[2] * labR[2])) / 2.0;
        final double cMean3 = cMean * cMean * cMean;
        final double cMean7 = cMean3 * (cMean3 * cMean);
        // Calculate some factor "G" relevant to the a parameters; 6.103515625E09 is 25^7
        final double G = 0.5 * (1.0 - Math.sqrt(cMean7 / (cMean7 + 6.103515625E09)));
        // Get a' which are modified a parameters
        final double a1 = (G + 1.0) * labL[1];
        // A mean chroma of 0 gives G = 0.5, which scales both a* values by 1.5. Large chroma
        // drives G toward 0.
        final double a2 = (G + 1.0) * labR[1];
        // Recalculate chromas c1 and c2 with modified a parameters
        final double c1P = Math.sqrt(a1 * a1 + labL[2] * labL[2]);
        final double c2P = Math.sqrt(a2 * a2 + labR[2] * labR[2]);
        // hue angles in degrees, 0-360
        final double h1P = (Math.atan2(labL[2], a1) * 180.0 / Math.PI + 360.0) % 360.0;
        // atan2 gives -180 to 180 degrees. Adding 360 and taking % 360 maps this to 0 to 360, so
        // -90 becomes 270.
        final double h2P = (Math.atan2(labR[2], a2) * 180.0 / Math.PI + 360.0) % 360.0;
        // Calculate delta values
        final double dL = labR[0] - labL[0];
        final double dcP = c2P - c1P;
        double dhP;
        // Set right dhP value
        final double hAbsAngleDiff = Math.abs(h1P - h2P);
        // Zero chroma on either side makes the hue difference 0. Otherwise the difference is
        // wrapped into -180 to 180, so hues 350 and 10 give +20.
        if ((c1P*c2P) == 0.0) { dhP = 0.0; }
        else if (hAbsAngleDiff <= 180.0) { dhP = h2P - h1P;}
        else if (hAbsAngleDiff > 180.0 && h2P <= h1P) { dhP = h2P - h1P + 360.0;}
        else { dhP = h2P - h1P - 360.0;}
        final double dH = 2.0 * Math.sqrt(c1P * c2P) * Math.sin(dhP * Math.PI / 360.0);
        // Calculate weighting factors
        final double lMean = (labL[0] + labR[0]) / 2.0;
        final double cMeanP = (c1P + c2P) / 2.0;
        double h1nP;
        // The mean hue is wrapped the same way: 350 and 10 give 0, since (350 + 10 - 360) / 2 = 0.
        if (c1P*c2P == 0.0) { h1nP = 0.0;}
        else if (hAbsAngleDiff <= 180.0) { h1nP = (h1P+h2P)/2.0;}
        else if (hAbsAngleDiff > 180.0 && (h1P+h2P) < 360.0) { h1nP = (h1P+h2P+360.0)/2.0;}
        else { h1nP = (h1P+h2P-360.0)/2.0;}
        final double lOffset = lMean - 50.0;
        final double lOffsetSquared = lOffset * lOffset;
        // Sl is 1 at a mean L of 50. At 100 it is 1 + 2500 x 0.015 / sqrt(2520), about 1.75.
        double Sl = 1.0 + lOffsetSquared * 0.015 / Math.sqrt(lOffsetSquared + 20.0);
        final double Sc = 1.0 + cMeanP * 0.045;
        final double Sh = 1.0 + (1.0 - 0.17 * Math.cos(toRadians(h1nP - 30.0)) + 0.24 * Math.cos(toRadians(h1nP * 2.0))
                + 0.32 * Math.cos(toRadians(h1nP * 3.0 + 6.0)) - 0.2 * Math.cos(toRadians(h1nP * 4.0 - 63.0))) * 0.015 * cMeanP;
        // Calculate RT
        final double hueOffset = (h1nP - 275.0) / 25.0;
        // RT is largest near a mean hue of 275 and fades away from it. RC tends to 2 at high
        // chroma.
        final double dRoDegrees = 30.0 * Math.exp(-(hueOffset * hueOffset));
        final double cMeanP3 = cMeanP * cMeanP * cMeanP;
        final double cMeanP7 = cMeanP3 * (cMeanP3 * cMeanP);
        final double RC = 2.0 * Math.sqrt(cMeanP7 / (cMeanP7 + 6.103515625E09));
        final double RT = -Math.sin(toRadians(dRoDegrees * 2.0)) * RC;

        // In any of the three HAM modes the lightness difference counts unweighted.
        if(ham6Mode || ham10Mode || ham8Mode) {
        	// lightness is left unweighted
        	Sl = 1.0;
        }
        final double weightedL = dL / Sl;
        final double weightedC = dcP / Sc;
        final double weightedH = dH / Sh;
        // Root of the weighted sum plus the cross term, times 100. Callers only compare these
        // results with each other.
        return Math.sqrt(weightedL * weightedL + weightedC * weightedC + weightedH * weightedH + RT * weightedC * weightedH) * 100.0;
    }

    private static double toRadians(final double degrees) {
        return degrees * Math.PI / 180.0;
    }

// Returns the index of the "closest" color in palette to the 24-bit color r,g,b
    private int nearestPaletteIndex(final int r, final int g, final int b, final int[] palette, final boolean isSimpleDist, final double[] labOne, final double[] labTwo) {
        int i;
        // Scans entries 0 to paletteSize - 1 with colorDistance, whose formula depends on the mode
        // flags and on isSimpleDist. Ties keep the lowest index, and a paletteSize of 0 returns 0.
        final double[] floatDiff = new double[paletteSize];

            for (i = 0; i < paletteSize; i++) {
            	floatDiff[i] = colorDistance(r,g,b,palette[3*i],palette[3*i+1],palette[3*i+2], isSimpleDist, labOne, labTwo);
            }
            int bestMatch = 0;
            for (i = 0; i < paletteSize; i++) {
                if (floatDiff[i] < floatDiff[bestMatch]) {
                    bestMatch = i;
                }
            }

            return bestMatch;
    }


    // for use with R, G, B color only
    // searches the palette from fromIndex on; with compactMode set, only indices below 32
    // or at least 32 past fromIndex can replace the starting entry
    private int nearestPaletteIndexFrom(final int r, final int g, final int b, final int[] palette, final boolean isLab, final double[] Lab, final double[] colorB, final int fromIndex) {
        int i;
        final double[] floatDiff = new double[paletteSize];

        for (i = fromIndex; i < paletteSize; i++) {
            floatDiff[i] = colorDistance(r,g,b,palette[3*i],palette[3*i+1],palette[3*i+2],isLab, Lab, colorB);
        }
        int bestMatch = fromIndex;
        for (i = fromIndex; i < paletteSize; i++) {
            // Same window as the Lab search: with compactMode, indices from 32 up to
            // fromIndex+31 are skipped. Entries below fromIndex are never computed or read, and if
            // fromIndex >= paletteSize it is returned unchanged.
            if ((!compactMode || (i<32 && i>=fromIndex) || i>=fromIndex+32) && floatDiff[i] < floatDiff[bestMatch]) {
	                bestMatch = i;
	        }
        }

        return bestMatch;
    }

    // distance between two RGB colours; the formula depends on the HAM mode flags, matchMode and endRow
    private double colorDistance(final int r1, final int g1, final int b1, final int r2, final int g2, final int b2, final boolean isSimpleDist, final double[] Lab, final double[] colorB) {
    	// && binds tighter than ||, so ham8Mode alone selects this Lab branch whatever
    	// matchMode and endRow are; the later branches run only when this test
    	// fails.
    	if((ham6Mode || ham10Mode) && matchMode == 1
    			&& (endRow == 1 || endRow >= 2 && !isSimpleDist) || ham8Mode){
			// Lab and colorB are overwritten with the two colours' Lab values.
			rgbToLab(r1, g1, b1, Lab);
	        rgbToLab(r2, g2, b2, colorB);

	        // Euclidean distance over Lab values, squared unless endRow is 0
	        double distance;
	        // Any set ham8Mode always yields the squared sum.
	        if (endRow == 0 && !ham8Mode) {
	        	distance = Math.sqrt((Lab[0] - colorB[0]) * (Lab[0] - colorB[0]) + (Lab[1] - colorB[1]) * (Lab[1] - colorB[1])
	        			+ (Lab[2] - colorB[2]) * (Lab[2] - colorB[2]));
	        }
	        else {
	        	distance = (Lab[0] - colorB[0]) * (Lab[0] - colorB[0]) + (Lab[1] - colorB[1]) * (Lab[1] - colorB[1])
	        			+ (Lab[2] - colorB[2]) * (Lab[2] - colorB[2]);
	        }
	        return distance;
		}
		else if ((ham6Mode || ham10Mode) && matchMode == 1 && endRow == 2) {
	    	// squared CIE94-style distance
			rgbToLab(r1, g1, b1, Lab);
	        rgbToLab(r2, g2, b2, colorB);
	        // This branch is reached only with isSimpleDist true, since false with endRow 2 takes
	        // the branch above. A rewound pass therefore gets the squared Lab Euclidean form
	        // instead.
	        final double dL = Lab[0] - colorB[0];
	        final double da = Lab[1] - colorB[1];
	        final double db = Lab[2] - colorB[2];
			// Both weights use the first colour's chroma, c1. dH is clamped at 0 before the root,
			// so a slightly negative rounded value cannot turn into NaN.
			final double c1 = Math.sqrt(Math.pow(Lab[1], 2.0) + Math.pow(Lab[2], 2.0));
			final double dC = c1 - Math.sqrt(Math.pow(colorB[1], 2.0) + Math.pow(colorB[2], 2.0));
			double dH = Math.pow(da, 2.0) + Math.pow(db, 2.0) - Math.pow(dC, 2.0);
			dH = (dH<0.0)?0.0:Math.sqrt(dH);

			final double k = 1.0;
			final double sc = 1.0 + c1 * 0.045;
			final double sh = 1.0 + c1 * 0.015;
			final double distance = Math.pow(dL, 2.0) + Math.pow(dC / (sc * k), 2.0) + Math.pow(dH / (sh * k), 2.0);
	        return (distance < 0.0) ? 0.0 : distance;
    	}
    	else if (ham6Mode && matchMode == 1 && endRow == 3) {
    		// squared CIEDE2000 distance, unscaled
			rgbToLab(r1, g1, b1, Lab);
	        rgbToLab(r2, g2, b2, colorB);
	        // ham6Mode with matchMode 1, endRow 3 and isSimpleDist true gives the squared
	        // CIEDE2000 sum, with no root and no factor 100. ham10Mode with the same settings
	        // reaches the RGB formula instead.
	        final double cMean = (Math.sqrt(Lab[1] * Lab[1] + Lab[2] * Lab[2])
	        		+ Math.sqrt(colorB[1] * colorB[1] + colorB[2] * colorB[2])) / 2.0;
	        final double cMean3 = cMean * cMean * cMean;
	        final double cMean7 = cMean3 * (cMean3 * cMean);
	        final double G = 0.5 * (1.0 - Math.sqrt(cMean7 / (cMean7 + 6.103515625E09)));
	        final double a1 = (G + 1.0) * Lab[1];
	        final double a2 = (G + 1.0) * colorB[1];
	        final double c1P = Math.sqrt(a1 * a1 + Lab[2] * Lab[2]);
	        final double c2P = Math.sqrt(a2 * a2 + colorB[2] * colorB[2]);
	        final double h1P = (Math.atan2(Lab[2], a1) * 180.0 / Math.PI + 360.0) % 360.0;
	        final double h2P = (Math.atan2(colorB[2], a2) * 180.0 / Math.PI + 360.0) % 360.0;
	        final double dL = colorB[0] - Lab[0];
	        final double dcP = c2P - c1P;
	        final double hAbsAngleDiff = Math.abs(h1P - h2P);
	        double dhP;
	        if ((c1P*c2P) == 0.0) { dhP = 0.0; }
	        else if (hAbsAngleDiff <= 180.0) { dhP = h2P - h1P;}
	        else if (hAbsAngleDiff > 180.0 && h2P <= h1P) { dhP = h2P - h1P + 360.0;}
	        else { dhP = h2P - h1P - 360.0;}
	        final double dH = 2.0 * Math.sqrt(c1P * c2P) * Math.sin(dhP * Math.PI / 360.0);
	        final double lMean = (Lab[0] + colorB[0]) / 2.0;
	        final double cMeanP = (c1P + c2P) / 2.0;
	        double h1nP;
	        if (c1P*c2P == 0.0) { h1nP = 0.0;}
	        else if (hAbsAngleDiff <= 180.0) { h1nP = (h1P+h2P)/2.0;}
	        else if (hAbsAngleDiff > 180.0 && (h1P+h2P) < 360.0) { h1nP = (h1P+h2P+360.0)/2.0;}
	        else { h1nP = (h1P+h2P-360.0)/2.0;}
	        final double lOffset = lMean - 50.0;
	        final double lOffsetSquared = lOffset * lOffset;
	        double Sl = 1.0 + lOffsetSquared * 0.015 / Math.sqrt(lOffsetSquared + 20.0);
	        final double Sc = 1.0 + cMeanP * 0.045;
	        final double Sh = 1.0 + (1.0 - 0.17 * Math.cos(toRadians(h1nP - 30.0)) + 0.24 * Math.cos(toRadians(h1nP * 2.0))
	                + 0.32 * Math.cos(toRadians(h1nP * 3.0 + 6.0)) - 0.2 * Math.cos(toRadians(h1nP * 4.0 - 63.0))) * 0.015 * cMeanP;
	        final double hueOffset = (h1nP - 275.0) / 25.0;
	        final double dRoDegrees = 30.0 * Math.exp(-(hueOffset * hueOffset));
	        final double cMeanP3 = cMeanP * cMeanP * cMeanP;
	        final double cMeanP7 = cMeanP3 * (cMeanP3 * cMeanP);
	        final double RC = 2.0 * Math.sqrt(cMeanP7 / (cMeanP7 + 6.103515625E09));
	        final double RT = -Math.sin(toRadians(dRoDegrees * 2.0)) * RC;
	        if (ham6Mode || ham10Mode || ham8Mode) {
	        	Sl = 1.0;
	        }
	        final double weightedL = dL / Sl;
	        final double weightedC = dcP / Sc;
	        final double weightedH = dH / Sh;
	        return weightedL * weightedL + weightedC * weightedC + weightedH * weightedH + RT * weightedC * weightedH;
    	}
        // red-mean weighted RGB distance
    	else {
	        // Red-mean RGB distance with integer shifts. Red is weighted by (rmean + 512) / 256,
	        // green by 4, and blue by (767 - rmean) / 256. Black against pure red gives rmean 127
	        // and (639 x 65025) >> 8 = 162308, whose root is about 402.9.
	        final int rmean = (r1+r2)/2;
	        final int deltaR = r1-r2;
	        final int deltaG = g1-g2;
	        final int deltaB = b1-b2;
	    	if(ham6Mode) {
	    		return Math.sqrt(((rmean + 512) * deltaR * deltaR >> 8) + 4 * deltaG * deltaG + ((767 - rmean) * deltaB * deltaB >> 8));
	    	}
	    	return Math.sqrt(((rmean + 512) * deltaR * deltaR >> 8) + 4 * deltaG * deltaG + ((767 - rmean) * deltaB * deltaB >> 8));
    	}
    }

  // Color distance metrics
  private double labDistance(final double[] lab1, final int red, final int green, final int blue, final boolean full, final double[] lab2) {

    // endRow 1 always uses squared CIE76. For endRow 2 or more, full false gives squared CIE76.
    // With full true, endRow 3 gives CIEDE2000 and other values the CIE94-style sum, which endRow
    // 0 and negative values also get. lab1 must come from rgbToLab with the same flags.
    if (this.endRow != 1 && (this.endRow < 2 || full)) {
      // Squared CIEDE2000, with no root and no factor 100. lab2 is overwritten with the
      // candidate's Lab values.
      if (this.endRow == 3) {// CIEDE2000
        // Convert LAB
        this.rgbToLab(red, green, blue, lab2);

        // Mean chroma and chroma compensation factor
        final double meanC = (Math.sqrt(lab1[1] * lab1[1] + lab1[2] * lab1[2])
            + Math.sqrt(lab2[1] * lab2[1] + lab2[2] * lab2[2])) / 2.0;
        final double meanC3 = meanC * meanC * meanC;
        final double meanC7 = meanC3 * (meanC3 * meanC);
        final double g = 0.5 * (1.0 - Math.sqrt(meanC7 / (meanC7 + 6.103515625E09)));

        // Adjusted a* values
        final double aPrime1 = (g + 1.0) * lab1[1];
        final double aPrime2 = (g + 1.0) * lab2[1];

        // Adjusted chroma
        final double c1P = Math.sqrt(aPrime1 * aPrime1 + lab1[2] * lab1[2]);
        final double c2P = Math.sqrt(aPrime2 * aPrime2 + lab2[2] * lab2[2]);

        // Hue angles in degrees
        final double h1 = (Math.atan2(lab1[2], aPrime1) * 180.0 / Math.PI + 360.0) % 360.0;
        final double h2 = (Math.atan2(lab2[2], aPrime2) * 180.0 / Math.PI + 360.0) % 360.0;

        // Calculate differences
        final double dLPrime = lab2[0] - lab1[0];
        final double dCPrime = c2P - c1P;
        final double deltaH2 = Math.abs(h1 - h2);
        final double deltaH;

        if (c1P * c2P == 0.0) {
          deltaH = 0.0;
        } else {
          if (deltaH2 <= 180.0) {
            deltaH = h2 - h1;
          } else if (deltaH2 > 180.0 && h2 <= h1) {
            deltaH = h2 - h1 + 360.0;
          } else {
            deltaH = h2 - h1 - 360.0;
          }
        }

        final double dHPrime = 2.0 * Math.sqrt(c1P * c2P) * Math.sin(deltaH * Math.PI / 360.0);

        // Average lightness
        final double lMean = (lab1[0] + lab2[0]) / 2.0;

        // Average chroma
        final double C = (c1P + c2P) / 2.0;

        // Average hue
        final double ha;
        if (c1P * c2P == 0.0) {
          ha = 0.0;
        } else {
          if (deltaH2 <= 180.0) {
            ha = (h1 + h2) / 2.0;
          } else if (deltaH2 > 180.0 && h1 + h2 < 360.0) {
            ha = (h1 + h2 + 360.0) / 2.0;
          } else {
            ha = (h1 + h2 - 360.0) / 2.0;
          }
        }

        // Calculate lightness
        final double lOffset = lMean - 50.0;
        final double lOffsetSqr = lOffset * lOffset;
        double SL = 1.0 + lOffsetSqr * 0.015 / Math.sqrt(lOffsetSqr + 20.0);

        // Calculate chroma
        final double SC = 1.0 + C * 0.045;

        // Calculate hue
        final double T = 1.0 - 0.17 * Math.cos(toRadians(ha - 30.0))
            + 0.24 * Math.cos(toRadians(ha * 2.0))
            + 0.32 * Math.cos(toRadians(ha * 3.0 + 6.0))
            - 0.2 * Math.cos(toRadians(ha * 4.0 - 63.0));
        final double SH = 1.0 + T * 0.015 * C;

        // Rotation term
        final double hueOffset = (ha - 275.0) / 25.0;
        final double dTheta = 30.0 * Math.exp(-(hueOffset * hueOffset));
        final double C3 = C * C * C;
        final double C7 = C3 * (C3 * C);
        final double RC = 2.0 * Math.sqrt(C7 / (C7 + 6.103515625E09));
        final double RT = -Math.sin(toRadians(dTheta * 2.0)) * RC;

        // In any of the three HAM modes the lightness difference counts unweighted
        if (this.ham6Mode || this.ham10Mode || this.ham8Mode) {
          SL = 1.0;
        }

        // Calculate CIEDE2000
        final double weightedL = dLPrime / SL;
        final double weightedC = dCPrime / SC;
        final double weightedH = dHPrime / SH;

        return weightedL * weightedL + weightedC * weightedC + weightedH * weightedH
            + RT * weightedC * weightedH;
      }

      // Convert LAB
      this.rgbToLab(red, green, blue, lab2);

      // Calculate differences
      double dl, dH, SC, SH, C, dc, da, db;

      // Calculate differences
      dl = lab1[0] - lab2[0];
      da = lab1[1] - lab2[1];
      db = lab1[2] - lab2[2];
      // C is the first colour's chroma and sets both weights, as in colorDistance. The result is
      // clamped at 0.
      C = Math.sqrt(Math.pow(lab1[1], 2.0) + Math.pow(lab1[2], 2.0));

      dc = C
          - Math.sqrt(Math.pow(lab2[1], 2.0) + Math.pow(lab2[2], 2.0));

      dH = Math.pow(da, 2.0) + Math.pow(db, 2.0) - Math.pow(dc, 2.0);

      if (dH < 0.0) {
        dH = 0.0;
      } else {
        dH = Math.sqrt(dH);
      }

      // Weighting functions

      // Chroma
      SC = 1.0 * (1.0 + 0.045 * C);

      // Hue
      SH = 1.0 * (1.0 + 0.015 * C);

      dl = Math.pow(dl, 2.0) + Math.pow(dc / SC, 2.0)
          + Math.pow(dH / SH, 2.0);

      return dl < 0.0 ? 0.0 : dl;
    }

    // Convert LAB
    this.rgbToLab(red, green, blue, lab2);

    // Calculate the euclidean or Delta E
    double value = 0.0;

    // Squared CIE76 for every endRow that reaches this point other than 0.
    if (this.endRow != 0) {
      // Squared CIE76 distance
      value = (lab1[0] - lab2[0]) * (lab1[0] - lab2[0])
          + (lab1[1] - lab2[1]) * (lab1[1] - lab2[1])
          + (lab1[2] - lab2[2]) * (lab1[2] - lab2[2]);
    } else {
      // Calculate the CIE76 euclidean
      value = Math.sqrt((lab1[0] - lab2[0]) * (lab1[0] - lab2[0])
          + (lab1[1] - lab2[1]) * (lab1[1] - lab2[1])
          + (lab1[2] - lab2[2]) * (lab1[2] - lab2[2]));
    }

    return value;
  }

  // Color search
  private int findBestPairParity(final int r, final int g, final int b, final int[] palette, final int count,
      final int x, final int y) {

    // Best distance and pair found so far
    double best = Double.MAX_VALUE, distance1 = 0.0;
    // Tries every unordered pair (t, z) with z at most t, including a colour paired with itself.
    // It keeps the pair whose root-mean-square mix is closest to r, g, b, plus 0.05 times the
    // distance between the two entries. It then returns the darker entry when x + y is odd and the
    // lighter one when it is even, giving a checkerboard.
    int first = 0, second = 0, i, o, t, r0, g0, b0;

    // Outer rgb
    for (t = 0, i = 0, o = Math.min(count, palette.length); t < o; ++t) {
      r0 = palette[i++];
      g0 = palette[i++];
      b0 = palette[i++];

      // Inner rgb
      for (int e = 0, r1, g1, b1, z = 0, n = Math.min(count, palette.length); z < n; ++z) {
        r1 = palette[e++];
        g1 = palette[e++];
        b1 = palette[e++];

        // Each unordered pair once
        if (t < z) {
          continue;
        }

        // Get the color distance
        distance1 = this.combinedColorDistance(r, g, b,
            (int) Math.sqrt(0.5 * r0 * r0 + 0.5 * r1 * r1),
            (int) Math.sqrt(0.5 * g0 * g0 + 0.5 * g1 * g1),
            (int) Math.sqrt(0.5 * b0 * b0 + 0.5 * b1 * b1),
            r0, g0, b0, r1, g1, b1);

        // Closest match uses weighted distance
        if (distance1 < best) {
          // Each mix channel is sqrt(0.5 r0^2 + 0.5 r1^2), truncated, so 0 and 255 mix to 180
          // rather than 127. Strict < keeps the first pair found on ties.
          best = distance1;
          first = t;
          second = z;
        }
      }
    }

    // Order the pair by luminance
    if (0.299 * this.order[3 * second] + 0.587 * this.order[3 * second + 1] + 0.114
        * this.order[3 * second + 2] < 0.299 * this.order[3 * first]
        + 0.587 * this.order[3 * first + 1] + 0.114 * this.order[3 * first + 2]) {
      // Luma is read from this.order, not from the palette argument; dither always passes order.
      // The XOR swap runs only for different indices, since equal indices have equal luma, and it
      // leaves first as the darker entry.
      first ^= second;
      second ^= first;
      first ^= second;
    }

    // Even/odd logic
    final int result;
    // ((x & 1) ^ (y & 1)) is 1 when x + y is odd, so (1, 0) takes first, the darker entry, and (1,
    // 1) takes second.
    if (((x & 1) ^ (y & 1)) == 1) {
      result = first;
    } else {
      result = second;
    }

    return result;
  }

  private int findBestPairModulo(final int r, final int g, final int b, final int[] palette, final int count,
      final int y) {

    // Best distance and pair found so far
    double best = Double.MAX_VALUE, distance1 = 0.0;
    // Same pair search as findBestPairParity; only the final pick uses the row y alone.
    int first = 0, second = 0, i, o, t, r0, g0, b0;

    // Outer rgb
    for (t = 0, i = 0, o = Math.min(count, palette.length); t < o; ++t) {
      r0 = palette[i++];
      g0 = palette[i++];
      b0 = palette[i++];

      // Inner rgb
      for (int e = 0, r1, g1, b1, z = 0, n = Math.min(count, palette.length); z < n; ++z) {
        r1 = palette[e++];
        g1 = palette[e++];
        b1 = palette[e++];

        // Each unordered pair once
        if (t < z) {
          continue;
        }

        // Get the color distance
        distance1 = this.combinedColorDistance(r, g, b,
            (int) Math.sqrt(0.5 * r0 * r0 + 0.5 * r1 * r1),
            (int) Math.sqrt(0.5 * g0 * g0 + 0.5 * g1 * g1),
            (int) Math.sqrt(0.5 * b0 * b0 + 0.5 * b1 * b1),
            r0, g0, b0, r1, g1, b1);

        // Closest match uses weighted distance
        if (distance1 < best) {
          best = distance1;
          first = t;
          second = z;
        }
      }
    }

    // Order the pair by luminance
    if (0.299 * this.order[3 * second] + 0.587 * this.order[3 * second + 1] + 0.114
        * this.order[3 * second + 2] < 0.299 * this.order[3 * first]
        + 0.587 * this.order[3 * first + 1] + 0.114 * this.order[3 * first + 2]) {
      first ^= second;
      second ^= first;
      first ^= second;
    }

    // Even/odd logic
    final int result;
    // Odd y takes the darker color. A negative odd y gives -1 here and takes second.
    if (y % 2 == 1) {
      result = first;
    } else {
      result = second;
    }

    return result;
  }

  // Searches pairs starting at the given palette offset
  private int findBestPairFromOffset(final int r, final int g, final int b, final int[] palette, final int count,
      final int x, final int y, final int offset) {

    // Best distance and pair found so far
    double best = Double.MAX_VALUE, distance1 = 0.0;
    // If the compact filter rejects every pair, first and second stay at offset and offset is
    // returned.
    int first = offset, second = offset, i, o, t, r0, g0, b0;

    // Outer rgb
    for (t = offset, i = 3 * offset, o = Math.min(count, palette.length); t < o; ++t) {
      r0 = palette[i++];
      g0 = palette[i++];
      b0 = palette[i++];

      // Inner rgb
      for (int e = 3 * offset, r1, g1, b1, z = offset, n = Math.min(count, palette.length); z < n; ++z) {
        r1 = palette[e++];
        g1 = palette[e++];
        b1 = palette[e++];

        // Each unordered pair once
        if (t < z) {
          continue;
        }

        // Same window as the nearest searches: offset 10 admits 10 to 31 and 42 up.
        if (this.compactMode) {
          // Limit to the allowed index ranges
          if (!(t < 32 && t >= offset || t >= offset + 32)) {
            continue;
          }
          if (!(z < 32 && z >= offset || z >= offset + 32)) {
            continue;
          }
        }

        // Get the color distance
        distance1 = this.combinedColorDistance(r, g, b,
            (int) Math.sqrt(0.5 * r0 * r0 + 0.5 * r1 * r1),
            (int) Math.sqrt(0.5 * g0 * g0 + 0.5 * g1 * g1),
            (int) Math.sqrt(0.5 * b0 * b0 + 0.5 * b1 * b1),
            r0, g0, b0, r1, g1, b1);

        // Closest match uses weighted distance
        if (distance1 < best) {
          best = distance1;
          first = t;
          second = z;
        }
      }
    }

    // Order the pair by luminance
    if (0.299 * this.order[3 * second] + 0.587 * this.order[3 * second + 1] + 0.114
        * this.order[3 * second + 2] < 0.299 * this.order[3 * first]
        + 0.587 * this.order[3 * first + 1] + 0.114 * this.order[3 * first + 2]) {
      first ^= second;
      second ^= first;
      first ^= second;
    }

    // Even/odd logic
    final int result;
    if (((x & 1) ^ (y & 1)) == 1) {
      result = first;
    } else {
      result = second;
    }

    return result;
  }

  /**
   * Like findBestPairParity, but each pair is scored at three mixes: 50/50, three quarters of t,
   * and three quarters of z. The winning mix decides the pattern. Sums are integer-divided before
   * the root.
   */
  private int findBestSampledPair(final int r, final int g, final int b, final int[] palette, final int count,
      final int x, final int y) {

    // Best distance and pair found so far
    double best = Double.MAX_VALUE, distance3 = 0.0, distance1 = 0.0, distance2 = 0.0;
    int first = 0, second = 0, i, o, t, r0, g0, b0, mix = 50;

    // Outer rgb
    for (t = 0, i = 0, o = count; t < o; ++t) {
      r0 = palette[i++];
      g0 = palette[i++];
      b0 = palette[i++];

      // Inner rgb
      for (int e = 0, r1, g1, b1, z = 0, n = count; z < n; ++z) {
        r1 = palette[e++];
        g1 = palette[e++];
        b1 = palette[e++];

        // Each unordered pair once
        if (t < z) {
          continue;
        }

        // Get 50% distance
        distance1 = this.combinedColorDistanceAlt(r, g, b,
            (int) Math.sqrt((r0 * r0 + r1 * r1) / 2),
            (int) Math.sqrt((g0 * g0 + g1 * g1) / 2),
            (int) Math.sqrt((b0 * b0 + b1 * b1) / 2),
            r0, g0, b0, r1, g1, b1);
        // Get 25% distance
        distance2 = this.combinedColorDistanceAlt(r, g, b,
            (int) Math.sqrt((3 * r0 * r0 + r1 * r1) / 4),
            (int) Math.sqrt((3 * g0 * g0 + g1 * g1) / 4),
            (int) Math.sqrt((3 * b0 * b0 + b1 * b1) / 4),
            r0, g0, b0, r1, g1, b1);
        // Get 75% distance
        distance3 = this.combinedColorDistanceAlt(r, g, b,
            (int) Math.sqrt((r0 * r0 + 3 * r1 * r1) / 4),
            (int) Math.sqrt((g0 * g0 + 3 * g1 * g1) / 4),
            (int) Math.sqrt((b0 * b0 + 3 * b1 * b1) / 4),
            r0, g0, b0, r1, g1, b1);

        // Closest match uses weighted distance
        if (distance1 < best) {
          // On equal scores the earlier-tested mix wins, since later mixes need a strictly smaller
          // value; 50% is tested first.
          best = distance1;
          first = t;
          second = z;
          mix = 50;
        }
        if (distance2 < best) {
          best = distance2;
          first = t;
          second = z;
          mix = 25;
        }
        if (distance3 < best) {
          best = distance3;
          first = t;
          second = z;
          mix = 75;
        }
      }
    }

    // Order the pair by luminance
    if (0.299 * this.order[3 * second] + 0.587 * this.order[3 * second + 1] + 0.114
        * this.order[3 * second + 2] < 0.299 * this.order[3 * first]
        + 0.587 * this.order[3 * first + 1] + 0.114 * this.order[3 * first + 2]) {

      first ^= second;
      second ^= first;
      first ^= second;

      // Adjust the mix when swapping
      if (mix == 25) {
        // Swapping the entries swaps which one holds the three-quarter share, so 25 and 75 trade
        // places.
        mix = 75;
      } else if (mix == 75) {
        mix = 25;
      }
    }

    // Pick by dither pattern
    final int result;
    // With mix 25, first, the darker entry, fills three cells of each 2x2 block, and second
    // appears only at even x and even y. With mix 75, second fills three cells and first appears
    // only at odd x and even y. Mix 50 gives a checkerboard.
    if (mix == 25) {
      if (x % 2 == 0 && y % 2 == 0) {
        result = second;
      } else {
        result = first;
      }
    } else if (mix == 75) {
      if (x % 2 == 1 && y % 2 == 0) {
        result = first;
      } else {
        result = second;
      }
    } else {// 50% mix
      if (((x ^ y) & 1) == 1) {
        result = first;
      } else {
        result = second;
      }
    }

    return result;
  }

  // Searches pairs starting at the given palette offset
  private int findBestPairModuloFromOffset(final int r, final int g, final int b, final int[] palette, final int count,
      final int y, final int offset) {

    // Best distance and pair found so far
    double best = Double.MAX_VALUE, distance1 = 0.0;
    // Same as findBestPairFromOffset, but the pick alternates by row only: odd y gives the darker
    // entry.
    int first = offset, second = offset, i, o, t, r0, g0, b0;

    // Outer rgb
    for (t = offset, i = 3 * offset, o = Math.min(count, palette.length); t < o; ++t) {
      r0 = palette[i++];
      g0 = palette[i++];
      b0 = palette[i++];

      // Inner rgb
      for (int e = 3 * offset, r1, g1, b1, z = offset, n = Math.min(count, palette.length); z < n; ++z) {
        r1 = palette[e++];
        g1 = palette[e++];
        b1 = palette[e++];

        // Each unordered pair once
        if (t < z) {
          continue;
        }

        if (this.compactMode) {
          // Limit to the allowed index ranges
          if (!(t < 32 && t >= offset || t >= offset + 32)) {
            continue;
          }
          if (!(z < 32 && z >= offset || z >= offset + 32)) {
            continue;
          }
        }

        // Get the color distance
        distance1 = this.combinedColorDistance(r, g, b,
            (int) Math.sqrt(0.5 * r0 * r0 + 0.5 * r1 * r1),
            (int) Math.sqrt(0.5 * g0 * g0 + 0.5 * g1 * g1),
            (int) Math.sqrt(0.5 * b0 * b0 + 0.5 * b1 * b1),
            r0, g0, b0, r1, g1, b1);

        // Closest match uses weighted distance
        if (distance1 < best) {
          best = distance1;
          first = t;
          second = z;
        }
      }
    }

    // Order the pair by luminance
    if (0.299 * this.order[3 * second] + 0.587 * this.order[3 * second + 1] + 0.114
        * this.order[3 * second + 2] < 0.299 * this.order[3 * first]
        + 0.587 * this.order[3 * first + 1] + 0.114 * this.order[3 * first + 2]) {
      first ^= second;
      second ^= first;
      first ^= second;
    }

    // Even/odd logic
    final int result;
    if (y % 2 == 1) {
      result = first;
    } else {
      result = second;
    }

    return result;
  }

  private int findBestSampledPairFromOffset(final int r, final int g, final int b, final int[] palette, final int count,
      final int x, final int y, final int offset) {

    // Best distance and pair found so far
    double best = Double.MAX_VALUE, distance3 = 0.0, distance1 = 0.0, distance2 = 0.0;
    // Range form of findBestSampledPair. It starts at offset and uses the same compactMode window.
    int first = offset, second = offset, i, o, t, r0, g0, b0, mix = 50;

    // Outer rgb
    for (t = offset, i = 3 * offset, o = count; t < o; ++t) {
      r0 = palette[i++];
      g0 = palette[i++];
      b0 = palette[i++];

      // Inner rgb
      for (int e = 3 * offset, r1, g1, b1, z = offset, n = count; z < n; ++z) {
        r1 = palette[e++];
        g1 = palette[e++];
        b1 = palette[e++];

        // Each unordered pair once
        if (t < z) {
          continue;
        }

        if (this.compactMode) {
          // Limit to the allowed index ranges
          if (!(t < 32 && t >= offset || t >= offset + 32)) {
            continue;
          }
          if (!(z < 32 && z >= offset || z >= offset + 32)) {
            continue;
          }
        }

        // Get 50% distance
        distance1 = this.combinedColorDistanceAlt(r, g, b,
            (int) Math.sqrt((r0 * r0 + r1 * r1) / 2),
            (int) Math.sqrt((g0 * g0 + g1 * g1) / 2),
            (int) Math.sqrt((b0 * b0 + b1 * b1) / 2),
            r0, g0, b0, r1, g1, b1);
        // Get 25% distance
        distance2 = this.combinedColorDistanceAlt(r, g, b,
            (int) Math.sqrt((3 * r0 * r0 + r1 * r1) / 4),
            (int) Math.sqrt((3 * g0 * g0 + g1 * g1) / 4),
            (int) Math.sqrt((3 * b0 * b0 + b1 * b1) / 4),
            r0, g0, b0, r1, g1, b1);
        // Get 75% distance
        distance3 = this.combinedColorDistanceAlt(r, g, b,
            (int) Math.sqrt((r0 * r0 + 3 * r1 * r1) / 4),
            (int) Math.sqrt((g0 * g0 + 3 * g1 * g1) / 4),
            (int) Math.sqrt((b0 * b0 + 3 * b1 * b1) / 4),
            r0, g0, b0, r1, g1, b1);

        // Closest match uses weighted distance
        if (distance1 < best) {
          best = distance1;
          first = t;
          second = z;
          mix = 50;
        }
        if (distance2 < best) {
          best = distance2;
          first = t;
          second = z;
          mix = 25;
        }
        if (distance3 < best) {
          best = distance3;
          first = t;
          second = z;
          mix = 75;
        }
      }
    }

    // Order the pair by luminance
    if (0.299 * this.order[3 * second] + 0.587 * this.order[3 * second + 1] + 0.114
        * this.order[3 * second + 2] < 0.299 * this.order[3 * first]
        + 0.587 * this.order[3 * first + 1] + 0.114 * this.order[3 * first + 2]) {

      first ^= second;
      second ^= first;
      first ^= second;

      // Adjust the mix when swapping
      if (mix == 25) {
        mix = 75;
      } else if (mix == 75) {
        mix = 25;
      }
    }

    // Pick by dither pattern
    final int result;
    if (mix == 25) {
      if (x % 2 == 0 && y % 2 == 0) {
        result = second;
      } else {
        result = first;
      }
    } else if (mix == 75) {
      if (x % 2 == 1 && y % 2 == 0) {
        result = first;
      } else {
        result = second;
      }
    } else {// 50% mix
      if (((x ^ y) & 1) == 1) {
        result = first;
      } else {
        result = second;
      }
    }

    return result;
  }

  // Dither functions

  private int ditherPixelPalette(
      int red,
      int green,
      int blue,
      final int[] rgb,
      final int size,
      final int x,
      final int y,
      final int distanceMode,
      final double errorScale) {
    // Produces 64 picks by error feedback. Each round adds the summed error of earlier picks,
    // times scale, to the source colour, clamps it and takes the nearest of size entries. The
    // picks are sorted by luma and orderMatrix chooses one, so over the 8x8 tile each entry
    // appears about as often as it was picked.
    final Integer[] mapping = new Integer[64];
    final int[] luma = new int[size];

    for (int i = 0; i < size; i++) {
      luma[i] = rgb[3 * i] * 299 + rgb[3 * i + 1] * 587 + rgb[3 * i + 2] * 114;
    }

    double geResult;
    int bestIndex;
    // errorScale 0.5 gives a scale of 0.1. For red 100, after two picks with red 80 the summed
    // error is 40, so the next candidate red is 104.
    double scale = 0.095;
    if ((errorScale >= 0.0) && (errorScale <= 1.0)) {
      scale = errorScale / 5;
    }
    int errR;
    int errG;
    int errB;
    errR = errG = errB = 0;

    for (int i = 0; i < 64; i++) {
      final int[] candidate = new int[] { (int) (red + errR * scale), (int) (green + errG * scale),
          (int) (blue + errB * scale) };
      if (candidate[0] < 0) {
        candidate[0] = 0;
      } else if (candidate[0] > 255) {
        candidate[0] = 255;
      }

      if (candidate[1] < 0) {
        candidate[1] = 0;
      } else if (candidate[1] > 255) {
        candidate[1] = 255;
      }

      if (candidate[2] < 0) {
        candidate[2] = 0;
      } else if (candidate[2] > 255) {
        candidate[2] = 255;
      }

      geResult = 1e99;
      // If no entry scores below 1e99, the pick falls back to i % size.
      bestIndex = i % size;
      for (int j = 0; j < size; j++) {
        final double distance = distanceMode == 0
            ? weightedColorDistance(rgb[3 * j], rgb[3 * j + 1], rgb[3 * j + 2], candidate[0],
                candidate[1], candidate[2])
            : ciede2000Distance(rgb[3 * j], rgb[3 * j + 1], rgb[3 * j + 2], candidate[0],
                candidate[1], candidate[2]);
        if (distance < geResult) {
          geResult = distance;
          bestIndex = j;
        }
      }

      mapping[i] = bestIndex;

      errR += red - rgb[3 * bestIndex];
      errG += green - rgb[3 * bestIndex + 1];
      errB += blue - rgb[3 * bestIndex + 2];
    }

    Arrays.sort(mapping, new LumaIndexComparator(this, luma));
    // Arrays.sort on objects is stable, so equal-luma picks keep their order. An orderMatrix value
    // of v takes the v-th darkest pick.
    return mapping[orderMatrix[(x & 7) + ((y & 7) << 3)]];
  }

  private int ditherPixelPaletteRange(
      int red,
      int green,
      int blue,
      final int[] rgb,
      final int size,
      final int x,
      final int y,
      final int distanceMode,
      final double errorScale,
      final int offset) {
    // Same feedback as ditherPixelPalette, except that only entries from offset up are searched,
    // within the compactMode window.
    final Integer[] mapping = new Integer[64];
    final int[] luma = new int[size];

    for (int i = 0; i < size; i++) {
      luma[i] = rgb[3 * i] * 299 + rgb[3 * i + 1] * 587 + rgb[3 * i + 2] * 114;
    }

    double geResult;
    int bestIndex;
    double scale = 0.095;
    if ((errorScale >= 0.0) && (errorScale <= 1.0)) {
      scale = errorScale / 5;
    }
    int errR;
    int errG;
    int errB;
    errR = errG = errB = 0;

    for (int i = 0; i < 64; i++) {
      final int[] candidate = new int[] { (int) (red + errR * scale), (int) (green + errG * scale),
          (int) (blue + errB * scale) };
      if (candidate[0] < 0) {
        candidate[0] = 0;
      } else if (candidate[0] > 255) {
        candidate[0] = 255;
      }

      if (candidate[1] < 0) {
        candidate[1] = 0;
      } else if (candidate[1] > 255) {
        candidate[1] = 255;
      }

      if (candidate[2] < 0) {
        candidate[2] = 0;
      } else if (candidate[2] > 255) {
        candidate[2] = 255;
      }

      geResult = 1e99;
      // If no index from offset upward is considered, the fallback i % size may lie below
      // offset.
      bestIndex = i % size;
      for (int j = offset; j < size; j++) {
        // In compact mode only offset..31 and offset+32 upward are searched. With offset 4
        // that is 4..31 and 36 upward, so 32..35 are skipped.
        if (compactMode && !((j < 32) && (j >= offset)) && !(j >= offset + 32)) {
          // Skip unavailable colors
          continue;
        }

        final double distance = distanceMode == 0
            ? weightedColorDistance(rgb[3 * j], rgb[3 * j + 1], rgb[3 * j + 2], candidate[0],
                candidate[1], candidate[2])
            : ciede2000Distance(rgb[3 * j], rgb[3 * j + 1], rgb[3 * j + 2], candidate[0],
                candidate[1], candidate[2]);
        if (distance < geResult) {
          geResult = distance;
          bestIndex = j;
        }
      }

      mapping[i] = bestIndex;

      errR += red - rgb[3 * bestIndex];
      errG += green - rgb[3 * bestIndex + 1];
      errB += blue - rgb[3 * bestIndex + 2];
    }

    Arrays.sort(mapping, new LumaRangeComparator(this, luma));
    return mapping[orderMatrix[(x & 7) + ((y & 7) << 3)]];
  }

  private int ditherPixelLab(
      int red,
      int green,
      int blue,
      final int[] rgb,
      final int size,
      final int x,
      final int y,
      final int distanceMode,
      final double errorScale) {
    final Integer[] mapping = new Integer[64];
    final int[] luma = new int[size];
    final double[][] labCache = new double[size][3];
    final double[] pixelLab = new double[3];

    // mode 0 measures with CIEDE2000 on cached Lab values. It needs a non-zero distanceMode,
    // paletteSize of at most 128, and either frames[0] at most 360 wide or paletteSize of at most
    // 32. A 640-wide output with 64 entries uses mode 1, weightedColorDistance.
    int mode = 1;
    if ((distanceMode != 0) && (paletteSize <= 128) && ((frames[0].getWidth() <= 360) || (paletteSize <= 32))) {
      mode = 0;
    }

    for (int i = 0; i < size; i++) {
      luma[i] = rgb[3 * i] * 299 + rgb[3 * i + 1] * 587 + rgb[3 * i + 2] * 114;
      if (mode == 0) {
        rgbToLab(rgb[3 * i], rgb[3 * i + 1], rgb[3 * i + 2], labCache[i]);
      }
    }

    double geResult;
    int bestIndex;
    double scale = 0.095;
    if ((errorScale >= 0.0) && (errorScale <= 1.0)) {
      scale = errorScale / 5;
    }
    int errR;
    int errG;
    int errB;
    errR = errG = errB = 0;

    for (int i = 0; i < 64; i++) {
      final int[] candidate = new int[] { (int) (red + errR * scale), (int) (green + errG * scale),
          (int) (blue + errB * scale) };
      if (candidate[0] < 0) {
        candidate[0] = 0;
      } else if (candidate[0] > 255) {
        candidate[0] = 255;
      }

      if (candidate[1] < 0) {
        candidate[1] = 0;
      } else if (candidate[1] > 255) {
        candidate[1] = 255;
      }

      if (candidate[2] < 0) {
        candidate[2] = 0;
      } else if (candidate[2] > 255) {
        candidate[2] = 255;
      }

      if (mode == 0) {
        rgbToLab(candidate[0], candidate[1], candidate[2], pixelLab);
      }

      geResult = 1e99;
      bestIndex = i % size;
      for (int j = 0; j < size; j++) {
        final double distance = mode != 0 ? weightedColorDistance(rgb[3 * j], rgb[3 * j + 1], rgb[3 * j + 2],
            candidate[0], candidate[1], candidate[2])
            : ciede2000Distance(labCache[j], pixelLab);
        // RGB distance for larger images or palettes, Lab distance otherwise
        if (distance < geResult) {
          geResult = distance;
          bestIndex = j;
        }
      }

      mapping[i] = bestIndex;

      errR += red - rgb[3 * bestIndex];
      errG += green - rgb[3 * bestIndex + 1];
      errB += blue - rgb[3 * bestIndex + 2];
    }

    Arrays.sort(mapping, new LumaSortComparator(this, luma));
    return mapping[orderMatrix[(x & 7) + ((y & 7) << 3)]];
  }

  private int ditherPixelLabRange(
      int red,
      int green,
      int blue,
      final int[] rgb,
      final int size,
      final int x,
      final int y,
      final int distanceMode,
      final double errorScale,
      final int offset) {
    final Integer[] mapping = new Integer[64];
    final int[] luma = new int[size];
    final double[][] labCache = new double[size][3];
    final double[] pixelLab = new double[3];

    int mode = 1;
    if ((distanceMode != 0) && (paletteSize <= 128) && ((frames[0].getWidth() <= 360) || (paletteSize <= 32))) {
      mode = 0;
    }

    for (int i = 0; i < size; i++) {
      luma[i] = rgb[3 * i] * 299 + rgb[3 * i + 1] * 587 + rgb[3 * i + 2] * 114;
      if (mode == 0) {
        rgbToLab(rgb[3 * i], rgb[3 * i + 1], rgb[3 * i + 2], labCache[i]);
      }
    }

    double geResult;
    int bestIndex;
    double scale = 0.095;
    if ((errorScale >= 0.0) && (errorScale <= 1.0)) {
      scale = errorScale / 5;
    }
    int errR;
    int errG;
    int errB;

    errR = errG = errB = 0;

    for (int i = 0; i < 64; i++) {
      final int[] candidate = new int[] { (int) (red + errR * scale), (int) (green + errG * scale),
          (int) (blue + errB * scale) };
      if (candidate[0] < 0) {
        candidate[0] = 0;
      } else if (candidate[0] > 255) {
        candidate[0] = 255;
      }

      if (candidate[1] < 0) {
        candidate[1] = 0;
      } else if (candidate[1] > 255) {
        candidate[1] = 255;
      }

      if (candidate[2] < 0) {
        candidate[2] = 0;
      } else if (candidate[2] > 255) {
        candidate[2] = 255;
      }

      if (mode == 0) {
        rgbToLab(candidate[0], candidate[1], candidate[2], pixelLab);
      }

      geResult = 1e99;
      bestIndex = i % size;
      for (int j = offset; j < size; j++) {
        if (compactMode) {
          if (!((j < 32) && (j >= offset)) && !(j >= offset + 32)) {
            // Skip unavailable colors
            continue;
          }
        }

        final double distance = mode != 0 ? weightedColorDistance(rgb[3 * j], rgb[3 * j + 1], rgb[3 * j + 2],
            candidate[0], candidate[1], candidate[2])
            : ciede2000Distance(labCache[j], pixelLab);
        // RGB distance for larger images or palettes, Lab distance otherwise
        if (distance < geResult) {
          geResult = distance;
          bestIndex = j;
        }
      }

      mapping[i] = bestIndex;

      errR += red - rgb[3 * bestIndex];
      errG += green - rgb[3 * bestIndex + 1];
      errB += blue - rgb[3 * bestIndex + 2];
    }

    Arrays.sort(mapping, new LumaSubsetComparator(this, luma));
    return mapping[orderMatrix[(x & 7) + ((y & 7) << 3)]];
  }

  /** Weighted RGB distance with an added luma difference term. */
  private static double weightedColorDistance(
      final int r1,
      final int g1,
      final int b1,
      final int r2,
      final int g2,
      final int b2) {
    // Luma uses the weights 299, 587 and 114 over 1000, so dividing by 255000 gives a value from 0
    // to 1. Black against white gives 0.75 + 1 = 1.75.
    final int luma1 = r1 * 299 + g1 * 587 + b1 * 114;
    final int luma2 = r2 * 299 + g2 * 587 + b2 * 114;
    final double dY = (luma1 / 255000.0) - (luma2 / 255000.0);
    final double dR = (r1 - r2) / 255.0;
    final double dG = (g1 - g2) / 255.0;
    final double dB = (b1 - b2) / 255.0;

    return (dR * dR * 0.299 + dG * dG * 0.587 + dB * dB * 0.114) * 0.75 + dY * dY;
  }

  /** CIEDE2000 difference of two RGB colours, scaled by 100. */
  private double ciede2000Distance(
      final int r1,
      final int g1,
      final int b1,
      final int r2,
      final int g2,
      final int b2) {
    // This int form converts both colours on every call.
    final double[] labA = new double[3], labB = new double[3];
    rgbToLab(r1, g1, b1, labA);
    rgbToLab(r2, g2, b2, labB);

    final double Cab1 = Math.sqrt(labA[1] * labA[1] + labA[2] * labA[2]),
        Cab2 = Math.sqrt(labB[1] * labB[1] + labB[2] * labB[2]);
    final double CabT = (Cab1 + Cab2) / 2.0;
    final double CabT3 = CabT * CabT * CabT;
    final double CabT7 = CabT3 * (CabT3 * CabT);
    final double G = 0.5 * (1 - Math.sqrt(CabT7 / (CabT7 + 6103515625e0)));

    final double apl = (1.0 + G) * labA[1], apr = (1.0 + G) * labB[1];
    final double Cpl = Math.sqrt(apl * apl + labA[2] * labA[2]),
        Cpr = Math.sqrt(apr * apr + labB[2] * labB[2]);
    // A zero chroma product also sets both hue angles to 0 before they are used.
    final boolean cfzero = Cpl * Cpr == 0.0;
    final double hpl = ((cfzero) ? 0.0 : (Math.atan2(labA[2], apl) * 180.0 / Math.PI) + 360.0) % 360.0;
    final double hpr = ((cfzero) ? 0.0 : (Math.atan2(labB[2], apr) * 180.0 / Math.PI) + 360.0) % 360.0;

    final double dL = labB[0] - labA[0], dC = Cpr - Cpl;
    final double diff = Math.abs(hpl - hpr);

    double dh;
    if (cfzero) {
      dh = 0;
    } else {
      if (diff <= 180) {
        dh = hpr - hpl;
      } else if ((diff > 180) && (hpr <= hpl)) {
        dh = hpr - hpl + 360;
      } else {
        dh = hpr - hpl - 360;
      }
    }
    dh = 2 * Math.sqrt(Cpl * Cpr) * (Math.sin(dh * Math.PI / 360));

    final double labAL = (labA[0] + labB[0]) / 2.0;
    final double labACp = (Cpl + Cpr) / 2.0;

    // Mean hue angle in degrees
    double labACph;
    if (cfzero) {
      labACph = 0.0;
    } else {
      if (diff <= 180.0) {
        labACph = (hpl + hpr) / 2.0;
      } else if ((diff > 180.0) && (hpl + hpr < 360.0)) {
        labACph = (hpl + hpr + 360.0) / 2.0;
      } else {
        labACph = (hpl + hpr - 360.0) / 2.0;
      }
    }

    final double hueTerm = 1.0 - 0.17 * Math.cos(toRadians(labACph - 30.0))
        + 0.24 * Math.cos(toRadians(labACph * 2.0))
        + 0.32 * Math.cos(toRadians(labACph * 3.0 + 6.0))
        - 0.2 * Math.cos(toRadians(labACph * 4.0 - 63.0));

    double SL = 1.0
        + 0.015 * ((labAL - 50.0) * (labAL - 50.0)) / Math.sqrt(20 + ((labAL - 50.0) * (labAL - 50.0)));
    final double SC = 1.0 + 0.045 * labACp;
    final double SH = 1.0 + hueTerm * 0.015 * labACp;
    final double dtheta = 30.0 * Math.exp(-((labACph - 275.0) / 25.0) * ((labACph - 275.0) / 25.0));

    final double labACp3 = labACp * labACp * labACp;
    final double labACp7 = labACp3 * (labACp3 * labACp);
    final double RC = 2.0 * Math.sqrt(labACp7 / (labACp7 + 6103515625e0));

    final double RT = -Math.sin(toRadians(dtheta * 2.0)) * RC;

    if (ham6Mode || ham10Mode || ham8Mode) {
      // In any of the three HAM modes the lightness difference counts unweighted
      SL = 1.0;
    }
    // Scaled by 100 like the two-array ciede2000Distance; callers only compare results
    return (Math.sqrt((dL / SL) * (dL / SL) + (dC / SC) * (dC / SC) + (dh / SH) * (dh / SH)
        + RT * (dC / SC) * (dh / SH)))
        * 100;
  }

  /**
   * The first term compares the target with the mixed colour. The second compares the two entries
   * with each other, times 0.05, so widely separated pairs score worse.
   */
  private double combinedColorDistance(
      final int firstR1,
      final int firstG1,
      final int firstB1,
      final int firstR2,
      final int firstG2,
      final int firstB2,
      final int secondR1,
      final int secondG1,
      final int secondB1,
      final int secondR2,
      final int secondG2,
      final int secondB2) {
    return weightedColorDistance(firstR1, firstG1, firstB1, firstR2, firstG2, firstB2)
        + 0.05
            * weightedColorDistance(secondR1, secondG1, secondB1, secondR2, secondG2, secondB2);
  }

  /**
   * Same sum as combinedColorDistance; the sampled-pair searches call this one.
   */
  private double combinedColorDistanceAlt(
      final int firstR1,
      final int firstG1,
      final int firstB1,
      final int firstR2,
      final int firstG2,
      final int firstB2,
      final int secondR1,
      final int secondG1,
      final int secondB1,
      final int secondR2,
      final int secondG2,
      final int secondB2) {
    return weightedColorDistance(firstR1, firstG1, firstB1, firstR2, firstG2, firstB2)
        + 0.05 * weightedColorDistance(secondR1, secondG1, secondB1, secondR2, secondG2, secondB2);
  }

  /** Returns 1, 2 or 3 for the channel (R, G, B) with the largest squared difference. */
  private static int changedChannel(
      final int firstR,
      final int firstG,
      final int firstB,
      final int secondR,
      final int secondG,
      final int secondB) {
    int maxIndex = 0;
    final int[] difference = new int[3];
    difference[0] = (firstR - secondR) * (firstR - secondR);
    difference[1] = (firstG - secondG) * (firstG - secondG);
    difference[2] = (firstB - secondB) * (firstB - secondB);

    // Ties keep the earlier channel, red before green before blue, so equal colours give 1.
    for (int i = 0; i < 3; i++) {
      if (difference[i] > difference[maxIndex]) {
        maxIndex = i;
      }
    }

    return maxIndex + 1;
  }

  // Orders palette indices by luma, ascending (dark to light); owner is unused.
  private static class LumaIndexComparator implements java.util.Comparator<Integer> {
    private final int[] luma;

    LumaIndexComparator(final ColorPairSearch owner, final int[] luma) {
      this.luma = luma;
    }

    @Override
    public int compare(final Integer a, final Integer b) {
      // Indices must be below luma.length. Every pick is, since it comes from 0 to size - 1 or
      // from i % size.
      return Integer.compare(luma[a], luma[b]);
    }
  }

  /**
   * Same ordering as LumaIndexComparator. ditherPixelPaletteRange, ditherPixelLab and
   * ditherPixelLabRange each sort with their own subclass.
   */
  private static final class LumaRangeComparator extends LumaIndexComparator { LumaRangeComparator(final ColorPairSearch owner, final int[] luma) { super(owner, luma); } }
  private static final class LumaSortComparator extends LumaIndexComparator { LumaSortComparator(final ColorPairSearch owner, final int[] luma) { super(owner, luma); } }
  private static final class LumaSubsetComparator extends LumaIndexComparator { LumaSubsetComparator(final ColorPairSearch owner, final int[] luma) { super(owner, luma); } }
}
