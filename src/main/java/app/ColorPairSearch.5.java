package app;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Per-pixel ordered-dither helpers. Each one builds 64 candidate palette indices for a pixel and
 * picks one by the pixel's position in an 8x8 threshold pattern.
 */
public final class ColorPairSearch implements Runnable {

  private Boolean enabled;
  private BufferedImage previewImage;
  private BufferedImage overlay;
  private int paletteSize;
  private boolean disableLightnessWeight;
  private boolean disableChromaWeight;
  private boolean disableHueWeight;
  private boolean compactMode;
  private BufferedImage[] frames;

  // Dither functions

  private int[] orderMatrix;

  /**
   * Palette colours are packed as r,g,b triplets in rgb, with size entries. size must be at least
   * 1, or i % size throws ArithmeticException. Only the low three bits of x and y are used.
   */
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
    final Integer[] mapping = new Integer[64];
    final int[] luma = new int[size];

    for (int i = 0; i < size; i++) {
      luma[i] = rgb[3 * i] * 299 + rgb[3 * i + 1] * 587 + rgb[3 * i + 2] * 114;
    }

    double geResult;
    int bestIndex;
    // With errorScale 0.5 the scale is 0.1. Values outside 0..1, including NaN, keep the 0.095
    // default.
    double scale = 0.095;
    if ((errorScale >= 0.0) && (errorScale <= 1.0)) {
      scale = errorScale / 5;
    }
    int errR;
    int errG;
    int errB;
    errR = errG = errB = 0;

    for (int i = 0; i < 64; i++) {
      // Each candidate is the pixel plus the scaled error accumulated so far, clamped to 0..255
      // per channel.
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
      // This fallback index is kept only if no distance beats 1e99, for example when distances are
      // NaN.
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

      // The error is taken from the original pixel, not the candidate, so it keeps growing. Later
      // candidates are pushed toward other palette entries, and the 64 picks split roughly in
      // proportion to how the pixel lies between them.
      errR += red - rgb[3 * bestIndex];
      errG += green - rgb[3 * bestIndex + 1];
      errB += blue - rgb[3 * bestIndex + 2];
    }

