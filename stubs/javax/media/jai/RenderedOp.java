// Small stand-in for Java Advanced Imaging's RenderedOp, written for this project: holds the
// palette indices and colour model made by the ColorQuantizer operation.
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

public class RenderedOp {
    private final int width;
    private final int height;
    private final byte[] indices;
    private final IndexColorModel colorModel;

    public RenderedOp(int width, int height, byte[] indices, IndexColorModel colorModel) {
        this.width = width;
        this.height = height;
        this.indices = indices;
        this.colorModel = colorModel;
    }

    public ColorModel getColorModel() {
        return colorModel;
    }

    // Copies rect (null for the whole image) into an indexed image with the given colour model
    public BufferedImage getAsBufferedImage(Rectangle rect, ColorModel cm) {
        Rectangle r = rect == null ? new Rectangle(0, 0, width, height) : rect.intersection(new Rectangle(0, 0, width, height));
        IndexColorModel icm = cm instanceof IndexColorModel ? (IndexColorModel) cm : colorModel;
        BufferedImage image = new BufferedImage(Math.max(r.width, 1), Math.max(r.height, 1), BufferedImage.TYPE_BYTE_INDEXED, icm);
        WritableRaster raster = image.getRaster();
        for (int y = 0; y < r.height; y++) {
            for (int x = 0; x < r.width; x++) {
                raster.setSample(x, y, 0, indices[(r.y + y) * width + r.x + x] & 255);
            }
        }
        return image;
    }
}
