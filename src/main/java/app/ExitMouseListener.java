/*
 * Ends the program with exit status 0 on a mouse release over the component this listener is
 * attached to.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ExitMouseListener extends MouseAdapter {

    ExitMouseListener(HAM_convert owner) {
    }

    @Override
    public final void mouseReleased(MouseEvent arg0) {
        System.exit(0);
    }
}
