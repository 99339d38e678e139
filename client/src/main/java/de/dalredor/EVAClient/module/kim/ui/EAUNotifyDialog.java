/*
 * A modal dialog for viewing and changing which workplaces receive three kinds of notification:
 * eAU, INBX and QUITT. Each setting is kept on the server under PRM, KVCONNECT, NOTIFY and the
 * type. showComponents loads doctor entries, account usernames, workplaces and the three settings
 * lists, then builds one tab per type, each backed by an EioListTableModel. The New, Edit and
 * Delete actions follow the selected tab's type. New and Edit open a NotificationEditor whose save
 * runs updateEioList^KIMUTIL, while Delete runs killEioList^KIMUTIL, and both then re-read that
 * type's list and swap in a fresh table model. The constructor must run first, and showComponents
 * must fill the shared lists and tables before any action fires.
 */
package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.PartialSide;

import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Arzteintrag;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

/**
 * Holds the lists read from the server together with the tables and actions built from them, so
 * the inner actions and the editor can read and replace them directly.
 */
public class EAUNotifyDialog extends JDialog
{

  /**
   * Font size factor from the client, used to scale row heights and input sizes; for example a
   * factor of 1.25 turns a row height of 30 into 37, because 37.5 is truncated by the int cast.
   */
  private float skalierung;
  private NewNotificationAction newNotificationAction;
  private EditNotificationAction editNotificationAction;
  private DeleteNotificationAction deleteNotificationAction;
  private JButton newNotificationButton, editNotificationButton, deleteNotificationButton;
  /**
   * Keyed by akz and filled without the validity-date check and without qualification-"1" entries;
   * it only supplies the items of the LANR combo boxes in the eAU editors.
   */
  private Map<String, Arzteintrag> akzMap;
  /**
   * Usernames of the configured accounts, offered in the INBX combo; after a read failure it holds
   * one "ERROR&&" entry, which then shows up as a combo item.
   */
  private List<String> listKimAddresses;
  /**
   * Each row is a two-element array of key and comma-joined workplace ids; the first row is always
   * the general setting, and a failed read appends an "ERROR" row.
   */
  private List<String[]> listAuEioLists, listInbxEioLists, listQuittEioLists;
  /**
   * Each entry owns one checkbox that every NotificationEditor reuses, so an editor has to reset
   * all of their selected states before showing them.
   */
  private List<WorkplaceEntry> listWorkplaces;
  private String[] columnHeadersAu, columnHeadersInbx, columnHeadersQuitt;
  private JXTable tableAuEioLists, tableInbxEioLists, tableQuittEioLists;
  /**
   * These models are replaced after every save or delete instead of being updated in place, and
   * the fields are reassigned so that Edit and Delete read from the current model.
   */
  private EioListTableModel auEioListTableModel, inbxEioListTableModel, quittEioListTableModel;

  /**
   * Only sets up a modal window over the main frame; nothing is loaded or laid out until
   * showComponents is called.
   */
  public EAUNotifyDialog()
  {
    super(KIM.evaClient.getMainFrame(), true);
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    skalierung = KIM.evaClient.getFontSizeFactor();
    setTitle(KIM.uci + " - Benachrichtigungen");
  }

  /**
   * Builds a map from akz to doctor entry out of the AZ node under PRM. Entries are dropped when
   * the key is empty, when the LANR is empty, when the qualification is "1" and includeAssistants
   * is false, or when checkExpiration is set and today falls outside the validity range. On a
   * remote or server error the error is logged and whatever was collected so far is returned,
   * which may be an empty map.
   */
  public static Map<String, Arzteintrag> createAkzMap(final String uci, final EVAConnector connector, final Logger logger, final boolean checkExpiration, final boolean includeAssistants)
  {
    Map<String, Arzteintrag> mapReturn = new HashMap<String, Arzteintrag>();
    Globals akzGlobals;
    String akz, name, qualifikation, lanr, gueltigAb, gueltigBis;
    GlobalMap mapAkz, testVorhanden;
    int index = 0;
    Calendar calendarNow;
    try
    {
      akzGlobals = connector.getGlobals(uci, "PRM", 3, new String[]
      {
        "AZ"
      });
      calendarNow = new GregorianCalendar();
      // Each child of the AZ node is one doctor entry, keyed by akz.
      for (Map.Entry<String, GlobalMap> entry : akzGlobals.getGlobalMap().getGlobalMap().entrySet())
      {
        akz = entry.getKey();
        if (akz == null || akz.isEmpty())
        {
          continue;
        }
        mapAkz = akzGlobals.getGlobalMap().get(akz);
        // A node without a value yields an empty name instead of null, and the same holds for
        // every field read below, so the entries built here never carry null strings.
        if (mapAkz.getValue() == null)
        {
          name = "";
        }
        else
        {
          name = mapAkz.getValue().getValue();
        }
        testVorhanden = mapAkz.get("QUALIFIKATION");
        if (testVorhanden == null || testVorhanden.getValue() == null)
        {
          qualifikation = "";
        }
        else
        {
          qualifikation = testVorhanden.getValue().getValue();
        }
        // The qualification has to be read before this test, because entries with qualification
        // "1" are dropped unless includeAssistants is set; showComponents passes false.
        if ("1".equals(qualifikation) && !includeAssistants)
        {
          continue;
        }
        testVorhanden = mapAkz.get("LANR");
        if (testVorhanden == null || testVorhanden.getValue() == null)
        {
          lanr = "";
        }
        else
        {
          lanr = testVorhanden.getValue().getValue();
        }
        // An entry without a LANR cannot be chosen for an eAU setting, which is keyed by LANR, so
        // it is left out.
        if (lanr.isEmpty())
        {
          continue;
        }
        if (checkExpiration)
        {
          // Pruefen, ob Eintrag gueltig ist
          testVorhanden = mapAkz.get("GUELTIGAB");
          if (testVorhanden == null || testVorhanden.getValue() == null)
          {
            gueltigAb = "";
          }
          else
          {
            gueltigAb = testVorhanden.getValue().getValue();
          }
          testVorhanden = mapAkz.get("GUELTIGBIS");
          if (testVorhanden == null || testVorhanden.getValue() == null)
          {
            gueltigBis = "";
          }
          else
          {
            gueltigBis = testVorhanden.getValue().getValue();
          }
          // Dates are expected as day, month and year separated by dots. If either date lacks
          // exactly three numeric parts, the validity check is skipped and the entry is kept.
          String[] gueltigAbSplit = gueltigAb.split("\\.");
          String[] gueltigBisSplit = gueltigBis.split("\\.");
          if (gueltigAbSplit.length == 3 && gueltigBisSplit.length == 3)
          {
            String abTag = gueltigAbSplit[0], abMonat = gueltigAbSplit[1], abJahr = gueltigAbSplit[2], bisTag = gueltigBisSplit[0], bisMonat = gueltigBisSplit[1], bisJahr = gueltigBisSplit[2];
            if (abTag.matches("\\d+") && abMonat.matches("\\d+") && abJahr.matches("\\d+") && bisTag.matches("\\d+") && bisMonat.matches("\\d+") && bisJahr.matches("\\d+"))
            {
              int abTagInt = Integer.parseInt(abTag), abMonatInt = Integer.parseInt(abMonat), abJahrInt = Integer.parseInt(abJahr), bisTagInt = Integer.parseInt(bisTag), bisMonatInt = Integer.parseInt(
                  bisMonat), bisJahrInt = Integer.parseInt(bisJahr);
              // Calendar months are zero-based, so the month is reduced by one; the resulting
              // calendars point to midnight at the start of each day.
              Calendar calendarAb = new GregorianCalendar(abJahrInt, abMonatInt - 1, abTagInt), calendarBis = new GregorianCalendar(bisJahrInt, bisMonatInt - 1, bisTagInt);
              // Moving the end date to midnight of the following day keeps the entry valid through
              // the whole of its last day; a time in the afternoon of that day is still before the
              // shifted end.
              calendarBis.add(Calendar.DAY_OF_MONTH, 1);
              // The entry is dropped when now is at or past the shifted end, or before the
              // midnight that starts the first valid day.
              if (!calendarNow.before(calendarBis) || calendarNow.before(calendarAb))
              {
                continue;
              }
            }
          }
        }
        // The index rises only for kept entries, so kept entries are numbered 1, 2, 3 and so on in
        // iteration order, without gaps.
        index++;
        mapReturn.put(akz, new Arzteintrag(index, name, lanr, "", qualifikation));
      }
    }
    catch (RemoteException | MumpsExecuteException ex)
    {
      logger.log(Level.SEVERE, ex.getMessage(), ex);
    }
    return mapReturn;
  }

