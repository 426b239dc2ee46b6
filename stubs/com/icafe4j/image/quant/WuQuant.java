// Small stand-in for icafe4j's WuQuant, written for this project: Xiaolin Wu's
// variance-minimising colour quantiser over a 33x33x33 RGB moment histogram.
package com.icafe4j.image.quant;

public class WuQuant {
    private static final int SIDE = 33;

    private final int[] pixels;
    private final int colorCount;
    // Cumulative moments: count, sum of r, g, b, and sum of r*r + g*g + b*b
    private final double[][] moments = new double[5][SIDE * SIDE * SIDE];

    public WuQuant(int[] argbPixels, int colorCount) {
        this.pixels = argbPixels;
        this.colorCount = Math.min(colorCount, 256);
    }

    // Fills lut with the palette as ARGB; colorInfo gets bits per pixel and the transparent index (-1)
    public int quantize(int[] lut, int[] colorInfo) {
        for (int p : pixels) {
            int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
            int i = index((r >> 3) + 1, (g >> 3) + 1, (b >> 3) + 1);
            moments[0][i]++;
            moments[1][i] += r;
            moments[2][i] += g;
            moments[3][i] += b;
            moments[4][i] += r * r + g * g + b * b;
        }
        for (double[] m : moments) {
            accumulate(m);
        }

        int[][] boxes = new int[colorCount][];
        double[] variance = new double[colorCount];
        boxes[0] = new int[] {0, SIDE - 1, 0, SIDE - 1, 0, SIDE - 1};
        variance[0] = variance(boxes[0]);
        int count = 1;
        while (count < colorCount) {
            int next = 0;
            for (int i = 1; i < count; i++) {
                if (variance[i] > variance[next]) {
                    next = i;
                }
            }
            if (variance[next] <= 0) {
                break;
            }
            int[] other = new int[6];
            if (cut(boxes[next], other)) {
                boxes[count] = other;
                variance[next] = variance(boxes[next]);
                variance[count] = variance(other);
                count++;
            } else {
                variance[next] = 0;
            }
        }

        for (int i = 0; i < count; i++) {
            double w = volume(boxes[i], moments[0]);
            if (w > 0) {
                int r = (int) Math.round(volume(boxes[i], moments[1]) / w);
                int g = (int) Math.round(volume(boxes[i], moments[2]) / w);
                int b = (int) Math.round(volume(boxes[i], moments[3]) / w);
                lut[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        int bits = 1;
        while ((1 << bits) < colorCount) {
            bits++;
        }
        colorInfo[0] = bits;
        colorInfo[1] = -1;
        return count;
    }

    private static int index(int r, int g, int b) {
        return (r * SIDE + g) * SIDE + b;
    }

    // Turns the histogram into running sums along all three axes
    private static void accumulate(double[] m) {
        for (int r = 1; r < SIDE; r++) {
            for (int g = 0; g < SIDE; g++) {
                for (int b = 0; b < SIDE; b++) {
                    m[index(r, g, b)] += m[index(r - 1, g, b)];
                }
            }
        }
        for (int r = 0; r < SIDE; r++) {
            for (int g = 1; g < SIDE; g++) {
                for (int b = 0; b < SIDE; b++) {
                    m[index(r, g, b)] += m[index(r, g - 1, b)];
                }
            }
        }
        for (int r = 0; r < SIDE; r++) {
            for (int g = 0; g < SIDE; g++) {
                for (int b = 1; b < SIDE; b++) {
                    m[index(r, g, b)] += m[index(r, g, b - 1)];
                }
            }
        }
    }

    // Sum of a moment over box {r0, r1, g0, g1, b0, b1}; lower bounds exclusive, upper inclusive
    private static double volume(int[] box, double[] m) {
        double sum = 0;
        for (int k = 0; k < 8; k++) {
            int r = box[(k & 4) != 0 ? 0 : 1], g = box[(k & 2) != 0 ? 2 : 3], b = box[(k & 1) != 0 ? 4 : 5];
            sum += (Integer.bitCount(k) % 2 == 0 ? 1 : -1) * m[index(r, g, b)];
        }
        return sum;
    }

    // Summed squared error of the box around its mean; 0 for boxes of one cell
    private double variance(int[] box) {
        double w = volume(box, moments[0]);
        if (w <= 0 || (box[1] - box[0]) * (box[3] - box[2]) * (box[5] - box[4]) <= 1) {
            return 0;
        }
        double r = volume(box, moments[1]), g = volume(box, moments[2]), b = volume(box, moments[3]);
        return volume(box, moments[4]) - (r * r + g * g + b * b) / w;
    }

    // Splits box along the axis and plane that most reduce the error; the upper part goes to other
    private boolean cut(int[] box, int[] other) {
        double[] whole = new double[4];
        for (int k = 0; k < 4; k++) {
            whole[k] = volume(box, moments[k]);
        }
        double best = 0;
        int bestAxis = -1, bestPos = -1;
        int[] half = box.clone();
        for (int axis = 0; axis < 3; axis++) {
            for (int pos = box[2 * axis] + 1; pos < box[2 * axis + 1]; pos++) {
                half[2 * axis + 1] = pos;
                double w = volume(half, moments[0]);
                if (w <= 0 || w >= whole[0]) {
                    continue;
                }
                double lowSq = 0, highSq = 0;
                for (int k = 1; k < 4; k++) {
                    double s = volume(half, moments[k]);
                    lowSq += s * s;
                    highSq += (whole[k] - s) * (whole[k] - s);
                }
                double score = lowSq / w + highSq / (whole[0] - w);
                if (score > best) {
                    best = score;
                    bestAxis = axis;
                    bestPos = pos;
                }
            }
            half[2 * axis + 1] = box[2 * axis + 1];
        }
        if (bestAxis < 0) {
            return false;
        }
        System.arraycopy(box, 0, other, 0, 6);
        box[2 * bestAxis + 1] = bestPos;
        other[2 * bestAxis] = bestPos;
        return true;
    }
}
