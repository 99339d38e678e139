/*
 * Shows a modal dialog for viewing, entering, saving, printing and deleting one patient's
 * MPSS-Index records, each keyed by a date. The constructor builds the title from the current MPSS
 * patient. init then lays out a date picker, a combo box of saved record dates read from
 * DBHandler, the MpssIndexPanel form in a scroll pane and a button row, and shows the dialog,
 * which blocks because it is modal. Picking a date loads that record into the form and sets the
 * lock state, button states and picker date from whether the form is complete. The isLocked flag
 * is shared by the dialog, its inner toggle action and the form's combo boxes, and the save,
 * cancel, delete and window-close paths all end in exit.
 */
package de.dalredor.EVAClient.module.mpss.dialogs;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.combobox.DefaultDateModel;
import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.combobox.ListExComboBoxSearchable;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.grid.ListComboBoxShrinkSearchableSupport;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.PartialLineBorder;
import com.wildcrest.j2printerworks.J2Printer14;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.mpss.MPSS;
import de.dalredor.EVAClient.module.mpss.gui.MpssIndexPanel;
import de.dalredor.EVAClient.module.mpss.gui.PrintPanel;
import de.dalredor.EVAClient.module.mpss.utils.Constants;
import de.dalredor.EVAClient.module.mpss.utils.DBHandler;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * Acts as its own listener: actionPerformed dispatches the buttons by event source, and
 * itemStateChanged reacts to the documentation combo box.
 */
