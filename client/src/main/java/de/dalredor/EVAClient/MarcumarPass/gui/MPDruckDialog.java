/*
 * Shows a modal printer picker for the Marcumar pass and returns the chosen print service.
 * printDialog builds the window and blocks in setVisible until one of four things disposes it: a
 * double-click, OK, Escape or closing. It then returns whatever setPrintService stored in auswahl,
 * or null if no printer was accepted. The spinner writes straight into the AtomicInteger passed
 * in, so the caller reads the chosen entry count from that shared object afterwards.
 */
package de.dalredor.EVAClient.MarcumarPass.gui;

import com.wildcrest.j2printerworks.J2Printer14;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.MarcumarPass.MarcumarPass;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.CommonListCellRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.print.PrintService;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MPDruckDialog extends JDialog { 
	
	private EVAClientInterface evaClient;
	private Component parent;
	private J2Printer14 printer;
	/**
	 * Stays null until setPrintService accepts a printer; printDialog returns it as it is.
	 */
	private PrintService auswahl;
	private AtomicInteger entrysBack;

	public MPDruckDialog (EVAClientInterface evaClient, Component parent, J2Printer14 printer, AtomicInteger entrysBack) {
		this.evaClient = evaClient;
		this.parent = parent;
		this.printer = printer;
		this.entrysBack = entrysBack;
	}	
	
	public PrintService printDialog() {
		initializeGUI();
		return auswahl;
	}
	
	private void initializeGUI() {
		
		JList <String> druckerListe = new JList<String>(printer.getAllPrinterNames());

        // The prototype fixes the cell size from this string, so long printer names do not widen
        // the list, and the scroll pane below never scrolls horizontally.
        druckerListe.setPrototypeCellValue("@@@@@@@@@@@@@@@@@@@@@@@");
        // Shows at most 15 rows, and fewer when there are fewer printers: 4 printers give 4 rows.
        druckerListe.setVisibleRowCount(Math.min(druckerListe.getModel().getSize(), 15));
        druckerListe.setCellRenderer(new CommonListCellRenderer());
        druckerListe.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A double-click accepts the selection, but if setPrintService refuses it because
                // nothing is selected or the printer is blocked, the dialog stays open.
                if ((e.getClickCount() == 2)) {
                	if(setPrintService( druckerListe.getSelectedValue()))
                		dispose();
                }
            }
        });
		
        // Starts at the caller's value, which is also the maximum, so the user can only go down to
        // 1. A value below 1 makes SpinnerNumberModel throw IllegalArgumentException.
        final JSpinner entrysBackSpinner = new JSpinner(new SpinnerNumberModel(entrysBack.intValue(),1,entrysBack.intValue(),1));    
        entrysBackSpinner.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				// Each change is written back at once, so even a canceled dialog leaves the last
				// spinner value in the shared counter.
				MPDruckDialog.this.entrysBack.set((Integer) entrysBackSpinner.getModel().getValue());
			}
		});
		
        final JLabel lEntrysBackLabel = new JLabel("Eintr" + "\u00E4" + "ge zur" + "\u00FC" + "ck");
        lEntrysBackLabel.setLabelFor(entrysBackSpinner);
        lEntrysBackLabel.setDisplayedMnemonic(KeyEvent.VK_E);
		
		JButton okButton = new JButton( new AbstractActions.AbstractOkAction() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if(setPrintService( druckerListe.getSelectedValue()))
					dispose();
			}
		});
        Action cancelAction = new AbstractActions.AbstractCancelAction() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};		
        // Spacing scales with the font size factor read through the static MarcumarPass.evaClient;
        // a factor of 1.5 gives 6 pixels after truncation.
        int inset = (int)(4.0f*MarcumarPass.evaClient.getFontSizeFactor());
		JButton cancelButton = new JButton(cancelAction);
		JPanel pButton = new JPanel(new FlowLayout(FlowLayout.CENTER));
		pButton.setBorder(BorderFactory.createEmptyBorder(inset,0,0,0));
		pButton.add(okButton);
		pButton.add(cancelButton);
		
        final JPanel pEntrysBack = new JPanel(new FlowLayout(FlowLayout.LEADING));
        pEntrysBack.add(lEntrysBackLabel);
        pEntrysBack.add(entrysBackSpinner);
		
		JLabel lDrucker = new JLabel("Drucker");
		lDrucker.setLabelFor(druckerListe);
        lDrucker.setDisplayedMnemonic(KeyEvent.VK_D);

		lEntrysBackLabel.setDisplayedMnemonic(KeyEvent.VK_E);
		
		JPanel pHaupt = new JPanel(new BorderLayout());
		pHaupt.add(lDrucker,BorderLayout.NORTH);
		pHaupt.add(new JScrollPane(druckerListe, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),BorderLayout.CENTER);
		pHaupt.add(pEntrysBack, BorderLayout.SOUTH);
		
		rootPane.setBorder(BorderFactory.createEmptyBorder(inset,inset,inset,inset));
		
		add(pHaupt,BorderLayout.CENTER);
		add(pButton, BorderLayout.SOUTH);
        // Escape runs the same action as the cancel button, which disposes the dialog without
        // setting auswahl.
        this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        this.rootPane.getActionMap().put("ESC", cancelAction);
		setModal(true);
		setTitle("MarcumarPass - Auswahl des Druckers");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		setIconImages(evaClient.getIconImages());
		pack();
		setLocationRelativeTo(parent);
		
		// This is queued before the modal setVisible blocks, and the modal loop still dispatches
		// it, so the default printer is preselected and scrolled into view once the dialog is up.
		SwingUtilities.invokeLater(()->{
		    if(printer.getDefaultPrinterName() != null) 
		        druckerListe.setSelectedValue(printer.getDefaultPrinterName(), true);
		});
		
		setVisible(true);
	}
	
	/**
	 * Returns true only when a printer was actually set, which tells both callers to dispose the
	 * dialog.
	 */
	private boolean setPrintService(String selectedDrucker) {
	    if(selectedDrucker == null)
	        return false;

        // Refuses names whose lowercase form contains eva followed later by epa; for example "Eva
        // Epa" becomes "eva epa" and matches.
        if(selectedDrucker.toLowerCase().matches(".*eva.*epa.*")) {
            OkDialog.getInstance(evaClient).showDialog(this, null, JOptionPane.INFORMATION_MESSAGE, "MarcumarPass", "Drucker nicht erlaubt",
                    "<html>Der ePA-Drucker kann nicht f\u00fcr den Druck des Marcumar-Pass verwendet werden.</html>");
            return false;
        }
        
        // The printer is switched first so that its printer job reports the chosen service, which
        // is then read into auswahl.
        printer.setPrinter(selectedDrucker);
        auswahl = printer.getPrinterJob().getPrintService();
        return true;
	    
	}
}
