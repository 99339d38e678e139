/*
 * Builds the recall module's toolbar controls: filter, contact, new-entry, consent-form and
 * settings buttons, plus three contact-method radio buttons. It publishes them through static
 * fields so other recall dialogs can reach them. Each construction rebuilds every control and
 * overwrites those fields. The filter button reads the static filter state that setfiltersetting
 * stores and passes it to a new RecallListDialog. The contact button first collects the checked
 * rows of AllPatientsTable through getSelectedPatientIds.
 */
package de.dalredor.EVAClient.module.recall.gui.dialog;

import at.sms.business.sdk.exception.AuthorizationFailedException;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideToggleButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.table.AllPatientsTable;
import de.dalredor.EVAClient.module.recall.util.Constants;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

/**
 * Die Klasse legt die Button mit ihren Funktionen und Fonts fest.
 */
public class RecallButtonModel extends JButton implements ActionListener {

    /**
     * Static, so after several constructions these names refer to the buttons built by the most
     * recent RecallButtonModel instance.
     */
    static public JideButton einverdButton, pAbbrechenButton, einstellungenButton, konktmethodeButton;

    static public JRadioButton kPhone, kSMS, kEMAIL;

    static public JideButton neueintragButton, filterButton, kontaktButton;

    static public JMenuItem neuerEintragItem, erstellenItem, drückItem, einversandItem, gdrückItem;

    private EVAClientInterface evaClient;

    static public ButtonGroup kgroup;

    /**
     * Filter state handed to each RecallListDialog that the filter button opens; it starts as "0"
     * with an empty recall type and null dates until setfiltersetting is called.
     */
    private static String showfiltersetting = "0";
    private static Calendar calVon, calBis;

    private static String recallArt = "";

    public RecallButtonModel(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        initComponent();
    }

