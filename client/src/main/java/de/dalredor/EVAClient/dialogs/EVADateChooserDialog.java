/*
 * Provides one shared modal date picker that takes and returns dates as MUMPS horolog strings.
 * showDialogVT turns positional terminal parameters into a screen point, a None-button flag and up
 * to three horolog strings, then calls showDialog. showDialog converts those strings to Calendar
 * bounds and a preselection, adds its listeners, positions the dialog and blocks in
 * setVisible(true). While the dialog is open, valueChanged tracks the chosen date; a selection,
 * Escape or closing calls exit, which removes the listeners and hides the dialog so that
 * showDialog can return. The result is "-1" if cancelled, "" if no date was selected, or the
 * selected date as a horolog string.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateSelectionEvent;
import com.jidesoft.combobox.DateSelectionListener;
import com.jidesoft.combobox.DateSelectionModel;
import com.jidesoft.combobox.DefaultDateModel;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.terminal.VTeva;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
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

public class EVADateChooserDialog
extends JDialog
implements ItemListener, DateSelectionListener {
	/**
	 * Double-checked locking on a volatile field builds a single instance; the evaClient passed to
	 * the first call is kept and later arguments are ignored.
	 */
	private static volatile EVADateChooserDialog instance = null;

	public static EVADateChooserDialog getInstance(EVAClientInterface evaClient){
		if (instance == null) {
			synchronized (EVADateChooserDialog.class) {
				if(instance == null) {
					instance = new EVADateChooserDialog(evaClient);
				}
			}
		}
		return instance;
	}

	/**
	 * Einstiegspunkt für das VT
	 * @param terminal
	 * @param params Pos[0] Position: Cursor = 0, Linksklick = 1, Rechtsklick = 2;
	 * @return selectedData in MUMPS-Horolog
	 */
	public String showDialogVT(VTeva terminal, String[] params) {
		String selectedData = "";
		int i = 0;
		Point x = null;
		boolean showNoneButton  = false;
		String pSelectedDate = "";
		String pMinDate = "";
		String pMaxDate = "";

		// Auswerten der mitgelieferten Variablen
		for (String param : params) {
			// Parameters are read by position; an unknown position code leaves x null, so the
			// dialog is centred on the main frame.
			if(i == 0) {
				if("0".equals(param)) {
					x = terminal.getLastCursorScreenPosition(); // wurde per Tastatur gestartet, also Position des Cursors verwenden
				} else if ("1".equals(param)){
					x = terminal.getLastLeftMouseclickScreenPosition();  					// Mausposition verwenden
				} else if ("2".equals(param)) {
					x = terminal.getLastRightMouseclickScreenPosition(); 				// Mausposition verwenden
				}
			} else if (i == 1) {
				if("1".equals(param)) {
					showNoneButton = true;
				}
			} else if (i == 2) {
				pSelectedDate = param;
			} else if (i == 3) {
				pMinDate = param;
			} else if (i == 4) {
				pMaxDate = param;
			}
			i++;
		}
		// Missing trailing parameters stay "", which showDialog treats as not given.
		selectedData = showDialog(x, showNoneButton, pSelectedDate, pMinDate, pMaxDate);
		return selectedData;
	}


	/**
	 * Zeigt den Datumsauswahldialog an.
	 * @param x
	 * @param showNoneButton
	 * @param mumpsDates vorbelegtes Datum, Minimal- und Maximaldatum im MUMPS-Horolog-Format
	 * @return ausgewaehltes Datum im MUMPS-Horolog-Format
	 * -1 wenn Dialog abgebrochen wurde (Tastatur, Schliessen)
	 */
	public String showDialog(Point x, Boolean showNoneButton, String... mumpsDates){
		// Hides the dialog if a previous call left it visible.
		if (isVisible()) {
			// Dialog ist schon offen
			setVisible(false);
		}

		Calendar preselectedDate = null;
		Calendar minDate = null;
		Calendar maxDate = null;

		int i = 0;
		for (String mumpsDate : mumpsDates) {
			// Empty strings are skipped but i still advances, so index 1 is always the minimum and
			// index 2 the maximum.
			if (!mumpsDate.isEmpty()) {
				if(i == 0) {
					preselectedDate = MumpsHelper.getCalendarFromHorolog(mumpsDate);
				}else if(i == 1) {
					minDate = MumpsHelper.getCalendarFromHorolog(mumpsDate);
				}else if(i == 2) {
					maxDate = MumpsHelper.getCalendarFromHorolog(mumpsDate);
				}
			}
			i++;
		}
		// Without a minimum, the range starts on 1 January 1841; without a maximum, it ends on the
		// last day of 2079.
		if(minDate == null) {
			minDate = Calendar.getInstance();
			minDate.set(Calendar.YEAR,1841);
			minDate.set(Calendar.DAY_OF_YEAR,minDate.getActualMinimum(Calendar.DAY_OF_YEAR));
		}
		if(maxDate == null) {
			maxDate = Calendar.getInstance();
			maxDate.set(Calendar.YEAR,2079);
			maxDate.set(Calendar.DAY_OF_YEAR,maxDate.getActualMaximum(Calendar.DAY_OF_YEAR));
		}
		dateModel.setMinDate(minDate);
		dateModel.setMaxDate(maxDate);
		if(preselectedDate != null) {
			dateChooserPanel.setSelectedCalendar(preselectedDate);
		}
		dateChooserPanel.setShowNoneButton(showNoneButton);
		// Starts from the panel's current selection, so the result is defined even if valueChanged
		// never fires.
		selectedDate = dateChooserPanel.getSelectedDate();
		// The listeners are added on every call because exit removes them; adding them without
		// that removal would stack duplicates across calls.
		dateSelectionModel.addDateSelectionListener(this);
		dateChooserPanel.addItemListener(this);

		if (x != null) {
			// Dialog an der Position anzeigen, ggf. in den Bildschirm verschieben
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			// Only the right and bottom edges are clamped: with x=1800, width 300 and a screen
			// width of 1920, x becomes 1800-(2100-1920)=1620.
			if ((x.x + getWidth()) > dim.width)
				x.x = x.x - ( ( x.x + getWidth() ) - dim.width );
			if ((x.y + getHeight()) > dim.height)
				x.y = x.y - ( ( x.y + getHeight() ) - dim.height );

			setLocation(x);
		} else {
			setLocationRelativeTo(evaClient.getMainFrame());
		}
		addWindowListener(windowEventListener);
		requestFocusInWindow();

		// Reset before each show; only the Escape action and windowClosing set it to true.
		canceled = false;
		setVisible(true);
		
		// Runs after the modal setVisible returns, which happens when exit hides the dialog.
		if(canceled) {
			return "-1";
		} else {
			if(selectedDate != null) {
				return MumpsHelper.getHorolog(selectedDate);
			} else {
				return "";
			}
		}
	}

	private final EVAClientInterface evaClient;

	private WindowEventListener windowEventListener;

	private DefaultDateModel dateModel;
	private DateChooserPanel dateChooserPanel;
	private DateSelectionModel dateSelectionModel;
	private Date selectedDate;
	private boolean canceled;



	private EVADateChooserDialog(EVAClientInterface evaClient) {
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

		if (evaClient.getIconImages() != null)
			setIconImages(evaClient.getIconImages());

		// Binds Escape for the whole window, so it works whichever child has focus.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		rootPane.getActionMap().put("ESC", new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent evt) {
				canceled = true;
				exit();
			}
		});

		setTitle("Auswahl Datum");
		setResizable(false);
		setModal(true);
		pack();
	}

	/**
	 * Removing the listeners before hiding keeps a hidden dialog from reacting to events until the
	 * next showDialog adds them again.
	 */
	private void exit() {
		dateChooserPanel.removeItemListener(this);
		dateSelectionModel.removeDateSelectionListener(this);
		removeWindowListener(windowEventListener);
		setVisible(false);
	}


	private class WindowEventListener extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent e) {
			canceled = true;
			exit();
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// A selection closes the dialog at once; the returned value is whatever selectedDate holds
		// at that point.
		if(e.getSource().equals(dateChooserPanel) && e.getStateChange() == ItemEvent.SELECTED){
			exit();
		}
	}

	public void valueChanged(DateSelectionEvent e) {
		// Only events from this dialog's own selection model update the result.
		if(e.getSource().equals(dateSelectionModel)){
			selectedDate = dateSelectionModel.getSelectedDate();
		}
	}
}
