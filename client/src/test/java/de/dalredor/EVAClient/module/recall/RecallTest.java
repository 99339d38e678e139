/*
 * Tests the Recall plug-in's DBHandler, tables and dialogs against a local EVAServer, using a
 * proxy of EVAClientInterface and one Recall instance initialised once. Entries are created with
 * neu, which sets the static Recall.patientID before savePatDaten, since that call takes no
 * patient argument. Entries are read back as "$?"-separated rows from the single-patient data or
 * the list queries. Dates go to the server as the day part of $H values from day and come back as
 * dd.MM.yyyy. All tests share the server's data, so each one creates its own entries and checks
 * them by entry number or by counts taken before and after. GUI tests are skipped headless and
 * wait for windows by polling Window.getWindows.
 */
package de.dalredor.EVAClient.module.recall;

import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import at.sms.business.sdk.domain.TextMessage;
import de.dalredor.EVAClient.Components;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.recall.gui.dialog.RecallEditDialog;
import de.dalredor.EVAClient.module.recall.panels.RecallSidebar;
import de.dalredor.EVAClient.module.recall.persistence.ChartOptionsHandler;
import de.dalredor.EVAClient.module.recall.table.AllPatientsTable;
import de.dalredor.EVAClient.module.recall.table.RecallTableModel;
import de.dalredor.EVAClient.module.recall.table.SinglePatientTable;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;
import de.dalredor.EVAClient.module.recall.util.Recalleintrag;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.evaserver.EVAServer;

/**
 * The Recall plug-in's jobs through its DBHandler against the server stand-in (GT.M, seed recall.zwr).
 */
class RecallTest {

	/**
	 * Format of the dates DBHandler returns, used to build expected values from LocalDate.now().
	 */
	private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

	@TempDir
	static Path data;

	private static EVAServer server;
	private static EVAConnector connector;
	private static EVAClientInterface client;
	/**
	 * Created with the class and initialised once in start; the title test reads this instance.
	 */
	private static final Recall plugin = new Recall();

