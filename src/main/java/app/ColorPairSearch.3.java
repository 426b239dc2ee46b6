package app;

import com.icafe4j.image.quant.WuQuant;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;

import javax.media.jai.RenderedOp;
import javax.media.jai.operator.ColorQuantizerDescriptor;

public final class ColorPairSearch implements Runnable {
	private Boolean isSearchEnabled;

	private int sinkColumnCount;
	private int paletteColorCount;
	private boolean ignoreLightnessWeighting;
	private boolean ignoreChromaWeighting;
	private boolean ignoreHueWeighting;

	private boolean name3synonyms;
	private boolean useGrayscalePalette;
	private boolean filenameNumericSpecies;

	private boolean autoAdjustContrast;
	private boolean autoAdjustBrightness;
	private boolean autoAdjustHue;
	private boolean autoAdjustSaturation;
	private boolean autoAdjustGamma;

	private boolean swapSourceAndSink;
	private boolean highContrastRequired;
	private boolean diffuseAll;
	private int sourceFilterMode;
	private int distanceFormula;

    // Snaps a channel value to the nearest multiple of 17 (a 16-level scale)
    private static int snapRgbToPaletteBuckets(int colorValue) {
        // Each bucket is 17 wide and centred on a multiple of 17, except the two ends, 0-8 and 247
        // up. For example, 100 gives 102, 25 gives 17 and 26 gives 34. Values below 0 give 0 and
        // values above 255 give 255.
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
    private int[] quantizePalette(final BufferedImage image, final int colorCount, final int quality) {
    	int[] palette;
    	if(!highContrastRequired) {
    		// use the NeuQuant neural-net quantizing algorithm
        	palette = new int[colorCount*3];
        	final int sampleFactor = 300, w = image.getWidth(null);
	        final int h = image.getHeight(null);
	        // Drawing onto a fresh 3-byte BGR image drops any alpha, so the quantizer gets one
	        // fixed three-band layout.
	        final BufferedImage img2 = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
	        final Graphics2D g2 = img2.createGraphics();
	        g2.drawImage(image, 0, 0, null);
        	final RenderedOp renderOp = ColorQuantizerDescriptor.create(img2, ColorQuantizerDescriptor.NEUQUANT,
	                new Integer(colorCount), new Integer(sampleFactor), null, null, null, null);
	        final BufferedImage imageWithColorModelUpdated = renderOp.getAsBufferedImage(null, renderOp.getColorModel());
	        final ColorModel colorModel = imageWithColorModelUpdated.getColorModel();
	        // Reads colorCount entries from the result's colour model into r,g,b triples.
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
            final DataBufferInt dbi = (DataBufferInt) tempImage.getRaster().getDataBuffer();
            // This is the image's backing array, one packed ARGB int per pixel.
            final int[] pixels = dbi.getData();
            final int[] outcnt = new int[2];
            final int[] paletteInt = new int[colorCount];
    		palette = new int[colorCount*3];
        	final WuQuant wu = new WuQuant(pixels, colorCount);
        	wu.quantize(paletteInt, outcnt);
	        for (int i = 0; i < colorCount; ++i) {
	        	// Each entry is packed as ARGB; masking drops alpha, so 0xFF3366CC becomes 51,
	        	// 102, 204.
	        	palette[3*i] = (paletteInt[i] >> 16) & 255;
	        	palette[3*i+1] = (paletteInt[i] >> 8) & 255;
	        	palette[3*i+2] = paletteInt[i] & 255;
	        }
        }
        return palette;
    }

    // Converts an sRGB colour to CIE Lab (D50 reference white) and stores it in lab
    private void rgbToLab(final int r, final int g, final int b, final double[] lab) {
    	// Inputs are expected in 0-255.
    	final float var_R = r / 255.0F;     //RGB values = 0.0 - 1.0
        final float var_G = g / 255.0F;
        final float var_B = b / 255.0F;
        // undo the sRGB companding
        float linearR;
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
        // 0.008856452 is the CIE epsilon (6/29)^3 and 903.2963 is kappa (29/3)^3. The linear
        // branch meets the cube root at the threshold, so f stays continuous.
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
        // The output scale depends on these flags. With any of them set L stays 0-100; otherwise L
        // is scaled to 0-255 and every component gets +0.5, so white gives L = 255.5. Lab values
        // are comparable only when produced under the same flag state.
        if(diffuseAll || autoAdjustContrast || autoAdjustBrightness || autoAdjustHue || autoAdjustSaturation || autoAdjustGamma || swapSourceAndSink || name3synonyms || useGrayscalePalette || filenameNumericSpecies ) {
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
        final double[] floatDiff = new double[paletteColorCount];
        // The pixel is converted once, outside the palette loop.
        rgbToLab(r, g, b, labPixel);
        // until end of palette
        for (i = 0; i < paletteColorCount; i++) {
	        	labPaletteColor[0] = labPaletteColorL[i];
	        	labPaletteColor[1] = labPaletteColorA[i];
	        	labPaletteColor[2] = labPaletteColorB[i];
	            floatDiff[i] = ciede2000Distance(labPixel, labPaletteColor);
        }
        int bestMatch = 0;
        for (i = 0; i < paletteColorCount; i++) {
            // Strict < keeps the lowest index on ties. With paletteColorCount 0 the loop is
            // skipped and 0 is returned.
            if (floatDiff[i] < floatDiff[bestMatch]) {
                bestMatch = i;
            }
        }

        return bestMatch;
    }

    // for use with CIELab color only
    // searches the palette from fromIndex on; with swapSourceAndSink set, only indices below 32
    // or at least 32 past fromIndex can replace the starting entry
    private int nearestLabIndexFrom(final int r, final int g, final int b, final double[] labPixel, final double[] labPaletteColor, final double[] labPaletteColorL, final double[] labPaletteColorA, final double[] labPaletteColorB, final int fromIndex) {
        int i;
        final double[] floatDiff = new double[paletteColorCount];
        rgbToLab(r, g, b, labPixel);

        for (i = fromIndex; i < paletteColorCount; i++) {
	        	labPaletteColor[0] = labPaletteColorL[i];
	        	labPaletteColor[1] = labPaletteColorA[i];
	        	labPaletteColor[2] = labPaletteColorB[i];
	            floatDiff[i] = ciede2000Distance(labPixel, labPaletteColor);
        }
        int bestMatch = fromIndex;
        for (i = fromIndex; i < paletteColorCount; i++) {
        	// With swapSourceAndSink set, indices from 32 up to fromIndex+31 can never replace the
        	// start. For fromIndex 40 only 72 and above compete with 40; for fromIndex 10 the
        	// candidates are 10-31 and 42 up.
        	if ((!swapSourceAndSink || (i<32 && i>=fromIndex) || i>=fromIndex+32) && floatDiff[i] < floatDiff[bestMatch]) {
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
        final double a2 = (G + 1.0) * labR[1];
        // Recalculate chromas c1 and c2 with modified a parameters
        final double c1P = Math.sqrt(a1 * a1 + labL[2] * labL[2]);
        final double c2P = Math.sqrt(a2 * a2 + labR[2] * labR[2]);
        // hue angles in degrees, 0-360
        final double h1P = (Math.atan2(labL[2], a1) * 180.0 / Math.PI + 360.0) % 360.0;
        final double h2P = (Math.atan2(labR[2], a2) * 180.0 / Math.PI + 360.0) % 360.0;
        // Calculate delta values
        final double dL = labR[0] - labL[0];
        final double dcP = c2P - c1P;
        double dhP;
        // Set right dhP value
        final double hAbsAngleDiff = Math.abs(h1P - h2P);
        // When either chroma is zero the hue is undefined, so the hue difference counts as zero.
        if ((c1P*c2P) == 0.0) { dhP = 0.0; }
        else if (hAbsAngleDiff <= 180.0) { dhP = h2P - h1P;}
        else if (hAbsAngleDiff > 180.0 && h2P <= h1P) { dhP = h2P - h1P + 360.0;}
        else { dhP = h2P - h1P - 360.0;}
        // dhP * PI / 360 is half of dhP in radians. For dhP = 60, sin(30 deg) = 0.5 and dH =
        // sqrt(c1P * c2P).
        final double dH = 2.0 * Math.sqrt(c1P * c2P) * Math.sin(dhP * Math.PI / 360.0);
        // Calculate weighting factors
        final double lMean = (labL[0] + labR[0]) / 2.0;
        final double cMeanP = (c1P + c2P) / 2.0;
        double h1nP;
        // When the hues are more than 180 apart, the mean is taken the short way round the circle.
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
        // Calculate RT
        final double hueOffset = (h1nP - 275.0) / 25.0;
        final double dRoDegrees = 30.0 * Math.exp(-(hueOffset * hueOffset));
        final double cMeanP3 = cMeanP * cMeanP * cMeanP;
        final double cMeanP7 = cMeanP3 * (cMeanP3 * cMeanP);
        final double RC = 2.0 * Math.sqrt(cMeanP7 / (cMeanP7 + 6.103515625E09));
        final double RT = -Math.sin(toRadians(dRoDegrees * 2.0)) * RC;

        // If any ignore flag is set, the lightness difference counts unweighted.
        if(ignoreLightnessWeighting || ignoreChromaWeighting || ignoreHueWeighting) {
        	// lightness is left unweighted
        	Sl = 1.0;
        }
        final double weightedL = dL / Sl;
        final double weightedC = dcP / Sc;
        final double weightedH = dH / Sh;
        // Scaling by 100 does not change which palette entry is nearest, since callers only
        // compare results.
        return Math.sqrt(weightedL * weightedL + weightedC * weightedC + weightedH * weightedH + RT * weightedC * weightedH) * 100.0;
    }

    private static double toRadians(final double degrees) {
        return degrees * Math.PI / 180.0;
    }

// Returns the index of the "closest" color in palette to the 24-bit color r,g,b
    private int nearestPaletteIndex(final int r, final int g, final int b, final int[] palette, final boolean isSimpleDist, final double[] labOne, final double[] labTwo) {
        int i;
        final double[] floatDiff = new double[paletteColorCount];

            for (i = 0; i < paletteColorCount; i++) {
            	floatDiff[i] = colorDistance(r,g,b,palette[3*i],palette[3*i+1],palette[3*i+2], isSimpleDist, labOne, labTwo);
            }
            int bestMatch = 0;
            for (i = 0; i < paletteColorCount; i++) {
                if (floatDiff[i] < floatDiff[bestMatch]) {
                    bestMatch = i;
                }
            }

            return bestMatch;
    }


    // for use with R, G, B color only
    // searches the palette from fromIndex on; with swapSourceAndSink set, only indices below 32
    // or at least 32 past fromIndex can replace the starting entry
    private int nearestPaletteIndexFrom(final int r, final int g, final int b, final int[] palette, final boolean isLab, final double[] Lab, final double[] colorB, final int fromIndex) {
        int i;
        final double[] floatDiff = new double[paletteColorCount];

        for (i = fromIndex; i < paletteColorCount; i++) {
            floatDiff[i] = colorDistance(r,g,b,palette[3*i],palette[3*i+1],palette[3*i+2],isLab, Lab, colorB);
        }
        int bestMatch = fromIndex;
        for (i = fromIndex; i < paletteColorCount; i++) {
            // Same window as the Lab search: with swapSourceAndSink, indices from 32 up to
            // fromIndex+31 are skipped. Entries below fromIndex are never computed or read, and if
            // fromIndex >= paletteColorCount it is returned unchanged.
            if ((!swapSourceAndSink || (i<32 && i>=fromIndex) || i>=fromIndex+32) && floatDiff[i] < floatDiff[bestMatch]) {
	                bestMatch = i;
	        }
        }

        return bestMatch;
    }

    // distance between two RGB colours; the formula depends on the weighting flags, sourceFilterMode and distanceFormula
    private double colorDistance(final int r1, final int g1, final int b1, final int r2, final int g2, final int b2, final boolean isSimpleDist, final double[] Lab, final double[] colorB) {
    	// && binds tighter than ||, so ignoreHueWeighting alone selects this Lab branch whatever
    	// sourceFilterMode and distanceFormula are; the later branches run only when this test
    	// fails.
    	if((ignoreLightnessWeighting || ignoreChromaWeighting) && sourceFilterMode == 1
    			&& (distanceFormula == 1 || distanceFormula >= 2 && !isSimpleDist) || ignoreHueWeighting){
			rgbToLab(r1, g1, b1, Lab);
	        rgbToLab(r2, g2, b2, colorB);

	        // Euclidean distance over Lab values, squared unless distanceFormula is 0
	        double distance;
	        // Any set ignoreHueWeighting always yields the squared sum.
	        if (distanceFormula == 0 && !ignoreHueWeighting) {
	        	distance = Math.sqrt((Lab[0] - colorB[0]) * (Lab[0] - colorB[0]) + (Lab[1] - colorB[1]) * (Lab[1] - colorB[1])
	        			+ (Lab[2] - colorB[2]) * (Lab[2] - colorB[2]));
	        }
	        else {
	        	distance = (Lab[0] - colorB[0]) * (Lab[0] - colorB[0]) + (Lab[1] - colorB[1]) * (Lab[1] - colorB[1])
	        			+ (Lab[2] - colorB[2]) * (Lab[2] - colorB[2]);
	        }
	        return distance;
		}
		else if ((ignoreLightnessWeighting || ignoreChromaWeighting) && sourceFilterMode == 1 && distanceFormula == 2) {
	    	// squared CIE94-style distance
			rgbToLab(r1, g1, b1, Lab);
	        rgbToLab(r2, g2, b2, colorB);
	        final double dL = Lab[0] - colorB[0];
	        final double da = Lab[1] - colorB[1];
	        final double db = Lab[2] - colorB[2];
			final double c1 = Math.sqrt(Math.pow(Lab[1], 2.0) + Math.pow(Lab[2], 2.0));
			final double dC = c1 - Math.sqrt(Math.pow(colorB[1], 2.0) + Math.pow(colorB[2], 2.0));
			// This is dH squared; float rounding can push it slightly below zero, so it is clamped
			// before the square root.
			double dH = Math.pow(da, 2.0) + Math.pow(db, 2.0) - Math.pow(dC, 2.0);
			dH = (dH<0.0)?0.0:Math.sqrt(dH);

			final double k = 1.0;
			// Both weights use c1 of the first colour only, so swapping the arguments can change
			// the result.
			final double sc = 1.0 + c1 * 0.045;
			final double sh = 1.0 + c1 * 0.015;
			final double distance = Math.pow(dL, 2.0) + Math.pow(dC / (sc * k), 2.0) + Math.pow(dH / (sh * k), 2.0);
	        return (distance < 0.0) ? 0.0 : distance;
    	}
    	else if (ignoreLightnessWeighting && sourceFilterMode == 1 && distanceFormula == 3) {
    		// squared CIEDE2000 distance, unscaled
			rgbToLab(r1, g1, b1, Lab);
	        rgbToLab(r2, g2, b2, colorB);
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
	        if (ignoreLightnessWeighting || ignoreChromaWeighting || ignoreHueWeighting) {
	        	Sl = 1.0;
	        }
	        final double weightedL = dL / Sl;
	        final double weightedC = dcP / Sc;
	        final double weightedH = dH / Sh;
	        return weightedL * weightedL + weightedC * weightedC + weightedH * weightedH + RT * weightedC * weightedH;
    	}
        // red-mean weighted RGB distance
    	else {
	        // Integer mean of the two reds. The red weight is (512 + rmean) / 256, green is 4 and
	        // blue is (767 - rmean) / 256; for rmean 128 both red and blue weigh about 2.5. rmean
	        // stays in 0-255 for 0-255 input, so the shifted products are non-negative.
	        final int rmean = (r1+r2)/2;
	        final int deltaR = r1-r2;
	        final int deltaG = g1-g2;
	        final int deltaB = b1-b2;
	    	if(ignoreLightnessWeighting) {
	    		return Math.sqrt(((rmean + 512) * deltaR * deltaR >> 8) + 4 * deltaG * deltaG + ((767 - rmean) * deltaB * deltaB >> 8));
	    	}
	    	return Math.sqrt(((rmean + 512) * deltaR * deltaR >> 8) + 4 * deltaG * deltaG + ((767 - rmean) * deltaB * deltaB >> 8));
    	}
    }

}