  /**
   * Returns the table rows for one notification type: first the general row, labelled with
   * standardText, and then one row per specific LANR or address. An unknown type yields a single
   * "ERROR" row without any server access.
   */
  private List<String[]> readEioLists(final String type)
  {
    List<String[]> listReturn = new ArrayList<String[]>();
    GlobalMap testVorhanden;
    String standardText, eioListIndex, specIndex;
    Globals eioListGlobals;
    String[] eioListEntry;
    // eAU and QUITT both keep their specific settings under EIO_LIST_LANR, while INBX uses
    // EIO_LIST_ADDR; the label chosen here is also what Save and Delete test for to recognise the
    // general row.
    switch (type)
    {
      case "eAU":
        standardText = "alle LANR";
        eioListIndex = "EIO_LIST_LANR";
        break;
      case "INBX":
        standardText = "alle KIM-Adressen";
        eioListIndex = "EIO_LIST_ADDR";
        break;
      case "QUITT":
        standardText = "alle LANR";
        eioListIndex = "EIO_LIST_LANR";
        break;
      default:
        eioListEntry = new String[2];
        eioListEntry[0] = "ERROR";
        eioListEntry[1] = "Benachrichtigungstyp " + type + " nicht erlaubt";
        listReturn.add(eioListEntry);
        return listReturn;
    }
    try
    {
      // Erst die allgemeine Einstellung (alle LANR bzw. alle KIM-Adressen)
      eioListGlobals = KIM.evaConnector.getGlobals(KIM.uci, "PRM", 5, new String[]
      {
        "KVCONNECT", "NOTIFY", type, "EIO_LIST"
      });
      // Column 0 of the general row holds the label text instead of a key, which is why the
      // actions check it with startsWith.
      eioListEntry = new String[2];
      eioListEntry[0] = standardText;
      testVorhanden = eioListGlobals.getGlobalMap();
      StringBuilder sbEioList = new StringBuilder();
      // The node's own value comes first, and then each child value is appended wrapped in commas;
      // for example the value "W1,W2," with one child "W3" gives "W1,W2,,W3,", and the editor's
      // comma-bounded search still finds every id in it.
      if (testVorhanden != null && testVorhanden.getValue() != null)
      {
        sbEioList.append(testVorhanden.getValue().getValue());
        GlobalMap subGlobalMap;
        for (Map.Entry<String, GlobalMap> subentry : testVorhanden.getGlobalMap().entrySet())
        {
          String subEntryKey = subentry.getKey();
          subGlobalMap = testVorhanden.get(subEntryKey);
          if (subGlobalMap != null && subGlobalMap.getValue() != null)
          {
            sbEioList.append(",").append(subGlobalMap.getValue().getValue()).append(",");
          }
        }
      }
      // When the node is missing or has no value, the general row is still added with an empty
      // list, so a successful read always yields at least one row.
      eioListEntry[1] = sbEioList.toString();
      listReturn.add(eioListEntry);

      // Dann für alle spezifischen Werte (LANR bzw. Adresse)
      eioListGlobals = KIM.evaConnector.getGlobals(KIM.uci, "PRM", 5, new String[]
      {
        "KVCONNECT", "NOTIFY", type, eioListIndex
      });
      // Each child of the specific node becomes its own row, keyed by the LANR or address it was
      // stored under.
      for (Map.Entry<String, GlobalMap> entry : eioListGlobals.getGlobalMap().getGlobalMap().entrySet())
      {
        specIndex = entry.getKey();
        eioListEntry = new String[2];
        eioListEntry[0] = specIndex;
        testVorhanden = eioListGlobals.getGlobalMap().get(specIndex);
        sbEioList = new StringBuilder();
        if (testVorhanden != null && testVorhanden.getValue() != null)
        {
          sbEioList.append(testVorhanden.getValue().getValue());
          GlobalMap subGlobalMap;
          for (Map.Entry<String, GlobalMap> subentry : testVorhanden.getGlobalMap().entrySet())
          {
            String subEntryKey = subentry.getKey();
            subGlobalMap = testVorhanden.getGlobalMap().get(subEntryKey);
            if (subGlobalMap != null && subGlobalMap.getValue() != null)
            {
              sbEioList.append(",").append(subGlobalMap.getValue().getValue()).append(",");
            }
          }
        }
        eioListEntry[1] = sbEioList.toString();
        listReturn.add(eioListEntry);
      }
    }
    catch (RemoteException | MumpsExecuteException ex)
    {
      // The "ERROR" row is appended after any rows that were already read, so a failure on the
      // second read leaves the general row in place.
      KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
      eioListEntry = new String[2];
      eioListEntry[0] = "ERROR";
      eioListEntry[1] = ex.getMessage();
      listReturn.add(eioListEntry);
    }
    return listReturn;
  }

