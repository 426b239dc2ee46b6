/*
 * Shows the hires toggle's state through its font. Every state change sets its label to bold
 * 11-point Tahoma while the toggle is selected and plain otherwise.
 */
package app;

import java.awt.Font;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ThirdBoldFontListener implements ChangeListener {

    private HAM_convert owner;

    ThirdBoldFontListener(HAM_convert owner) {
        this.owner = owner;
    }

    @Override
    public final void stateChanged(ChangeEvent evt) {
        if (owner.hiresToggle.isSelected()) {
            owner.hiresToggle.setFont(new Font("Tahoma", Font.BOLD, 11));
        }
        else {
            owner.hiresToggle.setFont(new Font("Tahoma", Font.PLAIN, 11));
        }
    }
}
