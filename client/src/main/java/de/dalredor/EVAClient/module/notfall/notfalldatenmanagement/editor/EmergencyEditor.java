/*
 * Hosts the emergency data editor viewer as a patient-related plugin panel, with a hint line below
 * it. init must run before createGUI, because createGUI uses the client and connector stored
 * there. The client and scaling factor are kept in static fields. The first time the panel is
 * shown, the viewer's component tree is walked. For every tabbed pane, the code tracks which text
 * components and checkboxes in each tab hold content and shows those tab titles in bold. Ctrl+L
 * and a right-click on a tab header let the user clear a tab's fields after confirming. Saving and
 * the constraint check are delegated to the viewer.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor;

import com.toedter.calendar.JDateChooser;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.EmergencyEditorViewer;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.diagnoses.EmergencyDiagnosisIndicationDoctor;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Plugin editor for emergency data set.
 */
public final class EmergencyEditor implements EVAClientGUIPlugin {

    /**EVAClient interface.*/
    public static EVAClientInterface evaClient;

    /**EVA-Connector for talking with the database.*/
    private EVAConnector evaConnector;

    /**Logger.*/
    @SuppressWarnings("unused")
    private Logger logger;

    /**Main panel of the plugin.*/
    private final JPanel mainPanel;

    /**Class for viewing of the emergency data editor.*/
    private EmergencyEditorViewer editorViewer;

    /**Label to show hint about deleting the form**/
    private final JLabel lbDeletionHint;

    /**UCI*/
    private String uci;

    /**Plugin title.*/
    private String title;

    /**Whether content tracking and deletion shortcuts have been wired.*/
    private boolean contentTrackingWired;

    /**Font scaling factor.*/
    public static float skalierung;

    /**Default constructor.*/
    public EmergencyEditor() {
        // Only the panel and the hint label are created here; everything else waits for init and
        // createGUI.
        this.mainPanel = new JPanel();
        this.lbDeletionHint = new JLabel("Drücken Sie [Strg] + [L], um die Daten der Maske zu löschen.");
    }

    @Override
    public boolean close(boolean savingOnly) {
        // Closing is never vetoed, whether or not the call is for saving only.
        return true;
    }

    @Override
    public void cleanup() {
        // intentionally left blank
    }

    @Override
    public void save() {
        // Guards against save being called before createGUI has created the viewer.
        if (editorViewer != null) {
            editorViewer.save();
        }
    }

    @Override
    public JPanel getPanel() {
        return mainPanel;
    }

    @Override
    public JMenu[] getMenu() {
        JMenu[] menu = new JMenu[1];
        JMenu mEmergencyEditor = new JMenu("Notfalldatensatz");
        JMenuItem miCheckConstraints = new JMenuItem("Inhaltsprüfung");
        mEmergencyEditor.add(miCheckConstraints);

        // The constraint check runs on a new thread rather than the event thread, and it needs
        // createGUI to have set editorViewer.
        miCheckConstraints.addActionListener(e -> new Thread(() -> editorViewer.checkConstraints()).start());

        menu[0] = mEmergencyEditor;
        return menu;
    }

    @Override
    public JPanel getBottomPanel() {
        return null;
    }

