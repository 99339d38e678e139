/*
 * Builds a modal Swing dialog that sets up a J2Printer14 for printing a JFreeChart ChartPanel:
 * printer, copies, color, resolution, paper size, orientation, header font size and page margins.
 * The constructor lays out the controls, reads printer capabilities and limits, then restores
 * saved margins. showDialog wraps the chart in a J2PanelPrinter, blocks while the modal dialog is
 * open, and returns that printer, or null after cancel. Margins are held in inches by the printer
 * and in whole millimetres by the spinners, while paper sizes and minimum margins are in points
 * (1/72 inch). Three handle* flags stop listener cascades whenever the code itself changes
 * spinners, the margin preset box or the media box.
 */
package de.dalredor.EVAClient.MedizinischeDaten;

import com.wildcrest.j2printerworks.J2PanelPrinter;
import com.wildcrest.j2printerworks.J2Printer14;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.print.PrintUtil;
import de.dalredor.EVAClient.helpers.print.ResolutionComboBoxRenderer;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.ColorSupported;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterResolution;
import javax.print.attribute.standard.Sides;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartPanel;

/**
 * Serves as its own ChangeListener for the copies spinner and its own ItemListener for the
 * printer, color, resolution, media, margin preset, default-format and orientation controls, and
 * tells them apart by event source.
 */
public class PrintChartSettingsDialog extends JDialog implements ChangeListener, ItemListener {

    /**
     * Path of the user Preferences node that holds orientation, margins, the color choice and the
     * default-page-format option.
     */
    private static final String USER_PREFS_PRINT_PATH = "/de/dalredor/EVAClient/MedizinischeDaten/print";

    /**
     * The order matters. initComponents creates the spinner models that calculateMarginBorders
     * bounds. printerChanged fills the media and resolution lists and applies the preset margins,
     * and only then do the saved values below override them.
     */
    public PrintChartSettingsDialog(final EVAClientGUIPlugin plugin, final EVAClientInterface evaClient, final J2Printer14 printer) {
        this.plugin = plugin;
        this.evaClient = evaClient;
        this.printer = printer;
        initComponents();
        calculateMarginBorders();
        printerChanged();
        // printerChanged ends with spinner events enabled, through mediaChanged. They are switched
        // off here so the setValue calls below skip the spinner listeners; each *MarginChanged
        // method is called directly instead.
        handleMarginSpinnerEvents = false;

        // A stored -1 means no margin was saved. A saved margin selects preset index 0 (custom).
        // setMargins ignores that index, so the preset values cannot overwrite the restored one.
        int leftMargin = margin("left_margin", null);
        if (leftMargin > -1) {
            marginsComboBox.setSelectedIndex(0);
            leftMarginSpinnerModel.setValue(leftMargin);
        }
        // Runs even when nothing was saved, so the spinner is clamped to the printer limits and
        // the printer margin is brought in line with it.
        leftMarginChanged();

        int rightMargin = margin("right_margin", null);
        if (rightMargin > -1) {
            marginsComboBox.setSelectedIndex(0);
            rightMarginSpinnerModel.setValue(rightMargin);
        }
        rightMarginChanged();

        int topMargin = margin("top_margin", null);
        if (topMargin > -1) {
            marginsComboBox.setSelectedIndex(0);
            topMarginSpinnerModel.setValue(topMargin);
        }
        topMarginChanged();

        int bottomMargin = margin("bottom_margin", null);
        if (bottomMargin > -1) {
            marginsComboBox.setSelectedIndex(0);
            bottomMarginSpinnerModel.setValue(bottomMargin);
        }
        bottomMarginChanged();

        // From here on, user edits to the spinners reach the printer through the listeners.
        handleMarginSpinnerEvents = true;
    }

    /**
     * The dialog is modal, so setVisible(true) returns only after print or cancel hides it.
     * Margins are saved in either case. The result is null after cancel, or the prepared panel
     * printer after print.
     */
    public J2PanelPrinter showDialog(EVAPatient patient, ChartPanel chartPanel) {
        // First header line: UCI, patient ID and patient name joined by " - ".
        patientString = patient.getUCI() + " - " + patient.getPatientID() + " - " + evaClient.getPatientName();
        praxisString = "";

        try {
            // The birth date and the practice line are both fetched inside the try. If a MUMPS or
            // RMI call fails, the rest of the block is skipped, praxisString stays empty and the
            // birth date may be missing.
            patientString += " *" + patient.getGeburtsdatumAsString();
            // practice data for the print header
            String cmd = "w $G(^PRM(3))_\", \"_$G(^PRM(5))_\", \"_$G(^PRM(7))";
            // The command writes three ^PRM entries joined by ", ". $G gives an empty string for
            // an undefined entry, so missing entries leave gaps but raise no error.
            praxisString = evaClient.getEVAConnector().executeCommand(patient.getUCI(), cmd);
        } catch (MumpsExecuteException | RemoteException ignore) {
        }

        // A new panel printer, centred horizontally, is created on every call and made the
        // printer's pageable, so preview and printing both use this chart.
        panelPrinter = new J2PanelPrinter(chartPanel);
        panelPrinter.setHorizontalAlignment(SwingConstants.CENTER);
        printer.setPageable(panelPrinter);
        setVisible(true);
        // Runs once the modal dialog has closed. Stores the spinner millimetres whether the user
        // printed or cancelled.
        margin("left_margin", leftMarginSpinnerModel.getNumber().intValue());
        margin("right_margin", rightMarginSpinnerModel.getNumber().intValue());
        margin("top_margin", topMarginSpinnerModel.getNumber().intValue());
        margin("bottom_margin", bottomMarginSpinnerModel.getNumber().intValue());
        return panelPrinter;
    }

