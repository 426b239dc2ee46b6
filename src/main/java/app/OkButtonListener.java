/*
 * When OK is pressed, copies the completed dialog's five checkbox states into a caller-owned
 * boolean array and then hides the dialog.
 */
package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

final class OkButtonListener implements ActionListener {

    /**
     * Owned by the dialog's creator and written only when OK is pressed. It needs at least five
     * elements, filled as map, IFF, palette, open output, open source.
     */
    private final boolean[] results;

    private final JCheckBox saveMapBox;

    private final JCheckBox saveIffBox;

    private final JCheckBox savePaletteBox;

    private final JCheckBox openOutputBox;

    private final JCheckBox openSourceBox;

    private CompletedDialog dialog;

    OkButtonListener(CompletedDialog completedDialog, boolean[] results, JCheckBox saveMapBox,
            JCheckBox saveIffBox, JCheckBox savePaletteBox, JCheckBox openOutputBox,
            JCheckBox openSourceBox) {
        dialog = completedDialog;
        this.results = results;
        this.saveMapBox = saveMapBox;
        this.saveIffBox = saveIffBox;
        this.savePaletteBox = savePaletteBox;
        this.openOutputBox = openOutputBox;
        this.openSourceBox = openSourceBox;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        results[0] = saveMapBox.isSelected();
        results[1] = saveIffBox.isSelected();
        results[2] = savePaletteBox.isSelected();
        results[3] = openOutputBox.isSelected();
        results[4] = openSourceBox.isSelected();
        // Hiding the modal dialog returns control to the code that showed it.
        dialog.setVisible(false);
    }
}