  /**
   * Lists the workplaces from the DEVVT node under PRM, one entry per child key with its NAME
   * child as the label, or an empty label when NAME is missing. On failure, one entry with the id
   * "ERROR" is added, and it then appears as a checkbox in the editors.
   */
  private List<WorkplaceEntry> readWorkplaces()
  {
    List<WorkplaceEntry> listReturn = new ArrayList<WorkplaceEntry>();
    GlobalMap gmWorkplaces, testVorhanden;
    String workplaceId, name;
    Globals workplaceGlobals;
    try
    {
      workplaceGlobals = KIM.evaConnector.getGlobals(KIM.uci, "PRM", 3, new String[]
      {
        "DEVVT"
      });
      for (Map.Entry<String, GlobalMap> entry : workplaceGlobals.getGlobalMap().getGlobalMap().entrySet())
      {
        workplaceId = entry.getKey();
        gmWorkplaces = workplaceGlobals.getGlobalMap().get(workplaceId);
        testVorhanden = gmWorkplaces.get("NAME");
        if (testVorhanden == null || testVorhanden.getValue() == null)
        {
          name = "";
        }
        else
        {
          name = testVorhanden.getValue().getValue();
        }
        listReturn.add(new WorkplaceEntry(workplaceId, name));
      }
    }
    catch (RemoteException | MumpsExecuteException ex)
    {
      KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
      listReturn.add(new WorkplaceEntry("ERROR", ex.getMessage()));
    }
    return listReturn;
  }

  /**
   * Collects the username of each child under TI, KIM and account; accounts without a username are
   * skipped, and on failure a single "ERROR&&" string carrying the message is returned.
   */
  private List<String> readKimAddresses()
  {
    List<String> list = new ArrayList<String>();
    GlobalMap mapAccount, testVorhanden;
    Globals kimAddressGlobals;
    String idString;
    try
    {
      kimAddressGlobals = KIM.evaConnector.getGlobals(KIM.uci, "PRM", 5, new String[]
      {
        "TI", "KIM", "account"
      });
      for (Map.Entry<String, GlobalMap> entry : kimAddressGlobals.getGlobalMap().getGlobalMap().entrySet())
      {
        idString = entry.getKey();
        mapAccount = kimAddressGlobals.getGlobalMap().get(idString);
        testVorhanden = mapAccount.get("username");
        if (testVorhanden != null && testVorhanden.getValue() != null)
        {
          list.add(testVorhanden.getValue().getValue());
        }
      }
    }
    catch (RemoteException | MumpsExecuteException ex)
    {
      KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
      list.add("ERROR&&" + ex.getMessage());
    }
    return list;
  }

