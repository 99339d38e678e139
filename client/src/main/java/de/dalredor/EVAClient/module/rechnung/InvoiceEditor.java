/*
 * Implements the invoice editor plugin, which runs either as an editor panel or as a print dialog.
 * The choice is made in init by whether the parameter string is blank, and isDialog repeats the
 * same test, so init must run before the host queries the plugin. In panel mode the work is
 * delegated to InvoiceEditorPanel, and close guards unsaved edits in its editor before closing the
 * window. The static active flag is shared by all instances.
 */
package de.dalredor.EVAClient.module.rechnung;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.module.rechnung.gui.InvoiceEditorPanel;
import de.dalredor.EVAClient.module.rechnung.gui.dialogs.BGPrintDialog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class InvoiceEditor implements EVAClientGUIPlugin {

    private EVAClientInterface evaClient;
    private EVAConnector evaConnector;
    private Logger logger;
    private String parameters;
    private InvoiceEditorPanel invoicePanel;
    private BGPrintDialog pd;

    /**
     * Set to true in init and back to false only when close succeeds, so an aborted close leaves
     * it true.
     */
    private final static AtomicBoolean pluginActive = new AtomicBoolean();

    @Override
    public boolean close(boolean autosave) {
        // invoicePanel stays null in dialog mode, because initializePanel runs only for blank
        // parameters, so dialog mode skips the prompt.
        if (invoicePanel != null && invoicePanel.getBgPanel().getEditorPanel().isEdited()) {
            String answer = JnaDialog.getInstance(evaClient).showDialog(null, null, "Datei wurde bearbeitet", "Änderungen verwerfen?", "<html>Diese Datei wurde verändert. Wollen Sie<br>diese Änderungen verwerfen?</html>", "1", false, null);
            // Only the answer "2" means discard; any other answer cancels the close, returning
            // false with the window and the flag untouched.
            if (!answer.equals("2")) {
                return false;
            }
            // Clearing the edited mark stops a later close or cleanup from asking again for the
            // same changes.
            invoicePanel.getBgPanel().getEditorPanel().setIsEdited(false);
        }
        pluginActive.set(false);
        if (invoicePanel != null) {
            invoicePanel.closeWindow();
        }
        return true;
    }

    @Override
    public void cleanup() {
        if (invoicePanel != null) {
            invoicePanel.closeWindow();
        }
    }

    @Override
    public void save() {
        // nothing
    }

    @Override
    public JPanel getPanel() {
        return invoicePanel;
    }

    @Override
    public JMenu[] getMenu() {
        return null;
    }

    @Override
    public JPanel getBottomPanel() {
        return null;
    }

    @Override
    public void createGUI() throws Exception {
        // nothing
    }

    @Override
    public boolean isPatientRelated() {
        return false;
    }

    @Override
    public String getTitle() {
        return "Rechnungseditor";
    }

    @Override
    public boolean isDialog() {
        // Uses the same blank test as init, so it is true exactly when init created the print
        // dialog.
        return !parameters.isBlank();
    }

    @Override
    public JDialog getDialog() {
        // Null in panel mode, since pd is assigned only in the non-blank branch of init.
        return pd;
    }

    @Override
    public void postShow() {
        if (invoicePanel != null) {
            // Called after the host shows the plugin; passing false opens the sidebar out.
            invoicePanel.collapseSidebar(false);
        }
    }

    @Override
    public void init(EVAClientInterface evaClientInterface, EVAConnector connector, java.util.logging.Logger logger, String parameters) throws Exception {
        this.evaClient = evaClientInterface;
        this.evaConnector = connector;
        this.logger = logger;
        this.parameters = parameters;
        InvoiceEditor.pluginActive.set(true);
        // With blank parameters only the panel is built; otherwise the print dialog is created and
        // shown directly from init.
        if (parameters.isBlank()) {
            initializePanel();
        } else {
            pd = new BGPrintDialog(evaClientInterface);
            pd.showDialog();
        }
    }

    @Override
    public String getID() {
        return "InvoiceEditor";
    }

    @Override
    public String getPluginName() {
        return "InvoiceEditor";
    }

    private void initializePanel() {
        invoicePanel = new InvoiceEditorPanel(evaClient, evaConnector, logger);
    }
}
