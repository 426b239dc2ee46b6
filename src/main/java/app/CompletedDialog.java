/*
 * Builds the modal dialog shown after a conversion, with five post-conversion checkboxes and an OK
 * button. The caller sets the selected and enabled states of the map, IFF and palette boxes, and
 * the two open boxes start unchecked. Pressing OK runs OkButtonListener, which writes all five
 * states into the caller's results array and hides the dialog. DialogFocusListener puts focus on
 * OK whenever the dialog gains focus.
 */
package app;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;

/**
 * Reports choices only through the results array passed to the constructor.
 */
public final class CompletedDialog extends JDialog {

    private JPanel contentPanel;

    /**
     * Read by DialogFocusListener, which requests focus for it.
     */
    JButton okButton;

    /**
     * Constructs a new <code>CompletedDialog</code>.
     *
     * @param createMap
     *            the initial value of the HAM map checkbox
     * @param saveIff
     *            the initial value of the IFF checkbox
     * @param savePalette
     *            the initial value of the palette checkbox
     * @param mapEnabled
     *            the initial state of the HAM map checkbox
     * @param iffEnabled
     *            the initial state of the IFF checkbox
     * @param paletteEnabled
     *            the initial state of the palette checkbox
     * @param results
     *            a boolean array subsequently used to persist the status of this dialog's options
     */
    public CompletedDialog(boolean createMap, boolean saveIff, boolean savePalette,
            boolean mapEnabled, boolean iffEnabled, boolean paletteEnabled, boolean[] results) {
        // The dialog is modal, so showing it blocks the caller until OK hides it or the window is
        // closed.
        setModalityType(Dialog.ModalityType.TOOLKIT_MODAL);
        addWindowFocusListener(new DialogFocusListener(this));
        setModal(true);
        setResizable(false);
        setTitle("Completed");
        // Closing the window disposes the dialog without running OkButtonListener, so the results
        // array keeps whatever values it already held.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // The centring step below reads back the 450 by 300 size set here and replaces the 100,100
        // position.
        setBounds(100, 100, 450, 300);
        contentPanel = new JPanel();
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        contentPanel.setLayout(new BorderLayout(0, 0));
        setContentPane(contentPanel);
        JPanel buttonPane = new JPanel();
        contentPanel.add(buttonPane, BorderLayout.CENTER);
        JLabel lblPostconversionActions = new JLabel("Post-conversion actions:");
        JCheckBox saveMapBox = new JCheckBox("Save HAM map");
        JCheckBox saveIffBox = new JCheckBox("Save as IFF");
        JCheckBox savePaletteBox = new JCheckBox("Save palette");
        JCheckBox openOutputBox = new JCheckBox("Open output image");
        JCheckBox openSourceBox = new JCheckBox("Open source directory");
        okButton = new JButton("OK");
        // The selected states of these five boxes when OK is clicked become results[0] to
        // results[4], in this order.
        okButton.addActionListener(new OkButtonListener(this, results, saveMapBox, saveIffBox, savePaletteBox, openOutputBox, openSourceBox));
        // Horizontally, all rows share one leading-aligned column that starts at 398 pixels and
        // stretches to fill the width.
        GroupLayout gl_buttonPane = new GroupLayout(buttonPane);
        gl_buttonPane
        .setHorizontalGroup(
                gl_buttonPane.createParallelGroup(Alignment.LEADING)
                .addGroup(
                        gl_buttonPane.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(
                                gl_buttonPane
                                .createParallelGroup(Alignment.LEADING)
                                .addComponent(lblPostconversionActions, GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE)
                                .addComponent(saveMapBox, GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE)
                                .addComponent(saveIffBox, GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE)
                                .addComponent(savePaletteBox, GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE)
                                .addComponent(openOutputBox, GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE)
                                .addComponent(openSourceBox, GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE)
                                .addComponent(okButton, GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE))
                                .addContainerGap()));
        // Vertically, rows are stacked with unrelated-size gaps. The flexible gap before OK, 225
        // pixels by default and unbounded, takes up any spare height and keeps OK at the bottom.
        gl_buttonPane.setVerticalGroup(
                gl_buttonPane
                .createParallelGroup(Alignment.LEADING)
                .addGroup(
                        gl_buttonPane
                        .createSequentialGroup()
                        .addContainerGap()
                        .addComponent(lblPostconversionActions)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(saveMapBox)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(saveIffBox)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(savePaletteBox)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(openOutputBox)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(openSourceBox)
                        .addPreferredGap(ComponentPlacement.RELATED, 225, Short.MAX_VALUE)
                        .addComponent(okButton).addContainerGap()));
        buttonPane.setLayout(gl_buttonPane);
        // Centres the dialog. Each dimension is first clamped to the screen size, so on a screen
        // smaller than the dialog the location on that axis is 0, not negative. On a 1920 by 1080
        // screen, (1920-450)/2 = 735 and (1080-300)/2 = 390.
        Dimension cd = getSize(), sd = Toolkit.getDefaultToolkit().getScreenSize();
        cd.height = (cd.height>sd.height) ? sd.height : cd.height;
        cd.width = (cd.width>sd.width) ? sd.width : cd.width;
        setLocation((sd.width-cd.width)/2, (sd.height-cd.height)/2);
        // A disabled box still shows the selection given here, and OK reports that value.
        saveMapBox.setSelected(createMap);
        saveMapBox.setEnabled(mapEnabled);
        saveIffBox.setSelected(saveIff);
        saveIffBox.setEnabled(iffEnabled);
        savePaletteBox.setSelected(savePalette);
        savePaletteBox.setEnabled(paletteEnabled);
    }
}
