package app;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Holds the option flags and working state for a dither pass. The palette lives in the instance
 * fields order and paletteSize rather than in locals. dither rewrites both, as well as
 * exactPalette, frames[0] and debugImages[0].
 */
public final class ColorPairSearch implements Runnable {
    private Boolean enabled;
    private BufferedImage previewImage;
    private BufferedImage mask;
    /**
     * Palette as flat red, green, blue values: entry p sits at 3 * p, 3 * p + 1 and 3 * p + 2. The
     * one-step look-ahead can read 256 entries, so it then needs 768 values. Entries past
     * paletteSize are zeroed on each refresh.
     */
    private int[] order;
    /**
     * Number of live entries in order. In compact mode dither sets it to 32 for quantising and
     * back to 64 once the half-bright copies are added.
     */
    private int paletteSize;
    /**
     * Limits which candidate indices may win the cost search in dither.
     */
    private boolean strictMatch;
    /**
     * When set, targets are snapped, the 23-slot layouts with 16 palette entries are used, codes
     * carry the 0x10, 0x20 and 0x30 tags, and patternOrder applies.
     */
    private boolean disableLightnessWeight;
    /**
     * When set, the 67-slot layouts with 64 palette entries are used and codes carry the 0x40,
     * 0x80 and 0xC0 tags. It also sizes the per-step arrays in dither.
     */
    private boolean disableHueWeight;
    /**
     * Overwritten at the start of every dither call from disableHueWeight, matchMode and reversed,
     * so a value set beforehand does not last into the pass.
     */
    private boolean exactPalette;
    /**
     * When set, channel-change targets are the raw source values and the one-step look-ahead limit
     * grows to 816.
     */
    private boolean disableChromaWeight;
    private boolean boostEdges;
    private boolean grayscale;
    private boolean clampValues;
    private boolean adjustHue;
    private boolean adjustBrightness;
    private boolean adjustContrast;
    private boolean adjustSaturation;
    private boolean adjustGamma;
    /**
     * A palette of 32 quantised colours plus 32 half-bright copies; the index lookups then use the
     * From variants with endColumn.
     */
    private boolean compactMode;
    /**
     * Required for any palette refresh; while it is set flatRun stays 0.
     */
    private boolean enabled2;
    /**
     * Pairs rows for palette building: each even row builds from itself and the row below, and the
     * odd row keeps that palette unless a palette image is used.
     */
    private boolean cropped;
    /**
     * Selects the full two-step look-ahead layouts and the per-row fill of their palette slots.
     */
    private boolean blended;
    /**
     * Selects the look-ahead layouts whose second step has only four options: three channel holds
     * or the nearest palette colour.
     */
    private boolean masked;
    /**
     * With disableLightnessWeight set, selects the three-step look-ahead.
     */
    private boolean doubleRowPattern;
    private boolean allowRemap;
    /**
     * Either this or allowRemap enables the compact-mode lookups and the snapping of the palette
     * pick.
     */
    private boolean threaded;
    /**
     * Enables the Lab-based nearest lookup, the one-step look-ahead and the full search range; in
     * ditherMode 8 it picks the luma variants.
     */
    private boolean matchLuma;
    private boolean errorDiffusion;
    /**
     * errorDiffusion alone only computes the error. A kernel runs only if this or one of the
     * adjust, boostEdges or grayscale flags is also set.
     */
    private boolean diffuseAll;
    /**
     * Multiplies the error before the kernel weights; in ditherMode 8 it is passed to the
     * scale-based lookups.
     */
    private double errorScale;
    /**
     * 1 selects the Lab-based costs in the look-ahead searches and is needed for exactPalette and
     * for opening a rewind range; other values use colorDistance.
     */
    private int matchMode;
    /**
     * 0 lets the cost search pick the channel. 1, 2 and 3 force a fixed channel sequence while
     * disableLightnessWeight is set. Any non-zero value stops rewind ranges from opening.
     */
    private int patternOrder;
    /**
     * Compared as a number. It must equal 2 for exactPalette, be at least 2 for the rewind reasons
     * and be at least 3 for the pure-red check.
     */
    private int reversed;
    /**
     * Passed unchanged to the ...From lookups in compact mode.
     */
    private int endColumn;
    /**
     * frames[0] is the output image and is also read back. Its pixel left of x is the colour that
     * channel changes start from, so it must be at least as large as source.
     */
    private BufferedImage[] frames;
    /**
     * debugImages[0] gets one colour per written pixel, showing which kind of choice was made.
     */
    private BufferedImage[] debugImages;

