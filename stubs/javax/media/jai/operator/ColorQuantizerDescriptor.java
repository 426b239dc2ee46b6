// Small stand-in for Java Advanced Imaging's ColorQuantizer operation, written for this project:
// Dekker's NeuQuant self-organising (Kohonen) network quantiser, then nearest-colour mapping.
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import javax.media.jai.ROI;
import javax.media.jai.RenderedOp;

/**
 * Quantises eagerly: create reads every pixel, trains the palette and maps each pixel to its
 * nearest entry before it returns, so all the work happens inside this one call.
 */
public class ColorQuantizerDescriptor {
    public static final ColorQuantizerType NEUQUANT = new ColorQuantizerType();

    private static final int MAX_SAMPLES = 100000;
    private static final double BETA = 1.0 / 1024, GAMMA = 1024, DECAY = 30;

    // upperBound is the number of training cycles; roi and the periods are not used
    public static RenderedOp create(RenderedImage source0, ColorQuantizerType algorithm, Integer maxColorNum,
            Integer upperBound, ROI roi, Integer xPeriod, Integer yPeriod, RenderingHints hints) {
        // Every algorithm but NEUQUANT is rejected here, unlike JAI, whose descriptor also offers
        // the MEDIANCUT and OCTTREE quantisers.
        if (algorithm != NEUQUANT) {
            throw new IllegalArgumentException("Only NEUQUANT is supported");
        }
        int w = source0.getWidth(), h = source0.getHeight();
        int[] rgb = readRgb(source0, w, h);
        int n = maxColorNum == null ? 256 : maxColorNum;
        double[][] net = train(rgb, n, upperBound == null ? 100 : upperBound);

        byte[] r = new byte[n], g = new byte[n], b = new byte[n];
        for (int i = 0; i < n; i++) {
            r[i] = (byte) clamp(net[i][0]);
            g[i] = (byte) clamp(net[i][1]);
            b[i] = (byte) clamp(net[i][2]);
        }
        byte[] indices = new byte[rgb.length];
        for (int p = 0; p < rgb.length; p++) {
            int pr = (rgb[p] >> 16) & 255, pg = (rgb[p] >> 8) & 255, pb = rgb[p] & 255;
            int best = 0, bestDist = Integer.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                int dr = pr - (r[i] & 255), dg = pg - (g[i] & 255), db = pb - (b[i] & 255);
                int dist = dr * dr + dg * dg + db * db;
                if (dist < bestDist) {
                    bestDist = dist;
                    best = i;
                }
            }
            indices[p] = (byte) best;
        }
        return new RenderedOp(w, h, indices, new IndexColorModel(8, n, r, g, b));
    }

    private static int[] readRgb(RenderedImage source, int w, int h) {
        if (source instanceof BufferedImage) {
            return ((BufferedImage) source).getRGB(0, 0, w, h, null, 0, w);
        }
        Raster raster = source.getData();
        ColorModel cm = source.getColorModel();
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                rgb[y * w + x] = cm.getRGB(raster.getDataElements(source.getMinX() + x, source.getMinY() + y, null));
            }
        }
        return rgb;
    }

    // Trains n neurons (r, g, b), starting on the grey axis, on pixels visited in a prime stride
    private static double[][] train(int[] rgb, int n, int cycles) {
        double[][] net = new double[n][3];
        double[] freq = new double[n];
        for (int i = 0; i < n; i++) {
            net[i][0] = net[i][1] = net[i][2] = i * 256.0 / n;
            freq[i] = 1.0 / n;
        }
        if (rgb.length == 0) {
            return net;
        }
        int step = 1;
        for (int prime : new int[] {499, 491, 487, 503}) {
            if (rgb.length % prime != 0) {
                step = prime;
                break;
            }
        }
        int samples = Math.min(rgb.length, MAX_SAMPLES);
        int delta = Math.max(1, samples / Math.max(1, cycles));
        double alpha = 1, radius = n / 8.0;
        int pos = 0;
        for (int s = 1; s <= samples; s++) {
            double[] px = {(rgb[pos] >> 16) & 255, (rgb[pos] >> 8) & 255, rgb[pos] & 255};
            int j = contest(net, freq, px);
            move(net[j], px, alpha);
            int rad = (int) radius;
            for (int d = 1; d < rad; d++) {
                double a = alpha * (rad * rad - d * d) / (rad * rad);
                if (j - d >= 0) move(net[j - d], px, a);
                if (j + d < n) move(net[j + d], px, a);
            }
            pos = (pos + step) % rgb.length;
            if (s % delta == 0) {
                alpha -= alpha / DECAY;
                radius -= radius / DECAY;
            }
        }
        return net;
    }

    // Picks the nearest neuron after the frequency bias that lets rarely winning neurons catch up
    private static int contest(double[][] net, double[] freq, double[] px) {
        int n = net.length, best = 0;
        double bestBiased = Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            double dist = Math.abs(net[i][0] - px[0]) + Math.abs(net[i][1] - px[1]) + Math.abs(net[i][2] - px[2]);
            double biased = dist - GAMMA * (1.0 / n - freq[i]);
            if (biased < bestBiased) {
                bestBiased = biased;
                best = i;
            }
            freq[i] -= BETA * freq[i];
        }
        freq[best] += BETA;
        return best;
    }

    private static void move(double[] neuron, double[] px, double amount) {
        for (int c = 0; c < 3; c++) {
            neuron[c] -= amount * (neuron[c] - px[c]);
        }
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }
}
