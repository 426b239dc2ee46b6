/*
 * Shows the IFF toggle's state through its font. Every state change sets its label to bold
 * 11-point Tahoma when the toggle is selected and plain when it is not.
 */
package app;

import java.awt.Font;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class SecondBoldFontListener implements ChangeListener {

    private HAM_convert owner;

    SecondBoldFontListener(HAM_convert owner) {
        this.owner = owner;
    }

    @Override
    public final void stateChanged(ChangeEvent evt) {
        if (owner.iffToggle.isSelected()) {
            owner.iffToggle.setFont(new Font("Tahoma", Font.BOLD, 11));
        }
        else {
            owner.iffToggle.setFont(new Font("Tahoma", Font.PLAIN, 11));
        }
    }
}
