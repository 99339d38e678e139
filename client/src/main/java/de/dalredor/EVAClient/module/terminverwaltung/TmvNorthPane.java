/*
 * Drives a two-row toolbar above the terminal: the top row holds command buttons, the patient
 * label and three Betreuer labels, and the bottom row holds per-calendar toggle buttons and date
 * navigation. The server reaches it through handleDcsMsg, where params[0] selects the message kind
 * (GUI, KAL, RSS, PAT, TPM, BKM, BHG, KON) and the handlers update labels, actions, the calendar
 * viewer, dialogs and the side pane. User input flows back the other way: each action, calendar
 * toggle and date selection ends in sendTmvCommand, which writes a short command string to the
 * terminal frame. enablePane must run first, because it builds every component lazily; until then
 * handleDcsMsg and updateCalendarView do nothing. State shared by the handlers and actions
 * includes the current patient number tnr, the view mode anzmod2, the selected calendar key and
 * the parameter globals loaded on activation.
 */
package de.dalredor.EVAClient.module.terminverwaltung;

import com.jidesoft.action.CommandBar;
import com.jidesoft.combobox.DateSelectionModel;
import com.jidesoft.combobox.DefaultDateModel;
import com.jidesoft.swing.AutoRepeatButtonUtils;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.PartialLineBorder;
import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.configuration.ByReference;
import de.dalredor.EVAClient.dialogs.EVAPatientenSucheDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.PatientKontaktPopup;
import de.dalredor.EVAClient.helpers.AbstractTerminActions;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.terminverwaltung.behandlungsgruende.BehandlungsgruendeDialog;
import de.dalredor.EVAClient.module.terminverwaltung.bhddialog.BHDDialog;
import de.dalredor.EVAClient.module.terminverwaltung.kalenderdialog.TmvKalenderDialog;
import de.dalredor.EVAClient.module.terminverwaltung.reservierung.ReservierungsSucheDialog;
import de.dalredor.EVAClient.terminal.VTeva;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.apache.commons.lang3.StringUtils;

/**
 * Built in two stages: the constructor only stores collaborators, and initComponents creates every
 * Swing component, action and menu on the first enablePane call, so those fields stay null until
 * then.
 */
public class TmvNorthPane extends JPanel {

	/**
	 * numOfMonth is held as a shared reference and read each time the viewer is refreshed, so a
	 * value its owner changes later takes effect on the next refresh.
	 */
	public TmvNorthPane(final EVAClient evaClient, final TmvSidePane tmvSidePane, final ByReference<Integer> numOfMonth) {
		this.evaClient = evaClient;
		this.tmvSidePane = tmvSidePane;
		this.numOfMonth = numOfMonth;
	}

	/**
	 * Builds the components once; isEnabled is set before initComponents runs, so ParameterAction,
	 * created there, sees true. Each call, repeated ones included, hands the calendar viewer to
	 * the side pane again.
	 */
	public final void enablePane() {
		if (!isEnabled) {
			isEnabled = true;
			initComponents();
		}
		if (isEnabled) {
			tmvSidePane.enablePane(tmvCalendarViewer);
		}
	}

