/*
 * Lays out the invoice editor view, with an EditorPanel in the center and an EditorControllPanel
 * to its east inside a scroll pane with a preferred size of 650 by 842. The editor panel is given
 * this panel when it is built. updateControllPanel passes an element selection on to the control
 * panel, and closeWindow hands closing over to the editor panel.
 */
package de.dalredor.EVAClient.module.rechnung.view;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.rechnung.gui.components.EditorControllPanel;
import de.dalredor.EVAClient.module.rechnung.gui.components.EditorPanel;
import de.dalredor.EVAClient.module.rechnung.object.ImageElement;
import de.dalredor.EVAClient.module.rechnung.object.TextPaneElement;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class BGPanel extends JPanel implements ViewPanel {

    private final EVAClientInterface evaClient;
    private EditorControllPanel editorControllPanel;

    private final Dimension editorPanelDim = new Dimension(800, 842);
    private final Dimension controllPanelDim = new Dimension(650, 842);

    private EditorPanel editorPanel;

    public EditorPanel getEditorPanel() {
        return editorPanel;
    }

    public BGPanel(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        initComponents();
    }

    private void initComponents() {
        // The editor panel is built first because the control panel's constructor takes it.
        // EditorPanel gets this panel while editorControllPanel is still null, so any
        // updateControllPanel call made during its own construction would reach a null control
        // panel.
        editorPanel = new EditorPanel(evaClient, this);
        editorControllPanel = new EditorControllPanel(evaClient, editorPanel);
        JScrollPane scrollPane = new JScrollPane(editorControllPanel);
        scrollPane.setPreferredSize(controllPanelDim);
        setLayout(new BorderLayout());
        add(editorPanel, BorderLayout.CENTER);
        add(scrollPane, BorderLayout.EAST);
    }

    public void closeWindow() {
        editorPanel.close();
    }

    /**
     * Passes the three arguments unchanged to the control panel made in initComponents.
     */
    public void updateControllPanel(TextPaneElement tp, int selectedTE, ImageElement ie) {
        editorControllPanel.updatePanel(tp, selectedTE, ie);
    }

}
