/*
 * Shows a dialog that loads a keystore file with a password into a read-only table of entries and
 * their validity dates, then imports, exports or deletes entries through the loaded
 * KeyStoreEntries. The suggested keystore path is read from the database when the dialog is built.
 * A load has to come first: loadEntries sets keyStoreEntries, leaves it null after a failed load,
 * and each action checks it before acting. Import and delete reload the table afterwards. Export
 * only reports in the status line whether the target file exists.
 */
package de.dalredor.EVAClient.kvconnect.keystoremanager.ui;

import de.dalredor.EVAClient.kvconnect.keystoremanager.data.KeyStoreEntries;
import de.dalredor.EVAClient.kvconnect.keystoremanager.data.enums.CertificateExtension;
import de.dalredor.EVAClient.kvconnect.keystoremanager.data.enums.KeyStoreState;
import de.dalredor.EVAClient.kvconnect.keystoremanager.helper.DatabaseConnection;
import de.dalredor.EVAClient.kvconnect.keystoremanager.helper.LocalDateRenderer;
import de.dalredor.EVAClient.kvconnect.keystoremanager.helper.Mappings;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.File;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Keystore Manager des KV-Connect-Plugins: listet die Einträge eines Keystores mit ihrer Gültigkeit,
 * importiert Schlüsselpaare, exportiert Schlüsselpaare oder Zertifikatsketten und löscht Einträge.
 * Der vorgeschlagene Keystore steht in ^PRM("KVCONNECT","KEYSTORE").
 */
@SuppressWarnings("serial")
public class KeyStoreManager extends JDialog
{
    /**
     * These are the choices in chooseType's combo box, and Mappings.typeToExtension turns the
     * chosen string into a CertificateExtension, so the two must stay in step.
     */
    public static final String[] TYPES = { "Schlüsselpaar", "Zertifikatskette" };

    private final JTextField locationField = new JTextField(40);
    private final JPasswordField passwordField = new JPasswordField(15);
    private final JLabel statusLabel = new JLabel(" ");
    /**
     * The column classes drive both sorting and rendering. The auto-created row sorter orders
     * "Nr." as Integer, so 2 comes before 10, and the dates in calendar order. LocalDate also
     * selects the date renderer installed in initComponents. Cells are never editable, so the
     * table only ever mirrors the last load.
     */
    private final DefaultTableModel model = new DefaultTableModel(new Object[] { "Nr.", "Alias", "Gültig ab", "Gültig bis" }, 0)
    {
        @Override
        public boolean isCellEditable(final int row, final int column)
        {
            return false;
        }

        @Override
        public Class<?> getColumnClass(final int column)
        {
            // Every column past the alias, meaning both validity columns, reports LocalDate.
            return column == 0 ? Integer.class : column == 1 ? String.class : LocalDate.class;
        }
    };
    private final JTable table = new JTable(model);
    /**
     * This is null until a load succeeds and is set back to null when a load fails.
     */
    private KeyStoreEntries keyStoreEntries;

