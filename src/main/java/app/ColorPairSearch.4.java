package app;
import java.awt.image.BufferedImage;

/**
 * Chooses, for a pixel color, the palette pair whose blend is closest, then returns one index of
 * that pair based on pixel position, so neighbouring pixels alternate between the two colors.
 */
public final class ColorPairSearch implements Runnable {

  // Mode settings
  private Boolean enabled;
  private BufferedImage overlay;
  private BufferedImage mask;
  private int size;

  // Settings
  private int[] order;

  private boolean disableLightnessWeight;
  private boolean disableChromaWeight;
  private boolean disableHueWeight;

  private boolean compactMode;

  // Distance metric
  private int endRow;

  // Color distance metrics
  private double metricDistance(final double[] lab1, final int red, final int green, final int blue, final boolean full, final double[] lab2) {

    // endRow and full pick the metric. 3 with full gives CIEDE2000. 0, negatives, and 2 or above
    // with full use the CIE94-style block below. 1, or 2 and above without full, fall through to
    // squared CIE76. Every path overwrites lab2 with the LAB of red, green, blue, and lab1 must
    // already hold the reference LAB.
    if (this.endRow != 1 && (this.endRow < 2 || full)) {
      if (this.endRow == 3) {// CIEDE2000
        // Convert LAB
        this.rgbToLab(red, green, blue, lab2);

        // Mean chroma and chroma compensation factor
        final double meanC = (Math.sqrt(lab1[1] * lab1[1] + lab1[2] * lab1[2])
            + Math.sqrt(lab2[1] * lab2[1] + lab2[2] * lab2[2])) / 2.0;
        final double meanC3 = meanC * meanC * meanC;
        final double meanC7 = meanC3 * (meanC3 * meanC);
        // 6.103515625E09 is 25^7, so g is 0.5 at zero mean chroma and shrinks toward 0 as mean
        // chroma grows past 25.
        final double g = 0.5 * (1.0 - Math.sqrt(meanC7 / (meanC7 + 6.103515625E09)));

        // Adjusted a* values
        final double aPrime1 = (g + 1.0) * lab1[1];
        final double aPrime2 = (g + 1.0) * lab2[1];

        // Adjusted chroma
        final double la = Math.sqrt(aPrime1 * aPrime1 + lab1[2] * lab1[2]);
        final double a = Math.sqrt(aPrime2 * aPrime2 + lab2[2] * lab2[2]);

        // Hue angles in degrees
        final double h1 = (Math.atan2(lab1[2], aPrime1) * 180.0 / Math.PI + 360.0) % 360.0;
        final double h2 = (Math.atan2(lab2[2], aPrime2) * 180.0 / Math.PI + 360.0) % 360.0;

        // Calculate differences
        final double dLPrime = lab2[0] - lab1[0];
        final double dCPrime = a - la;
        final double deltaH2 = Math.abs(h1 - h2);
        final double deltaH;

        // Hue is undefined when either adjusted chroma is zero, so the hue difference is taken as
        // zero and dHPrime vanishes.
        if (la * a == 0.0) {
          deltaH = 0.0;
        } else {
          // Wraps the hue difference into -180..180. Example: h1 = 350, h2 = 10 are 340 apart and
          // h2 <= h1, so deltaH = 10 - 350 + 360 = 20.
          if (deltaH2 <= 180.0) {
            deltaH = h2 - h1;
          } else if (deltaH2 > 180.0 && h2 <= h1) {
            deltaH = h2 - h1 + 360.0;
          } else {
            deltaH = h2 - h1 - 360.0;
          }
        }

        // deltaH * PI / 360 is half the angle in radians. With deltaH = 60 and both chromas 10,
        // dHPrime = 2 * 10 * sin(30°) = 10.
        final double dHPrime = 2.0 * Math.sqrt(la * a) * Math.sin(deltaH * Math.PI / 360.0);

        // Average lightness
        final double lb = (lab1[0] + lab2[0]) / 2.0;

        // Average chroma
        final double C = (la + a) / 2.0;

        // Average hue
        final double ha;
        if (la * a == 0.0) {
          ha = 0.0;
        } else {
          // Takes the mean hue the short way round the circle. Example: h1 = 350, h2 = 10 sum to
          // 360, which is not below 360, so ha = (360 - 360) / 2 = 0.
          if (deltaH2 <= 180.0) {
            ha = (h1 + h2) / 2.0;
          } else if (deltaH2 > 180.0 && h1 + h2 < 360.0) {
            ha = (h1 + h2 + 360.0) / 2.0;
          } else {
            ha = (h1 + h2 - 360.0) / 2.0;
          }
        }

        // Calculate lightness
        final double lOffset = lb - 50.0;
        final double lOffsetSqr = lOffset * lOffset;
        double SL = 1.0 + lOffsetSqr * 0.015 / Math.sqrt(lOffsetSqr + 20.0);

        // Calculate chroma
        final double SC = 1.0 + C * 0.045;

        // Calculate hue
        final double T = 1.0 - 0.17 * Math.cos(degreesToRadians(ha - 30.0))
            + 0.24 * Math.cos(degreesToRadians(ha * 2.0))
            + 0.32 * Math.cos(degreesToRadians(ha * 3.0 + 6.0))
            - 0.2 * Math.cos(degreesToRadians(ha * 4.0 - 63.0));
        final double SH = 1.0 + T * 0.015 * C;

        // Rotation term
        final double hueOffset = (ha - 275.0) / 25.0;
        // dTheta peaks at 30 degrees when ha is 275 and falls off as a Gaussian of width 25
        // degrees.
        final double dTheta = 30.0 * Math.exp(-(hueOffset * hueOffset));
        final double C3 = C * C * C;
        final double C7 = C3 * (C3 * C);
        // Same 25^7 term as g, so RC approaches 2 at high mean chroma.
        final double RC = 2.0 * Math.sqrt(C7 / (C7 + 6.103515625E09));
        final double RT = -Math.sin(degreesToRadians(dTheta * 2.0)) * RC;

        // Calculate the LAB lightness with constants
        if (this.disableLightnessWeight || this.disableChromaWeight || this.disableHueWeight) {
          SL = 1.0;
        }

        // Calculate CIEDE2000
        final double ci = dLPrime / SL;
        final double xi = dCPrime / SC;
        final double hi = dHPrime / SH;

        // Squared ΔE00 with unit kL, kC, kH. The square root is left out, which keeps the ranking
        // of candidates unchanged.
        return ci * ci + xi * xi + hi * hi + RT * xi * hi;
      }

      // Convert LAB
      this.rgbToLab(red, green, blue, lab2);

      // Calculate differences
      double dl, LCsqr, SCsqr, SHsqr, C, dc, da, db;

      // Calculate differences
      dl = lab1[0] - lab2[0];
      da = lab1[1] - lab2[1];
      db = lab1[2] - lab2[2];
      C = Math.sqrt(Math.pow(lab1[1], 2.0) + Math.pow(lab1[2], 2.0));

      // Only lab1's chroma feeds the weights below, so swapping lab1 and lab2 changes the result.
      dc = C
          - Math.sqrt(Math.pow(lab2[1], 2.0) + Math.pow(lab2[2], 2.0));

      // da² + db² - dc² is the squared hue difference. Rounding can push it slightly below zero,
      // where Math.sqrt would give NaN, so it is clamped to 0.
      LCsqr = Math.pow(da, 2.0) + Math.pow(db, 2.0) - Math.pow(dc, 2.0);

      if (LCsqr < 0.0) {
        LCsqr = 0.0;
      } else {
        LCsqr = Math.sqrt(LCsqr);
      }

      // Weighting functions

      // Chroma
      SCsqr = 1.0 * (1.0 + 0.045 * C);

      // Hue
      SHsqr = 1.0 * (1.0 + 0.015 * C);

      // Lightness is unweighted; the result stays squared like the other non-root paths.
      dl = Math.pow(dl, 2.0) + Math.pow(dc / SCsqr, 2.0)
          + Math.pow(LCsqr / SHsqr, 2.0);

      return dl < 0.0 ? 0.0 : dl;
    }

    // Convert LAB
    this.rgbToLab(red, green, blue, lab2);

    // Calculate the euclidean or Delta E
    double value = 0.0;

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
    // Tries every pair with t >= z, including a color paired with itself, and scores the
    // per-channel root-mean-square of the two against r, g, b. Example: channels 0 and 255 mix to
    // (int) sqrt(0.5 * 65025) = 180, not 127. palette holds packed r, g, b triples and needs at
    // least 3 * count entries. With count 0 the loops do nothing and index 0 is returned.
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
          // Strict < keeps the earliest pair on ties.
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
      // Luminance is read from order, not palette, using the same 3 * index layout and Rec. 601
      // weights. After this step first is never brighter than second, so each pixel parity always
      // gets the same member of the pair. The XOR swap works because first and second are separate
      // locals.
      first ^= second;
      second ^= first;
      first ^= second;
    }

