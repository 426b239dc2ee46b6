/*
 * Builds the converter's window and runs a picture conversion from it. The constructor lays out
 * fixed-position widgets, wires their listeners and runs ModeComboListener once, so the mode
 * fields match the first mode; after that, listeners and helper methods read and write the same
 * mode fields and widgets. The Convert button starts a background thread. On it, convert reads and
 * flattens the picture, buildPalette picks a start palette, and runEngine runs ColorPairSearch
 * tasks on a thread pool and keeps the image, map, codes and palettes in fields. showCompleted
 * then asks for extra outputs on the event thread, and finish writes them beside the PNG.
 */
package app;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/**
 * The main window. The listeners read and write its widgets and mode fields directly; the mode
 * combo's ModeComboListener sets the mode fields, and Convert hands them to ColorPairSearch.
 */
public final class HAM_convert {

    /**
     * Built in initialize; main shows it once the constructor has returned.
     */
    JFrame frame;

    // Mode fields written by ModeComboListener
    int colorSpace;
    /**
     * Starts at 16 until ModeComboListener sets it; engineColors returns it for every mode except
     * EHB and mode 22.
     */
    int paletteSize = 16;
    int mergeLevel;
    boolean aga256Palette, ham6Mode, extraMode, fivePlanes, ehbPalette, isCompressed, checked;
    boolean coarseVertical, extendedPalette, backgroundMode, ham5Mode, interlaceSplitMode, yjkMode;
    boolean msxScreen2Mode, plus4TwoColorMode, plus4FourColorMode, plus4TwoRowMode, ocs16Palette;
    boolean ocs2Palette, ocs4Palette, ocs8Palette, aga64Palette, aga128Palette, aga256Mode;
    boolean vgaFakeMode, bitDepthReducerMode, isCustomMode, pchgMode, slicedHam6, ham8Mode;
    boolean dualMode, isLocked, ditherEnabled = true;

    // Fields the small listeners mirror from their widgets
    boolean blended, compressBody, turboMode, saveIff, wuQuantizer, slicedHam6Selected, hamMapEnabled;

    JComboBox<String> colorSpaceCombo, formatCombo, mergeCombo, modeCombo, lineColorsCombo, quantizerCombo;
    JComboBox<String> cpuThreadsCombo, interlaceCombo, colorModeCombo, colorQuantizerCombo;
    JLabel formatLabel, paletteDiversityLabel, levelLabel, colorQuantizerLabel, cpuThreadsLabel;
    JLabel factorLabel, redLabel, greenLabel, blueLabel, paletteFileLabel;
    JCheckBox ditheringCheck, slicedHam6Check, logCheck, borderCheck, autoCropCheck, bitplaneBox;
    JCheckBox debugCheck, filterCheck, ehbOptimizationCheck, ehbAnimationCheck, blackBorderCheck;
    JCheckBox serpentineCheck, accurateModeCheck, smoothCheck, compressBodyCheck, extraHam6PaletteCheck;
    JCheckBox turboCheck, alphaCheck, bottomUpCheck;
    JToggleButton mapToggle, iffToggle, hiresToggle, laceToggle, tripleToggle, ciedeToggle;
    JSpinner colorSpinner, factorSpinner, redSpinner, greenSpinner, blueSpinner, colorCountSpinner;
    JTextField pathField;
    JButton browseButton, convertButton;
    /**
     * 256 buttons, one per palette entry; 256 entries of three values each make the 768-value flat
     * palettes used throughout.
     */
    JButton[] paletteButtons = new JButton[256];
    JPanel paletteEditorPanel, creditsPanel;
    JTabbedPane mainTabs;
    JScrollPane fileScrollPane;
    JLabel previewLabel;

    // The last conversion: its picture, HAM map, bitplane values and palette(s)
    File sourceFile, outputFile;
    BufferedImage outputImage, hamMap;
    /**
     * Indexed as codes[x][y]; runEngine fills it, and limitLineChanges rewrites it row by row in
     * mode 22.
     */
    int[][] codes;
    int[] palette;
    /**
     * One flat palette per picture row in per-line modes, null otherwise; IffWriter receives it as
     * given.
     */
    int[][] linePalettes;

    /**
     * Launch the application.
     */
    public static void main(String[] args) {
        // Swing widgets must be created and shown on the event dispatch thread, so the window is
        // built inside invokeLater; if construction throws, the trace is printed and no window
        // appears.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    HAM_convert window = new HAM_convert();
                    window.frame.setVisible(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Create the application.
     */
    public HAM_convert() {
        initialize();
    }

    /**
     * Initialize the contents of the frame.
     */
    private void initialize() {
        frame = new JFrame();
        frame.setTitle("Amiga and retro picture converter");
        frame.setResizable(false);
        frame.setBounds(100, 100, 1080, 640);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // With a null layout, every component is placed by its setBounds pixel box; the frame
        // cannot be resized, so these fixed positions stay valid.
        frame.getContentPane().setLayout(null);

        JPanel settingsPanel = new JPanel();
        settingsPanel.setLayout(null);
        settingsPanel.setBounds(0, 0, 400, 250);
        frame.getContentPane().add(settingsPanel);

        JLabel modeLabel = new JLabel("Mode");
        modeLabel.setBounds(25, 10, 85, 20);
        settingsPanel.add(modeLabel);
        colorSpaceCombo = new JComboBox<String>();
        // The names ModeComboListener matches, in the listener's order of colorSpace values.
        colorSpaceCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "Amiga OCS HAM6",
                "Amiga OCS HAM5 (experimental)", "Amiga AGA HAM8", "Amiga AAA HAM10", "Amiga OCS 2-color indexed",
                "Amiga OCS 4-color indexed", "Amiga OCS 8-color indexed", "Amiga OCS 16-color indexed",
                "Amiga OCS 32-color indexed", "Amiga OCS 64-color EHB", "Amiga AGA 64-color indexed",
                "Amiga AGA 128-color indexed", "Amiga AGA 256-color indexed",
                "Amiga OCS Dynamic HiRes/PCHG software mode", "ZX Spectrum 8x8", "ZX Spectrum 8x1",
                "ZX Spectrum 8x2", "C64 - 2 colors per 8x8 block", "C64 - 2 colors per 8x1 block",
                "C64 - 2 colors per 8x2 block", "C64 - 4 colors per 4x8 block", "C64 - 4 colors per 4x1 block",
                "C64 - 4 colors per 4x2 block", "Commodore Plus/4 - 2 colors per 8x8 block",
                "Commodore Plus/4 - 2 colors per 8x2 block", "Commodore Plus/4 - 4 colors per 4x8 block",
                "Commodore Plus/4 - 4 colors per 4x2 block", "MSX screen 2 - 2 colors per 8x1 block",
                "MSX2+ screen 12 - 19268-color YJK (experimental)", "Robotron KC85/4  - 2 colors per 8x1 block",
                "VGA fakemode (fake 18-bit mode)", "Color bit depth reducer", "Custom mode",
                "Interlaced - split to odd and even lines" }));
        colorSpaceCombo.setBounds(112, 10, 272, 20);
        settingsPanel.add(colorSpaceCombo);

