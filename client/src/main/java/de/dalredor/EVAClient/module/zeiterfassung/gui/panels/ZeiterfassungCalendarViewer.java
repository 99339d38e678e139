/*
 * Shows one year as a month calendar for a single key (dk) and lets the user act on the selected
 * days through a right-click popup menu. The constructor builds the menu, and for admins it adds
 * entries for illness, deletion and accepting or declining requests. For admins, the mouse
 * listener in createDateChooserPanel checks whether the right-clicked day holds a pending request
 * and switches the visible entries. Each menu action takes the first and last selected dates as
 * dd.MM.yyyy, then opens a dialog or runs a MUMPS command through DBHandler. Some actions also
 * update the shared absence map, keyed by dk + "$&" + date. The request timestamp and type set by
 * the listener are read later by acceptRequest and declineRequest, so those actions depend on a
 * preceding right-click on a request day.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.panels;

import com.jidesoft.combobox.CalendarViewer;
import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateModel;
import com.jidesoft.combobox.DateSelectionModel;

import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.gui.dialog.DeclineRequestDialog;
import de.dalredor.EVAClient.module.zeiterfassung.gui.dialog.VacationRequestDialog;
import de.dalredor.EVAClient.module.zeiterfassung.util.DBHandler;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class ZeiterfassungCalendarViewer extends CalendarViewer {

	private JMenuItem absenceItem;
	private JMenuItem vacationItem;
	private JMenuItem illnessItem;
	private JMenuItem deleteItem;
	private JMenuItem acceptItem;
	private JMenuItem declineItem;
	private final JPopupMenu popupMenu;
	private final int year;
	/**
	 * Key whose absences are shown; an empty value passed to the constructor is replaced by
	 * Zeiterfassung.dkZerf.
	 */
	private String dk;
	/**
	 * Timestamp of the request on the last right-clicked day, or empty when that day holds none;
	 * written by the popup listener and read by acceptRequest and declineRequest.
	 */
	private String requestTimeStamp;
	/**
	 * Either "Urlaub" or "Abwesenheit", chosen from the absence type of the right-clicked day; it
	 * is passed into the accept and decline commands and becomes the map value prefix on accept.
	 */
	private String requestType;
	/**
	 * Display name read once from the ^KZ("DIKTAT", dk) global; the request dialogs show it as "dk
	 * (name)".
	 */
	private final String dkName;

	public ZeiterfassungCalendarViewer(String dk, int year) {
		this.dk = dk;
		// The fallback must happen before the name lookup below, which builds its global reference
		// from this.dk.
		if (this.dk.isEmpty()) {
			this.dk = Zeiterfassung.dkZerf;
		}
		this.dkName = DBHandler.executeCommandInCurrentUCI("W $G(^KZ(\"DIKTAT\",\"" + MumpsHelper.escapeQuotationMarks(this.dk) + "\"))");
		this.year = year;
		// Month index 0 is January, so the display starts at the beginning of the given year.
		this.setDisplayedMonth(year, 0);
		this.setBackground(Color.WHITE);

		this.popupMenu = new JPopupMenu();
		this.vacationItem = new JMenuItem("Urlaub beantragen",
				Icons.getImageIcon("16", "actions", "view-calendar-workweek"));
		this.absenceItem = new JMenuItem("Abwesenheit eintragen",
				Icons.getImageIcon("16", "actions", "user-group-delete"));
		this.vacationItem.addActionListener(e -> this.requestVacation());
		this.absenceItem.addActionListener(e -> this.requestAbsence());
		this.popupMenu.add(this.vacationItem);
		this.popupMenu.add(this.absenceItem);

		// Admins get four extra entries, and the vacation entry is relabelled from requesting to
		// entering. For non-admins the illness, delete, accept and decline items stay null, which
		// is why setMenuItemsVisible is only reached on the admin path.
		if (Zeiterfassung.isAdmin) {
			this.illnessItem = new JMenuItem("Krankheit eintragen",
					Icons.getImageIcon("16", "medical", "Inpatient male"));
			this.illnessItem.addActionListener(e -> this.enterIllness());
			this.popupMenu.add(illnessItem);
			this.deleteItem = new JMenuItem(
					"Abwesenheit/Urlaub löschen",
					Icons.getImageIcon("16", "actions", "edit-delete"));
			this.deleteItem.addActionListener(e -> this.deleteAbsence());
			this.popupMenu.add(deleteItem);
			this.vacationItem.setText("Urlaub eintragen");
			this.acceptItem = new JMenuItem("Antrag Annehmen",
					Icons.getImageIcon("16", "actions", "dialog-ok-apply"));
			this.acceptItem.addActionListener(e -> this.acceptRequest());
			this.popupMenu.add(acceptItem);
			this.declineItem = new JMenuItem("Antrag Ablehnen",
					Icons.getImageIcon("16", "actions", "edit-delete"));
			this.declineItem.addActionListener(e -> this.declineRequest());
			this.popupMenu.add(declineItem);

		}
	}

	/**
	 * Replaces the Jide factory so the calendar uses YearViewDateChooserPanel and carries the
	 * right-click handler that drives the popup menu.
	 */
	@Override
	protected DateChooserPanel createDateChooserPanel(final DateModel dm, final DateSelectionModel dsm) {
		YearViewDateChooserPanel dcp = new YearViewDateChooserPanel(dm, dsm);
		dcp.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(final MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					// Reset on every right-click so that a timestamp from an earlier day does not
					// carry into accept or decline.
					requestTimeStamp = "";
					if (SwingUtilities.isRightMouseButton(e) && !getSelectionModel().isSelectionEmpty()) {
						if (Zeiterfassung.isAdmin) {
							String dayOfMonth = new SimpleDateFormat("dd.MM.yyyy").format(getSelectionModel().getSelectedDate());
							// Map values start with the absence type before the first "$&"; for
							// example a value "Urlaubsantrag$&day" gives the type "Urlaubsantrag",
							// and a missing entry gives an empty type.
							String absenceDetails = Zeiterfassung.getAbsenceMap().get(dk + "$&" + dayOfMonth);
							String absenceType = absenceDetails != null ? absenceDetails.split("\\$\\&")[0] : "";
							if (absenceType.contains("Abwesenheitsantrag") || absenceType.contains("Urlaubsantrag")) {
								// If both words occur, "Urlaubsantrag" wins; the chosen kind tells
								// the server which request timestamp to look up for that day.
								requestType = absenceType.contains("Urlaubsantrag") ? "Urlaub" : "Abwesenheit";
								if (!requestType.isEmpty()) {
									requestTimeStamp
											= DBHandler.executeCommandInCurrentUCI(
												"W $$getRequestTimeStampAbsence^Zeiterfassung("
												+ "\"" + MumpsHelper.escapeQuotationMarks(dk) + "\","
												+ "\"" + requestType + "\","
												+ "\"" + dayOfMonth + "\")");
								}
							}

							// With a timestamp, only accept and decline are shown; otherwise only
							// the entry and delete items are shown.
							setMenuItemsVisible(requestTimeStamp != null && !requestTimeStamp.isEmpty());
						}
						// Non-admins skip the lookup and always see the vacation and absence
						// entries; in every case the popup opens only while some date is selected.
						popupMenu.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			}
		});

		return dcp;
	}

	/**
	 * Public method to initiate a vacation-request
	 */
	public void requestVacation() {
		// The first and last entries of getSelectedDates form the range passed to the dialog; with
		// nothing selected, the dialog opens with empty dates.
		if (this.getSelectionModel().getSelectedDates().length > 0) {
			String fromDate = new SimpleDateFormat("dd.MM.yyyy").format(this.getSelectionModel().getSelectedDates()[0]);
			// Non-admins cannot start a vacation before today. The formatted date is reparsed as a
			// LocalDate for the comparison, and admins may enter past dates.
			if (!Zeiterfassung.isAdmin && LocalDate.parse(fromDate, DateTimeFormatter.ofPattern("dd.MM.yyyy")).isBefore(LocalDate.now())) {
				EvaOkDialog.getInstance(Zeiterfassung.evaClient).showDialog(
						Zeiterfassung.evaClient.getMainFrame(), null, 0, "Zeiterfassung",
						"Urlaubsantrag", "Der ausgewählte Zeitraum liegt in der Vergangenheit. Bitte wählen Sie einen Zeitraum in der Zukunft aus");
				return;
			}

			String toDate = new SimpleDateFormat("dd.MM.yyyy").format(this.getSelectionModel().getSelectedDates()[this.getSelectionModel().getSelectedDates().length - 1]);
			new VacationRequestDialog(Zeiterfassung.evaClient, "Urlaub").showDialog(fromDate, toDate, this.dk + " (" + this.dkName + ")", String.valueOf(this.year));
			// Clearing the selection after the dialog returns keeps the old range from carrying
			// into the next action.
			this.getSelectionModel().clearSelection();
		} else {
			String fromDate = "";
			String toDate = "";
			new VacationRequestDialog(Zeiterfassung.evaClient, "Urlaub").showDialog(fromDate, toDate, this.dk + " (" + this.dkName + ")", String.valueOf(this.year));
		}
		this.revalidate();
		this.repaint();
	}

	/**
	 * Uses the same range handling as requestVacation in "Abwesenheit" mode, but has no past-date
	 * check, so past ranges are accepted for every user.
	 */
	public void requestAbsence() {
		if (this.getSelectionModel().getSelectedDates().length > 0) {
			String fromDate = new SimpleDateFormat("dd.MM.yyyy").format(this.getSelectionModel().getSelectedDates()[0]);
			String toDate = new SimpleDateFormat("dd.MM.yyyy").format(this.getSelectionModel().getSelectedDates()[this.getSelectionModel().getSelectedDates().length - 1]);
			new VacationRequestDialog(Zeiterfassung.evaClient, "Abwesenheit").showDialog(fromDate, toDate, this.dk + " (" + this.dkName + ")", String.valueOf(this.year));
			this.getSelectionModel().clearSelection();
		} else {
			String fromDate = "";
			String toDate = "";
			new VacationRequestDialog(Zeiterfassung.evaClient, "Abwesenheit").showDialog(fromDate, toDate, this.dk + " (" + this.dkName + ")", String.valueOf(this.year));
		}
		this.revalidate();
		this.repaint();
	}

	/**
	 * Admin-only menu action that opens the dialog in "Krankheit" mode with the selected range or
	 * with empty dates.
	 */
	public void enterIllness() {
		if (this.getSelectionModel().getSelectedDates().length > 0) {
			String fromDate = new SimpleDateFormat("dd.MM.yyyy").format(this.getSelectionModel().getSelectedDates()[0]);
			String toDate = new SimpleDateFormat("dd.MM.yyyy").format(this.getSelectionModel().getSelectedDates()[this.getSelectionModel().getSelectedDates().length - 1]);
			new VacationRequestDialog(Zeiterfassung.evaClient, "Krankheit").showDialog(fromDate, toDate, this.dk + " (" + this.dkName + ")", String.valueOf(this.year));
			this.getSelectionModel().clearSelection();
		} else {
			String fromDate = "";
			String toDate = "";
			new VacationRequestDialog(Zeiterfassung.evaClient, "Krankheit").showDialog(fromDate, toDate, this.dk + " (" + this.dkName + ")", String.valueOf(this.year));
		}
		this.revalidate();
		this.repaint();
	}

	/**
	 * After a yes answer ("2"), joins every selected date with "$&" and sends them, with the
	 * target key and dkZerf, to deleteAbsence^Zeiterfassung. It then drops the same keys from the
	 * local absence map so the repaint no longer shows them.
	 */
	public void deleteAbsence() {
		String dialogMessage;
		String answer;
		if (this.getSelectionModel().getSelectedDates().length > 0) {
			dialogMessage = "Möchten Sie die Abwesenheit/den Urlaub für die ausgewählte Zeit löschen?";
			answer = EvaJnaDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null,
				"Zeiterfassung", "Urlaub/Abwesenheit löschen", dialogMessage,
				"0", false, "");
			if (answer.equals("2")) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
				String dates = "";
				for (Date date : this.getSelectionModel().getSelectedDates()) {
					String dateString = sdf.format(date);
					dates += dateString + "$&";
				}
				if (dates.length() > 2) {
					// strip the trailing "$&" separator
					dates = dates.substring(0, dates.length() - 2);
					String adminDK = MumpsHelper.escapeQuotationMarks(Zeiterfassung.dkZerf);
					DBHandler.executeCommandInCurrentUCI("D deleteAbsence^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(this.dk) + "\",\"" + dates + "\",\"" + adminDK + "\")");
					for (Date date : this.getSelectionModel().getSelectedDates()) {
						Zeiterfassung.getAbsenceMap().remove(this.dk + "$&" + sdf.format(date));
					}
				}
			}
		}
		// The selection is cleared even when the user answers no.
		this.getSelectionModel().clearSelection();
		this.revalidate();
		this.repaint();
	}

	/**
	 * Shows either the request-handling pair or the regular entries, never both; because it
	 * touches admin-only items, it must only run when Zeiterfassung.isAdmin is set.
	 */
	private void setMenuItemsVisible(boolean isRequest) {
		this.acceptItem.setVisible(isRequest);
		this.declineItem.setVisible(isRequest);
		this.deleteItem.setVisible(!isRequest);
		this.vacationItem.setVisible(!isRequest);
		this.absenceItem.setVisible(!isRequest);
		this.illnessItem.setVisible(!isRequest);
	}

	/**
	 * After confirmation, the server accepts the request identified by dk, type and timestamp. The
	 * request's dates are then fetched, and each is written into the absence map as requestType +
	 * "$&day", replacing the pending-request entry for that day.
	 */
	private void acceptRequest() {
		String dialogMessage = "Möchten Sie den Antrag von \"" + dk + "\" wirklich genehmigen?";
		String answer = EvaJnaDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, "Zeiterfassung", "Antrag genehmigen", dialogMessage,
				"0", false, "");
		if (answer.equals("2")) {
			if (!requestTimeStamp.isEmpty()) {
				String command = "D acceptRequest^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(this.dk) + "\",\"" + this.requestType + "\",\"" + this.requestTimeStamp + "\",\"" +
						MumpsHelper.escapeQuotationMarks(Zeiterfassung.dkZerf) + "\")";
				DBHandler.executeCommandInCurrentUCI(command);

				command = "W $$getAbsenceRequestDates^ZeiterfassungAbsence(\"" + MumpsHelper.escapeQuotationMarks(this.dk) + "\",\"" + this.requestTimeStamp + "\")";
				String datesString = DBHandler.executeCommandInCurrentUCI(command);
				if (!datesString.isEmpty()) {
					// Each "$&"-separated item starts with a date before its first comma, so an
					// answer of "d1,a$&d2,b" updates the keys dk$&d1 and dk$&d2.
					String[] datesStringSplit = datesString.split("\\$\\&");
					for (String dateTime : datesStringSplit) {
						String date = dateTime.split("\\,")[0];
						Zeiterfassung.getAbsenceMap().put(this.dk + "$&" + date, this.requestType + "$&day");
					}
				}
			}
			this.getSelectionModel().clearSelection();
			this.revalidate();
			this.repaint();
		}
	}

	/**
	 * Follows the same flow as acceptRequest, but DeclineRequestDialog also collects a reason,
	 * which is sent escaped as the fifth argument. The request days are removed from the absence
	 * map instead of being replaced.
	 */
	private void declineRequest() {
		DeclineRequestDialog declineRequestDialog = new DeclineRequestDialog(Zeiterfassung.evaClient);
		String dialogMessage = "Möchten Sie den Antrag von \"" + this.dk + "\" wirklich ablehnen?";
		String answer = declineRequestDialog.showDialog(Zeiterfassung.evaClient.getMainFrame(), null, "Zeiterfassung",
				"Antrag ablehnen", dialogMessage, "0", false, "");
		if (answer.equals("2")) {
			String reason = declineRequestDialog.getReason();
			String escapedReason = reason != null ? MumpsHelper.escapeQuotationMarks(reason) : null;
			if (!this.requestTimeStamp.isEmpty()) {
				String command = "D declineRequest^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(this.dk) + "\",\"" + this.requestType + "\",\"" + this.requestTimeStamp + "\",\"" +
						MumpsHelper.escapeQuotationMarks(Zeiterfassung.dkZerf) + "\",\"" + escapedReason + "\")";
				DBHandler.executeCommandInCurrentUCI(command);

				command = "W $$getAbsenceRequestDates^ZeiterfassungAbsence(\"" + MumpsHelper.escapeQuotationMarks(this.dk) + "\",\"" + this.requestTimeStamp + "\")";
				String datesString = DBHandler.executeCommandInCurrentUCI(command);
				if (!datesString.isEmpty()) {
					String[] datesStringSplit = datesString.split("\\$\\&");
					for (String dateTime : datesStringSplit) {
						String date = dateTime.split("\\,")[0];
						Zeiterfassung.getAbsenceMap().remove(this.dk + "$&" + date);
					}
				}
			}
			this.getSelectionModel().clearSelection();
			this.revalidate();
			this.repaint();
		}
	}

	public String getDk() {
		return dk;
	}

	/**
	 * Only later actions use the new key; dkName keeps the name looked up for the key given to the
	 * constructor.
	 */
	public void setDk(String dk) {
		this.dk = dk;
	}

}
