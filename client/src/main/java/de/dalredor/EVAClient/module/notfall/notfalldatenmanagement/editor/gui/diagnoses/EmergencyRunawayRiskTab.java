/*
 * Edits the runaway-risk entry: a checkbox, a free-text explanation limited to 175 characters and
 * an embedded diagnosis/indication panel. save writes a Weglaufgefaehrdung element when the box is
 * ticked or an explanation exists. checkConstraints records whether the explanation fits the limit
 * and then delegates to the indication. load reads from the "WEGLAUF" subtree and applies the data
 * profile to the indication only when both the checkbox and the explanation are empty.
 * initComponents must run before initComponents2, which wires the length listener and places the
 * indication into the panel built by the first.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.diagnoses;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstraintKey;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAClient.module.notfall.tools.Mappings;
import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.text.StringEscapeUtils;

public final class EmergencyRunawayRiskTab extends javax.swing.JPanel {

	private JCheckBox cbWeglauf;
	private JLabel jLabel1;
	private JPanel jpDiagnosisIndication;
	private JTextField tfExplanation;
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so each construction overwrites the client and logger seen by all instances.
	 */
	private static EVAClientInterface evaClient;
	private static Logger logger;
	private EVAConnector evaConnector;
	public static float skalierung;
	private EmergencyDiagnosisIndication emergencyDiagnosisIndication;
	private final NFDMDataProfile dataProfile;

	/**
	 * Erzeugt ein neues Tab {@link EmergencyRunawayRiskTab WeglaufgefaehrdungTab}.
	 *
	 * @param client: Die Referenz zum {@link EVAClientInterface EVAClientInterface}.
	 * @param connector: Die Referenz zum {@link EVAConnector EVAConnector}.
	 * @param dataProfile: Das Datenprofil
	 */
	public EmergencyRunawayRiskTab(EVAClientInterface client, EVAConnector connector, final NFDMDataProfile dataProfile) {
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

		cbWeglauf = new JCheckBox();
		jLabel1 = new JLabel();
		tfExplanation = new JTextField();
		jpDiagnosisIndication = new JPanel();

		cbWeglauf.setText("Weglaufgef\u00e4hrdung");

		jLabel1.setText("Erl\u00e4uterung");

		// One row with any number of columns lets the single indication child fill the panel.
		jpDiagnosisIndication.setLayout(new GridLayout(1, 0));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup().addComponent(jLabel1).addGap(18, 18, 18).addComponent(
										tfExplanation, GroupLayout.DEFAULT_SIZE, 486, Short.MAX_VALUE))
								.addGroup(layout.createSequentialGroup().addComponent(this.cbWeglauf)
										.addGap(0, 0, Short.MAX_VALUE))
								.addComponent(jpDiagnosisIndication, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addContainerGap().addComponent(this.cbWeglauf).addGap(18, 18, 18)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel1).addComponent(
								tfExplanation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGap(18, 18, 18)
						.addComponent(jpDiagnosisIndication, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addContainerGap()));
	}

	private void initComponents2() {
		// begrenzt die Erlaeuterung auf 175 Zeichen
		tfExplanation.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent keyEvent) {
				super.keyTyped(keyEvent);
				// Key listeners run before the key is inserted, so a field of 174 characters still
				// accepts one more; at 175, further keys are consumed, and longer text is cut back
				// to its first 175 characters. Text set through setText, as in load, bypasses this
				// listener, which is why checkConstraints checks the length again.
				if (tfExplanation.getText().length() >= 175) {
					keyEvent.consume();
					tfExplanation.setText(tfExplanation.getText().substring(0, 175));
				}
			}
		});
		// The tooltip is HTML, so the limit is shown in bold red.
		tfExplanation.setToolTipText("<html>Es sind <b style='color: red;'>h\u00f6chstens 175 Zeichen</b> erlaubt!</html>");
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
		logger.log(Level.FINEST, "NFDMWeglaufgefaehrdungTab save");

		final StringBuilder xmlTag = new StringBuilder();

		String erlaeuterung = tfExplanation.getText();

		// The element is written when the checkbox is ticked or an explanation exists.
		if (cbWeglauf.isSelected() || !erlaeuterung.isEmpty()) {
			xmlTag.append("<ns2:Weglaufgefaehrdung>");

			// A nested element with the same name carries the yes/no flag; if only the explanation
			// is filled, this is the mapping of false.
			xmlTag.append("<ns2:Weglaufgefaehrdung>").append(StringEscapeUtils.escapeXml10(Mappings.mapYesNo(cbWeglauf.isSelected())));
			xmlTag.append("</ns2:Weglaufgefaehrdung>");

			// Always written inside the wrapper, as an empty element if the box is ticked without
			// an explanation. The text is escaped for XML 1.0.
			xmlTag.append("<ns2:Weglaufgefaehrdung_Erlaeuterung>").append(StringEscapeUtils.escapeXml10(erlaeuterung));
			xmlTag.append("</ns2:Weglaufgefaehrdung_Erlaeuterung>");

			// The indication fragment sits inside the wrapper, after the flag and the explanation.
			xmlTag.append(emergencyDiagnosisIndication.save());

			xmlTag.append("</ns2:Weglaufgefaehrdung>");
		}

		return xmlTag.toString();
	}

	public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context) {
		// Stores true under context plus the RABESCH key when the explanation has at most 175
		// characters; for example, 176 characters stores false.
		constraintsCollector.put(context
				+ EmergencyConstraintKey.RABESCH.value(), tfExplanation.getText().length()
				<= 175);

		emergencyDiagnosisIndication.checkConstraints(constraintsCollector, context);
	}

	/**
	 * There is no null check, so mGlobal must be non-null; EmergencySpecialHintsTab.load
	 * guarantees that. The paths here have two levels ("WEGLAUF", then a field name), unlike the
	 * four-level pregnancy paths.
	 */
	void load(final MGlobal mGlobal) {
		boolean selectValue = Mappings.remapYesNoValue(mGlobal.restore(MessageFormat.format("\"{0}\",\"{1}\"",
				"WEGLAUF", "GEFAEHRDUNG")));
		cbWeglauf.setSelected(selectValue);
		tfExplanation.setText(mGlobal.restore(MessageFormat.format("\"{0}\",\"{1}\"", "WEGLAUF",
				"ERLAEUTERUNG")));

		emergencyDiagnosisIndication.load(mGlobal, MessageFormat.format("\"{0}\",\"{1}\"", "WEGLAUF",
				"IND"));

		// Checked after the fields and the indication have loaded, so the profile only fills the
		// indication when no runaway-risk data was restored.
		if (!cbWeglauf.isSelected() && tfExplanation.getText().isEmpty()) {
			emergencyDiagnosisIndication.applyDataProfile();
		}
	}
}