    // Sorting by luma lines the picks up from dark to light, so the threshold position picks the
    // lightness. orderMatrix needs 64 entries in 0..63. For x=10 and y=3 the slot is 2 + 3*8 = 26.
    Arrays.sort(mapping, new LumaIndexComparator(this, luma));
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
      final int reserved) {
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
      // If no index from reserved upward is considered, the fallback i % size may lie below
      // reserved.
      bestIndex = i % size;
      for (int j = reserved; j < size; j++) {
        // In compact mode only reserved..31 and reserved+32 upward are searched. With reserved 4
        // that is 4..31 and 36 upward, so 32..35 are skipped.
        if (compactMode && !((j < 32) && (j >= reserved)) && !(j >= reserved + 32)) {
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

    int mode = 1;
    // Lab distance is used only when distanceMode is nonzero, paletteSize is at most 128, and
    // either the first frame is at most 360 wide or paletteSize is at most 32. frames[0] is read
    // only when the first two tests hold.
    if ((distanceMode != 0) && (paletteSize <= 128) && ((frames[0].getWidth() <= 360) || (paletteSize <= 32))) {
      mode = 0;
    }

    for (int i = 0; i < size; i++) {
      luma[i] = rgb[3 * i] * 299 + rgb[3 * i + 1] * 587 + rgb[3 * i + 2] * 114;
      if (mode == 0) {
        // Palette Lab values are computed once per call, so each of the 64 candidates needs just
        // one conversion.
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
            : labDistance(labCache[j], pixelLab);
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
      final int reserved) {
    final Integer[] mapping = new Integer[64];
    final int[] luma = new int[size];
    final double[][] labCache = new double[size][3];
    final double[] pixelLab = new double[3];

    int mode = 1;
    // Same mode choice as in ditherPixelLab. frames[0] is read only when the first two tests hold.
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
      // The compact-mode skip and the i % size fallback behave as in ditherPixelPaletteRange.
      for (int j = reserved; j < size; j++) {
        if (compactMode) {
          if (!((j < 32) && (j >= reserved)) && !(j >= reserved + 32)) {
            // Skip unavailable colors
            continue;
          }
        }

        final double distance = mode != 0 ? weightedColorDistance(rgb[3 * j], rgb[3 * j + 1], rgb[3 * j + 2],
            candidate[0], candidate[1], candidate[2])
            : labDistance(labCache[j], pixelLab);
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
    // Luma reaches at most 255 * 1000 = 255000, which fits an int. Dividing by 255000 maps it to
    // 0..1.
    final int RtotalLow = r1 * 299 + g1 * 587 + b1 * 114;
    final int RtotalHigh = r2 * 299 + g2 * 587 + b2 * 114;
    final double dY = (RtotalLow / 255000.0) - (RtotalHigh / 255000.0);
    final double dx = (r1 - r2) / 255.0;
    final double dy = (g1 - g2) / 255.0;
    final double dz = (b1 - b2) / 255.0;

    // The result ranges from 0 to 1.75. Black against white gives 1.0 * 0.75 + 1 * 1 = 1.75.
    return (dx * dx * 0.299 + dy * dy * 0.587 + dz * dz * 0.114) * 0.75 + dY * dY;
  }

  /** CIEDE2000 difference of two RGB colours, scaled by 100. */
  private double ciede2000Distance(
      final int r1,
      final int g1,
      final int b1,
      final int r2,
      final int g2,
      final int b2) {
    final double[] labA = new double[3], labB = new double[3];
    rgbToLab(r1, g1, b1, labA);
    rgbToLab(r2, g2, b2, labB);

    final double Cab1 = Math.sqrt(labA[1] * labA[1] + labA[2] * labA[2]),
        Cab2 = Math.sqrt(labB[1] * labB[1] + labB[2] * labB[2]);
    final double CabT = (Cab1 + Cab2) / 2.0;
    final double CabT3 = CabT * CabT * CabT;
    final double CabT7 = CabT3 * (CabT3 * CabT);
    // 6103515625 is 25^7, the CIEDE2000 chroma constant. The same value appears in RC below.
    final double G = 0.5 * (1 - Math.sqrt(CabT7 / (CabT7 + 6103515625e0)));

    final double apl = (1.0 + G) * labA[1], apr = (1.0 + G) * labB[1];
    final double Cpl = Math.sqrt(apl * apl + labA[2] * labA[2]),
        Cpr = Math.sqrt(apr * apr + labB[2] * labB[2]);
    final boolean cfzero = Cpl * Cpr == 0.0;
    // Adding 360 before % 360 maps atan2's -180..180 range into 0..360. When either chroma is
    // zero, both hues are taken as 0.
    final double hpl = ((cfzero) ? 0.0 : (Math.atan2(labA[2], apl) * 180.0 / Math.PI) + 360.0) % 360.0;
    final double hpr = ((cfzero) ? 0.0 : (Math.atan2(labB[2], apr) * 180.0 / Math.PI) + 360.0) % 360.0;

    final double dL = labB[0] - labA[0], dC = Cpr - Cpl;
    final double diff = Math.abs(hpl - hpr);

    double dh;
    if (cfzero) {
      dh = 0;
    } else {
      // Hue differences over 180 degrees are wrapped to the short way around. For example, hpl 350
      // and hpr 10 give dh 20, not -340.
      if (diff <= 180) {
        dh = hpr - hpl;
      } else if ((diff > 180) && (hpr <= hpl)) {
        dh = hpr - hpl + 360;
      } else {
        dh = hpr - hpl - 360;
      }
    }
    // Multiplying by PI/360 takes half the angle in radians, so this is 2*sqrt(C1*C2)*sin(dh/2).
    dh = 2 * Math.sqrt(Cpl * Cpr) * (Math.sin(dh * Math.PI / 360));

    final double labAL = (labA[0] + labB[0]) / 2.0;
    final double labACp = (Cpl + Cpr) / 2.0;

    // Mean hue angle in degrees
    double labACph;
    if (cfzero) {
      labACph = 0.0;
    } else {
      // The mean hue is taken across the short arc. 350 and 10 average to 0, not 180.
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
    // The rotation term peaks at 30 degrees when the mean hue is 275.
    final double dtheta = 30.0 * Math.exp(-((labACph - 275.0) / 25.0) * ((labACph - 275.0) / 25.0));

    final double labACp3 = labACp * labACp * labACp;
    final double labACp7 = labACp3 * (labACp3 * labACp);
    final double RC = 2.0 * Math.sqrt(labACp7 / (labACp7 + 6103515625e0));

    final double RT = -Math.sin(toRadians(dtheta * 2.0)) * RC;

    if (disableLightnessWeight || disableChromaWeight || disableHueWeight) {
      // Any disabled weight removes the lightness weighting
      SL = 1.0;
    }
    // Scaled by 100 for comparison against RGB distances
    return (Math.sqrt((dL / SL) * (dL / SL) + (dC / SC) * (dC / SC) + (dh / SH) * (dh / SH)
        + RT * (dC / SC) * (dh / SH)))
        * 100;
  }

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
    // The second colour pair counts for one twentieth of the first.
    return weightedColorDistance(firstR1, firstG1, firstB1, firstR2, firstG2, firstB2)
        + 0.05
            * weightedColorDistance(secondR1, secondG1, secondB1, secondR2, secondG2, secondB2);
  }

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
    // Same weighting as combinedColorDistance: the second pair counts 0.05.
    return weightedColorDistance(firstR1, firstG1, firstB1, firstR2, firstG2, firstB2)
        + 0.05 * weightedColorDistance(secondR1, secondG1, secondB1, secondR2, secondG2, secondB2);
  }

  /** Returns 1, 2 or 3 for the channel (R, G, B) with the largest squared difference. */
  private static int dominantChannel(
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

    // The comparison is strict, so ties go to the earlier channel. Equal differences, including
    // zero, return 1.
    for (int i = 0; i < 3; i++) {
      if (difference[i] > difference[maxIndex]) {
        maxIndex = i;
      }
    }

    return maxIndex + 1;
  }
}
