/*
 * On mouse release, if the bottom-up checkbox is selected and colorSpace is exactly 0, clears the
 * CIEDE and triple toggles. dualMode is not changed here.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ExclusiveOptionMouseListener extends MouseAdapter {

    private HAM_convert owner;

    ExclusiveOptionMouseListener(HAM_convert owner) {
        this.owner = owner;
    }

    @Override
    public final void mouseReleased(MouseEvent arg0) {
        if (owner.bottomUpCheck.isSelected() && owner.colorSpace == 0) {
            owner.ciedeToggle.setSelected(false);
            owner.tripleToggle.setSelected(false);
        }
    }
}