    public KeyStoreManager(final Window parent, final Dimension size, final EVAConnector connector, final String uci)
    {
        super(parent, uci + " - Keystore Manager", ModalityType.MODELESS);
        // Puts the stored keystore path into the field, so pressing "Laden" works without
        // browsing.
        locationField.setText(DatabaseConnection.getCommand(connector, uci, "W $G(^PRM(\"KVCONNECT\",\"KEYSTORE\"))"));
        initComponents();
        setPreferredSize(size);
        pack();
        setLocationRelativeTo(parent);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    private void initComponents()
    {
        final JButton browseButton = new JButton("...");
        browseButton.addActionListener(e -> {
            final File file = chooseFile(locationField.getText(), false);
            if (file != null) locationField.setText(file.getAbsolutePath());
        });
        final JButton loadButton = new JButton("Laden");
        loadButton.addActionListener(e -> loadEntries());
        // Pressing Enter in the password field triggers a load.
        getRootPane().setDefaultButton(loadButton);

        final JPanel north = new JPanel(new MigLayout("", "[][grow,fill][]"));
        north.add(new JLabel("Keystore:"));
        north.add(locationField);
        north.add(browseButton, "wrap");
        north.add(new JLabel("Passwort:"));
        north.add(passwordField, "split 2, growx 0");
        north.add(loadButton, "wrap");

        table.setAutoCreateRowSorter(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setDefaultRenderer(LocalDate.class, new LocalDateRenderer()
        {
            @Override
            public Component getTableCellRendererComponent(final JTable t, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
            {
                final Component c = super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
                // abgelaufene Zertifikate rot
                if (!isSelected) c.setForeground(column == t.convertColumnIndexToView(3) && isExpired((LocalDate) value) ? Color.RED : t.getForeground());
                return c;
            }
        });
        // Column 0 gets a plain renderer in place of the table's default one for Integer cells.
        table.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer());
        table.getColumnModel().getColumn(0).setMaxWidth(50);

        final JButton importButton = new JButton("Importieren");
        importButton.addActionListener(e -> importEntry());
        final JButton exportButton = new JButton("Exportieren");
        exportButton.addActionListener(e -> exportEntry());
        final JButton deleteButton = new JButton("Löschen");
        deleteButton.addActionListener(e -> deleteEntry());
        final JButton closeButton = new JButton("Schließen");
        closeButton.addActionListener(e -> dispose());
        final JPanel south = new JPanel(new BorderLayout());
        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(importButton);
        buttons.add(exportButton);
        buttons.add(deleteButton);
        buttons.add(closeButton);
        statusLabel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
        south.add(statusLabel, BorderLayout.WEST);
        south.add(buttons, BorderLayout.EAST);

        add(north, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
    }

    public static boolean isExpired(final LocalDate validTo)
    {
        // A null date is not expired. A date of today is still valid, and only a date before today
        // counts as expired, so an entry ending yesterday returns true.
        return validTo != null && validTo.isBefore(LocalDate.now());
    }

    /**
     * Liest den Keystore neu ein und füllt die Tabelle; gibt den Zustand des Keystores zurück.
     */
    public KeyStoreState loadEntries()
    {
        // The rows are cleared first, so a failed load leaves an empty table rather than stale
        // rows.
        model.setRowCount(0);
        // Each load builds a new KeyStoreEntries, so both the path (trimmed of surrounding spaces)
        // and the password are read again.
        keyStoreEntries = new KeyStoreEntries(new File(locationField.getText().trim()), new String(passwordField.getPassword()));
        final KeyStoreState state = keyStoreEntries.setEntries();
        if (state == KeyStoreState.SUCCESS) {
            int expired = 0;
            for (final Vector<String> entry : keyStoreEntries.getEntries()) {
                // Entry fields are used by index: 0 is the number, 1 the alias, 2 the start date
                // and 3 the end date. A date that does not parse throws a DateTimeParseException,
                // which is not caught here.
                final LocalDate validTo = toLocalDate(entry.get(3));
                if (isExpired(validTo)) expired++;
                model.addRow(new Object[] { Integer.valueOf(entry.get(0)), entry.get(1), toLocalDate(entry.get(2)), validTo });
            }
            // For example, 5 rows with 2 expired give "5 Einträge, davon 2 abgelaufen". With none
            // expired the suffix is left out.
            statusLabel.setText(model.getRowCount() + " Einträge" + (expired > 0 ? ", davon " + expired + " abgelaufen" : ""));
        } else {
            keyStoreEntries = null;
            statusLabel.setText(state.getDescription());
        }
        return state;
    }

    /**
     * Wandelt das Datum eines Eintrags (Form von Date.toString) in ein LocalDate.
     */
    public static LocalDate toLocalDate(final String date)
    {
        // The zone is dropped, and the date is the calendar day in the zone given by the string
        // itself.
        return ZonedDateTime.parse(date, Mappings.getKeyStoreFormatter()).toLocalDate();
    }

    private String getSelectedAlias()
    {
        final int row = table.getSelectedRow();
        if (row < 0 || keyStoreEntries == null) {
            JOptionPane.showMessageDialog(this, "Bitte wählen Sie einen Eintrag aus.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        // The selected view row is converted to a model row because sorting may have reordered the
        // table. Column 1 of the model holds the alias.
        return (String) model.getValueAt(table.convertRowIndexToModel(row), 1);
    }

    private CertificateExtension chooseType(final String title)
    {
        final JComboBox<String> typeBox = new JComboBox<>(TYPES);
        // Cancelling or closing the dialog returns null, and the callers then stop.
        if (JOptionPane.showConfirmDialog(this, typeBox, title, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return null;
        return Mappings.typeToExtension((String) typeBox.getSelectedItem());
    }

    private File chooseFile(final String path, final boolean save)
    {
        // The chooser opens in the parent folder of the given path, with that file preselected. A
        // bare name such as the suggested export name has no parent folder, so the chooser falls
        // back to its default directory.
        final JFileChooser chooser = new JFileChooser(path == null || path.isEmpty() ? null : new File(path).getParentFile());
        if (path != null && !path.isEmpty()) chooser.setSelectedFile(new File(path));
        final int result = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
        return result == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    private void importEntry()
    {
        if (keyStoreEntries == null) {
            JOptionPane.showMessageDialog(this, "Bitte laden Sie zuerst den Keystore.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        final CertificateExtension extension = chooseType("Importieren");
        if (extension == null) return;
        final File file = chooseFile(null, false);
        if (file == null) return;
        final JPasswordField pinField = new JPasswordField(15);
        // This asks for the password of the file being imported, which is separate from the
        // keystore password.
        if (JOptionPane.showConfirmDialog(this, pinField, "Passwort von " + file.getName(), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        keyStoreEntries.importEntry(new String(pinField.getPassword()), file.getAbsolutePath(), extension);
        // The result of the import is not checked here. The reload is what makes the outcome
        // visible in the table and the status line.
        loadEntries();
    }

    private void exportEntry()
    {
        final String alias = getSelectedAlias();
        if (alias == null) return;
        final CertificateExtension extension = chooseType("Exportieren");
        if (extension == null) return;
        // The suggested name is the alias, a dot and the extension text.
        final File file = chooseFile(alias + "." + extension.getExtension(), true);
        if (file == null) return;
        keyStoreEntries.exportEntry(alias, file.getAbsolutePath(), extension);
        // Success is judged only by whether the chosen file exists after the export call.
        statusLabel.setText(file.exists() ? alias + " exportiert nach " + file.getName() : "Export von " + alias + " fehlgeschlagen");
    }

    private void deleteEntry()
    {
        final String alias = getSelectedAlias();
        if (alias == null) return;
        if (JOptionPane.showConfirmDialog(this, "Den Eintrag " + alias + " wirklich löschen?", getTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
        keyStoreEntries.deleteEntry(alias);
        // The table is reloaded so that the numbering and the status count match the keystore
        // after the deletion.
        loadEntries();
    }
}
