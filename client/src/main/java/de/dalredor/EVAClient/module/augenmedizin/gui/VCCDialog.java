/*
 * Modal Swing form for one VCC entry of the current patient: an exam type, three right/left visus
 * pairs, a source and a remark, written to the server as one fixed-column line through the EVA
 * connector. The constructor builds the grid and, when parameters start with "K", preloads an
 * existing entry before showing the dialog; since the dialog is modal, the constructor returns
 * only after it is closed. showValues sets lfdnr, lastDatadatum and lastDataloaded, and save reads
 * them to overwrite that entry instead of adding a new running number. Saving runs SaveAction,
 * then exit, save and getFormattedString, and the dialog stays open when the write fails.
 */
package de.dalredor.EVAClient.module.augenmedizin.gui;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.MaxLengthKeyAdapter;
import de.dalredor.EVAClient.module.augenmedizin.helpers.StringHelper;
import de.dalredor.EVAClient.module.augenmedizin.helpers.StringProviderAugenMedizin;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import util.Misc;

/**
 * Formular Visus (VCC): Art der Verträglichkeitsprüfung, drei Visuswerte je Auge, Quelle und
 * Bemerkung. Wie die übrigen Formulare wird der Eintrag mit writeToFallakte^AUGVCC in die Fallakte
 * übernommen; der Tagesknoten ^SD(pat,"VCC"_datum) hält die höchste laufende Nummer, ^SD(pat,"VCC")
 * den Tag des letzten Eintrags.
 *
 * Aufbau eines Eintrags (feste Spalten): Art 1-8, je Wert rechts und links 7 Zeichen ab 10, Quelle
 * ab 53 (10 Zeichen), Bemerkung ab 64 (33 Zeichen).
 */
public class VCCDialog extends JDialog {

    /**
     * The offsets are zero-based, while the class comment counts from 1. Art takes 8 characters
     * plus a space (0-8), and the six values take 7 each from 9 to 50. A space at 51 follows, then
     * Quelle at 52-61, another space at 62 and Bemerkung from 63. getFormattedString and
     * showValues must agree on these numbers.
     */
    private static final int POS_WERTE = 9;
    private static final int LEN_WERT = 7;
    private static final int POS_QUELLE = 52;
    private static final int LEN_QUELLE = 10;
    private static final int POS_BEMERKUNG = 63;
    private static final int LEN_BEMERKUNG = 33;

    private final EVAClientInterface evaClient;
    private final Logger logger;
    private final String modul;
    private final StringHelper stringHelper = new StringHelper();
    /**
     * Only the titles of entries 0 to 5 are read, in row order: type, three value rows, source and
     * remark. The list therefore needs at least six entries.
     */
    private final ArrayList<TraitAugenMedizin> traits;

    private JComboBox<String> cTyp;
    /**
     * Index i holds the right and left value of row i. These are saved in the order R0 L0 R1 L1 R2
     * L2.
     */
    private final JTextField[] tWertR = new JTextField[3];
    private final JTextField[] tWertL = new JTextField[3];
    private JTextField tQuelle;
    private JTextField tBemerkung;
    private JButton saveButton;
    private JButton cancelButton;

    /**
     * Day key in yyMMdd form of the entry loaded by showValues. It is set only together with
     * lastDataloaded.
     */
    private String lastDatadatum;
    /**
     * Running number of the entry within its day. It is reused when an entry was loaded, and
     * recomputed in save otherwise.
     */
    private Integer lfdnr;
    private boolean lastDataloaded = false;
    /**
     * Reset by exit before each save and set by save's catch block. exit reads it to decide
     * whether the dialog may close.
     */
    private boolean saveFailed = false;

    enum ActionEnum {

        SAVE, CANCEL
    }

