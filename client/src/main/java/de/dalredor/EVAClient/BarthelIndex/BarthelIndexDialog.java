/*
 * Modal Swing dialog for entering, viewing, saving, printing and deleting one patient's
 * Barthel-Index assessment, held in the server-side BARTHEL global under the patient ID. The
 * constructor builds the widgets, then the lock toggle, then the layout, in that order. During
 * layout, getDatum decides whether the entry is new. The constructor then loads stored answers
 * into the shared CheckBoxesPanel through readGlobals and auslesen, and locks the form when the
 * assessment is complete. actionPerformed routes each button and combo box to its handler. Save,
 * cancel and delete finish in exit, which stores the dialog size and closes the active plugin;
 * isLocked is shared by the constructor, the lock toggle and the save path.
 */
package de.dalredor.EVAClient.BarthelIndex;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.combobox.DefaultDateModel;
import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.combobox.ListExComboBoxSearchable;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.grid.ListComboBoxShrinkSearchableSupport;
import com.wildcrest.j2printerworks.J2Printer14;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public final class BarthelIndexDialog extends JDialog implements ActionListener {

  JPanel                              mainPanel  = new JPanel();
  private final Logger                logger;
  protected JPanel                    topPanel   = new JPanel();
  protected JPanel                    resultPanel = new JPanel();
  private JPanel                      buttonPanel = new JPanel();
  private JPanel                      bottomPanel = new JPanel();
  protected JPanel                    centerpanel = new JPanel();
  protected JPanel                    labelPanel  = new JPanel();
  private JPanel                      eastpanel   = new JPanel();
  protected JPanel                    westpanel   = new JPanel();
  private JScrollPane                 scroll      = new JScrollPane();
  /**
   * Owner of the delete operation; loeschen calls its loeschenGlobal with the constructor date.
   */
  private final BarthelIndex          barthelIndex;
  JLabel label44;
  private JLabel label45;
  protected JLabel label46;
  /**
   * Set by getDatum: true when the first entry of the list's dates is the current date followed by
   * " (Neu)". It controls whether the copy-from combo box is shown.
   */
  protected boolean                   isNew;
  protected boolean                   noNew;
  private JButton                     saveButton;
  private JButton                     cancelButton;
  protected JButton                   druckenButton;
  private JButton deleteButton;
  private final EVAPatient            patient;
  private final EVAClientInterface    evaClient;
  private WindowAdapter               windowListener;
  private ToggleLocUnlocViewAction    toggleLocUnlocViewAction;
  private final BarthelIndexList      barthelIndexList;

  DateExComboBox datumComboBox;
  protected ListExComboBox            auswahlComboBox     = new ListExComboBox();
  private JButton createToggleLocUnlocViewButton;
  /**
   * True means the checkboxes and the delete button are disabled. Save skips abbrechnung while it
   * is true.
   */
  boolean isLocked = false;
  /**
   * Date whose stored answers are loaded into the checkboxes. It starts as the constructor date
   * and is replaced when auswahl copies an older assessment.
   */
  Date barthelIndexListDate;
  private final SimpleDateFormat selectedSD;

  private final SimpleDateFormat sdf;

  private final CheckBoxesPanel cbPanel;
  private LinkedList<String> SelectedItem;
  final SimpleDateFormat selectedbarthelSDF;
  private PrintDialog printDialog;
  private final J2Printer14           printer;
  private final boolean               steuerung = false;
  /**
   * Fixed date given to the constructor; delete and billing always use this value, never the combo
   * box date.
   */
  private final Date date;
  public BarthelIndexDialog(BarthelIndex barthelindex, 
          BarthelIndexList barthelIndexList, EVAClientInterface evaClient, EVAPatient patient, final Date date, Logger logger)
          throws PatientNotExistentException, RemoteException, MumpsExecuteException, ParseException {
    this.barthelIndex = barthelindex;
    this.logger = logger;
    sdf = new SimpleDateFormat("yyyyMMdd");
    this.selectedSD = new SimpleDateFormat("dd.MM.yyyy");
    this.selectedbarthelSDF = new SimpleDateFormat("dd.MM.yyyy");
    this.barthelIndexList = barthelIndexList;
    this.cbPanel = new CheckBoxesPanel(this, evaClient, barthelIndexList);
    this.evaClient = evaClient;
    this.patient = patient;
    printer = evaClient.getJ2Printer14();
    this.date = date;
    this.barthelIndexListDate = date;

    // The order matters: toogleAction must build eastpanel before baueKomponenten places it into
    // topPanel, and baueKomponenten runs getDatum, which sets isNew before it is read below.
    initComponents();

    toogleAction();
    baueKomponenten();

    // Provisional lock state, used only while readGlobals runs; it is overwritten two lines later.
    isLocked = !isNew;
    readGlobals(barthelIndexListDate);

    // After loading, a complete assessment opens locked and printable, and an incomplete one opens
    // editable with delete allowed. This overrides the delete state set in baueKomponenten, and
    // toggle() refreshes the lock button's icon to match.
    isLocked = cbPanel.isOk();
    cbPanel.enablecheckBoxes(!cbPanel.isOk());
    deleteButton.setEnabled(!cbPanel.isOk());
    toggleLocUnlocViewAction.toggle();
    druckenButton.setEnabled(cbPanel.isOk());
  }

  private void initComponents() throws ParseException {
    new Color(245, 245, 245);
    mainPanel = new JPanel(new BorderLayout());
    this.label44 = new JLabel("Datum");
    Font font43 = label44.getFont();
    font43 = font43.deriveFont(Font.BOLD, font43.getSize() + 2);
    label44.setFont(font43);
    label44.setForeground(Color.BLUE.darker());
    label44.setDisplayedMnemonic(KeyEvent.VK_T);
    this.label45 = new JLabel("Daten übernehmen");
    Font font44 = label45.getFont();
    font44 = font44.deriveFont(Font.BOLD, font44.getSize() + 2);
    label45.setFont(font44);
    label45.setForeground(Color.BLUE.darker());
    label45.setDisplayedMnemonic(KeyEvent.VK_N);
    this.label46 = new JLabel(" ");
    Font font45 = label46.getFont();
    font45 = font45.deriveFont(Font.BOLD, font45.getSize());
    label46.setFont(font45);
    // The list's selected entry must parse with its selectedSDF, otherwise a ParseException
    // escapes the constructor. The same text is shown as the header label.
    String selectedItem = barthelIndexList.hlist.getSelectedValue();
    this.barthelIndexList.selectedDate = barthelIndexList.selectedSDF.parse(selectedItem);
    label46.setText(selectedItem + " ");

    this.saveButton = new JButton("Speichern", Icons.getImageIcon("16", "actions", "document-save"));
    saveButton.setMnemonic(KeyEvent.VK_S);
    saveButton.addActionListener(this);
    saveButton.setToolTipText("F9");

    this.druckenButton = new JButton("Drucken", Icons.getImageIcon("16", "devices", "printer"));
    druckenButton.setMnemonic(KeyEvent.VK_D);
    druckenButton.setToolTipText("Tastaturkombination: Strg+P");
    druckenButton.addActionListener(this);

    this.deleteButton = new JButton("Löschen", Icons.getImageIcon("16", "actions", "edit-delete"));
    deleteButton.setMnemonic(KeyEvent.VK_L);
    deleteButton.addActionListener(this);

    this.cancelButton = new JButton("Abbrechen", Icons.getImageIcon("16", "actions", "dialog-cancel"));
    cancelButton.setMnemonic(KeyEvent.VK_A);
    cancelButton.addActionListener(this);
    cancelButton.setToolTipText("ESC");
    // Each shortcut goes through doClick, so it follows the same actionPerformed path as the
    // mouse, and a disabled button ignores its shortcut as well. F9 and Enter both save, F5
    // deletes, Ctrl+P prints and Escape cancels.
    String keypressed = "F9";
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), keypressed);
    rootPane.getActionMap().put(keypressed, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        saveButton.doClick();
      }
    });
    String keypress = "F5";
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), keypress);
    rootPane.getActionMap().put(keypress, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        deleteButton.doClick();
      }
    });
    String keydrucken = "STRG+P";
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_DOWN_MASK), keydrucken);
    rootPane.getActionMap().put(keydrucken, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        druckenButton.doClick();
      }
    });
    final String enterPushed = "EnterPushed";
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
    rootPane.getActionMap().put(enterPushed, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        saveButton.doClick();
      }
    });

    final String escapePushed = "Escape";
    this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
    // Escape is bound in both the focused-window and focused maps of the root pane, so it reaches
    // cancel whichever condition applies.
    this.getRootPane().getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
    this.getRootPane().getActionMap().put(escapePushed, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        cancelButton.doClick();
      }
    });
  }


  /**
   * Builds the date picker, the copy-from selector, the scrollable checkbox area and the button
   * row, then sizes the modal dialog from the packed size and the stored preference.
   */
  private void baueKomponenten() throws PatientNotExistentException, RemoteException, MumpsExecuteException, ParseException {
    DefaultDateModel model = new DefaultDateModel();
    final Calendar calendar = Calendar.getInstance();
    // Selectable range runs from the first day of 1980 up to now. The same Calendar object is
    // reused and then reset to today at 12:00:00.000 for the combo box's own calendar.
    model.setMaxDate(calendar);
    calendar.set(Calendar.YEAR, 1980);
    calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMinimum(Calendar.DAY_OF_YEAR));
    model.setMinDate(calendar);
    calendar.setTime(new Date());
    calendar.set(Calendar.HOUR_OF_DAY, 12);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    datumComboBox = new DateExComboBox(model) {
      @Override
      public PopupPanel createPopupComponent() {
        DateChooserPanel dcp = new DateChooserPanel(getDateModel(), false, true, false, getLocale());
        dcp.setTimeDisplayed(false);
        dcp.setShowNoneButton(false);
        dcp.setShowOKButton(true);
        dcp.setShowTodayButton(true);
        dcp.setBackground(Color.WHITE);
        dcp.getTitlePanel().setBackground(new Color(210, 230, 255));
        return dcp;
      }
    };
    datumComboBox.setCalendar(calendar);
    datumComboBox.setFormat(new SimpleDateFormat("EEE dd.MM.yyyy"));
    // The shown date is the list date, not the noon calendar set just above.
    datumComboBox.setDate(barthelIndexListDate);
    datumComboBox.setFocusLostBehavior(3);
    datumComboBox.setPopupCancelBehavior(3);
    datumComboBox.setEditable(true);
    datumComboBox.setInvalidValueAllowed(false);
    datumComboBox.setPrototypeDisplayValue("01.01.0000");
    datumComboBox.addActionListener(this);
    datumComboBox.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
    label44.setLabelFor(datumComboBox);
    this.topPanel = new JPanel(new BorderLayout());
    this.westpanel = new JPanel(new MigLayout());
    westpanel.add(label44,"gapleft 10");
    westpanel.add(datumComboBox,"gapleft 10");

    this.centerpanel = new JPanel(new MigLayout());
    // Must run before the isNew checks below, because getDatum sets isNew.
    List<String> dates = getDatum();
    String data[] = new String[dates.size()];
    int i = 0;
    for (String date : dates) {
      data[i] = date;
      i++;
    }
    auswahlComboBox = new ListExComboBox(data);
    @SuppressWarnings("unused")
    final ListComboBoxShrinkSearchableSupport support = new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(auswahlComboBox));
    auswahlComboBox.setRenderer(new CommonComboBoxRenderer());
    auswahlComboBox.setBackground(new Color(210, 230, 255));
    auswahlComboBox.addActionListener(this);
    label45.setLabelFor(auswahlComboBox);

    // Copying answers from an earlier assessment is offered only for a new entry.
    if (isNew) {
      centerpanel.add(label45, "align center");
      centerpanel.add(auswahlComboBox, "gapleft 10");
    }
    this.bottomPanel = new JPanel(new BorderLayout());
    this.resultPanel = new JPanel(new MigLayout());
    resultPanel.add(cbPanel.label12, "push  ");
    resultPanel.add(cbPanel.label13, " wrap");
    
    resultPanel.add(new JSeparator(),"span, growx, wrap");
    this.buttonPanel = new JPanel();
    buttonPanel.add(druckenButton);
    buttonPanel.add(saveButton);
    buttonPanel.add(cancelButton);

    buttonPanel.add(deleteButton);

    if (isNew) {
      deleteButton.setEnabled(true);
    } else {
      deleteButton.setEnabled(false);
    }
    scroll = new JScrollPane(cbPanel.getCheckBoxPanel());
    scroll.getVerticalScrollBar().setUnitIncrement(16);
    
    topPanel.add(westpanel, "West");
    topPanel.add(centerpanel, "Center");
    topPanel.add(eastpanel, "East");
    bottomPanel.add(resultPanel, "First");
    bottomPanel.add(buttonPanel, "Last");
    mainPanel.add(topPanel, "First");
    mainPanel.add(scroll, "Center");
    mainPanel.add(bottomPanel, "Last");
    // Closing via the window frame is routed to cancelButton by windowClosing below, so the user
    // is always asked for confirmation.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    add(mainPanel);

        int koriBarthelWidth = 5;
      if (System.getProperty("os.name").toLowerCase().contains("linux")) {
          koriBarthelWidth = 20;
      }

    windowListener = new WindowAdapter() {

      @Override
      public void windowClosing(WindowEvent e) {
        cancelButton.doClick();
      }

      @Override
      public void windowOpened(WindowEvent e) {
        Point location = getLocation();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if (location.y + getHeight() > screenSize.height - buttonPanel.getHeight()) {
          location.y -= location.y + getHeight() - screenSize.height + buttonPanel.getHeight();
          setLocation(location);
        }
      }
    };
    if (evaClient.getIconImages() != null) {
      this.setIconImages(evaClient.getIconImages());
    }
    this.addWindowListener(windowListener);
    this.setModal(true);
    this.pack();

    // The size limit is 120% of the packed size; a stored "W;H" preference overrides the packed
    // size but is clamped to that limit. For example, packed 800x600 gives a maximum of 960x720,
    // and a stored "1200;500" yields 960x500 with a minimum of 480x250.
    int width = this.getWidth();
    int height = this.getHeight();
    int maxWidth = (int) (width * 1.2);
    int maxHeight = (int) (height * 1.2);

    String dialogSize = BarthelIndex.preferences.get("dialog_size", "");
    if (dialogSize.matches("\\d+;\\d+")) {
      String[] splitted = dialogSize.split(";");
      width = Integer.parseInt(splitted[0]);
      height = Integer.parseInt(splitted[1]);
    }

    this.setPreferredSize(new Dimension(Math.min(width, maxWidth), Math.min(height, maxHeight)));
    this.setSize(new Dimension(Math.min(width, maxWidth),Math.min (height , maxHeight)));
    this.setMinimumSize(new Dimension(this.getWidth()/2, this.getHeight()/2));
    this.setMaximumSize(new Dimension(maxWidth, maxHeight));
    mainPanel.requestFocusInWindow();
  }

  /**
   * Returns the dates of all stored assessments for the patient, formatted dd.MM.yyyy, in the
   * reverse of the global's key order. A read failure is logged and leaves the list empty. As a
   * side effect it sets isNew, and for an existing entry it runs cbPanel.pruefecheckboxes().
   */
  public LinkedList<String> getDatum() throws RemoteException, MumpsExecuteException {
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
    LinkedList<String> dates = new LinkedList<String>();
    try {
      Globals glob = evaClient.getEVAConnector().getGlobals(
              evaClient.getUCI(),
              "BARTHEL",
              1,
              new String[] { String.valueOf(patient.getPatientID()) });

      glob.getGlobalMap().getGlobalMap().descendingMap().entrySet().forEach(entrySet -> {
        // Keys at level 1 are horolog values that MumpsHelper converts to calendars.
        dates.add(sdf.format(MumpsHelper.getCalendarFromHorolog(entrySet.getKey()).getTime()));
      });
    } catch (RemoteException | MumpsExecuteException ex) {
      logger.log(java.util.logging.Level.SEVERE, "", ex);
    }
    LinkedList<String> barthelIndexListDates = barthelIndexList.getDates();
    if (barthelIndexListDates.getFirst().equals(selectedSD.format(barthelIndexListDate) + " (Neu)")) {
      isNew = true;
    } else if (!barthelIndexListDates.getFirst().equals(selectedSD.format(barthelIndexListDate) + " (Neu)")) {
      isNew = false;
      cbPanel.pruefecheckboxes();
    }
    return dates;
  }

  /**
   * Writes the assessment under the day part of the selected date's horolog. The node itself holds
   * the total, and each group subnode holds the zero-based index of its first ticked checkbox, or
   * -1 when none is ticked.
   */
  public void setGlobals() throws RemoteException, MumpsExecuteException, PatientNotExistentException {

    Calendar cal = (Calendar) datumComboBox.getSelectedItem();
    // Only the day number before the comma is kept, so saving twice on the same day overwrites the
    // same node.
    String h = MumpsHelper.getHorolog(cal).split(",")[0];

    Globals barthel = new Globals("BARTHEL", new String[] { String.valueOf(patient.getPatientID()) });

    barthel.addGlobal(new String[] { h }).setValue("" + cbPanel.total);

    for (Integer group : cbPanel.check.keySet()) {
      boolean selectedInGroup = false;
      int i = 0;
      List<JCheckBox> cblist = cbPanel.check.get(group);
      // For example, if the third box of group 4 is ticked, then [h,"4"] is set to "2"; any later
      // ticked box in the group is ignored because of the break.
      for (JCheckBox checkBox : cblist) {
        if (checkBox.isSelected()) {
          barthel.addGlobal(new String[] { h, group.toString() }).setValue("" + i);
          i++;
          selectedInGroup = true;
          break;
        }
        i++;
      }
      if (!selectedInGroup) {
        barthel.addGlobal(new String[] { h, group.toString() }).setValue("-1");
      }
    }
    evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), barthel);
    // Only a complete assessment triggers the server-side BARTHEL routine with the patient, the
    // day and the escaped documentation code. The same command stores the random ID in ^XKO, and
    // the terminal code "X" is sent afterwards.
    if (cbPanel.isOk()) {
      String anweisung = "D ABLAGE^BARTHEL(\"" + patient.getPatientID() + "\",\"" + h + "\",\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel())
              + "\") S ^XKO(\"K\",\"" + evaClient.getEIO() + "\",\"XKOPF_" + evaClient.getEvaRandomID() + "\")=\"" + evaClient.getEvaRandomID() + "\"";
      evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), anweisung);
      evaClient.sendEVATerminalCode("X");
    }
  }

  /**
   * Ticks checkboxes from stored data for the given date; it never clears boxes, so earlier
   * selections stay ticked. Errors are logged and rethrown to the caller.
   */
  public void readGlobals(Date localDate) throws RemoteException, MumpsExecuteException {
    String h = MumpsHelper.getHorolog(localDate);
    try {
      Globals globals = evaClient.getEVAConnector().getGlobals(
              evaClient.getUCI(),
              "BARTHEL",
              3,
              new String[] { String.valueOf(patient.getPatientID()) });

      for (Map.Entry<String, GlobalMap> outerEntrySet : globals.getGlobalMap().getGlobalMap().entrySet()) {
        // An outer node is applied only when it has a value and its key occurs inside the date's
        // horolog string. The horolog here is the full string, not just the day part.
        if (outerEntrySet.getValue().getValue() != null && h.contains(outerEntrySet.getKey())) {
          for (Map.Entry<String, GlobalMap> innerEntrySet : outerEntrySet.getValue().getGlobalMap().entrySet()) {
            if (innerEntrySet.getValue().getValue() != null) {
              String groupId = innerEntrySet.getKey();
              String checkBoxId = innerEntrySet.getValue().getValue().getValue();
              auslesen(groupId, checkBoxId);
            }
          }
        }
      }
    } catch (RemoteException | MumpsExecuteException ex) {
      logger.log(java.util.logging.Level.WARNING, "", ex);
      throw ex;
    }
  }


  /**
   * Ticks the checkbox at the stored zero-based index within its group. Only groups 1 to 10 that
   * exist in the panel are used, and -1 means no answer. For example, group "3" with value "2"
   * ticks the third box of group 3. Non-numeric ids are ignored.
   */
  private void auslesen(String groupId, String checkBoxId) {
    try {
      int iGroupId = Integer.parseInt(groupId);
      int iCheckBoxId = Integer.parseInt(checkBoxId);
      for (int i = 1; i < 11; i++) {
        if (i == iGroupId) {
          if (cbPanel.check.containsKey(i) && iCheckBoxId != -1) {
            cbPanel.check.get(i).get(iCheckBoxId).setSelected(true);
          }
        }
      }
    } catch (NumberFormatException e) {
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object cd = datumComboBox.getSelectedItem();
    if (e.getSource().equals(datumComboBox) && cd != null) {
      String datum = "";
      if (cd instanceof Calendar) {
        new SimpleDateFormat("dd.MM.yy");
        Calendar cal = (Calendar) datumComboBox.getSelectedItem();
        cal.getTime().getTime();
        datum = barthelIndexList.hlist.getSelectedValue();

        try {
          if (datum != null) {
            this.barthelIndexList.selectedDate = this.barthelIndexList.selectedSDF.parse(datum);
          }
        } catch (ParseException ex) {
          logger.log(java.util.logging.Level.WARNING, "", ex);
        }
      } else {
        datum = cd.toString();
      }
    } else if (e.getSource().equals(saveButton)) {

      // For an incomplete form the user chooses: "0" stays in the dialog, "1" closes without
      // saving, and any other answer continues to save the partial data.
      if (!cbPanel.isOk()) {
        String answer = JnaDialog.getInstance(evaClient).showDialog(
                this,
                null,
                "Barthel-Index",
                null,
                "<html>Die Daten sind <b>unvollständig</b>.<br>Möchten Sie den Barthel-Index für<br>eine spätere Bearbeitung speichern?<br></html>",
                "2",
                true,
                null);
        if (answer.equals("0")) {
          return;
        } else if (answer.equals("1")) {
          exit();
          return;
        }
      }
      try {
        // The dialog closes after a successful save; a failure is reported and the dialog stays open.
        setGlobals();

        // Billing via abbrechnung runs only for a complete assessment while the form is unlocked,
        // meaning it was incomplete when opened or the user unlocked it.
        if (cbPanel.isOk() && !isLocked) {
          abbrechnung();
        }
      } catch (RemoteException | MumpsExecuteException | PatientNotExistentException ex) {
        logger.log(java.util.logging.Level.WARNING, "", ex);
        JOptionPane.showMessageDialog(this, "Der Barthel-Index konnte nicht gespeichert werden.", "Barthel-Index", JOptionPane.ERROR_MESSAGE);
        return;
      }
      exit();
    } else if (e.getSource().equals(cancelButton)) {
      cancel();
    } else if (e.getSource().equals(auswahlComboBox)) {
      auswahl();
    } else if (e.getSource().equals(druckenButton)) {
      drucken();
    } else if (e.getSource().equals(deleteButton)) {
      loeschen(date);
    }
  }

  /**
   * Closes the dialog only when the confirmation returns "2"; any other answer keeps it open and
   * unchanged.
   */
  protected void cancel() {
    String answer = JnaDialog.getInstance(evaClient).showDialog(
            this,
            null,
            "Barthel-Index",
            null,
            "Möchten Sie den Vorgang abbrechen?",
            "2",
            false,
            null);
    switch (answer) {
    case "2":
      exit();
      break;
    default:
      break;
    }
  }

  /**
   * Copies answers from the assessment chosen in auswahlComboBox by parsing its dd.MM.yyyy text
   * and reading that date's stored groups into the checkboxes. A read or parse error is only
   * logged.
   */
  private void auswahl() {
    String selectedItem = (String) this.auswahlComboBox.getSelectedItem();

    if (selectedItem == null) {
      barthelIndexListDate = new Date();

    } else {
      try {
        barthelIndexListDate = this.selectedbarthelSDF.parse(selectedItem);
        readGlobals(barthelIndexListDate);
      } catch (ParseException | RemoteException | MumpsExecuteException ex) {
        logger.log(java.util.logging.Level.SEVERE, "Zu übernehmende Daten nicht vorhanden", ex);
      }
      setVisible(true);
    }
  }

  /**
   * The PrintDialog is created once and reused, while each print builds a new PrintPanel from the
   * current checkbox values. If building the panel fails, the dialog still opens with whatever
   * panel it held before.
   */
  private void drucken() {
    if (printDialog == null) {
      printDialog = new PrintDialog(evaClient, patient, printer, cbPanel, this);
    }

    try {
      PrintPanel printPanel = new PrintPanel(evaClient, patient, cbPanel, this);
      printPanel.setCBValues(cbPanel.getCBValues());
      printDialog.setPrintPanel(printPanel);
    } catch (RemoteException | MumpsExecuteException ex) {
      logger.log(java.util.logging.Level.WARNING, null, ex);
    }
    printDialog.setVisible(true);
  }

  /**
   * Deletes the stored data only after the confirmation returns "2" and the list still has a
   * selected entry. On success the dialog closes; on failure the error is logged and the dialog
   * stays open.
   */
  private void loeschen(Date date) {
    
    
    if("2".equals(JnaDialog.getInstance(evaClient).showDialog(this,
            null,
            "Barthel-Index", 
            null,
            "<html>Möchten Sie die Daten <b>unwiderruflich</b> löschen?</html>",
            "",
            false,
            null))) {
      String selectedItem = this.barthelIndexList.hlist.getSelectedValue();

      if (selectedItem != null) {
        try {
          barthelIndex.loeschenGlobal(date);
          exit();
        } catch (MumpsExecuteException | RemoteException ex) {
          logger.log(java.util.logging.Level.SEVERE, "Löschen fehlgeschlagen", ex);
        }
      }
    }
  }

  /**
   * Reads the BARTHEL QC parameter from ^PRM. When it is non-empty, the terminal runs "QC "
   * followed by the constructor date in dd.MM.yy- form and the parameter text appended directly.
   * An empty parameter skips billing.
   */
  public void abbrechnung() {
    try {
      String anweisung = "w $G(^PRM(\"BARTHEL\",\"QC\"))";
      String ans = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), anweisung);
      if (!ans.isEmpty()) {
        LinkedList<String> befehle = new LinkedList<>();
        SimpleDateFormat simple = new SimpleDateFormat("dd.MM.yy-");
        String datum = simple.format(date);
        befehle.add("QC " + datum + ans);
        evaClient.executeInTerminal(evaClient.getUCI(), true, befehle.toArray(new String[befehle.size()]));
      }
    } catch (RemoteException | MumpsExecuteException ex) {
      logger.log(java.util.logging.Level.WARNING, "Barthelindex: Abrechnung QC fehlgeschlagen", ex);
    }
  }

  /**
   * The window listener is removed first so no confirmation appears again. The size is stored as
   * "W;H", which baueKomponenten reads back when the dialog next opens.
   */
  protected void exit() {
    this.removeWindowListener(windowListener);
    BarthelIndex.preferences.put("dialog_size", this.getWidth() + ";" + this.getHeight());
    evaClient.closeActivePlugin();
  }

  /**
   * Puts the lock button on the right of the top row; its action reads isLocked from the enclosing
   * dialog.
   */
  protected void toogleAction() {
    eastpanel = new JPanel(new BorderLayout());
    toggleLocUnlocViewAction = new ToggleLocUnlocViewAction(this);
    createToggleLocUnlocViewButton = new JButton(toggleLocUnlocViewAction);
    eastpanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    eastpanel.add(createToggleLocUnlocViewButton, BorderLayout.EAST);
  }

  /**
   * Lock button action: a click flips isLocked through tooglestatus, then toggle() redraws the
   * icon and tooltip. The constructor also calls toggle(), which works because the icon fields are
   * initialized before the constructor body runs.
   */
  protected final class ToggleLocUnlocViewAction extends AbstractAction {
    private final BarthelIndexDialog bid;

    public ToggleLocUnlocViewAction(BarthelIndexDialog bid) {
      super();
      this.bid = bid;
      toggle();
    }

    public void toggle() {
      putValue(Action.SMALL_ICON, (BarthelIndexDialog.this.isLocked ? lockedIcon : unlockedIcon));
      putValue(Action.LARGE_ICON_KEY, (BarthelIndexDialog.this.isLocked ? lockedIcon : unlockedIcon));
      // The tooltip names what a click will do: a locked form offers to unlock it ("Entsperrt").
      String description = (BarthelIndexDialog.this.isLocked ? "Entsperrt" : "Sperrt") + " das Formular";
      putValue(Action.SHORT_DESCRIPTION, description);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      tooglestatus();
      toggle();
    }

    private final Icon lockedIcon = Icons.getSmallImageIcon("status", "object-locked");
    private final Icon unlockedIcon = Icons.getSmallImageIcon("status", "object-unlocked");
  }

  /**
   * Unlocking enables the checkboxes and the delete button, and locking disables them. The print
   * button's state is left unchanged.
   */
  protected void tooglestatus() {
    isLocked = !isLocked;
    cbPanel.enablecheckBoxes(!isLocked);
    deleteButton.setEnabled(!isLocked);

  }
}
