/*
 * Groups three identical "other hint" editors in a tabbed pane with tabs on the left, and passes
 * every operation on to them in a fixed order. The constructor stores the client, logger and font
 * factor, then builds the tabbed pane before creating the three children, because initComponents2
 * adds them to that pane. save joins the three children's XML fragments, checkConstraints gives
 * each child its own context ending in _1, _2 or _3, and load passes each child its position 1 to
 * 3. Tab index, context suffix and stored record number therefore stay aligned.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.diagnoses;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstraintKey;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JTabbedPane;

public final class EmergencyOtherHintsTab extends javax.swing.JPanel {

	private JTabbedPane jTabbedPane1;
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so each construction of this class replaces the client and logger used by every
	 * existing instance, including the logger in save.
	 */
	private static EVAClientInterface evaClient;
	private static Logger logger;
	private EVAConnector evaConnector;
	public static float skalierung;
	private EmergencyOtherHintTab emergencyOtherHintTab1;
	private EmergencyOtherHintTab emergencyOtherHintTab2;
	private EmergencyOtherHintTab emergencyOtherHintTab3;
	private final NFDMDataProfile dataProfile;

	/**
	 * Erzeugt ein neues Tab {@link EmergencyOtherHintsTab SonstigeHinweiseTab}.
	 *
	 * @param client: Die Referenz zum {@link EVAClientInterface EVAClientInterface}
	 * @param connector:
	 *            Die Referenz zum {@link EVAConnector EVAConnector}
	 * @param dataProfile: Das Datenprofil
	 */
	public EmergencyOtherHintsTab(EVAClientInterface client, EVAConnector connector, final NFDMDataProfile dataProfile) {
		evaClient = client;
		logger = evaClient.getLogger();
		skalierung = evaClient.getFontSizeFactor();
		evaConnector = connector;
		this.dataProfile = dataProfile;
		// Order matters: initComponents creates jTabbedPane1, and initComponents2 adds the
		// children to it, so swapping the two calls would throw a NullPointerException.
		initComponents();
		initComponents2();
	}

	/**
	 * Initialisiert die GUI Bestandteile
	 */
	private void initComponents() {

		jTabbedPane1 = new JTabbedPane();
		// With SCROLL_TAB_LAYOUT the tabs stay in a single scrollable run instead of wrapping;
		// LEFT stacks the three titles down the left edge.
		jTabbedPane1.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		jTabbedPane1.setTabPlacement(JTabbedPane.LEFT);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// The pane starts at 400 by 300 pixels and may grow to Short.MAX_VALUE in both directions,
		// so it fills whatever space the parent gives.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(
				jTabbedPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE));
	}

	private void initComponents2() {
		// initialisiere SonstigerHinweisTabs
		emergencyOtherHintTab1 = new EmergencyOtherHintTab(evaClient, evaConnector, dataProfile);
		emergencyOtherHintTab2 = new EmergencyOtherHintTab(evaClient, evaConnector, dataProfile);
		emergencyOtherHintTab3 = new EmergencyOtherHintTab(evaClient, evaConnector, dataProfile);

		// Befuellt die Tabs
		jTabbedPane1.add("Sonstiger Hinweis 1", emergencyOtherHintTab1);
		jTabbedPane1.add("Sonstiger Hinweis 2", emergencyOtherHintTab2);
		jTabbedPane1.add("Sonstiger Hinweis 3", emergencyOtherHintTab3);
	}

	/**
	 * Liefert den kompletten xml-Tag (siehe XML Schema) zurueck, der die eben
	 * ausgewaehlten Komponenten enthaelt.
	 *
	 * @return der xmlTag dieser Komponente.
	 */
	String save() {
		logger.log(Level.FINEST, "NFDMSonstigeHinweiseTab save");

		final StringBuilder xmlTag = new StringBuilder();

		// The append order fixes the output order: hint 1, then 2, then 3, which is also the tab
		// order.
		xmlTag.append(emergencyOtherHintTab1.save());
		xmlTag.append(emergencyOtherHintTab2.save());
		xmlTag.append(emergencyOtherHintTab3.save());

		return xmlTag.toString();
	}

	public void checkConstraints(final HashMap<String, Boolean> constraintsCollector, final String context) {
		// Each child gets the caller's context plus the SONHIN key and its own number, so the
		// entries the three children report are kept under different prefixes.
		emergencyOtherHintTab1.checkConstraints(constraintsCollector,
				(context + EmergencyConstraintKey.SONHIN.value() + "_1"));
		emergencyOtherHintTab2.checkConstraints(constraintsCollector,
				(context + EmergencyConstraintKey.SONHIN.value() + "_2"));
		emergencyOtherHintTab3.checkConstraints(constraintsCollector,
				(context + EmergencyConstraintKey.SONHIN.value() + "_3"));
	}

	/**
	 * No null check here; EmergencySpecialHintsTab.load only calls this with a non-null mGlobal.
	 * Each number passed matches the tab and the context suffix used for that child.
	 */
	void load(final MGlobal mGlobal) {
		emergencyOtherHintTab1.load(mGlobal, 1);
		emergencyOtherHintTab2.load(mGlobal, 2);
		emergencyOtherHintTab3.load(mGlobal, 3);
	}
}
