/*
 * Asks the user for a billing quarter in a modal dialog and returns it as a string. A year chooser
 * limited to 2000 through the current year and a quarter combo box are kept in step by a listener
 * that offers only the quarters already begun in the current year. showDialog blocks until a
 * button or Escape disposes the dialog, then returns what the buttons stored: year plus quarter
 * digit, an empty string for all quarters, or null if nothing was chosen.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.dialogs;

import com.jidesoft.combobox.ListExComboBox;
import com.toedter.calendar.JYearChooser;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.radiologieLeistung.util.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.time.temporal.IsoFields;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class ChooseQuarterDialog extends JDialog {

    private final EVAClientInterface evaClient;
    private JYearChooser yearChooser;
    private ListExComboBox quarterChooser;
    /**
     * Result read by showDialog; null until one of the buttons sets it.
     */
    private String quarter;

    public ChooseQuarterDialog(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        initComponents();
    }

    private void initComponents() {
        if (evaClient.getIconImages() != null) {
            this.setIconImages(evaClient.getIconImages());
        }

        this.setTitle("Quartal auswählen");
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(Color.WHITE);

        JLabel dateChooserLabel = new JLabel();
        dateChooserLabel.setFont(Constants.FONT_16);
        dateChooserLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // The dialog is not packed yet, so getHeight() is 0 here and only the height counts, e.g.
        // 75 px at font factor 1.5.
        dateChooserLabel.setPreferredSize(new Dimension(getHeight(), (int) (50 * evaClient.getFontSizeFactor())));
        dateChooserLabel.setBackground(Constants.GREEN_TITLE_COLOR);
        dateChooserLabel.setForeground(Color.WHITE);
        dateChooserLabel.setText("Wählen Sie das Quartal aus, für das Sie die abgerechneten Leistungen anzeigen möchten");

        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.setBackground(Constants.GREEN_TITLE_COLOR);
        centerPanel.add(dateChooserLabel, BorderLayout.NORTH);

        JPanel quarterChooserPanel = new JPanel(new GridLayout(1, 2));

        quarterChooser = createQuarterChooser();

        yearChooser = new JYearChooser();
        yearChooser.setFont(Constants.FONT_16);
        yearChooser.setHorizontalAlignment(SwingConstants.CENTER);
        yearChooser.setMaximum(LocalDate.now().getYear());
        yearChooser.setPreferredSize(new Dimension(getWidth(), (int) (50 * evaClient.getFontSizeFactor())));
        yearChooser.setMinimum(2000);
        // Runs on every property change of the chooser, not only the year, and rebuilds the list
        // each time; items are added only here, so the combo box stays empty until such a change
        // is reported.
        yearChooser.addPropertyChangeListener(evt -> {
            if (yearChooser.getYear() == LocalDate.now().getYear()) {
                // In May the quarter is 2, so only Q1 and Q2 are listed and index 1, Q2, is
                // selected.
                int currentQuarter = LocalDate.now().get(IsoFields.QUARTER_OF_YEAR);
                // Clearing first keeps repeated events from adding the same entries twice.
                quarterChooser.removeAllItems();
                addItemsToQuarterChooser(currentQuarter);
                quarterChooser.setSelectedIndex(currentQuarter - 1);
            } else {
                quarterChooser.removeAllItems();
                addItemsToQuarterChooser(4);
            }
        });

        quarterChooserPanel.add(quarterChooser);
        quarterChooserPanel.add(yearChooser);

        centerPanel.add(quarterChooserPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.setBackground(Color.WHITE);

        JButton chooseQuarterButton = new JButton("Quartal auswählen", Icons.getImageIcon("16", "actions", "dialog-ok-apply"));
        chooseQuarterButton.addActionListener(e -> {
            // With no selected item the field keeps its previous value, null if nothing was set
            // before.
            if (quarterChooser.getSelectedItem() != null) {
                // The character at index 1 of "Q3" is the digit, so year 2023 with Q3 gives
                // "20233".
                quarter = yearChooser.getYear() + quarterChooser.getSelectedItem().toString().substring(1, 2);
            }
            dispose();
        });

        JButton chooseAllButton = new JButton("Alle Quartale anzeigen",
                Icons.getImageIcon("16", "actions", "document-edit"));
        chooseAllButton.addActionListener(e -> {
            // The empty string is kept apart from null and stands for all quarters.
            quarter = "";
            dispose();
        });

        buttonPanel.add(chooseQuarterButton);
        buttonPanel.add(chooseAllButton);

        mainPanel.add(centerPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        this.setContentPane(mainPanel);

        JRootPane root = this.getRootPane();
        // Escape only closes the dialog, so showDialog returns whatever quarter holds, null if no
        // button was pressed.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
    }

    /**
     * setModal makes setVisible block until dispose, so quarter is read only after the user has
     * answered.
     */
    public String showDialog() {
        this.setModal(true);
        // At font factor 1.5 the minimum size is 975 × 225 px.
        this.setMinimumSize(new Dimension((int) (650 * evaClient.getFontSizeFactor()), (int) (150 * evaClient.getFontSizeFactor())));
        this.pack();
        this.setLocationRelativeTo(evaClient.getMainFrame());
        this.setVisible(true);
        return quarter;
    }

    private ListExComboBox createQuarterChooser() {
        ListExComboBox quarterComboBox = new ListExComboBox();
        quarterComboBox.setOpaque(true);
        quarterComboBox.setFont(Constants.FONT_16);
        quarterComboBox.setRenderer(new CommonComboBoxRenderer());
        quarterComboBox.setBackground(Constants.GREY_COLOR);
        quarterComboBox.setPreferredSize(new Dimension(getWidth(), (int) (50 * evaClient.getFontSizeFactor())));
        return quarterComboBox;
    }

    /**
     * Adds Q1 up to Qn in order; a count of 0 or less adds nothing.
     */
    private void addItemsToQuarterChooser(int numOfQuarters) {
        int quarterIndex = 0;
        while (quarterIndex < numOfQuarters) {
            quarterChooser.addItem("Q" + (quarterIndex + 1));
            quarterIndex++;
        }
    }
}