public class MpssIndexDialog extends JDialog implements ActionListener,
                                                        ItemListener
{

    private JPanel mainPanel;
    private JPanel topPanel;
    private JPanel centerPanel;
    private JPanel buttonPanel;
    private JPanel bottomPanel;
    private JPanel eastPanel = new JPanel();
    private final EVAClientInterface evaClient;
    private JLabel dateLabel;
    private JLabel dokumentationLabel;
    /**
     * Patient label built as "Nachname, Vorname *Geburtsdatum" and used in the title; a failed
     * name lookup leaves only the birth-date part, and a failed birth-date lookup leaves only the
     * name.
     */
    public String patientString;
    protected DateExComboBox dateBox;
    private JideButton saveButton;
    private JideButton cancelButton;
    private JideButton printButton;
    private JideButton deleteButton;
    /**
     * Holds the saved record dates as dd.MM.yyyy strings, in the reverse of the order DBHandler
     * returns them.
     */
    protected ListExComboBox dokumentationBox;
    private JButton toggleLocUnlocButton;
    private ToggleLocUnlocAction toggleLocUnlocAction;
    /**
     * True while the form is locked against editing. It is set from completeness on load, flipped
     * by the lock button, and read by ToggleLocUnlocAction to pick its icon.
     */
    boolean isLocked = false;
    protected boolean isNew;
    private final MpssIndexPanel mpssMainPanel;
    /**
     * Date of the record being shown; it may arrive null and is filled in by init,
     * itemStateChanged and delete.
     */
    private Date mpssIndexDate;
    /**
     * Parses and formats the dd.MM.yyyy strings that make up the combo box entries.
     */
    private final SimpleDateFormat selectedmpssSDF;
    private JScrollPane scrollPanel = new JScrollPane();
    /**
     * Created on the first print and reused afterwards.
     */
    private PrintDialog printDialog;
    /**
     * Client printer handed to PrintDialog when that dialog is first created.
     */
    private final J2Printer14 printer;

    public MpssIndexDialog(EVAClientInterface evaClient, Date date)
    {
        this.evaClient = evaClient;
        this.printer = evaClient.getJ2Printer14();
        // The form panel and the toggle action must exist before init, which places the form's
        // panel and the toggle's eastPanel into the layout; toogleAction also replaces the
        // eastPanel made by the field initializer.
        mpssMainPanel = new MpssIndexPanel(this);
        toogleAction();
        selectedmpssSDF = new SimpleDateFormat("dd.MM.yyyy");
        this.mpssIndexDate = date;
        try {
            patientString = MPSS.patient.getNachname() + ", " + MPSS.patient.getVorname();
        } catch(RemoteException | MumpsExecuteException ex){
            patientString = "";
            evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }

        try {
            // Appended even when the name lookup failed, so the title may then show only the birth
            // date.
            patientString += " *" +MPSS.patient.getGeburtsdatumAsString();
        } catch(RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
        setTitle("MPSS-Index - " + patientString);
        // init ends by showing the modal dialog, so the constructor returns only after the dialog
        // closes.
        init();
    }

    public void init()
    {
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(Color.WHITE);

        topPanel = new JPanel(new MigLayout());
        topPanel.setBackground(Constants.BACKGROUNDCOLOR);

        centerPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        centerPanel.setBackground(Color.WHITE);

        bottomPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        bottomPanel.setBackground(Color.WHITE);

        buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.setBackground(Color.WHITE);

        dateLabel = new JLabel("Erstelldatum");
        dateLabel.setForeground(Color.WHITE);
        dateLabel.setDisplayedMnemonic(KeyEvent.VK_E);
        Font font = dateLabel.getFont();
        font = font.deriveFont(Font.BOLD, font.getSize() + 2);
        dateLabel.setFont(font);

        dokumentationLabel = new JLabel("Dokumentation");
        dokumentationLabel.setForeground(Color.WHITE);
        dokumentationLabel.setDisplayedMnemonic(KeyEvent.VK_K);
        font = dokumentationLabel.getFont();
        font = font.deriveFont(Font.BOLD, font.getSize() + 2);
        dokumentationLabel.setFont(font);

        // Null when no date was passed in, so no list entry can match it below.
        String mpssIndexDateString = (mpssIndexDate != null)
                                     ? selectedmpssSDF.format(mpssIndexDate)
                                     : null;
        String preSelectedDate = null;
        // DBHandler returns records joined by "$&", each as date;flag, and reversing puts the last
        // returned record first. For "d1;1$&d2;0" the list reads d2, d1, and the map holds d2 to 0
        // and d1 to 1.
        List<String> savedDates
                     = Arrays.asList(DBHandler.getDates().split("\\$\\&"));
        Collections.reverse(savedDates);
        Vector<String> dates = new Vector<>();
        Map<String, String> dateOkMap = new HashMap<>();
        for (String eintrag : savedDates) {
            String[] datesInfos = eintrag.split(";");
            // Entries without a flag still appear in the list, but they get no colour rule and
            // cannot be preselected.
            if (datesInfos.length > 1) {
                dateOkMap.put(datesInfos[0], datesInfos[1]);
                // Preselection happens only when the passed-in date is among the saved ones;
                // otherwise preSelectedDate stays null.
                if (Objects.equals(datesInfos[0], mpssIndexDateString)) {
                    preSelectedDate = mpssIndexDateString;
                }
            }
            dates.add(datesInfos[0]);
        }

        dokumentationBox = new ListExComboBox(dates);

        // Attaches JIDE searchable support to the combo box so its popup list can be searched by
        // typing.
        new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(dokumentationBox));
        dokumentationBox.setRenderer(new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent(JList list, Object value,
                                                          int index, boolean isSelected,
                                                          boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected,
                                                   cellHasFocus);
                // index is -1 when the renderer paints the closed combo box's own display, so the
                // row striping applies to popup rows only.
                if (index > -1) {
                    setBackground(rowColors[index % 2]);
                    setForeground(Color.BLACK);

                }
                if (value != null && value instanceof String) {
                    // Red marks a saved record whose flag is anything other than "1"; dates with
                    // no flag keep the default colour.
                    if (dateOkMap.get((String)value) != null && !dateOkMap.get((String)value).equals("1")) {
                        setForeground(Color.RED);
                    }

                }
                if (!isSelected) {
                    setBorder(emptyBorder);
                } else {
                    setBorder(selectedBorder);
                }
                return this;
            }

            // Even rows are white and odd rows light grey; the selected row gets the partial line
            // border instead of the empty one.
            private final Color[] rowColors = new Color[]{Color.WHITE,
                        new Color(242, 242, 242)};
            private final Border emptyBorder = BorderFactory
                    .createEmptyBorder(3, 3, 3, 3);
            private final Border selectedBorder = BorderFactory
                    .createCompoundBorder(new PartialLineBorder(
                                    new Color(57, 105, 138),
                                    2, 15), BorderFactory
                            .createEmptyBorder(1, 1, 1, 1));
        });
        dokumentationBox.setBackground(Color.WHITE);
        dokumentationLabel.setLabelFor(dokumentationBox);

        // The picker range runs from the first day of 1980 up to the current moment; the maximum
        // is set before the calendar is moved back.
        DefaultDateModel model = new DefaultDateModel();
        Calendar calendar = Calendar.getInstance();
        model.setMaxDate(calendar);
        calendar.set(Calendar.YEAR, 1980);
        calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMinimum(Calendar.DAY_OF_YEAR));
        model.setMinDate(calendar);
        // The same calendar is reused for the initial picker value: today at 12:00:00.000, so the
        // time of day never varies.
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        dateBox = new DateExComboBox(model)
        {

            @Override
            public PopupPanel createPopupComponent()
            {
                // The popup has no time fields and no None button, but does offer OK and Today.
                DateChooserPanel dcp = new DateChooserPanel(
                        getDateModel(), false, true, false, getLocale());
                dcp.setTimeDisplayed(false);
                dcp.setShowNoneButton(false);
                dcp.setShowOKButton(true);
                dcp.setAlwaysShowShortWeekLabels(true);
                dcp.setShowTodayButton(true);
                dcp.setBackground(Color.WHITE);
                dcp.getTitlePanel().setBackground(Constants.BACKGROUNDCOLOR);
                dcp.requestFocusInWindow();
                return dcp;
            }
        };
        dateBox.setCalendar(calendar);
        dateBox.setFormat(new SimpleDateFormat("EEE dd.MM.yyyy"));
        // When no date was passed in, mpssIndexDate falls back to the combo box's current
        // selection, or to now if there is none.
        String datum = (String)dokumentationBox.getSelectedItem();
        if (mpssIndexDate == null || mpssIndexDate == new Date()) {
            if (datum == null) {
                mpssIndexDate = new Date();
            } else {
                try {
                    mpssIndexDate = selectedmpssSDF.parse(datum);
                } catch(ParseException ex) {
                    // If the entry does not parse, the date stays as it was and the error is only
                    // logged.
                    Logger.getLogger(MpssIndexDialog.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        dateBox.setFocusLostBehavior(3);
        dateBox.setPopupCancelBehavior(3);
        dateBox.setEditable(true);
        dateBox.setInvalidValueAllowed(false);
        dateBox.setPrototypeDisplayValue("01.01.0000");
        // Events from the date picker reach actionPerformed but match none of its branches.
        dateBox.addActionListener(this);
        dateBox.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        dateLabel.setLabelFor(dateBox);

        saveButton = new JideButton("Bestätigen", Constants.SAVE_ICON);
        saveButton.setMnemonic('B');
        // The tooltip names the F9 binding registered below.
        saveButton.setToolTipText("F9");
        saveButton.setForeground(Constants.BACKGROUNDCOLOR);
        saveButton.addActionListener(this);

        cancelButton = new JideButton("Abbrechen", Constants.CANCEL_ICON);
        cancelButton.setMnemonic('A');
        cancelButton.setToolTipText("ESC");
        cancelButton.setForeground(Constants.BACKGROUNDCOLOR);
        cancelButton.addActionListener(this);

        printButton = new JideButton("Drucken", Constants.PRINT_ICON);
        printButton.setMnemonic('D');
        printButton.setForeground(Constants.BACKGROUNDCOLOR);
        printButton.setToolTipText("Tastaturkombination: Strg+P");
        printButton.addActionListener(this);

        deleteButton = new JideButton("Löschen", Constants.DEL_ICON);
        deleteButton.setMnemonic('L');
        deleteButton.setForeground(Constants.BACKGROUNDCOLOR);
        deleteButton.addActionListener(this);

        // The listener is added before preselecting, so setting preSelectedDate fires
        // itemStateChanged and loads that record; with a null preSelectedDate the handler's null
        // check skips loading.
        dokumentationBox.addItemListener(this);
        dokumentationBox.setSelectedItem(preSelectedDate);
        String keypressed = "F9";
        // All window-wide key bindings go through doClick on the matching button, so a disabled
        // button also makes its key do nothing.
        rootPane.getInputMap(
                JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), keypressed);
        rootPane.getActionMap().put(keypressed,
                                    new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                saveButton.doClick();
            }
        });
        String keypress = "F5";
        rootPane.getInputMap(
                JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), keypress);
        rootPane.getActionMap().put(keypress,
                                    new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                deleteButton.doClick();
            }
        });
        String keydrucken = "STRG+P";
        rootPane.getInputMap(
                JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke
                        .getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK),
                     keydrucken);
        rootPane.getActionMap().put(keydrucken,
                                    new AbstractAction()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                printButton.doClick();
            }
        });

        // Enter saves from anywhere in the window, the same as F9.
        String enterPushed = "EnterPushed";
        rootPane
                .getInputMap(
                        JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                     enterPushed);
        rootPane.getActionMap().put(enterPushed,
                                    new AbstractAction()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                saveButton.doClick();
            }

        });
        String escapePushed = "Escape";
        getRootPane()
                .getInputMap(
                        JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                     escapePushed);
        // Escape is also put in the root pane's focused map, so it cancels when the root pane
        // itself has focus.
        getRootPane()
                .getInputMap(
                        JComponent.WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                     escapePushed);
        getRootPane().getActionMap().put(escapePushed,
                                         new AbstractAction()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                cancelButton.doClick();
            }
        });

        buttonPanel.add(printButton);
        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(deleteButton);
        topPanel.add(dateLabel);
        topPanel.add(dateBox, "gap right 30");
        topPanel.add(dokumentationLabel, "gap right 30");
        topPanel.add(dokumentationBox, "push");
        topPanel.add(eastPanel);

        // Horizontal scrolling is off, so the form has to fit the dialog width computed below.
        scrollPanel = new JScrollPane(mpssMainPanel.getMpssPanel());
        scrollPanel.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPanel.getVerticalScrollBar().setUnitIncrement(10);

        mainPanel.add(topPanel, BorderLayout.PAGE_START);
        mainPanel.add(scrollPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
        if (MPSS.evaClient.getIconImages()
            != null) {
            setIconImages(MPSS.evaClient.getIconImages());
        }
        // Extra width added to the preferred size: 5 pixels on Windows and 20 on other systems.
        int border = 5;
        if (!(System.getProperty("os.name").toLowerCase().contains(
                "windows"))) {
            border = 20;
        }
        // The limits keep the dialog 150 pixels shorter and 300 pixels narrower than the screen.
        int maxHeight = Toolkit.getDefaultToolkit().getScreenSize().height - 150;
        int maxWidth = Toolkit.getDefaultToolkit().getScreenSize().width - 300;
        int height;
        int width;
        // Heights and base widths are listed per font scale in percent; the cast truncates, and
        // any scale not listed uses the default branch. At factor 1.5, case 150 gives height 1360
        // and width (int)(832 * 1.5 * 0.925) = 1154.
        int fontSizePercent = (int)(evaClient.getFontSizeFactor() * 100);
        switch(fontSizePercent){
            case 225:
                height = 1850;
                width = (int)(820 * (evaClient.getFontSizeFactor() * 0.925f ));
                break;
            case 200:
                height = 1703;
                width = (int)(825 * (evaClient.getFontSizeFactor() * 0.925f ));
                break;
            case 175:
                height = 1520;
                width = (int)(825 * (evaClient.getFontSizeFactor() * 0.925f ));
                break;
            case 150:
                height = 1360;
                width = (int)(832 * (evaClient.getFontSizeFactor() * 0.925f ));
                break;
            case 125:
                height = 1200;
                width = (int)(840 * (evaClient.getFontSizeFactor() * 0.925f ));
                
                break;
            case 100:
                height = 1090;
                width = (int)(870 * (evaClient.getFontSizeFactor() * 0.925f ));
                break;
            default:
                height = 2030;
                width = (int)(800 * (evaClient.getFontSizeFactor() * 0.925f ));
        }
        // On a screen 1080 pixels high, maxHeight is 930, so every listed height is cut down to
        // 930.
        if (height > maxHeight) {
            height = maxHeight;
        }
        if (width > maxWidth) {
            width = maxWidth;
        }
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Closing through the window frame also runs exit, which closes the active plugin before
        // disposal.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                exit();
            }
        });
        setPreferredSize(new Dimension(width + border, height));
        add(mainPanel);
        setModal(true);
        pack();
        setResizable(false);
        setLocationRelativeTo(MPSS.evaClient.getMainFrame());
        // The lock state comes from whether the loaded form is complete, and toggle runs after
        // isLocked is set so the icon matches. Only printing depends on completeness here; save
        // and delete keep whatever state they have.
        isLocked = mpssMainPanel.isCompleted();
        mpssMainPanel.lockComboBox(isLocked);
        toggleLocUnlocAction.toggle();
        printButton.setEnabled(mpssMainPanel.isCompleted());
        // Blocks until the modal dialog is closed.
        setVisible(true);

    }

    /**
     * Dispatches by event source; events from any other source do nothing.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource().equals(cancelButton)) {
            cancel();
        } else if(e.getSource().equals(saveButton)) {
            if (!mpssMainPanel.isCompleted()) {
                // For an incomplete form, answer "0" keeps the dialog open, "1" closes it without
                // saving, and any other answer saves the partial data.
                String answer = JnaDialog.getInstance(evaClient).showDialog(
                        this, null, "MPSS-Index", null,
                        "<html>Die Daten sind <b>unvollständig</b>.<br>Möchten Sie den MPSS-Index für<br>eine spätere Bearbeitung speichern?<br></html>",
                        "2", true, null);
                if (answer.equals("0")) {
                    return;
                } else if (answer.equals("1")) {
                    exit();
                    return;
                }
            }
            // MumpsHelper.getHorolog yields a comma-separated value, and only the part before the
            // first comma is passed to the form for saving.
            String[] date = MumpsHelper.getHorolog(dateBox.getDate()).split(
                    ",");
            mpssMainPanel.saveDocumentation(date[0]);
            exit();
        } else if (e.getSource().equals(printButton)) {
                drucken();
        } else if (e.getSource().equals(deleteButton)) {
            delete();
        }
    }

    /**
     * Deletes the record selected in the combo box, but only after the confirmation returns "2";
     * any other answer leaves everything as it was.
     */
    private void delete()
    {
        if ("2".equals(JnaDialog
                .getInstance(evaClient).showDialog(this, null, "MPSS - Index",
                                                   null,
                                                   "<html>Möchten Sie die Daten <b>unwiederruflich</b> löschen?</html>",
                                                   "",
                                                   false, null))) {
            String selectedItem = (String)dokumentationBox.getSelectedItem();
            // With no selection nothing is deleted, yet the dialog still closes.
            try {
                if (selectedItem != null) {
                    mpssIndexDate = selectedmpssSDF.parse(selectedItem);
                    DBHandler.delete(mpssIndexDate);
                }
            } catch (RemoteException | MumpsExecuteException | ParseException ex) {
                // Parse and database failures are only logged, and the dialog closes regardless.
                Logger.getLogger(MpssIndexDialog.class.getName()).log(Level.SEVERE,
                                                                      null,
                                                                      ex);
            }
            exit();
        }
    }

    /**
     * Asks for confirmation; only answer "2" closes the dialog, and any other answer leaves it
     * open with the current entries unchanged.
     */
    protected void cancel()
    {
        String answer = JnaDialog.getInstance(evaClient).showDialog(
                this, null, "MPSS - Index", null,
                "Möchten Sie den Vorgang abbrechen?",
                "2", false, null);
        switch (answer) {
            case "2":
                exit();
                break;
        }
    }

    /**
     * Opens the print dialog for the selected record. PrintDialog is created once and kept, while
     * a new PrintPanel is built on each call and given the selected date when there is one.
     */
    private void drucken()
    {
        if (printDialog == null) {
            printDialog = new PrintDialog(evaClient, MPSS.patient, this.printer,
                                          this);
        }
        PrintPanel printPanel = new PrintPanel(this);
        String date = (String)dokumentationBox.getSelectedItem();
        if (date != null) {
            printPanel.setCBValues(date);
        }
        printDialog.setPrintPanel(printPanel);
        printDialog.setVisible(true);
    }

    /**
     * Shared end of all closing paths: it first closes the active plugin on the client, then
     * disposes this dialog.
     */
    protected void exit()
    {
        evaClient.closeActivePlugin();
        dispose();
    }

    /**
     * Loads the selected record and derives the lock and button states from its completeness. The
     * event type is not checked, so the body runs for every item event while a selection exists.
     */
    @Override
    public void itemStateChanged(ItemEvent e)
    {
        if (dokumentationBox.getSelectedItem() != null) {
            try {
                String date = (String)dokumentationBox.getSelectedItem();
                // If the entry does not parse, nothing is loaded, but the lock and button states
                // below are still recomputed from the form as it stands.
                mpssIndexDate = selectedmpssSDF.parse(date);
                mpssMainPanel.loadDokumentation(date);
                dateBox.setDate(mpssIndexDate);
            } catch (ParseException ex) {
                Logger.getLogger(MpssIndexDialog.class.getName()).log(Level.SEVERE,
                                                                      "Daten nicht vorhanden zum übernehmen",
                                                                      ex);
            }
            // Complete records open locked with only printing enabled; incomplete ones open
            // unlocked with save and delete enabled and printing disabled.
            isLocked = mpssMainPanel.isCompleted();
            toggleLocUnlocAction.toggle();
            mpssMainPanel.lockComboBox(isLocked);
            deleteButton.setEnabled(!mpssMainPanel.isCompleted());
            printButton.setEnabled(mpssMainPanel.isCompleted());
            saveButton.setEnabled(!mpssMainPanel.isCompleted());
        }
    }

    /**
     * Builds the lock toggle button inside a fresh eastPanel. It must run before init, which adds
     * eastPanel to the top bar.
     */
    protected void toogleAction()
    {
        eastPanel = new JPanel(new BorderLayout());
        eastPanel.setBackground(Color.WHITE);
        toggleLocUnlocAction = new ToggleLocUnlocAction(this);
        toggleLocUnlocButton = new JButton(toggleLocUnlocAction);
        eastPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        eastPanel.add(toggleLocUnlocButton, BorderLayout.EAST);

    }

    /**
     * Action behind the lock button; it reads isLocked and flips it through tooglestatus.
     */
    protected final class ToggleLocUnlocAction extends AbstractAction
    {

        /**
         * The argument is not kept, because as an inner class the action uses the enclosing dialog
         * directly. The icon fields below are initialized before this body runs, so toggle can
         * already use them.
         */
        public ToggleLocUnlocAction(MpssIndexDialog mpss)
        {
            toggle();
        }

        /**
         * Refreshes the icon and tooltip from isLocked; call it after every change to isLocked.
         * When locked it shows the locked icon with "Entsperrt das Formular", and when unlocked
         * the open icon with "Sperrt das Formular".
         */
        public void toggle()
        {
            putValue(Action.SMALL_ICON, isLocked ? lockedIcon : unlockedIcon);
            // The key string equals Action.LARGE_ICON_KEY, so buttons that prefer the large icon
            // show the same image.
            putValue("SwingLargeIconKey",
                     isLocked ? lockedIcon : unlockedIcon);
            putValue(Action.SHORT_DESCRIPTION,
                     (isLocked ? "Entsperrt" : "Sperrt") + " das Formular");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The state is flipped first and the icon refreshed after, so the icon shows the new
            // state.
            tooglestatus();
            toggle();
        }

        private final Icon lockedIcon = Icons.getSmallImageIcon("status",
                                                                "object-locked");
        private final Icon unlockedIcon = Icons.getSmallImageIcon(
                "status",
                "object-unlocked");
    }

    /**
     * Manual lock switch: unlocking enables save and delete even for a completed record, and
     * locking disables them; the print button is left unchanged.
     */
    protected void tooglestatus()
    {
        isLocked = !isLocked;
        deleteButton.setEnabled(!isLocked);
        saveButton.setEnabled(!isLocked);
        mpssMainPanel.lockComboBox(isLocked);
    }

}
