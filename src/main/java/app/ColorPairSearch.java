package app;
import java.awt.image.BufferedImage;

/**
 * A Runnable that holds the settings for one call to dither. All inputs are fixed when the object
 * is built, because run takes no arguments.
 */
public final class ColorPairSearch implements Runnable {
    private int blockSize;
    private BufferedImage previewImage;
    private boolean running = false;

    private boolean paused = false;
    private boolean done = false;

    private BufferedImage overlay;
    private boolean cropped;
    private boolean scaled;
    private boolean masked;
    private int[][] weights;
    private int rows;
    private int size;
    private boolean exactPalette;

    private double[] scales;
    private double errorScale;
    private long seed;
    private int[] order;
    private int paletteSize;
    private boolean compactMode;
    private boolean boostEdges;
    private BufferedImage mask;
    private int levelB;
    private int levelC;
    private boolean enabled2;
    private boolean errorDiffusion;
    private boolean threaded;
    private boolean diffuseAll;
    private boolean allowRemap;
    private int[] orderMatrix;
    private int patternOrder;
    private int endRow;
    private int endColumn;
    private boolean strictMatch;
    private boolean disableLightnessWeight;
    private boolean grayscale;
    private boolean clampValues;
    private boolean disableChromaWeight;
    private boolean disableHueWeight;
    private BufferedImage[] frames;
    private BufferedImage[] debugImages;
    private boolean adjustSaturation;
    private boolean adjustGamma;
    private boolean adjustContrast;
    private boolean adjustBrightness;
    private boolean adjustHue;
    private boolean doubleRowPattern;
    private int levelA;
    private int[] indexMap;
    private int[][] coefficients;
    private int matchMode;
    private int offsetX;
    private int offsetY;

    /**
     * Keeps the caller's images and arrays by reference, not as copies. Changes the caller makes
     * to them after construction are seen when run executes.
     */
    public ColorPairSearch(Boolean enabled, BufferedImage previewImage, int blockSize, int offsetX, int offsetY, int size, int rows, BufferedImage overlay, BufferedImage mask, int levelA, int levelB, int levelC, long seed, int[][] coefficients, int[][] weights, int[] indexMap, double[] scales, int[] order, int paletteSize, boolean strictMatch, boolean disableLightnessWeight, boolean disableChromaWeight, boolean disableHueWeight, boolean boostEdges, boolean grayscale, boolean clampValues, boolean adjustContrast, boolean adjustBrightness, boolean adjustHue, boolean adjustSaturation, boolean adjustGamma, boolean compactMode, boolean backbuffer, boolean reversed, boolean enabled2, boolean cropped, boolean scaled, boolean blended, boolean masked, boolean doubleRowPattern, BufferedImage[] frames, BufferedImage[] debugImages, boolean threaded, boolean diffuseAll, boolean reserved, boolean allowRemap, boolean errorDiffusion, boolean errorDiffusionCreep, int matchMode, int patternOrder, int endRow, double errorScale, int endColumn) {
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
        // The 64 entries are 0 to 63, each used once, stored row by row. The threshold for column
        // x, row y is at index y * 8 + x. For example, x = 2, y = 1 gives index 10, which holds
        // 44.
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
        this.enabled = enabled;
        this.previewImage = previewImage;
        this.blockSize = blockSize;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.size = size;
        this.rows = rows;
        this.overlay = overlay;
        this.mask = mask;
        this.levelA = levelA;
        this.levelB = levelB;
        this.levelC = levelC;
        this.seed = 0L;
        this.coefficients = coefficients;
        this.weights = weights;
        this.indexMap = indexMap;
        this.scales = scales;
        this.order = order;
        this.paletteSize = paletteSize;
        this.strictMatch = strictMatch;
        this.disableLightnessWeight = disableLightnessWeight;
        this.disableChromaWeight = disableChromaWeight;
        this.disableHueWeight = disableHueWeight;
        this.boostEdges = boostEdges;
        this.grayscale = grayscale;
        this.clampValues = clampValues;
        this.adjustContrast = adjustContrast;
        this.adjustBrightness = adjustBrightness;
        this.adjustHue = adjustHue;
        this.adjustSaturation = adjustSaturation;
        this.adjustGamma = adjustGamma;
        this.compactMode = compactMode;
        this.enabled2 = enabled2;
        this.cropped = cropped;
        this.scaled = scaled;
        this.blended = blended;
        this.masked = masked;
        this.doubleRowPattern = doubleRowPattern;
        this.frames = frames;
        this.debugImages = debugImages;
        this.threaded = threaded;
        this.diffuseAll = diffuseAll;
        this.allowRemap = allowRemap;
        this.errorDiffusion = errorDiffusion;
        this.errorDiffusionCreep = errorDiffusionCreep;
        this.matchMode = matchMode;
        this.patternOrder = patternOrder;
        this.endRow = endRow;
        this.errorScale = errorScale;
        this.endColumn = endColumn;
    }

    /**
     * This field is declared after the constructor, but like every field it exists before the
     * constructor body runs. Declaration order has no effect on the assignments above.
     */
    private boolean errorDiffusionCreep;

    /**
     * This is boxed, so it can hold null. It is handed to dither as is, with no unboxing in this
     * class.
     */
    private Boolean enabled;
    
    private boolean blended;

    @Override
    public final void run() {
        // Forwards the values stored at construction, so a later call to run passes the same
        // images and tables.
        dither(enabled, previewImage, blockSize, size, rows, overlay, mask, levelA, levelB, levelC, coefficients, weights, indexMap, scales);
    }
}
