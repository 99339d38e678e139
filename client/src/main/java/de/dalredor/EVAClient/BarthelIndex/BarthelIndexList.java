/*
 * Shows a modal dialog listing the dates on which a Barthel index was documented for one patient,
 * read from the BARTHEL global, so the user can choose one to open. getDates builds the list,
 * newest first, adds today as a "(Neu)" entry when today is not yet recorded, and fills dateOkMap,
 * which the cell renderer uses to show incomplete entries in red. OK, Enter or a double click
 * stores the chosen date in selectedDate and hides the dialog. Because the dialog is modal,
 * enableDialog then returns that date to the caller. Cancel, Escape or closing the window disposes
 * the dialog and closes the active plugin.
 */
package de.dalredor.EVAClient.BarthelIndex;

import com.jidesoft.swing.PartialLineBorder;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class BarthelIndexList extends JDialog implements ActionListener {

    protected JList<String> hlist;
    private JPanel listpanel = new JPanel(), buttonpanel = new JPanel(), titlepanel = new JPanel();
    private final EVAPatient patient;
    private final EVAClientInterface evaClient;
    private final BarthelIndex barthelIndex;
    protected final BarthelIndexDialog barthelIndexDialog;
    private Color backgroundColor;
    private WindowAdapter windowListener;
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    final SimpleDateFormat selectedSDF = new SimpleDateFormat("dd.MM.yyyy");
    private JButton okButton;
    private JButton abbrechenButton;
    /**
     * Set by OK or a double click; stays null on cancel, and enableDialog returns it as is.
     */
    Date selectedDate;
    private final Date date;
    private final CheckBoxesPanel cbPanel;
    /**
     * Keyed by the dd.MM.yyyy string shown in the list. The value is false when an entry has an
     * item set to -1; dates whose node has no value get no key at all.
     */
    Map<String, Boolean> dateOkMap = new HashMap<>();
    
    private JLabel titlelabel = new JLabel();

    public BarthelIndexList(final BarthelIndex barthelIndex, final BarthelIndexDialog barthelIndexDialog, final EVAClientInterface evaClient, final EVAPatient patient, final Date date) throws PatientNotExistentException, RemoteException, MumpsExecuteException {

        cbPanel = new CheckBoxesPanel(barthelIndexDialog, evaClient, this);
        this.barthelIndex = barthelIndex;
        this.barthelIndexDialog = barthelIndexDialog;
        this.date = date;

        this.evaClient = evaClient;
        this.patient = patient;
        initComponents();
    }

    /**
     * Method to initialize all components
     */
    private void initComponents() throws PatientNotExistentException, RemoteException, MumpsExecuteException {
        listpanel = new JPanel(new BorderLayout());
        backgroundColor = new Color(245, 245, 245);
        listpanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        listpanel.setForeground(backgroundColor);
        titlelabel = new JLabel("Dokumentationsdatum:");
        titlelabel.setDisplayedMnemonic(KeyEvent.VK_D);
        titlelabel.setIcon(Icons.getImageIcon("16", "mimetypes", "text-calendar"));
        Font font = titlelabel.getFont();
        titlelabel.setFont(font.deriveFont(font.getSize2D() + 1));
        titlelabel.setForeground(Color.BLUE);

        // getDates never returns an empty list: if today is missing it is added as "(Neu)", so the
        // list always has at least one entry and setSelectedIndex(0) below is valid.
        final List<String> dates = getDates();
        
        
        String[] data = new String[dates.size()];
        int i = 0;
        for (String date : dates) {
            data[i] = date;
            i++;
        }

        hlist = new JList<>(data);
        titlelabel.setLabelFor(hlist);

        okButton = new JButton("OK", Icons.getSmallImageIcon("actions", "dialog-ok"));
        okButton.setMnemonic(KeyEvent.VK_O);
        okButton.addActionListener(this);
        // Making OK the default button lets Enter confirm even without the explicit key binding
        // below.
        getRootPane().setDefaultButton(okButton);
        abbrechenButton = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
        abbrechenButton.setMnemonic(KeyEvent.VK_A);
        abbrechenButton.addActionListener(this);

        String escapePushed = "Escape";
        // Escape is bound in both input maps, so it cancels whether the root pane itself or some
        // other component in the window has focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
        getRootPane().getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
        getRootPane().getActionMap().put(escapePushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                abbrechenButton.doClick();
            }
        });

        String enterPushed = "Enter";
        getRootPane().getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
        getRootPane().getActionMap().put(enterPushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                okButton.doClick();
            }
        });

        titlepanel = new JPanel(new MigLayout());
        titlepanel.add(titlelabel);

        buttonpanel = new JPanel(new MigLayout());
        buttonpanel.add(okButton, " gapleft ");
        buttonpanel.add(abbrechenButton);

        hlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Preselects the top entry, which is the "(Neu)" entry for today when today had no record
        // yet.
        hlist.setSelectedIndex(0);
        hlist.setCellRenderer(new DefaultListCellRenderer() {

            final private Color[] rowColors
                    = {Color.WHITE, new Color(0xF2, 0xF2, 0xF2)};
            final private Border emptyBorder
                    = BorderFactory.createEmptyBorder(3, 3, 3, 3);
            final private Border selectedBorder
                    = BorderFactory.createCompoundBorder(new PartialLineBorder(new Color(57, 105, 138), 2, 15),
                            BorderFactory.createEmptyBorder(1, 1, 1, 1));




            @Override
            public Component getListCellRendererComponent(JList list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus) {

                super.getListCellRendererComponent(list, value, index,
                        isSelected, cellHasFocus);
                if (index > -1) {
                    // Alternates white and light gray rows by index parity; the index check keeps
                    // the array lookup from getting a negative index.
                    setBackground(rowColors[index % 2]);
                    setForeground(Color.BLACK);
                }
                if (value != null && value instanceof String) {
                    String date = (String) value;
                    // Only dates explicitly marked false turn red. A "(Neu)" entry or a date
                    // missing from the map keeps the black text.
                    if (!date.contains("Neu") && dateOkMap.get(date) != null && !dateOkMap.get(date)) {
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
        });


        hlist.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A left double click acts like OK.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {

                    String selectedItem = hlist.getSelectedValue();
                    if (selectedItem == null) {
                        // With nothing selected, today's date is used.
                        selectedDate = new Date();
                    } else {
                        try {
                            // DateFormat.parse(String) may stop before the end of the text, so an
                            // entry like "dd.MM.yyyy (Neu)" still parses to that date. On a
                            // ParseException, selectedDate keeps its previous value.
                            selectedDate = selectedSDF.parse(selectedItem);
                        } catch (ParseException ex) {
                            evaClient.getLogger().log(Level.WARNING, "", ex);
                        }
                    }



                    // Hiding the dialog lets the modal setVisible(true) in enableDialog return.
                    setVisible(false);
                }
            }
        });


        listpanel.add(new JScrollPane(hlist), BorderLayout.CENTER);

        setLayout(new BorderLayout());
        listpanel.add(titlepanel, BorderLayout.PAGE_START);
        listpanel.add(buttonpanel, BorderLayout.PAGE_END);
        add(listpanel);

        setResizable(true);
        windowListener = new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window is routed through the cancel button, so it also closes the
                // plugin.
                abbrechenButton.doClick();
            }
        };
        if (evaClient.getIconImages() != null) {
            setIconImages(evaClient.getIconImages());
        }


        addWindowListener(windowListener);
        // Modal, so enableDialog blocks until the dialog is hidden or disposed.
        setModal(true);
        pack();
        hlist.requestFocusInWindow();
    }

    public Date enableDialog() {
        setVisible(true);
        return selectedDate;
    }

    public LinkedList<String> getDates() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        LinkedList<String> dates = new java.util.LinkedList<>();
        try {
            // Reads the BARTHEL global for this patient's ID subscript, two levels deep, so each
            // child key is one documentation date in horolog form.
            Globals glob = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "BARTHEL", 2, new String[]{String.valueOf(patient.getPatientID())});
            Iterator<Entry<String, GlobalMap>> iterator = glob.getGlobalMap().getGlobalMap().entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, GlobalMap> entrySet = iterator.next();
                // Converts each horolog key into the dd.MM.yyyy form that the list shows and that
                // selectedSDF parses back.
                String d = sdf.format(MumpsHelper.getCalendarFromHorolog(entrySet.getKey()).getTime());
                dates.add(d);
                
                GlobalMap map = entrySet.getValue();
                // The date stays in the list but gets no dateOkMap entry, so it is never shown as
                // incomplete.
                if(map.getValue() == null) {
                    continue;
                }
                // an entry is not ok if one of the items 1 to 10 has the value -1
                boolean ok = true;
                // Checks items 1 through 10; a missing item counts as fine, but any item whose
                // value is "-1" marks the whole date incomplete.
                for(int i = 1; i < 11; i++) {
                    if(map.getGlobalMap().get(String.valueOf(i)) != null) {
                        if(map.getGlobalMap().get(String.valueOf(i)).getValue().getValue().equals("-1")) {
                            ok = false;
                            break;
                        }
                    }
                }
                dateOkMap.put(d, ok);
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            // On a server error, the failure is logged and the dates read so far are still
            // returned, plus the today entry.
            evaClient.getLogger().log(Level.WARNING, "", ex);
        }
        // Reverses the order in which the global map yielded the keys, so that the list is shown
        // newest first.
        Collections.reverse(dates);
        // Compares against the plain dd.MM.yyyy form, so when today is already recorded no extra
        // "(Neu)" entry is added.
        if (!dates.contains(sdf.format(new Date()))) {
            dates.addFirst(sdf.format(new Date()) + " (Neu)");
        }
        return dates;
    }

    /**
     * Handles clicks on the OK and cancel buttons.
     *
     * @param e
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource().equals(okButton)) {
            // Same selection handling as the double click: null falls back to today, and a parse
            // error is logged while selectedDate stays unchanged.
            String selectedItem = hlist.getSelectedValue();
            if (selectedItem == null) {
                selectedDate = new Date();
            } else {
                try {
                    selectedDate = selectedSDF.parse(selectedItem);
                } catch (ParseException ex) {
                    evaClient.getLogger().log(Level.WARNING, "", ex);
                }
            }
            setVisible(false);
        } else if (e.getSource().equals(abbrechenButton)) {
            //startetes Plugin schließen
            dispose();
            // selectedDate stays null here, so the pending enableDialog call also returns null
            // once the dialog is disposed.
            exit();
        }


    }

    private void exit() {
        // Removing the listener first keeps a later window-closing event from clicking cancel a
        // second time.
        this.removeWindowListener(windowListener);
        evaClient.closeActivePlugin();
    }
}
