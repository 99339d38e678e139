/*
 * Builds and shows the recall settings dialog, a JIDE multi-page dialog with four option pages.
 * showOptionsDialog creates the dialog, fills the static pages array and PageList, then opens the
 * dialog on the requested page. saveSettings, the OK action and the F9 and Escape bindings each
 * call saveSettings on every stored page. Because pages and model are static, they hold the pages
 * of the most recently opened dialog, so showOptionsDialog must run before any save path. The OK,
 * Cancel, Escape and F9 paths all reset the sidebar settings button's text colour to white.
 */
package de.dalredor.EVAClient.module.recall.gui.dialog;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.MultiplePageDialog;
import com.jidesoft.dialog.PageList;
import com.jidesoft.plaf.UIDefaultsLookup;

import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.options.OptionPage;
import de.dalredor.EVAClient.module.recall.options.RecallInfoOptionPage;
import de.dalredor.EVAClient.module.recall.options.RecallOptionPage;
import de.dalredor.EVAClient.module.recall.options.RecallPatOptionPage;
import de.dalredor.EVAClient.module.recall.options.RecallSMSLogPage;
import de.dalredor.EVAClient.module.recall.panels.RecallSidebar;
import de.dalredor.EVAClient.module.recall.util.Constants;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class RecallOptionDialog extends MultiplePageDialog {
    
    /**
     * Shared by all instances and replaced on each call to showOptionsDialog.
     */
    private static PageList model;
    
    /**
     * Indices 0 to 3 follow the order the pages are appended to model, which is also the valid
     * range of the page argument of showOptionsDialog.
     */
    private static OptionPage[] pages;
    
    /**
     * Escape and F9 both save all pages and close. Escape does not call
     * RecallInfoOptionPage.saveSelectedAdd(); F9 and the OK button do.
     */
    public RecallOptionDialog(Frame owner, String title) throws HeadlessException {
        super(owner, title);
        
        
        // The bindings sit on the root pane with WHEN_IN_FOCUSED_WINDOW, so they fire whichever
        // child component holds focus.
        JRootPane root = getRootPane();
        
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");

//      Key für die Escape-Taste bestimmen
        root.getActionMap().put("ESCAPE", new AbstractAction() {
			@Override
            public void actionPerformed(ActionEvent e) {
            	saveSettings();
            	RecallSidebar.einstellungenButton.setForeground(Color.WHITE);
                dispose();
                    }
                });
        
        // F9 is stored under the action name "ENTER". The binding is reached through that name
        // only; the Enter key itself is not mapped here.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "ENTER");
        root.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveSettings();
            	RecallSidebar.einstellungenButton.setForeground(Color.WHITE);
                RecallInfoOptionPage.saveSelectedAdd();
                dispose();
            }
        });
        
    }
    
    @Override
    protected void initComponents() {
        super.initComponents();
        // Each panel getter is checked for null, so a panel that is absent is skipped rather than
        // styled.
        if (getContentPanel() != null) {
            // The outer empty border adds a 10 px margin on the top, left and right but none at
            // the bottom, where the button panel's own 10 px margin follows.
            getContentPanel().setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10), BorderFactory.createRaisedBevelBorder()));
        }
        if (getIndexPanel() != null) {
            getIndexPanel().setBackground(getBackground());
        }
        
        if (getButtonPanel() != null) {
            getButtonPanel().setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        }
    }
    
    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel buttonPanel = super.createButtonPanel();
        // The button text comes from the look-and-feel defaults, so it matches the platform's OK
        // label.
        AbstractAction okAction = new AbstractAction(UIDefaultsLookup.getString("OptionPane.okButtonText")) {
               
            @Override
            public void actionPerformed(ActionEvent e) {
                // The pages are saved first, then the result is set to 0. saveSelectedAdd runs
                // only after the dialog is hidden.
                saveSettings();
            	setDialogResult(0);
                setVisible(false);
                RecallSidebar.einstellungenButton.setForeground(Color.WHITE);
                RecallInfoOptionPage.saveSelectedAdd();
                dispose();
            }
        };
        
        AbstractAction cancelAction = new AbstractAction(UIDefaultsLookup.getString("OptionPane.cancelButtonText")) {
                  
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel sets the result to -1 and saves no page, so edits are dropped along with
                // the dialog.
                setDialogResult(-1);
                setVisible(false);
                dispose();
                RecallSidebar.einstellungenButton.setForeground(Color.WHITE);
            }
        };
        
        ((JButton) buttonPanel.getButtonByName("OK")).setAction(okAction);
        ((JButton) buttonPanel.getButtonByName("CANCEL")).setAction(cancelAction);
        ((JButton) buttonPanel.getButtonByName("APPLY")).setVisible(false);
        
//         Key für die Escape-Taste bestimmen
        setDefaultCancelAction(cancelAction);
        setDefaultAction(okAction);
        return buttonPanel;
    }
    @Override
    public Dimension getPreferredSize() {
        // The base size of 900 x 500 is scaled by Recall.skalierung. A factor of 1.25 gives 1125 x
        // 625, and the int cast drops any fraction.
        return new Dimension((int) (900f * Recall.skalierung), (int) (500f * Recall.skalierung));
    }
    /*
     * zeigt das Einstellungsdialog mit 4 Seiten
     */
    
    public static void showOptionsDialog(Frame owner, List<Image> images, int page) {
        
        // page must lie between 0 and 3, since it indexes pages when the current page is chosen.
        final RecallOptionDialog dialog = new RecallOptionDialog(owner,"Recall-Einstellungen");
        dialog.setStyle(MultiplePageDialog.ICON_STYLE);
        dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        
        dialog.setIconImages(images);
        dialog.setLocation(dialog.getParent().getLocation());
        
        model = new PageList();

        pages = new OptionPage[4];
        
        // Only the first page receives a reference to the dialog.
        pages[0] = new RecallInfoOptionPage("<html>E-Mail/ SMS <br>Konfiguration</html>", Constants.EMAILKONF_ICON,dialog);

        pages[1] = new RecallOptionPage("Allgemeine Parameter", Constants.PAT_ICON);
        
        pages[2] = new RecallPatOptionPage("<html>Recallart<br>Verwaltung</html>",Constants.RART_ICON);
        
        pages[3] = new RecallSMSLogPage("Info",Constants.LOG_ICON);

        
        // The append order sets the order shown in the index panel and matches the indices used by
        // page.
        for (int i = 0; i < 4; i++) {
            model.append(pages[i]);
        }
        dialog.setPageList(model);
        // pack runs before the page is selected and the dialog is positioned, so the size from
        // getPreferredSize is already applied when centring on owner.
        dialog.pack();
        model.setCurrentPage(pages[page]);
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }
    
    /**
     * Calls saveSettings on each page in index order. It relies on the static pages filled by
     * showOptionsDialog, so it saves the pages of the most recent dialog.
     */
    public void saveSettings() {
    	pages[0].saveSettings();
    	pages[1].saveSettings();
    	pages[2].saveSettings();
    	pages[3].saveSettings();
    }
}
