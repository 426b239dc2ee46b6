/*
 * On mouse release, copies the map toggle's selected state into hamMapEnabled. This listener does
 * not react to keyboard toggling.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ToggleStateMouseListener extends MouseAdapter {

    private HAM_convert owner;

    ToggleStateMouseListener(HAM_convert owner) {
        this.owner = owner;
    }

    @Override
    public final void mouseReleased(MouseEvent evt) {
        owner.hamMapEnabled = owner.mapToggle.isSelected();
    }
}
