/*
 * Provides the general ePA settings page: it builds a scrollable form, fills it from the static
 * fields in Constants, and writes the user's choices back. The constructor lays out the controls
 * once and wires their listeners. loadSettings copies the current Constants values into the
 * controls. saveSettings sends one SET command to the server first, and only if that succeeds does
 * it update Constants and the local preferences. After that it may ask the parameter dialog for a
 * new expiration check, and it offers to restart the ePA when the upload version changed.
 */
package de.dalredor.EVAClient.module.epa2.gui.view.parameter;

import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.epa2.enums.DownloadSettings;
import de.dalredor.EVAClient.module.epa2.gui.dialog.EPAParameterDialog;
import de.dalredor.EVAClient.module.epa2.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.rmi.RemoteException;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Settings to configure the general usage of the electronic patient file.
 *
 */
public class GeneralSettingsOptionPage extends OptionPage {
    /**
     * Owning dialog, used as parent for the folder chooser and flagged when the expiration warning
     * settings change.
     */
    private final EPAParameterDialog parameterDialog;
    private final JPanel plMain = new JPanel();
    private final JPanel plScroller = new JPanel();
    /**
     * The scroll pane wraps plScroller, which holds plMain plus a filler, so a small window
     * scrolls instead of squashing the rows.
     */
    private final JScrollPane scrPane = new JScrollPane(plScroller);
    private final JCheckBox chkAdHocWarning = new JCheckBox("Warnen, wenn die Zugriffsberechtigung ausläuft (Tage im Voraus):");
    /**
     * Warning lead time in days: starts at 3, limited to 1..540, step 1; values are Integers,
     * which the int cast in saveSettings relies on.
     */
    private final JSpinner spinAdHocWarning = new JSpinner(new SpinnerNumberModel(3, 1, 540, 1));
    private final JPanel plDefaultDownloadDirectory = new JPanel();
    private final JCheckBox chkDefaultDownloadDirectory = new JCheckBox("Standard-Downloadverzeichnis nutzen");
    private final JLabel lbDefaultDownloadDirectory = new JLabel("Verzeichnis:");
    private final JTextField tfDefaultDownloadDirectory = new JTextField();
    private final JButton btDefaultDownloadDirectory = new JButton(Icons.getSmallImageIcon("places", "folder"));
    private final JLabel lbDoubleDownload = new JLabel("Dateien bei erneutem Download in das Zielverzeichnis");
    private final ListExComboBox cbDoubleDownload = new ListExComboBox(new String[]{"verschieben", "kopieren"});
    private final JLabel lbProcessDownloadedFiles = new JLabel("Aktion nach dem Download von Dateien:");
    private final ListExComboBox cbProcessDownloadedFiles = new ListExComboBox(new String[]{"Keine", "Erste Datei öffnen", "Alle Dateien öffnen"});
    private final JLabel lbSaveViewedFiles = new JLabel("Ablage angezeigter Dateien:");
    private final ListExComboBox cbSaveViewedFiles = new ListExComboBox(new String[]{"Temporär", "Downloadverzeichnis"});
    private final JLabel lbUploadVersion = new JLabel("ePA-Version des Dokumentenuploads:");
    private final ListExComboBox cbUploadVersion = new ListExComboBox(new String[]{"Version 1", "Version 2.5"});
    /**
     * Groups the four combo boxes so initPageComponents can give them a shared renderer and
     * background in one loop; a new combo box needs adding here to get that styling.
     */
    private final ListExComboBox[] comboBoxes = new ListExComboBox[]{
            cbDoubleDownload,
            cbProcessDownloadedFiles,
            cbSaveViewedFiles,
            cbUploadVersion
    };
    private final Color comboBoxBackgroundColor = new Color(210, 230, 255);
    /**
     * Snapshot of the warning flag taken when the page is constructed; saveSettings compares the
     * saved value with it to decide whether a new expiration check is needed.
     */
    private final boolean authorizationExpirationWarningActive = Constants.GENERAL_ADHOC_EXPIRATION_WARNING_ACTIVE;
    /**
     * Snapshot of the warning days at construction, compared in saveSettings the same way as the
     * flag.
     */
    private final int authorizationExpirationDays = Constants.GENERAL_ADHOC_EXPIRATION_WARNING_DAYS;

