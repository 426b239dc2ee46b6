package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * On mouse release, saveIff follows the IFF toggle, but only while the toggle is enabled.
 */
final class ConditionalToggleMouseListener extends MouseAdapter {

    private HAM_convert owner;

    ConditionalToggleMouseListener(HAM_convert owner) {
        this.owner = owner;
    }

    @Override
    public final void mouseReleased(MouseEvent evt) {
        if (owner.iffToggle.isEnabled()) {
            owner.saveIff = owner.iffToggle.isSelected();
        }
    }
}
