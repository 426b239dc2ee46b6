package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * compressBody mirrors compressBodyCheck and is updated only on mouse release.
 */
final class CompressBodyMouseListener extends MouseAdapter {

    private HAM_convert owner;

    CompressBodyMouseListener(HAM_convert owner) {
        this.owner = owner;
    }

    @Override
    public final void mouseReleased(MouseEvent arg0) {
        owner.compressBody = owner.compressBodyCheck.isSelected();
    }
}
