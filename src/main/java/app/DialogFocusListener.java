/*
 * Each time the completed dialog gains window focus, focus is requested for its OK button so
 * keyboard input goes there. Losing focus does nothing.
 */
package app;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

final class DialogFocusListener implements WindowFocusListener {

    private CompletedDialog dialog;

    DialogFocusListener(CompletedDialog completedDialog) {
        dialog = completedDialog;
    }

    @Override
    public final void windowGainedFocus(WindowEvent evt) {
        dialog.okButton.requestFocusInWindow();
    }

    @Override
    public final void windowLostFocus(WindowEvent evt) {
        return;
    }
}