  /**
   * Loads all data first, because the table models wrap the lists directly, and then builds the
   * tabs, buttons and listeners. The method should be called once per dialog. Since the dialog is
   * modal, the final setVisible does not return until the dialog has been disposed.
   */
  public void showComponents()
  {
    akzMap = createAkzMap(KIM.uci, KIM.evaConnector, KIM.logger, false, false);
    listAuEioLists = readEioLists("eAU");
    columnHeadersAu = new String[]
    {
      "LANR", "Benachrichtigungen zu eAUs anzeigen an folgenden Arbeitsplätzen"
    };
    auEioListTableModel = new EioListTableModel(listAuEioLists, columnHeadersAu);
    listKimAddresses = readKimAddresses();
    listInbxEioLists = readEioLists("INBX");
    listWorkplaces = readWorkplaces();
    columnHeadersInbx = new String[]
    {
      "Adresse", "Benachrichtigungen zum KIM-Posteingang anzeigen an folgenden Arbeitsplätzen"
    };
    inbxEioListTableModel = new EioListTableModel(listInbxEioLists, columnHeadersInbx);
    listQuittEioLists = readEioLists("QUITT");
    columnHeadersQuitt = new String[]
    {
      "LANR", "Benachrichtigungen zu fehlenden/negativen Quittungen anzeigen an folgenden Arbeitsplätzen"
    };
    quittEioListTableModel = new EioListTableModel(listQuittEioLists, columnHeadersQuitt);
    tableAuEioLists = new JXTable(auEioListTableModel);
    tableAuEioLists.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // The same scaled height is applied to all three tables, and the cast truncates the product.
    tableAuEioLists.setRowHeight((int) (skalierung * 30f));
    tableInbxEioLists = new JXTable(inbxEioListTableModel);
    tableInbxEioLists.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    tableInbxEioLists.setRowHeight((int) (skalierung * 30f));
    tableQuittEioLists = new JXTable(quittEioListTableModel);
    tableQuittEioLists.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    tableQuittEioLists.setRowHeight((int) (skalierung * 30f));
    // The order of the types must match the order in which the tabs are added below, because the
    // change listener looks up the type by tab index.
    final String[] typeArray = new String[]
    {
      "eAU", "INBX", "QUITT"
    };
    final JTabbedPane tabbedPane = new JTabbedPane();
    final JScrollPane scrAu = new JScrollPane(tableAuEioLists), scrInbx = new JScrollPane(tableInbxEioLists), scrQuitt = new JScrollPane(tableQuittEioLists);
    tabbedPane.add("Benachrichtigungen zur eAU", scrAu);
    tabbedPane.add("Benachrichtigungen Posteingang", scrInbx);
    tabbedPane.add("Benachrichtigungen zu Quittungen", scrQuitt);
    // Every action starts on "eAU" because the first tab is selected at first. Edit and Delete
    // stay disabled until a row is selected.
    newNotificationAction = new NewNotificationAction("eAU");
    newNotificationButton = new JButton(newNotificationAction);
    // Binding ENTER in each button's own input map makes the key fire that button's action while
    // it has focus.
    newNotificationButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    newNotificationButton.getActionMap().put("ENTER", newNotificationAction);
    editNotificationAction = new EditNotificationAction("eAU");
    editNotificationButton = new JButton(editNotificationAction);
    editNotificationButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    editNotificationButton.getActionMap().put("ENTER", editNotificationAction);
    editNotificationAction.setEnabled(false);
    deleteNotificationAction = new DeleteNotificationAction("eAU");
    deleteNotificationButton = new JButton(deleteNotificationAction);
    deleteNotificationButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    deleteNotificationButton.getActionMap().put("ENTER", deleteNotificationAction);
    deleteNotificationAction.setEnabled(false);
    final ListSelectionModel lsmAu = tableAuEioLists.getSelectionModel();
    // Each table's listener reacts only to changes in that table's selection. A selection left in
    // a hidden tab is kept, so the tab listener below recomputes the enabled state after every
    // switch.
    lsmAu.addListSelectionListener(e ->
    {
      boolean selectionEmpty = lsmAu.isSelectionEmpty();
      editNotificationAction.setEnabled(!selectionEmpty);
      deleteNotificationAction.setEnabled(!selectionEmpty);
    });
    final ListSelectionModel lsmInbx = tableInbxEioLists.getSelectionModel();
    lsmInbx.addListSelectionListener(e ->
    {
      boolean selectionEmpty = lsmInbx.isSelectionEmpty();
      editNotificationAction.setEnabled(!selectionEmpty);
      deleteNotificationAction.setEnabled(!selectionEmpty);
    });
    final ListSelectionModel lsmQuitt = tableQuittEioLists.getSelectionModel();
    lsmQuitt.addListSelectionListener(e ->
    {
      boolean selectionEmpty = lsmQuitt.isSelectionEmpty();
      editNotificationAction.setEnabled(!selectionEmpty);
      deleteNotificationAction.setEnabled(!selectionEmpty);
    });
    // On every tab switch all three actions are pointed at the new type, and Edit and Delete are
    // enabled only if the now visible table has a selection; for example, returning to the first
    // tab with a row still selected there enables both again.
    tabbedPane.addChangeListener(e ->
    {
      int selectedIndex = tabbedPane.getSelectedIndex();
      newNotificationAction.setType(typeArray[selectedIndex]);
      editNotificationAction.setType(typeArray[selectedIndex]);
      deleteNotificationAction.setType(typeArray[selectedIndex]);
      boolean actionEnabled = selectedIndex == 0 && !lsmAu.isSelectionEmpty() || selectedIndex == 1 && !lsmInbx.isSelectionEmpty() || selectedIndex == 2 && !lsmQuitt.isSelectionEmpty();
      // Hinzufügen ist für Quittungen nicht möglich
      newNotificationAction.setEnabled(!"QUITT".equals(typeArray[selectedIndex]));
      editNotificationAction.setEnabled(actionEnabled);
      deleteNotificationAction.setEnabled(actionEnabled);
    });
    CancelAction cancelAction = new CancelAction();
    JButton cancelButton = new JButton(cancelAction);
    cancelButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    cancelButton.getActionMap().put("ENTER", cancelAction);
    rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    // The ESC binding uses WHEN_IN_FOCUSED_WINDOW, so it closes the dialog whichever component has
    // focus.
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
    rootPane.getActionMap().put("ESC", cancelAction);
    ButtonPanel buttonPanel = new ButtonPanel();
    buttonPanel.setAlignment(SwingConstants.RIGHT);
    buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
    buttonPanel.add(newNotificationButton);
    buttonPanel.add(editNotificationButton);
    buttonPanel.add(deleteNotificationButton);
    buttonPanel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);
    Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, PartialSide.NORTH), BorderFactory.createEmptyBorder(5, 5, 5, 5));
    buttonPanel.setBorder(border);
    add(tabbedPane, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(KIM.mainPanel);
    // Using the packed size as the minimum stops the user from shrinking the window below its
    // first layout.
    setMinimumSize(new Dimension(getWidth(), getHeight()));
    setVisible(true);
  }

  /**
   * Pairs a workplace id with a checkbox labelled with the id and the name; the id is what gets
   * written into the comma-joined lists. Adding the checkbox to a new editor's panel moves it out
   * of any earlier panel.
   */
  private class WorkplaceEntry
  {

    private String workplaceId, name;
    private JCheckBox chb;

    public WorkplaceEntry(final String workplaceId, final String name)
    {
      this.workplaceId = workplaceId;
      this.name = name;
      this.chb = new JCheckBox(workplaceId + " " + name);
    }

    public String getWorkplaceId()
    {
      return workplaceId;
    }

    public JCheckBox getChb()
    {
      return chb;
    }

  }

  /**
   * Disposes the whole notification dialog; it is shared by the Close button and the ESC binding.
   */
  private class CancelAction extends AbstractAction
  {

    private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

    public CancelAction()
    {
      putValue(NAME, "Schließen");
      putValue(MNEMONIC_KEY, KeyEvent.VK_C);
      putValue(SHORT_DESCRIPTION, "Dialog schließen");
      putValue(SMALL_ICON, icon);
      putValue(LARGE_ICON_KEY, icon);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      dispose();
    }
  }

  /**
   * Opens an empty editor for the current type. The tab listener keeps the type up to date, and
   * the action is disabled on the QUITT tab.
   */
  private class NewNotificationAction extends AbstractAction
  {

    private final ImageIcon icon = Icons.getSmallImageIcon("actions", "list-add");
    private String type;

    public NewNotificationAction(final String type)
    {
      this.type = type;
      putValue(NAME, "Benachrichtigungseinstellung hinzufügen");
      putValue(MNEMONIC_KEY, KeyEvent.VK_H);
      putValue(SHORT_DESCRIPTION, "Eine neue Benachrichtigungseinstellung hinzufügen");
      putValue(SMALL_ICON, icon);
      putValue(LARGE_ICON_KEY, icon);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // The combo box is 400 by 30 scaled; a factor of 1.5 gives 600 by 45.
      Dimension inputDimension = new Dimension((int) (400 * skalierung), (int) (30 * skalierung));
      JComboBox cmbInput = new JComboBox();
      cmbInput.setMinimumSize(inputDimension);
      cmbInput.setPreferredSize(inputDimension);
      switch (type)
      {
        case "eAU":
          // The eAU combo box is editable, so a LANR that has no doctor entry can still be typed
          // in; Save checks that the text begins with nine digits or with "alle LANR".
          cmbInput.setEditable(true);
          cmbInput.addItem("");
          cmbInput.addItem("alle LANR");
          for (String akz : akzMap.keySet())
          {
            Arzteintrag arzteintrag = akzMap.get(akz);
            String lanr = arzteintrag.getArztlanr(), name = arzteintrag.getArztname();
            // Entries with a null LANR or null name are skipped; trim removes the trailing space
            // when the name is empty, leaving only the LANR.
            if (lanr != null && name != null)
            {
              cmbInput.addItem((lanr + " " + name).trim());
            }
          }
          NotificationEditor editor = new NotificationEditor(KIM.uci + " - Benachrichtigungseinstellung zur eAU hinzufügen", cmbInput, type);
          // Null for both the selection and the list leaves the combo box on its blank first item
          // and clears every workplace checkbox.
          editor.showComponents("LANR", null, null);
          break;
        case "INBX":
          // The INBX combo box is not editable, so only the blank item, the general label or a
          // listed username can be chosen.
          cmbInput.addItem("");
          cmbInput.addItem("alle KIM-Adressen");
          for (String str : listKimAddresses)
          {
            cmbInput.addItem(str);
          }
          editor = new NotificationEditor(KIM.uci + " - Benachrichtigungseinstellung Posteingang hinzufügen", cmbInput, type);
          editor.showComponents("KIM-Adresse", null, null);
          break;
        case "QUITT":
          editor = new NotificationEditor(KIM.uci + " - Benachrichtigungseinstellung Quittungen hinzufügen", null, type);
          // QUITT has no combo box, so the editor shows only the workplace checkboxes and saves to
          // the general node.
          editor.showComponents(null, null, null);
          break;
      }
    }

    public void setType(final String type)
    {
      this.type = type;
    }
  }

  /**
   * Prefills an editor from the selected row of the current tab. The selected view row is
   * converted to a model row, because sorting in the table can make the two differ.
   */
  private class EditNotificationAction extends AbstractAction
  {

    private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-edit");
    private String type;

    public EditNotificationAction(final String type)
    {
      this.type = type;
      putValue(NAME, "Benachrichtigungseinstellung bearbeiten");
      putValue(MNEMONIC_KEY, KeyEvent.VK_B);
      putValue(SHORT_DESCRIPTION, "Benachrichtigungseinstellung bearbeiten");
      putValue(SMALL_ICON, icon);
      putValue(LARGE_ICON_KEY, icon);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      Dimension inputDimension = new Dimension((int) (400 * skalierung), (int) (30 * skalierung));
      JComboBox cmbInput = new JComboBox();
      cmbInput.setMinimumSize(inputDimension);
      cmbInput.setPreferredSize(inputDimension);
      NotificationEditor editor;
      switch (type)
      {
        case "eAU":
          int tableRow = tableAuEioLists.getSelectedRow(), modelRow;
          if (tableRow > -1)
          {
            modelRow = tableAuEioLists.convertRowIndexToModel(tableRow);
            if (modelRow > -1)
            {
              // Column 0 holds the key or the general label, and column 1 holds the comma-joined
              // workplace list that decides which checkboxes the editor ticks.
              String lanr = (String) auEioListTableModel.getValueAt(modelRow, 0), eioList = (String) auEioListTableModel.getValueAt(modelRow, 1);
              cmbInput.setEditable(true);
              cmbInput.addItem("");
              cmbInput.addItem("alle LANR");
              // The general row shows "alle LANR" in column 0, and no doctor entry can match that.
              // The row's own key is the default, so a LANR without an entry in akzMap is kept.
              String selectedItem = lanr; // Standard
              for (String akz : akzMap.keySet())
              {
                Arzteintrag arzteintrag = akzMap.get(akz);
                String arztLanr = arzteintrag.getArztlanr(), name = arzteintrag.getArztname();
                String item = (arztLanr + " " + name).trim();
                cmbInput.addItem(item);
                if (lanr.equals(arztLanr))
                {
                  selectedItem = item;
                }
              }
              editor = new NotificationEditor(KIM.uci + " - Benachrichtigungseinstellung zur eAU bearbeiten", cmbInput, type);
              // Passing eioList makes the editor tick exactly the workplaces stored for this row.
              editor.showComponents("LANR", selectedItem, eioList);
            }
          }
          break;
        case "INBX":
          tableRow = tableInbxEioLists.getSelectedRow();
          if (tableRow > -1)
          {
            modelRow = tableInbxEioLists.convertRowIndexToModel(tableRow);
            if (modelRow > -1)
            {
              String kimAddress = (String) inbxEioListTableModel.getValueAt(modelRow, 0), eioList = (String) inbxEioListTableModel.getValueAt(modelRow, 1);
              cmbInput.addItem("");
              cmbInput.addItem("alle KIM-Adressen");
              for (String str : listKimAddresses)
              {
                cmbInput.addItem(str);
              }
              editor = new NotificationEditor(KIM.uci + " - Benachrichtigungseinstellung Posteingang bearbeiten", cmbInput, type);
              // The general row's label matches the "alle KIM-Adressen" item added above, so the
              // general setting opens with that item selected.
              editor.showComponents("KIM-Adresse", kimAddress, eioList);
            }
          }
          break;
        case "QUITT":

          tableRow = tableQuittEioLists.getSelectedRow();
          if (tableRow > -1)
          {
            modelRow = tableQuittEioLists.convertRowIndexToModel(tableRow);
            if (modelRow > -1)
            {
              // Only the list column is needed, because QUITT settings are always saved to the
              // general node.
              String eioList = (String) quittEioListTableModel.getValueAt(modelRow, 1);
              editor = new NotificationEditor(KIM.uci + " - Benachrichtigungseinstellung Quittungen bearbeiten", null, type);
              editor.showComponents(null, null, eioList);
            }
          }
          break;
      }
    }

    public void setType(final String type)
    {
      this.type = type;
    }
  }

  /**
   * Removes the setting of the selected row after the user confirms. The server command runs only
   * when the confirmation dialog returns "2"; null or any other answer leaves the data unchanged.
   */
  private class DeleteNotificationAction extends AbstractAction
  {

    private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");
    private String type;

    public DeleteNotificationAction(final String type)
    {
      this.type = type;
      putValue(NAME, "Benachrichtigungseinstellung löschen");
      putValue(MNEMONIC_KEY, KeyEvent.VK_L);
      putValue(SHORT_DESCRIPTION, "Benachrichtigungseinstellung löschen");
      putValue(SMALL_ICON, icon);
      putValue(LARGE_ICON_KEY, icon);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      int tableRow, modelRow;
      String specIndex, answer;
      switch (type)
      {
        case "eAU":
          tableRow = tableAuEioLists.getSelectedRow();
          if (tableRow > -1)
          {
            modelRow = tableAuEioLists.convertRowIndexToModel(tableRow);
            if (modelRow > -1)
            {
              specIndex = (String) auEioListTableModel.getValueAt(modelRow, 0);
              answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(rootPane, null, KIM.pluginName, "Benachrichtigungen", "Wollen Sie die Benachrichtigungseinstellung für die LANR "
                  + specIndex + " wirklich löschen?", "1", false, null);
              if (answer != null && "2".equals(answer))
              {
                try
                {
                  // The general row is recognised by its label and cleared through EIO_LIST with
                  // an empty key; any other row is cleared by its LANR under EIO_LIST_LANR.
                  if (specIndex.startsWith("alle LANR"))
                  {
                    KIM.evaConnector.executeCommand(KIM.uci, "D killEioList^KIMUTIL(\"" + type + "\",\"EIO_LIST\",\"\")");
                  }
                  else
                  {
                    KIM.evaConnector.executeCommand(KIM.uci, "D killEioList^KIMUTIL(\"" + type + "\",\"EIO_LIST_LANR\",\"" + specIndex + "\")");
                  }
                }
                catch (RemoteException | MumpsExecuteException ex)
                {
                  KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
                  EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Benachrichtigungen", "Fehler beim Schreiben in die Datenbank: " + ex.getMessage());
                  // On a failed command the method returns before the refresh, so the table still
                  // shows the data from before.
                  return;
                }
                // The list is read again and wrapped in a new model, and the field is reassigned
                // so that later Edit and Delete calls read the refreshed rows.
                listAuEioLists = readEioLists("eAU");
                auEioListTableModel = new EioListTableModel(listAuEioLists, columnHeadersAu);
                tableAuEioLists.setModel(auEioListTableModel);
              }
            }
          }
          break;
        case "INBX":
          tableRow = tableInbxEioLists.getSelectedRow();
          if (tableRow > -1)
          {
            modelRow = tableInbxEioLists.convertRowIndexToModel(tableRow);
            if (modelRow > -1)
            {
              specIndex = (String) inbxEioListTableModel.getValueAt(modelRow, 0);
              answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(rootPane, null, KIM.pluginName, "Benachrichtigungen", "Wollen Sie die Benachrichtigungseinstellung für die KIM-Adresse "
                  + specIndex + " wirklich löschen?", "1", false, null);
              if (answer != null && "2".equals(answer))
              {
                try
                {
                  // As with eAU, the label marks the general row; any other row's address becomes
                  // the key under EIO_LIST_ADDR.
                  if (specIndex.startsWith("alle KIM-Adressen"))
                  {
                    KIM.evaConnector.executeCommand(KIM.uci, "D killEioList^KIMUTIL(\"" + type + "\",\"EIO_LIST\",\"\")");
                  }
                  else
                  {
                    KIM.evaConnector.executeCommand(KIM.uci, "D killEioList^KIMUTIL(\"" + type + "\",\"EIO_LIST_ADDR\",\"" + specIndex + "\")");
                  }
                }
                catch (RemoteException | MumpsExecuteException ex)
                {
                  KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
                  EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Benachrichtigungen", "Fehler beim Schreiben in die Datenbank: " + ex.getMessage());
                  return;
                }
                listInbxEioLists = readEioLists(type);
                inbxEioListTableModel = new EioListTableModel(listInbxEioLists, columnHeadersInbx);
                tableInbxEioLists.setModel(inbxEioListTableModel);
              }
            }
          }
          break;
        case "QUITT":
          tableRow = tableQuittEioLists.getSelectedRow();
          if (tableRow > -1)
          {
            modelRow = tableQuittEioLists.convertRowIndexToModel(tableRow);
            if (modelRow > -1)
            {
              answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(rootPane, null, KIM.pluginName, "Benachrichtigungen", "Wollen Sie die Benachrichtigungseinstellung wirklich löschen?",
                  "1", false, null);
              if (answer != null && "2".equals(answer))
              {
                try
                {
                  // Whichever row is selected, QUITT deletion always clears the general EIO_LIST
                  // node.
                  KIM.evaConnector.executeCommand(KIM.uci, "D killEioList^KIMUTIL(\"" + type + "\",\"EIO_LIST\",\"\")");
                }
                catch (RemoteException | MumpsExecuteException ex)
                {
                  KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
                  EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Benachrichtigungen", "Fehler beim Schreiben in die Datenbank: " + ex.getMessage());
                  return;
                }
                listQuittEioLists = readEioLists(type);
                quittEioListTableModel = new EioListTableModel(listQuittEioLists, columnHeadersQuitt);
                tableQuittEioLists.setModel(quittEioListTableModel);
              }
            }
          }
          break;
      }
    }

    public void setType(final String type)
    {
      this.type = type;
    }
  }

  /**
   * A read-only view over a list of rows, where the number of columns comes from the header array
   * and cell values are taken straight from the row arrays.
   */
  private class EioListTableModel extends AbstractTableModel
  {

    private List<String[]> listEioLists;
    private String[] columnHeaders;

    public EioListTableModel(List<String[]> listEioLists, String[] columnHeaders)
    {
      this.listEioLists = listEioLists;
      this.columnHeaders = columnHeaders;
    }

    @Override
    public int getRowCount()
    {
      // Rows are counted from the wrapped list itself, so the table shows whatever that list holds
      // when it is read.
      return listEioLists.size();
    }

    @Override
    public int getColumnCount()
    {
      return columnHeaders.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
      // Each row array must have at least as many elements as there are headers; readEioLists
      // always builds rows of length 2, which matches the two headers.
      return listEioLists.get(rowIndex)[columnIndex];
    }

    @Override
    public String getColumnName(int columnIndex)
    {
      return columnHeaders[columnIndex];
    }

  }

  /**
   * A second modal dialog that edits one setting. cmbInput is null for QUITT, and the type picks
   * which branch the save takes.
   */
  private class NotificationEditor extends JDialog
  {

    private JComboBox cmbInput;
    private String type;

    public NotificationEditor(final String title, final JComboBox cmbInput, final String type)
    {
      super(KIM.evaClient.getMainFrame(), true);
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      setTitle(title);
      this.cmbInput = cmbInput;
      this.type = type;
    }

    /**
     * cmbInputLabelText labels the combo box, selectedItem preselects an item when not null, and
     * insertedText is the stored comma-joined workplace list used to tick the checkboxes.
     */
    public void showComponents(final String cmbInputLabelText, final String selectedItem, final String insertedText)
    {
      final JLabel lblInput = new JLabel();
      // The label is given text and linked to the combo box only when a combo box exists;
      // otherwise it is never added to the form.
      if (cmbInput != null)
      {
        lblInput.setText(cmbInputLabelText);
        lblInput.setLabelFor(cmbInput);
        lblInput.setDisplayedMnemonic(KeyEvent.VK_L);
      }
      JLabel lblEioList = new JLabel("Benachrichtungen anzeigen an folgenden Arbeitsplätzen");
      lblEioList.setDisplayedMnemonic(KeyEvent.VK_B);
      if (cmbInput != null && selectedItem != null)
      {
        cmbInput.setSelectedItem(selectedItem);
      }
      JPanel panelBoxes = new JPanel(new MigLayout());
      if (listWorkplaces != null)
      {
        for (WorkplaceEntry workplaceEntry : listWorkplaces)
        {
          JCheckBox chb = workplaceEntry.getChb();
          // Wrapping both the list and the id in commas limits matching to whole ids; for example
          // the list "W1,W3," becomes ",W1,W3,," and matches ",W3," but would not match an id such
          // as "W" or "3".
          if (insertedText != null && ("," + insertedText + ",").contains("," + workplaceEntry.getWorkplaceId() + ","))
          {
            chb.setSelected(true);
          }
          else
          {
            // Clearing the other checkboxes is needed because they are shared, so ticks from an
            // earlier editor would otherwise carry over.
            chb.setSelected(false);
          }
          panelBoxes.add(chb, "wrap");
        }
      }
      JScrollPane scrBoxes = new JScrollPane(panelBoxes);
      JPanel formPanel = new JPanel(new MigLayout());
      if (cmbInput != null)
      {
        formPanel.add(lblInput);
        formPanel.add(cmbInput, "wrap");
      }
      formPanel.add(lblEioList, "wrap");
      // The scroll area's height is 500 scaled, written into the MigLayout constraint as a float;
      // a factor of 1.0 gives "h 500.0".
      formPanel.add(scrBoxes, "span, grow, h " + 500f * skalierung);
      CancelAction cancelAction = new CancelAction();
      JButton cancelButton = new JButton(cancelAction);
      cancelButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
      cancelButton.getActionMap().put("ENTER", cancelAction);
      SaveAction saveAction = new SaveAction();
      JButton saveButton = new JButton(saveAction);
      saveButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
      saveButton.getActionMap().put("ENTER", saveAction);
      rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
      rootPane.getActionMap().put("ESC", cancelAction);
      ButtonPanel buttonPanel = new ButtonPanel();
      // "AC" puts the affirmative Save button before the cancel button.
      buttonPanel.setButtonOrder("AC");
      buttonPanel.setAlignment(SwingConstants.RIGHT);
      buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
      buttonPanel.add(saveButton, ButtonPanel.AFFIRMATIVE_BUTTON);
      buttonPanel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);
      Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, PartialSide.NORTH), BorderFactory.createEmptyBorder(5, 5, 5, 5));
      buttonPanel.setBorder(border);
      add(formPanel, BorderLayout.CENTER);
      add(buttonPanel, BorderLayout.SOUTH);
      pack();
      setLocationRelativeTo(KIM.mainPanel);
      setMinimumSize(new Dimension(getWidth(), getHeight()));
      setVisible(true);
    }

    /**
     * Inside this inner class dispose resolves to the enclosing editor, so only the editor closes
     * and the notification dialog stays open.
     */
    private class CancelAction extends AbstractAction
    {

      private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

      public CancelAction()
      {
        putValue(NAME, "Schließen");
        putValue(MNEMONIC_KEY, KeyEvent.VK_C);
        putValue(SHORT_DESCRIPTION, "Dialog schließen");
        putValue(SMALL_ICON, icon);
        putValue(LARGE_ICON_KEY, icon);
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
        dispose();
      }
    }

    /**
     * Checks the input, joins the ids of the ticked workplaces as "id," pieces (for example
     * "W1,W3,"), writes them with updateEioList^KIMUTIL, then re-reads the type's list and
     * replaces the model of the outer table. After a failed check or a server error the method
     * returns and the editor stays open.
     */
    private class SaveAction extends AbstractAction
    {

      private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

      public SaveAction()
      {
        putValue(NAME, "Speichern");
        putValue(MNEMONIC_KEY, KeyEvent.VK_S);
        putValue(SHORT_DESCRIPTION, "Daten speichern");
        putValue(SMALL_ICON, icon);
        putValue(LARGE_ICON_KEY, icon);
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
        StringBuilder sbEioList = new StringBuilder();
        switch (type)
        {
          case "eAU":
            String arztDaten = (String) cmbInput.getSelectedItem();
            // The text must be at least nine characters long and either begin with nine digits or
            // begin with "alle LANR"; for example "123456789 Name" passes, while a blank item or
            // an eight-digit number is rejected.
            if (arztDaten == null || arztDaten.length() < 9 || !arztDaten.matches("^\\d{9}.*") && !arztDaten.startsWith("alle LANR"))
            {
              EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", "Benachrichtigungen", "Bitte geben Sie eine LANR aus 9 Ziffern an oder \"alle LANR\".");
              return;
            }
            // The key is the first nine characters; "alle LANR" is exactly nine characters long,
            // so the general choice survives the substring and is caught by the startsWith test
            // below.
            String specIndex = arztDaten.substring(0, 9);
            if (listWorkplaces != null)
            {
              for (WorkplaceEntry entry : listWorkplaces)
              {
                JCheckBox chb = entry.getChb();
                if (chb.isSelected())
                {
                  sbEioList.append(entry.getWorkplaceId()).append(",");
                }
              }
            }
            String eioList = sbEioList.toString();
            // With no checkbox ticked the builder stays empty, and the user is asked to pick at
            // least one workplace.
            if (eioList == null || eioList.isEmpty())
            {
              EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", "Benachrichtigungen", "Bitte wählen Sie einen oder mehrere Arbeitsplätze aus, an denen die Benachrichtigungen angezeigt werden sollen.");
              return;
            }
            try
            {
              // The general choice is written to EIO_LIST with an empty key; a LANR is written
              // under EIO_LIST_LANR.
              if (specIndex.startsWith("alle LANR"))
              {
                KIM.evaConnector.executeCommand(KIM.uci, "D updateEioList^KIMUTIL(\"" + type + "\",\"EIO_LIST\",\"\",\"" + eioList + "\")");
              }
              else
              {
                KIM.evaConnector.executeCommand(KIM.uci, "D updateEioList^KIMUTIL(\"" + type + "\",\"EIO_LIST_LANR\",\"" + specIndex + "\",\"" + eioList + "\")");
              }
            }
            catch (RemoteException | MumpsExecuteException ex)
            {
              KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
              EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", "Benachrichtigungen", "Beim Schreiben in die Datenbank ist ein Fehler aufgetreten: " + ex.getMessage());
              return;
            }
            // The refresh runs only after a successful write, so the table shows what the server
            // now holds.
            listAuEioLists = readEioLists("eAU");
            auEioListTableModel = new EioListTableModel(listAuEioLists, columnHeadersAu);
            tableAuEioLists.setModel(auEioListTableModel);
            break;
          case "INBX":
            // For INBX the whole selected text is the key; only the blank item is rejected.
            specIndex = (String) cmbInput.getSelectedItem();
            if (specIndex == null || specIndex.isEmpty())
            {
              EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", "Benachrichtigungen", "Bitte geben Sie eine KIM-Adresse an oder \"alle KIM-Adressen\".");
              return;
            }
            if (listWorkplaces != null)
            {
              for (WorkplaceEntry entry : listWorkplaces)
              {
                JCheckBox chb = entry.getChb();
                if (chb.isSelected())
                {
                  sbEioList.append(entry.getWorkplaceId()).append(",");
                }
              }
            }
            eioList = sbEioList.toString();
            if (eioList == null || eioList.isEmpty())
            {
              EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", "Benachrichtigungen", "Bitte wählen Sie einen oder mehrere Arbeitsplätze aus, an denen die Benachrichtigungen angezeigt werden sollen.");
              return;
            }
            try
            {
              // The general label is written to EIO_LIST, and any other text is used as the
              // address key under EIO_LIST_ADDR.
              if (specIndex.startsWith("alle KIM-Adressen"))
              {
                KIM.evaConnector.executeCommand(KIM.uci, "D updateEioList^KIMUTIL(\"" + type + "\",\"EIO_LIST\",\"\",\"" + eioList + "\")");
              }
              else
              {
                KIM.evaConnector.executeCommand(KIM.uci, "D updateEioList^KIMUTIL(\"" + type + "\",\"EIO_LIST_ADDR\",\"" + specIndex + "\",\"" + eioList + "\")");
              }
            }
            catch (RemoteException | MumpsExecuteException ex)
            {
              KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
              EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", "Benachrichtigungen", "Beim Schreiben in die Datenbank ist ein Fehler aufgetreten: " + ex.getMessage());
              return;
            }
            listInbxEioLists = readEioLists(type);
            inbxEioListTableModel = new EioListTableModel(listInbxEioLists, columnHeadersInbx);
            tableInbxEioLists.setModel(inbxEioListTableModel);
            break;
          // QUITT has no key, so the ticked workplaces always go to the general node.
          case "QUITT":
            if (listWorkplaces != null)
            {
              for (WorkplaceEntry entry : listWorkplaces)
              {
                JCheckBox chb = entry.getChb();
                if (chb.isSelected())
                {
                  sbEioList.append(entry.getWorkplaceId()).append(",");
                }
              }
            }
            eioList = sbEioList.toString();
            if (eioList == null || eioList.isEmpty())
            {
              EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", "Benachrichtigungen", "Bitte wählen Sie einen oder mehrere Arbeitsplätze aus, an denen die Benachrichtigungen angezeigt werden sollen.");
              return;
            }
            try
            {
              KIM.evaConnector.executeCommand(KIM.uci, "D updateEioList^KIMUTIL(\"" + type + "\",\"EIO_LIST\",\"\",\"" + eioList + "\")");
            }
            catch (RemoteException | MumpsExecuteException ex)
            {
              KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
              EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", "Benachrichtigungen", "Beim Schreiben in die Datenbank ist ein Fehler aufgetreten: " + ex.getMessage());
              return;
            }
            listQuittEioLists = readEioLists(type);
            quittEioListTableModel = new EioListTableModel(listQuittEioLists, columnHeadersQuitt);
            tableQuittEioLists.setModel(quittEioListTableModel);
            break;
          default:
            // Any other type is reported to the user, and the editor stays open.
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", "Benachrichtigungen", "Der Typ " + type + " ist kein gültiger Benachrichtigungstyp.");
            return;
        }
        // Only reached after a successful write and refresh, so the editor closes only once its
        // data is saved.
        dispose();
      }
    }
  }
}
