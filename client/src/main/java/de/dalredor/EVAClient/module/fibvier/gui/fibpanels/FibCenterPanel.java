/*
 * Shows the patient's age and three lab-value pickers (GOT, GPT, platelet count) above a
 * FibOutputPanel with the computed score. Each picker lists one lab series from the dialog's lab
 * data, newest first, as "value (date)" strings, and the newest entry is preselected. Picking an
 * item parses that string back into value and date and writes them into the dialog's FibData. It
 * then recomputes score and level, stores both in the same FibData, calls the dialog's
 * updateTextForFiling and pushes the result to the output panel. The age comes from the FibData
 * and is shown read-only, and ages under 36 add a white warning note.
 */
package de.dalredor.EVAClient.module.fibvier.gui.fibpanels;

import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.module.fibvier.gui.FIBDialog;
import de.dalredor.EVAClient.module.fibvier.gui.customs.FibTextField;
import de.dalredor.EVAClient.module.fibvier.logic.FIBDataHandler;
import de.dalredor.EVAClient.module.fibvier.logic.FibScoreRechner;
import de.dalredor.EVAClient.module.fibvier.logic.LaborHandler;
import de.dalredor.EVAClient.module.fibvier.util.FibConstants;
import de.dalredor.EVAClient.module.fibvier.util.FibData;
import de.dalredor.EVAClient.module.fibvier.util.FibDatentyp;
import de.dalredor.EVAClient.module.fibvier.util.Labordatentyp;
import de.dalredor.EVAClient.module.fibvier.util.ScoreLevel;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class FibCenterPanel extends JPanel {

    private final JPanel topPanel;
    private final FibOutputPanel bottomPanel;
    /**
     * Latest result of FibScoreRechner, mirrored into fibIVData by setScore.
     */
    private double score;
    /**
     * NOT_CALCULATED until setScoreLevel runs for the first time.
     */
    private ScoreLevel scoreLevel;
    private FibTextField ageTextField;
    /**
     * Recreated by setComboBoxes; their items are "value (date)" strings that tempSaveValue parses
     * back.
     */
    private ListExComboBox gotDataPicker;
    private ListExComboBox gptDataPicker;
    private ListExComboBox thrombDataPicker;
    private JPanel ageInfoPanel;

    private final FIBDialog dialog;
    /**
     * setScore reads this reference captured in the constructor, while tempSaveValue writes
     * through dialog.getFibIVData(), so new picks only affect the score if the dialog keeps
     * returning this same object.
     */
    private final FibData fibIVData;

    public FibCenterPanel(FIBDialog dialog) {
        super(new MigLayout());
        this.dialog = dialog;
        this.fibIVData = dialog.getFibIVData();
        this.scoreLevel = ScoreLevel.NOT_CALCULATED;

        topPanel = new JPanel(new MigLayout());
        bottomPanel = new FibOutputPanel();

        initAgeInfoPanel();

        setBackground(FibConstants.SOUTH_PANEL_GRAY);
        topPanel.setBackground(FibConstants.SOUTH_PANEL_GRAY);
        bottomPanel.setBackground(FibConstants.SOUTH_PANEL_GRAY);
        // From 36 on the info panel stays empty and takes the grey; below 36 initAgeInfoPanel has
        // already made it white.
        if (fibIVData.getAge() >= 36) {
            ageInfoPanel.setBackground(FibConstants.SOUTH_PANEL_GRAY);
        }
        // Must run after bottomPanel exists, because initPanels computes the first score and
        // pushes it to the output panel.
        initPanels();
        add(topPanel, "wrap");
        add(ageInfoPanel, "wrap");
        add(bottomPanel, "wrap");
    }

    private void initPanels() {
        ageTextField = new FibTextField(Integer.toString(fibIVData.getAge()));
        // Read-only; setEditable also forces the text colour to black.
        ageTextField.setEditable(false);
        // The pickers must exist before updateFibScore reads their selections, which yields the
        // initial score from the newest entries.
        setComboBoxes();
        updateFibScore();
        // Grid: labels in column 0, pickers in columns 1 to 2 (added by setComboBoxes), units in
        // column 3.
        topPanel.add(new JLabel("Alter"), "cell 0 0");
        topPanel.add(ageTextField, "cell 1 0");
        topPanel.add(new JLabel("Jahre"), "cell 2 0");
        topPanel.add(new JLabel("GOT"), "cell 0 1");
        topPanel.add(new JLabel("U/l"), "cell 3 1");
        topPanel.add(new JLabel("GPT"), "cell 0 2");
        topPanel.add(new JLabel("U/l"), "cell 3 2");
        topPanel.add(new JLabel("Thrombozytenzahl"), "cell 0 3");
        topPanel.add(new JLabel("G/l"), "cell 3 3");
    }

    private void initAgeInfoPanel() {
        ageInfoPanel = new JPanel(new MigLayout("", "[grow,fill]", ""));
        JLabel ageInfoLabel = new JLabel("");
        JLabel ageInfoJLabelP2 = new JLabel();
        // The threshold is strict: age 35 shows the note, 36 leaves both labels empty. The empty
        // labels are still added below.
        if (fibIVData.getAge() < 36) {
            ageInfoLabel.setText("Für Patienten, die jünger als 36 Jahre alt sind, ist der FIB4-Score unter "
                    + "Umständen");
            ageInfoLabel.setFont(FibConstants.SMALL_FONT_BOLD);
            ageInfoJLabelP2.setText("nicht aussagekräftig.");
            ageInfoJLabelP2.setFont(FibConstants.SMALL_FONT_BOLD);
            ageInfoPanel.setBackground(Color.WHITE);
        }
        ageInfoPanel.add(ageInfoLabel, "wrap");
        ageInfoPanel.add(ageInfoJLabelP2);
    }

    private void setScore() {
        // A "-" pick reaches the calculator as -1, since tempSaveValue stores it that way.
        score = FibScoreRechner.calculateFibScore(fibIVData.getAge(),
                fibIVData.getGot(),
                fibIVData.getGpt(),
                fibIVData.getThromb());
        fibIVData.setScore(score);
    }

    private void setScoreLevel() {
        // Uses the score field, so it must run after setScore.
        scoreLevel = FibScoreRechner.determineScoreLevel(score, fibIVData.getAge());
        fibIVData.setScoreLevel(scoreLevel);
        dialog.updateTextForFiling();
    }

    private String getScoreAsString() {
        // Reads from fibIVData, which setScore has just updated to the same value as the field.
        return Double.toString(fibIVData.getScore());
    }

    private String[] fillComboBox(FibDatentyp fibDatentyp) {

        TreeMap<LocalDate, Double> comboBoxDataMap = getLaborDatenPerType(fibDatentyp);
        // The array is sized to the map, so each entry fills exactly one slot.
        String datesWithScores[] = new String[comboBoxDataMap.size()];

        int i = 0;
        // Descending order puts the newest date first in the list.
        for (Map.Entry<LocalDate, Double> entry : comboBoxDataMap.descendingMap().entrySet()) {

            String formattedDate = entry.getKey().format(FibConstants.DATE_FORMATTER);
            Double value = entry.getValue();
            String valueString = Double.toString(value);
            // -1 becomes a dash placeholder, and values under 100 get two leading spaces so the
            // numbers line up, for example 45.0 becomes "  45.0 (date)" while 250.0 stays "250.0
            // (date)".
            if (value == -1) {
                valueString = "     -   ";
            } else if (value < 100) {
                valueString = "  " + valueString;
            }
            datesWithScores[i] = valueString + " (" + formattedDate + ")";
            i++;
        }
        return datesWithScores;
    }

    private TreeMap<LocalDate, Double> getLaborDatenPerType(FibDatentyp
                                                                    fibDatentyp) {
        // Maps the FIB type to a lab type, then extracts that series, keyed by LocalDate, from the
        // dialog's Date-keyed lab data.
        Labordatentyp laborDatentyp = FIBDataHandler.getLaborDatentyp(fibDatentyp, fibIVData);
        TreeMap<Date, TreeMap<String, String>> laborDaten = dialog.getLabData().getLaborDaten();
        return LaborHandler.getAllEntriesPerDatentyp(laborDatentyp, laborDaten);
    }

    /**
     * Must format exactly like fillComboBox, so the result equals an existing list item and
     * setSelectedItem can select it.
     */
    private String getNewestEntryAsString(FibDatentyp fibDatentyp) {
        TreeMap<LocalDate, Double> allValuesWithDatesPerDatentyp = getLaborDatenPerType(fibDatentyp);
        LocalDate newestDate = LaborHandler.getNewestEntryDate(allValuesWithDatesPerDatentyp);
        double value = allValuesWithDatesPerDatentyp.get(newestDate);
        String valueString = Double.toString(value);

        if (value == -1) {
            valueString = "     -   ";
        } else if (value < 100) {
            valueString = "  " + valueString;
        }
        return valueString + " (" + newestDate.format(FibConstants.DATE_FORMATTER) + ")";
    }

    private void tempSaveValue(String chosenItem, FibDatentyp fibDatentyp) {
        // For "  45.0 (date)" the split gives "  45.0 " and "date)"; the value is trimmed and
        // parsed, and the date loses its ")" before parsing.
        String[] valueAndDate = chosenItem.split("\\(");
        // A string without "(" is ignored entirely, and the score is not recomputed.
        if (valueAndDate.length > 1) {
            double value;
            // The placeholder "     -   " trims to "-" and is stored as -1.
            if (valueAndDate[0].trim().equals("-")) {
                value = -1;
            } else {
                value = Double.parseDouble(valueAndDate[0].trim());
            }
            LocalDate date = LocalDate.parse(valueAndDate[1].replaceFirst("\\)", ""), FibConstants.DATE_FORMATTER);
            switch (fibDatentyp) {
                case GOT:
                    dialog.getFibIVData().setGot(value);
                    dialog.getFibIVData().setGotDate(date);
                    break;
                case GPT:
                    dialog.getFibIVData().setGpt(value);
                    dialog.getFibIVData().setGptDate(date);
                    break;
                case THROMB:
                    dialog.getFibIVData().setThromb(value);
                    dialog.getFibIVData().setThrombDate(date);
                    break;
                default:
                    // Only the three lab types are handled, and any other type throws.
                    throw new AssertionError();
            }
            // Each successful parse recomputes the whole score at once.
            updateCenterPanel();
        }
    }

    /**
     * Each of the three calls recomputes the score, so the intermediate results mix new and old
     * values and only the last one reflects all three selections.
     */
    public void updateFibScore() {
        tempSaveValue(gotDataPicker.getSelectedItem().toString(), FibDatentyp.GOT);
        tempSaveValue(gptDataPicker.getSelectedItem().toString(), FibDatentyp.GPT);
        tempSaveValue(thrombDataPicker.getSelectedItem().toString(), FibDatentyp.THROMB);
    }

    private void updateCenterPanel() {
        // The order matters: the score first, then the level that depends on it, then the display.
        setScore();
        setScoreLevel();
        bottomPanel.updateOutput(getScoreAsString(), scoreLevel);
        repaint();
    }

    private void findComboBox(ListExComboBox box) {
        // Null when the pointer is not over topPanel or its children, and then nothing opens.
        Point p = topPanel.getMousePosition(true);
        if (p != null) {
            // Box bounds are in topPanel coordinates, like the mouse point. The strict checks
            // exclude the edge pixels, so a box at x 100 with width 150 reacts from x 101 to 249.
            double xEnd = box.getX() + box.getSize().width;
            double xStart = box.getX();
            double yEnd = box.getY() + box.getSize().height;
            double yStart = box.getY();
            if (p.x < xEnd && p.x > xStart && p.y < yEnd && p.y > yStart) {
                box.showPopup();
            }
        }
    }

    /**
     * Can be called again to rebuild the pickers from current lab data. Old pickers are removed
     * first so their cells are not filled twice.
     */
    public void setComboBoxes() {
        if (gotDataPicker != null) {
            topPanel.remove(gotDataPicker);
        }
        if (gptDataPicker != null) {
            topPanel.remove(gptDataPicker);
        }
        if (thrombDataPicker != null) {
            topPanel.remove(thrombDataPicker);
        }
        gotDataPicker = new ListExComboBox(fillComboBox(FibDatentyp.GOT));
        gptDataPicker = new ListExComboBox(fillComboBox(FibDatentyp.GPT));
        thrombDataPicker = new ListExComboBox(fillComboBox(FibDatentyp.THROMB));

        gotDataPicker.setMinimumSize(FibConstants.COMBO_BOX_SIZE);
        gptDataPicker.setMinimumSize(FibConstants.COMBO_BOX_SIZE);
        thrombDataPicker.setMinimumSize(FibConstants.COMBO_BOX_SIZE);
        // This preselection happens before any listener is attached, so it does not recompute the
        // score; callers must call updateFibScore afterwards, as initPanels does.
        gotDataPicker.setSelectedItem(getNewestEntryAsString(FibDatentyp.GOT));
        gptDataPicker.setSelectedItem(getNewestEntryAsString(FibDatentyp.GPT));
        thrombDataPicker.setSelectedItem(getNewestEntryAsString(FibDatentyp.THROMB));
        gotDataPicker.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // open the popup on a click anywhere in the box
                gotDataPicker.showPopup();
            }
        });
        gptDataPicker.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // open the popup on a click anywhere in the box
                gptDataPicker.showPopup();
            }
        });
        thrombDataPicker.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // open the popup on a click anywhere in the box
                thrombDataPicker.showPopup();
            }
        });

        // Empty selections are skipped here; other text without "(" is ignored later by
        // tempSaveValue.
        gotDataPicker.addActionListener(e -> {
            String dateString = gotDataPicker.getSelectedItem().toString();
            if (!dateString.isEmpty()) {
                tempSaveValue(dateString, FibDatentyp.GOT);
            }
        });
        gptDataPicker.addActionListener(e -> {
            String dateString = gptDataPicker.getSelectedItem().toString();
            if (!dateString.isEmpty()) {
                tempSaveValue(dateString, FibDatentyp.GPT);
            }
        });
        thrombDataPicker.addActionListener(e -> {
            String dateString = thrombDataPicker.getSelectedItem().toString();
            if (!dateString.isEmpty()) {
                tempSaveValue(dateString, FibDatentyp.THROMB);
            }
        });
        topPanel.add(gotDataPicker, "cell 1 1, spanx 2");
        topPanel.add(gptDataPicker, "cell 1 2, spanx 2");
        topPanel.add(thrombDataPicker, "cell 1 3, spanx 2");
        // Needed because components were replaced, so the layout must be recomputed.
        revalidate();
        repaint();
    }

    /**
     * Checks all three pickers against the current mouse position and opens the one under the
     * pointer, if any.
     */
    public void openComboBox() {
        findComboBox(gotDataPicker);
        findComboBox(gptDataPicker);
        findComboBox(thrombDataPicker);
    }
}
