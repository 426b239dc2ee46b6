package app;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Tests each source palette color in one target palette slot by converting the whole image with
 * it, then records a score for each tested color. The palette array belongs to the caller, so
 * every test overwrites that slot in the caller's array.
 */
public final class DitherWorker implements Runnable {

    private int[] palette;

    private int[] sourcePalette;

    private BufferedImage image;

    private int startIndex;

    private int endIndex;

    private int slot;

    private int errorMode;

    private long lastScore;

    private double[] maxErrors;

    private double threshold = 0.0;

    private long[] resultScores;

    private int paletteSize;

    private boolean weighted;

    private boolean limited;

    public DitherWorker() {
        palette = new int[48];
        // The 1x1 image gives a default-constructed worker an image to work with.
        image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        startIndex = 0;
        // This is 48, the length of the palette array, not a count of palette entries.
        endIndex = palette.length;
        errorMode = 0;
    }

    /**
     * Constructs a new <code>DitherWorker</code> with the specified set of parameters.
     *
     * @param pal1
     *            the target palette array
     * @param pal2
     *            the source palette array
     * @param palpos
     *            the position in the target palette array to which each tested color of the source palette
     *            is written
     * @param inimg
     *            the source image
     * @param iter_start
     *            the source palette index of the first color to test
     * @param iter_end
     *            the source palette index where the loop ends
     * @param errorMode
     *            the error mode; from 2 on, squared pixel errors are summed and averaged
     * @param maxErrors
     *            receives the largest pixel error for each tested color
     * @param threshold
     *            the largest pixel error above which the score of error modes 0 and 1 is multiplied by 100
     * @param scoreArray
     *            receives the total error score for each tested color
     * @param excluded_cols
     *            not used
     * @param paletteSize
     *            the number of target palette entries to search
     * @param weighted
     *            together with <code>limited</code>, restricts each pixel to a palette color or a blue
     *            modify
     * @param limited
     *            together with <code>weighted</code>, restricts each pixel to a palette color or a blue
     *            modify
     */
    public DitherWorker(int[] pal1, int[] pal2, int palpos, BufferedImage inimg, int iter_start,
            int iter_end, int errorMode, double[] maxErrors, double threshold, long[] scoreArray,
            int[] excluded_cols, int paletteSize, boolean weighted, boolean limited) {
        palette = pal1;
        sourcePalette = pal2;
        slot = palpos;
        image = inimg;
        startIndex = iter_start;
        endIndex = iter_end;
        this.errorMode = errorMode;
        this.maxErrors = maxErrors;
        this.threshold = threshold;
        resultScores = scoreArray;
        this.weighted = weighted;
        this.limited = limited;
        this.paletteSize = paletteSize;
    }