    /**
     * @param evaClient       The EVA client
     * @param name            The page name
     * @param icon            The page icon
     * @param parameterDialog The parameter dialog
     */
    public GeneralSettingsOptionPage(EVAClientInterface evaClient, String name, Icon icon, EPAParameterDialog parameterDialog) {
        super(evaClient, name, icon);
        this.parameterDialog = parameterDialog;

        // Components are built once here; their values are filled separately by loadSettings.
        initPageComponents();
    }

    private void initPageComponents() {
        // All spacing scales with the client's font size factor and is truncated to int, e.g.
        // factor 1.5 gives rowGap 18 and smallerGap 3.
        int smallerGap = (int) (2 * evaClient.getFontSizeFactor());
        int smallGap = (int) (5 * evaClient.getFontSizeFactor());
        int mediumGap = (int) (8 * evaClient.getFontSizeFactor());
        int rowGap = (int) (12 * evaClient.getFontSizeFactor());
        int largerGap = (int) (24 * evaClient.getFontSizeFactor());
        // Left cells keep a small right margin before the control column; both sides leave rowGap
        // below each row.
        Insets insRowLeft = new Insets(0, 0, rowGap, smallGap), insRowRight = new Insets(0, 0, rowGap, 0);
        GridBagConstraints gbc;
        int row = 0;

        plMain.setLayout(new GridBagLayout());
        // - Adhoc authorization expiration warning
        plMain.add(chkAdHocWarning, Misc.createGBC(0, row, 1, insRowLeft));
        plMain.add(spinAdHocWarning, Misc.createGBC(1, row, 1, insRowRight));
        plMain.add(new JSeparator(), Misc.createGBC(0, ++row, -2, new Insets(0, 0, rowGap, 0)));
        // - Default download directory
        plDefaultDownloadDirectory.setLayout(new GridBagLayout());
        // The checkbox spans the three columns above the directory row, whose label is indented by
        // largerGap to show it belongs to the checkbox.
        plDefaultDownloadDirectory.add(chkDefaultDownloadDirectory, Misc.createGBC(0, 0, 3, new Insets(0, 0, smallGap, 0)));
        plDefaultDownloadDirectory.add(lbDefaultDownloadDirectory, Misc.createGBC(0, 1, 1, new Insets(0, largerGap, 0, smallGap)));
        plDefaultDownloadDirectory.add(tfDefaultDownloadDirectory, Misc.createGBC(1, 1, -1, new Insets(0, 0, 0, smallerGap)));
        plDefaultDownloadDirectory.add(btDefaultDownloadDirectory, Misc.createGBC(2, 1, 1));
        plMain.add(plDefaultDownloadDirectory, Misc.createGBC(0, ++row, -2, insRowRight));
        // - Double download
        plMain.add(lbDoubleDownload, Misc.createGBC(0, ++row, 1, insRowLeft));
        plMain.add(cbDoubleDownload, Misc.createGBC(1, row, -1, insRowRight));
        // - Process downloaded files
        plMain.add(lbProcessDownloadedFiles, Misc.createGBC(0, ++row, 1, insRowLeft));
        plMain.add(cbProcessDownloadedFiles, Misc.createGBC(1, row, -1, insRowRight));
        // - Save viewed files
        plMain.add(lbSaveViewedFiles, Misc.createGBC(0, ++row, 1, insRowLeft));
        plMain.add(cbSaveViewedFiles, Misc.createGBC(1, row, -1, insRowRight));
        // - Upload version
        plMain.add(lbUploadVersion, Misc.createGBC(0, ++row, 1, insRowLeft));
        plMain.add(cbUploadVersion, Misc.createGBC(1, row, -1, insRowRight));
        // - Add main panel to scroller
        plScroller.setLayout(new GridBagLayout());
        // plMain is anchored to the top of the scroller so that extra height collects below it
        // rather than centering the form.
        gbc = Misc.createGBC(0, 0, 1, new Insets(rowGap, mediumGap, rowGap, mediumGap));
        gbc.anchor = GridBagConstraints.PAGE_START;
        plScroller.add(plMain, gbc);
        // - Add filler panel
        gbc = Misc.createGBC(0, 1, -1);
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        plScroller.add(new JPanel(), gbc);
        // - Add scroller to page
        setLayout(new BorderLayout());
        // An empty border keeps the scroll pane from drawing its own frame inside the page.
        scrPane.setBorder(BorderFactory.createEmptyBorder());
        add(scrPane, BorderLayout.CENTER);
        // - Render combo boxes within the main panel differently
        for (ListExComboBox comboBox : comboBoxes) {
            comboBox.setRenderer(new CommonComboBoxRenderer());
            comboBox.setBackground(comboBoxBackgroundColor);
        }
        // - Add listeners
        chkAdHocWarning.addItemListener(e -> spinAdHocWarning.getEditor().setEnabled(chkAdHocWarning.isSelected()));
        // Text field and browse button follow the checkbox; loadSettings sets the same state
        // directly because setSelected fires no item event when the state is unchanged.
        chkDefaultDownloadDirectory.addItemListener(e -> {
            tfDefaultDownloadDirectory.setEnabled(chkDefaultDownloadDirectory.isSelected());
            btDefaultDownloadDirectory.setEnabled(chkDefaultDownloadDirectory.isSelected());
        });
        btDefaultDownloadDirectory.addActionListener(e -> {
            // The chooser opens at the directory currently typed in the field.
            JFileChooser fileChooser = new JFileChooser(tfDefaultDownloadDirectory.getText());

            fileChooser.setDialogTitle("Standard-Downloadverzeichnis für ePA-Dateien festlegen");
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // The field is changed only when the user approves a folder; cancelling keeps the old
            // text, and focus returns to the field in both cases.
            if (fileChooser.showDialog(parameterDialog, "Auswählen") == JFileChooser.APPROVE_OPTION) {
                tfDefaultDownloadDirectory.setText(fileChooser.getSelectedFile().getAbsolutePath());
            }
            tfDefaultDownloadDirectory.requestFocusInWindow();
        });
    }

