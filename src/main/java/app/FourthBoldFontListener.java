/*
 * Shows the lace toggle's state through its font. Each state change, by mouse, keyboard or code,
 * gives its label bold 11-point Tahoma when selected and plain when not.
 */
package app;

import java.awt.Font;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class FourthBoldFontListener implements ChangeListener {

    private HAM_convert owner;

    FourthBoldFontListener(HAM_convert owner) {
        this.owner = owner;
    }

    @Override
    public final void stateChanged(ChangeEvent evt) {
        if (owner.laceToggle.isSelected()) {
            owner.laceToggle.setFont(new Font("Tahoma", Font.BOLD, 11));
        }
        else {
            owner.laceToggle.setFont(new Font("Tahoma", Font.PLAIN, 11));
        }
    }
}