    // Even/odd logic
    final int result;
    // Checkerboard: cells where x + y is odd take the darker color. Example: (1, 0) gives first,
    // (1, 1) gives second.
    if (((x & 1) ^ (y & 1)) == 1) {
      result = first;
    } else {
      result = second;
    }

    return result;
  }

  private int findBestPairModulo(final int r, final int g, final int b, final int[] palette, final int count,
      final int l) {

    // Best distance and pair found so far
    double best = Double.MAX_VALUE, distance1 = 0.0;
    // Same pair search as findBestPairParity; only the final pick uses l instead of x and y.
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
    // Odd l takes the darker color. A negative odd l gives -1 here and takes second.
    if (l % 2 == 1) {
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
    // Searches only indices from offset upward; if nothing beats Double.MAX_VALUE, offset is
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

        // In compact mode an index is allowed only in offset..31 or from offset + 32 upward.
        // Example: offset 8 allows 8..31 and 40 onward and skips 32..39. With offset 32 or more
        // only the upper range remains.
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

  private int findBestSampledPair(final int r, final int g, final int b, final int[] palette, final int count,
      final int x, final int y) {

    // Best distance and pair found so far
    double best = Double.MAX_VALUE, distance3 = 0.0, distance1 = 0.0, distance2 = 0.0;
    // mix records which blend won: 50 is equal parts, 25 is 25% of palette[z] and 75% of
    // palette[t], 75 the reverse. Sums are divided as ints before Math.sqrt, so each blend is
    // truncated twice. The loops use count directly, so palette needs at least 3 * count entries.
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
          // The checks run 50, then 25, then 75 against the updated best, so on equal distances 50
          // wins over 25 and 25 over 75.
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
        // Swapping first and second reverses which color dominates, so 25 and 75 trade places; 50
        // is symmetric.
        mix = 75;
      } else if (mix == 75) {
        mix = 25;
      }
    }

    // Pick by dither pattern
    final int result;
    // With mix 25, first is the 75% color: in each 2 x 2 block only (even, even) shows second.
    // Example: (0, 0) gives second; (1, 0), (0, 1), (1, 1) give first. Negative x or y give -1
    // from % 2, so these patterns hold for non-negative coordinates.
    if (mix == 25) {
      if (x % 2 == 0 && y % 2 == 0) {
        result = second;
      } else {
        result = first;
      }
    } else if (mix == 75) {
      // Mirror of the 25 case: first appears only at odd x with even y, one cell in four.
      if (x % 2 == 1 && y % 2 == 0) {
        result = first;
      } else {
        result = second;
      }
    } else {// 50% mix
      // (x ^ y) & 1 gives the same checkerboard as (x & 1) ^ (y & 1).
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
      final int l, final int offset) {

    // Best distance and pair found so far
    double best = Double.MAX_VALUE, distance1 = 0.0;
    // Same as findBestPairModulo, limited to indices from offset upward and using the compact-mode
    // ranges of findBestPairFromOffset.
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
    if (l % 2 == 1) {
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
    // Offset form of findBestSampledPair. The result defaults to offset, and compact mode limits
    // indices as in findBestPairFromOffset.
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
}