    @Override
    public void loadSettings() {
        // Controls are filled from the current in-memory values in Constants, not from the server.
        chkAdHocWarning.setSelected(Constants.GENERAL_ADHOC_EXPIRATION_WARNING_ACTIVE);
        // Enabled states are set explicitly because the item listeners do not fire when
        // setSelected leaves the checkbox state unchanged.
        spinAdHocWarning.getEditor().setEnabled(Constants.GENERAL_ADHOC_EXPIRATION_WARNING_ACTIVE);
        spinAdHocWarning.setValue(Constants.GENERAL_ADHOC_EXPIRATION_WARNING_DAYS);
        chkDefaultDownloadDirectory.setSelected(Constants.DOWNLOAD_USE_DEFAULT_DIRECTORY);
        tfDefaultDownloadDirectory.setEnabled(Constants.DOWNLOAD_USE_DEFAULT_DIRECTORY);
        btDefaultDownloadDirectory.setEnabled(Constants.DOWNLOAD_USE_DEFAULT_DIRECTORY);
        tfDefaultDownloadDirectory.setText(Constants.DOWNLOAD_DEFAULT_DIRECTORY);
        // Index 0 is "verschieben" (move) and index 1 is "kopieren" (copy), matching how
        // saveSettings maps index 0 back to true.
        cbDoubleDownload.setSelectedIndex(Constants.DOWNLOAD_MOVE_FILES_IF_EXISTING ? 0 : 1);
        // OPEN_FIRST and OPEN_ALL select indices 1 and 2; any other action falls back to index 0,
        // "Keine".
        switch (Constants.DOWNLOAD_POST_DOWNLOAD_ACTION) {
            case OPEN_FIRST -> cbProcessDownloadedFiles.setSelectedIndex(1);
            case OPEN_ALL -> cbProcessDownloadedFiles.setSelectedIndex(2);
            default -> cbProcessDownloadedFiles.setSelectedIndex(0);
        }
        cbSaveViewedFiles.setSelectedIndex(Constants.DOWNLOAD_SAVE_VIEWED_FILES_TEMPORARILY ? 0 : 1);
        // Index 1 ("Version 2.5") means UPLOAD_USE_V2 is true.
        cbUploadVersion.setSelectedIndex(Constants.UPLOAD_USE_V2 ? 1 : 0);
    }