    public VCCDialog(EVAClientInterface evaClient, EVAConnector connector, String parameters, String modul) {

        // Modal owner dialog, so the setVisible call at the end of this constructor blocks until
        // dispose.
        super(evaClient.getMainFrame(), true);
        this.evaClient = evaClient;
        this.logger = evaClient.getLogger();
        this.modul = modul;
        traits = StringProviderAugenMedizin.provideTraits(modul);

        setTitle(StringProviderAugenMedizin.getHeader(modul) + " " + new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
        List<Image> imageList = evaClient.getIconImages();
        if (imageList != null) {
            setIconImages(imageList);
        }
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Closing the window goes through exit, so the active plugin is closed as with the Cancel
        // button.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit(ActionEnum.CANCEL);
            }
        });

        initComponents();

        // Wie bei den anderen Formularen: "K" + Modul zeigt die Werte des heutigen Tages zur
        // Korrektur, "K" + Modul + "_" + dd.MM.yyyy die Werte dieses Tages.
        String aktdate = new SimpleDateFormat("yyMMdd").format(new Date());
        // Only correction calls preload values; otherwise the form starts empty and save appends a
        // new running number for today.
        if (parameters.startsWith("K")) {
            // Removes every "K", the module name and the underscore, leaving either nothing
            // (meaning today) or a dd.MM.yyyy date.
            String tmp = parameters.replace("K", "").replace(modul, "").replace("_", "");
            String datum = aktdate;
            if (!tmp.isEmpty()) {
                try {
                    // Converts the dd.MM.yyyy argument to the yyMMdd day key. On a parse error it
                    // is logged and today's key is kept.
                    datum = new SimpleDateFormat("yyMMdd").format(new SimpleDateFormat("dd.MM.yyyy").parse(tmp));
                } catch (java.text.ParseException ex) {
                    logger.log(Level.SEVERE, null, ex);
                }
            }
            showValues(datum);
        }

        pack();
        setLocationRelativeTo(evaClient.getMainFrame());
        setResizable(true);
        // The packed size becomes the minimum, so resizing can only enlarge the form.
        setMinimumSize(new Dimension(getWidth(), getHeight()));
        Misc.unifyComponentSize(new JComponent[]{saveButton, cancelButton});
        Misc.setMoveDefaultButton(this, saveButton, new JComponent[]{cancelButton});
        cTyp.requestFocusInWindow();
        setVisible(true);
    }

    private void initComponents() {

        JPanel container = new JPanel(new BorderLayout());
        JPanel gridContainer = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridy = 0;
        gbc.gridx = 0;
        // Header labels fill row 0 from column 0; each addRow call then starts a new row below
        // them.
        for (String tableHeading : StringProviderAugenMedizin.provideTableHeadings(modul)) {
            gridContainer.add(new JLabel(StringProviderAugenMedizin.parseBold(tableHeading)), gbc);
            gbc.gridx++;
        }

        // Entry 0 of this list counts as "no type": getFormattedString saves an empty type for it,
        // and showValues never selects it.
        cTyp = new JComboBox<>(stringHelper.getArtenVCC());
        addRow(gridContainer, gbc, traits.get(0).getTitleGerman().trim(), cTyp, null);
        for (int i = 0; i < 3; i++) {
            tWertR[i] = visusField("Visus rechts");
            tWertL[i] = visusField("Visus links");
            addRow(gridContainer, gbc, traits.get(i + 1).getTitleGerman().trim(), tWertR[i], tWertL[i]);
        }
        tQuelle = new JTextField("", 15);
        tQuelle.addKeyListener(new MaxLengthKeyAdapter(LEN_QUELLE));
        addRow(gridContainer, gbc, traits.get(4).getTitleGerman().trim(), tQuelle, null);
        // The remark field is as wide as its stored length and spans two columns, the right and
        // left value columns.
        tBemerkung = new JTextField("", LEN_BEMERKUNG);
        tBemerkung.addKeyListener(new MaxLengthKeyAdapter(LEN_BEMERKUNG));
        gbc.gridx = 0;
        gbc.gridy++;
        gridContainer.add(new JLabel(traits.get(5).getTitleGerman().trim()), gbc);
        gbc.gridx++;
        gbc.gridwidth = 2;
        gridContainer.add(tBemerkung, gbc);
        gbc.gridx = 0;
        gbc.gridy++;
        // The weight, fill and width set here stay on gbc, so they would carry over to anything
        // added after the separator.
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 5;
        gridContainer.add(new JSeparator(), gbc);

        JPanel southPanel = new JPanel(new FlowLayout());
        saveButton = new JButton(new SaveAction());
        cancelButton = new JButton(new CancelAction());
        southPanel.add(saveButton);
        southPanel.add(cancelButton);

        // F9 clicks the save button, so it goes through SaveAction's field check just like a mouse
        // click.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "SAVE");
        rootPane.getActionMap().put("SAVE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveButton.doClick();
            }
        });
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CLOSE");
        rootPane.getActionMap().put("CLOSE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exit(ActionEnum.CANCEL);
            }
        });
        // Arrow-key navigation follows this order, which interleaves right and left per row and
        // matches the visual layout.
        Misc.addArrowKeyListener(new JComponent[]{cTyp, tWertR[0], tWertL[0], tWertR[1], tWertL[1], tWertR[2], tWertL[2], tQuelle, tBemerkung, saveButton, cancelButton});

        JPanel mainPanel = new JPanel();
        mainPanel.add(gridContainer);
        container.add(mainPanel, BorderLayout.CENTER);
        container.add(southPanel, BorderLayout.SOUTH);
        container.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(container);
    }

    /**
     * Moves to the next grid row and places the label in column 0, the right component in 1, and
     * the left in 2 when given.
     */
    private void addRow(JPanel panel, GridBagConstraints gbc, String title, JComponent right, JComponent left) {
        gbc.gridx = 0;
        gbc.gridy++;
        panel.add(new JLabel(title), gbc);
        gbc.gridx++;
        panel.add(right, gbc);
        if (left != null) {
            gbc.gridx++;
            panel.add(left, gbc);
        }
    }

    /**
     * A field that loses focus permanently with text failing checkVisus shows a warning. Focus is
     * then handed back later, after the current focus change has finished, so the user must fix
     * the value before leaving.
     */
    private JTextField visusField(String subTitle) {
        final JTextField field = new JTextField("", 15);
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary() && !stringHelper.checkVisus(field.getText())) {
                    EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE, "Formatfehler", subTitle,
                            "Bitte geben Sie den Wert im Format 0.00p ein. Der Wert darf max. 2.00p sein.");
                    SwingUtilities.invokeLater(field::grabFocus);
                }
            }
        });
        return field;
    }

    /**
     * Runs the format check that belongs to the given field; other components pass.
     */
    private boolean isValidInput(JTextField field) {
        // Only the six visus fields have a format; source, remark and any other field always pass.
        for (int i = 0; i < 3; i++) {
            if (field == tWertR[i] || field == tWertL[i]) {
                return stringHelper.checkVisus(field.getText());
            }
        }
        return true;
    }

    /**
     * Lädt den Eintrag mit der höchsten laufenden Nummer des Tages in die Felder; ein späteres
     * Speichern überschreibt ihn.
     */
    private void showValues(String datum) {
        try {
            // The day node holds the highest running number of that day; an empty answer means no
            // entry exists, and the form stays blank.
            String answer = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + datum + "\"))");
            if (answer == null || answer.isEmpty()) {
                return;
            }
            // A non-numeric answer throws here, before any field is filled. lastDataloaded then
            // stays false and a later save appends.
            lfdnr = Integer.valueOf(answer);
            String values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + datum + "\"," + lfdnr + "))");
            // The stored type was cut to 8 characters, so the combo item is found by prefix,
            // starting at index 1 to skip the empty entry.
            String typ = column(values, 0, 8);
            for (int i = 1; i < cTyp.getItemCount(); i++) {
                if (cTyp.getItemAt(i).startsWith(typ) && !typ.isEmpty()) {
                    cTyp.setSelectedIndex(i);
                    break;
                }
            }
            for (int i = 0; i < 3; i++) {
                // Row i's right value starts at 9 + 14·i and its left value at 16 + 14·i. For row
                // 2 that gives 37 and 44, ending at 51.
                tWertR[i].setText(column(values, POS_WERTE + 2 * i * LEN_WERT, LEN_WERT));
                tWertL[i].setText(column(values, POS_WERTE + (2 * i + 1) * LEN_WERT, LEN_WERT));
            }
            tQuelle.setText(column(values, POS_QUELLE, LEN_QUELLE));
            tBemerkung.setText(column(values, POS_BEMERKUNG, LEN_BEMERKUNG));
            lastDatadatum = datum;
            lastDataloaded = true;
            // Shows the loaded day instead of today by rebuilding dd.MM.20yy from the yyMMdd key.
            setTitle(StringProviderAugenMedizin.getHeader(modul) + " " + datum.substring(4, 6) + "." + datum.substring(2, 4) + ".20" + datum.substring(0, 2));
        } catch (RemoteException | MumpsExecuteException | NumberFormatException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Cuts a fixed column and trims it. Parts past the end of a short line yield "", and a column
     * cut off by the line end is clipped rather than throwing.
     */
    private static String column(String values, int start, int len) {
        if (values.length() <= start) {
            return "";
        }
        return values.substring(start, Math.min(values.length(), start + len)).trim();
    }

    /**
     * Baut die Zeile in festen Spalten; die Art wird ohne Zusatz in Klammern abgelegt.
     */
    String getFormattedString() {
        StringBuilder sb = new StringBuilder();
        // Index 0 (no type) is stored as an empty type.
        String typ = cTyp.getSelectedIndex() > 0 ? (String) cTyp.getSelectedItem() : "";
        // Drops a trailing " [...]" note so that only the type name is stored. It is then padded
        // or cut to 8 characters and followed by a space.
        if (typ.contains(" [")) {
            typ = typ.substring(0, typ.indexOf(" ["));
        }
        sb.append(String.format("%-8.8s ", typ));
        for (int i = 0; i < 3; i++) {
            // Each formatted value is left-justified to 7 characters and is not cut, so a longer
            // value would shift every later column.
            sb.append(String.format("%-" + LEN_WERT + "s", stringHelper.formatVisus(tWertR[i].getText().trim())));
            sb.append(String.format("%-" + LEN_WERT + "s", stringHelper.formatVisus(tWertL[i].getText().trim())));
        }
        sb.append(' ');
        // The source is padded or cut to exactly 10 characters plus a space, which places the
        // remark at offset 63. The remark is appended as typed.
        sb.append(String.format("%-" + LEN_QUELLE + "." + LEN_QUELLE + "s ", tQuelle.getText()));
        sb.append(tBemerkung.getText());
        return sb.toString();
    }

    private void save() {
        String aktdate = new SimpleDateFormat("yyMMdd").format(new Date());
        // A loaded entry is written back under its own day and number; otherwise today's key is
        // used.
        String datum = lastDataloaded ? lastDatadatum : aktdate;
        try {
            if (!lastDataloaded) {
                lfdnr = 1;
                String tmp = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + aktdate + "\"))");
                // An empty or "0" day node starts at 1; otherwise the highest existing number is
                // increased by one, so 3 gives 4.
                if (!tmp.isEmpty() && !"0".equals(tmp)) {
                    lfdnr = Integer.valueOf(tmp) + 1;
                }
            }
            String value = getFormattedString();
            // A blank line is not written, and since saveFailed stays false the dialog still
            // closes.
            if (value.trim().isEmpty()) {
                return;
            }
            // Double quotes are doubled so the value stays one string literal in the server
            // command.
            String command = "D writeToFallakte^AUG" + modul + "(" + evaClient.getPatientID() + ",\"" + evaClient.getDokumentationsKuerzel() + "\",\""
                    + value.replace("\"", "\"\"") + "\"," + datum + "," + lfdnr + ") S ^XKO(\"K\",\"" + evaClient.getEIO() + "\",\"XKOPF_" + evaClient.getEvaRandomID() + "\")=\"" + evaClient.getEvaRandomID() + "\"";
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            evaClient.sendEVATerminalCode("X");
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
            // Marks the failure so that exit keeps the dialog open after the error message.
            saveFailed = true;
            EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.ERROR_MESSAGE, "Fehler", "Speichern",
                    "Der Eintrag konnte nicht gespeichert werden.");
        }
    }

    private void exit(ActionEnum actionEnum) {
        if (actionEnum == ActionEnum.SAVE) {
            // Clears any earlier failure so that only this save attempt decides whether the dialog
            // closes.
            saveFailed = false;
            save();
            if (saveFailed) {
                return;
            }
        }
        evaClient.closeActivePlugin();
        dispose();
    }

    private class SaveAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

        public SaveAction() {
            putValue(Action.NAME, StringProviderAugenMedizin.SAVE_BUTTON_TITLE);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(Action.SHORT_DESCRIPTION, StringProviderAugenMedizin.SAVE_BUTTON_DESCRIPTION);
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Component owner = getFocusOwner();
            // F9 and the mnemonic fire the button without moving focus, so the field's focus-lost
            // check would not run. Moving focus away triggers the warning and the refocus, and the
            // save is abandoned.
            if (owner instanceof JTextField && !isValidInput((JTextField) owner)) {
                // leaving the field runs its format check and returns the focus to it
                owner.transferFocus();
                return;
            }
            exit(ActionEnum.SAVE);
        }
    }

    private class CancelAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

        public CancelAction() {
            putValue(Action.NAME, StringProviderAugenMedizin.CANCEL_BUTTON_TITLE);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
            putValue(Action.SHORT_DESCRIPTION, StringProviderAugenMedizin.CANCEL_BUTTON_DESCRIPTION);
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            exit(ActionEnum.CANCEL);
        }
    }
}