	/**
	 * Dispatches one server message by params[0]. GUI, KAL, RSS, PAT and KON each need a minimum
	 * length; a message that is too short or of an unknown kind changes nothing, except that KAL
	 * and PAT still run the pregnancy-suffix block at the end. The whole method is skipped until
	 * enablePane has built the components that every branch touches.
	 */
	public final void handleDcsMsg(final String[] params) {
		if (!isEnabled) {
			return;
		}

		// Starts from the label's current text and tooltip, so a KAL message, which carries no
		// patient data, only swaps the suffix on the patient already shown; a PAT message
		// overwrites both below.
		String patientLabelText = patientLabel.getText();
		String patientLabelToolTip = Optional.ofNullable(patientLabel.getToolTipText()).orElse("");
		String schwangerSW = "";
		// GUI needs four fields: params[1] is the state code, and params[2] (calendar key) and
		// params[3] (view mode) are read only by codes 2 and 3.
		if ("GUI".equals(params[0]) && params.length > 3) {
			if ("0".equals(params[1])) {
				// Tmv schliessen
				ReservierungsSucheDialog.handleDscMsg(evaClient, new String[] { "RS", "0", "" });
				// Code 0 tears down: the reservation dialog gets an "RS","0" message, the calendar
				// dialog is disabled if it was ever opened, input is locked, the calendar key is
				// cleared so no toggle stays selected, cached dates are dropped, and the terminal
				// panel gets its own north pane and menu back.
				if (tmvCalendarViewerPanel != null) {
					tmvCalendarViewerPanel.disableDialog();
				}
				enableActions(false);
				setTerminKalender("");
				tmvCalendarViewer.clearDateCache();
				evaClient.getTerminalPanel().restoreNorthPane();
				evaClient.getTerminalPanel().restoreMenu();
			} else if ("1".equals(params[1])) {
				// Terminverwaltung vorübergehend nicht nutzbar
				ReservierungsSucheDialog.handleDscMsg(evaClient, new String[] { "RS", "0", "" });
				// Code 1 only locks input after the same dialog shutdown as code 0; toolbar, menus
				// and loaded globals stay in place, so code 2 can unlock them again.
				if (tmvCalendarViewerPanel != null) {
					tmvCalendarViewerPanel.disableDialog();
				}
				enableActions(false);
			} else if ("2".equals(params[1])) {
				// Terminverwaltung wieder nutzbar
				setTerminKalender(params[2]);
				// Code 2 restores the key and mode sent with it before unlocking; an empty
				// params[3] keeps the previous mode, since setAnzmod2 ignores empty input.
				setAnzmod2(params[3]);
				enableActions(true);
			} else if ("3".equals(params[1])) {
				// Terminverwaltung aktivieren
				tmPrmGlobals = null;
				// Code 3 clears all three global sets first, so a failed load below leaves them
				// null instead of holding data from an earlier activation.
				bhdGlobals = null;
				bhgGlobals = null;
				try {
					EVAConnector connector = evaClient.getEVAConnector();
					// A missing connector is turned into a RemoteException so it takes the same
					// log-and-continue path as a server error.
					if (connector == null || connector.getEVADirect() == null) {
						throw new RemoteException("Es besteht keine Datenbankverbindung");
					}
					String tmuci = evaClient.getTmUCI();
					// The trimmed result is an id under K200; an empty answer leaves tmPrmGlobals
					// null, which leads to the error dialog below.
					String cmd = "W $$SETTMV1^UTIL2(\"" + tmuci + "\")";
					String globalID = connector.executeCommandWithoutStringTranslation(tmuci, cmd).trim();
					if (!globalID.isEmpty()) {
						tmPrmGlobals = connector.getGlobals(tmuci, "K200", 5, globalID);
						// The node is read and then killed, so each id the server returns is
						// consumed once.
						connector.killGlobal(tmuci, "^K200", globalID);
					}
					// If loading these throws, the later call is skipped, but tmPrmGlobals may
					// already be set and activation still goes on; the BHG branch reloads
					// bhgGlobals on demand when it is still null.
					bhdGlobals = MumpsHelper.getBehandlungsdauerKuerzelGlobals(connector, tmuci);
					bhgGlobals = MumpsHelper.getBehandlungsgrundGlobals(connector, tmuci);
				} catch (RemoteException | MumpsExecuteException e) {
					evaClient.getLogger().log(Level.WARNING, "", e);
				}
				// Without parameter globals activation stops: the dialog is shown, "G1" goes to
				// the terminal instead of the "G0" sent after every other GUI message, and neither
				// the side pane nor this pane's menus and toolbar are touched.
				if (tmPrmGlobals == null) {
					EvaOkDialog.getInstance(evaClient).showDialog(
							evaClient.getTerminalPanel().getTerminalFrame(),
							null, 2,
							"Terminverwaltung", "Fehler",
							"<html>Die Terminverwaltung kann nicht gestartet werden:<br><br>Die Terminparameter konnten nicht vom EVA-Server bezogen werden.</html>"
					);
					evaClient.getTerminalPanel().getTerminalFrame().sendEVATerminalCode("G1");
					return;
				}
				// Installs this pane and its four menus in the terminal panel, applies key and
				// mode, rebuilds the calendar buttons from tmPrmGlobals, passes the globals to the
				// side pane and refreshes the viewer with numOfMonth.value before unlocking input.
				evaClient.getTerminalPanel().setNorthPane(this);
				evaClient.getTerminalPanel().setMenu(menuList.toArray(JMenu[]::new));
				setTerminKalender(params[2]);
				setAnzmod2(params[3]);
				setCalendarToolBar();
				tmvSidePane.setTmprmGlobals(tmPrmGlobals);
				tmvCalendarViewer.clearDateCache();
				tmvCalendarViewer.updateCalendarView(numOfMonth.value);
				enableActions(true);
			}
			// Every GUI message that gets past the length check, including unknown codes, is
			// passed to the side pane and answered with "G0"; only the failed activation returns
			// before this point.
			tmvSidePane.handleDscMsg(params);
			evaClient.getTerminalPanel().getTerminalFrame().sendEVATerminalCode("G0");
		} else if ("KAL".equals(params[0]) && params.length > 4) {
			// KAL carries the view mode in params[1] and three dates for getCalendarFromHorolog:
			// params[2] is the date to select, params[3] and params[4] are the start and end of
			// the week label, and params[5], if present, is the pregnancy suffix.
			String mumpsDate1 = params[2];
			String mumpsDate2 = params[3];
			String mumpsDate3 = params[4];
			if (params.length > 5) {
				schwangerSW = params[5];
			}
			String dateString = "";
			// If any of the three dates is empty, the date label is cleared and neither viewer nor
			// selection changes, but the mode below is still applied.
			if (!mumpsDate1.isEmpty() && !mumpsDate2.isEmpty() && !mumpsDate3.isEmpty()) {
				Calendar cal1 = MumpsHelper.getCalendarFromHorolog(mumpsDate1);
				Calendar cal2 = MumpsHelper.getCalendarFromHorolog(mumpsDate2);
				Calendar cal3 = MumpsHelper.getCalendarFromHorolog(mumpsDate3);
				// Mode "0" formats one date as "EEE, d. MMM yyyy  (w)"; any other mode joins the
				// two week formats into "start - end  (w)", with the week number taken from cal3.
				if ("0".equals(params[1])) {
					// Tagesansicht
					dateString = dateFormatDay.format(cal1.getTime());
				} else {
					// Wochenansicht
					dateString = dateFormatWeek1.format(cal2.getTime()) + dateFormatWeek2.format(cal3.getTime());
				}
				// The viewer gets the mode and the week start (cal2), not the date to select.
				tmvCalendarViewer.setAnzmod2(params[1], cal2);
				// Compares only year, month and day, so a Calendar that differs just in time of
				// day does not reset the selection; it is set when nothing is selected or another
				// day is.
				if (dateSelectionModel.getSelectedDate() != null) {
					// prüfen, ob Datum ausgewählt werden soll
					Calendar cal4 = Calendar.getInstance();
					cal4.setTime(dateSelectionModel.getSelectedDate());
					if (cal1.get(Calendar.YEAR) != cal4.get(Calendar.YEAR) ||
							cal1.get(Calendar.MONTH) != cal4.get(Calendar.MONTH) ||
							cal1.get(Calendar.DAY_OF_MONTH) != cal4.get(Calendar.DAY_OF_MONTH)) {
						dateSelectionModel.setSelectedDate(cal1.getTime());
					}
				} else {
					dateSelectionModel.setSelectedDate(cal1.getTime());
				}
				// Scrolls the month display to the month of the selected date.
				tmvCalendarViewer.setDisplayedMonth(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH));
			}
			// Runs even when the dates were empty; an empty params[1] leaves the mode unchanged.
			setAnzmod2(params[1]);
			dateInfoLabel.setText(dateString);
		} else if ("RSS".equals(params[0]) && params.length > 2) {
			// Reservation search results go to the side pane when it is shown, otherwise to the
			// separate dialog, which is the same split setTerminKalender uses for calendar
			// changes.
			if (evaClient.getTerminalPanel().showTmvSidePane.value) {
				tmvSidePane.handleDscMsg(params);
			} else {
				ReservierungsSucheDialog.handleDscMsg(evaClient, params);
			}
		} else if ("PAT".equals(params[0]) && params.length > 4) {
			// PAT fields are: params[1] patient number, [2] name, [3] birth date and [4] phone.
			// Mobile [5], other number [6], e-mail [7] and suffix [8] are optional and reset to
			// empty when absent, so values from the previous patient never carry over.
			tnr = params[1];
			String name = params[2];
			String gebDat = params[3];
			telefonNummer = params[4];
			mobilNummer = "";
			if (params.length > 5) {
				mobilNummer = params[5];
			}
			sonstigeNummer = "";
			if (params.length > 6) {
				sonstigeNummer = params[6];
			}
			emailAdresse = "";
			if (params.length > 7) {
				emailAdresse = params[7];
			}
			if (params.length > 8) {
				schwangerSW = params[8];
			}
			// A number starting with "T" is not parsed and, like an unparsable one, counts as id
			// 0, which also clears the patient name in the client title. For example, "T17" gives
			// 0 and "4711" gives 4711.
			long patientID = 0;
			if (!tnr.startsWith("T")) {
				try {
					patientID = Long.parseLong(tnr);
				} catch (NumberFormatException e) {
					evaClient.getLogger().log(Level.WARNING, "Error parsing patient-id", e);
				}
			}
			evaClient.setPatientID(patientID);
			if (patientID > 0) {
				evaClient.setPatientName(name);
			} else {
				evaClient.setPatientName("");
			}
			evaClient.setTitle();
			String telefonString;
			// Phone "123" with mobile "456" gives "Tel. 123 / Mobil 456", mobile alone gives
			// "Mobil 456", and neither gives "Tel. fehlt". The other number and e-mail are stored
			// only for the contact popup.
			if (telefonNummer.isEmpty() && mobilNummer.isEmpty()) {
				telefonString = "Tel. fehlt";
			} else {
				telefonString = "";
				if (!telefonNummer.isEmpty()) {
					telefonString = "Tel. " + telefonNummer;
				}
				if (!mobilNummer.isEmpty()) {
					if (!telefonNummer.isEmpty()) {
						telefonString += " / ";
					}
					telefonString += "Mobil " + mobilNummer;
				}
			}

			// Must run before the tooltip is built, because it refreshes patientHinweis, which is
			// read there; after a failed lookup the hint is empty.
			setBetreuerNameAndColor(patientID);
			// Patient "0" shows only the name; any other patient shows number, name, birth date
			// and phone text separated by two spaces, e.g. "4711  Name  Date  Tel. 123".
			patientLabelText = "0".equals(tnr)
					? name
					: tnr + "  " + name + "  " + gebDat + "  " + telefonString;
			// With a hint the tooltip becomes HTML, with the hint in bold on a second line;
			// otherwise it equals the label text.
			patientLabelToolTip = !patientHinweis.isEmpty()
					? "<html>" + patientLabelText + "<br><b>Hinweis: " + patientHinweis + "</b></html>"
					: patientLabelText;

			// These four actions need a called-up patient and are disabled for patient "0".
			noPatientAction.setEnabled(!"0".equals(tnr));
			patientKontaktAction.setEnabled(!"0".equals(tnr));
			terminAuskunftAction.setEnabled(!"0".equals(tnr));
			terminMerkzettelAction.setEnabled(!"0".equals(tnr));
		} else if ("TPM".equals(params[0])) {
			// TPM, BKM and BHG each open a selection dialog with the message and the matching
			// globals, then send the returned string as a command and focus the terminal.
			String tk = TmvKalenderDialog.getInstance(evaClient).showDialog(params, tmPrmGlobals);
			sendTmvCommand(evaClient, tk, true);
		} else if ("BKM".equals(params[0])) {
			String bhd = BHDDialog.getInstance(evaClient).showDialog(params, bhdGlobals);
			sendTmvCommand(evaClient, bhd, true);
		} else if ("BHG".equals(params[0])) {
			// Reloads bhgGlobals when activation failed to load it or has not run yet; if this
			// fails too, the dialog still opens, with null.
			if (bhgGlobals == null) {
				try {
					EVAConnector connector = evaClient.getEVAConnector();
					if (connector == null || connector.getEVADirect() == null) {
						throw new RemoteException("Es besteht keine Datenbankverbindung");
					}
					String tmuci = evaClient.getTmUCI();
					bhgGlobals = MumpsHelper.getBehandlungsgrundGlobals(connector, tmuci);
				} catch (RemoteException | MumpsExecuteException e) {
					evaClient.getLogger().log(Level.WARNING, "", e);
				}
			}
			String bhg = BehandlungsgruendeDialog.getInstance(evaClient).showDialog(params, bhgGlobals);
			sendTmvCommand(evaClient, bhg, true);
		} else if ("KON".equals(params[0]) && params.length > 6) {
			// The popup is placed at the last right click in the terminal, else the last left
			// click, else the contact button. The screen point is converted into the terminal
			// frame's coordinates because the popup is shown relative to that frame.
			VTeva terminalFrame = evaClient.getTerminalPanel().getTerminalFrame();
			Point lastMouseclickLocation = terminalFrame.getLastRightMouseclickScreenPosition();
			if (lastMouseclickLocation == null) {
				lastMouseclickLocation = terminalFrame.getLastLeftMouseclickScreenPosition();
			}
			if (lastMouseclickLocation == null) {
				lastMouseclickLocation = patientKontaktButton.getLocationOnScreen();
			}
			if (lastMouseclickLocation != null) {
				SwingUtilities.convertPointFromScreen(lastMouseclickLocation, terminalFrame);
			} else {
				lastMouseclickLocation = getLocationOnScreen();
			}
			// params[1] to params[6] are passed in order, which is why KON needs at least seven
			// fields.
			new PatientKontaktPopup(evaClient, params[1], params[2], params[3], params[4], params[5], params[6])
					.show(terminalFrame, lastMouseclickLocation.x, lastMouseclickLocation.y);
		}
		// The pregnancy suffix is replaced, not stacked: any earlier "  MU…" or "&nbsp;&nbsp;MU…"
		// part is stripped first. The new one is appended only if this message carried one (KAL
		// params[5], PAT params[8]).
		if ("KAL".equals(params[0]) || "PAT".equals(params[0])) {
			patientLabelText = schwangerSWPattern.matcher(patientLabelText).replaceAll("");
			patientLabelToolTip = schwangerSWPattern.matcher(patientLabelToolTip).replaceAll("");
			// The label gets three spaces before the suffix, which the pattern's
			// two-or-more-spaces branch matches again next time. An HTML tooltip gets it before
			// each "<br>", e.g. "<html>text&nbsp;&nbsp;SW<br><b>Hinweis…"; a plain non-empty
			// tooltip gets two spaces.
			if (!schwangerSW.isEmpty()) {
				patientLabelText += "   " + schwangerSW;
				if (patientLabelToolTip.startsWith("<html>")) {
					patientLabelToolTip = patientLabelToolTip.replace("<br>", "&nbsp;&nbsp;" + schwangerSW + "<br>");
				} else if (!patientLabelToolTip.isEmpty()) {
					patientLabelToolTip = patientLabelToolTip + "  " + schwangerSW;
				}
			}
			patientLabel.setText(patientLabelText);
			// An empty tooltip is set as null, which removes the tooltip instead of showing an
			// empty one.
			patientLabel.setToolTipText(!patientLabelToolTip.isEmpty() ? patientLabelToolTip : null);
		}
	}

	/**
	 * Looks the patient up with evaClient.getUCI(), not getTmUCI(), and fills the three Betreuer
	 * labels the same way. A label is blanked when both name and colors are missing; otherwise it
	 * is bold and centered to five characters, with colors[1] as background and colors[0] as
	 * foreground. For example, center("AB", 5) gives " AB  ", and longer names stay unchanged.
	 */
	private void setBetreuerNameAndColor(final long patientID) {
		try {
			EVAConnector connector = evaClient.getEVAConnector();
			if (connector == null || connector.getEVADirect() == null) {
				throw new RemoteException("Es besteht keine Datenbankverbindung");
			}
			EVAPatient patient = connector.getEVAPatient(evaClient.getUCI(), patientID);
			Color[] betreuerColors = patient.getBetreuerFarbe();
			if (patient.getBetreuer().isEmpty() && betreuerColors == null) {
				betreuerLabel.setText("");
				betreuerLabel.setBackground(commandBar.getBackground());
			} else {
				betreuerLabel.setText(StringUtils.center(patient.getBetreuer(), 5));
				betreuerLabel.setFont(betreuerLabel.getFont().deriveFont(Font.BOLD));
				betreuerLabel.setToolTipText("Betreuer des Patienten");
				if (betreuerColors != null) {
					betreuerLabel.setBackground(betreuerColors[1]);
					betreuerLabel.setForeground(betreuerColors[0]);
				} else {
					betreuerLabel.setBackground(commandBar.getBackground());
				}
			}
			betreuerColors = patient.getBetreuer2Farbe();
			if (patient.getBetreuer2().isEmpty() && betreuerColors == null) {
				betreuer2Label.setText("");
				betreuer2Label.setBackground(commandBar.getBackground());
			} else {
				betreuer2Label.setText(StringUtils.center(patient.getBetreuer2(), 5));
				betreuer2Label.setFont(betreuer2Label.getFont().deriveFont(Font.BOLD));
				betreuer2Label.setToolTipText("2. Betreuer des Patienten");
				if (betreuerColors != null) {
					betreuer2Label.setBackground(betreuerColors[1]);
					betreuer2Label.setForeground(betreuerColors[0]);
				} else {
					betreuer2Label.setBackground(commandBar.getBackground());
				}
			}
			betreuerColors = patient.getBetreuer3Farbe();
			if (patient.getBetreuer3().isEmpty() && betreuerColors == null) {
				betreuer3Label.setText("");
				betreuer3Label.setBackground(commandBar.getBackground());
			} else {
				betreuer3Label.setText(StringUtils.center(patient.getBetreuer3(), 5));
				betreuer3Label.setFont(betreuer3Label.getFont().deriveFont(Font.BOLD));
				betreuer3Label.setToolTipText("3. Betreuer des Patienten");
				if (betreuerColors != null) {
					betreuer3Label.setBackground(betreuerColors[1]);
					betreuer3Label.setForeground(betreuerColors[0]);
				} else {
					betreuer3Label.setBackground(commandBar.getBackground());
				}
			}
			patientHinweis = patient.getHinweis();
			// Returning here skips the reset below, which runs only after a failure.
			return;
		} catch (RemoteException | MumpsExecuteException e) {
			evaClient.getLogger().log(Level.WARNING, "", e);
		} catch (PatientNotExistentException ignored) {}

		// Reached after a connection error (logged) or an unknown patient (not logged): all three
		// labels are blanked and the hint is cleared, so nothing of the previous patient remains.
		betreuerLabel.setText("");
		betreuerLabel.setBackground(commandBar.getBackground());
		betreuer2Label.setText("");
		betreuer2Label.setBackground(commandBar.getBackground());
		betreuer3Label.setText("");
		betreuer3Label.setBackground(commandBar.getBackground());
		patientHinweis = "";
	}

	/**
	 * Public and static, taking the client as an argument. The command is written only if the
	 * terminal frame first accepts the "B0;0" code; it is converted with stringJava2EVA and ended
	 * with a carriage return. It returns true only after a successful write, and a refused code or
	 * an IOException (logged) gives false. Focus is requested only on success and only when focus
	 * is set.
	 */
	public static boolean sendTmvCommand(final EVAClient evaClient, final String befehl, final boolean focus) {
		if (evaClient.getTerminalPanel().getTerminalFrame().sendEVATerminalCode("B0;0")) {
			try {
				evaClient.getLogger().log(Level.FINER, "Sende TMV-Befehl " + befehl);
				evaClient.getTerminalPanel().getTerminalFrame().write(MumpsHelper.stringJava2EVA(befehl) + "\r");
				if (focus) {
					evaClient.getTerminalPanel().getTerminalFrame().requestFocusInWindow();
				}
				return true;
			} catch (IOException e) {
				evaClient.getLogger().log(Level.WARNING, "Fehler beim Senden des TMV-Befehls " + befehl, e);
			}
		}
		return false;
	}

	/**
	 * Refreshes the viewer with the current numOfMonth.value. Once the calendar dialog has been
	 * created, it is disabled during the refresh and enabled again with the viewer afterwards.
	 * Does nothing before enablePane.
	 */
	public void updateCalendarView() {
		if (isEnabled) {
			boolean showAgain = false;
			if (tmvCalendarViewerPanel != null) {
				tmvCalendarViewerPanel.disableDialog();
				showAgain = true;
			}
			tmvCalendarViewer.updateCalendarView(numOfMonth.value);
			if (showAgain) {
				tmvCalendarViewerPanel.enableDialog(tmvCalendarViewer);
			}
		}
	}

	/**
	 * Rebuilds the bottom bar from tmPrmGlobals: a Sammelaufruf button followed by one toggle per
	 * SAM key, then a Terminkalender button followed by one toggle per TP key, in the maps'
	 * iteration order. setChangingContainer brackets removeAll and the adds, and validate and
	 * repaint follow.
	 */
	private void setCalendarToolBar() {
		if (tmPrmGlobals == null) {
			return;
		}
		calendarCommandBar.setChangingContainer(true);
		calendarCommandBar.removeAll();
		// Button width comes from MAXLEN, clamped to 1..5 with a default of 5. For example, "8"
		// gives 5, "0" gives 1, and "x" fails to parse and stays 5; a missing or empty value skips
		// the clamping and keeps 5.
		int maxLen = 5;
		String max = tmPrmGlobals.getValueFromSubindizes("MAXLEN");
		if (max != null && !max.isEmpty()) {
			try {
				maxLen = Integer.parseInt(max);
			} catch (final NumberFormatException ignored) {
			}
			maxLen = Math.min(maxLen, 5);
			maxLen = Math.max(maxLen, 1);
		}

		// Either section is skipped when its node is missing, so parameters without SAM and TP
		// leave the bar empty.
		GlobalMap samGlobals = tmPrmGlobals.getGlobalMap().getGlobalMap().get("SAM");  // Sammelaufrufe
		GlobalMap tpGlobals = tmPrmGlobals.getGlobalMap().getGlobalMap().get("TP");    // Terminkalender
		if (samGlobals != null) {
			calendarCommandBar.add(sammelAufrufButton);
			for (final Map.Entry<String, GlobalMap> entry : samGlobals.getGlobalMap().entrySet()) {
				// für jeden Sammelaufruf einen Button anlegen
				String key = entry.getKey();
				String ttt = tmPrmGlobals.getValueFromSubindizes("SAM", key);
				// Only a Sammelaufruf with a description gets the HTML tooltip. One without a "TP"
				// subnode lists no members.
				if (ttt != null) {
					// ToolTip für Umfasste Terminkalender setzen
					StringBuilder ttText = new StringBuilder(50);
					ttText.append("<html>Sammelaufruf: ").append(ttt).append("<br>&nbsp;&nbsp;Umfasst:<br>");
					GlobalMap samTpGlobals = entry.getValue().getGlobalMap().get("TP");
					if (samTpGlobals != null) for (final Map.Entry<String, GlobalMap> entry2 : samTpGlobals.getGlobalMap().entrySet()) {
						// A member's value under TP is a calendar key; members without a value are
						// skipped, and a key without a TP description is listed bare.
						String tp = entry2.getValue().getValue().getValue();
						if (tp != null) {
							String description = tmPrmGlobals.getValueFromSubindizes("TP", tp);
							if (description != null) {
								description = " - " + description;
							} else {
								description = "";
							}
							// For example, member "X1" with TP description "Desc" adds
							// "&nbsp;&nbsp;&nbsp;X1 - Desc<br>".
							ttText.append("&nbsp;&nbsp;&nbsp;" + tp + description + "<br>");
						}
					}
					ttText.append("</html>");
					ttt = ttText.toString();
				}

				// Button-Farben setzen
				Color hg = MumpsHelper.getMumpsColor(tmPrmGlobals.getValueFromSubindizes("SAM", key, "FARBE", "HG"), evaClient.getLogger());
				// Colors come from FARBE HG and VG under the SAM key;
				// createCalendarCommandBarButton applies each one only when getMumpsColor returned
				// non-null.
				Color vg = MumpsHelper.getMumpsColor(tmPrmGlobals.getValueFromSubindizes("SAM", key, "FARBE", "VG"), evaClient.getLogger());
				calendarCommandBar.add(createCalendarCommandBarButton(key, maxLen, ttt, vg, hg));
			}
		}
		if (tpGlobals != null) {
			calendarCommandBar.add(terminKalenderButton);
			for (final Map.Entry<String, GlobalMap> entry : tpGlobals.getGlobalMap().entrySet()) {
				// für jeden Terminkalender einen Button anlegen
				String key = entry.getKey();
				// For a calendar, the plain TP value is the tooltip (null if absent), and its
				// colors sit one level deeper, under FARBE HD.
				String ttt = tmPrmGlobals.getValueFromSubindizes("TP", key);  // ToolTip

				// Button-Farben setzen
				Color hg = MumpsHelper.getMumpsColor(tmPrmGlobals.getValueFromSubindizes("TP", key, "FARBE", "HD", "HG"), evaClient.getLogger());
				Color vg = MumpsHelper.getMumpsColor(tmPrmGlobals.getValueFromSubindizes("TP", key, "FARBE", "HD", "VG"), evaClient.getLogger());
				calendarCommandBar.add(createCalendarCommandBarButton(key, maxLen, ttt, vg, hg));
			}
		}
		calendarCommandBar.setChangingContainer(false);
		calendarCommandBar.validate();
		calendarCommandBar.repaint();
	}

	/**
	 * Stores the key and marks the toggle whose action command is "T " + key with the selected
	 * border; all other toggles are deselected. For example, key "A" selects the button built for
	 * "A". An empty key deselects every toggle and is not forwarded to the reservation dialog.
	 */
	private void setTerminKalender(final String terminKalender) {
		this.terminKalender = terminKalender;
		for (Component component : calendarCommandBar.getComponents()) {
			if (component instanceof JToggleButton) {
				JToggleButton button = (JToggleButton) component;
				if (button.getActionCommand().equals("T " + terminKalender)) {
					button.setSelected(true);
					button.setBorder(buttonBorderSelected);
				} else {
					button.setSelected(false);
					button.setBorder(buttonBorder);
				}
			}
		}
		tmvCalendarViewer.setTerminKalender(terminKalender);
		// The separate reservation dialog learns the new key, as an "RS","2",key message, only
		// while the side pane is hidden.
		if (!evaClient.getTerminalPanel().showTmvSidePane.value && !terminKalender.isEmpty()) {
			ReservierungsSucheDialog.handleDscMsg(evaClient, new String[] { "RS", "2", terminKalender });
		}
	}

	/**
	 * Locks or unlocks all user input: this pane, the four menus, both toolbar rows and the
	 * viewer. The three Betreuer labels are left out and keep their current enabled state.
	 */
	private void enableActions(final boolean enable) {
		setEnabled(enable);
		for (JMenu menu : menuList) {
			menu.setEnabled(enable);
		}
		for (Component component : commandBar.getComponents()) {
			if (!component.equals(betreuerLabel) && !component.equals(betreuer2Label) && !component.equals(betreuer3Label)) {
				component.setEnabled(enable);
			}
		}
		for (Component component : calendarCommandBar.getComponents()) {
			component.setEnabled(enable);
		}
		for (Component component : dateNavigationCommandBar.getComponents()) {
			component.setEnabled(enable);
		}
		tmvCalendarViewer.setEnabled(enable);
	}

	/**
	 * Empty input is ignored and keeps the current mode. Otherwise the five mode-dependent actions
	 * relabel themselves from the new value. With "0" the toggle offers Woche and the arrows step
	 * one day, fast arrows one week; with any other value it offers Tag and the arrows step one
	 * week, fast arrows one month.
	 */
	private void setAnzmod2(final String anzmod2) {
		if (anzmod2.isEmpty()) return;
		this.anzmod2 = anzmod2;
		((ToggleDayWeekViewAction) toggleDayWeekViewAction).toggle();
		((NormalBackAction) normalBackAction).toggle();
		((NormalForwardAction) normalForwardAction).toggle();
		((FastBackAction) fastBackAction).toggle();
		((FastForwardAction) fastForwardAction).toggle();
	}

	/**
	 * Order matters here: anzmod2 and tnr get their defaults first because the action constructors
	 * call toggle(), which reads anzmod2, and the mouse listener must exist before it is added to
	 * buttons and labels.
	 */
	private void initComponents() {
		// Membervariables initialisieren
		anzmod2 = "0";
		tnr = "0";
		mouseListener = new MouseListener();

		// Kalenderansicht initialisieren
		DefaultDateModel dateModel = new DefaultDateModel();
		Calendar calendar = dateModel.createCalendarInstance();
		calendar.set(Calendar.YEAR, 1980);
		calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMinimum(Calendar.DAY_OF_YEAR));
		dateModel.setMinDate(calendar);
		calendar.set(Calendar.YEAR, 2079);
		calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_YEAR));
		dateModel.setMaxDate(calendar);
		ItemListener itemListener = new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				// Only SELECTED events send the chosen date to the terminal; focus is then handed
				// back to the terminal through invokeLater, after the current event has been
				// handled.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					Date selectedDate = dateSelectionModel.getSelectedDate();
					if (selectedDate != null) {
						sendTmvCommand(evaClient, MumpsHelper.getHorolog(selectedDate), true);
					}
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							evaClient.getTerminalPanel().getTerminalFrame().requestFocusInWindow();
						}
					});
				}
			}
		};
		tmvCalendarViewer = new TmvCalendarViewer(dateModel, itemListener, evaClient);
		// The selection model comes from the viewer, so the KAL branch and the item listener above
		// both work on the viewer's own selection.
		dateSelectionModel = tmvCalendarViewer.getSelectionModel();

		// Actions initialisieren
		exitAction = new ExitAction();
		patientSearchAction = new PatientSearchAction();
		patientKontaktAction = new PatientContactAction();
		noPatientAction = new NoPatientAction();
		terminAuskunftAction = new TerminAuskunftAction();
		terminMerkzettelAction = new TerminMerkzettelAction();
		terminVergebenAction = new TerminVergebenAction();
		terminKalenderAction = new TerminKalenderAction();
		sammelAufrufAction = new SammelaufrufAction();
		terminKalenderUndSammelAufrufAction = new TerminKalenderUndSammelAufrufAction();
		wartezimmerAction = new WartezimmerAction();
		parameterAction = new ParameterAction();
		showEventlogAction = new ShowEventlogAction();
		openTermSearchAction = new OpenTermSearchAction();
		reservationSearchAction = new ReservationSearchAction();
		toggleDayWeekViewAction = new ToggleDayWeekViewAction();
		switchViewAction = new SwitchViewAction();
		zoomInAction = new ZoomInAction();
		zoomOutAction = new ZoomOutAction();
		todayAction = new TodayAction();
		normalBackAction = new NormalBackAction();
		normalForwardAction = new NormalForwardAction();
		fastBackAction = new FastBackAction();
		fastForwardAction = new FastForwardAction();

		// CommandBar-Buttons und Labels erstellen
		exitButton = createCommandBarButton(exitAction, true, false, false);
		patientSearchButton = createCommandBarButton(patientSearchAction, true, true, false);
		patientSearchButton.addMouseListener(mouseListener);
		patientKontaktButton = createCommandBarButton(patientKontaktAction, true, true, false);
		betreuerLabel = new StyledLabel();
		betreuerLabel.setOpaque(true);
		betreuer2Label = new StyledLabel();
		betreuer2Label.setOpaque(true);
		betreuer3Label = new StyledLabel();
		betreuer3Label.setOpaque(true);
		terminVergebenButton = createCommandBarButton(terminVergebenAction, false, true, false);
		openTermSearchButton = createCommandBarButton(openTermSearchAction, false, true, true);
		reservationSearchButton = createCommandBarButton(reservationSearchAction, false, true, false);
		toggleDayWeekViewButton = createCommandBarButton(toggleDayWeekViewAction, false, true, false);
		FontMetrics fm = toggleDayWeekViewButton.getFontMetrics(toggleDayWeekViewButton.getFont());
		// The width is fixed to seven "@" characters, so switching the label between Tag and Woche
		// does not resize the bar.
		toggleDayWeekViewButton.setPreferredSize(new Dimension(fm.stringWidth("@@@@@@@"), toggleDayWeekViewButton.getPreferredSize().height));
		switchViewButton = createCommandBarButton(switchViewAction, true, false, false);
		zoomInButton = createCommandBarButton(zoomInAction, true, false, true);
		zoomOutButton = createCommandBarButton(zoomOutAction, true, false, true);

		// CalendarCommandBar-Buttons erstellen
		todayButton = createCommandBarButton(todayAction, false, true, false);
		normalBackButton = createCommandBarButton(normalBackAction, true, false, true);
		normalForwardButton = createCommandBarButton(normalForwardAction, true, false, true);
		fastBackButton = createCommandBarButton(fastBackAction, true, false, true);
		fastForwardButton = createCommandBarButton(fastForwardAction, true, false, true);
		terminKalenderButton = createCommandBarButton(terminKalenderAction, true, false, false);
		sammelAufrufButton = createCommandBarButton(sammelAufrufAction, true, false, false);

		// CommandBar initialisieren
		commandBar = new CommandBar();
		commandBar.setBorderPainted(false);
		commandBar.add(exitButton);
		commandBar.addSeparator();
		commandBar.add(terminVergebenButton);
		commandBar.addSeparator();
		commandBar.add(openTermSearchButton);
		commandBar.add(reservationSearchButton);
		commandBar.addSeparator();
		commandBar.add(toggleDayWeekViewButton);
		commandBar.add(switchViewButton);
		commandBar.add(zoomInButton);
		commandBar.add(zoomOutButton);
		commandBar.addSeparator();
		commandBar.add(patientSearchButton);
		commandBar.add(patientKontaktButton);
		commandBar.add(betreuerLabel);
		commandBar.add(betreuer2Label);
		commandBar.add(betreuer3Label);

		// datumsInfoLabel initialisieren
		dateInfoLabel = new StyledLabel();
		dateInfoLabel.addStyleRange(new StyleRange(Font.BOLD, Color.BLUE.darker()));
		dateInfoLabel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		dateInfoLabel.setHorizontalAlignment(JLabel.CENTER);
		fm = dateInfoLabel.getFontMetrics(dateInfoLabel.getFont());
		// The width is fixed to a sample of the longest week-range text, so the navigation row
		// keeps its size as the dates change.
		dateInfoLabel.setPreferredSize(new Dimension(fm.stringWidth("00. @@@ 0000 - 00. @@@ 0000  (00)"), dateInfoLabel.getPreferredSize().height));
		// Decided once, at build time: only while the side pane is hidden does a click on the date
		// label open the calendar dialog.
		if (!evaClient.getTerminalPanel().showTmvSidePane.value) {
			dateInfoLabel.addMouseListener(mouseListener);
			dateInfoLabel.setToolTipText("Öffnet einen Kalenderdialog zur Datumsauswahl");
		}

		// patientLabel initialisieren
		patientLabel = new StyledLabel();
		patientLabel.addStyleRange(new StyleRange(Font.BOLD, Color.BLACK));
		patientLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 5));
		patientLabel.setOpaque(true);
		patientLabel.setBackground(commandBar.getBackground());
		patientLabel.addMouseListener(mouseListener);
		Font font = patientLabel.getFont();
		// The patient text is two points larger than the default label font.
		patientLabel.setFont(font.deriveFont(font.getSize2D() + 2f));

		// dateNavigationCommandBar initialisieren
		dateNavigationCommandBar = new CommandBar();
		dateNavigationCommandBar.setBorderPainted(false);
		dateNavigationCommandBar.addSeparator();
		dateNavigationCommandBar.add(todayButton);
		dateNavigationCommandBar.add(fastBackButton);
		dateNavigationCommandBar.add(normalBackButton);
		dateNavigationCommandBar.add(dateInfoLabel);
		dateNavigationCommandBar.add(normalForwardButton);
		dateNavigationCommandBar.add(fastForwardButton);

		// CalendarCommandBar initialisieren
		calendarCommandBar = new CommandBar();
		calendarCommandBar.setBorderPainted(false);

		// Panels mit Border erstellen
		Border border = BorderFactory.createCompoundBorder(
				new PartialLineBorder(Color.LIGHT_GRAY, 1, PartialLineBorder.VERTICAL),
				new PartialLineBorder(Color.LIGHT_GRAY, 1, PartialLineBorder.SOUTH)
		);
		// Both rows share one border, with lines on both sides and along the bottom.
		northPanel = new JPanel(new BorderLayout(0, 0));
		northPanel.setBorder(border);
		northPanel.add(commandBar, BorderLayout.WEST);
		northPanel.add(patientLabel, BorderLayout.CENTER);
		southPanel = new JPanel(new BorderLayout(0, 0));
		southPanel.setBorder(border);
		southPanel.add(calendarCommandBar, BorderLayout.CENTER);
		southPanel.add(dateNavigationCommandBar, BorderLayout.EAST);

		// Menüs erstellen
		tmvMenu = new JMenu("Terminverwaltung");
		tmvMenu.setMnemonic(KeyEvent.VK_V);
		tmvMenu.add(terminKalenderUndSammelAufrufAction);
		tmvMenu.addSeparator();
		tmvMenu.add(parameterAction);
		tmvMenu.add(showEventlogAction);
		tmvMenu.addSeparator();
		tmvMenu.add(exitAction);
		patientMenu = new JMenu("Patient");
		patientMenu.setMnemonic(KeyEvent.VK_P);
		patientMenu.add(terminAuskunftAction);
		patientMenu.add(terminMerkzettelAction);
		patientMenu.addSeparator();
		patientMenu.add(patientKontaktAction);
		patientMenu.addSeparator();
		patientMenu.add(noPatientAction);
		searchMenu = new JMenu("Suchen");
		searchMenu.setMnemonic(KeyEvent.VK_S);
		searchMenu.add(patientSearchAction);
		searchMenu.addSeparator();
		searchMenu.add(openTermSearchAction);
		searchMenu.add(reservationSearchAction);
		viewMenu = new JMenu("Ansicht");
		viewMenu.setMnemonic(KeyEvent.VK_A);
		viewMenu.add(toggleDayWeekViewAction);
		viewMenu.addSeparator();
		viewMenu.add(switchViewAction);
		viewMenu.addSeparator();
		viewMenu.add(zoomInAction);
		viewMenu.add(zoomOutAction);

		// Menubar dynamisch setzen, zwischenspeichern
		menuList = new LinkedList<>();
		menuList.add(tmvMenu);
		menuList.add(patientMenu);
		menuList.add(searchMenu);
		menuList.add(viewMenu);

		// Popup-Menü für Patientkontakt
		popupMenuPatient = new JPopupMenu();
		// The first popup entry is a disabled "Patient" caption.
		popupMenuPatient.add("Patient").setEnabled(false);
		popupMenuPatient.add(new JSeparator());
		popupMenuPatient.add(terminAuskunftAction);
		popupMenuPatient.add(terminMerkzettelAction);
		popupMenuPatient.add(new JSeparator());
		popupMenuPatient.add(patientKontaktAction);
		popupMenuPatient.add(new JSeparator());
		popupMenuPatient.add(noPatientAction);

		// Layout des Panes zusammenbauen
		setLayout(new BorderLayout());
		add(northPanel, BorderLayout.NORTH);
		add(southPanel, BorderLayout.SOUTH);
	}

	/**
	 * When showMnemonic is false, the button's mnemonic is replaced by KeyEvent.CHAR_UNDEFINED,
	 * while the action keeps its own for the menus. Buttons are not focusable, so clicking them
	 * leaves focus where it was.
	 */
	private JideButton createCommandBarButton(final Action action, final boolean hideText, final boolean showMnemonic, final boolean autoRepeat) {
		JideButton button = new JideButton(action);
		if (!showMnemonic) {
			button.setMnemonic(KeyEvent.CHAR_UNDEFINED);
		}
		button.setHideActionText(hideText);
		button.setFocusable(false);
		if (autoRepeat) {
			AutoRepeatButtonUtils.install(button);
		}
		button.setBorder(buttonBorder);
		return button;
	}

	/**
	 * A click sends the action command "T " + key itself. The width ignores the text and is that
	 * of maxLen + 2 "W" characters; with maxLen in 1..5 the substring end is 3..7, always inside
	 * the eleven-character template. For example, maxLen 5 measures "WWWWWWW".
	 */
	private JToggleButton createCalendarCommandBarButton(final String text, final int maxLen, final String ttt, final Color foreground, final Color background) {
		JToggleButton button = new JToggleButton();
		button.setActionCommand("T " + text);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				sendTmvCommand(evaClient, e.getActionCommand(), true);
			}
		});
		button.setText(text);
		button.setToolTipText(ttt);
		button.setFocusable(false);
		button.setBorder(buttonBorder);
		if (foreground != null) {
			button.setForeground(foreground);
		}
		if (background != null) {
			button.setBackground(background);
		}
		// als Breite nicht die Button-Beschriftung verwenden, sondern festlegen
		FontMetrics fm = button.getFontMetrics(button.getFont());
		button.setPreferredSize(new Dimension(fm.stringWidth("WWWWWWWWWWW".substring(0, maxLen + 2)), button.getPreferredSize().height));
		return button;
	}

	/**
	 * isPopupTrigger is checked on both press and release because platforms differ in which event
	 * carries the trigger. A press on the date label toggles the shared calendar dialog and stores
	 * it in tmvCalendarViewerPanel, which updateCalendarView and GUI codes 0 and 1 later act on.
	 */
	private class MouseListener extends MouseAdapter {
		@Override
		public void mousePressed(final MouseEvent e) {
			if (e.getSource().equals(dateInfoLabel)) {
				tmvCalendarViewerPanel = TmvCalendarViewerPanel.getInstance(evaClient);
				if (tmvCalendarViewerPanel.isVisible()) {
					tmvCalendarViewerPanel.disableDialog();
				} else {
					tmvCalendarViewerPanel.enableDialog(tmvCalendarViewer);
				}
			}
			if (e.isPopupTrigger()) {
				mayShowPopupMenu(e);
			}
		}

		@Override
		public void mouseReleased(final MouseEvent e) {
			if (e.isPopupTrigger()) {
				mayShowPopupMenu(e);
			}
		}

		private void mayShowPopupMenu(final MouseEvent e) {
			// Only the patient label and the patient search button show the patient popup; a
			// trigger on any other source, such as the date label, is ignored.
			if (e.getSource().equals(patientLabel) || e.getSource().equals(patientSearchButton)) {
				popupMenuPatient.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	private class ExitAction extends AbstractAction {
		public ExitAction() {
			super("Schließen");
			ImageIcon icon = Icons.getSmallImageIcon("actions", "application-exit");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
			putValue(Action.SHORT_DESCRIPTION, "Schließt die Terminverwaltung");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Sends "§" and changes nothing locally; this pane is torn down in handleDcsMsg on GUI
			// code 0.
			sendTmvCommand(evaClient, "§", true);
		}
	}

	private class PatientSearchAction extends AbstractAction {
		public PatientSearchAction() {
			super("Patient suchen");
			ImageIcon icon = Icons.getSmallImageIcon("actions", "edit-find-user");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_I);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
			putValue(Action.SHORT_DESCRIPTION, "Ruft einen Dialog zur Patientensuche auf");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// The dialog is placed at the mouse position over the source, or at the search menu's
			// position when the mouse is not over the source, converted to screen coordinates; a
			// non-component source passes null. An empty result sends nothing, otherwise "P " plus
			// the search text is sent.
			Point location = null;
			if (e.getSource() instanceof Component) {
				Component comp = (Component) e.getSource();
				if (comp.isShowing() && comp.getMousePosition() != null) {
					location = new Point(comp.getMousePosition().x, comp.getMousePosition().y);
				} else {
					comp = searchMenu;
					location = new Point(comp.getX(), comp.getY());
				}
				SwingUtilities.convertPointToScreen(location, comp);
			}
			String patientSearchString = EVAPatientenSucheDialog.getInstance(evaClient).showDialog(null, location);
			if (!patientSearchString.isEmpty()) {
				sendTmvCommand(evaClient, "P " + patientSearchString, true);
			}
		}
	}

	private class PatientContactAction extends AbstractAction {
		public PatientContactAction() {
			super("Patient kontaktieren");
			ImageIcon icon = Icons.getSmallImageIcon("actions", "call-start");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_K);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
			putValue(Action.SHORT_DESCRIPTION, "Ruft ein Popup-Menü für den Patientenkontakt auf");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Shows the popup with the numbers stored from the last PAT message, at the mouse
			// position over the source, or else at the patient menu's x and y relative to the
			// north panel. A non-component source shows nothing.
			if (e.getSource() instanceof Component) {
				int posX = patientMenu.getX();
				int posY = patientMenu.getY();
				Component comp = (Component) e.getSource();
				if (comp.isShowing() && comp.getMousePosition() != null) {
					posX = comp.getMousePosition().x;
					posY = comp.getMousePosition().y;
				} else {
					comp = northPanel;
				}
				new PatientKontaktPopup(evaClient, tnr, telefonNummer, mobilNummer, sonstigeNummer, emailAdresse, "")
						.show(comp, posX, posY);
			}
		}
	}

	private class NoPatientAction extends AbstractAction {
		public NoPatientAction() {
			super("Kein Patient aufrufen");
			ImageIcon icon = Icons.getSmallImageIcon("actions", "view-media-artist");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_K);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
			putValue(Action.SHORT_DESCRIPTION, "Ruft den Patienten 0 auf");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Sends patient number 0, the value for which the PAT branch disables the patient
			// actions.
			sendTmvCommand(evaClient, "P 0", true);
		}
	}

	private class TerminMerkzettelAction extends AbstractAction {
		public TerminMerkzettelAction() {
			super("Merkzettel drucken");
			ImageIcon icon = Icons.getSmallImageIcon("actions", "view-pim-contacts");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_M);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
			putValue(Action.SHORT_DESCRIPTION, "Druckt den Terminmerkzettel für den aufgerufenen Patienten");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Appends the stored number directly, e.g. tnr "4711" sends "M4711".
			sendTmvCommand(evaClient, "M" + tnr, true);
		}
	}

	private class TerminAuskunftAction extends AbstractAction {
		public TerminAuskunftAction() {
			super("Terminauskunft");
			ImageIcon icon = Icons.getSmallImageIcon("actions", "view-pim-calendar");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_K);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
			putValue(Action.SHORT_DESCRIPTION, "Ruft die Terminauskunft für den aufgerufenen Patienten auf");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			sendTmvCommand(evaClient, "A", true);
		}
	}

	private class TerminVergebenAction extends AbstractAction {
		public TerminVergebenAction() {
			super("Termin vergeben");
			ImageIcon icon = Icons.getSmallImageIcon("actions", "appointment-new");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_T);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
			putValue(Action.SHORT_DESCRIPTION, "Ruft einen Dialog zur Terminvergabe auf");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			sendTmvCommand(evaClient, "V", true);
		}
	}

	private class TerminKalenderUndSammelAufrufAction extends AbstractAction {
		public TerminKalenderUndSammelAufrufAction() {
			super("Terminkalender und Sammelaufrufe");
			ImageIcon icon = Icons.getSmallImageIcon("apps", "office-calendar");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_T);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
			putValue(Action.SHORT_DESCRIPTION, "Ruft einen Dialog zur Auswahl eines Sammelaufrufes bzw. Terminkalenders auf");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Offers calendars and Sammelaufrufe together, with the current key preselected; a
			// non-empty choice is sent as "T " + key, the same command the toggle buttons send.
			// Unlike the two toolbar actions, it passes no anchor component.
			String tk = TmvKalenderDialog.getInstance(evaClient).showDialog(
					terminKalender, true, true, true, null, null, tmPrmGlobals);
			if (!tk.isEmpty()) {
				sendTmvCommand(evaClient, "T " + tk, true);
			}
		}
	}

	private class TerminKalenderAction extends AbstractAction {
		public TerminKalenderAction() {
			super("Terminkalender");
			ImageIcon icon = Icons.getSmallImageIcon("apps", "office-calendar");
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
			putValue(Action.SHORT_DESCRIPTION, "Ruft einen Dialog zur Auswahl eines Terminkalenders auf");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Restricts the dialog to calendars and anchors it at the component that fired; an
			// empty choice sends nothing.
			Component source = e.getSource() instanceof Component ? (Component) e.getSource() : null;
			String tk = TmvKalenderDialog.getInstance(evaClient).showDialog(
					terminKalender, true, false, false, source, null, tmPrmGlobals);
			if (!tk.isEmpty()) {
				sendTmvCommand(evaClient, "T " + tk, true);
			}
		}
	}

	private class SammelaufrufAction extends AbstractAction {
		public SammelaufrufAction() {
			super("Sammelaufrufe");
			ImageIcon icon = Icons.getImageIcon("16", "actions", "resource-calendar-child");
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
			putValue(Action.SHORT_DESCRIPTION, "Ruft einen Dialog zur Auswahl eines Sammelaufrufes auf");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Same as TerminKalenderAction, except that the flags limit the dialog to
			// Sammelaufrufe.
			Component source = e.getSource() instanceof Component ? (Component) e.getSource() : null;
			String tk = TmvKalenderDialog.getInstance(evaClient).showDialog(
					terminKalender, false, true, false, source, null, tmPrmGlobals);
			if (!tk.isEmpty()) {
				sendTmvCommand(evaClient, "T " + tk, true);
			}
		}
	}

	private class WartezimmerAction extends AbstractAction {
		public WartezimmerAction() {
			super("Wartezimmer");
			ImageIcon icon = Icons.getSmallImageIcon("actions", "edit-find-user");
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
			putValue(Action.SHORT_DESCRIPTION, "Wartezimmerliste anzeigen");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			sendTmvCommand(evaClient, "WARTZ", true);
		}
	}

	/**
	 * The label always names the other mode: in day mode "0" it reads Woche, with the week icon. A
	 * click asks for the opposite mode, e.g. "0" sends "ANZMOD21"; the label changes only when
	 * setAnzmod2 later calls toggle().
	 */
	private class ToggleDayWeekViewAction extends AbstractAction {
		public ToggleDayWeekViewAction() {
			toggle();
		}

		public void toggle() {
			putValue(Action.NAME, "0".equals(anzmod2) ? "Woche" : "Tag");
			putValue(Action.MNEMONIC_KEY, "0".equals(anzmod2) ? KeyEvent.VK_O : KeyEvent.VK_G);
			putValue(Action.SMALL_ICON, "0".equals(anzmod2) ? weekIcon : dayIcon);
			putValue(Action.LARGE_ICON_KEY, "0".equals(anzmod2) ? weekIcon : dayIcon);
			putValue(Action.SHORT_DESCRIPTION, "Wechselt zur " + ("0".equals(anzmod2) ? "Wochenansicht" : "Tagesansicht"));
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			sendTmvCommand(evaClient, "ANZMOD2" + ("0".equals(anzmod2) ? "1" : "0"), true);
		}

		/**
		 * Field initializers run before the constructor body, so both icons exist when the
		 * constructor calls toggle().
		 */
		private final Icon dayIcon = Icons.getSmallImageIcon("actions", "view-calendar-day");
		private final Icon weekIcon = Icons.getSmallImageIcon("actions", "view-calendar-week");
	}

	private class TodayAction extends AbstractAction {
		public TodayAction() {
			super("Heute");
			ImageIcon icon = Icons.getSmallImageIcon("actions", "go-jump-today");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_U);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
			putValue(Action.SHORT_DESCRIPTION, "Heute im Kalender anzeigen");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			sendTmvCommand(evaClient, "/", true);
		}
	}

	/**
	 * As in the other three step actions, the icon field is set by its initializer before the
	 * constructor body runs. Mode "0" steps back one day, any other mode one week.
	 */
	private class NormalBackAction extends AbstractAction {
		public NormalBackAction() {
			toggle();
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}

		public void toggle() {
			putValue(Action.NAME, "0".equals(anzmod2) ? "Tag" : "Woche");
			putValue(Action.SHORT_DESCRIPTION, "0".equals(anzmod2) ? "Einen Tag zurück" : "Einen Woche zurück");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			sendTmvCommand(evaClient, "0".equals(anzmod2) ? "-1T" : "-1W", true);
		}

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "arrow-left");
	}

	private class NormalForwardAction extends AbstractAction {
		public NormalForwardAction() {
			toggle();
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}

		public void toggle() {
			putValue(Action.NAME, "0".equals(anzmod2) ? "Tag" : "Woche");
			putValue(Action.SHORT_DESCRIPTION, "0".equals(anzmod2) ? "Einen Tag vor" : "Einen Woche vor");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			sendTmvCommand(evaClient, "0".equals(anzmod2) ? "+1T" : "+1W", true);
		}

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "arrow-right");
	}

	/**
	 * Fast steps are one size larger than normal steps: a week in day mode, a month otherwise.
	 */
	private class FastBackAction extends AbstractAction {
		public FastBackAction() {
			toggle();
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}

		public void toggle() {
			putValue(Action.NAME, "0".equals(anzmod2) ? "Woche" : "Monat");
			putValue(Action.SHORT_DESCRIPTION, "0".equals(anzmod2) ? "Eine Woche zurück" : "Einen Monat zurück");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			sendTmvCommand(evaClient, "0".equals(anzmod2) ? "-1W" : "-1M", true);
		}

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "arrow-left-double");
	}

	private class FastForwardAction extends AbstractAction {
		public FastForwardAction() {
			toggle();
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}

		public void toggle() {
			putValue(Action.NAME, "0".equals(anzmod2) ? "Woche" : "Monat");
			putValue(Action.SHORT_DESCRIPTION, "0".equals(anzmod2) ? "Eine Woche vor" : "Einen Monat vor");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			sendTmvCommand(evaClient, "0".equals(anzmod2) ? "+1W" : "+1M", true);
		}

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "arrow-right-double");
	}

	private class ParameterAction extends AbstractTerminActions.AbstractParameterAction {
		public ParameterAction() {
			super(false);
			putValue(Action.NAME, "Parameter");
			// isEnabled is already true here, because enablePane sets it before initComponents
			// creates this action.
			setEnabled(isEnabled);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			sendTmvCommand(evaClient, "TMPRM", true);
		}
	}

	private class ShowEventlogAction extends AbstractAction {
		public ShowEventlogAction() {
			super("Ereignisprotokoll");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
			putValue(Action.SHORT_DESCRIPTION, "Öffnet das Ereignisprotokoll der Terminverwaltung");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			sendTmvCommand(evaClient, "TMLOG", true);
		}

		private final ImageIcon icon = Icons.getSmallImageIcon("apps", "utilities-log-viewer");
	}

	private class OpenTermSearchAction extends AbstractAction {
		public OpenTermSearchAction() {
			super("Freien Termin suchen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_F);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
			putValue(Action.SHORT_DESCRIPTION, "Springt zum nächsten freien Termin");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			sendTmvCommand(evaClient, "#", true);
		}

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "go-down-search");
	}

	private class ReservationSearchAction extends AbstractAction {
		public ReservationSearchAction() {
			super("Reservierung suchen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
			putValue(Action.SHORT_DESCRIPTION, "Öffnet den Dialog zur Reservierungssuche");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			sendTmvCommand(evaClient, "##", true);
		}

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "edit-find-project");
	}

	private class ZoomOutAction extends AbstractAction {
		public ZoomOutAction() {
			super("Weniger Details anzeigen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_W);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
			putValue(Action.SHORT_DESCRIPTION, "Vergrößert das Zeitraster, kleineres Platzangebot für Details");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			sendTmvCommand(evaClient, "Z-", true);
		}

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "zoom-out");
	}

	/**
	 * Zoom in sends "Z+" and zoom out "Z-"; both toolbar buttons repeat while held.
	 */
	private class ZoomInAction extends AbstractAction {
		public ZoomInAction() {
			super("Mehr Details anzeigen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_M);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
			putValue(Action.SHORT_DESCRIPTION, "Verkleinert das Zeitraster, größeres Platzangebot für Details");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			sendTmvCommand(evaClient, "Z+", true);
		}

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "zoom-in");
	}

	private class SwitchViewAction extends AbstractAction {
		public SwitchViewAction() {
			super("Anzeige umschalten");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_Z);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
			putValue(Action.SHORT_DESCRIPTION, "Vertauscht die Reihenfolge von Namen und Anlass bei der Terminanzeige");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			sendTmvCommand(evaClient, "ANZMOD1", true);
		}

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "system-switch-user");
	}

	/**
	 * Both borders have 4/8 insets in total: the selected one is a 2-pixel line plus 2/6 padding,
	 * so selecting a calendar toggle does not shift its neighbors.
	 */
	private final Border buttonBorder = BorderFactory.createEmptyBorder(4, 8, 4, 8);
	private final Border buttonBorderSelected = BorderFactory.createCompoundBorder(
			new PartialLineBorder(new Color(57, 105, 138), 2, true, 10), // hilfsblaugruen
			BorderFactory.createEmptyBorder(2, 6, 2, 6)
	);
	/**
	 * The German locale gives German day and month abbreviations, and "(w)" appends the week of
	 * the year.
	 */
	private final SimpleDateFormat dateFormatDay = new SimpleDateFormat("EEE, d. MMM yyyy  (w)", Locale.GERMANY);
	private final SimpleDateFormat dateFormatWeek1 = new SimpleDateFormat("d. MMM yyyy - ", Locale.GERMANY);
	private final SimpleDateFormat dateFormatWeek2 = new SimpleDateFormat("d. MMM yyyy  (w)", Locale.GERMANY);
	/**
	 * Matches two or more spaces, or optional spaces plus two "&nbsp;", then "MU" with an optional
	 * " d.d dd.dd.dd" tail. It must keep matching exactly what handleDcsMsg appends, or stale
	 * suffixes pile up.
	 */
	private static final Pattern schwangerSWPattern = Pattern.compile("((  +)|( *&nbsp;&nbsp;))MU( \\d+.\\d (\\d{2}\\.){2}\\d{2})?");
	/**
	 * Set once by enablePane and never cleared; it guards handleDcsMsg and updateCalendarView.
	 */
	private boolean isEnabled;
	private final EVAClient evaClient;
	private final TmvSidePane tmvSidePane;
	private LinkedList<JMenu> menuList;
	/**
	 * Patient number from the last PAT message; "0", the initial value, means no patient.
	 */
	private String tnr;
	/**
	 * View mode: "0" is day view and any other value is week view; it changes only through
	 * setAnzmod2.
	 */
	private String anzmod2;
	/**
	 * Phone, mobile, other number and e-mail are stored from PAT for the contact action.
	 */
	private String telefonNummer;
	private String mobilNummer;
	private String sonstigeNummer;
	private String emailAdresse;
	private String patientHinweis;
	/**
	 * Loaded on GUI code 3; null makes setCalendarToolBar return early, and it is passed as is to
	 * the calendar dialogs.
	 */
	private Globals tmPrmGlobals;
	private Globals bhdGlobals;
	private Globals bhgGlobals;
	private TmvCalendarViewer tmvCalendarViewer;
	/**
	 * Null until the date label is first pressed, then the shared instance from getInstance.
	 */
	private TmvCalendarViewerPanel tmvCalendarViewerPanel;
	private DateSelectionModel dateSelectionModel;
	private final ByReference<Integer> numOfMonth;
	/**
	 * Currently selected calendar key; empty until GUI code 2 or 3 sets one, and code 0 clears it
	 * again.
	 */
	private String terminKalender = "";
	private StyledLabel patientLabel;
	private StyledLabel dateInfoLabel;
	private StyledLabel betreuerLabel;
	private StyledLabel betreuer2Label;
	private StyledLabel betreuer3Label;
	private MouseListener mouseListener;
	private JMenu tmvMenu;
	private JMenu patientMenu;
	private JMenu searchMenu;
	private JMenu viewMenu;
	private JPanel northPanel;
	private JPanel southPanel;
	private JPopupMenu popupMenuPatient;
	private CommandBar commandBar;
	private CommandBar calendarCommandBar;
	private CommandBar dateNavigationCommandBar;
	private Action exitAction;
	private Action patientSearchAction;
	private Action patientKontaktAction;
	private Action noPatientAction;
	private Action terminVergebenAction;
	private Action terminAuskunftAction;
	private Action terminMerkzettelAction;
	private Action terminKalenderAction;
	private Action sammelAufrufAction;
	private Action terminKalenderUndSammelAufrufAction;
	private Action wartezimmerAction;
	private Action parameterAction;
	private Action showEventlogAction;
	private Action openTermSearchAction;
	private Action reservationSearchAction;
	private Action toggleDayWeekViewAction;
	private Action switchViewAction;
	private Action zoomOutAction;
	private Action zoomInAction;
	private Action todayAction;
	private Action normalBackAction;
	private Action normalForwardAction;
	private Action fastBackAction;
	private Action fastForwardAction;
	private JideButton exitButton;
	private JideButton patientSearchButton;
	private JideButton patientKontaktButton;
	private JideButton terminVergebenButton;
	private JideButton terminKalenderButton;
	private JideButton sammelAufrufButton;
	private JideButton wartezimmerButton;
	private JideButton toggleDayWeekViewButton;
	private JideButton reservationSearchButton;
	private JideButton openTermSearchButton;
	private JideButton switchViewButton;
	private JideButton zoomOutButton;
	private JideButton zoomInButton;
	private JideButton todayButton;
	private JideButton normalBackButton;
	private JideButton normalForwardButton;
	private JideButton fastBackButton;
	private JideButton fastForwardButton;
}
