/*
 * Shows a modal dialog for one patient list label (PAL) whose command is locked, giving the user
 * two ways out. The user can execute the label's command, which is written into a server global
 * for this terminal, or tick the checkbox and record a justified exception. That exception needs
 * an abbreviation or a name plus a reason, and is saved through a MUMPS routine before "X" is sent
 * to the terminal. getInstance hands out one live dialog at a time. After the modal dialog closes,
 * getResult tells the caller which path ended it. The window size is kept in user preferences
 * shared by all instances.
 */
package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.eastside.pal.PalLabel;
import de.dalredor.EVAClient.helpers.DocumentAdapter;
import de.dalredor.EVAClient.helpers.DocumentSizeFilter;
import de.dalredor.EVAClient.helpers.EVACommandVariables;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Optional;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

/**
 * Dialog to suspend PAL execution.
 *
 */
public class PatientenListeSperrDialog extends JDialog
{

    // <editor-fold defaultstate="collapsed" desc="Properties">
    private static final Charset charset;

    static
    {
        // ISO-8859-15 is used when the runtime supports it, otherwise ISO-8859-1. confirm encodes
        // the reason text with it before Base64, and then turns the Base64 bytes back into a
        // String with the same charset, which works because Base64 output is plain ASCII.
        charset = Charset.isSupported("ISO-8859-15") ? Charset.forName("ISO-8859-15") : StandardCharsets.ISO_8859_1;
    }
    /**
     * Holds a single key, "width;height", whose value has the form "867;450"; it is written on
     * every successful close path and read when the window is built.
     */
    private static final Preferences preferences = Preferences.userRoot().node("/de/dalredor/EVAClient/PatientenListeSperrDialog");
    /**
     * The last dialog handed out; getInstance replaces it only once it is neither visible nor
     * displayable, that is after dispose.
     */
    private static PatientenListeSperrDialog instance;
    private final EVAClient evaClient;
    private final String palNumber;
    private final PalLabel palLabel;