    private void initComponent() {

        filterButton = createJideButton("Tabelle filtern", Icons.getImageIcon("16", "actions", "edit-find-user"));
        filterButton.setMnemonic(KeyEvent.VK_T);
        filterButton.setFont(Constants.FONT_14);
        filterButton.setForeground(Color.BLACK);
        filterButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Reads the static filter fields at the moment of the click, so each opening
                // reflects the last setfiltersetting call made before it.
                final RecallListDialog dialog = new RecallListDialog(evaClient, showfiltersetting, recallArt, calVon, calBis);
            }
        });

        kontaktButton = createJideButton("Kontaktieren", Constants.CONTACT_ICON);
        kontaktButton.setMnemonic(KeyEvent.VK_K);
        kontaktButton.setFont(Constants.FONT_14);
        kontaktButton.setForeground(Color.BLACK);
        kontaktButton.setSelected(false);
        kontaktButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Opens the contact dialog only when at least one patient row is checked. With
                    // none checked, an OK dialog anchored on the contact button asks the user to
                    // select patients.
                    if (getSelectedPatientIds().size() > 0) {
                        final RecallKontaktDialog dialog = new RecallKontaktDialog(evaClient);
                    } else {
                        OkDialog.getInstance(evaClient).showDialog(RecallButtonModel.kontaktButton, null, 0, "Recall", "",
                            "<html>Sie haben keinen Patienten ausgew\u00e4hlt.<br>Bitte w\u00e4hlen Sie einen oder mehrere Patienten aus,<br>die Sie kontaktieren m\u00f6chten.</html>");
                    }
                } catch (AuthorizationFailedException ex) {
                    // An authorization failure from the calls in the try block is logged at SEVERE
                    // on the shared Recall client logger; the user sees no dialog for it.
                    Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                }
            }
        });

        neueintragButton =
                createJideButton("Neueintrag", Icons.getImageIcon("16", "actions", "list-add"));
        neueintragButton.setMnemonic(KeyEvent.VK_N);
        neueintragButton.setFont(Constants.FONT_14);
        neueintragButton.setForeground(Color.BLACK);
        neueintragButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                final NeuEintragDialog dialog = new NeuEintragDialog();
            }
        });

        // The HTML label breaks the caption over two lines inside the button.
        einverdButton =
                createJideButton("<html>Einverst\u00e4ndnis<br>erkl\u00e4rung ausf\u00fcllen<br></html>",
                Icons.getImageIcon("16", "mimetypes",
                "application-vnd.oasis.opendocument.text"));
        einverdButton.setMnemonic(KeyEvent.VK_E);
        einverdButton.setFont(Constants.FONT_14);

        einstellungenButton =
                createJideButton("Einstellungen", Constants.SETTINGS_ICON_BIG);
        einstellungenButton.setMnemonic(KeyEvent.VK_E);
        einstellungenButton.setForeground(Color.WHITE);
        einstellungenButton.setFont(Constants.FONT_14);
        einstellungenButton.setHorizontalAlignment(SwingConstants.CENTER);

        // The labels are empty, so the icon and tooltip are the only way to tell the three contact
        // methods apart.
        kPhone = createRadioButton("", Constants.PHONE_ICON);
        kPhone.setToolTipText("Anrufen");
        kSMS = createRadioButton("", Constants.SMS_ICON);
        kSMS.setToolTipText("SMS");
        kEMAIL = createRadioButton("", Constants.EMAIL_ICON);
        kEMAIL.setToolTipText("EMAIL");

        // Grouping makes the three methods mutually exclusive: selecting one deselects the others.
        kgroup = new ButtonGroup();
        kgroup.add(kPhone);
        kgroup.add(kSMS);
        kgroup.add(kEMAIL);
    }

    /**
     * Replaces all four filter values at once. Null calendars are stored as given and passed to
     * the next RecallListDialog.
     */
    public static void setfiltersetting(String showfilter, String recallart, Calendar calvon, Calendar calbis) {
        showfiltersetting = showfilter;
        recallArt = recallart;
        calVon = calvon;
        calBis = calbis;
    }

    public static String getfiltersetting() {
        return showfiltersetting;
    }

    /**
     * Every button and radio button built by the helpers registers this instance, so their events
     * land here. The body is empty, so only the separately added anonymous listeners act on a
     * click.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

    }

    /**
     * A row counts when column 0 holds Boolean true, and its id is read from column 3. For rows
     * whose column 0 is true, false, true, the ids of rows 0 and 2 are returned in row order. An
     * empty table or no checked rows gives an empty list, and a non-Integer value in column 3 of a
     * checked row throws ClassCastException.
     */
    public List<Integer> getSelectedPatientIds() {
        List<Integer> patientId = new ArrayList<>();

        for (int i = 0; i < AllPatientsTable.getTableModel().getRowCount(); i++) {
            Object value = AllPatientsTable.getTableModel().getValueAt(i, 0);
            if (value instanceof Boolean && value.equals(true)) {
                patientId.add((Integer) AllPatientsTable.getTableModel().getValueAt(i, 3));
            }
        }
        return patientId;
    }

    private JRadioButton createRadioButton(String name, Icon icon) {
        final JRadioButton Item = new JRadioButton(name, icon);
        Item.addActionListener(this);
        return Item;
    }

    private JideButton createJideButton(String name, Icon icon) {
        final JideButton button = new JideButton(name, icon);
        button.setBackground(Color.WHITE);
        button.setForeground(Color.BLACK);
        // Insets run top, left, bottom, right: 8 pixels above and below, 3 on the left and 7 on
        // the right.
        button.setMargin(new Insets(8, 3, 8, 7));
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.addActionListener(this);
        return button;
    }

    /**
     * Toggle variant with a white background, FONT_13 text and left alignment but no margin
     * setting; it also registers this instance as listener.
     */
    private JideToggleButton createJideToogleButton(String name, Icon icon) {
        final JideToggleButton button = new JideToggleButton(name, icon);
        button.setBackground(Color.WHITE);
        button.setForeground(Color.WHITE);
        button.setFont(Constants.FONT_13);
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.addActionListener(this);
        return button;
    }
}
