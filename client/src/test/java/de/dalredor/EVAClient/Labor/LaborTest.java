/*
 * Tests the Labor plug-in against an embedded EVAServer seeded with lab values of patient 1. The
 * tests open the column set "Gerinnung", locate a column by its date, and then read, edit or chart
 * values through the table model. Saved records are checked in ^LABOR, whose fields are separated
 * by "$&". All tests share one server, so a change made in one test can be seen by another. The
 * last test only drives the data-type selection dialog and does not need the server.
 */
package de.dalredor.EVAClient.Labor;

import static de.dalredor.EVAClient.Components.find;
import static de.dalredor.EVAJavaCouplingInterface.Ports.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.jfree.chart.ChartPanel;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jdesktop.swingx.JXList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.evaserver.EVAServer;

/**
 * Labor against the server stand-in (seed plugins003-008.zwr: lab values of patient 1, column set "Gerinnung").
 */
class LaborTest {

	/**
	 * Static and shared: all tests run against one data directory and one server, in no fixed
	 * order.
	 */
	@TempDir
	static Path data;

	private static EVAServer server;
	private static EVAConnector connector;

	@BeforeAll
	static void start() throws Exception {
		// The connector only uses the first of the three ports; the other two are needed by the
		// server.
		int port = freePort();
		server = EVAServer.start(data, port, freePort(), freePort(), null);
		connector = new EVAConnector(Logger.getLogger("test"));
		connector.connect("127.0.0.1:" + port);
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

	@Test
	void columnSetShowsTheValuesAndACorrectionIsSaved() throws Exception {
		EVAClientInterface client = (EVAClientInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getUCI": return "EVA";
				case "getEIO": return 300;
				case "getPatientID": return 1L;
				case "getLogger": return Logger.getLogger("test");
				case "getEVAConnector": return connector;
				case "getDokumentationsKuerzel": return "DR";
				case "getEvaRandomID": return "R25";
				case "getFontSizeFactor": return 1f;
				case "getTitleString": return "Labor";
				// A proxy must not return null for a primitive return type, because the cast back
				// throws NullPointerException. So boolean getters get false.
				default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
		Labor labor = new Labor();
		labor.init(client, connector, Logger.getLogger("test"), "Gerinnung");
		labor.createGUI();
		// as the main window shows the panel
		for (ComponentListener listener : labor.getComponentListeners()) {
			listener.componentShown(new ComponentEvent(labor, ComponentEvent.COMPONENT_SHOWN));
		}
		TableModel model = labor.getTable().getModel();
		// Stays -1 when no column has the date, which makes the following getValueAt calls fail.
		int spalte = -1;
		for (int i = 0; i < model.getColumnCount(); i++) {
			if (new SimpleDateFormat("dd.MM.yyyy").format(((LabordatenModel) model).getDateForColumn(i)).equals("10.12.2025")) {
				spalte = i;
			}
		}
		assertEquals("1", ((LabordatenModel) model).getUsedDatatype(0));
		assertEquals(2, model.getRowCount());
		assertEquals("30", model.getValueAt(0, spalte));
		// The value may be formatted with a decimal comma, so the comma is turned into a point
		// before comparing.
		assertEquals("2.6", model.getValueAt(1, spalte).toString().replace(',', '.'));

		model.setValueAt("2.7", 1, spalte);
		// as the main window closes the plug-in with saving
		labor.close(true);
		// close(true) comes before save, following the main window's order.
		labor.save();
		// The record sits under day key 251210 (10.12.2025 as yymmdd) and row 2. Its first field
		// is now the edited 2.7.
		assertEquals("2.7$&", connector.executeCommand("EVA", "W ^LABOR(1,251210,2)"));
	}

	@Test
	void selectingAValueDrawsTheRowsHistoryWithinTheChosenRange() throws Exception {
		EVAClientInterface client = (EVAClientInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getUCI": return "EVA";
				case "getEIO": return 300;
				case "getPatientID": return 1L;
				case "getLogger": return Logger.getLogger("test");
				case "getEVAConnector": return connector;
				case "getFontSizeFactor": return 1f;
				case "getTitleString": return "Labor";
				default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
		Labor labor = new Labor();
		labor.init(client, connector, Logger.getLogger("test"), "Gerinnung");
		labor.createGUI();
		for (ComponentListener listener : labor.getComponentListeners()) {
			listener.componentShown(new ComponentEvent(labor, ComponentEvent.COMPONENT_SHOWN));
		}
		LabordatenModel model = (LabordatenModel) labor.getTable().getModel();
		int spalte = -1;
		for (int i = 0; i < model.getColumnCount(); i++) {
			if (model.getDateForColumn(i) != null && new SimpleDateFormat("dd.MM.yyyy").format(model.getDateForColumn(i)).equals("10.12.2025")) {
				spalte = i;
			}
		}
		// one INR value selected: the chart shows the row's values over the whole time ("Alles")
		labor.getTable().changeSelection(1, labor.getTable().convertColumnIndexToView(spalte), false, false);
		find(labor, javax.swing.JRadioButton.class, b -> b.getText().equals("Alles")).doClick();
		ChartPanel chart = find(labor, ChartPanel.class, c -> true);
		// Series 0 is the selected row's history; its key is the data type's long name.
		TimeSeries reihe = ((TimeSeriesCollection) chart.getChart().getXYPlot().getDataset()).getSeries(0);
		assertEquals("International Normalized Ratio", reihe.getKey());
		// Four INR values exist over all time.
		assertEquals(4, reihe.getItemCount());
		java.util.Set<Double> werte = new java.util.HashSet<>();
		for (int i = 0; i < reihe.getItemCount(); i++) {
			werte.add(reihe.getValue(i).doubleValue());
		}
		// (the other test corrects 10.12.2025's value)
		werte.retainAll(java.util.Set.of(3.2, 2.8, 2.4));
		assertEquals(java.util.Set.of(3.2, 2.8, 2.4), werte);
		// the range counts back from the newest column (today's, for new values): the 2025 values lie outside one month
		find(labor, javax.swing.JRadioButton.class, b -> b.getText().equals("1 Monat")).doClick();
		// None of the four values falls within the last month.
		assertEquals(0, ((TimeSeriesCollection) find(labor, ChartPanel.class, c -> true).getChart().getXYPlot().getDataset()).getSeries(0).getItemCount());
	}

	@Test
	void aCorrectedValueKeepsTheLaboratorysNormwert() throws Exception {
		// Seeds the 05.11.2025 record with "70-120" as its last field, so the test can see whether
		// saving keeps it.
		connector.executeCommand("EVA", "S ^LABOR(1,251105,1)=\"28$&-$&70-120\"");
		EVAClientInterface client = (EVAClientInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EVAClientInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getUCI": return "EVA";
				case "getEIO": return 300;
				case "getPatientID": return 1L;
				case "getLogger": return Logger.getLogger("test");
				case "getEVAConnector": return connector;
				case "getDokumentationsKuerzel": return "DR";
				case "getEvaRandomID": return "R26";
				case "getFontSizeFactor": return 1f;
				case "getTitleString": return "Labor";
				default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
		Labor labor = new Labor();
		labor.init(client, connector, Logger.getLogger("test"), "Gerinnung");
		labor.createGUI();
		for (ComponentListener listener : labor.getComponentListeners()) {
			listener.componentShown(new ComponentEvent(labor, ComponentEvent.COMPONENT_SHOWN));
		}
		LabordatenModel model = (LabordatenModel) labor.getTable().getModel();
		int spalte = -1;
		for (int i = 0; i < model.getColumnCount(); i++) {
			if (model.getDateForColumn(i) != null && new SimpleDateFormat("dd.MM.yyyy").format(model.getDateForColumn(i)).equals("05.11.2025")) {
				spalte = i;
			}
		}
		model.setValueAt("27", 0, spalte);
		labor.close(true);
		labor.save();
		String satz = connector.executeCommand("EVA", "W ^LABOR(1,251105,1)");
		// The first field must be the new 27 and the last field must still be "70-120". The fields
		// between them are not checked.
		assertTrue(satz.startsWith("27$&") && satz.endsWith("$&70-120"), satz);
	}

	@Test
	void aFilterThatHidesTheSelectedTypeLeavesNoTypeChosen() throws Exception {
		List<LaborDatentyp> typen = new java.util.ArrayList<>();
		for (String name : List.of("INR", "Quick", "PTT")) {
			// The three types are built in memory, so this test needs no server data.
			LaborDatentyp typ = new LaborDatentyp(name);
			typ.setBezeichnung(name);
			typ.setLangBezeichnung(name);
			typen.add(typ);
		}
		LabordatentypAuswahlDialog dialog = new LabordatentypAuswahlDialog();
		// showDialog blocks until the dialog closes, so it runs on another thread and the result
		// is collected through the future.
		CompletableFuture<LaborDatentyp> auswahl = CompletableFuture.supplyAsync(() -> dialog.showDialog(null, "Labor", typen));
		// Polls until the dialog is showing before touching its components.
		while (!dialog.isShowing()) {
			Thread.sleep(50);
		}
		// the last type picked, then the filter "i" leaves only INR, then OK
		SwingUtilities.invokeAndWait(() -> {
			// Index 2 is PTT, which the filter then hides.
			find(dialog, JXList.class, l -> true).setSelectedIndex(2);
			find(dialog, JTextField.class, f -> true).setText("i");
			find(dialog, JButton.class, b -> b.getText().equals("OK")).doClick();
		});
		// The dialog must return null within ten seconds; a hanging dialog ends in a
		// TimeoutException.
		assertNull(auswahl.get(10, TimeUnit.SECONDS));
	}
}
