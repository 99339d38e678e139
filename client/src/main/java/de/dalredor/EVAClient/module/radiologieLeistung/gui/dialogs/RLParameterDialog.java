/*
 * Shows the radiology module's multi-page parameter dialog with eleven option pages.
 * showOptionsDialog builds the pages into static fields, appends them to a page list, selects the
 * requested page and shows the dialog. OK, Apply and F9 all go through saveSettings, which asks
 * each page to store its own settings in page order, while Cancel, Escape and the close button
 * dispose the dialog without saving. Because the pages are static, opening a further dialog
 * replaces the pages that saveSettings of any open dialog works on.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.dialogs;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.MultiplePageDialog;
import com.jidesoft.dialog.PageList;

import de.dalredor.EVAClient.module.radiologieLeistung.RadiologieLeistung;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter.AbteilungenOptionPage;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter.AerzteOptionPage;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter.AllgemeinOptionPage;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter.ArbeitsplatzspezifischOptionPage;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter.GeraeteOptionPage;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter.LeistungenOptionPage;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter.LeistungsgruppenOptionPage;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter.MTRAOptionPage;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter.MedikamenteOptionPage;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter.OptionPage;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter.StatistikOptionPage;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter.ZusatzleistungenOptionPage;
import de.dalredor.EVAClient.module.radiologieLeistung.util.Constants;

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

public class RLParameterDialog extends MultiplePageDialog {

    /**
     * Shared by all instances and set only by showOptionsDialog.
     */
    private static PageList model;
    /**
     * Holds indexes 0 to 10 in the order built below; saveSettings needs it filled and throws a
     * NullPointerException before the first showOptionsDialog.
     */
    private static OptionPage[] pages;

    public RLParameterDialog(Frame owner, String title) throws HeadlessException {
        super(owner, title);
    }

    @Override
    protected void initComponents() {
        // The superclass builds the panels first; the null checks skip any panel that is not
        // there.
        super.initComponents();
        if (getContentPanel() != null) {
            getContentPanel().setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(10, 10, 0, 10),
                    BorderFactory.createRaisedBevelBorder()));
        }

        if (getIndexPanel() != null) {
            getIndexPanel().setBackground(getBackground());
        }

        if (getButtonPanel() != null) {
            getButtonPanel().setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        }

        JRootPane root = this.getRootPane();
        // Escape disposes directly, without saving and without setting the result codes that the
        // buttons set.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        // Enter gets an action that does nothing in all three input maps of the root pane; each
        // put under "ENTER" replaces the action stored before, and all three are empty. A binding
        // in the root pane's own map wins over one inherited from its parent map, so Enter does
        // not reach such an inherited binding.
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
        // The boxed key code serves as the action key; the same value is used in the input map and
        // the action map, so the lookup matches.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), KeyEvent.VK_F9);
        root.getActionMap().put(KeyEvent.VK_F9, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveSettings();
            }
        });

    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel buttonPanel = super.createButtonPanel();

        // OK saves every page before closing; if a page throws while saving, the dialog stays
        // open.
        AbstractAction okAction = new AbstractAction("OK") {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveSettings();

                setDialogResult(RESULT_AFFIRMED);
                setVisible(false);
                dispose();
            }
        };

        AbstractAction cancelAction = new AbstractAction("Abbrechen") {
            @Override
            public void actionPerformed(ActionEvent e) {
                setDialogResult(RESULT_CANCELLED);
                setVisible(false);
                dispose();
            }
        };

        // Apply saves and sets the result but leaves the dialog open for further edits.
        AbstractAction applyAction = new AbstractAction("Anwenden") {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveSettings();

                setDialogResult(RESULT_AFFIRMED);
            }
        };

        getOkButton().setAction(okAction);
        getCancelButton().setAction(cancelAction);
        getApplyButton().setAction(applyAction);
        setDefaultCancelAction(cancelAction);

        return buttonPanel;
    }

    @Override
    public Dimension getPreferredSize() {
        // With a scaling factor of 1.5 this gives 1950 × 1200 px.
        return new Dimension((int) (1300 * RadiologieLeistung.skalierung), (int) (800 * RadiologieLeistung.skalierung));
    }

    public static void showOptionsDialog(Frame owner, List<Image> images, int pageNumber) {
        MultiplePageDialog dialog = new RLParameterDialog(owner, "RL-Parameter");
        dialog.setStyle(3);
        dialog.setDefaultCloseOperation(MultiplePageDialog.DISPOSE_ON_CLOSE);
        dialog.setIconImages(images);
        // First placed at the parent's position; setLocationRelativeTo below centres it again
        // after pack.
        dialog.setLocation(dialog.getParent().getLocation());

        // Both static fields are rebuilt on every call, so each dialog starts with new page
        // objects.
        model = new PageList();
        pages = new OptionPage[11];
        pages[0] = new AbteilungenOptionPage("Abteilungen", Constants.RADIOLOGIE_ICON_BIG);
        pages[1] = new LeistungsgruppenOptionPage("Leistungsgruppen", Constants.CARDFILE_ICON);
        pages[2] = new LeistungenOptionPage("Leistungen", Constants.XRAY_ICON);
        pages[3] = new ZusatzleistungenOptionPage("Zusatzleistungen", Constants.PRICE_ICON);
        pages[4] = new MedikamenteOptionPage("Medikamente", Constants.DRUGS_ICON);
        pages[5] = new AerzteOptionPage("Ärzte", Constants.DOCTOR_ICON);
        pages[6] = new MTRAOptionPage("MTRA", Constants.MTRA_ICON);
        pages[7] = new GeraeteOptionPage("Geräte", Constants.CT_ICON);
        pages[8] = new StatistikOptionPage("Radiologie-Statistik", Constants.LS_ICON_BIG);
        pages[9] = new ArbeitsplatzspezifischOptionPage("Arbeitsplatzspezifische Parameter",
                Constants.DISPLAY_ICON);
        pages[10] = new AllgemeinOptionPage("Allgemeine Parameter", Constants.SETTINGS_ICON_BIG);

        for (OptionPage page : pages) {
            model.append(page);
        }
        dialog.setPageList(model);
        dialog.pack();

        // pageNumber must be 0 to 10, e.g. 8 opens the statistics page; any other value throws
        // ArrayIndexOutOfBoundsException after pack and before the dialog is shown.
        model.setCurrentPage(pages[pageNumber]);

        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    /**
     * Saves in page order 0 to 10; an exception from one page stops the pages after it from
     * saving.
     */
    public void saveSettings() {
        pages[0].saveSettings();
        pages[1].saveSettings();
        pages[2].saveSettings();
        pages[3].saveSettings();
        pages[4].saveSettings();
        pages[5].saveSettings();
        pages[6].saveSettings();
        pages[7].saveSettings();
        pages[8].saveSettings();
        pages[9].saveSettings();
        pages[10].saveSettings();
    }
}
