/*
 * Edits pregnancy data: a checkbox, a calculated due date and an embedded diagnosis/indication
 * panel. save writes a Schwangerschaft element only when the box is ticked, with the due date as
 * an optional child and the indication's XML nested inside it. load reads the yes/no flag, an ISO
 * date and the indication from the "BDATEN","BHINWEISE","SCHWANGER" subtree, then applies the data
 * profile to the indication if the box ends up unticked. checkConstraints adds no check of its
 * own. The constructor must run initComponents before initComponents2, because the latter places
 * the indication into the panel created by the former.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.diagnoses;

import com.toedter.calendar.JDateChooser;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAClient.module.notfall.tools.Mappings;
import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.GridLayout;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.text.StringEscapeUtils;

public final class EmergencyPregnancyTab extends javax.swing.JPanel {

	private JCheckBox cbPregnant;
	private JDateChooser dateChooserDueDate;
	private JLabel jLabel1;
	private JPanel jpDiagnosisIndication;
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so every new instance of this tab replaces the client and logger shared by all
	 * instances.
	 */
	private static EVAClientInterface evaClient;
	private static Logger logger;
	private EVAConnector evaConnector;
	public static float skalierung;
	private EmergencyDiagnosisIndication emergencyDiagnosisIndication;
	private final NFDMDataProfile dataProfile;

	/**
	 * Erzeugt ein neues Tab {@link EmergencyPregnancyTab SchwangerschaftTab}.
	 *
	 * @param client:
	 *            Die Referenz zum {@link EVAClientInterface EVAClientInterface}.
	 * @param connector:
	 *            Die Referenz zum {@link EVAConnector EVAConnector}.
	 * @param dataProfile: Das Datenprofil
	 */
	public EmergencyPregnancyTab(EVAClientInterface client, EVAConnector connector, final NFDMDataProfile dataProfile) {
		evaClient = client;
		logger = evaClient.getLogger();
		skalierung = evaClient.getFontSizeFactor();
		evaConnector = connector;
		this.dataProfile = dataProfile;
		initComponents();
		initComponents2();
	}

	/**
	 * Initialisiert die GUI Bestandteile
	 */
	private void initComponents() {

		jLabel1 = new JLabel();
		cbPregnant = new JCheckBox();
		dateChooserDueDate = new JDateChooser();
		jpDiagnosisIndication = new JPanel();

		jLabel1.setText("Errechneter Entbindungstermin");

		cbPregnant.setText("Schwangerschaft");

		// GridLayout with one row and zero columns makes the single indication child fill the
		// whole panel.
		jpDiagnosisIndication.setLayout(new GridLayout(1, 0));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Horizontally, the label and the date chooser share a row with an 18-pixel gap; the
		// chooser starts 480 pixels wide and stretches. The indication panel and the checkbox span
		// the full width.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(jpDiagnosisIndication, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(layout.createSequentialGroup().addComponent(jLabel1).addGap(18, 18, 18).addComponent(
										dateChooserDueDate, GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE))
								.addGroup(layout.createSequentialGroup().addComponent(this.cbPregnant)
										.addGap(0, 0, Short.MAX_VALUE)))
						.addContainerGap()));
		// Vertically: a 19-pixel top gap, then the checkbox, then 18 pixels. The label sits beside
		// the date chooser, and the indication panel starts 34 pixels below the label and takes
		// all remaining height.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addGap(19, 19, 19).addComponent(cbPregnant).addGap(18, 18, 18)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup().addComponent(jLabel1).addGap(34, 34, 34)
										.addComponent(jpDiagnosisIndication, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
								.addGroup(layout.createSequentialGroup()
										.addComponent(dateChooserDueDate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addGap(0, 0, Short.MAX_VALUE)))
						.addContainerGap()));
	}

	private void initComponents2() {
		// initialisiere die Diagnose-/Indikationsangaben
		emergencyDiagnosisIndication = new EmergencyDiagnosisIndication(evaClient, evaConnector, dataProfile);

		// Fuegt die Angaben dem Panel hinzu
		jpDiagnosisIndication.add(emergencyDiagnosisIndication);
	}

	/**
	 * Liefert den kompletten xml-Tag (siehe XML Schema) zurueck, der die eben ausgewaehlten Komponenten enthaelt.
	 *
	 * @return der xmlTag dieser Komponente.
	 */
	String save() {
		logger.log(Level.FINEST, "NFDMSchwangerschaftTab save");

		final StringBuilder xmlTag = new StringBuilder();
		// The indication fragment is built on every call but only appended when the checkbox is
		// ticked.
		String diagnose = emergencyDiagnosisIndication.save();
		// Gives a day.month.year string with two-digit day and month. Mappings.remapDate and
		// mapLocalDate then convert it before it is escaped into the XML.
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
		final Date dueDate = dateChooserDueDate.getDateEditor().getDate();
		// ohne gewaehltes Datum bleibt der Termin leer
		final String termin = dueDate != null ? simpleDateFormat.format(dueDate) : "";

		// When unticked, the result is an empty string, and any chosen date and indication data
		// are left out of the XML.
		if (cbPregnant.isSelected()) {
			xmlTag.append("<ns2:Schwangerschaft>");

			if (!termin.isEmpty()) {
				xmlTag.append("<ns2:Entbindungstermin_Errechnet>").append(
						StringEscapeUtils.escapeXml10(Mappings.mapLocalDate(Mappings.remapDate(termin))));
				xmlTag.append("</ns2:Entbindungstermin_Errechnet>");
			}

			// An inner element with the same name as the wrapper carries the yes/no flag; inside
			// this branch it is always the mapping of true.
			xmlTag.append("<ns2:Schwangerschaft>").append(StringEscapeUtils.escapeXml10(Mappings.mapYesNo(cbPregnant.isSelected())));
			xmlTag.append("</ns2:Schwangerschaft>");

			xmlTag.append(diagnose);
			xmlTag.append("</ns2:Schwangerschaft>");
		}
		return xmlTag.toString();
	}

	/**
	 * The context is passed on unchanged; EmergencySpecialHintsTab has already appended the
	 * PREGANCY key.
	 */
	public void checkConstraints(final HashMap<String, Boolean> constraintsCollector, final String context) {
		// kein konkretes Constraint.
		emergencyDiagnosisIndication.checkConstraints(constraintsCollector, context);
	}

	void load(final MGlobal mGlobal) {
		// A null mGlobal leaves every field as it is.
		if (mGlobal != null) {
			// MessageFormat builds the quoted subscript list
			// "BDATEN","BHINWEISE","SCHWANGER","IST", which restore uses as the lookup path.
			boolean selectValue = Mappings.remapYesNoValue(mGlobal.restore(MessageFormat.format("\"{0}\",\"{1}\",\"{2}\",\"{3}\"",
					"BDATEN", "BHINWEISE", "SCHWANGER",
					"IST")));
			cbPregnant.setSelected(selectValue);

			String datum = mGlobal.restore(MessageFormat.format("\"{0}\",\"{1}\",\"{2}\",\"{3}\"",
					"BDATEN", "BHINWEISE", "SCHWANGER", "TERMIN"));
			// Without a stored date the chooser stays empty.
			if (datum == null || datum.isEmpty()) {
				dateChooserDueDate.setDate(null);
			} else {
				// LocalDate.parse accepts only ISO yyyy-MM-dd text; any other stored format throws
				// DateTimeParseException, and nothing here catches it.
				LocalDate localDate = LocalDate.parse(datum);
				// The date becomes midnight of that day in the system default time zone, the form
				// the chooser's Date expects.
				dateChooserDueDate.setDate(Date.from(localDate.atTime(LocalTime.MIDNIGHT).atZone(ZoneId.systemDefault())
						.toInstant()));
			}

			emergencyDiagnosisIndication.load(mGlobal, MessageFormat.format("\"{0}\",\"{1}\",\"{2}\",\"{3}\"",
					"BDATEN", "BHINWEISE", "SCHWANGER", "IND"));
			// Runs after the indication has loaded, so the data profile only replaces indication
			// values when no pregnancy is recorded.
			if (!cbPregnant.isSelected()) {
				emergencyDiagnosisIndication.applyDataProfile();
			}
		}
	}
}