    /**
     * Dithers the rows of source that belong to threadIndex: rows threadIndex, threadIndex + n,
     * threadIndex + 2n, ..., with n = rowsDone.length. With n = 4, thread 1 handles rows 1, 5, 9.
     * Each output pixel is either a palette entry or the previous output pixel with one channel
     * replaced. The result goes to frames[0], a code to codes[x][y] and the int-cast error to
     * errorMap[x][y], both indexed column first. ditherMode 0 to 5 pick an error kernel and 6 to 9
     * an index lookup. source is changed in place by error diffusion.
     */
    private void dither(Boolean usePaletteImage, BufferedImage paletteImage, int threadIndex, int width, int height,
            BufferedImage source, BufferedImage rowImage, int candidateCount, int tableSize, int ditherMode,
            int[][] codes, int[][] errorMap, int[] rowsDone, double[] maxErrors) {
        // Rewind state. It is declared once per call, not per row, so a range or lastChannel left
        // at the end of one row carries into the next row this thread handles. rewindStart of -1
        // means no range is open.
        int rewinding = 0;
        int skipWrite = 0;
        int rewindStart = -1;
        int rewindEnd = -1;
        int lastChannel = -1;
        double[] lab = new double[3];
        double[] labCurrent = new double[3];
        double[] labNext = new double[3];
        double maxError = 0.0;
        // One slot per candidate index; unscored slots stay at the sentinel set per pixel.
        // candidateCount must cover the largest index the active layout writes. Examples: 48668
        // for the three-step look-ahead, 17956 for the blended hue layout, and 816 for the
        // one-step look-ahead over 256 palette entries.
        double[] costs = new double[candidateCount];
        double[] labAt0 = new double[3];
        double[] labAt1 = new double[3];
        double[] labAt2 = new double[3];
        double[] labAt3 = new double[3];
        double[] distScratch = new double[3];
        double[] distCache = new double[3];
        double[] nextScratch = new double[3];
        double[] nextCache = new double[3];
        // Sized to the slot layout: 23 slots while hue weighting is on (7 moves plus 16 palette
        // entries), 67 when it is off (3 moves plus 64 palette entries).
        double[] stepCosts1 = new double[!disableHueWeight ? 23 : 67];
        // Second-step costs: 23 * 23 = 529 or 67 * 67 = 4489 for the full layouts. With masked it
        // is 23 * 4 = 92 or 67 * 4 = 268, because the second step then has only three holds and
        // one nearest-palette option.
        double[] stepCosts2 = new double[!disableHueWeight ? !masked ? 529 : 92 : 67 * (masked ? 4 : 67)];
        // Per-palette costs: 16 or 64 entries for the full layouts, and one entry with masked,
        // where only the nearest palette colour is scored.
        double[] paletteCosts = new double[!disableHueWeight || masked ? !masked ? 16 : 1 : 64];
        // Candidate colours for one, two and three steps, indexed like the cost tables. tableSize
        // must be at least 23 for the lightness layouts and 67 for the hue layouts, since up to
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
        int rewindReason = -1;
        double[] paletteL = new double[this.paletteSize];
        double[] paletteA = new double[this.paletteSize];
        double[] paletteB = new double[this.paletteSize];
        // Recomputed on every call. Only when all three conditions hold do the look-ahead targets
        // keep full 8-bit values, and the final pass then clears the low two bits of every output
        // pixel.
        exactPalette = disableHueWeight && matchMode == 1 && reversed == 2;
        // Seeds the Lab copies before the first refresh. In compact mode this reads 64 entries
        // whatever paletteSize is, so order and the Lab arrays need room for 64.
        for (int p = 0; p < (!compactMode ? this.paletteSize : 64); p++) {
            lab = new double[3];
            rgbToLab(order[3 * p], order[3 * p + 1], order[3 * p + 2], lab);
            paletteL[p] = lab[0];
            paletteA[p] = lab[1];
            paletteB[p] = lab[2];
        }
        for (int y = threadIndex; y < height; y += rowsDone.length) {
            Boolean refreshPalette;
            // Without a usable palette image, the palette is rebuilt every row, or only on even
            // rows when cropped, since that palette also covers the odd row below. With a palette
            // image only even rows refresh. Nothing is rebuilt unless enabled2 is set.
            // usePaletteImage is unboxed here and must not be null.
            if ((refreshPalette = !usePaletteImage.booleanValue() || paletteImage == null
                    ? !cropped || cropped && y % 2 == 0
                    : y % 2 == 0) && enabled2) {
                // Rebuild the palette for this row
                if (!usePaletteImage || paletteImage == null || !disableLightnessWeight) {
                    if (compactMode) {
                        // Quantise to 32 colours here. The other 32 are the half-bright copies
                        // added below, after which paletteSize goes back to 64.
                        this.paletteSize = 32;
                    }
                    // Each source pixel fills a whole 256-row column, so the quantiser sees every
                    // pixel of the row with equal weight. This rebinds the rowImage parameter for
                    // the rest of the call.
                    rowImage = new BufferedImage(source.getWidth(null), 256, BufferedImage.TYPE_3BYTE_BGR);
                    // From 64 entries up the colours are used as read. Below that, every channel
                    // goes through snapToLevel, both here and after quantising.
                    if (this.paletteSize >= 64) {
                        for (int x = 0; x < width; x++) {
                            Color color;
                            int red = (color = new Color(source.getRGB(x, y))).getRed();
                            int green = color.getGreen();
                            int blue = color.getBlue();
                            for (int py = 0; py < 256; py++) {
                                rowImage.setRGB(x, py, new Color(red, green, blue).getRGB());
                            }
                            // When cropped, the even rows of each column are overwritten with the
                            // pixel below. Rows y and y + 1 then each supply 128 of the 256
                            // samples and share one palette.
                            if (cropped && y + 1 < height) {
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
                            if (cropped && y + 1 < height) {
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
                    // The result is read as flat r, g, b values like order, and must not be longer
                    // than order.
                    int[] quantized = quantizePalette(rowImage, this.paletteSize, 2);
                    for (int p = 0; p < quantized.length; p++) {
                        if (this.paletteSize >= 64) {
                            order[p] = quantized[p];
                        } else {
                            order[p] = snapToLevel(quantized[p]);
                        }
                    }
                    // Entries beyond what the quantiser returned are cleared, so colours from an
                    // earlier row cannot be picked; cleared entries act as black.
                    for (int length = quantized.length; length < order.length; length++) {
                        order[length] = 0;
                    }
                    if (!compactMode) {
                        if (this.paletteSize < 64) {
                            // Make duplicate palette entries distinct
                            for (int p = 0; p < this.paletteSize; p++) {
                                int r0 = order[3 * p];
                                int g0 = order[3 * p + 1];
                                int b0 = order[3 * p + 2];
                                for (int q = 0; q < this.paletteSize; q++) {
                                    // Every other entry equal to entry p is replaced by a value
                                    // built from the low four bits of p's channels, so entry p
                                    // itself keeps its colour.
                                    if (q != p && r0 == order[3 * q] && g0 == order[3 * q + 1]
                                            && b0 == order[3 * q + 2]) {
                                        int dupRed = r0;
                                        int dupGreen = g0;
                                        int dupBlue = b0;
                                        int lowRed;
                                        int halfRed;
                                        // Half of the low nibble is copied into both nibbles.
                                        // Example: 0x37 gives low 7, half 3 and 0x33; 0xFF gives
                                        // 0x77.
                                        int newRed = (halfRed = (lowRed = dupRed & 0xf) >> 1) | halfRed << 4;
                                        int lowGreen;
                                        int halfGreen;
                                        int newGreen = (halfGreen = (lowGreen = dupGreen & 0xf) >> 1) | halfGreen << 4;
                                        int lowBlue;
                                        int halfBlue;
                                        int newBlue = (halfBlue = (lowBlue = dupBlue & 0xf) >> 1) | halfBlue << 4;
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
                    // Row y of the palette image holds this row's palette, one entry per pixel. It
                    // must be at least paletteSize wide and as tall as source.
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
                // The Lab copies must follow every palette change, because nearestLabIndex reads
                // them instead of order.
                for (int p = 0; p < this.paletteSize; p++) {
                    rgbToLab(order[3 * p], order[3 * p + 1], order[3 * p + 2], lab);
                    paletteL[p] = lab[0];
                    paletteA[p] = lab[1];
                    paletteB[p] = lab[2];
                }
            }
            // The per-pixel builders below only fill the move slots: 0 to 6 in the 23-slot layouts
            // and 0 to 2 in the 67-slot ones. The palette slots are filled here once per row. Slot
            // s >= 7 holds entry s - 7, so slots 7 to 22 are entries 0 to 15.
            if (disableLightnessWeight & blended) {
                for (int k = 0; k < 23; k++) {
                    int slot;
                    if ((slot = k % 23) >= 7) {
                        int p = slot - 7;
                        reds1[k] = order[3 * p];
                        greens1[k] = order[3 * p + 1];
                        blues1[k] = order[3 * p + 2];
                    }
                }
                // Skipped with masked. That layout uses 92 second-level entries, and its palette
                // option is written per pixel instead.
                if (!masked) {
                    for (int k = 0; k < 529; k++) {
                        int slot;
                        // At this level the slot is the second step's choice, k / 23 % 23. So a
                        // palette pick at x + 1 replaces all three channels, whatever x chose.
                        if ((slot = k / 23 % 23) >= 7) {
                            int p = slot - 7;
                            reds2[k] = order[3 * p];
                            greens2[k] = order[3 * p + 1];
                            blues2[k] = order[3 * p + 2];
                        }
                    }
                }
            }
            // Same scheme for the hue layouts: slot s >= 3 holds entry s - 3, covering entries 0
            // to 63, with 67 * 67 = 4489 second-level entries.
            if (disableHueWeight & blended) {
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
            // The three-step look-ahead also needs the third level: 23^3 = 12167 entries, keyed on
            // k / 529 % 23.
            if (disableLightnessWeight & doubleRowPattern) {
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
            double errRed = 0.0;
            double errGreen = 0.0;
            double errBlue = 0.0;
            for (int x = 0; x < width; x++) {
                int rgb = source.getRGB(x, y);
                Color color;
                int red = (color = new Color(rgb)).getRed();
                int green = color.getGreen();
                int blue = color.getBlue();
                // The previous colour is what was written to frames[0] at x - 1, not the source.
                // At x = 0 it stays 0, that is black.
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
                // RGB distance is used unless matchLuma is on and none of the listed flags apply;
                // then the cached Lab palette is used. In compact mode the ...From variants are
                // used, and they also take endColumn.
                if (allowRemap || threaded) {
                    if (!matchLuma || clampValues || disableLightnessWeight || disableHueWeight || disableChromaWeight
                            || errorDiffusion && !adjustHue && !adjustBrightness && !adjustContrast
                                    && !adjustSaturation && !adjustGamma && !compactMode) {
                        if (!compactMode) {
                            // rewinding == 0 is passed to every distance call, so those calls see
                            // false only while a range is being redone.
                            index = nearestPaletteIndex(red, green, blue, order, rewinding == 0, distScratch, distCache);
                        } else {
                            index = nearestPaletteIndexFrom(red, green, blue, order, rewinding == 0, distScratch,
                                    distCache, endColumn);
                        }
                    } else if (!compactMode) {
                        index = nearestLabIndex(red, green, blue, distScratch, distCache, paletteL, paletteA, paletteB);
                    } else {
                        index = nearestLabIndexFrom(red, green, blue, distScratch, distCache, paletteL, paletteA,
                                paletteB, endColumn);
                    }
                    palRed = order[3 * index];
                    palGreen = order[3 * index + 1];
                    palBlue = order[3 * index + 2];
                    if (disableLightnessWeight || adjustHue || adjustBrightness || adjustContrast || adjustSaturation
                            || adjustGamma) {
                        palRed = snapToLevel(palRed);
                        palGreen = snapToLevel(palGreen);
                        palBlue = snapToLevel(palBlue);
                    }
                } else {
                    if (!matchLuma || clampValues || disableLightnessWeight || disableHueWeight || disableChromaWeight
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
                // The error is taken against this first palette pick. That is before ditherMode 6
                // to 9 may swap the index and before the cost search may choose a channel change,
                // so the spread amount ignores the final output. Example: source red 200, palette
                // red 180 and errorScale 1.0 give errRed 20.
                if (errorDiffusion) {
                    errRed = errorScale * (red - palRed);
                    errGreen = errorScale * (green - palGreen);
                    errBlue = errorScale * (blue - palBlue);
                }
                // Error diffusion kernels, chosen by ditherMode
                if (errorDiffusion && ditherMode == 1 && (diffuseAll || adjustHue || adjustBrightness || adjustContrast
                        || adjustSaturation || adjustGamma || boostEdges || grayscale)) {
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
                // Six neighbours each get one eighth: right, two right, lower left, below, lower
                // right and two below. Only 6/8 of the error spreads; with errRed 32 each
                // neighbour gains 4.
                if (errorDiffusion && ditherMode == 0 && (diffuseAll || adjustHue || adjustBrightness || adjustContrast
                        || adjustSaturation || adjustGamma || boostEdges || grayscale)) {
                    // The division is in place. ditherMode is fixed for the call, so no other
                    // kernel sees the reduced error, and errRed is recomputed at the next pixel.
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
                // Three-row kernel in 48ths: 7 and 5 to the right; 3, 5, 7, 5, 3 on the next row;
                // 1, 3, 5, 3, 1 two rows down. The weights sum to 48, so the whole error spreads;
                // with errRed 48 the right neighbour gains 7.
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
                // Kernel in 32nds: 5 and 3 to the right; 2, 4, 5, 4, 2 below; 2, 3, 2 two rows
                // down, 32 in all. With errRed 64, errRed becomes 2 and the right neighbour gains
                // 10.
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
                // Two-row kernel in 16ths: 4 and 3 to the right; 1, 2, 3, 2, 1 below, 16 in all.
                // With errRed 32, the right neighbour gains 8.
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
                // Quarter weights: 2 to the right, 1 to the lower left and 1 below, summing to
                // 4/4. With errRed 8 the right neighbour gains 4.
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
                // Modes 6 to 9 replace the palette pick instead of spreading error, and only while
                // lightness weighting is on. palRed and the other channels are reloaded from the
                // new index, but the error computed above is not redone.
                if (errorDiffusion && ditherMode == 6 && !disableLightnessWeight && (diffuseAll || adjustHue
                        || adjustBrightness || adjustContrast || adjustSaturation || adjustGamma || boostEdges
                        || grayscale)) {
                    if (!compactMode) {
                        index = orderedDitherIndex(red, green, blue, order, this.paletteSize, x, y);
                    } else {
                        index = orderedDitherIndexFrom(red, green, blue, order, this.paletteSize, x, y, endColumn);
                    }
                    palRed = order[3 * index];
                    palGreen = order[3 * index + 1];
                    palBlue = order[3 * index + 2];
                }
                if (errorDiffusion && ditherMode == 7 && !disableLightnessWeight && (diffuseAll || adjustHue
                        || adjustBrightness || adjustContrast || adjustSaturation || adjustGamma || boostEdges
                        || grayscale)) {
                    if (!compactMode) {
                        index = patternDitherIndex(red, green, blue, order, this.paletteSize, x, y);
                    } else {
                        index = patternDitherIndexFrom(red, green, blue, order, this.paletteSize, x, y, endColumn);
                    }
                    palRed = order[3 * index];
                    palGreen = order[3 * index + 1];
                    palBlue = order[3 * index + 2];
                }
                if (errorDiffusion && ditherMode == 8 && !disableLightnessWeight && (diffuseAll || adjustHue
                        || adjustBrightness || adjustContrast || adjustSaturation || adjustGamma || boostEdges
                        || grayscale)) {
                    // Inside this branch the mode argument is always 1; in the two branches below
                    // it is always 0.
                    if (matchLuma) {
                        if (!compactMode) {
                            index = ditherIndexByScaleWithLuma(red, green, blue, order, this.paletteSize, x, y,
                                    !matchLuma ? 0 : 1, errorScale);
                        } else {
                            index = ditherIndexByScaleWithLumaFrom(red, green, blue, order, this.paletteSize, x, y,
                                    !matchLuma ? 0 : 1, errorScale, endColumn);
                        }
                    } else if (!compactMode) {
                        index = ditherIndexByScale(red, green, blue, order, this.paletteSize, x, y,
                                !matchLuma ? 0 : 1, errorScale);
                    } else {
                        index = ditherIndexByScaleFrom(red, green, blue, order, this.paletteSize, x, y,
                                !matchLuma ? 0 : 1, errorScale, endColumn);
                    }
                    palRed = order[3 * index];
                    palGreen = order[3 * index + 1];
                    palBlue = order[3 * index + 2];
                }
                if (errorDiffusion && ditherMode == 9 && !disableLightnessWeight && (diffuseAll || adjustHue
                        || adjustBrightness || adjustContrast || adjustSaturation || adjustGamma || boostEdges
                        || grayscale)) {
                    if (!compactMode) {
                        index = rowDitherIndex(red, green, blue, order, this.paletteSize, y);
                    } else {
                        index = rowDitherIndexFrom(red, green, blue, order, this.paletteSize, y, endColumn);
                    }
                    palRed = order[3 * index];
                    palGreen = order[3 * index + 1];
                    palBlue = order[3 * index + 2];
                }
                // Choose between a palette color and modifying one channel of the previous pixel
                if (disableLightnessWeight || disableHueWeight || disableChromaWeight) {
                    int modRed = red;
                    int modGreen = green;
                    int modBlue = blue;
                    // Targets for a channel change. With lightness weighting off they are snapped.
                    // Otherwise the top six bits come from the source and the low two from the
                    // previous output: source red 0x9E with previous red 0x41 gives 0x9C + 1 =
                    // 0x9D. With chroma weighting off, or with exactPalette, they stay the raw
                    // source values.
                    if (!disableChromaWeight && !exactPalette) {
                        if (disableLightnessWeight) {
                            modRed = snapToLevel(modRed);
                            modGreen = snapToLevel(modGreen);
                            modBlue = snapToLevel(modBlue);
                        } else {
                            int keepRed = prevRed;
                            int keepGreen = prevGreen;
                            int keepBlue = prevBlue;
                            modRed = (modRed & 0xfc) + (keepRed & 3);
                            modGreen = (modGreen & 0xfc) + (keepGreen & 3);
                            modBlue = (modBlue & 0xfc) + (keepBlue & 3);
                        }
                    }
                    // 9.99999999E08 marks a slot as not a candidate. Because the search uses
                    // strict less-than, such a slot never wins over one with a lower score.
                    for (int c = 0; c < costs.length; c++) {
                        costs[c] = 9.99999999E08;
                    }
                    int flatRun;
                    // flatRun can be 1 only when x > 0, lightness weighting is off, blended or
                    // doubleRowPattern is set, and enabled2 is clear. It then needs the output at
                    // x - 1 to equal rowImage at x, and rowImage to be constant over x to x + 2,
                    // clamped at the right edge. With enabled2 clear no palette rebuild has
                    // replaced rowImage, so the caller's rowImage must cover width by height.
                    if (x <= 0 || !disableLightnessWeight || !blended && !doubleRowPattern || enabled2) {
                        flatRun = 0;
                    } else {
                        flatRun = frames[0].getRGB(x - 1, y) != rowImage.getRGB(x, y)
                                || rowImage.getRGB(x, y) != rowImage.getRGB(x >= width - 1 ? x : x + 1, y)
                                || rowImage.getRGB(x >= width - 1 ? x : x + 1, y)
                                != rowImage.getRGB(x >= width - 2 ? x >= width - 1 ? x : x + 1 : x + 2, y) ? 0 : 1;
                    }
                    // The limit is the size of the layout about to be filled. 96 = 48 + 3 * 16,
                    // 240 = 48 + 3 * 64 and 816 = 48 + 3 * 256 are for the one-step look-ahead.
                    // 2116 = 4 * 529, 17956 = 4 * 4489 and 48668 = 4 * 12167 are for the full two-
                    // and three-step layouts. 368 = 4 * 92 and 1072 = 4 * 268 are for masked.
                    // Later assignments win, so masked overrides the rest.
                    int candidateLimit = 96;
                    if (disableHueWeight) {
                        candidateLimit = 240;
                    }
                    if (disableChromaWeight) {
                        candidateLimit = 816;
                    }
                    if (disableLightnessWeight && blended && flatRun == 0) {
                        candidateLimit = 2116;
                    }
                    if (disableHueWeight && blended && flatRun == 0) {
                        candidateLimit = 17956;
                    }
                    if (disableLightnessWeight && doubleRowPattern && flatRun == 0) {
                        candidateLimit = 48668;
                    }
                    if (disableLightnessWeight && masked) {
                        candidateLimit = 368;
                    }
                    if (disableHueWeight && masked) {
                        candidateLimit = 1072;
                    }
                    // ±17 targets for moves 3 to 6 of the lightness layouts. They stay unchanged
                    // only at exactly 0 or 255; for example, 34 gives 17 and 51.
                    int redDown = modRed <= 0 ? modRed : modRed - 17;
                    int redUp = modRed >= 255 ? modRed : modRed + 17;
                    int blueDown = modBlue <= 0 ? modBlue : modBlue - 17;
                    int blueUp = modBlue >= 255 ? modBlue : modBlue + 17;
                    // One-step look-ahead. For c < 16, c % 4 is the choice at x (0 palette, 1 red,
                    // 2 green, 3 blue) and c / 4 is what x + 1 then does. 0 means x + 1 takes its
                    // own nearest palette colour; 1 to 3 mean it replaces red, green or blue with
                    // its own value. costs[48 + 3 * p + ch] puts palette entry p at x and has x +
                    // 1 replace channel ch. Slots 16 to 47 stay at the sentinel.
                    if ((matchLuma || flatRun != 0) && (disableLightnessWeight
                            && (!blended && !doubleRowPattern || flatRun != 0) || disableHueWeight
                            || disableChromaWeight)) {
                        // Look one pixel ahead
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
                        // Full-value branch: x + 1 takes its exact channel value. 256 palette
                        // entries are tried, or 64 with exactPalette, so order needs 768 values in
                        // the first case.
                        if (!disableLightnessWeight) {
                            if (!disableHueWeight || exactPalette) {
                                int holdRed = nextRed;
                                int holdGreen = nextGreen;
                                int holdBlue = nextBlue;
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
                                // Hue branch without exactPalette. When x + 1 replaces a channel,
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
                                    // Both pixels are converted to Lab once, and every candidate
                                    // colour is measured against those fixed values.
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
                            // Lightness branch: every target is snapped, and both cost terms are
                            // measured from the snapped values rather than the raw source. Only 16
                            // palette entries take part.
                            int holdRed = !disableLightnessWeight ? nextRed : snapToLevel(nextRed);
                            int holdGreen = !disableLightnessWeight ? nextGreen : snapToLevel(nextGreen);
                            int holdBlue = !disableLightnessWeight ? nextBlue : snapToLevel(nextBlue);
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
                    } else if (!disableHueWeight || !blended || masked) {
                        // The layout is chosen by flags, checked in this order. Hue weighting off
                        // and masked gives 67 x 4 prefixes (1072 candidates). Lightness off,
                        // blended and unmasked gives 23 x 23 prefixes (2116). Lightness off and
                        // masked gives 23 x 4 (368). Lightness off with doubleRowPattern gives the
                        // three-step layout (48668). Anything else scores only indices 0 to 3. The
                        // case of hue off, blended and unmasked is the final else further down
                        // (17956).
                        if (!disableHueWeight || !masked) {
                            if (!disableLightnessWeight || !blended || masked) {
                                if (!disableLightnessWeight || !masked) {
                                    if (!disableLightnessWeight || !doubleRowPattern) {
                                        // Only the four choices at x are scored. With lightness
                                        // weighting off the distances are taken from the snapped
                                        // targets instead of the source.
                                        if (!disableLightnessWeight) {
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
                                        // Pixels past the right edge repeat the last real one, so
                                        // near the edge the same colour is scored again.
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
                                        if (disableLightnessWeight) {
                                            int holdRed = !disableLightnessWeight ? nextRed : snapToLevel(nextRed);
                                            int holdGreen = !disableLightnessWeight ? nextGreen : snapToLevel(nextGreen);
                                            int holdBlue = !disableLightnessWeight ? nextBlue : snapToLevel(nextBlue);
                                            int holdRedDown = holdRed <= 0 ? holdRed : holdRed - 17;
                                            int holdRedUp = holdRed >= 255 ? holdRed : holdRed + 17;
                                            int holdBlueDown = holdBlue <= 0 ? holdBlue : holdBlue - 17;
                                            int holdBlueUp = holdBlue >= 255 ? holdBlue : holdBlue + 17;
                                            int hold2Red = !disableLightnessWeight ? next2Red : snapToLevel(next2Red);
                                            int hold2Green = !disableLightnessWeight ? next2Green
                                                    : snapToLevel(next2Green);
                                            int hold2Blue = !disableLightnessWeight ? next2Blue
                                                    : snapToLevel(next2Blue);
                                            int hold2RedDown = hold2Red <= 0 ? hold2Red : hold2Red - 17;
                                            int hold2RedUp = hold2Red >= 255 ? hold2Red : hold2Red + 17;
                                            int hold2BlueDown = hold2Blue <= 0 ? hold2Blue : hold2Blue - 17;
                                            int hold2BlueUp = hold2Blue >= 255 ? hold2Blue : hold2Blue + 17;
                                            int hold3Red = !disableLightnessWeight ? next3Red : snapToLevel(next3Red);
                                            int hold3Green = !disableLightnessWeight ? next3Green
                                                    : snapToLevel(next3Green);
                                            int hold3Blue = !disableLightnessWeight ? next3Blue
                                                    : snapToLevel(next3Blue);
                                            // First level, 23 slots. Slots 0 to 2 replace red,
                                            // green or blue with the target. Slots 3 and 5 move
                                            // red down or up by 17, and 4 and 6 do the same for
                                            // blue. Slots 7 to 22 are the palette entries filled
                                            // once per row.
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
                                            // Second level: k % 23 is the choice at x and k / 23 %
                                            // 23 the choice at x + 1, applied on top of the first
                                            // level's colour. Example: k = 50 is move 4 at x (blue
                                            // down) followed by step 2 at x + 1 (blue set to
                                            // holdBlue).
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
                                            // Third level: k % 529 is the two-step prefix and k /
                                            // 529 % 23 is the step at x + 2.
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
                                            nearestPaletteIndex(hold3Red, hold3Green, hold3Blue, order,
                                                    rewinding == 0, distScratch, distCache);
                                            if (disableLightnessWeight && matchMode == 1) {
                                                rgbToLab(modRed, modGreen, modBlue, labAt0);
                                                rgbToLab(holdRed, holdGreen, holdBlue, labAt1);
                                                rgbToLab(hold2Red, hold2Green, hold2Blue, labAt2);
                                                rgbToLab(hold3Red, hold3Green, hold3Blue, labAt3);
                                            }
                                            double[] stepCosts3 = new double[12167];
                                            double[] paletteCosts2 = new double[16];
                                            for (int k = 0; k < 23; k++) {
                                                if (disableLightnessWeight && matchMode == 1) {
                                                    stepCosts1[k] = labDistance(labAt0, reds1[k], greens1[k],
                                                            blues1[k], rewinding == 0, distCache);
                                                } else {
                                                    stepCosts1[k] = colorDistance(modRed, modGreen, modBlue, reds1[k],
                                                            greens1[k], blues1[k], rewinding == 0, distScratch,
                                                            distCache);
                                                }
                                            }
                                            for (int k = 0; k < 16; k++) {
                                                if (disableLightnessWeight && matchMode == 1) {
                                                    paletteCosts[k] = labDistance(labAt1, order[3 * k],
                                                            order[3 * k + 1], order[3 * k + 2], rewinding == 0,
                                                            distCache);
                                                } else {
                                                    paletteCosts[k] = colorDistance(holdRed, holdGreen, holdBlue,
                                                            order[3 * k], order[3 * k + 1], order[3 * k + 2],
                                                            rewinding == 0, distScratch, distCache);
                                                }
                                            }
                                            // 161 = 7 * 23. Below it, the step at x + 1 is a
                                            // channel move and needs a fresh distance. From 161 up
                                            // it is palette entry k / 23 - 7, whose distance to
                                            // the x + 1 target does not depend on the step at x,
                                            // so paletteCosts is reused. Example: k = 200 gives
                                            // entry 200 / 23 - 7 = 1.
                                            for (int k = 0; k < 161; k++) {
                                                if (disableLightnessWeight && matchMode == 1) {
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
                                                if (disableLightnessWeight && matchMode == 1) {
                                                    paletteCosts2[k] = labDistance(labAt2, order[3 * k],
                                                            order[3 * k + 1], order[3 * k + 2], rewinding == 0,
                                                            distCache);
                                                } else {
                                                    paletteCosts2[k] = colorDistance(hold2Red, hold2Green, hold2Blue,
                                                            order[3 * k], order[3 * k + 1], order[3 * k + 2],
                                                            rewinding == 0, distScratch, distCache);
                                                }
                                            }
                                            // The same split one level up: 3703 = 7 * 529, and
                                            // from there the x + 2 step is palette entry k / 529 -
                                            // 7.
                                            for (int k = 0; k < 3703; k++) {
                                                if (disableLightnessWeight && matchMode == 1) {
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
                                            // The last term scores one more step against the x + 2
                                            // target, in four groups of 12167. The first three
                                            // groups set red, green or blue to it on top of the
                                            // three-step colour. The last group adds its distance
                                            // to black (0, 0, 0).
                                            for (int k = 0; k < 12167; k++) {
                                                if (disableLightnessWeight && matchMode == 1) {
                                                    costs[k] = stepCosts3[k % 12167] + labDistance(labAt2, hold2Red,
                                                            greens3[k % 12167], blues3[k % 12167], rewinding == 0,
                                                            distCache);
                                                } else {
                                                    costs[k] = stepCosts3[k % 12167] + colorDistance(hold2Red,
                                                            hold2Green, hold2Blue, hold2Red, greens3[k % 12167],
                                                            blues3[k % 12167], rewinding == 0, distScratch, distCache);
                                                }
                                            }
                                            for (int k = 12167; k < 24334; k++) {
                                                if (disableLightnessWeight && matchMode == 1) {
                                                    costs[k] = stepCosts3[k % 12167] + labDistance(labAt2,
                                                            reds3[k % 12167], hold2Green, blues3[k % 12167],
                                                            rewinding == 0, distCache);
                                                } else {
                                                    costs[k] = stepCosts3[k % 12167] + colorDistance(hold2Red,
                                                            hold2Green, hold2Blue, reds3[k % 12167], hold2Green,
                                                            blues3[k % 12167], rewinding == 0, distScratch, distCache);
                                                }
                                            }
                                            for (int k = 24334; k < 36501; k++) {
                                                if (disableLightnessWeight && matchMode == 1) {
                                                    costs[k] = stepCosts3[k % 12167] + labDistance(labAt2,
                                                            reds3[k % 12167], greens3[k % 12167], hold2Blue,
                                                            rewinding == 0, distCache);
                                                } else {
                                                    costs[k] = stepCosts3[k % 12167] + colorDistance(hold2Red,
                                                            hold2Green, hold2Blue, reds3[k % 12167],
                                                            greens3[k % 12167], hold2Blue, rewinding == 0,
                                                            distScratch, distCache);
                                                }
                                            }
                                            double blackCost = colorDistance(hold2Red, hold2Green, hold2Blue, 0, 0, 0,
                                                    rewinding == 0, distScratch, distCache);
                                            for (int k = 36501; k < 48668; k++) {
                                                costs[k] = stepCosts3[k % 12167] + blackCost;
                                            }
                                        }
                                    }
                                } else {
                                    // Masked lightness layout, 23 x 4. The step at x + 1 is one of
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
                                    // Step 3 sets all three channels to that nearest palette
                                    // colour, ignoring the first level.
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
                                    if (disableLightnessWeight && matchMode == 1) {
                                        rgbToLab(modRed, modGreen, modBlue, labAt0);
                                        rgbToLab(holdRed, holdGreen, holdBlue, labAt1);
                                        rgbToLab(hold2Red, hold2Green, hold2Blue, labAt2);
                                    }
                                    for (int k = 0; k < 23; k++) {
                                        if (disableLightnessWeight && matchMode == 1) {
                                            stepCosts1[k] = labDistance(labAt0, reds1[k], greens1[k], blues1[k],
                                                    rewinding == 0, distCache);
                                        } else {
                                            stepCosts1[k] = colorDistance(modRed, modGreen, modBlue, reds1[k],
                                                    greens1[k], blues1[k], rewinding == 0, distScratch, distCache);
                                        }
                                    }
                                    // Only the nearest palette colour is scored in this layout, so
                                    // a single paletteCosts entry is filled.
                                    for (int k = 0; k <= 0; k++) {
                                        if (disableLightnessWeight && matchMode == 1) {
                                            paletteCosts[k] = labDistance(labAt1, nextPalRed, nextPalGreen,
                                                    nextPalBlue, rewinding == 0, distCache);
                                        } else {
                                            paletteCosts[k] = colorDistance(holdRed, holdGreen, holdBlue, nextPalRed,
                                                    nextPalGreen, nextPalBlue, rewinding == 0, distScratch, distCache);
                                        }
                                    }
                                    // 69 = 3 * 23. Steps 0 to 2 at x + 1 need a distance, while
                                    // step 3 is the nearest palette colour and reuses
                                    // paletteCosts[0].
                                    for (int k = 0; k < 69; k++) {
                                        if (disableLightnessWeight && matchMode == 1) {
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
                                    // The x + 2 options come in groups of 92: red hold, green
                                    // hold, blue hold, then nearest palette (276 to 367). The step
                                    // cost is recomputed only when the pair of untouched channels
                                    // differs from the previous k. It is set to 0 without a
                                    // distance call when the candidate equals the x + 2 target.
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
                                                if (disableLightnessWeight && matchMode == 1) {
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
                                                if (disableLightnessWeight && matchMode == 1) {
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
                                                if (disableLightnessWeight && matchMode == 1) {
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
                                    for (int k = 276; k < 368; k++) {
                                        costs[k] = stepCosts2[k % 92] + paletteCost;
                                    }
                                }
                            } else {
                                // Two-step lightness layout: 529 prefixes (choice at x, choice at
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
                                if (disableLightnessWeight) {
                                    int holdRed = !disableLightnessWeight ? nextRed : snapToLevel(nextRed);
                                    int holdGreen = !disableLightnessWeight ? nextGreen : snapToLevel(nextGreen);
                                    int holdBlue = !disableLightnessWeight ? nextBlue : snapToLevel(nextBlue);
                                    int holdRedDown = holdRed <= 0 ? holdRed : holdRed - 17;
                                    int holdRedUp = holdRed >= 255 ? holdRed : holdRed + 17;
                                    int holdBlueDown = holdBlue <= 0 ? holdBlue : holdBlue - 17;
                                    int holdBlueUp = holdBlue >= 255 ? holdBlue : holdBlue + 17;
                                    int hold2Red = !disableLightnessWeight ? next2Red : snapToLevel(next2Red);
                                    int hold2Green = !disableLightnessWeight ? next2Green : snapToLevel(next2Green);
                                    int hold2Blue = !disableLightnessWeight ? next2Blue : snapToLevel(next2Blue);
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
                                    if (disableLightnessWeight && matchMode == 1) {
                                        rgbToLab(modRed, modGreen, modBlue, labAt0);
                                        rgbToLab(holdRed, holdGreen, holdBlue, labAt1);
                                        rgbToLab(hold2Red, hold2Green, hold2Blue, labAt2);
                                    }
                                    for (int k = 0; k < 23; k++) {
                                        if (disableLightnessWeight && matchMode == 1) {
                                            stepCosts1[k] = labDistance(labAt0, reds1[k], greens1[k], blues1[k],
                                                    rewinding == 0, distCache);
                                        } else {
                                            stepCosts1[k] = colorDistance(modRed, modGreen, modBlue, reds1[k],
                                                    greens1[k], blues1[k], rewinding == 0, distScratch, distCache);
                                        }
                                    }
                                    for (int k = 0; k < 16; k++) {
                                        if (disableLightnessWeight && matchMode == 1) {
                                            paletteCosts[k] = labDistance(labAt1, order[3 * k], order[3 * k + 1],
                                                    order[3 * k + 2], rewinding == 0, distCache);
                                        } else {
                                            paletteCosts[k] = colorDistance(holdRed, holdGreen, holdBlue, order[3 * k],
                                                    order[3 * k + 1], order[3 * k + 2], rewinding == 0, distScratch,
                                                    distCache);
                                        }
                                    }
                                    for (int k = 0; k < 161; k++) {
                                        if (disableLightnessWeight && matchMode == 1) {
                                            stepCosts2[k] = stepCosts1[k % 23] + labDistance(labAt1, reds2[k],
                                                    greens2[k], blues2[k], rewinding == 0, distCache);
                                        } else {
                                            stepCosts2[k] = stepCosts1[k % 23] + colorDistance(holdRed, holdGreen,
                                                    holdBlue, reds2[k], greens2[k], blues2[k], rewinding == 0,
                                                    distScratch, distCache);
                                        }
                                    }
                                    for (int k = 161; k < 529; k++) {
                                        stepCosts2[k] = stepCosts1[k % 23] + paletteCosts[k / 23 - 7];
                                    }
                                    for (int k = 0; k < 529; k++) {
                                        if (disableLightnessWeight && matchMode == 1) {
                                            costs[k] = stepCosts2[k % 529] + labDistance(labAt2, hold2Red,
                                                    greens2[k % 529], blues2[k % 529], rewinding == 0, distCache);
                                        } else {
                                            costs[k] = stepCosts2[k % 529] + colorDistance(hold2Red, hold2Green,
                                                    hold2Blue, hold2Red, greens2[k % 529], blues2[k % 529],
                                                    rewinding == 0, distScratch, distCache);
                                        }
                                    }
                                    for (int k = 529; k < 1058; k++) {
                                        if (disableLightnessWeight && matchMode == 1) {
                                            costs[k] = stepCosts2[k % 529] + labDistance(labAt2, reds2[k % 529],
                                                    hold2Green, blues2[k % 529], rewinding == 0, distCache);
                                        } else {
                                            costs[k] = stepCosts2[k % 529] + colorDistance(hold2Red, hold2Green,
                                                    hold2Blue, reds2[k % 529], hold2Green, blues2[k % 529],
                                                    rewinding == 0, distScratch, distCache);
                                        }
                                    }
                                    for (int k = 1058; k < 1587; k++) {
                                        if (disableLightnessWeight && matchMode == 1) {
                                            costs[k] = stepCosts2[k % 529] + labDistance(labAt2, reds2[k % 529],
                                                    greens2[k % 529], hold2Blue, rewinding == 0, distCache);
                                        } else {
                                            costs[k] = stepCosts2[k % 529] + colorDistance(hold2Red, hold2Green,
                                                    hold2Blue, reds2[k % 529], greens2[k % 529], hold2Blue,
                                                    rewinding == 0, distScratch, distCache);
                                        }
                                    }
                                    double paletteCost;
                                    if (disableLightnessWeight && matchMode == 1) {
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
                            // Hue masked layout: 67 x 4 prefixes and four groups of 268 for x + 2.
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
                            // exactPalette keeps full values for the targets of x + 1 and x + 2.
                            // Otherwise the low two bits are cleared, so 0x9E becomes 0x9C.
                            if (exactPalette) {
                                holdRed = nextRed;
                                holdGreen = nextGreen;
                                holdBlue = nextBlue;
                            } else {
                                holdRed = nextRed & 0xfc;
                                holdGreen = nextGreen & 0xfc;
                                holdBlue = nextBlue & 0xfc;
                            }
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
                                if (disableHueWeight && matchMode == 1) {
                                    rgbToLab(red, green, blue, labAt0);
                                    rgbToLab(nextRed, nextGreen, nextBlue, labAt1);
                                    rgbToLab(next2Red, next2Green, next2Blue, labAt2);
                                }
                                for (int k = 0; k < 67; k++) {
                                    if (disableHueWeight && matchMode == 1) {
                                        stepCosts1[k] = labDistance(labAt0, reds1[k], greens1[k], blues1[k],
                                                rewinding == 0, distCache);
                                    } else {
                                        stepCosts1[k] = colorDistance(red, green, blue, reds1[k], greens1[k],
                                                blues1[k], rewinding == 0, distScratch, distCache);
                                    }
                                }
                                for (int k = 0; k <= 0; k++) {
                                    if (disableHueWeight && matchMode == 1) {
                                        paletteCosts[k] = labDistance(labAt1, nextPalRed, nextPalGreen, nextPalBlue,
                                                rewinding == 0, distCache);
                                    } else {
                                        paletteCosts[k] = colorDistance(nextRed, nextGreen, nextBlue, nextPalRed,
                                                nextPalGreen, nextPalBlue, rewinding == 0, distScratch, distCache);
                                    }
                                }
                                for (int k = 0; k < 201; k++) {
                                    if (disableHueWeight && matchMode == 1) {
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
                                // This layout has no equality shortcut. The distance is recomputed
                                // only when the untouched pair changes from the previous k.
                                for (int k = 0; k < 268; k++) {
                                    int candRed = hold2Red;
                                    int candGreen = greens2[k % 268];
                                    int candBlue = blues2[k % 268];
                                    if (lastGreenForRed != candGreen || lastBlueForRed != candBlue) {
                                        lastGreenForRed = candGreen;
                                        lastBlueForRed = candBlue;
                                        if (disableHueWeight && matchMode == 1) {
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
                                        if (disableHueWeight && matchMode == 1) {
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
                                        if (disableHueWeight && matchMode == 1) {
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
                                        reds1[k] = modRed + (prevRed & 3);
                                        greens1[k] = prevGreen;
                                        blues1[k] = prevBlue;
                                    } else if (step == 1) {
                                        reds1[k] = prevRed;
                                        greens1[k] = modGreen + (prevGreen & 3);
                                        blues1[k] = prevBlue;
                                    } else if (step == 2) {
                                        reds1[k] = prevRed;
                                        greens1[k] = prevGreen;
                                        blues1[k] = modBlue + (prevBlue & 3);
                                    }
                                }
                                for (int k = 0; k < 268; k++) {
                                    int step = k / 67 % 4;
                                    int prior = k % 67;
                                    if (step == 0) {
                                        // holdRed has its low two bits clear, so adding
                                        // reds1[prior] & 3 keeps the earlier colour's low bits
                                        // under the new top six. Example: 0x9C with an earlier
                                        // 0x41 gives 0x9D.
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
                                if (disableHueWeight && matchMode == 1) {
                                    rgbToLab(red, green, blue, labAt0);
                                    rgbToLab(nextRed, nextGreen, nextBlue, labAt1);
                                    rgbToLab(next2Red, next2Green, next2Blue, labAt2);
                                }
                                for (int k = 0; k < 67; k++) {
                                    if (disableHueWeight && matchMode == 1) {
                                        stepCosts1[k] = labDistance(labAt0, reds1[k], greens1[k], blues1[k],
                                                rewinding == 0, distCache);
                                    } else {
                                        stepCosts1[k] = colorDistance(red, green, blue, reds1[k], greens1[k],
                                                blues1[k], rewinding == 0, distScratch, distCache);
                                    }
                                }
                                for (int k = 0; k <= 0; k++) {
                                    if (disableHueWeight && matchMode == 1) {
                                        paletteCosts[k] = labDistance(labAt1, nextPalRed, nextPalGreen, nextPalBlue,
                                                rewinding == 0, distCache);
                                    } else {
                                        paletteCosts[k] = colorDistance(nextRed, nextGreen, nextBlue, nextPalRed,
                                                nextPalGreen, nextPalBlue, rewinding == 0, distScratch, distCache);
                                    }
                                }
                                for (int k = 0; k < 201; k++) {
                                    if (disableHueWeight && matchMode == 1) {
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
                                for (int k = 0; k < 268; k++) {
                                    if (disableHueWeight && matchMode == 1) {
                                        costs[k] = stepCosts2[k] + labDistance(labAt2, hold2Red + (reds2[k] & 3),
                                                greens2[k], blues2[k], rewinding == 0, distCache);
                                    } else {
                                        costs[k] = stepCosts2[k] + colorDistance(next2Red, next2Green, next2Blue,
                                                hold2Red + (reds2[k] & 3), greens2[k], blues2[k], rewinding == 0,
                                                distScratch, distCache);
                                    }
                                }
                                for (int k = 268; k < 536; k++) {
                                    if (disableHueWeight && matchMode == 1) {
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
                                    if (disableHueWeight && matchMode == 1) {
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
                        // Two-step hue layout: 67 choices at x by 67 at x + 1 (4489 prefixes),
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
                        if (disableHueWeight) {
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
                                if (disableHueWeight && matchMode == 1) {
                                    rgbToLab(red, green, blue, labAt0);
                                    rgbToLab(nextRed, nextGreen, nextBlue, labAt1);
                                    rgbToLab(next2Red, next2Green, next2Blue, labAt2);
                                }
                                for (int k = 0; k < 67; k++) {
                                    if (disableHueWeight && matchMode == 1) {
                                        stepCosts1[k] = labDistance(labAt0, reds1[k], greens1[k], blues1[k],
                                                rewinding == 0, distCache);
                                    } else {
                                        stepCosts1[k] = colorDistance(red, green, blue, reds1[k], greens1[k],
                                                blues1[k], rewinding == 0, distScratch, distCache);
                                    }
                                }
                                for (int k = 0; k < 64; k++) {
                                    if (disableHueWeight && matchMode == 1) {
                                        paletteCosts[k] = labDistance(labAt1, order[3 * k], order[3 * k + 1],
                                                order[3 * k + 2], rewinding == 0, distCache);
                                    } else {
                                        paletteCosts[k] = colorDistance(nextRed, nextGreen, nextBlue, order[3 * k],
                                                order[3 * k + 1], order[3 * k + 2], rewinding == 0, distScratch,
                                                distCache);
                                    }
                                }
                                for (int k = 0; k < 201; k++) {
                                    if (disableHueWeight && matchMode == 1) {
                                        stepCosts2[k] = stepCosts1[k % 67] + labDistance(labAt1, reds2[k], greens2[k],
                                                blues2[k], rewinding == 0, distCache);
                                    } else {
                                        stepCosts2[k] = stepCosts1[k % 67] + colorDistance(nextRed, nextGreen,
                                                nextBlue, reds2[k], greens2[k], blues2[k], rewinding == 0, distScratch,
                                                distCache);
                                    }
                                }
                                // 201 = 3 * 67. From there the step at x + 1 is palette entry k /
                                // 67 - 3; for example, k = 300 gives entry 1.
                                for (int k = 201; k < 4489; k++) {
                                    stepCosts2[k] = stepCosts1[k % 67] + paletteCosts[k / 67 - 3];
                                }
                                for (int k = 0; k < 4489; k++) {
                                    if (disableHueWeight && matchMode == 1) {
                                        costs[k] = stepCosts2[k] + labDistance(labAt2, hold2Red, greens2[k],
                                                blues2[k], rewinding == 0, distCache);
                                    } else {
                                        costs[k] = stepCosts2[k] + colorDistance(next2Red, next2Green, next2Blue,
                                                hold2Red, greens2[k], blues2[k], rewinding == 0, distScratch,
                                                distCache);
                                    }
                                }
                                for (int k = 4489; k < 8978; k++) {
                                    if (disableHueWeight && matchMode == 1) {
                                        costs[k] = stepCosts2[k % 4489] + labDistance(labAt2, reds2[k % 4489],
                                                hold2Green, blues2[k % 4489], rewinding == 0, distCache);
                                    } else {
                                        costs[k] = stepCosts2[k % 4489] + colorDistance(next2Red, next2Green,
                                                next2Blue, reds2[k % 4489], hold2Green, blues2[k % 4489],
                                                rewinding == 0, distScratch, distCache);
                                    }
                                }
                                for (int k = 8978; k < 13467; k++) {
                                    if (disableHueWeight && matchMode == 1) {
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
                                        reds1[k] = modRed + (prevRed & 3);
                                        greens1[k] = prevGreen;
                                        blues1[k] = prevBlue;
                                    } else if (step == 1) {
                                        reds1[k] = prevRed;
                                        greens1[k] = modGreen + (prevGreen & 3);
                                        blues1[k] = prevBlue;
                                    } else if (step == 2) {
                                        reds1[k] = prevRed;
                                        greens1[k] = prevGreen;
                                        blues1[k] = modBlue + (prevBlue & 3);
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
                                if (disableHueWeight && matchMode == 1) {
                                    rgbToLab(red, green, blue, labAt0);
                                    rgbToLab(nextRed, nextGreen, nextBlue, labAt1);
                                    rgbToLab(next2Red, next2Green, next2Blue, labAt2);
                                }
                                for (int k = 0; k < 67; k++) {
                                    if (disableHueWeight && matchMode == 1) {
                                        stepCosts1[k] = labDistance(labAt0, reds1[k], greens1[k], blues1[k],
                                                rewinding == 0, distCache);
                                    } else {
                                        stepCosts1[k] = colorDistance(red, green, blue, reds1[k], greens1[k],
                                                blues1[k], rewinding == 0, distScratch, distCache);
                                    }
                                }
                                for (int k = 0; k < 64; k++) {
                                    if (disableHueWeight && matchMode == 1) {
                                        paletteCosts[k] = labDistance(labAt1, order[3 * k], order[3 * k + 1],
                                                order[3 * k + 2], rewinding == 0, distCache);
                                    } else {
                                        paletteCosts[k] = colorDistance(nextRed, nextGreen, nextBlue, order[3 * k],
                                                order[3 * k + 1], order[3 * k + 2], rewinding == 0, distScratch,
                                                distCache);
                                    }
                                }
                                for (int k = 0; k < 201; k++) {
                                    if (disableHueWeight && matchMode == 1) {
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
                                    if (disableHueWeight && matchMode == 1) {
                                        costs[k] = stepCosts2[k] + labDistance(labAt2, hold2Red + (reds2[k] & 3),
                                                greens2[k], blues2[k], rewinding == 0, distCache);
                                    } else {
                                        costs[k] = stepCosts2[k] + colorDistance(next2Red, next2Green, next2Blue,
                                                hold2Red + (reds2[k] & 3), greens2[k], blues2[k], rewinding == 0,
                                                distScratch, distCache);
                                    }
                                }
                                for (int k = 4489; k < 8978; k++) {
                                    if (disableHueWeight && matchMode == 1) {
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
                                    if (disableHueWeight && matchMode == 1) {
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
                        if (!disableLightnessWeight || !blended && !doubleRowPattern) {
                            if (!disableHueWeight || !blended) {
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
                    // best starts at index 0 and is replaced only by a strictly lower cost, so
                    // ties keep the lower index.
                    int best = 0;
                    int nudged = 0;
                    int paletteChanged = 0;
                    // Only indices 0 to 3 are searched unless one of these flag combinations
                    // filled a look-ahead layout.
                    int searchLimit = matchLuma || disableLightnessWeight && masked
                            || (disableLightnessWeight || disableHueWeight) && (blended || doubleRowPattern)
                                    ? candidateLimit
                                    : 4;
                    for (int c = 0; c < searchLimit; c++) {
                        if (costs[c] < costs[best]) {
                            // strictMatch limits which indices can win. With matchLuma or flatRun,
                            // any c >= 48 can win, plus c below 48 that is 0 to 3 or at least 12
                            // and has c % 4 of 0 or 3. Otherwise only c % 4 of 0 or 3 can win. A
                            // rejected index leaves best unchanged even if it is cheaper.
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
                    // six bits when hue weighting is off without exactPalette.
                    if (!disableHueWeight || exactPalette) {
                        baseRed = modRed;
                        baseGreen = modGreen;
                        baseBlue = modBlue;
                    } else {
                        baseRed = modRed & 0xfc;
                        baseGreen = modGreen & 0xfc;
                        baseBlue = modBlue & 0xfc;
                    }
                    // Keeps the raw winning index; the rewind checks decode its later steps from
                    // it.
                    int chosen = best;
                    // Decode a look-ahead index into the output kind for pixel x only: 0 palette,
                    // 1 red, 2 green, 3 blue. The choices scored for later pixels are dropped and
                    // scored again when those pixels are reached. Nothing is decoded here when
                    // flatRun is set, because the one-step layout was filled then.
                    if ((disableLightnessWeight || disableHueWeight) && (blended || doubleRowPattern || masked)
                            && flatRun == 0) {
                        if (!disableLightnessWeight || !blended && !doubleRowPattern) {
                            if (disableHueWeight & (blended || doubleRowPattern)) {
                                // 67-slot layouts. Slots 0 to 2 are channel changes and shift up
                                // by one. Slot s >= 3 is palette entry s - 3. paletteChanged
                                // records that this entry differs from the first nearest pick.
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
                                    if (index != p) {
                                        paletteChanged = 1;
                                    }
                                    index = p;
                                    best = 0;
                                }
                            }
                        } else {
                            // 23-slot layouts. Slots 0 to 2 shift up by one. Slots 3 to 6 become
                            // red or blue changes with the ±17 target and set nudged. Slot s >= 7
                            // is palette entry s - 7. Example: best 1000 gives 1000 % 23 = 11,
                            // which is palette entry 4.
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
                        // One-step layout: the choice at x is best % 4. Indices 16 to 47 also move
                        // every target by 17, up or down. The bounds 238 and 17 keep the result
                        // within 0..255, since 238 + 17 = 255. The one-step look-ahead never
                        // writes these slots, so they only win if everything scored is at the
                        // sentinel.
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
                        // best - 48 = 3 * p + channel, so palette entry p = (best - 48) / 3.
                        // Example: 53 gives 5 and entry 1. Only the entry is used; the channel
                        // belongs to x + 1.
                        if (best >= 48) {
                            best -= 48;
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
                    if (disableLightnessWeight && patternOrder != 0) {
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
                    if ((disableLightnessWeight || exactPalette) && x > 0) {
                        // out is the colour this pixel would be written with.
                        int outRed = 0;
                        int outGreen = 0;
                        int outBlue = 0;
                        if (disableLightnessWeight || exactPalette) {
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
                        } else if (disableHueWeight) {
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
                        // Source pixel to the left, including any error diffused into it so far.
                        Color leftColor;
                        int leftRed = (leftColor = new Color(source.getRGB(x <= 0 ? x : x - 1, y))).getRed();
                        int leftGreen = leftColor.getGreen();
                        int leftBlue = leftColor.getBlue();
                        // conflict can only be set when this pixel changes the same channel as the
                        // last written pixel. It is set when one of the other two output channels
                        // misses its target while the previous output also differs from the left
                        // source pixel in that channel.
                        int conflict = 0;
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
                        // Reason 1: the pixel would repeat the previous output exactly yet still
                        // differ from its target colour; the range starts at x.
                        if (x == width - 1 || matchMode != 1 || reversed < 2 || rewinding != 0 || patternOrder != 0
                                || outRed != prevRed || outGreen != prevGreen || outBlue != prevBlue
                                || outRed == baseRed && outGreen == baseGreen && outBlue == baseBlue) {
                            // Reason 2, blended lightness layout only: both the step at x and the
                            // step at x + 1 of the winning index were palette entries (slot 7 or
                            // above), and x + 2 took the nearest palette colour (group 3). The
                            // range starts at x + 1.
                            if (x == width - 1 || matchMode != 1 || reversed < 2 || rewinding != 0
                                    || patternOrder != 0 || !disableLightnessWeight || !blended || flatRun != 0
                                    || chosen % 23 < 7 || chosen / 23 % 23 < 7 || chosen / 529 % 4 != 3) {
                                // Reason 2 again, needing reversed of at least 3: the output would
                                // be non-zero red with zero green and blue while the green and
                                // blue targets are both non-zero. The range starts at x + 1.
                                if (x == width - 1 || matchMode != 1 || reversed < 3 || rewinding != 0
                                        || patternOrder != 0 || !disableLightnessWeight || !blended || flatRun != 0
                                        || outRed == 0 || outGreen != 0 || outBlue != 0 || modGreen == 0
                                        || modBlue == 0) {
                                    // Reason 3, exactPalette only and only from x = 2: a conflict
                                    // on a repeated channel where neither this pixel's change nor
                                    // the previous one altered that same channel according to
                                    // changedChannel. The range starts at x.
                                    if (!exactPalette || conflict == 0 || x <= 1 || x == width - 1 || matchMode != 1
                                            || reversed < 2 || rewinding != 0 || patternOrder != 0
                                            || best != lastChannel
                                            || changedChannel(outRed, outGreen, outBlue, red, green, blue) == best
                                            || changedChannel(prevRed, prevGreen, prevBlue, leftRed, leftGreen,
                                                    leftBlue) == best) {
                                        // Closing an open range. After reason 2, a palette pick
                                        // that misses both the red and the green target makes the
                                        // range one pixel longer (x + 1 instead of x).
                                        if (rewinding == 0 && rewindStart != -1) {
                                            if (rewindReason != 2 || best != 0 || outRed == baseRed
                                                    || outGreen == baseGreen) {
                                                rewindEnd = x;
                                            } else {
                                                rewindEnd = x + 1;
                                            }
                                            rewinding = 1;
                                            // The loop's x++ makes the next pixel rewindStart - 1,
                                            // so the pixel just before the range is redone as
                                            // well. rewindStart is at least 1 here because this
                                            // block needs x > 0, so x never drops below -1 and the
                                            // next x is never negative.
                                            x = rewindStart - 2;
                                            // skipWrite keeps this pixel out of frames[0], codes,
                                            // errorMap, debugImages and lastChannel. It is cleared
                                            // at the end of every pixel, so only the pixel that
                                            // triggers the jump is skipped.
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
                        // The rewind pass ends once x reaches rewindEnd - 1. Clearing rewindStart
                        // lets a later pixel open a new range.
                        if (x == rewindEnd - 1) {
                            rewindStart = -1;
                            rewindEnd = -1;
                            rewinding = 0;
                        }
                    }
                    // Each code is either a palette index or a tagged channel value. With
                    // lightness weighting off, the tag is 0x10 blue, 0x20 red or 0x30 green over
                    // the low four bits of the target. With hue weighting off, it is 0x40 blue,
                    // 0x80 red or 0xC0 green over the top six bits. Palette indices stay below the
                    // lowest tag (16 entries below 0x10, 64 below 0x40), so the two kinds never
                    // overlap. With neither flag set, channel changes write no code.
                    if (skipWrite == 0) {
                        if (best == 0) {
                            rgb = new Color(palRed, palGreen, palBlue).getRGB();
                            if (paletteChanged != 0) {
                                // Grey marks a palette entry other than the first nearest pick;
                                // black marks the nearest pick.
                                debugImages[0].setRGB(x, y, new Color(68, 68, 68).getRGB());
                            } else {
                                debugImages[0].setRGB(x, y, Color.BLACK.getRGB());
                            }
                            if (disableLightnessWeight || disableHueWeight) {
                                codes[x][y] = index;
                            }
                            // errorMap always passes true as the distance flag, even during a
                            // rewind pass.
                            errorMap[x][y] = (int) colorDistance(red, green, blue, palRed, palGreen, palBlue, true,
                                    distScratch, distCache);
                            if (errorMap[x][y] > maxError) {
                                maxError = errorMap[x][y];
                            }
                            // lastChannel feeds the conflict check of the next pixel and is only
                            // updated when a pixel is written.
                            lastChannel = 0;
                        } else if (best == 1) {
                            rgb = new Color(modRed, prevGreen, prevBlue).getRGB();
                            if (nudged != 0) {
                                debugImages[0].setRGB(x, y, new Color(255, 119, 119).getRGB());
                            } else {
                                debugImages[0].setRGB(x, y, Color.RED.getRGB());
                            }
                            if (!disableLightnessWeight) {
                                if (disableHueWeight) {
                                    // Example: modRed 180 gives 180 >>> 2 = 45 = 0x2D, and the
                                    // code is 0xAD.
                                    codes[x][y] = modRed >>> 2 | 0x80;
                                }
                            } else {
                                // Example: modRed 0x77 gives code 0x27.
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
                            if (!disableLightnessWeight) {
                                if (disableHueWeight) {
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
                            if (!disableLightnessWeight) {
                                if (disableHueWeight) {
                                    codes[x][y] = modBlue >>> 2 | 0x40;
                                }
                            } else {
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
                    // With all three disable flags clear, the output is the palette pick;
                    // errorMap, maxError and debugImages are not updated in this path.
                    rgb = new Color(palRed, palGreen, palBlue).getRGB();
                    codes[x][y] = index;
                }
                if (skipWrite == 0) {
                    frames[0].setRGB(x, y, rgb);
                }
                skipWrite = 0;
            }
            // Counted once the row is finished, including any rewind passes within it.
            rowsDone[threadIndex]++;
        }
        // This thread's largest errorMap value; each thread writes only its own slot.
        maxErrors[threadIndex] = maxError;
        // With exactPalette the whole search works on full 8-bit values. This pass then clears the
        // low two bits of every output channel in this thread's rows; for example, 0x9D becomes
        // 0x9C.
        if (!exactPalette) {
            return;
        }
        for (int y = threadIndex; y < height; y += rowsDone.length) {
            for (int x = 0; x < width; x++) {
                Color color = new Color(frames[0].getRGB(x, y));
                frames[0].setRGB(x, y,
                        new Color(color.getRed() & 0xfc, color.getGreen() & 0xfc, color.getBlue() & 0xfc).getRGB());
            }
        }
    }
}