    @Override
    public void createGUI() throws Exception {
        // Depends on init having set the static client and the connector field.
        editorViewer = new EmergencyEditorViewer(this, evaClient, evaConnector);

        mainPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = Misc.createGBC(
                0, 0, GridBagConstraints.RELATIVE, new Insets(0,
                        0,
                        (int) (5 * evaClient.getFontSizeFactor()),
                        0)
        );
        // Weight and fill let the viewer in row 0 take all extra space, leaving the hint label in
        // row 1 at its natural height.
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        mainPanel.add(editorViewer, gbc);

        gbc = Misc.createGBC(
                0, 1, GridBagConstraints.BOTH,
                new Insets(0, 0, (int) (7 * evaClient.getFontSizeFactor()), 0));
        gbc.anchor = GridBagConstraints.CENTER;
        mainPanel.add(lbDeletionHint, gbc);

        // Content tracking and deletion shortcuts are wired when the panel is first shown. At that point
        // the viewer's component tree exists and can be walked recursively.
        mainPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
                // componentShown can fire each time the panel becomes visible, and the flag keeps
                // the listeners from being added again on later shows.
                if (contentTrackingWired) {
                    return;
                }
                contentTrackingWired = true;
                // Maps each tabbed pane to its tab indices and, for each tab, the set of tracked
                // components that currently hold content; a non-empty set makes that tab title
                // bold.
                HashMap<JTabbedPane, HashMap<Integer, HashSet<JComponent>>> tabComponentsWithContentMap =
                        new HashMap<>();
                // A component inside nested tabbed panes is reached once for each enclosing pane,
                // and this map lets the earlier deletion listener be removed so only the last one
                // added stays.
                HashMap<JComponent, KeyListener> deletionKeyListenersMap = new HashMap<>();
                ArrayList<JComponent> allComponents = new ArrayList<>(
                        util.Misc.getAllJComponentsRecursively(editorViewer));

                // A single listener is shared by every nested tabbed pane. Ctrl+L on one clears
                // whatever tab it has selected, collecting that tab's components at the time of
                // the key press.
                KeyListener tabbedPaneDeletionKeyListener = new KeyAdapter() {
                    @Override
                    public void keyPressed(KeyEvent evt) {
                        JTabbedPane listenerTabbedPane = (JTabbedPane) evt.getSource();
                        // getSelectedIndex is -1 when the pane has no tabs, so nothing is deleted
                        // then.
                        if (listenerTabbedPane.getSelectedIndex() != -1
                                && evt.isControlDown()
                                && evt.getKeyCode() == KeyEvent.VK_L) {
                            int index = listenerTabbedPane.getSelectedIndex();
                            deleteContentOfComponents(listenerTabbedPane.getTitleAt(index),
                                    new ArrayList<>(
                                            util.Misc.getAllJComponentsRecursively(
                                                    (Container) listenerTabbedPane.getComponentAt(index))));
                        }
                    }
                };

                for (JComponent component : allComponents) {
                    if (component instanceof final JTabbedPane tabbedPane) {
                        // get all components of the tabbed pane and put them to a map
                        if (!tabComponentsWithContentMap.containsKey(tabbedPane)) {
                            tabComponentsWithContentMap.put(tabbedPane, new HashMap<>());
                        }
                        // Index to components for this pane only, used by the right-click handler
                        // further down.
                        HashMap<Integer, ArrayList<JComponent>> allTabComponentsMap = new HashMap<>();

                        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                            final int index = i;
                            // HTML tags are stripped so the stored title stays plain and bolding
                            // does not nest, e.g. "<html><b>Tab A</b></html>" becomes "Tab A".
                            final String title = tabbedPane.getTitleAt(index).replaceAll("<.*?>", "");

                            // Each tab starts with an empty content set, which is filled by the
                            // initial checks below.
                            tabComponentsWithContentMap.get(tabbedPane).put(index, new HashSet<>());
                            final ArrayList<JComponent> tabbedPaneComponents = new ArrayList<>(
                                    util.Misc.getAllJComponentsRecursively((Container) tabbedPane.getComponentAt(i)));
                            allTabComponentsMap.put(index, tabbedPaneComponents);

                            // Each tab gets its own listener bound to its plain title and
                            // component list.
                            KeyListener componentDeletionKeyListener = new KeyAdapter() {
                                @Override
                                public void keyPressed(KeyEvent evt) {
                                    if (evt.isControlDown() && evt.getKeyCode() == KeyEvent.VK_L) {
                                        deleteContentOfComponents(title, tabbedPaneComponents);
                                    }
                                }
                            };

                            for (JComponent tabbedPaneComponent : tabbedPaneComponents) {
                                // Children of diagnosis panels and date choosers are not
                                // content-tracked, but they still receive a deletion key listener
                                // further down.
                                if (!(tabbedPaneComponent.getParent() instanceof
                                        EmergencyDiagnosisIndicationDoctor)) {// exclude diagnoses
                                    if (!(tabbedPaneComponent.getParent() instanceof JDateChooser)) {
                                        if (tabbedPaneComponent instanceof JTextComponent textComponent) {
                                            // All three document events recompute content as
                                            // "trimmed text is not empty", so text made only of
                                            // spaces does not bold the tab.
                                            textComponent.getDocument().addDocumentListener(new DocumentListener() {
                                                @Override
                                                public void insertUpdate(DocumentEvent documentEvent) {
                                                    processContentForJTabbedPane(tabbedPane, index, title,
                                                            tabComponentsWithContentMap.get(tabbedPane).get(index),
                                                            textComponent,
                                                            !textComponent.getText().trim().isEmpty());
                                                }

                                                @Override
                                                public void removeUpdate(DocumentEvent documentEvent) {
                                                    processContentForJTabbedPane(tabbedPane, index, title,
                                                            tabComponentsWithContentMap.get(tabbedPane).get(index),
                                                            textComponent,
                                                            !textComponent.getText().trim().isEmpty());
                                                }

                                                @Override
                                                public void changedUpdate(DocumentEvent documentEvent) {
                                                    processContentForJTabbedPane(tabbedPane, index, title,
                                                            tabComponentsWithContentMap.get(tabbedPane).get(index),
                                                            textComponent,
                                                            !textComponent.getText().trim().isEmpty());
                                                }
                                            });
                                            // An initial check bolds tabs that already contain
                                            // text before the user edits anything.
                                            processContentForJTabbedPane(tabbedPane, index, title,
                                                    tabComponentsWithContentMap.get(tabbedPane).get(index),
                                                    textComponent,
                                                    !textComponent.getText().trim().isEmpty());

                                        } else if (tabbedPaneComponent instanceof JCheckBox checkBox) {
                                            checkBox.addItemListener(new ItemListener() {
                                                @Override
                                                public void itemStateChanged(ItemEvent itemEvent) {
                                                    processContentForJTabbedPane(tabbedPane, index, title,
                                                            tabComponentsWithContentMap.get(tabbedPane).get(index),
                                                            checkBox,
                                                            checkBox.isSelected());
                                                }
                                            });
                                            // Same initial check for checkboxes, where a ticked
                                            // box counts as content.
                                            processContentForJTabbedPane(tabbedPane, index, title,
                                                    tabComponentsWithContentMap.get(tabbedPane).get(index), checkBox,
                                                    checkBox.isSelected());
                                        }
                                    }
                                }

                                // remove deletionKeyListener from old component if necessary and add to new one
                                if (deletionKeyListenersMap.containsKey(tabbedPaneComponent)) {
                                    tabbedPaneComponent.removeKeyListener(deletionKeyListenersMap.get(
                                            tabbedPaneComponent));
                                }
                                // A nested tabbed pane gets the shared listener, which clears its
                                // selected tab instead of this outer tab.
                                if (tabbedPaneComponent instanceof JTabbedPane) {
                                    tabbedPaneComponent.addKeyListener(tabbedPaneDeletionKeyListener);
                                    deletionKeyListenersMap.put(tabbedPaneComponent, tabbedPaneDeletionKeyListener);
                                } else {
                                    tabbedPaneComponent.addKeyListener(componentDeletionKeyListener);
                                    deletionKeyListenersMap.put(tabbedPaneComponent, componentDeletionKeyListener);
                                }
                            }
                        }

                        // A right-click that lands on a tab header clears the currently selected
                        // tab, using its index, rather than the header under the cursor;
                        // indexAtLocation returns -1 for clicks outside the headers.
                        tabbedPane.addMouseListener(new MouseAdapter() {
                            @Override
                            public void mouseClicked(MouseEvent evt) {
                                if (tabbedPane.indexAtLocation(evt.getX(), evt.getY()) != -1) {
                                    if (SwingUtilities.isRightMouseButton(evt)) {
                                        deleteContentOfComponents(
                                                tabbedPane.getTitleAt(
                                                        tabbedPane.getSelectedIndex()),
                                                allTabComponentsMap.get(tabbedPane.getSelectedIndex())
                                        );
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Helping method for showing if JTabbedPane has content.
     * @param tabbedPane tabbedpane-object to be called
     * @param index tab-index
     * @param title tab-title
     * @param components component-list
     * @param component current component
     * @param componentHasContent does the current component have content
     */
    private void processContentForJTabbedPane(final JTabbedPane tabbedPane, final int index, String title,
                                              HashSet<JComponent> components, JComponent component,
                                              boolean componentHasContent) {
        // A set is used, so repeated events from the same component cannot inflate the count.
        if (componentHasContent) {
            components.add(component);
        } else {
            components.remove(component);
        }

        // The title stays bold while any component in the tab has content, e.g. with two filled
        // fields, clearing one keeps it bold and clearing both makes it plain.
        if (!components.isEmpty()) {
            tabbedPane.setTitleAt(index, "<html><b>" + title + "</b></html>");
        } else {
            tabbedPane.setTitleAt(index, title);
        }
    }

    /**
     * Method to opt-in deletion of content.
     * @param tabTitle tab title
     * @param components components to be deleted
     */
    private void deleteContentOfComponents(String tabTitle, ArrayList<JComponent> components) {
        // Titles from getTitleAt may already carry bold HTML from the tracking above, so tags are
        // removed before the comparison below.
        tabTitle = tabTitle.replaceAll("<.*?>", ""); // strip HTML tags

        // Tabs titled "Patient" or "Patientendaten" are never cleared, and no dialog is shown for
        // them.
        if (!tabTitle.equals("Patient") && !tabTitle.equals("Patientendaten")) {
            String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null,
                    "Löschen bestätigen",
                    "Daten von \"" + tabTitle.replaceAll("<.*?>", "") + "\" löschen?",
                    "<html>Sobald Sie den Notfalldatensatz speichern, können die Daten<br>" +
                            "nicht wiederhergestellt werden.<br><br>" +
                            "Möchten Sie die Daten wirklich löschen?</html>",
                    "1", true, "");
            // The tab is cleared only when the dialog returns "2"; any other answer leaves it
            // unchanged.
            if (choice.equals("2")) {
                // Setting text or selection fires the document and item listeners, so the tab
                // title loses its bold through processContentForJTabbedPane. A date chooser itself
                // is reset to the current date, not emptied.
                for (JComponent component : components) {
                    // skip components inside date choosers and diagnoses
                    if (!(component.getParent() instanceof EmergencyDiagnosisIndicationDoctor)
                            && !(component.getParent() instanceof JDateChooser)) {
                            if (component instanceof JTextField) {
                                ((JTextField) component).setText("");
                            } else if (component instanceof JCheckBox) {
                                ((JCheckBox) component).setSelected(false);
                            } else if (component instanceof JTextArea) {
                                ((JTextArea) component).setText("");
                            } else if (component instanceof JComboBox) {
                                ((JComboBox<?>) component).setSelectedItem("");
                            } else if (component instanceof JDateChooser) {
                                ((JDateChooser) component).setDate(new Date());
                            }
                        }
                }
            }
        }
    }

    @Override
    public boolean isPatientRelated() {
        // This value also feeds into building the title in init.
        return true;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isDialog() {
        return false;
    }

    @Override
    public JDialog getDialog() {
        return null;
    }

    @Override
    public void postShow() {
        //intentionally left blank
    }

    @Override
    public void init(EVAClientInterface evaClient, EVAConnector evaConnector, Logger logger, String pluginParameters)
            throws Exception {
        // The client is stored in a static field, so all instances share whichever client was
        // passed last.
        EmergencyEditor.evaClient = evaClient;
        this.title = EmergencyEditor.evaClient.getTitleString(isPatientRelated(), getPluginName());
        this.uci = evaClient.getUCI();
        this.evaConnector = evaClient.getEVAConnector();
        // The static scaling factor is copied once at init and is not refreshed later.
        skalierung = evaClient.getFontSizeFactor();
    }

    @Override
    public String getID() {
        // Fixed identifier returned for this plugin.
        return "EmergencyEditor";
    }

    @Override
    public String getPluginName() {
        return "Editor für Notfalldaten";
    }
}
