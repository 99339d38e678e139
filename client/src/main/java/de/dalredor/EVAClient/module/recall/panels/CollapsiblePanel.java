/*
 * Creates the recall content panes as collapsible panes kept in static fields: a list pane holding
 * PatientListPanel's mergePanel2 and tablePanel, an empty InPanel, and EinPanel wrapping the
 * single-patient panel. Every pane comes from createCollapsiblePane, so each starts collapsed, has
 * no title bar or expand button, and slides toward the east. Constructing a new instance replaces
 * all of these static panes.
 */
package de.dalredor.EVAClient.module.recall.panels;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.tapi.core.TAPILogger;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.beans.PropertyVetoException;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;

public final class CollapsiblePanel extends CollapsiblePanes {

	public static CollapsiblePane ListPanel;
	public static CollapsiblePane InPanel;
	public static CollapsiblePane EinPanel;
	public static CollapsiblePane neuEintragPanel;
	public static RecallEinzelPatPanel ein;
	private PatientListPanel plPanel;
	public static EVAClientInterface evaClient;

	/**
	 * The client goes into the static field before initComponents runs, because PatientListPanel
	 * is created from it there.
	 */
	public CollapsiblePanel(
			EVAClientInterface evaClient,
			EVAConnector evaConnector) {
		CollapsiblePanel.evaClient = evaClient;
		this.setBorder(BorderFactory.createEmptyBorder());

		initComponents();
	}

	public void initComponents() {
		ListPanel = createCollapsiblePane("");
		ListPanel.setLayout(new BorderLayout());

		plPanel = new PatientListPanel(
				evaClient);
		ListPanel.add(PatientListPanel.mergePanel2,
				BorderLayout.PAGE_START);
		ListPanel.add(PatientListPanel.tablePanel,
				BorderLayout.CENTER);

		InPanel = createCollapsiblePane("");
		InPanel.setLayout(new BorderLayout());

		EinPanel = createEinPanel();
	}

	public static CollapsiblePane createCollapsiblePane(String name) {
		CollapsiblePane pane = new CollapsiblePane(name);

		pane.setName(name);
		pane.setForeground(Color.BLACK);
		pane.setFont(Constants.FONT_18);

		pane.setBackground(Color.WHITE);
		// A listener may veto collapsing; the veto is logged at SEVERE level and the pane is still
		// returned.
		try {
			pane.setCollapsed(true);
		} catch (PropertyVetoException ex) {
			TAPILogger.logger.log(Level.SEVERE,
					ex.getMessage(), ex);
		}
		pane.setShowExpandButton(false);
		pane.setShowTitleBar(false);
		pane.setSlidingDirection(SwingConstants.EAST);
		pane.setEmphasized(true);

		return pane;
	}

	/**
	 * Uses Recall.evaClient rather than this class's field. It replaces both the static ein and
	 * EinPanel on every call before returning the new pane.
	 */
	public static CollapsiblePane createEinPanel() {
		ein = new RecallEinzelPatPanel(
				Recall.evaClient);
		EinPanel = createCollapsiblePane("");
		EinPanel.setLayout(new BorderLayout());
		EinPanel.add(RecallEinzelPatPanel.einzelPatPanel);

		return CollapsiblePanel.EinPanel;
	}

}