        formatLabel = new JLabel("Palette");
        formatLabel.setBounds(25, 35, 85, 20);
        settingsPanel.add(formatLabel);
        formatCombo = new JComboBox<String>();
        formatCombo.setBounds(112, 35, 272, 20);
        settingsPanel.add(formatCombo);

        paletteFileLabel = new JLabel("Palette file");
        paletteFileLabel.setBounds(25, 60, 85, 20);
        settingsPanel.add(paletteFileLabel);
        pathField = new JTextField();
        pathField.setBounds(112, 60, 200, 20);
        settingsPanel.add(pathField);
        browseButton = new JButton("...");
        browseButton.setBounds(316, 60, 68, 20);
        settingsPanel.add(browseButton);

        colorQuantizerLabel = new JLabel("Quantizer");
        colorQuantizerLabel.setBounds(25, 85, 85, 20);
        settingsPanel.add(colorQuantizerLabel);
        quantizerCombo = new JComboBox<String>(new String[] { "NeuQuant", "Wu" });
        quantizerCombo.setBounds(112, 85, 120, 20);
        settingsPanel.add(quantizerCombo);
        cpuThreadsLabel = new JLabel("Threads");
        cpuThreadsLabel.setBounds(244, 85, 76, 20);
        settingsPanel.add(cpuThreadsLabel);
        cpuThreadsCombo = new JComboBox<String>(new String[] { "1", "2", "3", "4", "6", "8" });
        // Selects the processor count capped at 8, as text. A non-editable combo ignores an item
        // that is not in its list, so with 5 or 7 processors the first entry, "1", stays selected.
        cpuThreadsCombo.setSelectedItem(String.valueOf(Math.min(8, Runtime.getRuntime().availableProcessors())));
        cpuThreadsCombo.setBounds(324, 85, 60, 20);
        settingsPanel.add(cpuThreadsCombo);

        levelLabel = new JLabel("Enabled palette colors");
        levelLabel.setBounds(25, 104, 200, 20);
        settingsPanel.add(levelLabel);
        // Range 2 to 16. generatePalette reads it as the slot count for modes 0 and 1, and as the
        // first slot to fill in mode 7.
        colorSpinner = new JSpinner(new SpinnerNumberModel(16, 2, 16, 1));
        colorSpinner.setBounds(316, 104, 68, 20);
        settingsPanel.add(colorSpinner);

        paletteDiversityLabel = new JLabel("Pal. diversity");
        paletteDiversityLabel.setBounds(25, 125, 85, 20);
        settingsPanel.add(paletteDiversityLabel);
        mergeCombo = new JComboBox<String>();
        mergeCombo.setBounds(112, 125, 272, 20);
        settingsPanel.add(mergeCombo);
        // lineColorsCombo, colorModeCombo, colorCountSpinner and colorQuantizerCombo all sit on
        // the y 125 row, overlapping mergeCombo's box.
        lineColorsCombo = new JComboBox<String>(
                new String[] { "4 colors", "8 colors", "16 colors", "32 colors", "64 colors EHB" });
        lineColorsCombo.setBounds(112, 125, 100, 20);
        settingsPanel.add(lineColorsCombo);
        colorModeCombo = new JComboBox<String>();
        colorModeCombo.setBounds(304, 125, 80, 20);
        settingsPanel.add(colorModeCombo);
        colorCountSpinner = new JSpinner(new SpinnerNumberModel(16, 2, 256, 1));
        colorCountSpinner.setBounds(112, 125, 100, 20);
        settingsPanel.add(colorCountSpinner);
        colorQuantizerCombo = new JComboBox<String>();
        colorQuantizerCombo.setBounds(216, 125, 168, 20);
        settingsPanel.add(colorQuantizerCombo);

        ditheringCheck = new JCheckBox("Dithering");
        // Starts from the ditherEnabled field, which is true, so the box and the field agree
        // before the first click.
        ditheringCheck.setSelected(ditherEnabled);
        ditheringCheck.setBounds(21, 150, 89, 20);
        settingsPanel.add(ditheringCheck);
        modeCombo = new JComboBox<String>();
        modeCombo.setBounds(112, 150, 272, 20);
        settingsPanel.add(modeCombo);
        factorLabel = new JLabel("Propagation factor (%)");
        factorLabel.setBounds(25, 175, 200, 20);
        settingsPanel.add(factorLabel);
        // 5 to 100 in steps of 5; runEngine divides it by 100, so 75 reaches the engine as 0.75.
        factorSpinner = new JSpinner(new SpinnerNumberModel(100, 5, 100, 5));
        factorSpinner.setBounds(316, 175, 68, 20);
        settingsPanel.add(factorSpinner);

        redLabel = new JLabel("R");
        redLabel.setBounds(25, 200, 20, 20);
        settingsPanel.add(redLabel);
        redSpinner = new JSpinner(new SpinnerNumberModel(4, 1, 8, 1));
        redSpinner.setBounds(45, 200, 60, 20);
        settingsPanel.add(redSpinner);
        greenLabel = new JLabel("G");
        greenLabel.setBounds(135, 200, 20, 20);
        settingsPanel.add(greenLabel);
        greenSpinner = new JSpinner(new SpinnerNumberModel(4, 1, 8, 1));
        greenSpinner.setBounds(155, 200, 60, 20);
        settingsPanel.add(greenSpinner);
        blueLabel = new JLabel("B");
        blueLabel.setBounds(245, 200, 20, 20);
        settingsPanel.add(blueLabel);
        blueSpinner = new JSpinner(new SpinnerNumberModel(4, 1, 8, 1));
        blueSpinner.setBounds(265, 200, 60, 20);
        settingsPanel.add(blueSpinner);

        interlaceCombo = new JComboBox<String>();
        interlaceCombo.setBounds(112, 225, 272, 20);
        settingsPanel.add(interlaceCombo);

        JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout(null);
        optionsPanel.setBounds(0, 250, 400, 360);
        frame.getContentPane().add(optionsPanel);

        mapToggle = new JToggleButton("Map");
        mapToggle.setToolTipText("Save the HAM map");
        iffToggle = new JToggleButton("IFF");
        hiresToggle = new JToggleButton("HiRes");
        laceToggle = new JToggleButton("Lace");
        tripleToggle = new JToggleButton("Triple");
        ciedeToggle = new JToggleButton("CIEDE");
        JToggleButton[] toggles = { mapToggle, iffToggle, hiresToggle, laceToggle, tripleToggle, ciedeToggle };
        // The six toggles form one row at x = 25 + 60·i; the last, i = 5, sits at x 325. Each is
        // 56 wide, which leaves 4-pixel gaps.
        for (int i = 0; i < toggles.length; i++) {
            toggles[i].setFont(new Font("Tahoma", Font.PLAIN, 11));
            toggles[i].setMargin(new java.awt.Insets(2, 2, 2, 2));
            toggles[i].setBounds(25 + 60 * i, 5, 56, 23);
            optionsPanel.add(toggles[i]);
        }

        slicedHam6Check = new JCheckBox("Sliced HAM6");
        bottomUpCheck = new JCheckBox("Quad (three-step look-ahead)");
        extraHam6PaletteCheck = new JCheckBox("Extra HAM6 palette check");
        compressBodyCheck = new JCheckBox("Compress IFF body");
        logCheck = new JCheckBox("Log");
        borderCheck = new JCheckBox("Border");
        autoCropCheck = new JCheckBox("Auto crop");
        bitplaneBox = new JCheckBox("Bitplanes");
        debugCheck = new JCheckBox("Debug");
        filterCheck = new JCheckBox("Filter");
        ehbOptimizationCheck = new JCheckBox("EHB optimization");
        ehbAnimationCheck = new JCheckBox("EHB animation");
        blackBorderCheck = new JCheckBox("Black border");
        serpentineCheck = new JCheckBox("Serpentine");
        accurateModeCheck = new JCheckBox("Accurate mode");
        smoothCheck = new JCheckBox("Smooth");
        alphaCheck = new JCheckBox("Alpha");
        JCheckBox[] checks = { slicedHam6Check, bottomUpCheck, extraHam6PaletteCheck, compressBodyCheck, logCheck,
                borderCheck, autoCropCheck, bitplaneBox, debugCheck, filterCheck, ehbOptimizationCheck,
                ehbAnimationCheck, blackBorderCheck, serpentineCheck, accurateModeCheck, smoothCheck, alphaCheck };
        // i = 8 ends the left column at y 135 + 23·8 = 319. i = 9 starts the right column at x
        // 210, y 135. So the 17 boxes make 9 on the left and 8 on the right.
        for (int i = 0; i < checks.length; i++) {
            // Two columns from y 135 down; turboCheck keeps the row at y 110 that the listener
            // gives it.
            checks[i].setBounds(i < 9 ? 21 : 210, 135 + 23 * (i % 9), i < 9 ? 189 : 180, 23);
            optionsPanel.add(checks[i]);
        }
        turboCheck = new JCheckBox("Turbo mode");
        turboCheck.setBounds(25, 110, 360, 23);
        optionsPanel.add(turboCheck);

        convertButton = new JButton("Convert");
        convertButton.setBounds(25, 40, 170, 30);
        optionsPanel.add(convertButton);
        JButton exitButton = new JButton("Exit");
        exitButton.setBounds(214, 40, 170, 30);
        optionsPanel.add(exitButton);

