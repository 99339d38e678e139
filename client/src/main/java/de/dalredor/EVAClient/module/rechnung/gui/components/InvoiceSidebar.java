/*
 * Builds the invoice module's sidebar with two buttons, one for the BG editor and one for the BG
 * settings, each asking the owning InvoiceEditorPanel to switch its center view. The buttons are
 * kept in static fields, so each new sidebar replaces the references held by earlier ones.
 */
package de.dalredor.EVAClient.module.rechnung.gui.components;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.Sidebar;
import de.dalredor.EVAClient.module.rechnung.gui.InvoiceEditorPanel;

import java.awt.Color;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

public class InvoiceSidebar extends Sidebar {
    
    private static final Color selectionColor = new Color(255, 125, 0);

    private final EVAClientInterface evaClient;
    private final InvoiceEditorPanel invoicePanel;
    private JPanel centerPanel;
    private JPanel viewPanel;

    /**
     * Static, so constructing a second sidebar overwrites these with its own buttons.
     */
    private static JideButton jbInvoiceEditor;
    private static JideButton jbBGSettings;

    private static JideButton lastFocusedButton;

    public InvoiceSidebar(EVAClientInterface evaClient, InvoiceEditorPanel invoicePanel) {
        super(evaClient);
        this.evaClient = evaClient;
        this.invoicePanel = invoicePanel;
        init();
    }
    
    private void init() {
        // Rechnungseditor
        jbInvoiceEditor = createJideMenuButton("BG-Editor", Icons.getImageIcon("32", "actions", "document-edit"), KeyEvent.VK_B);
        // The switch itself is deferred inside switchPanel, so the click handler returns at once.
        jbInvoiceEditor.addActionListener(e -> {
            invoicePanel.switchPanel(InvoiceEditorPanel.View.INVOICE_EDITOR);
        });

        // BG-Einstellungen
        jbBGSettings = createJideMenuButton("BG-Einstellungen", Icons.getImageIcon("32", "categories", "applications-system"), KeyEvent.VK_S);
        jbBGSettings.addActionListener(e -> {
            invoicePanel.switchPanel(InvoiceEditorPanel.View.BG_SETTINGS);
        });

        // add buttons
        addButton(jbInvoiceEditor);
        addButton(jbBGSettings);

        // Called after both buttons are added, so gap and expansion cover the complete button set.
        setGapAndExpansion();
    }
}
