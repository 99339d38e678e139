/*
 * Lays out the recall module with a RecallSidePanel on the west and a CollapsiblePanel in the
 * centre. Both are kept in static fields, so getCenterPanel returns the most recently built centre
 * pane without a reference to this panel.
 */
package de.dalredor.EVAClient.module.recall.panels;

import com.jidesoft.swing.JideBorderLayout;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.gui.dialog.RecallButtonModel;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class MainRecallPanel extends JPanel {

	private final EVAClientInterface evaClient;

	public static RecallSidePanel recallSidePanel;
	public static CollapsiblePanel centerPanel;

	private final RecallButtonModel recallButtonModel;

	public MainRecallPanel(Recall recall,
			EVAClientInterface evaClient, EVAConnector evaConnector) {
		this.evaClient = evaClient;
		this.recallButtonModel = new RecallButtonModel(evaClient);
		setLayout(new JideBorderLayout());

		// The side panel is built and added before the centre pane is constructed.
		recallSidePanel = new RecallSidePanel(evaClient,
				evaConnector);
		add(recallSidePanel, BorderLayout.WEST);

		setBackground(Constants.GREY_COLOR);
		setBorder(BorderFactory.createLineBorder(Constants.SIDEBAR_BACKGOUND_COLOR));

		centerPanel = new CollapsiblePanel(evaClient,
				evaConnector);
		add(centerPanel, BorderLayout.CENTER);
	}

	/**
	 * Returns null until the first MainRecallPanel has been constructed.
	 */
	public static CollapsiblePanel getCenterPanel() {

		return centerPanel;
	}

}
