/*
 * On mouse release, copies the sliced HAM6 checkbox state into slicedHam6Selected. Selecting it
 * also switches the format combo to index 1, and clearing it leaves the combo unchanged.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ModeSelectMouseListener extends MouseAdapter {

    private HAM_convert owner;

    ModeSelectMouseListener(HAM_convert owner) {
        this.owner = owner;
    }

    @Override
    public final void mouseReleased(MouseEvent arg0) {
        owner.slicedHam6Selected = owner.slicedHam6Check.isSelected();
        if (owner.slicedHam6Selected) {
            owner.formatCombo.setSelectedIndex(1);
        }
    }
}