    /**
     * Returns null in two cases, so callers must check the result. The first is a missing label or
     * a label number that is not made only of digits ("042" passes, "12a" and "" do not). The
     * second is when an earlier dialog still exists and has not been disposed. Otherwise it
     * creates, stores and returns a new dialog, which the caller is expected to show.
     */
    public static synchronized PatientenListeSperrDialog getInstance(final EVAClient evaClient, final PalLabel palLabel)
    {
        // Optional turns a null number into "", which fails the whole-string digit match, so a
        // null number is rejected rather than throwing.
        if (palLabel == null || !Optional.ofNullable(palLabel.getNumber()).orElse("").matches("\\d+"))
        {
            evaClient.getLogger().warning("PAL-Nummer ist nicht numerisch: " + (palLabel != null ? palLabel.getNumber() : null));
            return null;
        }
        // After dispose a dialog is no longer displayable, so a closed dialog is replaced while a
        // merely hidden but still realized one blocks new instances.
        if (instance == null || (!instance.isVisible() && !instance.isDisplayable()))
        {
            instance = new PatientenListeSperrDialog(evaClient, palLabel);
            return instance;
        }
        return null;
    }
    private final JPopupMenu popupMenuPlPalLabel = new JPopupMenu();
    private final JLabel lbTitle = new JLabel("<html><b>Patientenliste:</b></html>");
    private final JPanel plPAL = new JPanel();
    private final JPanel plPalLabel = new JPanel();
    /**
     * Called while the fields are initialised, before the constructor body runs; it only uses the
     * static Icons helpers, so no instance state is needed yet.
     */
    private final JButton btExecutePAL = new JButton("PAL ausführen", getLargerImageIcon("actions", "arrow-right"));
    private final JCheckBox chkAccountForException = new JCheckBox("Ausnahme begründen");
    private final JLabel lbSuspendedBy = new JLabel("<html><b>Ausgesetzt von:</b></html>");
    private final JPanel plAbbreviation = new JPanel();
    private final JLabel lbAbbreviation = new JLabel("Dokumentationskürzel:");
    /**
     * The packed size of the button with this placeholder text is later passed to
     * setComponentSize, before setAbbreviation replaces the text with the real abbreviation.
     */
    private final JButton btAbbrevation = new JButton("@@@");
    private final JLabel lbName = new JLabel("Name:");
    private final JTextField tfName = new JTextField();
    private final JLabel lbReason = new JLabel("<html><b><u>G</u>rund:</b></html>");
    private final JTextArea taReason = new JTextArea(4, 40);
    private final JScrollPane scrReason = new JScrollPane(taReason);
    private final JPanel plButtons = new JPanel();
    private final JButton btOk = new JButton("Bestätigen", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
    private final JButton btCancel = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
    /**
     * Everything that enableExceptionComponents greys out and disables together; the abbreviation
     * button is adjusted again after that loop because it also depends on
     * abbreviationSwitchingAllowed.
     */
    private final ArrayList<JComponent> exceptionComponents = new ArrayList<>(Arrays.asList(lbSuspendedBy, plAbbreviation, lbAbbreviation, btAbbrevation, lbName, tfName, lbReason, taReason, btOk));
    /**
     * Caches abbreviation-to-name replies for the lifetime of this dialog, so choosing the same
     * abbreviation again costs no server call.
     */
    private final HashMap<String, String> abbreviationNamesMap = new HashMap<>();
    /**
     * An empty value means no abbreviation is chosen; only then can the name field be edited, and
     * a typed name can then stand in for it.
     */
    private String abbreviation = "";
    /**
     * Starts as true and is replaced by the server setting in initComponents; if that query fails,
     * it stays true.
     */
    private boolean abbreviationSwitchingAllowed = true;
    private String result = "0";
    // Result values:
    // "1" - Exception entry confirmed
    // "2" - PAL executed
    // "0" - Dialog canceled

    // </editor-fold>
    private PatientenListeSperrDialog(final EVAClient evaClient, final PalLabel palLabel)
    {
        // Modal with the main frame as owner, so showing the dialog blocks the caller until one of
        // the close paths disposes it.
        super(evaClient.getMainFrame(), "PAL-Befehlssperre", true);

        this.evaClient = evaClient;
        this.palLabel = palLabel;
        this.palNumber = palLabel.getNumber();

        // Build window
        initComponents();

        setIconImage(Icons.getSmallImageIcon("actions", "document-encrypt").getImage());

        // The window's close button does nothing by itself; the window listener routes it to
        // close(), so the discard question is asked there as well.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setLocationRelativeTo(evaClient.getTerminalPanel().getTerminalFrame());
    }

    private void initComponents()
    {
        // Initialize components

        // Icons
        lbTitle.setIcon(Icons.getLargeImageIcon("actions", "mail-signed"));
        // A transparent icon one pixel wide, as tall as the title icon, so the abbreviation label
        // lines up in height with the labels that carry real icons.
        final ImageIcon dummyIcon = new ImageIcon(new BufferedImage(1, lbTitle.getIcon().getIconHeight(), BufferedImage.TYPE_INT_ARGB));
        lbSuspendedBy.setIcon(Icons.getLargeImageIcon("places", "user-identity"));
        lbAbbreviation.setIcon(dummyIcon);
        lbReason.setIcon(Icons.getLargeImageIcon("status", "dialog-information"));

        // Scales with the font factor; at a factor of 1.5 the minimum becomes 270 x 150 pixels.
        btExecutePAL.setMinimumSize(new Dimension((int) (180f * evaClient.getFontSizeFactor()), (int) (100f * evaClient.getFontSizeFactor())));
        btExecutePAL.setPreferredSize(btExecutePAL.getMinimumSize());

        // Building dummy panels to show the PAL-Label framed.
        plPalLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY, 1), BorderFactory.createEmptyBorder(3, 2, 3, 2)));


        // Layouts (Laying out the components of this dialog)
        final int smallerGap = (int) (3f * evaClient.getFontSizeFactor());
        // All gaps are scaled and truncated by the int cast; at a factor of 1.25, for example,
        // mediumGap becomes 10 and columnGap becomes 22.
        final int smallGap = (int) (5f * evaClient.getFontSizeFactor());
        final int mediumGap = (int) (8f * evaClient.getFontSizeFactor());
        final int averageGap = (int) (12f * evaClient.getFontSizeFactor());
        final int rowGap = (int) (8f * evaClient.getFontSizeFactor());
        final int columnGap = (int) (18f * evaClient.getFontSizeFactor());
        final int largeGap = (int) (22f * evaClient.getFontSizeFactor());
        // Counts grid rows; it is only increased after the last component of a row, so the title
        // and the PAL panel share row 0.
        int row = 0;

        setLayout(new GridBagLayout());

        GridBagConstraints gbc = Misc.createGBC(0, row, 1, new Insets(mediumGap + smallerGap, mediumGap, averageGap, columnGap - 1));
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        add(lbTitle, gbc);

        plPalLabel.setLayout(new GridBagLayout());
        final JPanel plPalLabelDummyLeft = new JPanel();
        final JPanel plPalLabelDummyRight = new JPanel();
        plPalLabelDummyLeft.setBackground(palLabel.getBackground());
        plPalLabelDummyRight.setBackground(palLabel.getBackground());

        // The two filler panels on either side of the label take the label's background, so the
        // framed area appears uniformly coloured around it.
        plPalLabel.add(plPalLabelDummyLeft, Misc.createGBC(0, 0, -1));
        plPalLabel.add(palLabel, Misc.createGBC(1, 0, 1));
        plPalLabel.add(plPalLabelDummyRight, Misc.createGBC(2, 0, -1));

        plPAL.setLayout(new GridBagLayout());
        gbc = Misc.createGBC(0, row, 1, new Insets(smallerGap, 0, 0, columnGap));
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        plPAL.add(plPalLabel, gbc);
        plPAL.add(btExecutePAL, Misc.createGBC(1, 0, -1, 2));
        add(plPAL, Misc.createGBC(1, row++, -1, new Insets(mediumGap, 0, averageGap, mediumGap)));

        // The separator, the checkbox and the button panel each take a full row below the
        // two-column rows.
        add(new JSeparator(), Misc.createGBC(0, row++, -2, new Insets(0, smallGap, rowGap, smallGap)));

        add(chkAccountForException, Misc.createGBC(0, row++, -2, new Insets(0, mediumGap, averageGap, mediumGap)));

        plAbbreviation.setLayout(new GridBagLayout());
        plAbbreviation.add(lbAbbreviation, Misc.createGBC(0, 0, 1, new Insets(0, 0, 0, smallGap)));
        plAbbreviation.add(btAbbrevation, Misc.createGBC(1, 0, 1, new Insets(0, 0, 0, averageGap)));
        plAbbreviation.add(lbName, Misc.createGBC(2, 0, 1, new Insets(0, 0, 0, smallGap)));
        plAbbreviation.add(tfName, Misc.createGBC(3, 0, -1));

        add(lbSuspendedBy, Misc.createGBC(0, row, 1, new Insets(0, mediumGap, rowGap, columnGap - 1)));
        add(plAbbreviation, Misc.createGBC(1, row++, -1, new Insets(0, 0, rowGap, mediumGap)));

        gbc = Misc.createGBC(0, row, 1, new Insets(0, mediumGap, largeGap, columnGap));
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        add(lbReason, gbc);
        add(scrReason, Misc.createGBC(1, row++, -1, -1, new Insets(0, 0, largeGap, mediumGap)));

        plButtons.setLayout(new GridBagLayout());

        // The empty panel in column 0 takes the spare width, which pushes the OK and cancel
        // buttons to the right.
        plButtons.add(new JPanel(), Misc.createGBC(0, 0, -1));
        plButtons.add(btOk, Misc.createGBC(1, 0, 1, new Insets(0, 0, 0, smallGap)));
        plButtons.add(btCancel, Misc.createGBC(2, 0, 1));

        add(plButtons, Misc.createGBC(0, row, -2, new Insets(0, mediumGap, mediumGap, mediumGap)));

        // Packing first lets the packed size serve as the minimum, so the user can never shrink
        // the window below what the layout needs.
        pack();
        setMinimumSize(getSize());

        // Set dialog size
        final String preferredSize = preferences.get("width;height", "");
        // A stored size is used only in the form "digits;digits", for example "900;500"; anything
        // else, including a missing key, falls back to 867 x 450.
        if (preferredSize.matches("\\d+;\\d+"))
        {
            final String[] preferredSizeData = preferredSize.split(";");
            setSize(new Dimension(Integer.parseInt(preferredSizeData[0]), Integer.parseInt(preferredSizeData[1])));
        }
        else
        {
            setSize(new Dimension(867, 450));
        }
        util.Misc.setComponentSize(btAbbrevation, btAbbrevation.getSize());

        util.Misc.addArrowKeyListener(btExecutePAL, tfName, taReason, btOk, btCancel);
        util.Misc.setMoveDefaultButton(this, null, btExecutePAL, btOk, btCancel);
        util.Misc.unifyComponentSize(btOk, btCancel);
        // The sizes read here come from the pack and setSize above. The framed label is kept at
        // least 2.25 times as wide as it is tall: a 60 x 40 frame (ratio 1.5) is widened to 90 x
        // 40.
        final double plPalLabelWidthHeightFactor = (double) plPalLabel.getWidth() / plPalLabel.getHeight();
        if (plPalLabelWidthHeightFactor < 2.25)
        {
            util.Misc.setComponentSize(plPalLabel, new Dimension((int) (2.25 * plPalLabel.getHeight()), plPalLabel.getHeight()));
        }
        // The title and the frame are given the same height, with the taller one winning; a
        // 48-pixel title and a 40-pixel frame leave the frame at 48.
        if (lbTitle.getHeight() > plPalLabel.getHeight())
        {
            util.Misc.setComponentSize(plPalLabel, new Dimension(plPalLabel.getWidth(), lbTitle.getHeight()));
        }
        else
        {
            util.Misc.setComponentSize(lbTitle, new Dimension(lbTitle.getWidth(), plPalLabel.getHeight()));
        }

        // Bold and one and a half times the current size, truncated, so 12 points becomes 18.
        btExecutePAL.setFont(btExecutePAL.getFont().deriveFont(Font.BOLD, (int) (btExecutePAL.getFont().getSize() * 1.5f)));
        // Because the button cannot take focus and has no mnemonic of its own, Alt+D in the shared
        // key listener is its keyboard path.
        btAbbrevation.setFocusable(false);
        taReason.setLineWrap(true);
        taReason.setWrapStyleWord(true);

        lbName.setLabelFor(tfName);
        lbReason.setLabelFor(taReason);

        // Get texts from PAL-Label (e.g. for name and caption)
        if (!Optional.ofNullable(palLabel.getBeschreibung().trim()).orElse("").isEmpty())
            btExecutePAL.setText(palLabel.getBeschreibung().trim());

        // Shortcuts
        btExecutePAL.setMnemonic('p');
        chkAccountForException.setMnemonic('a');
        lbAbbreviation.setDisplayedMnemonic('d'); // Key of the button
        lbName.setDisplayedMnemonic('n');
        lbReason.setDisplayedMnemonic('g');
        btOk.setMnemonic('b');
        btCancel.setMnemonic('c');

        // F9 presses OK and Escape goes through close() with its discard question; Alt+D opens the
        // abbreviation chooser.
        final KeyListener componentsKeyListener = new KeyAdapter()
        {

            @Override
            public void keyPressed(final KeyEvent e)
            {
                switch (e.getKeyCode())
                {
                    case KeyEvent.VK_F9 ->
                        btOk.doClick();
                    case KeyEvent.VK_D ->
                    {
                        if (e.isAltDown())
                            btAbbrevation.doClick();
                    }
                    case KeyEvent.VK_ESCAPE ->
                        close();
                }
            }
        };
        // The listener is attached to every component present at this point, including the PAL
        // label, so these keys work wherever the focus is.
        final ArrayList<JComponent> components = new ArrayList<>(util.Misc.getAllJComponentsRecursively(this));
        components.forEach((component) ->
        {
            component.addKeyListener(componentsKeyListener);
        });

        // *** Event listeners ***

        // Fields and text areas size filter
        DocumentSizeFilter.installDocumentSizeFilter(tfName, 75);
        // The name is limited to 75 characters and the reason to 1000.
        DocumentSizeFilter.installDocumentSizeFilter(taReason, 1000);

        // Fields and text areas document listeners
        tfName.getDocument().addDocumentListener((DocumentAdapter) (final DocumentEvent e) ->
        {
            // Each edit of the name or the reason re-evaluates whether OK may be pressed.
            executeOnAbbreviationUpdate();
        });
        taReason.getDocument().addDocumentListener((DocumentAdapter) (final DocumentEvent e) ->
        {
            executeOnAbbreviationUpdate();
        });

        // *** Popup menu ***

        // Popup menu addition for Patientenliste button
        // 1. Insert title
        final JMenuItem miTitle = new JMenuItem("PAL - " + (!palLabel.getBezeichnung().isEmpty() ? palLabel.getBezeichnung() : palLabel.getNumber()));
        // A disabled heading that reads "PAL - " plus the label's Bezeichnung, or plus its number
        // when the Bezeichnung is empty.
        miTitle.setEnabled(false);
        popupMenuPlPalLabel.add(miTitle);
        popupMenuPlPalLabel.add(new JSeparator());
        // 2. Menu items
        popupMenuPlPalLabel.add(new JMenuItem(new PalExecuteCmdAction()));
        // This item is shown disabled, because the action disables itself.
        popupMenuPlPalLabel.add(new PalSearchAndShowResultAction());
        popupMenuPlPalLabel.add(new PalDefinitionAction());

        // Action listener for patient list labels
        final MouseListener plPalLabelMouseListener = new MouseAdapter()
        {

            @Override
            public void mouseClicked(final MouseEvent e)
            {
                // Only a left-button double click executes the command; single clicks and other
                // buttons are ignored.
                if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() < 2)
                {
                    return;
                }
                executePAL();
            }

            @Override
            public void mousePressed(final MouseEvent e)
            {
                // The popup opens on right-button press and is shown relative to whichever
                // component got the press, because the event coordinates are relative to that
                // source.
                if (!SwingUtilities.isRightMouseButton(e))
                {
                    return;
                }
                if (e.getSource().equals(plPalLabel))
                {
                    popupMenuPlPalLabel.show(plPalLabel, e.getX(), e.getY());
                }
                else if (e.getSource().equals(palLabel))
                {
                    popupMenuPlPalLabel.show(palLabel, e.getX(), e.getY());
                }
            }
        };
        // Registered on both the frame and the label, because the label covers most of the frame
        // and would otherwise swallow the clicks.
        plPalLabel.addMouseListener(plPalLabelMouseListener);
        palLabel.addMouseListener(plPalLabelMouseListener);

        // General listeners

        // Buttons
        btExecutePAL.addActionListener((final ActionEvent evt) ->
                {
                    executePAL();
                });
        chkAccountForException.addItemListener((final ItemEvent evt) ->
        {
            // Ticking the checkbox is the only way to enable the exception fields, which start
            // disabled.
            enableExceptionComponents(chkAccountForException.isSelected());
        });
        btAbbrevation.addActionListener((final ActionEvent evt) ->
        {
            // The chooser's reply becomes the new abbreviation. Focus then goes to the name field
            // only when both the abbreviation and the name are empty, and to the reason otherwise.
            setAbbreviation(EVADokukuerzelDialog.getInstance(evaClient).showDialog(this, null, evaClient.getDokumentationsKuerzel(), null, "Dokumentationskürzel auswählen:"));
            if (abbreviation.isEmpty() && tfName.getText().isEmpty())
                tfName.requestFocusInWindow();
            else
                taReason.requestFocusInWindow();
        });
        btOk.addActionListener((final ActionEvent evt) ->
                {
                    confirm();
                });
        btCancel.addActionListener((final ActionEvent evt) ->
                {
                    close();
                });

        // Window listener
        addWindowListener(new WindowAdapter()
        {

            @Override
            public void windowClosing(final WindowEvent e)
            {
                close();
            }
        });

        // Specific initialization at the end

        // Show current user's abbreviation
        setAbbreviation(evaClient.getDokumentationsKuerzel());

        // The frame copies the label's colour and tooltip so that it reads as part of the label.
        plPalLabel.setBackground(palLabel.getBackground());
        plPalLabel.setToolTipText(palLabel.getToolTipText());

        // Switching is allowed only when the reply is exactly "1". This runs after the initial
        // setAbbreviation, which saw the default value; the enableExceptionComponents call below
        // re-applies the name field's editability with the fetched value.
        try
        {
            // Check whether the setting for the abbreviation switching is active.
            abbreviationSwitchingAllowed = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $D(^PRM(\"DOKKUE\",\"WAHL\"))").equals("1");
        }
        catch (MumpsExecuteException | RemoteException ex)
        {
            // On failure the default of true is kept and the dialog still opens.
            evaClient.getLogger().log(Level.WARNING, "Dokumentationskürzel-Auswahleinstellung konnte nicht abgerufen werden", ex);
        }

        // Disable exception entry components upon opening the dialog
        // (enabled after activating the checkbox)
        enableExceptionComponents(false);
    }

    /**
     * Action class to execute the command of a PAL.
     */
    private class PalExecuteCmdAction extends AbstractAction
    {

        /**
         * Used by the popup; it behaves like a double click on the label.
         */
        public PalExecuteCmdAction()
        {
            putValue(NAME, "Befehl ausführen");
            putValue(SHORT_DESCRIPTION, "Führt den zugehörigen Befehl aus");
            putValue(MNEMONIC_KEY, KeyEvent.VK_B);
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "system-run"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "system-run"));
        }

        @Override
        public void actionPerformed(final ActionEvent evt)
        {
            executePAL();
        }
    };

    /**
     * Action class for the search run with result display (not available in
     * this dialog).
     */
    private class PalSearchAndShowResultAction extends AbstractAction
    {

        /**
         * Listed for consistency with other label menus but disabled here; calling it anyway
         * throws.
         */
        public PalSearchAndShowResultAction()
        {
            putValue(NAME, "Suchlauf und Ergebnis");
            putValue(SHORT_DESCRIPTION, "Führt den Suchlauf zum Auswertedatum heute aus und zeigt das Ergebnis an");
            putValue(MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "view-list-text"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "view-list-text"));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(final ActionEvent evt)
        {
            throw new UnsupportedOperationException("Diese Funktion ist für die PAL-Befehlssperre nicht vorgesehen!");
        }
    };

    /**
     * Action class to open the definition of a PAL.
     */
    private class PalDefinitionAction extends AbstractAction
    {

        public PalDefinitionAction()
        {
            putValue(NAME, "Definition");
            putValue(SHORT_DESCRIPTION, "Ruft den Dialog zur Definition der Liste auf");
            putValue(MNEMONIC_KEY, KeyEvent.VK_D);
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "configure"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "configure"));
        }

        @Override
        public void actionPerformed(final ActionEvent evt)
        {
            // Opens the list definition with this dialog as parent, passing the session's UCI, the
            // label number, the random ID and the terminal's numlock state.
            PatientenListeDialog.showPatientenListeDefinition(PatientenListeSperrDialog.this, evaClient, evaClient.getUCI(), palNumber, evaClient.getEvaRandomID(), evaClient.getTerminalPanel().getTerminalFrame().numlock);
        }
    };

    /**
     * Stores the abbreviation, shows it on the button and fills the name field from the cache or a
     * server lookup; an empty abbreviation clears both the button and the name. It always ends by
     * re-evaluating the OK state.
     */
    private void setAbbreviation(final String abbreviation)
    {
        this.abbreviation = abbreviation;
        if (!abbreviation.isEmpty())
        {
            btAbbrevation.setText(abbreviation);
            if (abbreviationNamesMap.containsKey(abbreviation))
                tfName.setText(abbreviationNamesMap.get(abbreviation));
            else
            {
                try
                {
                    // The quotation marks in the abbreviation are escaped before it is placed in
                    // the MUMPS string. A reply is cached even if it is empty, but nothing is
                    // cached on failure, so the next selection queries again, and the name field
                    // is cleared.
                    final String name = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^KZ(\"DIKTAT\",\"" + MumpsHelper.escapeQuotationMarks(abbreviation) + "\"))");
                    // An empty reply is cached as well, so an abbreviation without a stored name
                    // is not queried again.
                    abbreviationNamesMap.put(abbreviation, name);
                    tfName.setText(name);
                }
                catch (MumpsExecuteException | RemoteException ex)
                {
                    evaClient.getLogger().log(Level.WARNING, "Name zu Dokumentationskürzel konnte nicht ermittelt werden: " + abbreviation, ex);
                    // The name field is cleared so that no name from an earlier abbreviation is
                    // left next to the new one.
                    tfName.setText("");
                }
            }
        }
        else
        {
            btAbbrevation.setText("");
            tfName.setText("");
        }
        executeOnAbbreviationUpdate();
    }

    /**
     * Resolves variables in the label's command against this dialog. Nothing happens and the
     * dialog stays open when the result is null. Otherwise the command is stored on the server for
     * this terminal's EIO, and only after that succeeds is the result set to "2", the size saved
     * and the dialog disposed.
     */
    private void executePAL()
    {
        final String command = EVACommandVariables.replaceVariables(evaClient, btExecutePAL, palLabel.getBefehl().trim(), false);
        if (command != null)
        {
            try
            {
                // Stores the first piece of $H, the day count, under the terminal's "active PAL"
                // node, then SETVAL^UTIL1 writes the command into its "command" subnode. The inner
                // quotes are doubled because the node reference is passed as a MUMPS string.
                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "S ^PALI(\"PATCMDSPERRE\",\"active PAL\"," + evaClient.getEIO() + ")=$P($H,\",\") D "
                        + "SETVAL^UTIL1(\"^PALI(\"\"PATCMDSPERRE\"\",\"\"active PAL\"\","
                        + evaClient.getEIO() + ",\"\"command\"\")\",\"" + MumpsHelper.escapeQuotationMarks(command) + "\")");
            }
            catch (MumpsExecuteException | RemoteException ex)
            {
                evaClient.getLogger().log(Level.SEVERE, "PAL-Befehl konnte nicht zur Ausführung abgelegt werden", ex);
                // Returning here keeps the dialog open with result unchanged, so the user can
                // retry or cancel.
                return;
            }
            result = "2";

            // Store preferred dialog size
            preferences.put("width;height", getWidth() + ";" + getHeight());

            setVisible(false);
            dispose();
        }
    }

    /**
     * Saves the exception entry in one server command and then sends "X" to the terminal. The
     * reason has carriage returns removed and is trimmed ("a\r\nb " becomes "a\nb"), then encoded
     * and Base64'd so quotes and line breaks travel as plain ASCII. The same command also sets the
     * ^XKO "XKOPF_" node for this session's random ID.
     */
    private void confirm()
    {
        try
        {
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall("D savePatientCommandLockExceptionEntry^PALI", evaClient.getEIO(), palNumber, palLabel.getBezeichnung(), evaClient.getPatientID(), abbreviation, tfName.getText(), new String(Base64.getEncoder().encode(taReason.getText().replace("\r", "").trim().getBytes(charset)), charset)) + " "
                    + "S ^XKO(\"K\",\"" + evaClient.getEIO() + "\",\"XKOPF_" + evaClient.getEvaRandomID() + "\")=\"" + evaClient.getEvaRandomID() + "\"");
            // Sent only after the server command succeeded; a failure jumps to the catch and skips
            // it.
            evaClient.sendEVATerminalCode("X");
        }
        catch (MumpsExecuteException | RemoteException ex)
        {
            evaClient.getLogger().log(Level.SEVERE, "PAL-Sperre konnte nicht begründet ausgesetzt werden", ex);
            // The error is shown and the dialog stays open with the typed reason intact, so the
            // user can retry.
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Datenbankfehler", "Speichern der Begründung fehlgeschlagen", "<html>Die Begründung konnte nicht gespeichert werden.<br>Bitte versuchen Sie es später erneut.</html>");
            return;
        }

        // Result "1" is set only on success, before the size is saved and the dialog disposed.
        result = "1";

        // Store preferred dialog size
        preferences.put("width;height", getWidth() + ";" + getHeight());

        setVisible(false);
        dispose();
    }

    /**
     * Enables or disables all components with which exception (suspension)
     * entries can be executed.
     *
     * @param enable <code>true</code> to enabled the components,
     * <code>false</code> to disable them.
     */
    private void enableExceptionComponents(final boolean enable)
    {
        // Foreground colour and enabled state are switched together so that disabled labels also
        // look greyed.
        exceptionComponents.forEach((component) ->
        {
            component.setForeground(enable ? Color.BLACK : Color.GRAY);
            component.setEnabled(enable);
        });
        // The chooser opens only when exceptions are being entered and the server allows switching
        // the abbreviation.
        btAbbrevation.setEnabled(enable && abbreviationSwitchingAllowed);
        tfName.setEditable(abbreviationSwitchingAllowed && abbreviation.isEmpty());
        // On enabling, the OK state is refreshed and focus goes to the first missing item: the
        // name if it is blank, otherwise the reason. On disabling, focus returns to the execute
        // button.
        if (enable)
        {
            executeOnAbbreviationUpdate();
            if (tfName.getText().trim().isEmpty())
                tfName.requestFocusInWindow();
            else
                taReason.requestFocusInWindow();
        }
        else
        {
            btExecutePAL.requestFocusInWindow();
        }
    }

    /**
     * Method that has to be executed every time when the abbreviation-related
     * data in the dialog is updated
     */
    private void executeOnAbbreviationUpdate()
    {
        // The name may be typed only when switching is allowed and no abbreviation is set; a
        // looked-up name stays read-only.
        tfName.setEditable(abbreviationSwitchingAllowed && abbreviation.isEmpty());
        // OK needs an abbreviation or a non-blank name, and also a non-blank reason. For example,
        // abbreviation "", name " " and reason "x" leaves it disabled, because whitespace does not
        // count.
        btOk.setEnabled((!abbreviation.isEmpty() || !tfName.getText().trim().isEmpty()) && !taReason.getText().trim().isEmpty());
        if (btOk.isEnabled())
            btOk.setToolTipText("Angaben in Fallakte ablegen");
        else
            btOk.setToolTipText("Es müssen mindestens Dokumentationskürzel oder Name sowie der Grund angegeben werden.");
    }

    /**
     * Asks before discarding a written reason, then stores the preferred
     * dialog size, sets visibility to <code>false</code> and disposes the
     * dialog.
     */
    private void close()
    {
        // The question is asked only when the reason holds non-blank text; any answer other than
        // "2" keeps the dialog open.
        if (!taReason.getText().trim().isEmpty())
        {
            final String choice = EvaJnaDialog.getInstance(evaClient).showDialog(this, null, "Warnung: Ungespeicherte Änderungen", "Geschriebenen Text verwerfen", "<html>Wenn Sie den Dialog jetzt schließen, geht der geschriebene Text verloren.<br>Möchten Sie wirklich fortfahren?</html>", "1", true, "");
            if (!choice.equals("2"))
                return;
        }

        // Store preferred dialog size
        preferences.put("width;height", getWidth() + ";" + getHeight());

        setVisible(false);
        dispose();
    }

    /**
     * Looks up the current large icon size, measured with the dialog-ok icon, in the ladder 16,
     * 22, 32, 48 and loads the next larger size. For example 32 gives 48, while 48 stays 48. A
     * size outside the ladder, such as 24, falls back to the normal large icon.
     */
    private ImageIcon getLargerImageIcon(final String context, final String name)
    {
        final ArrayList<Integer> sizes = new ArrayList<>(Arrays.asList(16, 22, 32, 48));
        final int index = sizes.indexOf(Icons.getLargeImageIcon("actions", "dialog-ok").getIconHeight());

        if (index != -1)
            return Icons.getImageIcon(Integer.toString(sizes.get(index < sizes.size() - 1 ? index + 1 : index)), context, name);
        else
            return Icons.getLargeImageIcon(context, name);
    }

    /**
     * "0" unless executePAL ("2") or confirm ("1") succeeded; meant to be read after the modal
     * dialog has returned.
     */
    public String getResult()
    {
        return result;
    }
}