    /**
     * Opened once per class load, under the user root.
     */
    private static final Preferences USER_PREFS_PRINT = Preferences.userRoot().node(USER_PREFS_PRINT_PATH);
    /**
     * Preset names. Each index lines up with marginsValuesList and marginsToolTips, and index 0 is
     * the custom entry.
     */
    private final static String[] margins = {"Benutzerdefiniert", "Minimal", "Schmal", "Normal", "Breit"};
    /**
     * Left, right, top and bottom margins in mm for each preset. Index 0 is null because the
     * custom entry has no fixed values.
     */
    private List<List<Integer>> marginsValuesList;
    private final static String[] marginsToolTips = {null, "Die kleinstmöglichen Ränder", "10 mm", "15 mm", "20 mm"};
    /**
     * Mirrors the stored preference. When true, printerChanged prefers the printer's default paper
     * size over the previous selection.
     */
    private boolean useAlwaysDefaultPageFormat;
    /**
     * Guard for mediaChanged. It is false while printerChanged rebuilds the media list, so the
     * item events from refilling the box do nothing.
     */
    private volatile boolean handleMediaEvents;
    /**
     * When false, the four margin spinner listeners do nothing. Code that writes spinner values
     * clears it to prevent recursion and unwanted preset switches.
     */
    private volatile boolean handleMarginSpinnerEvents;
    /**
     * When false, a spinner change does not switch the preset box to custom. It is cleared while
     * preset values are written into the spinners.
     */
    private volatile boolean handleMarginComboBoxEvents;
    /**
     * Header lines built in showDialog and turned into the print header by setPrintData.
     */
    private String patientString;
    private String praxisString;
    private final EVAClientGUIPlugin plugin;
    private final EVAClientInterface evaClient;
    private final J2Printer14 printer;
    /**
     * Replaced on each showDialog call. cancel disposes it and sets it to null, which showDialog
     * then returns.
     */
    private J2PanelPrinter panelPrinter;
    /**
     * The printer's request attributes. printerChanged clears and refetches them; the color and
     * resolution handlers edit them in place.
     */
    private PrintRequestAttributeSet attributeSet;
    private JPanel printerPanel;
    private JLabel printerNameLabel;
    private JLabel printerStatusLabelName;
    private JLabel printerStatusLabel;
    private JComboBox<String> printerComboBox;
    private JLabel copiesLabel;
    private JSpinner copiesSpinner;
    private JCheckBox chromaticityCheckBox;
    private JLabel resolutionLabel;
    private JLabel dpiLabel;
    private JComboBox<int[]> resolutionComboBox;
    private JPanel resolutionPanel;
    private JPanel pageOptionsPanel;
    private JPanel marginsPanel;
    private JLabel marginsLabel;
    private JComboBox<String> marginsComboBox;
    private JLabel mediaLabel;
    private JComboBox<String> mediaComboBox;
    private JCheckBox useAlwaysDefaultPageFormatCheckBox;
    private SpinnerNumberModel leftMarginSpinnerModel;
    private SpinnerNumberModel rightMarginSpinnerModel;
    private SpinnerNumberModel topMarginSpinnerModel;
    private SpinnerNumberModel bottomMarginSpinnerModel;
    private JSpinner leftMarginSpinner;
    private JSpinner rightMarginSpinner;
    private JSpinner topMarginSpinner;
    private JSpinner bottomMarginSpinner;
    private JFormattedTextField leftMarginTextField;
    private JFormattedTextField rightMarginTextField;
    private JFormattedTextField topMarginTextField;
    private JFormattedTextField bottomMarginTextField;
    private JLabel leftMarginLabel;
    private JLabel rightMarginLabel;
    private JLabel topMarginLabel;
    private JLabel bottomMarginLabel;
    private JLabel pageOrientationLabel;
    private ButtonGroup pageOrientationButtonGroup;
    private JRadioButton pageOrientationPortraitButton;
    private JRadioButton pageOrientationLandscapeButton;
    private Action pageSetupAction;
    private Action printPreviewAction;
    private Action printAction;
    private Action cancelAction;
    private JPanel buttonPanel;
    private JButton printPreviewButton;
    private JButton printButton;
    private JButton cancelButton;
    /**
     * Used as the initial font selection and as the fallback in setPrintData. It is one of the
     * fontSizes entries.
     */
    private final static int defaultFontSize = 10;
    private final static Integer[] fontSizes = {8, 9, 10, 11, 12, 13, 14};
    private JLabel fontSizeLabel;
    private JComboBox<Integer> fontSizeComboBox;

    /**
     * Creates and lays out all controls, wires actions, listeners and key bindings, and configures
     * the dialog window. Item and change listeners on the main controls are attached near the end,
     * so the initial selections made earlier fire no events.
     */
    private void initComponents() {
        // The stored orientation is applied first so the radio buttons below reflect it. The
        // default 0 equals PageFormat.LANDSCAPE, and PORTRAIT is 1.
        printer.setOrientation(pageOrientation(null));
        useAlwaysDefaultPageFormat = useAlwaysDefaultPageFormat(null);

        // Indices follow the margins name array. Minimal uses 0 mm, which the *MarginChanged
        // methods then raise to the printer's minimum margins.
        marginsValuesList = new ArrayList<>(5);
        marginsValuesList.add(null);
        marginsValuesList.add(Arrays.asList(0, 0, 0, 0));
        marginsValuesList.add(Arrays.asList(10, 10, 10, 10));
        marginsValuesList.add(Arrays.asList(15, 15, 15, 15));
        marginsValuesList.add(Arrays.asList(20, 20, 20, 20));

        CommonComboBoxRenderer commonComboBoxRenderer = new CommonComboBoxRenderer();
        Border lowerDechedBorder = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);

