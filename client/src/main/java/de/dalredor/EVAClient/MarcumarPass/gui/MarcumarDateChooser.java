/*
 * Provides one shared modal date picker that returns a day chosen in a calendar panel. getInstance
 * creates the single dialog lazily, using double-checked locking on the volatile field, so the
 * client given on the first call is the one kept. showDialog attaches listeners, shows the dialog
 * and blocks. Picking a day fires itemStateChanged, which calls exit to detach the listeners and
 * hide the window, while Escape or the close button first set canceled. selectedDate and canceled
 * are reset and the listeners re-registered on each call, so the instance can be reused.
 */
package de.dalredor.EVAClient.MarcumarPass.gui;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateSelectionEvent;
import com.jidesoft.combobox.DateSelectionListener;
import com.jidesoft.combobox.DateSelectionModel;
import com.jidesoft.combobox.DefaultDateModel;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.MarcumarPass.MarcumarPass;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class MarcumarDateChooser extends JDialog implements DateSelectionListener, ItemListener {

	private static volatile MarcumarDateChooser instance = null;
	private final EVAClientInterface evaClient;
	private WindowEventListener windowEventListener;
	private DefaultDateModel dateModel;
	private DateChooserPanel dateChooserPanel;
	private DateSelectionModel dateSelectionModel;
	private Date selectedDate;
	private boolean canceled;
	
	public static MarcumarDateChooser getInstance(EVAClientInterface evaClient) {
    	MarcumarDateChooser mdcInstanz = instance;
    	
    	if(mdcInstanz == null) {
    	    synchronized(MarcumarDateChooser.class) {
    	        mdcInstanz = instance;
    	        if(mdcInstanz == null) 
    	            instance = mdcInstanz = new MarcumarDateChooser(evaClient);
    	    }
    	}
        return mdcInstanz;
    }
	
	/**
	 * Blocks until the dialog is hidden. It returns the date held at that moment, starting from
	 * the panel's current selection; if the dialog is canceled, the panel goes back to the starting
	 * date, which is returned (null if none was chosen yet).
	 */
	public Date showDialog(MarcumarPass owner, Point ort) {
        final Calendar minDate = Calendar.getInstance();
        // TODO hier kann die Range angepasst werden
        minDate.set(Calendar.YEAR, 1841);
        // Only year and day of year are set, so the limits are the first day of 1841 and the last
        // day of 2079, and the time of day keeps the current clock value.
        minDate.set(Calendar.DAY_OF_YEAR, minDate.getActualMinimum(Calendar.DAY_OF_YEAR));
        Calendar maxDate = Calendar.getInstance();
        // TODO und hier
        maxDate.set(Calendar.YEAR, 2079);
        maxDate.set(Calendar.DAY_OF_YEAR, maxDate.getActualMaximum(Calendar.DAY_OF_YEAR));
		dateModel.setMinDate(minDate);
		dateModel.setMaxDate(maxDate);
		dateChooserPanel.setShowNoneButton(false);
		canceled = false;
		final Date startDate = dateChooserPanel.getSelectedDate();
		selectedDate = startDate;
		// These listeners are added on every call and removed again in exit, so repeated calls do
		// not stack them.
		dateSelectionModel.addDateSelectionListener(this);
		dateChooserPanel.addItemListener(this);
		// Hiding first lets the following modal setVisible(true) block again even if the dialog
		// was still showing.
		if (isVisible()) setVisible(false);
		if (ort != null) {
			// ort is relative to the owner: the owner's screen position is added, and y is moved
			// down by owner.holeHoeheDatum().
			int breite = ort.x + owner.getLocationOnScreen().x;
			int hoehe = ort.y + owner.getLocationOnScreen().y + owner.holeHoeheDatum();
			setLocation(breite,hoehe);
		}
		addWindowListener(windowEventListener);
		requestFocusInWindow();
		setVisible(true);
		if (canceled) {
			dateChooserPanel.setSelectedDate(startDate);
			return startDate;
		}
		return selectedDate;
	}
	
	public MarcumarDateChooser(EVAClientInterface evaClient) {
		canceled = false;
		this.evaClient = evaClient;
		initComponents();
	}
	
	private void initComponents() {
		windowEventListener = new WindowEventListener();
		 dateModel = new DefaultDateModel();
	     dateChooserPanel = new DateChooserPanel(dateModel);
	     dateChooserPanel.setBackground(Color.WHITE);
	     dateChooserPanel.getTitlePanel().setBackground(new Color(210,230,255));
		dateSelectionModel = dateChooserPanel.getSelectionModel();
		add(dateChooserPanel);
		if (evaClient.getIconImages() != null) setIconImages(evaClient.getIconImages());
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		rootPane.getActionMap().put("ESC", new AbstractAction() {
		    @Override
		    public void actionPerformed(ActionEvent evt) {
		        canceled = true;	// Eingabe nicht uebernehmen, da Escape gedrueckt
		        exit();
		    }
		});
		setTitle("Auswahl Datum");
		setResizable(false);
		setModal(true);
		pack();
	}
	
	private void exit() {
		dateChooserPanel.removeItemListener(this);
		dateSelectionModel.removeDateSelectionListener(this);
		removeWindowListener(windowEventListener);
		setVisible(false);
	}
	
	@Override
	public void valueChanged(DateSelectionEvent dse) {
		// Only events from this dialog's own selection model change the result.
		if (dse.getSource().equals(dateSelectionModel)) selectedDate = dateSelectionModel.getSelectedDate();
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Only a SELECTED event closes the dialog, and deselection events are ignored; exit leaves
		// canceled false, so the picked day is kept.
		if (e.getSource().equals(dateChooserPanel) && e.getStateChange() == ItemEvent.SELECTED) exit();
	}
	
	/**
	 * Added in showDialog and removed in exit, like the other listeners.
	 */
	private class WindowEventListener extends WindowAdapter {

		@Override
		public void windowClosing(WindowEvent e) {
			canceled = true;	// Eingabe ebenfalls nicht übernehmen, wenn[x] gedrückt
			exit();
		}
	}
}