	@BeforeAll
	static void start() throws Exception {
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
		client = (EVAClientInterface) Proxy.newProxyInstance(RecallTest.class.getClassLoader(), new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getUCI": return "EVA";
				case "getEIO": return 300;
				case "getPatientID": return 1L;
				case "getLogger": return Logger.getLogger("test");
				case "getEVAConnector": return connector;
				case "getFontSizeFactor": return 1f;
				case "getDokumentationsKuerzel": return "AB";
				case "getEvaRandomID": return "R1";
				// getTitleString gets a boolean argument; true gives the title with the patient.
				case "getTitleString": return (boolean) args[0] ? "Recall - Patient 1" : "Recall";
				default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
		// Set before init; the SMS test later finds the sent message in this outbox.log in the
		// temporary directory.
		System.setProperty("websms.outbox", data.resolve("outbox.log").toString());
		plugin.init(client, connector, Logger.getLogger("test"), "");
	}

	@AfterAll
	static void stop() {
		if (connector != null) {
			connector.disconnect();
		}
		if (server != null) {
			server.stop();
		}
	}

	private static String m(String code) throws Exception {
		return connector.executeCommand("EVA", code);
	}

	private static String day(int offset) {
		// Converts today plus offset days at local midnight to a $H value and keeps the part
		// before the comma, the day count; day(-1) is yesterday.
		return MumpsHelper.getHorolog(java.util.Date.from(LocalDate.now().plusDays(offset).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant())).split(",")[0];
	}

	/** a new entry of patient pid due in offset days, as NeuEintragDialog saves it; returns its number */
	private static String neu(long pid, String art, int offset, String methode) {
		// savePatDaten takes the patient from this static field, so it must be set first;
		// holeEintragID(pid) then supplies the number of the entry just saved.
		Recall.patientID = pid;
		DBHandler.savePatDaten(art, day(0), day(offset), "Bemerkung", "", methode);
		return String.valueOf(DBHandler.holeEintragID(pid));
	}

	/** the patient's entry eid as the single patient list reads it */
	private static String[] eintrag(long pid, String eid) {
		return Arrays.stream(DBHandler.holePatDaten(pid).split("\n")).filter(z -> z.startsWith(eid + "$?")).findFirst().get().split("\\$\\?");
	}

	private static String zeile(String liste, String eid) {
		// Field 2 of a list row is the entry number; lines with fewer than three fields are
		// skipped, and null means no row.
		return Arrays.stream(liste.split("\n")).filter(z -> z.split("\\$\\?").length > 2 && z.split("\\$\\?")[2].equals(eid)).findFirst().orElse(null);
	}

	/** a new list of all patients that holds only the entry eid of patient pid, selected */
	private static void alleMit(String pid, String eid) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Constructing AllPatientsTable sets up its static table and model; the one row added
			// is selected for the dialogs that follow.
			new AllPatientsTable();
			AllPatientsTable.getTableModel().addRow(new Vector<Object>(Arrays.asList((Object[]) zeile(DBHandler.getDataOfPID(pid), eid).split("\\$\\?"))));
			AllPatientsTable.table.setRowSelectionInterval(0, 0);
		});
	}

	/** the showing window with a label that holds text, waited for up to 10 s, or null */
	private static Window fenster(String text) throws InterruptedException {
		// 100 tries 100 ms apart give the 10 s limit; labels with null text are skipped.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && Components.find(w, JLabel.class, l -> l.getText() != null && l.getText().contains(text)) != null) {
					return w;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	private static void klick(Window w, String text) {
		// Clicks on the event thread without waiting, so a modal dialog opened by the click does
		// not block the test thread.
		SwingUtilities.invokeLater(() -> Components.find(w, AbstractButton.class, b -> text.equals(b.getText())).doClick());
	}

	@Test
	void titleOfTheFirstInitNamesThePatient() {
		assertEquals("Recall - Patient 1", plugin.getTitle());
	}

	@Test
	void entryIsCreatedFiledEditedAndDeleted() throws Exception {
		// Patient 2, type Kontrolle, due in 30 days, no contact method.
		String eid = neu(2, "Kontrolle", 30, "");
		String[] f = eintrag(2, eid);
		// eid, created, type, due, remark, appointment, last contact, attempts, status, method: ten fields
		assertEquals(10, f.length);
		assertEquals(LocalDate.now().format(DMY), f[1]);
		assertEquals("Kontrolle", f[2]);
		assertEquals(LocalDate.now().plusDays(30).format(DMY), f[3]);
		// A new entry starts with status "Erinnerung geplant".
		assertEquals("Erinnerung geplant", f[8]);

		// ABLAGE files entry eid of patient 2 for today with "N" and user AB.
		m("D ABLAGE^RECALL(2," + day(0) + "," + eid + ",\"N\",\"AB\")");
		// Walks both subscript levels below ^SD(2,"TG") and writes every value on its own line, so
		// the note is found wherever ABLAGE put it.
		assertTrue(m("S X=\"\" F  S X=$O(^SD(2,\"TG\",X)) Q:X=\"\"  S Y=\"\" F  S Y=$O(^SD(2,\"TG\",X,Y)) Q:Y=\"\"  W ^(Y),!").contains("Recall neu: Kontrolle zum "));

		// The edit passes patient, entry, type, due date, remark, appointment, last contact,
		// attempts, status and method; fields 2 to 9 of the re-read entry must match in that
		// order.
		DBHandler.saveRecallEntry("2", eid, "Impfung", day(60), "nüchtern", "", day(-1), "2", "Telefoniert", "Telefon");
		f = eintrag(2, eid);
		assertArrayEquals(new String[] { "Impfung", LocalDate.now().plusDays(60).format(DMY), "nüchtern", "", LocalDate.now().minusDays(1).format(DMY), "2", "Telefoniert", "Telefon" },
				Arrays.copyOfRange(f, 2, 10));

		DBHandler.delete(2, eid);
		// Searching with the "$?" separator keeps an entry number that merely contains these
		// digits from matching.
		assertFalse(DBHandler.holePatDaten(2).contains(eid + "$?"));
	}

	@Test
	void listsFollowTheDueDateRules() throws Exception {
		String ueberfaellig = neu(3, "Regel", -3, "SMS");
		String heute = neu(3, "Regel", 0, "Telefon");
		String woche = neu(3, "Regel", 5, "");
		String spaeter = neu(3, "Regel", 20, "E-Mail");
		String erledigt = neu(3, "Regel", -10, "Brief");
		// Status takes patient, entry, a $H timestamp (today, second 100), attempts and the new
		// status. The concluded entry stays out of the overdue, today and week lists even though
		// its due date has passed.
		DBHandler.Status("3", erledigt, day(0) + ",100", "1", "Recall erledigt");
		String nichtDa = neu(3, "Anders", -1, "SMS");
		DBHandler.Status("3", nichtDa, day(0) + ",100", "1", "Nicht wahrgenommen");

		// a list row has 14 fields: the check box, created, entry, patient, name, birth date, ... method
		String[] row = zeile(DBHandler.getDataOfPID("3"), woche).split("\\$\\?");
		assertEquals(14, row.length);
		assertEquals("False", row[0]);
		assertEquals("Schulze, Jonas", row[4]);
		// An entry saved without a method shows a single space in the method field.
		assertEquals(" ", row[13]);
		// holeAllePatientenIDs joins patient numbers with "$&".
		assertTrue(Arrays.asList(DBHandler.holeAllePatientenIDs().split("\\$\\&")).contains("3"));

		// Overdue holds the entries due 3 days ago and, despite its status, the missed one due
		// yesterday; due today, later and concluded entries are not overdue.
		assertIn(DBHandler.getUbData(), ueberfaellig, nichtDa);
		assertOut(DBHandler.getUbData(), heute, woche, spaeter, erledigt);
		// Today's list adds the entry due today to the overdue one; the week list holds days 0 and
		// 5 but not 20.
		assertIn(DBHandler.getHTData(), ueberfaellig, heute);
		assertOut(DBHandler.getHTData(), woche, erledigt);
		assertIn(DBHandler.getWeekData(), heute, woche);
		assertOut(DBHandler.getWeekData(), spaeter, erledigt);
		// holeAktuellList("10") reaches day 5 but not day 20 and, unlike the lists above, includes
		// the concluded entry; an empty argument lets day 20 in.
		assertIn(DBHandler.holeAktuellList("10"), erledigt, woche);
		assertOut(DBHandler.holeAktuellList("10"), spaeter);
		assertIn(DBHandler.holeAktuellList(""), spaeter);
		// getDate from today to day 5 includes both ends; an empty end leaves the range open.
		assertIn(DBHandler.getDate(day(0), day(5)), heute, woche);
		assertOut(DBHandler.getDate(day(0), day(5)), ueberfaellig, spaeter);
		assertIn(DBHandler.getDate(day(1), ""), woche, spaeter);
		// getKatData filters by type. getKateData with an empty start and today as the end lists
		// type Regel due up to today, concluded entry included.
		assertIn(DBHandler.getKatData("Anders"), nichtDa);
		assertOut(DBHandler.getKatData("Anders"), heute);
		assertIn(DBHandler.getKateData("", day(0), "Regel"), ueberfaellig, heute, erledigt);
		assertOut(DBHandler.getKateData("", day(0), "Regel"), nichtDa, woche);
		// holeTerNWahr lists the missed entry but not the open one due today.
		assertIn(DBHandler.holeTerNWahr(), nichtDa);
		assertOut(DBHandler.holeTerNWahr(), heute);

		// the auto delete takes concluded entries only; the renewal plans the entry again
		DBHandler.Autodel("3", heute);
		DBHandler.Autodel("3", erledigt);
		assertIn(DBHandler.getDataOfPID("3"), heute);
		assertOut(DBHandler.getDataOfPID("3"), erledigt);
		// AutodelTermin gives nichtDa a new due date; in the list row, field 7 is that date, field
		// 11 the attempts reset to 0 and field 12 the status planned again.
		DBHandler.AutodelTermin("3", nichtDa, day(90));
		String[] erneuert = zeile(DBHandler.getDataOfPID("3"), nichtDa).split("\\$\\?");
		assertEquals(LocalDate.now().plusDays(90).format(DMY), erneuert[7]);
		assertEquals("0", erneuert[11]);
		assertEquals("Erinnerung geplant", erneuert[12]);

		// getdelDate(today) removes the entries due 3 days ago and today but keeps the one due in
		// 5 days.
		DBHandler.getdelDate(day(0));
		assertOut(DBHandler.getDataOfPID("3"), ueberfaellig, heute);
		assertIn(DBHandler.getDataOfPID("3"), woche);
	}

	/**
	 * Fails with the whole list in the message when a given entry has no row in it.
	 */
	private static void assertIn(String liste, String... eids) {
		for (String eid : eids) {
			assertTrue(zeile(liste, eid) != null, eid + " fehlt in " + liste);
		}
	}

	private static void assertOut(String liste, String... eids) {
		for (String eid : eids) {
			assertNull(zeile(liste, eid), eid + " steht in " + liste);
		}
	}

	@Test
	void chartsCountOpenEntriesPerTypeAndKeepTheFilters() throws Exception {
		// The count is taken before adding entries because other tests leave entries on the shared
		// server; only the difference is checked.
		int vorher = Integer.parseInt(DBHandler.getUbrData());
		neu(1, "Zaehlung", -2, "SMS");
		neu(1, "Zaehlung", 0, "SMS");
		String erledigt = neu(1, "Zaehlung", -5, "SMS");
		DBHandler.Status("1", erledigt, day(0), "1", "Recall erledigt");
		neu(1, "Zaehlung", 400, "SMS");

		// Of the four new entries only the one due 2 days ago counts: today's is not yet overdue,
		// the concluded one is left out and the one 400 days ahead lies in the future.
		assertEquals(vorher + 1, Integer.parseInt(DBHandler.getUbrData()));
		// The past count for type Zaehlung finds the same single overdue entry; counting from
		// today finds only the entry due today.
		assertEquals("1", DBHandler.getDataFromPastForRecallArt("Zaehlung"));
		assertEquals("1", DBHandler.getDataFromTodayToEndDate(LocalDate.now(), "Zaehlung"));
		assertTrue(Integer.parseInt(DBHandler.getHutData()) >= 1);

		// nothing stored yet: every type; then the types switched on
		TreeMap<String, TreeMap<String, Integer>> arten = DBHandler.getAllKts();
		// With no chart selection stored, getRecallartenEinstellungen returns exactly the types
		// getAllKts knows.
		assertEquals(arten.keySet(), new java.util.TreeSet<>(Arrays.asList(ChartOptionsHandler.getRecallartenEinstellungen())));
		TreeMap<String, Boolean> auswahl = new TreeMap<>();
		auswahl.put("Impfung", true);
		auswahl.put("Kontrolle", false);
		auswahl.put("Check-up", true);
		// Only types mapped to true are kept, returned in sorted order.
		assertTrue(ChartOptionsHandler.safeRecallartenEinstellungen(auswahl));
		assertArrayEquals(new String[] { "Check-up", "Impfung" }, ChartOptionsHandler.getRecallartenEinstellungen());
	}

	@Test
	void singlePatientListKeepsARemarkThatReadsLikeTheContactMethod() {
		Recall.patientID = 2;
		// The remark is "Telefon", the same word as the method; the table must still show it as
		// text while the method column gets the phone icon.
		DBHandler.savePatDaten("Kontrolle", day(0), day(10), "Telefon", "", "Telefon");
		int eid = DBHandler.holeEintragID(2);
		new SinglePatientTable(client);
		int row = 0;
		// Finds the row whose column 0 equals eid as an Integer; it throws past the last row if
		// the entry is missing.
		while (!SinglePatientTable.tableModel.getValueAt(row, 0).equals(eid)) {
			row++;
		}
		// column 4 is the remark, column 9 the contact method
		assertEquals("Telefon", SinglePatientTable.tableModel.getValueAt(row, 4));
		assertEquals(Constants.PHONE_ICON, SinglePatientTable.tableModel.getValueAt(row, 9));
	}

	@Test
	void recallTableModelReadsTheListItIsGiven() {
		ArrayList<Recalleintrag> eintraege = new ArrayList<>();
		eintraege.add(new Recalleintrag("1", 2, 3, LocalDateTime.now(), "Müller, Anna", LocalDateTime.of(1970, 1, 1, 0, 0)));
		RecallTableModel model = new RecallTableModel(eintraege);
		assertEquals(1, model.getRowCount());
		// column 2 is the model's "Name"
		assertEquals("Müller, Anna", model.getValueAt(0, 2));
		assertEquals("Name", model.getColumnName(2));
		// a view learns of an added entry as the inserted row 1
		ArrayList<TableModelEvent> events = new ArrayList<>();
		model.addTableModelListener(events::add);
		model.add(new Recalleintrag("2", 2, 4, LocalDateTime.now(), "Müller, Anna", LocalDateTime.of(1970, 1, 1, 0, 0)));
		assertEquals(1, events.size());
		assertEquals(TableModelEvent.INSERT, events.get(0).getType());
		// The model already has one row, so the insert event names row 1.
		assertEquals(1, events.get(0).getFirstRow());
	}

	@Test
	void renewingAnEntryWhoseTypeHasNoPeriodAsksForOne() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Renewing an entry of this type must lead to a window asking about a "Zeitraum".
		String eid = neu(2, "Ohne Zeitraum", 10, "");
		alleMit("2", eid);
		// The dialog is built on the event thread without waiting because it may block. fenster
		// then polls for its "EintragsID:  " label, two spaces included, followed by the entry
		// number.
		SwingUtilities.invokeLater(() -> new RecallEditDialog(false));
		Window dialog = fenster("EintragsID:  " + eid);
		assertNotNull(dialog);
		// The status box is the combo box currently showing "Erinnerung geplant"; it is switched
		// to renewal.
		SwingUtilities.invokeAndWait(() -> Components.find(dialog, JComboBox.class, c -> "Erinnerung geplant".equals(c.getSelectedItem())).setSelectedItem("Recall erneuern"));
		klick(dialog, "Speichern");
		// Answers the confirmation; the next window must mention the period and is declined with
		// "Nein".
		klick(fenster("erneuern?"), "Ja");
		Window frage = fenster("Zeitraum");
		assertNotNull(frage);
		klick(frage, "Nein");
		// Waits up to 10 s for the edit dialog to close; the test does not fail if it stays open.
		for (int i = 0; i < 100 && dialog.isShowing(); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	void concludedEntriesAreDeletedWhenTheSettingSaysSo() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		String eid = neu(2, "Kontrolle", 10, "");
		DBHandler.Status("2", eid, day(0), "1", "Recall erledigt");
		alleMit("2", eid);
		// The delete setting is on only around showDelSetting and set back to False afterwards, so
		// later tests keep their concluded entries.
		DBHandler.saveDelBoxValue("True");
		SwingUtilities.invokeAndWait(RecallSidebar::showDelSetting);
		DBHandler.saveDelBoxValue("False");
		// The entry must be gone from both the all-patients table and the patient's stored data.
		for (int i = 0; i < AllPatientsTable.getTableModel().getRowCount(); i++) {
			assertFalse(eid.equals(AllPatientsTable.getTableModel().getValueAt(i, 2)));
		}
		assertFalse(DBHandler.holePatDaten(2).contains(eid + "$?"));
	}

	@Test
	void recallTypesAreSavedReadAndDeleted() {
		DBHandler.saveKatDaten("Blutdruck", "Month", "3");
		// A type is stored as unit and count joined by "$?"; getAllKts maps each type to its unit
		// and the count as an Integer.
		assertEquals("Month$?3", DBHandler.getKtData("Blutdruck"));
		assertEquals(Integer.valueOf(3), DBHandler.getAllKts().get("Blutdruck").get("Month"));
		DBHandler.delKtData("Blutdruck");
		assertFalse(DBHandler.getAllKts().containsKey("Blutdruck"));
	}

	@Test
	void smsContactIsSentAndLogged() throws Exception {
		DBHandler.saveSMSInfo("praxis@example.org", "geheim".toCharArray());
		// the SMS budget starts on today's day of the month: the start resets the counter
		DBHandler.saveSMSSum("500", LocalDate.now().format(DMY));
		// A non-zero counter set before the second init lets the test see it reset to 0.
		m("S ^RECALL(\"SMS\")=7");
		// The fresh Recall's init loads the stored SMS login into the static username and password
		// and resets the counter.
		new Recall().init(client, connector, Logger.getLogger("test"), "");
		assertEquals("praxis@example.org", Recall.username);
		assertEquals("geheim", Recall.password);
		assertEquals("0", m("W ^RECALL(\"SMS\")"));
		assertEquals("500$?" + LocalDate.now().format(DMY), DBHandler.getSMSDate());

		String eid = neu(1, "Impfung", 7, "SMS");
		// what RecallKontaktDialog sends: "49" + the mobile number, the salutation and the practice's phone
		String mobil = DBHandler.getPtMob("1");
		assertEquals("1701234567", mobil);
		String text = DBHandler.getGesValue("1", "") + "\nErinnerung für " + DBHandler.getRecallArt("1", eid) + ".\n" + DBHandler.getDrTel();
		// The recipient is "49" plus the stored mobile number as one long; send must return 2000
		// and the outbox must list that recipient.
		assertEquals(2000, Recall.smsClient.send(new TextMessage(new long[] { Long.parseLong("49" + mobil) }, text), 1, false));
		assertTrue(Files.readString(data.resolve("outbox.log")).contains("an=[491701234567]"));
		assertTrue(text.startsWith("Sehr geehrter Herr Mustermann,\nErinnerung für Impfung."));

		// Status gets the current $H time from a Calendar, one attempt and "SMS gesendet";
		// ablageKontakt then records the contact. Fields 6 to 8 show today as last contact, one
		// attempt and that status.
		DBHandler.Status("1", eid, MumpsHelper.getHorolog(java.util.Calendar.getInstance()), "1", "SMS gesendet");
		m("D ablageKontakt^RECALL(\"1\",\"" + eid + "\",\"SMS\",\"AB\")");
		String[] f = eintrag(1, eid);
		assertEquals(LocalDate.now().format(DMY), f[6]);
		assertEquals("1", f[7]);
		assertEquals("SMS gesendet", f[8]);
		// $O finds the first contact node of entry eid of patient 1; its value starts with the
		// method and the user.
		assertTrue(m("S X=$O(^RECALL(\"KONTAKT\",1," + eid + ",\"\")) W ^(X)").startsWith("SMS$?AB"));
	}

	@Test
	void emailAccountsKeepTheirSettings() throws Exception {
		DBHandler.saveEMAIL("praxis@example.org", "praxis", "geheim".toCharArray(), "127.0.0.1", "25");
		DBHandler.selectedSavedEML("praxis@example.org");
		assertEquals("praxis@example.org", DBHandler.getSelEML());
		// getEPData returns six fields, with the password as the plain text given to saveEMAIL.
		String[] konto = DBHandler.getEPData("praxis@example.org");
		// user, password (decoded), host, port, signature, sender name
		assertEquals(Arrays.asList("praxis", "geheim", "127.0.0.1", "25"), Arrays.asList(konto).subList(0, 4));
		assertTrue(konto[4].contains("01234 99999"));
		assertEquals("Praxis Dr. med. Anna Beispiel", konto[5]);

		// the salutation follows the account's setting (index of the list on the settings page)
		assertEquals("Sehr geehrte Frau Dr. Müller,", DBHandler.getGesValue("2", "praxis@example.org"));
		// ANREDE 2 selects a different salutation for the same patient.
		m("S ^RECALL(\"EINST\",\"EMAIL\",\"praxis@example.org\",\"ANREDE\")=2");
		assertEquals("Hallo Frau Müller,", DBHandler.getGesValue("2", "praxis@example.org"));
		// the settings page stores line breaks as "$&", the mail is sent with line breaks
		m("D setEmailText^RECALL(\"praxis@example.org\",\"Zeile 1$&Zeile 2\")");
		assertEquals("Zeile 1\nZeile 2", m("W $$getEmailText^RECALL(\"praxis@example.org\")"));

		DBHandler.saveComboEmail("zweit@example.org", "zweit", "pw".toCharArray(), "127.0.0.1", "587");
		assertEquals("pw", DBHandler.getEPData("zweit@example.org")[1]);
		assertTrue(Arrays.asList(DBHandler.getEMAILData().split("\u001F")).containsAll(Arrays.asList("praxis@example.org", "zweit@example.org")));
		DBHandler.delEmailDat("zweit@example.org");
		// Once the account is deleted, getEPData returns null for it.
		assertNull(DBHandler.getEPData("zweit@example.org"));
		assertEquals("max.mustermann@example.org", DBHandler.getPtMLData("1"));
	}

	@Test
	void lettersAndPhoneListsReadThePatientsData() {
		// holeAddresseList joins surname, first name, street and place with "$?". holeTelList
		// gives number, full name, birth date and phone, the phone field being empty for patient
		// 3.
		assertEquals("Mustermann$?Max$?Hauptstraße 1$?12345 Musterstadt", DBHandler.holeAddresseList("1"));
		assertEquals("1$?Mustermann, Max$?15.03.1960$?01234 111111", DBHandler.holeTelList("1"));
		assertEquals("3$?Schulze, Jonas$?01.07.2015$?", DBHandler.holeTelList("3"));
	}

	@Test
	void consentAndGeneralSettings() {
		// The consent stored for patient 2 reads back as "True"; getval answers 1 for patient 2
		// and 0 for patient 3.
		DBHandler.saveDatnstz("True", 2);
		assertEquals("True", DBHandler.getPPNeuEintrag(2));
		assertEquals("1", DBHandler.getval(2));
		assertEquals("0", DBHandler.getval(3));
		// Penst stores "2", which getPP returns.
		DBHandler.Penst("2");
		assertEquals("2", DBHandler.getPP());

		// saveEinDaten stores two settings joined by "$?"; getZahlData returns the first one.
		DBHandler.saveEinDaten("14", "False");
		assertEquals("14$?False", DBHandler.getETData());
		assertEquals("14", DBHandler.getZahlData());
		DBHandler.saveterBoxValue("True");
		assertEquals("True", DBHandler.getterBoxValue());
	}
}