    @Override
    public final void run() {
        int entry;
        int width, height;
        double totalError, localError;
        int[] color, oldCol;
        WritableRaster inrast, outrast;
        // Results are written to resultScores[entry] and maxErrors[entry], so both arrays need at
        // least endIndex elements.
        for (entry = startIndex; entry < endIndex; entry++) {
            // After the loop ends, the slot still holds the last tested color.
            palette[3 * slot] = sourcePalette[3 * entry];
            palette[3 * slot + 1] = sourcePalette[3 * entry + 1];
            palette[3 * slot + 2] = sourcePalette[3 * entry + 2];
            int nearest, choice;
            int errorCount = 0;
            double error;
            totalError = 0;
            localError = 0.0;
            width = image.getWidth(null);
            height = image.getHeight(null);
            inrast = image.getRaster();
            // A new output image is made for each tested color, so the held components read back
            // from it come only from this pass.
            outrast = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).getRaster();
            // Four entries fit a four-band raster. With a three-band source the fourth entry stays
            // 255, so the output pixel is opaque.
            color = new int[] { 255, 255, 255, 255 };
            oldCol = new int[] { 255, 255, 255, 255 };
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    inrast.getPixel(x, y, color);
                    int red2 = color[0], green2 = color[1], blue2 = color[2];
                    // the previously converted pixel, from which the modify modes hold two components
                    outrast.getPixel((x > 0) ? x - 1 : x, y, oldCol);
                    int prevRed = oldCol[0], prevGreen = oldCol[1], prevBlue = oldCol[2];
                    int r = red2, g = green2, b = blue2;
                    // Matching uses the 4-bit levels, not the raw components.
                    red2 = quantize(r);
                    green2 = quantize(g);
                    blue2 = quantize(b);
                    nearest = nearestPaletteIndex(red2, green2, blue2, palette, true);
                    int red3 = palette[3 * nearest];
                    int green3 = palette[3 * nearest + 1];
                    int blue3 = palette[3 * nearest + 2];
                    double[] out = new double[4];
                    // In this mode only the palette color and modify blue compete. Entries 1 and 2
                    // keep MAX_VALUE; entries 0 and 3 are overwritten below.
                    if (limited && weighted) {
                        for (int i = 0; i < out.length; i++) {
                            out[i] = Double.MAX_VALUE;
                        }
                    }
                    out[0] = colorDistance(red2, green2, blue2, red3, green3, blue3);
                    if (!limited || !weighted) {
                        out[1] = colorDistance(red2, green2, blue2, red2, prevGreen, prevBlue);
                        out[2] = colorDistance(red2, green2, blue2, prevRed, green2, prevBlue);
                    }
                    out[3] = colorDistance(red2, green2, blue2, prevRed, prevGreen, blue2);
                    choice = 0;
                    if (!limited || !weighted) {
                        // The strict less-than keeps the lower index on a tie, so the palette
                        // color wins any tie.
                        for (int c = 0; c < out.length; c++) {
                            if (out[c] < out[choice]) {
                                choice = c;
                            }
                        }
                    }
                    else if (out[3] < out[0]) {
                        choice = 3;
                    }
                    else {
                        choice = 0;
                    }
                    // the first pixel of a row has nothing to hold, so it takes a palette color
                    if (x == 0) {
                        choice = 0;
                    }
                    // Counts only pixels whose chosen result differs from the quantized source
                    // color.
                    if ((error = out[choice]) > 0.0) {
                        errorCount++;
                    }
                    int outRed = 0, outGreen = 0, outBlue = 0;
                    if (choice == 0) { // palette color
                        outRed = red3;
                        outGreen = green3;
                        outBlue = blue3;
                    } else if (choice == 1) { // modify red
                        outRed = red2;
                        outGreen = prevGreen;
                        outBlue = prevBlue;
                    } else if (choice == 2) { // modify green
                        outRed = prevRed;
                        outGreen = green2;
                        outBlue = prevBlue;
                    } else if (choice == 3) { // modify blue
                        outRed = prevRed;
                        outGreen = prevGreen;
                        outBlue = blue2;
                    }
                    color[0] = outRed;
                    color[1] = outGreen;
                    color[2] = outBlue;
                    outrast.setPixel(x, y, color);
                    if (error > localError) {
                        localError = error;
                    }
                    if (errorMode >= 2) {
                        totalError += error * error;
                    } else {
                        totalError += error;
                    }
                }
            }
            // In modes 0 and 1, any tested color whose worst pixel error exceeds threshold gets a
            // hundredfold score.
            if (errorMode <= 1 && localError > threshold)
                totalError *= 100.0;
            // average the squared error over the pixels that differ
            if (errorCount > 0 && errorMode >= 2)
                totalError /= errorCount;
            // The cast truncates toward zero, so 12.9 becomes 12.
            lastScore = (long) totalError;
            resultScores[entry] = lastScore;
            maxErrors[entry] = localError;
        }
    }

    /**
     * Returns the supplied {@code int} value quantized to the nearest 4-bit level (a multiple of 17).
     *
     * @param color
     *            {@code int} the color component for which to return the nearest quantized value
     *
     * @returns the quantized value of the supplied parameter
     */
    private static int quantize(int color) {
        // Each level k*17 covers k*17-8 to k*17+8; for example, 100 maps to 102 (range 94 to 110).
        // Values below 0 give 0 and values above 255 give 255.
        if (color <= 8)
            color = 0;
        else if (color >= 9 && color <= 25)
            color = 17;
        else if (color >= 26 && color <= 42)
            color = 34;
        else if (color >= 43 && color <= 59)
            color = 51;
        else if (color >= 60 && color <= 76)
            color = 68;
        else if (color >= 77 && color <= 93)
            color = 85;
        else if (color >= 94 && color <= 110)
            color = 102;
        else if (color >= 111 && color <= 127)
            color = 119;
        else if (color >= 128 && color <= 144)
            color = 136;
        else if (color >= 145 && color <= 161)
            color = 153;
        else if (color >= 162 && color <= 178)
            color = 170;
        else if (color >= 179 && color <= 195)
            color = 187;
        else if (color >= 196 && color <= 212)
            color = 204;
        else if (color >= 213 && color <= 229)
            color = 221;
        else if (color >= 230 && color <= 246)
            color = 238;
        else if (color >= 247)
            color = 255;
        return color;
    }

    /**
     * Returns the array position of the nearest color available in <code>palette</code> given a red, green, and
     * blue color value.
     *
     * @param r
     *            the red component of the color
     * @param g
     *            the green component of the color
     * @param b
     *            the blue component of the color
     * @param palette
     *            the color array in which to find the best match for the color specified by the values in the
     *            r, g, and b parameters
     * @param identify
     *            not used
     *
     * @returns the array position of the nearest color available in <code>palette</code> given a red, green, and
     * 			blue color value
     */
    private int nearestPaletteIndex(int r, int g, int b, int[] palette, boolean identify) {
        int nearest = 0;
        int i;
        // Only entries 0 to paletteSize-1 are searched, so palette must hold at least
        // 3*paletteSize values.
        double[] distances = new double[paletteSize];
        for (i = 0; i < paletteSize; i++) {
            distances[i] = colorDistance(r, g, b, palette[3 * i], palette[3 * i + 1],
                    palette[3 * i + 2]);
        }
        for (i = 0; i < paletteSize; i++) {
            // A tie keeps the lowest index. With paletteSize 0 the result is 0.
            if (distances[i] < distances[nearest])
                nearest = i;
        }
        return nearest;
    }

    /**
     * Returns a <code>double</code> calculated by a weighted color difference that accounts for the average red
     * intensity of both colors and weights the green channel by four.
     *
     * @param r1
     *            red color component 1
     * @param g1
     *            green color component 1
     * @param b1
     *            blue color component 1
     * @param r2
     *            red color component 2
     * @param g2
     *            green color component 2
     * @param b2
     *            blue color component 2
     *
     * @returns a {@code double} value describing the distance between two colors
     */
    private double colorDistance(int r1, int g1, int b1, int r2, int g2, int b2) {
        // rmean rounds down. Every product stays below about 5e7, well within int range.
        int rmean = (r1 + r2) / 2;
        int r = r1 - r2;
        int g = g1 - g2;
        int b = b1 - b2;
        if (!weighted) {
            // Black against pure red gives rmean 127 and (639*65025)>>8 = 162308, so the distance
            // is about 402.9. A full green difference gives sqrt(260100) = 510.
            return Math.sqrt((((512 + rmean) * r * r) >> 8) + 4 * g * g
                    + (((767 - rmean) * b * b) >> 8));
        }
        else {
            return Math.sqrt((((512 + rmean) * r * r) >> 8) + 4 * g * g
                    + (((767 - rmean) * b * b) >> 8));
        }
    }
}
