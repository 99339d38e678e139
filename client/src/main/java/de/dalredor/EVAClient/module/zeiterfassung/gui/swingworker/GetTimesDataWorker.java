/*
 * Loads time-tracking records in the background by sending database command strings, parses the
 * returned text into one table row per punch entry, and wraps the rows in a filterable table
 * model. In admin mode it walks every returned DK and records logged-in status, name and balance
 * per DK; otherwise it queries only the current user's DK. doInBackground fills dkStatusMap and
 * dkNameMap, which done reads afterwards, and it also writes into static maps on Zeiterfassung.
 * done then builds a TimesTable from the model and publishes it through a property change.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.swingworker;

import com.jidesoft.grid.DefaultContextSensitiveTableModel;
import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.QuickTableFilterField;

import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.gui.table.TimesTable;
import de.dalredor.EVAClient.module.zeiterfassung.gui.table.TimesTableModel;
import de.dalredor.EVAClient.module.zeiterfassung.util.DBHandler;
import de.dalredor.EVAClient.module.zeiterfassung.util.Helpers;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;
import javax.swing.table.TableModel;

import org.threeten.extra.YearWeek;

@SuppressWarnings("serial")
public class GetTimesDataWorker extends SwingWorker<TableModel, Void> {
	
	/**
	 * Keyed by DK and set to true only when the login query returned exactly "1". It is filled
	 * only in admin mode and stays null otherwise, and done passes it to TimesTable either way.
	 */
	private Map<String, Boolean> dkStatusMap;
	/**
	 * Maps each DK to its display name, which is used to label the admin-only first column.
	 */
	private Map<String, String> dkNameMap;
	
	@SuppressWarnings("deprecation")
	@Override
	protected TableModel doInBackground() throws Exception {
		// Tells listeners that loading has started before the first database round trip.
		firePropertyChange("PROGRESS", null, 1);
		
		// Every row built below must supply one value per column, in this order.
		String[] columnNames = { "Monat", "Woche", "Tag", "Kommen", "Gehen", "<html>Soll Arbeitszeit<br> in Stunden</html>", "<html>Ist Arbeitszeit<br> in Stunden</html>", "<html>Differenz<br> in Stunden</html>", "<html>Saldo<br> in Stunden</html>", "Bemerkung" };
		
		if (Zeiterfassung.isAdmin) {
			// Admin mode adds a leading column, so there are eleven columns and each row gets a DK
			// label first.
			columnNames = new String[] { "Dokukürzel", "Monat", "Woche", "Tag", "Kommen", "Gehen", "<html>Soll Arbeitszeit<br> in Stunden</html>", "<html>Ist Arbeitszeit<br> in Stunden</html>", "<html>Differenz<br> in Stunden</html>", "<html>Saldo<br> in Stunden</html>", "Bemerkung" };
		}

		List<List<Object>> dataList = new ArrayList<>();

		// Collects the raw result of every DK query, each followed by a newline, so that all
		// results can be split into lines together below.
		String dataString = "";
		
		// alle DKs holen
		if (Zeiterfassung.isAdmin) {

			String dkCommand = "W $$getDKAndNameInZerf^Zeiterfassung()";
			
			// wenn UserGroups aktiv sind, ueber die AdminGroups filtern
			if (Zeiterfassung.userGroupsActive) {
				// Passes the admin groups as a quoted argument so that the query returns only DKs
				// from those groups.
				dkCommand = "W $$getDKAndNameInZerf^Zeiterfassung(\"" + Zeiterfassung.getAdminGroups() + "\")";
			}
			
			String dkString = DBHandler.executeCommandInCurrentUCI(dkCommand);
			
			dkStatusMap = new HashMap<>();
			dkNameMap = new HashMap<>();

			// Each line has the form "dk$&name". A missing name part becomes an empty string.
			if (!dkString.isEmpty()) {
				for (String dkAndName : dkString.split("\n")) {
					
					String[] dkNameSplit = dkAndName.split("\\$\\&");
					
					String dk = dkNameSplit.length > 0 ? dkNameSplit[0].trim() : "";
					
					// status des DKs holen (eingestempelt oder nicht)
					String isLoggedIn = DBHandler.executeCommandInCurrentUCI("W $$isLoggedIn^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dk) + "\")");
					
					// The result is not trimmed before the comparison, so padded output counts as
					// not logged in.
					dkStatusMap.put(dk, isLoggedIn.equals("1"));
					
					// saldo holen
					String saldo = DBHandler.executeCommandInZerfUCI("W $G(^ZEITERFASSUNG(\"stechuhr\",\"" + MumpsHelper.escapeQuotationMarks(dk) + "\",\"saldo\"))").trim();
					
					if (!saldo.isEmpty()) {
						// A non-numeric balance throws NumberFormatException here, which fails the
						// whole worker and surfaces in done as an ExecutionException.
						saldo = Helpers.getTimeString(Long.parseLong(saldo), false);
					} else {
						saldo = "00:00";
					}

					// Writes to a shared static map from the background thread.
					Zeiterfassung.dkSaldoMap.put(dk, saldo);
					
					String dkName = dkNameSplit.length > 1 ? dkNameSplit[1].trim() : "";
					
					dkNameMap.put(dk, dkName);

					// zeitdaten des DKs holen
					dataString = dataString + DBHandler.executeCommandInCurrentUCI("W $$getTimeDataOfDK^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dk) + "\",1)") + "\n";
				}
			}

		} else {
			String dk = MumpsHelper.escapeQuotationMarks(Zeiterfassung.dkZerf);
			
			// zeitdaten des eigenen DKs holen
			dataString = dataString + DBHandler.executeCommandInCurrentUCI("W $$getTimeDataOfDK^Zeiterfassung(\"" + dk + "\")") + "\n";
		}

		// Lines with fewer than three fields are skipped further down. Because of that, a blank
		// query result yields no rows.
		if (!dataString.isEmpty()) {
			String[] days = dataString.trim().split("\n");

			for (String day : days) {

				// The fields are DK, date (dd.MM.yyyy), punch entries separated by %, target,
				// actual, difference, balance and remark. Target, actual, difference and balance
				// are in seconds.
				String[] daySplit = day.split("\\$\\&");

				if (daySplit.length >= 3) {

					// The DK comes from the data line itself, so rows and the status map use
					// whatever key the query returned.
					String dk = daySplit[0];

					String date = daySplit.length > 1 ? daySplit[1].trim() : "";

					// An empty date skips the whole day, including its correction-status entry.
					if (!date.isEmpty()) {
						// punkte des tages
						String[] times = daySplit.length > 2 ? daySplit[2].split("\\%") : new String[] {};

						String dailyWorktime = daySplit.length > 3 ? daySplit[3].trim() : "";
						// in sekunden
						String duration = daySplit.length > 4 ? daySplit[4].trim() : "";
						// in sekunden
						String diff = daySplit.length > 5 ? daySplit[5].trim() : "";
						// in sekunden
						String saldo = daySplit.length > 6 ? daySplit[6].trim() : "";
						// bemerkung
						String comment = daySplit.length > 7 ? daySplit[7].trim() : "";

						// initialisiere die status-map
						Map<LocalTime, String> timesMap = new HashMap<>();

						// spaltendaten
						for (String time : times) {

							// daten, die dann in die spalten kommen
							List<Object> lineData = new ArrayList<>();

							// dk, aber nur f. Admin
							if (Zeiterfassung.isAdmin) {

								// An unknown DK is shown with empty parentheses.
								String dkName = dkNameMap.get(dk) != null ? dkNameMap.get(dk) : "";

								lineData.add(dk + " (" + dkName + ")");
							}

							DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.GERMAN);
							// The same date string is parsed into a month, a week and a day, so
							// that the Monat, Woche and Tag columns can be grouped.
							YearMonth yearMonth = YearMonth.parse(date, formatter);
							lineData.add(yearMonth);

							formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.GERMAN);
							LocalDate localDate = LocalDate.parse(date, formatter);
							YearWeek week = YearWeek.parse(date, formatter);
							lineData.add(week);
							lineData.add(localDate);

							// kommen und gehen zerlegen
							String[] kommenGehenSplit = time.split("§");
							
							// Each entry has the form "kommen§gehen", and each half has the form
							// "HH:mm:ss;;Kommen|Gehen;;status".
							String kommen = kommenGehenSplit.length > 0 ? kommenGehenSplit[0] : "";
							
							String gehen = kommenGehenSplit.length > 1 ? kommenGehenSplit[1] : "";

							formatter = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.GERMAN);
							
							LocalTime timeKommen = null, timeGehen = null;

							// eine Spalte pro Zeitpunkt (Kommen)
							if (!kommen.isEmpty() && kommen.split(";;").length > 1 && kommen.split(";;")[1].equals("Kommen")) {
								timeKommen = LocalTime.parse(kommen.split(";;")[0], formatter);

								lineData.add(timeKommen);
							} else {
								
								lineData.add("");
							}

							// eine Spalte pro Zeitpunkt (Gehen)
							if (!gehen.isEmpty() && gehen.split(";;").length > 1 && gehen.split(";;")[1].equals("Gehen")) {
								timeGehen = LocalTime.parse(gehen.split(";;")[0], formatter);

								lineData.add(timeGehen);
							} else if (!kommen.isEmpty() && kommen.split(";;").length > 1 && kommen.split(";;")[1].equals("Gehen")) {
								timeGehen = LocalTime.parse(kommen.split(";;")[0], formatter);

								lineData.add(timeGehen);
							} else {
								lineData.add("");
							}

							// nur bei letztem Punkt des Tages, nur in der Datenzeile (Sollarbeitszeit in Stunden)
							if (dailyWorktime != null && !dailyWorktime.isEmpty() && time.equals(times[times.length - 1])) {
								// Daily totals appear only on the row whose entry text equals the
								// day's last entry. Matching is by string equality, so an
								// identical earlier entry would also receive them.
								lineData.add(Long.valueOf(dailyWorktime));
							} else {
								lineData.add("");
							}

							// nur bei letztem Punkt des Tages, nur in der Datenzeile (Ist Arbeitszeit)
							if (duration != null && !duration.isEmpty() && time.equals(times[times.length - 1])) {
								lineData.add(Long.valueOf(duration));
							} else {
								lineData.add("");
							}

							// nur bei letztem Punkt des Tages, nur in der Datenzeile (Differenz)
							if (diff != null && !diff.isEmpty() && time.equals(times[times.length - 1])) {
								lineData.add(Long.valueOf(diff));
							} else {
								lineData.add("");
							}

							// nur bei letztem Punkt des Tages, nur in der Datenzeile (Saldo)
							if (saldo != null && !saldo.isEmpty() && time.equals(times[times.length - 1])) {
								lineData.add(Long.valueOf(saldo));
							} else {
								lineData.add("");
							}

							// nur bei letztem Punkt des Tages, nur in der Datenzeile (Bemerkung)
							if (comment != null && !comment.isEmpty() && time.equals(times[times.length - 1])) {
								// Each LINESPLIT marker becomes an HTML line break, so a
								// multi-line remark renders inside the cell.
								comment = "<html>" + comment.replace("LINESPLIT", "<br>") + "</html>";

								lineData.add(comment);
							} else {
								lineData.add("");
							}

							// status der uhrzeit merken
							if (kommen.split(";;").length > 2)
								timesMap.put(timeKommen != null ? timeKommen : timeGehen, kommen.split(";;")[2]);

							// Records each punch time's status (the third field) so the correction
							// state can be looked up per time.
							if (gehen.split(";;").length > 2)
								timesMap.put(timeGehen, gehen.split(";;")[2]);

							dataList.add(lineData);
						}

						// The key is DK plus "$&" plus the date. A repeated key replaces the
						// earlier map.
						Zeiterfassung.getTimesCorrectionStatusMap().put(dk + "$&" + date, timesMap);
					}
				}
			}
		}

		Object[][] data = new Object[dataList.size()][];

		for (int i = 0; i < dataList.size(); i++) {
			List<Object> row = dataList.get(i);
			// DefaultContextSensitiveTableModel takes a two-dimensional array, so each row list is
			// converted.
			data[i] = row.toArray(new Object[0]);
		}

		TableModel tm = new DefaultContextSensitiveTableModel(data, columnNames);
		
		TimesTableModel timesTableModel = new TimesTableModel(tm);
		
		// The model is wrapped three times: TimesTableModel over the base model, the filter
		// field's display model over that, and FilterableTableModel on top. The field itself is
		// not kept.
		QuickTableFilterField field = new QuickTableFilterField(timesTableModel);
		
		FilterableTableModel filterableTableModel = new FilterableTableModel(field.getDisplayTableModel());
		
		return filterableTableModel; 
	}

	@Override
	protected void done() {
		try {
			// done runs on the event dispatch thread after doInBackground, so both maps are
			// already filled when it reads them.
			if (!isCancelled()) {
				String[] aggregatedColumnNames = { "Monat", "Woche", "Tag" };
				
				if (Zeiterfassung.isAdmin) {
					// These names must match the leading column names chosen in doInBackground.
					aggregatedColumnNames = new String[] { "Dokukürzel", "Monat", "Woche", "Tag" };
				}
				
				TimesTable timesTable = new TimesTable(get(), aggregatedColumnNames, dkStatusMap);
				
				// The worker is sent as the old value and the finished table as the new value.
				firePropertyChange("RESULT", this, timesTable);
			} else {
				firePropertyChange("CANCELED", this, 1);
			}
		} catch (InterruptedException | ExecutionException | CancellationException ex) {
			// A failure is only logged, and neither RESULT nor CANCELED is fired in that case.
			Zeiterfassung.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
		}
	}
}