    @Override
    public void saveSettings() {
        // The same string is written to the server and, after success, turned back into a
        // PostDownloadAction enum; any index other than 1 or 2 yields "none".
        String postDownloadAction = switch (cbProcessDownloadedFiles.getSelectedIndex()) {
            case 1 -> "openFirst";
            case 2 -> "openAll";
            default -> "none";
        };

        // --- Make settings persistent
        try {
            // A single server command sets all ^PRM nodes. The upload version is the item text
            // minus its first eight characters, e.g. "Version 2.5" becomes "2.5" and "Version 1"
            // becomes "1". The location node receives "temporary" or "downloadDirectory" from
            // cbSaveViewedFiles. The default directory is not sent to the server; it goes to local
            // preferences below.
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                String.format("S ^PRM(\"EPA\",\"general\",\"adhoc expiration warning\")=\"%s\"," +
                        "^PRM(\"EPA\",\"general\",\"adhoc expiration warning\",\"days\")=%d," +
                        "^PRM(\"EPA\",\"general\",\"adhoc expiration warning\")=\"%s\"," +
                        "^PRM(\"EPA\",\"general\",\"adhoc expiration warning\",\"days\")=%d," +
                        "^PRM(\"EPA\",\"download\",\"doubleDownload\")=\"%s\"," +
                        "^PRM(\"EPA\",\"download\",\"postDownloadAction\")=\"%s\"," +
                        "^PRM(\"EPA\",\"download\",\"location\")=\"%s\"," +
                        "^PRM(\"EPA\",\"download\",\"uploadVersion\")=\"%s\"",
                    chkAdHocWarning.isSelected() ? "1" : "0",
                    spinAdHocWarning.getValue(),
                    chkAdHocWarning.isSelected() ? "1" : "0",
                    spinAdHocWarning.getValue(),
                    cbDoubleDownload.getSelectedIndex() == 0 ? "move" : "copy",
                    postDownloadAction,
                    cbSaveViewedFiles.getSelectedIndex() == 0 ? "temporary" : "downloadDirectory",
                    cbUploadVersion.getSelectedItem().toString().substring(8)));

            // --- Store settings in memory and preferences
            Constants.GENERAL_ADHOC_EXPIRATION_WARNING_ACTIVE = chkAdHocWarning.isSelected();
            // The spinner's Integer value is unboxed via the cast; the model keeps it between 1
            // and 540.
            Constants.GENERAL_ADHOC_EXPIRATION_WARNING_DAYS = (int) spinAdHocWarning.getValue();
            // Whether to use the default directory and its path are stored both in Constants and
            // in the local "download" preferences node.
            Constants.DOWNLOAD_USE_DEFAULT_DIRECTORY = chkDefaultDownloadDirectory.isSelected();
            Constants.EPA_PREFERENCES.node("download").putBoolean("use_default_directory", Constants.DOWNLOAD_USE_DEFAULT_DIRECTORY);
            Constants.DOWNLOAD_DEFAULT_DIRECTORY = tfDefaultDownloadDirectory.getText();
            Constants.EPA_PREFERENCES.node("download").put("default_directory", Constants.DOWNLOAD_DEFAULT_DIRECTORY);
            Constants.DOWNLOAD_MOVE_FILES_IF_EXISTING = cbDoubleDownload.getSelectedIndex() == 0;
            // The enum is obtained from the same string that was written to the server, so both
            // stay consistent.
            Constants.DOWNLOAD_POST_DOWNLOAD_ACTION = DownloadSettings.PostDownloadAction.getPostDownloadAction(postDownloadAction);
            Constants.DOWNLOAD_SAVE_VIEWED_FILES_TEMPORARILY = cbSaveViewedFiles.getSelectedIndex() == 0;
        } catch (MumpsExecuteException | RemoteException ex) {
            // If the server write fails, no Constants or preferences are updated. The method
            // returns here, so the expiration check and restart prompt are skipped as well.
            evaClient.getLogger().log(Level.WARNING, "ePA-Downloadeinstellungen konnten nicht übernommen werden", ex);
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Elektronische Patientenakte", "Speichern fehlgeschlagen",
                    "<html>Die ePA-Einstellungen konnten nicht gespeichert werden.</html>");
            return;
        }

        // This runs only after the server write succeeded. A new check is requested only when
        // the warning settings changed.
        if ((Constants.GENERAL_ADHOC_EXPIRATION_WARNING_ACTIVE != this.authorizationExpirationWarningActive)
                || (Constants.GENERAL_ADHOC_EXPIRATION_WARNING_DAYS != this.authorizationExpirationDays)) {
            // The dialog is only flagged here; the check itself is left to the parameter dialog.
            parameterDialog.setCheckAuthorizationExpirationWarning(true);
        }
        // Compares the stored upload flag with the new selection; a restart prompt appears only
        // when they differ.
        if (Constants.UPLOAD_USE_V2 != (cbUploadVersion.getSelectedIndex() == 1)) {
            String choice = EvaJnaDialog.getInstance(evaClient).showDialog(this, null, "Elektronische Patientenakte",
                "ePA neu starten", "<html>Sie haben die Upload-Version der ePA geändert. Damit die<br>Änderung wirksam wird, muss die eAP neu gestartet werden.<br><br>Möchten Sie die ePA jetzt neu starten?</html>",
                "2", true, "");

            // The restart runs only when the dialog returns "2"; any other answer leaves the
            // setting saved on the server, to take effect at the next start.
            if (choice.equals("2")) {
                // The active plugin is closed before the delayed relaunch is submitted to the
                // client's executor.
                evaClient.closeActivePlugin();
                evaClient.getSwExecutorService().submit(() -> {
                    // The main frame shows a wait cursor for about two seconds, then the cursor is
                    // reset before the terminal command is run.
                    evaClient.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    util.Misc.sleep(2000);
                    evaClient.getMainFrame().setCursor(Cursor.getDefaultCursor());
                    try {
                        // The ePA is relaunched by running "epa" in the terminal for the current
                        // UCI; if that fails, the user is told to restart it manually.
                        evaClient.executeInTerminal(evaClient.getUCI(), false, "epa");
                    } catch (MumpsExecuteException | RemoteException ex) {
                        evaClient.getLogger().log(Level.SEVERE, "ePA konnte nicht neu gestartet werden", ex);
                        EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Elektronische Patientenakte", "Neustart fehlgeschlagen",
                                "<html>Aufgrund eines unbekannten Fehlers konnte die ePA nicht automatisch neu gestartet werden.<br>Bitte starten Sie die ePA manuell neu.</html>");
                    }
                });
            }
        }
    }
}
