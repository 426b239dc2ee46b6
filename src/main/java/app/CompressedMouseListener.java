package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * turboMode mirrors turboCheck and is updated only on mouse release.
 */
final class CompressedMouseListener extends MouseAdapter {

    private HAM_convert owner;

    CompressedMouseListener(HAM_convert owner) {
        this.owner = owner;
    }

    @Override
    public final void mouseReleased(MouseEvent arg0) {
        owner.turboMode = owner.turboCheck.isSelected();
    }
}
