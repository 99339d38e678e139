/*
 * Shows the time-tracking settings as a multi-page dialog with three option pages: general, DK
 * management and absence. showOptionsDialog builds the pages, stores them in static fields and
 * opens the dialog on the requested page. OK and F9 call saveSettings, which asks each page to
 * save itself. Cancel and Escape close the dialog without saving. Enter is bound to an empty
 * action so that it cannot trigger the default button.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.options;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.MultiplePageDialog;
import com.jidesoft.dialog.PageList;

import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class OptionsDialog extends MultiplePageDialog{
    
    /**
     * Static, so saveSettings works on the pages built by the most recent showOptionsDialog call.
     */
    private static PageList model;
    private static OptionPage[] pages;
    
    public OptionsDialog(Frame owner, String title) throws HeadlessException {
        super(owner, title);
    }
    
    @Override
    protected void initComponents() {
        super.initComponents(); 
        if (getContentPanel() != null) {
                getContentPanel().setBorder(
                        BorderFactory.createCompoundBorder(
                                BorderFactory.createEmptyBorder(10, 10, 0, 10),
                                BorderFactory.createRaisedBevelBorder()));
        }
        if (getIndexPanel() != null) {
                getIndexPanel().setBackground(getBackground());
        }
        if (getButtonPanel() != null) {
                getButtonPanel().setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        }
        // Adding KeyBindings e.g. esc -> close dialog
        JRootPane root = this.getRootPane();
        // Escape only disposes the dialog; nothing is saved and no dialog result is set.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        //No action for Enter
        root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),"ENTER");                
        root.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                //No action for enter
            }
        });
        root.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");                
        root.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                //No action for enter
            }
        });
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");                
        root.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                //No action for enter
            }
        });
        
        //F9 Save
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), KeyEvent.VK_F9);
        root.getActionMap().put(KeyEvent.VK_F9, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveSettings();
            }
        });
        
    }
    
    /**
     * Creates the button panel without apply button and with own OK and cancel actions
     */
    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel buttonPanel = super.createButtonPanel();
        // Without the apply button, changes are saved only through OK or F9.
        buttonPanel.removeButton(getApplyButton());
        AbstractAction okAction = new AbstractAction("OK"){
            @Override
            public void actionPerformed(ActionEvent e) {
                // Saves before hiding, so the settings are written before the dialog is disposed.
                saveSettings();
                setDialogResult(RESULT_AFFIRMED);
                setVisible(false);
                dispose();
            }
        };
        AbstractAction cancelAction = new AbstractAction("Abbrechen"){
            @Override
            public void actionPerformed(ActionEvent e) {
                // -1 marks the dialog as not affirmed; nothing is saved.
                setDialogResult(-1);
                setVisible(false);
                dispose();
            }
        };
        
        getOkButton().setAction(okAction);
        getCancelButton().setAction(cancelAction);
        setDefaultCancelAction(cancelAction);
        return buttonPanel;
    }

    @Override
    public Dimension getPreferredSize() {
        // Base size scaled by the global factor, for example skalierung 1.5 gives 1650 by 900.
        return new Dimension((int)(1100*Zeiterfassung.skalierung),(int)(600*Zeiterfassung.skalierung));
    }
    
    /**
     * Creates and opens an optionsdialog
     * 
     * @param owner the owner of the dialog
     * @param images the images for the window icon 
     * @param pageNumber the selected page 
     */
    public static void showOptionsDialog(Frame owner, List<Image> images,int pageNumber){
        final MultiplePageDialog dialog = new OptionsDialog(owner,"Zeiterfassung Einstellungen");
        dialog.setStyle(MultiplePageDialog.ICON_STYLE);
        dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        dialog.setIconImages(images);
        dialog.setLocation(dialog.getParent().getLocation());
        model = new PageList();
        pages=new OptionPage[3];
        pages[0] = new GeneralOptionPage("Allgemeine Einstellungen",Icons.getImageIcon("32","categories","preferences-other"));
        pages[1] = new DKOptionPage("Dokukürzel Verwaltung", Icons.getImageIcon("32","actions","user-properties"));
        pages[2] = new AbsenceOptionPage("Abwesenheit",Icons.getImageIcon("32","actions","user-group-delete"));
        for (OptionPage page:pages){
            model.append(page);
        }        
        dialog.setPageList(model);
        // pageNumber must be 0 to 2, indexing the pages array, or this line throws
        // ArrayIndexOutOfBoundsException.
        model.setCurrentPage(pages[pageNumber]);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        // Whether this call blocks depends on the dialog's modality, which the constructor call
        // here does not set.
        dialog.setVisible(true);                
    }

    public void saveSettings(){
        // Saves in the order general, DK management, absence; each page writes its own values.
        pages[0].saveSettings();
        pages[1].saveSettings();
        pages[2].saveSettings();
    }
    
}
