/*
 * Shows the map toggle's state through its font. Each state change sets its label to bold 11-point
 * Tahoma when selected and plain 11-point Tahoma when not.
 */
package app;

import java.awt.Font;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class BoldFontListener implements ChangeListener {

    private HAM_convert owner;

    BoldFontListener(HAM_convert owner) {
        this.owner = owner;
    }

    @Override
    public final void stateChanged(ChangeEvent evt) {
        if (owner.mapToggle.isSelected()) {
            owner.mapToggle.setFont(new Font("Tahoma", Font.BOLD, 11));
        }
        else {
            owner.mapToggle.setFont(new Font("Tahoma", Font.PLAIN, 11));
        }
    }
}
