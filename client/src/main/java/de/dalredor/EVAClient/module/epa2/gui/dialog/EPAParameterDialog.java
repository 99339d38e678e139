/*
 * Shows a multi-page settings dialog built on JIDE's MultiplePageDialog. showOptionsDialog creates
 * it with two option pages, general settings and author management. It loads each page's settings,
 * appends the page to a page list and opens the dialog at the requested page. OK, Apply and F9
 * write every page's settings through saveSettings. OK, Cancel and Escape close the dialog, and
 * only OK and Apply set a dialog result. When the dialog closes with the flag set through
 * setCheckAuthorizationExpirationWarning, the documents overview panel re-checks its authorization
 * expiration warning.
 */
package de.dalredor.EVAClient.module.epa2.gui.dialog;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.MultiplePageDialog;
import com.jidesoft.dialog.PageList;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.epa2.gui.view.DocumentsOverviewPanel;
import de.dalredor.EVAClient.module.epa2.gui.view.parameter.GeneralSettingsOptionPage;
import de.dalredor.EVAClient.module.epa2.gui.view.parameter.OptionPage;
import de.dalredor.EVAClient.module.epa2.gui.view.parameter.authormanagement.AuthorManagementOptionPage;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import java.awt.event.KeyEvent;

public class EPAParameterDialog extends MultiplePageDialog {
    private final EVAClientInterface evaClient;
    private final DocumentsOverviewPanel documentsOverviewPanel;
    /**
     * Static and shared by all instances. showOptionsDialog replaces them on each call, so
     * saveSettings always works on the pages of the most recently opened dialog.
     */
    private static PageList model;
    private static OptionPage[] pages;
    /**
     * False by default. It is only read when the window closes.
     */
    private boolean checkAuthorizationExpirationWarning;

    public EPAParameterDialog(final EVAClientInterface evaClient, final Frame owner, final String title, final DocumentsOverviewPanel documentsOverviewPanel) throws HeadlessException {
        super(owner, title);
        this.evaClient = evaClient;
        this.documentsOverviewPanel = documentsOverviewPanel;
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        // Each panel is styled only if the superclass has created it.
        if (getContentPanel() != null) {
            getContentPanel().setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10), BorderFactory.createRaisedBevelBorder()));
        }
        if (getIndexPanel() != null) {
            getIndexPanel().setBackground(getBackground());
        }
        if (getButtonPanel() != null) {
            getButtonPanel().setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        }

        final JRootPane root = getRootPane();
        // Escape closes the dialog without saving and without setting a dialog result.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        // All three input maps point to the single action key "ENTER", so each put replaces the
        // previous action. All of them are empty, so Enter reaching these root-pane bindings does
        // nothing.
        root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        root.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });
        root.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        root.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        root.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });

        // F9 saves every page but keeps the dialog open, like Apply but without setting a result.
        // The same Integer serves as the key in both maps.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), KeyEvent.VK_F9);
        root.getActionMap().put(KeyEvent.VK_F9, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveSettings();
            }
        });

        // windowClosed fires after dispose, which covers OK, Cancel, Escape and, through
        // DISPOSE_ON_CLOSE, the window's own close button.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                if (checkAuthorizationExpirationWarning)
                    documentsOverviewPanel.checkAuthorizationExpirationWarning();
            }
        });
    }

    /**
     * Keeps the superclass's panel but swaps in localized actions. OK saves, sets result 0 and
     * closes. Cancel sets -1 and closes without saving. Apply saves and sets 0 but stays open.
     */
    @Override
    public ButtonPanel createButtonPanel() {
        final ButtonPanel buttonPanel = super.createButtonPanel();
        final AbstractAction OK_ACTION = new AbstractAction("OK") {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveSettings();
                setDialogResult(0);
                setVisible(false);
                dispose();
            }
        };

        final AbstractAction CANCEL_ACTION = new AbstractAction("Abbrechen") {
            @Override
            public void actionPerformed(ActionEvent e) {
                setDialogResult(-1);
                setVisible(false);
                dispose();
            }
        };

        final AbstractAction APPLY_ACTION = new AbstractAction("Anwenden") {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveSettings();
                setDialogResult(0);
            }
        };

        getOkButton().setAction(OK_ACTION);
        getCancelButton().setAction(CANCEL_ACTION);
        getApplyButton().setAction(APPLY_ACTION);
        setDefaultCancelAction(CANCEL_ACTION);

        return buttonPanel;
    }

    @Override
    public Dimension getPreferredSize() {
        // A fixed size scaled by the font factor, for example 1950 by 1200 at a factor of 1.5.
        return new Dimension((int) (1300 * evaClient.getFontSizeFactor()), (int) (800 * evaClient.getFontSizeFactor()));
    }

    /**
     * pageNumber indexes the pages array, with 0 for general and 1 for author management. Any
     * other value throws ArrayIndexOutOfBoundsException. Each page loads its settings before it is
     * added, and the current page is set only after packing. The final position comes from
     * setLocationRelativeTo, just before the dialog is shown.
     */
    public static void showOptionsDialog(EVAClientInterface evaClient, final Frame owner, final List<Image> images, final int pageNumber, final DocumentsOverviewPanel documentsOverviewPanel) {
        final EPAParameterDialog dialog = new EPAParameterDialog(evaClient, owner, "EPA-Parameter", documentsOverviewPanel);
        dialog.setStyle(3);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setIconImages(images);
        dialog.setLocation(dialog.getParent().getLocation());

        model = new PageList();
        pages = new OptionPage[]{
                new GeneralSettingsOptionPage(evaClient, "Generell", Icons.getImageIcon("32", "categories", "applications-system"), dialog),
                new AuthorManagementOptionPage(evaClient, "Autorenverwaltung", Icons.getImageIcon("32", "medical", "Patients")),
        };

        for (final OptionPage page : pages) {
            page.loadSettings();
            model.append(page);
        }

        dialog.setPageList(model);
        dialog.pack();
        model.setCurrentPage(pages[pageNumber]);

        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    /**
     * Saves in page order. If it is called before any showOptionsDialog, the static array is still
     * null and the loop throws NullPointerException.
     */
    public void saveSettings() {
        for (final OptionPage page : pages)
            page.saveSettings();
    }

    /**
     * Read only when the window closes, so it must be set before the dialog is disposed to take
     * effect.
     */
    public void setCheckAuthorizationExpirationWarning(boolean checkAuthorizationExpirationWarning) {
        this.checkAuthorizationExpirationWarning = checkAuthorizationExpirationWarning;
    }
}