        // After the printer's own page setup dialog, the radio buttons, margin spinners and media
        // limits are resynced from the printer. Selecting a radio button can reach
        // orientationChanged through itemStateChanged.
        pageSetupAction = new AbstractActions.AbstractPageSetupAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                printer.showPageSetupDialog();
                pageOrientationPortraitButton.setSelected(printer.getOrientation() == PageFormat.PORTRAIT);
                pageOrientationLandscapeButton.setSelected(printer.getOrientation() != PageFormat.PORTRAIT);
                updateMarginsUI();
                mediaChanged();
            }
        };
        // The header is rebuilt first so the preview shows the current font size. The preview
        // always opens on page 1.
        printPreviewAction = new AbstractActions.AbstractPrintPreviewAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setPrintData();
                printer.setPrintPreviewPageNumber(1);
                printer.showPrintPreviewDialog(PrintChartSettingsDialog.this);
            }
        };
        // Builds the header and hides the dialog, nothing more. Printing itself is left to the
        // caller that receives the J2PanelPrinter from showDialog.
        printAction = new AbstractActions.AbstractPrintAction() {
            {
                putValue(SHORT_DESCRIPTION, "Startet den Ausdruck");
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                setPrintData();
                setVisible(false);
            }
        };
        cancelAction = new AbstractActions.AbstractCancelAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        };
        // Lists every printer name and preselects the printer currently set on the J2Printer14.
        printerComboBox = new JComboBox<>(printer.getAllPrinterNames());
        printerComboBox.setRenderer(commonComboBoxRenderer);
        printerComboBox.setSelectedItem(printer.getPrinter());
        // The prototype value sets the box width from this text instead of measuring every printer
        // name.
        printerComboBox.setPrototypeDisplayValue("Microsoft XPS Document Writer");
        printerNameLabel = new JLabel("Name:");
        printerNameLabel.setDisplayedMnemonic(KeyEvent.VK_N);
        printerNameLabel.setLabelFor(printerComboBox);
        printerStatusLabelName = new JLabel("Status:");
        printerStatusLabel = new JLabel();
        // Copies range from 1 to 9 in steps of 1, starting at the printer's current count.
        copiesSpinner = new JSpinner(new SpinnerNumberModel(printer.getCopies(), 1, 9, 1));
        copiesLabel = new JLabel("Exemplare:");
        copiesLabel.setDisplayedMnemonic(KeyEvent.VK_X);
        copiesLabel.setLabelFor(copiesSpinner);
        chromaticityCheckBox = new JCheckBox("Farbig drucken");
        chromaticityCheckBox.setMnemonic(KeyEvent.VK_F);
        // Items are int arrays {x, y} in DPI, filled in by printerChanged.
        resolutionComboBox = new JComboBox<>();
        resolutionComboBox.setRenderer(new ResolutionComboBoxRenderer());
        resolutionLabel = new JLabel("Druckauflösung:");
        resolutionLabel.setLabelFor(resolutionComboBox);
        dpiLabel = new JLabel("DPI");
        resolutionPanel = new JPanel(new MigLayout("nogrid, fillx"));
        resolutionPanel.add(resolutionComboBox);
        resolutionPanel.add(dpiLabel);
        printerPanel = new JPanel(new MigLayout("", "[]10[]", ""));
        printerPanel.setBorder(BorderFactory.createTitledBorder(lowerDechedBorder, "Drucker"));
        printerPanel.add(printerNameLabel);
        printerPanel.add(printerComboBox, "span 3, wrap");
        printerPanel.add(printerStatusLabelName);
        printerPanel.add(printerStatusLabel, "wrap");
        printerPanel.add(copiesLabel);
        printerPanel.add(copiesSpinner, "wrap");
        printerPanel.add(chromaticityCheckBox, "span, wrap");
        printerPanel.add(resolutionLabel);
        printerPanel.add(resolutionPanel, "span 3, wrap");
        mediaComboBox = new JComboBox<>();
        mediaComboBox.setRenderer(commonComboBoxRenderer);
        mediaLabel = new JLabel("Papierformat:");
        mediaLabel.setDisplayedMnemonic(KeyEvent.VK_P);
        mediaLabel.setLabelFor(mediaComboBox);
        // Initial state comes from the stored preference read above.
        useAlwaysDefaultPageFormatCheckBox = new JCheckBox("Immer Drucker‐Standard‐Papierformat verwenden", useAlwaysDefaultPageFormat);
        useAlwaysDefaultPageFormatCheckBox.setMnemonic(KeyEvent.VK_K);
        pageOrientationLabel = new JLabel("Ausrichtung:");
        pageOrientationPortraitButton = new JRadioButton("Hochformat");
        pageOrientationPortraitButton.setMnemonic(KeyEvent.VK_H);
        pageOrientationPortraitButton.setSelected(printer.getOrientation() == PageFormat.PORTRAIT);
        pageOrientationLandscapeButton = new JRadioButton("Querformat");
        pageOrientationLandscapeButton.setMnemonic(KeyEvent.VK_Q);
        pageOrientationLandscapeButton.setSelected(printer.getOrientation() != PageFormat.PORTRAIT);
        pageOrientationButtonGroup = new ButtonGroup();
        pageOrientationButtonGroup.add(pageOrientationPortraitButton);
        pageOrientationButtonGroup.add(pageOrientationLandscapeButton);
        fontSizeComboBox = new JComboBox<>(fontSizes);
        fontSizeComboBox.setRenderer(commonComboBoxRenderer);
        fontSizeComboBox.setSelectedItem(defaultFontSize);
        fontSizeLabel = new JLabel("Schriftgröße:");
        fontSizeLabel.setDisplayedMnemonic(KeyEvent.VK_G);
        fontSizeLabel.setLabelFor(fontSizeComboBox);
        marginsComboBox = new JComboBox<>(margins);
        // Default preset is index 2, 10 mm on every side. It is chosen before the item listener
        // exists, so no event fires.
        marginsComboBox.setSelectedIndex(2);
        // Looks up each item's name in the preset array and shows the matching tooltip. The custom
        // entry maps to null, so it shows none.
        marginsComboBox.setRenderer(new CommonComboBoxRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value != null) {
                    if (value.equals(margins[0])) {
                        setToolTipText(marginsToolTips[0]);
                    } else if (value.equals(margins[1])) {
                        setToolTipText(marginsToolTips[1]);
                    } else if (value.equals(margins[2])) {
                        setToolTipText(marginsToolTips[2]);
                    } else if (value.equals(margins[3])) {
                        setToolTipText(marginsToolTips[3]);
                    } else if (value.equals(margins[4])) {
                        setToolTipText(marginsToolTips[4]);
                    }
                }
                return this;
            }
        });
        marginsLabel = new JLabel("Seitenränder (mm):");
        marginsLabel.setDisplayedMnemonic(KeyEvent.VK_E);
        marginsLabel.setLabelFor(marginsComboBox);
        // The no-argument model starts at 0 with no bounds. The maximum of 99 is provisional until
        // calculateMarginBorders sets limits from the paper. SpinnerNumberModel.setValue does not
        // check bounds, so keepMarginInRange clamps values itself.
        leftMarginSpinnerModel = new SpinnerNumberModel();
        leftMarginSpinnerModel.setStepSize(1);
        leftMarginSpinnerModel.setMaximum(99);
        // All four margin listeners use the same guard. The flag is cleared so that clamping
        // inside leftMarginChanged, which calls setValue again, does not re-enter. A user edit
        // also switches the preset to custom, unless a preset is being applied.
        leftMarginSpinnerModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (handleMarginSpinnerEvents) {
                    handleMarginSpinnerEvents = false;
                    if (handleMarginComboBoxEvents) {
                        // Index 0 fires itemStateChanged, which reaches setMargins; that method
                        // ignores index 0.
                        marginsComboBox.setSelectedIndex(0);
                    }
                    leftMarginChanged();
                    handleMarginSpinnerEvents = true;
                }
            }
        });
        leftMarginSpinner = new JSpinner(leftMarginSpinnerModel);
        // The spinner's editor text field, used to commit typed values when focus leaves it.
        leftMarginTextField = ((JSpinner.DefaultEditor) leftMarginSpinner.getEditor()).getTextField();
        // Commits the typed number on focus loss, so a value entered without pressing Enter still
        // reaches the model and, through its listener, the printer.
        leftMarginTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commitMarginEdit(leftMarginSpinnerModel, leftMarginTextField);
            }
        });
        leftMarginLabel = new JLabel("Links:");
        leftMarginLabel.setLabelFor(leftMarginSpinner);
        rightMarginSpinnerModel = new SpinnerNumberModel();
        rightMarginSpinnerModel.setStepSize(1);
        rightMarginSpinnerModel.setMaximum(99);
        rightMarginSpinnerModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (handleMarginSpinnerEvents) {
                    handleMarginSpinnerEvents = false;
                    if (handleMarginComboBoxEvents) {
                        marginsComboBox.setSelectedIndex(0);
                    }
                    rightMarginChanged();
                    handleMarginSpinnerEvents = true;
                }
            }
        });
        rightMarginSpinner = new JSpinner(rightMarginSpinnerModel);
        rightMarginTextField = ((JSpinner.DefaultEditor) rightMarginSpinner.getEditor()).getTextField();
        rightMarginTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commitMarginEdit(rightMarginSpinnerModel, rightMarginTextField);
                // Unlike the other three sides, the right margin is also pushed to the printer
                // directly, which happens even while spinner events are suppressed.
                rightMarginChanged();
            }
        });
        rightMarginLabel = new JLabel("Rechts:");
        rightMarginLabel.setLabelFor(rightMarginSpinner);
        topMarginSpinnerModel = new SpinnerNumberModel();
        topMarginSpinnerModel.setStepSize(1);
        topMarginSpinnerModel.setMaximum(99);
        topMarginSpinnerModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (handleMarginSpinnerEvents) {
                    handleMarginSpinnerEvents = false;
                    if (handleMarginComboBoxEvents) {
                        marginsComboBox.setSelectedIndex(0);
                    }
                    topMarginChanged();
                    handleMarginSpinnerEvents = true;
                }
            }
        });
        topMarginSpinner = new JSpinner(topMarginSpinnerModel);
        topMarginTextField = ((JSpinner.DefaultEditor) topMarginSpinner.getEditor()).getTextField();
        topMarginTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commitMarginEdit(topMarginSpinnerModel, topMarginTextField);
            }
        });
        topMarginLabel = new JLabel("Oben:");
        topMarginLabel.setLabelFor(topMarginSpinner);
        bottomMarginSpinnerModel = new SpinnerNumberModel();
        bottomMarginSpinnerModel.setStepSize(1);
        bottomMarginSpinnerModel.setMaximum(99);
        bottomMarginSpinnerModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (handleMarginSpinnerEvents) {
                    handleMarginSpinnerEvents = false;
                    if (handleMarginComboBoxEvents) {
                        marginsComboBox.setSelectedIndex(0);
                    }
                    bottomMarginChanged();
                    handleMarginSpinnerEvents = true;
                }
            }
        });
        bottomMarginSpinner = new JSpinner(bottomMarginSpinnerModel);
        bottomMarginTextField = ((JSpinner.DefaultEditor) bottomMarginSpinner.getEditor()).getTextField();
        bottomMarginTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commitMarginEdit(bottomMarginSpinnerModel, bottomMarginTextField);
            }
        });
        bottomMarginLabel = new JLabel("Unten:");
        bottomMarginLabel.setLabelFor(bottomMarginSpinner);
        // Two rows: left and right, then top and bottom.
        marginsPanel = new JPanel(new MigLayout());
        marginsPanel.add(leftMarginLabel);
        marginsPanel.add(leftMarginSpinner, "");
        marginsPanel.add(rightMarginLabel, "gap 10");
        marginsPanel.add(rightMarginSpinner, "wrap");
        marginsPanel.add(topMarginLabel, "");
        marginsPanel.add(topMarginSpinner);
        marginsPanel.add(bottomMarginLabel, "gap 10");
        marginsPanel.add(bottomMarginSpinner, "wrap");
        pageOptionsPanel = new JPanel(new MigLayout("", "[]10[]", ""));
        pageOptionsPanel.setBorder(BorderFactory.createTitledBorder(lowerDechedBorder, "Seiteneinstellungen"));
        pageOptionsPanel.add(mediaLabel, "");
        pageOptionsPanel.add(mediaComboBox, "wrap");
        pageOptionsPanel.add(useAlwaysDefaultPageFormatCheckBox, "span, wrap");
        pageOptionsPanel.add(pageOrientationLabel);
        pageOptionsPanel.add(pageOrientationPortraitButton, "split 2");
        pageOptionsPanel.add(pageOrientationLandscapeButton, "gap 20, wrap");
        pageOptionsPanel.add(fontSizeLabel);
        pageOptionsPanel.add(fontSizeComboBox, "wrap");
        pageOptionsPanel.add(marginsLabel, "");
        pageOptionsPanel.add(marginsComboBox, "wrap");
        pageOptionsPanel.add(marginsPanel, "gap 10, span");
        printPreviewButton = new JButton(printPreviewAction);
        printButton = new JButton(printAction);
        cancelButton = new JButton(cancelAction);
        buttonPanel = new JPanel(new MigLayout("nogrid, fillx"));
        buttonPanel.add(printPreviewButton);
        buttonPanel.add(printButton, "sg, gap push");
        buttonPanel.add(cancelButton, "sg");
        // Printer panel and page panel sit side by side, with the button row spanning beneath
        // them.
        setLayout(new MigLayout());
        add(printerPanel, "grow");
        add(pageOptionsPanel, "grow, wrap");
        add(buttonPanel, "grow, span");
        // The dialog itself handles all these events; see stateChanged and itemStateChanged.
        copiesSpinner.addChangeListener(this);
        printerComboBox.addItemListener(this);
        chromaticityCheckBox.addItemListener(this);
        resolutionComboBox.addItemListener(this);
        mediaComboBox.addItemListener(this);
        marginsComboBox.addItemListener(this);
        useAlwaysDefaultPageFormatCheckBox.addItemListener(this);
        pageOrientationPortraitButton.addItemListener(this);
        pageOrientationLandscapeButton.addItemListener(this);

        Icons.setContainerSizeVariant(this);
        SwingUtilities.updateComponentTreeUI(this);

        // Modal, which is what makes setVisible(true) in showDialog block.
        setModal(true);
        setResizable(false);
        setIconImages(evaClient.getIconImages());
        setTitle(" " + plugin.getTitle() + " - Perzentile Drucken");
        // Escape cancels, F12 opens page setup, and Enter triggers the default print button.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
        rootPane.getActionMap().put("ESC", cancelAction);
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0), "F12");
        rootPane.getActionMap().put("F12", pageSetupAction);
        rootPane.setDefaultButton(printButton);
        // Closing from the window frame goes through cancel, so panelPrinter is disposed and
        // showDialog returns null. The visibility check skips the call when the dialog is already
        // hidden.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (isVisible()) {
                    cancel();
                }
            }
        });
        // Packed before centring so the final size is known when the position is computed.
        pack();
        setLocationRelativeTo(plugin.getPanel());
    }

    /**
     * Disposes and drops the panel printer, so showDialog returns null, then hides the dialog so
     * its blocking setVisible(true) returns.
     */
    private void cancel() {
        panelPrinter.dispose();
        panelPrinter = null;
        setVisible(false);
    }

    /**
     * Puts the practice line, the patient line and a date/time line into one HTML label and sets
     * it as the panel printer's left header, using the selected font size.
     */
    private void setPrintData() {
        float fontSize;
        try {
            // The selected Integer is turned into a float through its string. On a
            // NumberFormatException the size falls back to defaultFontSize.
            fontSize = Float.parseFloat(((Integer) fontSizeComboBox.getSelectedItem()).toString());
        } catch (NumberFormatException ignore) {
            fontSize = defaultFontSize;
        }
        StringBuilder labelHtml = new StringBuilder("<html>");
        labelHtml.append(praxisString).append("<br>");
        // The third line is the literal text |||dd.MM.yyyy||| |||HH:mm 'Uhr'|||, with date and
        // time patterns set between ||| delimiters.
        labelHtml.append(patientString).append("<br>|||dd.MM.yyyy|||  |||HH:mm 'Uhr'|||");
        labelHtml.append("</html>");
        JLabel headerLabel = new JLabel();
        // The font is derived from the dialog's own font, so only the size changes.
        headerLabel.setFont(getFont().deriveFont(fontSize));
        headerLabel.setText(labelHtml.toString());
        panelPrinter.setLeftHeader(headerLabel);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        Object source = e.getSource();
        if (source.equals(copiesSpinner)) {
            printer.setCopies((Integer) copiesSpinner.getModel().getValue());
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        Object source = e.getSource();
        if (source.equals(chromaticityCheckBox)) {
            attributeSet.remove(Chromaticity.class);
            attributeSet.add(chromaticityCheckBox.isSelected() ? Chromaticity.COLOR : Chromaticity.MONOCHROME);
            printer.setPageImagesMonochrome(!chromaticityCheckBox.isSelected());
            // printerChanged disables the checkbox before forcing it off for printers without
            // color. This check keeps that forced change from overwriting the saved choice.
            if (chromaticityCheckBox.isEnabled()) {
                processBooleanPreferences("chromatic_print", false, chromaticityCheckBox.isSelected());
            }
        } else if (source.equals(useAlwaysDefaultPageFormatCheckBox)) {
            useAlwaysDefaultPageFormat = useAlwaysDefaultPageFormatCheckBox.isSelected();
            useAlwaysDefaultPageFormat(useAlwaysDefaultPageFormat);
            // printerChanged is rerun so the paper size is chosen again under the new rule.
            printerChanged();
        }
        if (e.getStateChange() == ItemEvent.SELECTED) {
            if (source.equals(printerComboBox)) {
                String selctedPrinter = (String) printerComboBox.getSelectedItem();
                // Resets the printer job only when the selected name differs from the current
                // printer, before switching.
                if (!printer.getPrinter().equals(selctedPrinter)) {
                    printer.setPrinterJob(null);
                }
                printer.setPrinter(selctedPrinter);
                printerChanged();
            } else if (source.equals(resolutionComboBox)) {
                int[] resolution = (int[]) resolutionComboBox.getSelectedItem();
                attributeSet.remove(PrinterResolution.class);
                // The selected int array {x, y} replaces any earlier resolution attribute.
                attributeSet.add(new PrinterResolution(resolution[0], resolution[1], PrinterResolution.DPI));
            } else if (source.equals(mediaComboBox)) {
                mediaChanged();
            } else if (source.equals(marginsComboBox)) {
                // Combo events are suppressed while the preset values are written, so the spinner
                // listeners apply them without switching the box back to custom.
                handleMarginComboBoxEvents = false;
                setMargins();
                handleMarginComboBoxEvents = true;
            } else if (source.equals(pageOrientationPortraitButton) || source.equals(pageOrientationLandscapeButton)) {
                orientationChanged();
            }
        }
    }

    /**
     * Reads the selected print service and rebuilds everything that depends on it: attributes,
     * paper list, color and resolution controls, and printer status. It then reapplies preset
     * margins and the paper size. All three guards are off at the start and are restored in a
     * fixed order at the end.
     */
    private void printerChanged() {
        handleMediaEvents = false;
        handleMarginSpinnerEvents = false;
        handleMarginComboBoxEvents = false;
        PrintService printService = printer.getPrinterJob().getPrintService();
        PrintServiceAttributeSet supportedAttributes = printService.getAttributes();
        // Color counts as supported only if the service attributes contain
        // ColorSupported.SUPPORTED.
        Boolean colorIsSupported = supportedAttributes.containsValue(ColorSupported.SUPPORTED);
        Boolean resolutionIsSupported = false;
        Boolean sidesIsSupported = false;
        Class[] supportedAttributeCategories = printService.getSupportedAttributeCategories();
        // Categories are matched by class name to find resolution and duplex (Sides) support.
        for (Class supportedAttributCategorie : supportedAttributeCategories) {
            if (supportedAttributCategorie.getName().equals(PrinterResolution.class.getName())) {
                resolutionIsSupported = true;
            } else if (supportedAttributCategorie.getName().equals(Sides.class.getName())) {
                sidesIsSupported = true;
            }
        }
        // The previous request attributes are cleared before the printer's current set is fetched.
        if (attributeSet != null) {
            attributeSet.clear();
        }
        attributeSet = printer.getPrintRequestAttributeSet();
        // The old selection is kept so it can be restored if the new printer lists the same paper.
        String oldMediaSize = (String) mediaComboBox.getSelectedItem();
        String defaultMediaSize = "A4 (ISO/DIN & JIS)";
        Object o = printService.getDefaultAttributeValue(Media.class);
        if (o instanceof MediaSizeName) {
            // Maps the service's default MediaSizeName to a display name through PrintUtil.
            // Anything unmapped, or any default that is not a MediaSizeName, falls back to the A4
            // entry.
            defaultMediaSize = PrintUtil.mediaSizeNameMap.getOrDefault(o.toString(), "A4 (ISO/DIN & JIS)");
        }
        List<String> mediaSizes = Arrays.asList(printer.getMediaSizes());
        // Refilling fires item events on the media box. mediaChanged ignores them because
        // handleMediaEvents is false.
        mediaComboBox.removeAllItems();
        for (String media : mediaSizes) {
            mediaComboBox.addItem(media);
        }
        mediaComboBox.setEnabled(mediaComboBox.getModel().getSize() > 0);
        // Picks, in order: the printer default when the option is on and listed, then the previous
        // paper if the new printer lists it, then the A4 name. For example, with the option off
        // and A4 selected before, A4 stays selected if listed.
        if (useAlwaysDefaultPageFormat && mediaSizes.contains(defaultMediaSize)) {
            mediaComboBox.setSelectedItem(defaultMediaSize);
        } else if (mediaSizes.contains(oldMediaSize)) {
            mediaComboBox.setSelectedItem(oldMediaSize);
        } else {
            mediaComboBox.setSelectedItem("A4 (ISO/DIN & JIS)");
        }
        chromaticityCheckBox.setEnabled(colorIsSupported);
        // Enabled is set before selected, so the item event from forcing false on a printer
        // without color is not saved. On a color printer the saved choice is restored.
        chromaticityCheckBox.setSelected(colorIsSupported && processBooleanPreferences("chromatic_print", false, null));
        if (colorIsSupported) {
            attributeSet.add(chromaticityCheckBox.isSelected() ? Chromaticity.COLOR : Chromaticity.MONOCHROME);
        }
        if (sidesIsSupported) {
            attributeSet.add(Sides.ONE_SIDED);
        }
        // The listener is removed while the box is refilled, so adding items does not push
        // resolution attributes. It is added back only when resolution is supported.
        resolutionComboBox.removeItemListener(this);
        resolutionComboBox.removeAllItems();
        if (resolutionIsSupported) {
            PrinterResolution printerResolution = (PrinterResolution) printService.getDefaultAttributeValue(PrinterResolution.class);
            // 600 by 600 DPI is the fallback when the service gives no default resolution.
            int[] defaultResolutionDPI = {600, 600};
            if (printerResolution != null) {
                defaultResolutionDPI = printerResolution.getResolution(PrinterResolution.DPI);
            }
            PrinterResolution[] printerResolutions = (PrinterResolution[]) printService.getSupportedAttributeValues(PrinterResolution.class, null, null);
            for (PrinterResolution resolution : printerResolutions) {
                int[] resolutionDPI = resolution.getResolution(PrinterResolution.DPI);
                resolutionComboBox.addItem(resolutionDPI);
                // Arrays compare by identity, so the values are compared one by one. The same
                // array object that was added is then selected.
                if (defaultResolutionDPI[0] == resolutionDPI[0] && defaultResolutionDPI[1] == resolutionDPI[1]) {
                    resolutionComboBox.setSelectedItem(resolutionDPI);
                }
            }
            resolutionComboBox.addItemListener(this);
        }
        resolutionLabel.setEnabled(resolutionComboBox.getModel().getSize() > 0);
        resolutionComboBox.setEnabled(resolutionComboBox.getModel().getSize() > 0);
        dpiLabel.setEnabled(resolutionComboBox.getModel().getSize() > 0);
        // A printer that is not accepting jobs disables page setup and print. Preview stays
        // available.
        PrinterIsAcceptingJobs printerIsAcceptingJobs = printService.getAttribute(PrinterIsAcceptingJobs.class);
        if (printerIsAcceptingJobs.equals(PrinterIsAcceptingJobs.ACCEPTING_JOBS)) {
            printerStatusLabel.setText("bereit");
            pageSetupAction.setEnabled(true);
            printAction.setEnabled(true);
        } else {
            printerStatusLabel.setText("nicht bereit");
            pageSetupAction.setEnabled(false);
            printAction.setEnabled(false);
        }
        // Copies and monochrome mode are pushed to the printer. Monochrome applies whenever color
        // is unsupported or unchecked.
        printer.setCopies((Integer) copiesSpinner.getModel().getValue());
        printer.setPageImagesMonochrome(!chromaticityCheckBox.isEnabled() || !chromaticityCheckBox.isSelected());
        // Spinner events are on only while setMargins writes the preset, so the values reach the
        // printer without combo switching. mediaChanged then clamps them to the new paper and sets
        // spinner events back on.
        handleMarginSpinnerEvents = true;
        setMargins();
        handleMarginSpinnerEvents = false;
        handleMediaEvents = true;
        mediaChanged();
        handleMarginComboBoxEvents = true;
    }

    /**
     * Copies the selected preset's millimetre values into the four spinners. Custom (index 0) and
     * a null entry leave them unchanged. Each setValue fires a spinner listener, which applies
     * only when handleMarginSpinnerEvents is true.
     */
    private void setMargins() {
        if (marginsComboBox.getSelectedIndex() > 0) {
            List<Integer> marginValues = marginsValuesList.get(marginsComboBox.getSelectedIndex());
            if (marginValues != null) {
                leftMarginSpinnerModel.setValue(marginValues.get(0));
                rightMarginSpinnerModel.setValue(marginValues.get(1));
                topMarginSpinnerModel.setValue(marginValues.get(2));
                bottomMarginSpinnerModel.setValue(marginValues.get(3));
            }
        }
    }

    /**
     * Integer.valueOf rejects text such as "" or "1.5". Such input is ignored and the model keeps
     * its previous value.
     */
    private void commitMarginEdit(SpinnerNumberModel spinnerNumberModel, JFormattedTextField textField) {
        try {
            spinnerNumberModel.setValue(Integer.valueOf(textField.getText()));
        } catch (NumberFormatException ignore) {
        }
    }

    /**
     * Rotates the margins with the page. For example, portrait L10 R15 T20 B25 becomes landscape
     * L25 R20 T10 B15, and switching back restores the portrait values. The new orientation is
     * then saved and the spinners refreshed.
     */
    private void orientationChanged() {
        int oldOrientation = printer.getOrientation();
        double oldLeftMargin = printer.getLeftMargin();
        double oldRightMargin = printer.getRightMargin();
        double oldTopMargin = printer.getTopMargin();
        double oldBottomMargin = printer.getBottomMargin();
        if (pageOrientationPortraitButton.isSelected()) {
            printer.setOrientation(PageFormat.PORTRAIT);
        } else {
            printer.setOrientation(PageFormat.LANDSCAPE);
        }
        int newOrientation = printer.getOrientation();
        if (oldOrientation == PageFormat.PORTRAIT && newOrientation == PageFormat.LANDSCAPE) {
            // setMargins takes left, right, top, bottom, the same order used in mediaChanged.
            printer.setMargins(oldBottomMargin, oldTopMargin, oldLeftMargin, oldRightMargin);
        } else if (oldOrientation == PageFormat.LANDSCAPE && newOrientation == PageFormat.PORTRAIT) {
            printer.setMargins(oldTopMargin, oldBottomMargin, oldRightMargin, oldLeftMargin);
        }
        pageOrientation(newOrientation);
        updateMarginsUI();
    }

    /**
     * Sets each spinner's bounds in mm. The minimum is the printer's minimum margin, rounded; the
     * maximum is half the printable width or height minus 1. Values below the new minimum are
     * raised, because setMinimum does not move the current value.
     */
    private void calculateMarginBorders() {
        int orientation = printer.getOrientation();
        double leftMinimumMargin = Math.max(printer.getMinimumLeftMargin(orientation), 0.0);
        double rightMinimumMargin = Math.max(printer.getMinimumRightMargin(orientation), 0.0);
        double topMinimumMargin = Math.max(printer.getMinimumTopMargin(orientation), 0.0);
        double bottomMinimumMargin = Math.max(printer.getMinimumBottomMargin(orientation), 0.0);
        // Example: an A4 width of 595 pt with 12 pt minimums gives (571 × 25.4 / 72 / 2) = 100.7,
        // truncated to 100, minus 1 = 99 mm.
        int halfPageWidthMM = (int) ((printer.getPaperWidth() - leftMinimumMargin - rightMinimumMargin) * 25.4 / 72.0 / 2.0) - 1;
        int halfPageHeightMM = (int) ((printer.getPaperHeight() - topMinimumMargin - bottomMinimumMargin) * 25.4 / 72.0 / 2.0) - 1;
        // Example: 12 pt × 25.4 / 72 = 4.23, which rounds to 4 mm.
        int leftMinimumMarginMM = (int) Math.round(leftMinimumMargin * 25.4 / 72.0);
        int rightMinimumMarginMM = (int) Math.round(rightMinimumMargin * 25.4 / 72.0);
        int topMinimumMarginMM = (int) Math.round(topMinimumMargin * 25.4 / 72.0);
        int bottomMinimumMarginMM = (int) Math.round(bottomMinimumMargin * 25.4 / 72.0);
        leftMarginSpinnerModel.setMinimum(leftMinimumMarginMM);
        leftMarginSpinnerModel.setMaximum(halfPageWidthMM);
        if (leftMarginSpinnerModel.getNumber().intValue() < leftMinimumMarginMM) {
            leftMarginSpinnerModel.setValue(leftMinimumMarginMM);
        }
        rightMarginSpinnerModel.setMinimum(rightMinimumMarginMM);
        rightMarginSpinnerModel.setMaximum(halfPageWidthMM);
        if (rightMarginSpinnerModel.getNumber().intValue() < rightMinimumMarginMM) {
            rightMarginSpinnerModel.setValue(rightMinimumMarginMM);
        }
        topMarginSpinnerModel.setMinimum(topMinimumMarginMM);
        topMarginSpinnerModel.setMaximum(halfPageHeightMM);
        if (topMarginSpinnerModel.getNumber().intValue() < topMinimumMarginMM) {
            topMarginSpinnerModel.setValue(topMinimumMarginMM);
        }
        bottomMarginSpinnerModel.setMinimum(bottomMinimumMarginMM);
        bottomMarginSpinnerModel.setMaximum(halfPageHeightMM);
        if (bottomMarginSpinnerModel.getNumber().intValue() < bottomMinimumMarginMM) {
            bottomMarginSpinnerModel.setValue(bottomMinimumMarginMM);
        }
    }

    /**
     * Applies the selected paper to the printer and limits each current margin, in inches, to a
     * bound derived from the paper. Each margin is also floored at the printer minimum. Spinner
     * bounds and values are then refreshed with spinner events suppressed.
     */
    private void mediaChanged() {
        if (!handleMediaEvents) {
            return;
        }
        handleMarginSpinnerEvents = false;
        String media = (String) mediaComboBox.getSelectedItem();
        // The media is set and its size read back, then the paper size is set from those values
        // and the media set again.
        printer.setMediaSize(media);
        double paperWidth = printer.getPaperWidth();
        double paperHeight = printer.getPaperHeight();
        printer.setPaperSize(paperWidth, paperHeight);
        printer.setMediaSize(media);
        int orientation = printer.getOrientation();
        double leftMinimumMargin = Math.max(printer.getMinimumLeftMargin(orientation), 0.0);
        double rightMinimumMargin = Math.max(printer.getMinimumRightMargin(orientation), 0.0);
        double topMinimumMargin = Math.max(printer.getMinimumTopMargin(orientation), 0.0);
        double bottomMinimumMargin = Math.max(printer.getMinimumBottomMargin(orientation), 0.0);
        // This bound is in inches and subtracts a whole inch, not the 1 mm used for the spinner
        // bounds. Example: 595 pt with no minimums gives 595 / 72 / 2 − 1 ≈ 3.13 inches.
        double halfPageWidth = (paperWidth - leftMinimumMargin - rightMinimumMargin) / 72.0 / 2.0 - 1.0;
        double halfPageHeight = (paperHeight - topMinimumMargin - bottomMinimumMargin) / 72.0 / 2.0 - 1.0;
        double oldLeftMargin = printer.getLeftMargin();
        double oldRightMargin = printer.getRightMargin();
        double oldTopMargin = printer.getTopMargin();
        double oldBottomMargin = printer.getBottomMargin();
        double newLeftMargin = oldLeftMargin < halfPageWidth ? oldLeftMargin : halfPageWidth;
        double newRightMargin = oldRightMargin < halfPageWidth ? oldRightMargin : halfPageWidth;
        double newTopMargin = oldTopMargin < halfPageHeight ? oldTopMargin : halfPageHeight;
        double newBottomMargin = oldBottomMargin < halfPageHeight ? oldBottomMargin : halfPageHeight;
        // Minimum margins in points are divided by 72 so they can be compared with the inch
        // values.
        printer.setMargins(Math.max(newLeftMargin, leftMinimumMargin / 72.0), Math.max(newRightMargin, rightMinimumMargin / 72.0), Math.max(newTopMargin, topMinimumMargin / 72.0), Math.max(newBottomMargin, bottomMinimumMargin / 72.0));
        calculateMarginBorders();
        updateMarginsUI();
        handleMarginSpinnerEvents = true;
    }

    /**
     * Clamps the left spinner between the printer minimum and half the printable width in mm, then
     * sets the printer margin in inches, never below the minimum. Example: 10 mm gives 0.394 in,
     * above a 12 pt minimum of 0.167 in. The other three methods work the same way for their side.
     */
    private void leftMarginChanged() {
        int orientation = printer.getOrientation();
        double leftMinimumMargin = Math.max(printer.getMinimumLeftMargin(orientation), 0.0);
        double rightMinimumMargin = Math.max(printer.getMinimumRightMargin(orientation), 0.0);
        int halfPageMM = (int) ((printer.getPaperWidth() - leftMinimumMargin - rightMinimumMargin) * 25.4 / 72.0 / 2.0) - 1;
        keepMarginInRange(leftMarginSpinnerModel, (int) Math.round(leftMinimumMargin * 25.4 / 72.0), halfPageMM);
        double margin = Math.max(leftMarginSpinnerModel.getNumber().intValue() / 25.4, leftMinimumMargin / 72.0);
        printer.setLeftMargin(Math.max(margin, 0.0));
    }

    private void rightMarginChanged() {
        int orientation = printer.getOrientation();
        double leftMinimumMargin = Math.max(printer.getMinimumLeftMargin(orientation), 0.0);
        double rightMinimumMargin = Math.max(printer.getMinimumRightMargin(orientation), 0.0);
        int halfPageMM = (int) ((printer.getPaperWidth() - leftMinimumMargin - rightMinimumMargin) * 25.4 / 72.0 / 2.0) - 1;
        keepMarginInRange(rightMarginSpinnerModel, (int) Math.round(rightMinimumMargin * 25.4 / 72.0), halfPageMM);
        double margin = Math.max(rightMarginSpinnerModel.getNumber().intValue() / 25.4, rightMinimumMargin / 72.0);
        printer.setRightMargin(Math.max(margin, 0.0));
    }

    private void topMarginChanged() {
        int orientation = printer.getOrientation();
        double topMinimumMargin = Math.max(printer.getMinimumTopMargin(orientation), 0.0);
        double bottomMinimumMargin = Math.max(printer.getMinimumBottomMargin(orientation), 0.0);
        int halfPageMM = (int) ((printer.getPaperHeight() - topMinimumMargin - bottomMinimumMargin) * 25.4 / 72.0 / 2.0) - 1;
        keepMarginInRange(topMarginSpinnerModel, (int) Math.round(topMinimumMargin * 25.4 / 72.0), halfPageMM);
        double margin = Math.max(topMarginSpinnerModel.getNumber().intValue() / 25.4, topMinimumMargin / 72.0);
        printer.setTopMargin(Math.max(margin, 0.0));
    }

    private void bottomMarginChanged() {
        int orientation = printer.getOrientation();
        double topMinimumMargin = Math.max(printer.getMinimumTopMargin(orientation), 0.0);
        double bottomMinimumMargin = Math.max(printer.getMinimumBottomMargin(orientation), 0.0);
        int halfPageMM = (int) ((printer.getPaperHeight() - topMinimumMargin - bottomMinimumMargin) * 25.4 / 72.0 / 2.0) - 1;
        keepMarginInRange(bottomMarginSpinnerModel, (int) Math.round(bottomMinimumMargin * 25.4 / 72.0), halfPageMM);
        double margin = Math.max(bottomMarginSpinnerModel.getNumber().intValue() / 25.4, bottomMinimumMargin / 72.0);
        printer.setBottomMargin(Math.max(margin, 0.0));
    }

    /**
     * Example: with min 4 and max 99, a value of 150 becomes 99, a value of 2 becomes 4, and 10 is
     * left unchanged.
     */
    private void keepMarginInRange(SpinnerNumberModel spinnerNumberModel, int min, int max) {
        int num = spinnerNumberModel.getNumber().intValue();
        if (num < min) {
            spinnerNumberModel.setValue(min);
        } else if (num > max) {
            spinnerNumberModel.setValue(max);
        }
    }

    /**
     * Converts the printer margins from inches to whole mm. For example, 0.3937 in × 25.4 rounds
     * to 10. The spinner listeners run here only if handleMarginSpinnerEvents is true.
     */
    private void updateMarginsUI() {
        leftMarginSpinnerModel.setValue((int) Math.round(printer.getLeftMargin() * 25.4));
        rightMarginSpinnerModel.setValue((int) Math.round(printer.getRightMargin() * 25.4));
        topMarginSpinnerModel.setValue((int) Math.round(printer.getTopMargin() * 25.4));
        bottomMarginSpinnerModel.setValue((int) Math.round(printer.getBottomMargin() * 25.4));
    }

    /**
     * Preference accessor: null reads the value, anything else writes it. On a read of a missing
     * key, the default is stored first so the key exists afterwards. The three helpers below
     * follow the same pattern.
     */
    private static boolean useAlwaysDefaultPageFormat(Boolean newValue) {
        final String key = "use_always_default_page_format";
        final Boolean defaultValue = false;

        if (newValue == null) {
            String value = USER_PREFS_PRINT.get(key, "");
            if (value.isEmpty()) {
                USER_PREFS_PRINT.putBoolean(key, defaultValue);
            }
            return USER_PREFS_PRINT.getBoolean(key, defaultValue);
        }
        USER_PREFS_PRINT.putBoolean(key, newValue);
        return newValue;
    }

    private static int pageOrientation(Integer newValue) {
        final String key = "page_orientation";
        // 0 equals PageFormat.LANDSCAPE.
        final int defaultValue = 0;

        if (newValue == null) {
            String value = USER_PREFS_PRINT.get(key, "");
            if (value.isEmpty()) {
                USER_PREFS_PRINT.putInt(key, defaultValue);
            }
            return USER_PREFS_PRINT.getInt(key, defaultValue);
        }
        USER_PREFS_PRINT.putInt(key, newValue);
        return newValue;
    }

    private static int margin(String key, Integer newValue) {
        // -1 marks that no margin has been saved, which the constructor checks for.
        final int defaultValue = -1;

        if (newValue == null) {
            String value = USER_PREFS_PRINT.get(key, "");
            if (value.isEmpty()) {
                USER_PREFS_PRINT.putInt(key, defaultValue);
            }
            return USER_PREFS_PRINT.getInt(key, defaultValue);
        }
        USER_PREFS_PRINT.putInt(key, newValue);
        return newValue;
    }

    /**
     * A general boolean version of the read-or-write pattern, with the default passed in by the
     * caller.
     */
    private static boolean processBooleanPreferences(String key, Boolean defaultValue, Boolean newValue) {
        if (newValue == null) {
            String value = USER_PREFS_PRINT.get(key, "");
            if (value.isEmpty()) {
                USER_PREFS_PRINT.putBoolean(key, defaultValue);
            }
            return USER_PREFS_PRINT.getBoolean(key, defaultValue);
        }
        USER_PREFS_PRINT.putBoolean(key, newValue);
        return newValue;
    }
}
