/*
 * On mouse release, copies the extra HAM6 palette checkbox state into the owner's blended flag;
 * keyboard toggling does not trigger it.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class BlendedMouseListener extends MouseAdapter {

    private HAM_convert owner;

    BlendedMouseListener(HAM_convert owner) {
        this.owner = owner;
    }

    @Override
    public final void mouseReleased(MouseEvent arg0) {
        owner.blended = owner.extraHam6PaletteCheck.isSelected();
    }
}