        mainTabs = new JTabbedPane(SwingConstants.TOP);
        mainTabs.setBounds(405, 5, 660, 595);
        frame.getContentPane().add(mainTabs);
        JPanel paletteTab = new JPanel();
        paletteTab.setLayout(null);
        mainTabs.addTab("Palette", null, paletteTab, null);
        paletteEditorPanel = new JPanel();
        paletteEditorPanel.setLayout(null);
        // A 16 × 16 grid of 24-pixel cells, with each button 22 pixels so a 2-pixel gap shows
        // between them.
        paletteEditorPanel.setBounds(10, 10, 16 * 24, 16 * 24);
        paletteTab.add(paletteEditorPanel);
        for (int i = 0; i < paletteButtons.length; i++) {
            paletteButtons[i] = new JButton();
            paletteButtons[i].setBorderPainted(false);
            paletteButtons[i].setBackground(Color.BLACK);
            paletteButtons[i].setToolTipText("Palette entry " + i);
            // Entry 37, for example, lands in column 37 % 16 = 5 and row 37 / 16 = 2, at x 120, y
            // 48.
            paletteButtons[i].setBounds(24 * (i % 16), 24 * (i / 16), 22, 22);
            paletteEditorPanel.add(paletteButtons[i]);
            // A final local, so each anonymous listener captures its own button rather than the
            // loop variable.
            final JButton button = paletteButtons[i];
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The internal palette editor: the picked colour is used from then on
                    Color picked = JColorChooser.showDialog(frame, button.getToolTipText(), button.getBackground());
                    // The chooser returns null on cancel, in which case the entry and the palette
                    // format stay as they were.
                    if (picked != null) {
                        button.setBackground(picked);
                        // Index 3 is the format buildPalette reads from these buttons, so an
                        // edited colour takes effect at the next conversion.
                        formatCombo.setSelectedIndex(3);
                    }
                }
            });
        }
        previewLabel = new JLabel();
        previewLabel.setHorizontalAlignment(SwingConstants.CENTER);
        fileScrollPane = new JScrollPane(previewLabel);
        mainTabs.addTab("Preview", null, fileScrollPane, null);
        creditsPanel = new JPanel();
        creditsPanel.setLayout(null);
        JLabel creditsLabel = new JLabel("<html>Colour quantisers: NeuQuant neural-net quantiser (Anthony Dekker)"
                + " and Xiaolin Wu's colour quantiser.<br>Colour distances: CIE76, CIE94 and CIEDE2000.</html>");
        creditsLabel.setBounds(10, 10, 630, 60);
        creditsPanel.add(creditsLabel);
        mainTabs.addTab("Credits", null, creditsPanel, null);

        // Each listener class receives this window so it can read and set the shared fields and
        // widgets directly.
        exitButton.addMouseListener(new ExitMouseListener(this));
        mapToggle.addChangeListener(new BoldFontListener(this));
        mapToggle.addMouseListener(new ToggleStateMouseListener(this));
        iffToggle.addChangeListener(new SecondBoldFontListener(this));
        iffToggle.addMouseListener(new ConditionalToggleMouseListener(this));
        hiresToggle.addChangeListener(new ThirdBoldFontListener(this));
        laceToggle.addChangeListener(new FourthBoldFontListener(this));
        tripleToggle.addActionListener(new ExclusiveOptionListener(this));
        bottomUpCheck.addMouseListener(new ExclusiveOptionMouseListener(this));
        slicedHam6Check.addMouseListener(new ModeSelectMouseListener(this));
        quantizerCombo.addActionListener(new IndexSelectListener(this));
        turboCheck.addMouseListener(new CompressedMouseListener(this));
        compressBodyCheck.addMouseListener(new CompressBodyMouseListener(this));
        extraHam6PaletteCheck.addMouseListener(new BlendedMouseListener(this));
        ditheringCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The field is the value runEngine passes on, together with whether the box is
                // enabled.
                ditherEnabled = ditheringCheck.isSelected();
                // The same rule ModeComboListener applies at a mode switch
                modeCombo.setEnabled(ditherEnabled || colorSpace == 20);
                factorSpinner.setEnabled(ditherEnabled && colorSpace != 20);
                factorLabel.setEnabled(ditherEnabled && colorSpace != 20);
            }
        });
        mergeCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // getSelectedIndex is -1 when the combo has no selection, for example while its
                // model is being replaced; mergeLevel then keeps its previous value.
                if (mergeCombo.getSelectedIndex() >= 0) {
                    mergeLevel = mergeCombo.getSelectedIndex();
                }
            }
        });
        formatCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The same rule ModeComboListener applies at a mode switch
                boolean external = (colorSpace <= 10 || colorSpace == 32) && formatCombo.getSelectedIndex() == 2;
                paletteFileLabel.setEnabled(external);
                pathField.setEnabled(external);
                browseButton.setEnabled(external);
            }
        });
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                // Only an approved choice changes the path; cancelling leaves the previous text in
                // place.
                if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    pathField.setText(chooser.getSelectedFile().getPath());
                }
            }
        });
        convertButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    final File file = chooser.getSelectedFile();
                    // The conversion runs off the event thread so the window keeps repainting. A
                    // null result, whether from no converter or a failure already reported, opens
                    // no completion dialog.
                    new Thread(new Runnable() {
                        public void run() {
                            // convert returns only after runEngine has waited for all its tasks,
                            // so the result fields are complete when showCompleted reads them.
                            if (convert(file) != null) {
                                EventQueue.invokeLater(new Runnable() {
                                    public void run() {
                                        showCompleted();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        });

        for (JLabel label : new JLabel[] { modeLabel, formatLabel, paletteFileLabel, colorQuantizerLabel,
                cpuThreadsLabel, levelLabel, paletteDiversityLabel, factorLabel }) {
            label.setFont(new Font("Tahoma", Font.PLAIN, 11));
        }
        ditheringCheck.setFont(new Font("Tahoma", Font.PLAIN, 11));
        // Created only after every widget exists, because the listener reads, enables and fills
        // them.
        ModeComboListener modeListener = new ModeComboListener(this);
        colorSpaceCombo.addActionListener(modeListener);
        // lineColorsCombo shares the listener, so changing the per-line colour count also
        // re-derives the mode fields.
        lineColorsCombo.addActionListener(modeListener);
        // Runs once so that the panel matches the first mode
        modeListener.actionPerformed(new ActionEvent(colorSpaceCombo, ActionEvent.ACTION_PERFORMED, null));
    }

    // Palette sizes of the mode, from the flags that ModeComboListener sets
    boolean is2ColorPalette() {
        return ocs2Palette;
    }

    boolean is4ColorPalette() {
        return ocs4Palette;
    }

    boolean is8ColorPalette() {
        return ocs8Palette;
    }

    boolean is16ColorPalette() {
        // Sixteen entries come either from the explicit flag or from HAM6 in colorSpace 0.
        return ocs16Palette || (ham6Mode && colorSpace == 0);
    }

    boolean is32ColorPalette() {
        // Five planes give 32 registers unless EHB is on; in that case isEhbPalette applies and
        // the count is 64.
        return fivePlanes && !ehbPalette;
    }

    boolean isEhbPalette() {
        return ehbPalette;
    }

    boolean is64ColorPalette() {
        // The ham8Mode flag also counts as a 64-entry palette.
        return aga64Palette || ham8Mode;
    }

    boolean is128ColorPalette() {
        return aga128Palette;
    }

    /**
     * Converts the picture with the settings on the panel, shows it in the Preview tab and writes
     * it as PNG beside the source. Returns the PNG, or null when the mode has no converter.
     */
    File convert(File source) {
        // Converters exist only for colorSpace 0 to 10, 22 and 32. Any other mode gets a message
        // and null, and no file is read or written.
        if (!(colorSpace <= 10 || colorSpace == 22 || colorSpace == 32)) {
            JOptionPane.showMessageDialog(frame, "This program has no converter for this mode.", "Convert",
                    JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        try {
            BufferedImage read = ImageIO.read(source);
            // ImageIO.read returns null when no installed reader recognises the file; turning that
            // into an IOException routes it to the same error dialog.
            if (read == null) {
                throw new IOException("not a picture");
            }
            System.out.println("Converting " + source + " in mode " + colorSpace);
            // Redrawing into a new TYPE_INT_RGB image gives the engine one pixel layout. Alpha is
            // dropped, and transparent areas come out black, because they are composited over the
            // fresh all-black image.
            BufferedImage in = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = in.createGraphics();
            g.drawImage(read, 0, 0, null);
            g.dispose();
            // Stored before the engine runs; finish later opens this file's directory.
            sourceFile = source;
            runEngine(in, buildPalette(in));
            // Strips only the last extension: "cat.tar.gz" becomes "cat.tar", and "README" stays
            // whole. The PNG goes into the source's own directory and replaces any file of the
            // same name.
            String name = source.getName().replaceFirst("\\.[^.]*$", "");
            outputFile = new File(source.getAbsoluteFile().getParentFile(), name + "_converted.png");
            ImageIO.write(outputImage, "png", outputFile);
            System.out.println("Written " + outputFile);
            // The preview label is updated on the event thread, and the Preview tab is brought to
            // the front.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    previewLabel.setIcon(new ImageIcon(outputImage));
                    mainTabs.setSelectedComponent(fileScrollPane);
                }
            });
            return outputFile;
        } catch (IOException | InterruptedException e) {
            JOptionPane.showMessageDialog(frame, "Cannot convert " + source.getName() + ": " + e.getMessage(),
                    "Convert", JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    /**
     * The number of palette entries the engine works with: EHB's 32 colours with their 32
     * half-bright copies count as 64, and mode 22 takes its size from lineColorsCombo's flags.
     */
    int engineColors() {
        // EHB always counts 64, and every mode other than 22 returns paletteSize. For mode 22
        // without EHB, the flags choose 4, 8 or 16, and 32 when none is set.
        if (colorSpace != 22 || isEhbPalette()) {
            return isEhbPalette() ? 64 : paletteSize;
        }
        return is4ColorPalette() ? 4 : is8ColorPalette() ? 8 : is16ColorPalette() ? 16 : 32;
    }

    /**
     * The palette the engine starts from, as flat r,g,b values of 768 entries, from the source
     * that formatCombo names.
     */
    int[] buildPalette(BufferedImage in) throws IOException, InterruptedException {
        // 256 entries × 3 values. Any entry a branch below does not fill stays black, and formats
        // 4 and up fill none.
        int[] pal = new int[768];
        int format = formatCombo.getSelectedIndex();
        // Per-line modes skip generation and start from all zeros, because their palettes are
        // built row by row.
        if (format == 1 && !isPerLine()) {
            pal = generatePalette(in);
        } else if (format == 2) {
            // A file with more than 256 colours is cut at 256; a shorter one leaves the remaining
            // entries black.
            int[] read = readPalette(new File(pathField.getText()));
            System.arraycopy(read, 0, pal, 0, Math.min(read.length, 768));
        } else if (format == 3) {
            // All 256 buttons are read whatever the mode's size, so entries past the mode's count
            // come along unchanged.
            for (int i = 0; i < 256; i++) {
                Color c = paletteButtons[i].getBackground();
                pal[3 * i] = c.getRed();
                pal[3 * i + 1] = c.getGreen();
                pal[3 * i + 2] = c.getBlue();
            }
        } else if (format == 0) {
            // EHB fills only 32 entries, because halfBright derives entries 32 to 63 from them
            // afterwards.
            int n = isEhbPalette() ? 32 : engineColors();
            for (int i = 0; i < n; i++) {
                // Only the first 60 slots of an AGA mode use the cube; later slots fall to the
                // grey ramp. For example, i = 16 gives (85, 0, 127) and i = 59 gives (255, 255,
                // 255). For the ramp with n = 16, i = 8 gives round(8) × 17 = 136; with n = 1, the
                // max keeps the divisor at 1.
                if (isAga() && i < 60) {
                    // the 4 red x 5 green x 3 blue level cube
                    pal[3 * i] = (i / 15) * 255 / 3;
                    pal[3 * i + 1] = (i / 3 % 5) * 255 / 4;
                    pal[3 * i + 2] = (i % 3) * 255 / 2;
                } else {
                    // a grey ramp in 4-bit steps
                    pal[3 * i] = pal[3 * i + 1] = pal[3 * i + 2] = Math.round(i * 15f / Math.max(1, n - 1)) * 17;
                }
            }
        }
        // 4 to 6, the blank HAM patterns, keep a black palette
        if (isEhbPalette()) {
            // This overwrites entries 32 to 63 from entries 0 to 31, whichever format filled them.
            halfBright(pal);
        }
        return pal;
    }

    // Sliced HAM6 and mode 22 have a palette per line, which the engine builds row by row
    boolean isPerLine() {
        // Modes where runEngine runs one task per row and keeps every row's palette.
        return (colorSpace == 0 && slicedHam6Check.isSelected()) || colorSpace == 22;
    }

    boolean isAga() {
        // True for colorSpace 1, 2 and 8 to 10. It selects the colour cube in buildPalette and the
        // finer value steps in sourcePalette.
        return colorSpace == 1 || colorSpace == 2 || (colorSpace >= 8 && colorSpace <= 10);
    }

    /**
     * The palette generator. The quantiser makes a source palette; then each target slot takes the
     * source colour that DitherWorker (HAM6, HAM5) or PaletteErrorWorker (the others) scores best,
     * the candidates split over the threads.
     */
    int[] generatePalette(BufferedImage in) throws InterruptedException {
        // The number of slots to fill. For example, colorSpace 0 with colorSpinner at 12 fills 12
        // slots, while EHB fills 32 and lets halfBright make the rest.
        int n = isEhbPalette() ? 32 : colorSpace <= 1 ? ((Number) colorSpinner.getValue()).intValue() : engineColors();
        int first = colorSpace == 7 ? ((Number) colorSpinner.getValue()).intValue() : 0;
        // The quantiser is asked for more candidates than slots: for n = 16, 32 normally or 24
        // with turbo, and never more than 256.
        int m = Math.min(256, turboMode && turboCheck.isEnabled() ? n + n / 2 : 2 * n);
        int[] source = sourcePalette(in, m, n - first);
        int count = source.length / 3;
        int[] pal = new int[768];
        // When the quantiser returns no more colours than there are free slots, for instance for a
        // five-colour picture, they are copied as they are, starting at slot first, with no
        // scoring.
        if (count <= n - first) {
            System.arraycopy(source, 0, pal, 3 * first, source.length);
            return pal;
        }
        // The picture's colours at 4-bit precision with their counts, the most frequent 1024
        java.util.Map<Integer, Integer> histogram = new java.util.HashMap<Integer, Integer>();
        for (int y = 0; y < in.getHeight(); y++) {
            for (int x = 0; x < in.getWidth(); x++) {
                // Masking keeps the high nibble of each channel, so 0x3A7FC2 counts under
                // 0x3070C0.
                histogram.merge(in.getRGB(x, y) & 0xf0f0f0, 1, Integer::sum);
            }
        }
        java.util.List<java.util.Map.Entry<Integer, Integer>> colours = new java.util.ArrayList<>(histogram.entrySet());
        // Most frequent first; colours with equal counts keep the HashMap's iteration order, which
        // decides which ones make the 1024 cut.
        colours.sort(java.util.Map.Entry.comparingByValue(java.util.Comparator.reverseOrder()));
        int k = Math.min(1024, colours.size());
        int[] weights = new int[k], pixels = new int[3 * k];
        for (int i = 0; i < k; i++) {
            int c = colours.get(i).getKey();
            weights[i] = colours.get(i).getValue();
            // Each nibble is widened back to 0 to 255 by ×17, so 0x3070C0 becomes (51, 119, 204).
            pixels[3 * i] = (c >> 20 & 15) * 17;
            pixels[3 * i + 1] = (c >> 12 & 15) * 17;
            pixels[3 * i + 2] = (c >> 4 & 15) * 17;
        }
        int threads = Integer.parseInt((String) cpuThreadsCombo.getSelectedItem());
        boolean[] taken = new boolean[count];
        // A greedy fill: slots are decided one at a time, and each later slot is scored with the
        // earlier winners already written into pal.
        for (int slot = first; slot < n; slot++) {
            long[] scores = new long[count];
            ExecutorService pool = Executors.newFixedThreadPool(threads);
            for (int t = 0; t < threads; t++) {
                // Candidates are split into contiguous ranges; with count 32 and 3 threads they
                // are 0–10, 10–21 and 21–32.
                int start = count * t / threads, end = count * (t + 1) / threads;
                // Each worker gets its own copy of the palette. All workers write into the shared
                // scores array, each in its own disjoint range.
                int[] copy = Arrays.copyOf(pal, 768);
                pool.execute(colorSpace == 0
                        ? new DitherWorker(copy, source, slot, in, start, end, 0, new double[count],
                                Double.MAX_VALUE, scores, null, slot + 1, ham5Mode, ham5Mode)
                        : new PaletteErrorWorker(copy, source, slot, weights, pixels, start, end, 0,
                                isEhbPalette() ? 64 : slot + 1, scores, isEhbPalette(), false, first));
            }
            pool.shutdown();
            // Every score must be written before the minimum is taken; a new pool is made and
            // awaited for each slot.
            pool.awaitTermination(1, TimeUnit.DAYS);
            // A candidate already in the palette cannot take another slot
            int best = -1;
            for (int i = 0; i < count; i++) {
                // The strict comparison keeps the lowest index on a tie. Because count exceeds n −
                // first, an untaken candidate remains for every slot, so best is set before it is
                // used.
                if (!taken[i] && (best < 0 || scores[i] < scores[best])) {
                    best = i;
                }
            }
            taken[best] = true;
            System.arraycopy(source, 3 * best, pal, 3 * slot, 3);
        }
        return pal;
    }

    /**
     * The quantiser's palette of m colours (NeuQuant or Wu as quantizerCombo says), at the mode's
     * precision. mergeCombo's diversity: 0 makes duplicates distinct by lowering their brightness;
     * 1 removes duplicates and quantises again to fewer colours until at most allowed remain; 2
     * and up also remove similar colours, less the higher the number.
     */
    int[] sourcePalette(BufferedImage in, int m, int allowed) {
        // With mergeCombo disabled, the diversity level counts as 0.
        int level = mergeCombo.isEnabled() ? mergeLevel : 0;
        // Values are rounded down to multiples of step: 17 outside AGA, 4 for most AGA modes, and
        // 1 for colorSpace 2.
        int step = isAga() ? (colorSpace == 2 ? 1 : 4) : 17;
        // The radius within which a colour counts as already present: level 2 gives 64, level 3
        // gives 32, level 5 gives 16. Levels 0 and 1 match only exact duplicates.
        double similar = level >= 2 ? 64.0 / (level - 1) : 0;
        // Built only to call quantizePalette. Of its arguments, m and wuQuantizer are the ones
        // this method supplies.
        ColorPairSearch quantizer = new ColorPairSearch(Boolean.FALSE, null, 0, 0, 0, 1, 1, null, null, 0, 0, 0,
                0L, null, null, null, null, null, m, false, false, false, false, false, false, false, false,
                false, false, false, false, false, wuQuantizer, false, false, false, false, false, false, false,
                null, null, false, false, false, false, false, false, 0, 0, 0, 0.0, 0);
        // Counts k down from m. Level 0 always returns after the first pass; higher levels retry
        // with fewer colours.
        for (int k = m;; k--) {
            int[] q = quantizer.quantizePalette(in, k, 2);
            int[] kept = new int[q.length];
            int count = 0;
            for (int i = 0; i < q.length / 3; i++) {
                // For example, 200 becomes 187 at step 17 and stays 200 at step 4.
                int r = q[3 * i] / step * step, g = q[3 * i + 1] / step * step, b = q[3 * i + 2] / step * step;
                int d = 0;
                // At level 0 a duplicate is stepped at most 255 / step times, 15 tries at step 17.
                // (187, 187, 187) moves to (170, 170, 170), while a black duplicate moves up to
                // (17, 17, 17).
                while (level == 0 && indexOf(kept, count, r, g, b, 0) >= 0 && d++ < 255 / step) {
                    // a duplicate made distinct by lowering its brightness, or raising it from black
                    int down = (r > 0 || g > 0 || b > 0) ? -step : step;
                    // The upper clamp is the largest multiple of step: 255 at step 17, 252 at step
                    // 4.
                    r = Math.max(0, Math.min(255 / step * step, r + down));
                    g = Math.max(0, Math.min(255 / step * step, g + down));
                    b = Math.max(0, Math.min(255 / step * step, b + down));
                }
                // A colour still matching a kept one, because the level's similarity radius covers
                // it or level 0 ran out of steps, is dropped.
                if (indexOf(kept, count, r, g, b, similar) < 0) {
                    kept[3 * count] = r;
                    kept[3 * count + 1] = g;
                    kept[3 * count + 2] = b;
                    count++;
                }
            }
            // Stops when duplicates are resolved (level 0), when few enough colours remain, or at
            // two colours, whatever the count.
            if (level == 0 || count <= allowed || k <= 2) {
                return Arrays.copyOf(kept, 3 * count);
            }
        }
    }

    // The first of count entries within distance of r,g,b, or -1
    private static int indexOf(int[] pal, int count, int r, int g, int b, double distance) {
        for (int i = 0; i < count; i++) {
            // Euclidean RGB distance, so a distance of 0 finds only an exact match.
            if (distance(pal, i, new int[] { r, g, b }, 0) <= distance) {
                return i;
            }
        }
        return -1;
    }

    // The distance between entry i of pal and entry j of other
    private static double distance(int[] pal, int i, int[] other, int j) {
        int dr = pal[3 * i] - other[3 * j], dg = pal[3 * i + 1] - other[3 * j + 1], db = pal[3 * i + 2] - other[3 * j + 2];
        // For example, (0, 0, 0) and (3, 4, 0) are 5 apart.
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }

    /**
     * Reads a JASC-PAL text file or the CMAP of an IFF ILBM picture as flat r,g,b values.
     */
    static int[] readPalette(File file) throws IOException {
        byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
        // ISO-8859-1 maps each byte to exactly one char, so positions in text equal byte offsets
        // in data for the chunk checks below.
        String text = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
        if (text.startsWith("JASC-PAL")) {
            // lines[0] is the header, lines[1] the version and lines[2] the colour count, with
            // colours from lines[3]. The surrounding \s* also removes the \r of CRLF files.
            String[] lines = text.trim().split("\\s*\\n\\s*");
            try {
                int n = Integer.parseInt(lines[2].trim());
                int[] pal = new int[3 * n];
                for (int i = 0; i < n; i++) {
                    String[] rgb = lines[3 + i].trim().split("\\s+");
                    for (int c = 0; c < 3; c++) {
                        // Values outside 0 to 255 are clamped rather than rejected.
                        pal[3 * i + c] = Math.max(0, Math.min(255, Integer.parseInt(rgb[c])));
                    }
                }
                return pal;
            } catch (RuntimeException e) {
                throw new IOException(file.getName() + " is not a valid JASC palette");
            }
        }
        // The group type is checked at offset 8, and chunks are walked from offset 12.
        if (text.startsWith("FORM") && text.startsWith("ILBM", 8)) {
            java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(data);
            for (int pos = 12; pos + 8 <= data.length;) {
                // ByteBuffer reads big-endian by default, which matches IFF chunk sizes.
                int size = buffer.getInt(pos + 4);
                if (text.startsWith("CMAP", pos) && size >= 0 && pos + 8 + size <= data.length) {
                    // Only whole triples are kept: size 48 yields 16 colours, and size 50 still
                    // yields 48 values.
                    int[] pal = new int[size / 3 * 3];
                    for (int i = 0; i < pal.length; i++) {
                        pal[i] = data[pos + 8 + i] & 255;
                    }
                    return pal;
                }
                // Chunk data is padded to an even length, so a 49-byte chunk advances pos by 8 +
                // 49 + 1 = 58.
                pos += 8 + size + (size & 1);
            }
        }
        throw new IOException(file.getName() + " is neither a JASC palette nor an IFF picture with a CMAP");
    }

    // EHB: entries 32 to 63 are the half-bright copies of entries 0 to 31
    static void halfBright(int[] pal) {
        for (int j = 96; j < 192; j++) {
            // Each channel is cut to its top three bits and spread by ×17: 255 becomes 7 × 17 =
            // 119, and 128 becomes 4 × 17 = 68. Indices 96 to 191 are the values of entries 32 to
            // 63.
            pal[j] = ((pal[j - 96] & 255) >> 5) * 17;
        }
    }

    /**
     * Runs one ColorPairSearch per thread over the picture, or one per row where the palette
     * changes per line, and keeps the result in outputImage, hamMap, codes, palette and
     * linePalettes.
     */
    void runEngine(BufferedImage in, int[] startPalette) throws InterruptedException {
        int w = in.getWidth(), h = in.getHeight();
        int threads = Integer.parseInt((String) cpuThreadsCombo.getSelectedItem());
        boolean perLine = isPerLine();
        // Per line, one task per row is queued (stride = height), while the pool still has only
        // threads workers.
        int stride = perLine ? h : threads;
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // The mask starts as a pixel copy of the input.
        mask.setData(in.getData());
        // One-element arrays are shared with the tasks, which store the finished image and map in
        // them.
        BufferedImage[] frames = { new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB) };
        BufferedImage[] debugImages = { new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB) };
        int[][] newCodes = new int[w][h];
        int[][] errorMap = new int[w][h];
        int[] rowsDone = new int[stride];
        double[] maxErrors = new double[stride];
        // Each task works on its own copy of the start palette; in per-line modes that copy
        // becomes its row's palette.
        int[][] orders = new int[stride][];
        boolean loop = tripleToggle.isEnabled() && tripleToggle.isSelected();
        boolean dual = ciedeToggle.isEnabled() && ciedeToggle.isSelected();
        int format = formatCombo.getSelectedIndex();
        // Only colorSpace 0 uses it: format 4 gives pattern 1 and format 5 gives pattern 2, with 0
        // meaning none.
        int patternOrder = colorSpace == 0 && format >= 4 ? format - 3 : 0;
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        for (int i = 0; i < stride; i++) {
            orders[i] = Arrays.copyOf(startPalette, 768);
            pool.execute(new ColorPairSearch(Boolean.FALSE, null, i, 0, 0, w, h, in, mask, 48668,
                    ham8Mode ? 67 : 23, modeCombo.getSelectedIndex(), 0L, newCodes, errorMap, rowsDone, maxErrors,
                    orders[i], engineColors(), ham5Mode, ham6Mode && colorSpace == 0, extraMode, ham8Mode,
                    aga64Palette, aga128Palette, aga256Palette, ocs2Palette, ocs4Palette, ocs8Palette, ocs16Palette, fivePlanes, ehbPalette, wuQuantizer, false,
                    perLine, false, false, loop, loop && turboMode && turboCheck.isEnabled(),
                    bottomUpCheck.isSelected() && colorSpace == 0 && !ham5Mode, frames, debugImages, false,
                    aga256Mode, dual, false, ditherEnabled && ditheringCheck.isEnabled(), false, 0, patternOrder, 0,
                    ((Number) factorSpinner.getValue()).intValue() / 100.0,
                    colorSpace == 7 ? ((Number) colorSpinner.getValue()).intValue() : 0));
        }
        pool.shutdown();
        // All tasks must have finished before the shared arrays are read below.
        pool.awaitTermination(1, TimeUnit.DAYS);
        outputImage = frames[0];
        hamMap = debugImages[0];
        codes = newCodes;
        // Per line, the first row's palette is shown; otherwise the last task's copy is.
        palette = orders[perLine ? 0 : stride - 1];
        linePalettes = perLine ? orders : null;
        if (colorSpace == 22) {
            // Diversity level 0 allows one register change per line, level 1 allows two, and so
            // on.
            limitLineChanges(mergeLevel + 1);
        }
        // Called from the conversion thread; showPalette moves the button updates onto the event
        // thread.
        showPalette(palette);
    }

    /**
     * Mode 22: each line may change at most limit registers of the line above ("n modif."). The
     * changes most used by the line are kept, and its pixels are remapped to the nearest colour
     * of the palette then in effect, so the picture and its PCHG file agree.
     */
    void limitLineChanges(int limit) {
        // Only the 32 base registers of EHB can change; their half-bright copies follow through
        // halfBright.
        int registers = isEhbPalette() ? 32 : engineColors();
        // Row 0 stays as the engine made it. Each row starts from the row above as already
        // limited, so rows must be done top-down.
        for (int y = 1; y < linePalettes.length; y++) {
            int[] wanted = linePalettes[y], pal = Arrays.copyOf(linePalettes[y - 1], 768);
            int[] used = new int[256];
            for (int x = 0; x < codes.length; x++) {
                // Counts how many pixels of this row use each index.
                used[codes[x][y]]++;
            }
            for (int k = 0; k < limit; k++) {
                int best = -1;
                for (int i = 0; i < registers; i++) {
                    boolean changed = pal[3 * i] != wanted[3 * i] || pal[3 * i + 1] != wanted[3 * i + 1]
                            || pal[3 * i + 2] != wanted[3 * i + 2];
                    // Under EHB a base register also counts the pixels on its half-bright copy,
                    // index i + 32; the & 255 keeps the index inside used. On a tie the lower
                    // index wins. For example, with limit 1 and registers 2 and 5 changed, used 10
                    // and 30, register 5 is changed.
                    if (changed && (best < 0 || used[i] + used[i + 32 & 255] > used[best] + used[best + 32 & 255])) {
                        best = i;
                    }
                }
                // When fewer registers differ than the limit allows, best stays -1 and the extra
                // passes change nothing.
                if (best >= 0) {
                    System.arraycopy(wanted, 3 * best, pal, 3 * best, 3);
                }
            }
            if (isEhbPalette()) {
                halfBright(pal);
            }
            for (int x = 0; x < codes.length; x++) {
                int c = codes[x][y];
                int nearest = 0;
                // Each pixel takes the index whose colour in the limited palette is nearest the
                // colour it wanted. All engineColors entries are searched, half-bright ones
                // included, and the lower index wins a tie.
                for (int i = 1; i < engineColors(); i++) {
                    if (distance(pal, i, wanted, c) < distance(pal, nearest, wanted, c)) {
                        nearest = i;
                    }
                }
                codes[x][y] = nearest;
                outputImage.setRGB(x, y, new Color(pal[3 * nearest], pal[3 * nearest + 1], pal[3 * nearest + 2]).getRGB());
            }
            // Stored so the next row starts from this limited palette.
            linePalettes[y] = pal;
        }
    }

    // Shows the palette in use on the palette editor's buttons
    void showPalette(final int[] pal) {
        // Called from the conversion thread; Swing widgets are changed only on the event thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                for (int i = 0; i < paletteButtons.length; i++) {
                    // Reads all 256 entries, so pal must hold 768 values.
                    paletteButtons[i].setBackground(new Color(pal[3 * i], pal[3 * i + 1], pal[3 * i + 2]));
                }
            }
        });
    }

    /**
     * Opens CompletedDialog for the conversion just made and carries out what it returns.
     */
    void showCompleted() {
        // Filled through the dialog; the five flags are read by finish in this order.
        boolean[] results = new boolean[5];
        // The HAM map exists in the HAM modes; a generated palette is offered for saving
        CompletedDialog dialog = new CompletedDialog(hamMapEnabled, saveIff, formatCombo.getSelectedIndex() == 1,
                colorSpace <= 2, iffToggle.isEnabled(), true, results);
        dialog.setVisible(true);
        try {
            // A failed write is reported in a dialog; the choices already carried out stay done.
            finish(results);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(frame, "Cannot save: " + e.getMessage(), "Save", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Carries out the dialog's choices in its order: HAM map, IFF, palette, open output, open
     * source directory. The files go beside the output.
     */
    void finish(boolean[] results) throws IOException {
        // "photo_converted.png" gives base "photo_converted", so the map becomes
        // "photo_converted_map.png".
        String base = outputFile.getPath().replaceFirst("\\.png$", "");
        // A choice the dialog showed disabled keeps its old value; only the offered ones are done
        if (results[0] && colorSpace <= 2) {
            ImageIO.write(hamMap, "png", new File(base + "_map.png"));
        }
        if (results[1] && iffToggle.isEnabled()) {
            // EHB stores 32 colours, mode 0 stores 16, mode 1 stores 64, and other modes store
            // engineColors.
            int colors = isEhbPalette() ? 32 : colorSpace <= 1 ? (colorSpace == 0 ? 16 : 64) : engineColors();
            // Outside modes 0 and 1, planes are the bits needed for the colour count: 32 colours
            // give 32 − 27 = 5 planes, 256 give 8 and 2 give 1.
            int planes = colorSpace == 0 ? (ham5Mode ? 5 : 6) : colorSpace == 1 ? 8
                    : 32 - Integer.numberOfLeadingZeros(engineColors() - 1);
            // Bits are combined by OR from the mode and the HiRes and Lace toggles.
            int camg = (colorSpace <= 1 ? 0x800 : 0) | (isEhbPalette() ? 0x80 : 0) | (hiresToggle.isSelected() ? 0x8000 : 0)
                    | (laceToggle.isSelected() ? 0x4 : 0);
            // linePalettes is null outside per-line modes.
            IffWriter.write(new File(base + ".iff"), codes, planes, palette, colors, camg, compressBody, linePalettes);
        }
        if (results[2]) {
            // The header lines and colour lines end in CRLF, and engineColors entries are written.
            StringBuilder jasc = new StringBuilder("JASC-PAL\r\n0100\r\n" + engineColors() + "\r\n");
            for (int i = 0; i < engineColors(); i++) {
                jasc.append(palette[3 * i]).append(' ').append(palette[3 * i + 1]).append(' ')
                        .append(palette[3 * i + 2]).append("\r\n");
            }
            java.nio.file.Files.write(new File(base + ".pal").toPath(), jasc.toString().getBytes("US-ASCII"));
        }
        if (results[3]) {
            open(outputFile);
        }
        if (results[4]) {
            open(sourceFile.getAbsoluteFile().getParentFile());
        }
    }

    // Hands a file to the desktop, or to its stand-in where the machine has no desktop opener
    private static void open(File file) {
        try {
            // Desktop reports an unsupported platform or action with
            // UnsupportedOperationException, and a failed open with IOException.
            java.awt.Desktop.getDesktop().open(file);
        } catch (IOException | UnsupportedOperationException e) {
            // Either failure passes the file to host.DesktopStandIn.open.
            host.DesktopStandIn.open(file);
        }
    }
}
