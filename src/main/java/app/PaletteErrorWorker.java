package app;

/**
 * Scores each source color placed in one target slot. The score is the summed squared error of
 * matching every reference color to its nearest palette entry.
 */
public final class PaletteErrorWorker implements Runnable {

    private int[] palette;

    private int[] sourcePalette;

    private int[] weights;

    private int[] pixels;

    private int startIndex;

    private int endIndex;

    private int slot;

    private int offset;

    private int paletteSize = 64;

    private long lastError;

    private long[] results;

    private boolean expandPalette;

    private boolean unweighted;

    private int startAt;

    private double[] distances;

    public PaletteErrorWorker() {
        palette = new int[48];
        weights = new int[160];
        pixels = new int[480];
        startIndex = 0;
        endIndex = palette.length;
        offset = 0;
        startAt = 0;
    }

    /**
     * Constructs a new <code>PaletteErrorWorker</code> with the specified set of parameters.
     *
     * @param pal1
     *            the target palette array
     * @param pal2
     *            the source palette array
     * @param palpos
     *            the position in the target palette array to which each tested color of the source palette
     *            is written
     * @param weights
     *            the weight of each color in <code>pixelArray</code>
     * @param pixelArray
     *            the RGB triplets matched against the palette
     * @param iter_start
     *            the source palette index of the first color to test
     * @param iter_end
     *            the source palette index where the loop ends
     * @param cs_skip
     *            not used
     * @param paletteSize
     *            the number of target palette entries
     * @param scores
     *            receives the total error for each tested color
     * @param expand
     *            whether to rebuild entries 32 to 63 as half-bright copies of entries 0 to 31 before each test
     * @param unweighted
     *            if set, the squared errors are not multiplied by the weights
     * @param startAt
     *            the first palette entry to search
     */
    public PaletteErrorWorker(int[] pal1, int[] pal2, int palpos, int[] weights, int[] pixelArray, int iter_start,
            int iter_end, int cs_skip, int paletteSize, long[] scores, boolean expand, boolean unweighted, int startAt) {
        palette = pal1;
        sourcePalette = pal2;
        slot = palpos;
        this.weights = weights;
        pixels = pixelArray;
        startIndex = iter_start;
        endIndex = iter_end;
        offset = 0;
        this.paletteSize = paletteSize;
        results = scores;
        expandPalette = expand;
        this.unweighted = unweighted;
        this.startAt = startAt;
        distances = new double[paletteSize];
    }

    @Override
    public final void run() {
        int i, j;
        for (i = startIndex; i < endIndex; i++) {
            palette[3 * slot] = sourcePalette[3 * i];
            palette[3 * slot + 1] = sourcePalette[3 * i + 1];
            palette[3 * slot + 2] = sourcePalette[3 * i + 2];
            // entries 32 to 63 become half-bright copies of entries 0 to 31
            if(expandPalette) for (j=96; j<192; j++) palette[j] = (palette[j-96]&15) >> 1
                                | ((palette[j-96]&15) >> 1)<<4;
            double total = 0;
            // The count comes from weights, so pixels needs at least three values per weight.
            for (int i2 = 0; i2 < weights.length; i2++) {
                int red = pixels[3 * i2];
                int green = pixels[3 * i2 + 1];
                int blue = pixels[3 * i2 + 2];
                // Entries below startAt are never matched.
                for (j = startAt; j < paletteSize; j++) {
                    distances[j] = colorDistance(red, green, blue, palette[3 * j], palette[3 * j + 1], palette[3 * j + 2]);
                }
                int nearest = startAt;
                for (j = startAt; j < paletteSize; j++) {
                    if (distances[j] < distances[nearest]) {
                        nearest = j;
                    }
                }
                double error = colorDistance(red, green, blue, palette[3 * nearest], palette[3 * nearest + 1],
                        palette[3 * nearest + 2]);
                // With unweighted set, each reference color counts once whatever its weight.
                if (!unweighted) {
                    total += error * error * weights[i2];
                } else {
                    total += error * error;
                }
            }
            // The total is truncated toward zero and stored at the tested index, so results needs
            // at least endIndex elements.
            lastError = (long) total;
            results[i] = lastError;
        }
    }

    /**
     * Returns a weighted color difference between two colors that accounts for their average red intensity.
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
     * @returns the color difference
     */
    private static double colorDistance(int r1, int g1, int b1, int r2, int g2, int b2) {
        int rmean = (r1 + r2) / 2;
        int r = r1 - r2;
        int g = g1 - g2;
        int b = b1 - b2;
        return Math.sqrt((((512 + rmean) * r * r) >> 8) + 4 * g * g
                         + (((767 - rmean) * b * b) >> 8));
    }
}
