package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class IndexSelectListener implements ActionListener {

    private HAM_convert owner;

    IndexSelectListener(HAM_convert owner) {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent arg0) {
        // Only index 1 sets wuQuantizer. Any other selection, including none (-1), clears it.
        owner.wuQuantizer = (owner.quantizerCombo.getSelectedIndex() == 1);
    }
}
