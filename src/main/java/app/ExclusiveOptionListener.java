/*
 * When an action on the triple toggle leaves it selected while colorSpace is 0 or 1, clears the
 * CIEDE toggle and the bottom-up checkbox so neither stays selected alongside it, then updates
 * dualMode.
 */
package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExclusiveOptionListener implements ActionListener {

    private HAM_convert owner;

    ExclusiveOptionListener(HAM_convert owner) {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent arg0) {
        if (owner.tripleToggle.isSelected() && owner.colorSpace <= 1) {
            owner.ciedeToggle.setSelected(false);
            owner.bottomUpCheck.setSelected(false);
            // ciedeToggle was cleared just above, so dualMode is set to false.
            owner.dualMode = owner.ciedeToggle.isSelected();
        }
    }
}
