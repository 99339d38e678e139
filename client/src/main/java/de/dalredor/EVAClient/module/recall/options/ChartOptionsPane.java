/*
 * Shows the chart filters as a collapsible pane holding a check-box tree with three groups: recall
 * types taken from the keys of DBHandler.getAllKts(), time ranges from ZeitraumFilter, and two
 * view switches. The constructor builds the tree and checks the entries already recorded in the
 * panel's ChartOptionData, gathering them in chosenNodes while the groups are built. Pressing the
 * button runs applyFilters, which turns the checked paths back into that options data, asks the
 * chart panel to reapply its filters and collapses the pane. Then safeToDB persists the result.
 */
package de.dalredor.EVAClient.module.recall.options;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.swing.CheckBoxTree;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.tree.TreeUtils;

import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.panels.ChartPanel;
import de.dalredor.EVAClient.module.recall.persistence.ChartOptionsHandler;
import de.dalredor.EVAClient.module.recall.util.ChartOptionData;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;
import de.dalredor.EVAClient.module.recall.util.ZeitraumFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ChartOptionsPane extends CollapsiblePane {

	/**
	 * Options object obtained from the chart panel. It is read to preselect the tree and the open
	 * state, and written by applyFilters before the panel is told to refresh.
	 */
	private final ChartOptionData chartOptionData;
	private final ChartPanel chartPanel;
	private CheckBoxTree filterTree;
	/**
	 * Paths of the nodes to check at start. Each has length two (group node, entry node) because
	 * it is taken before the group is attached to the root. It is only meaningful during
	 * initFiltersCheckBoxTree.
	 */
	private ArrayList<TreeNode[]> chosenNodes;

	public ChartOptionsPane(final ChartPanel chartPanel) {
		super("Diagramm Einstellungen");
		setName("Diagramm Einstellungen");
		setTitleIcon(Constants.FILTER_ICON);
		this.chartPanel = chartPanel;
		// Must be set before setOptionsPanel runs, since the tree builders read it to decide which
		// entries start checked.
		chartOptionData = chartPanel.getChartOptionData();
		setBorder(null);
		setContentPane(JideSwingUtilities.createTopPanel(setOptionsPanel()));
		collapseSettings();
		setSlidingDirection(SwingConstants.EAST);

	}

	private JPanel setOptionsPanel() {
		JPanel optionsPanel = new JPanel();
		optionsPanel.setLayout(new BorderLayout(0, 5));
		optionsPanel.setBackground(Color.WHITE);

		initFiltersCheckBoxTree();

		JButton saveButton = new JButton("Filter anwenden");
		// Apply runs before saving so that safeToDB writes the selection just taken from the tree,
		// not the previous one.
		saveButton.addActionListener(e -> {
			applyFilters();
			safeToDB();
		});
		JScrollPane scrollPane = new JScrollPane(filterTree, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(null);
		scrollPane.setWheelScrollingEnabled(true);
		optionsPanel.add(scrollPane, BorderLayout.CENTER);
		optionsPanel.add(saveButton, BorderLayout.SOUTH);
		optionsPanel.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 0));

		return optionsPanel;
	}

	private void collapseSettings() {
		// Brings the pane into the stored open state. collapse is called only when the inherited
		// _collapsed flag disagrees with isAusgeklappt, so nothing happens when they already
		// match.
		if (chartOptionData.isAusgeklappt() && _collapsed) {
			collapse(false);
		}
		else if (!chartOptionData.isAusgeklappt() && !_collapsed) {
			collapse(true);
		}

	}

	private DefaultMutableTreeNode getRecallArtenNodes() {

		// The trailing spaces are part of the label, and applyFilters compares against this exact
		// string, so both places must change together.
		DefaultMutableTreeNode recallArtenParent =
			new DefaultMutableTreeNode("Recallarten           ");
		TreeMap<String, TreeMap<String, Integer>> allRecallTypes = DBHandler.getAllKts();
		for (Entry<String, TreeMap<String, Integer>> entry : allRecallTypes.entrySet()) {
			DefaultMutableTreeNode recallArt = new DefaultMutableTreeNode(entry.getKey());
			recallArtenParent.add(recallArt);

			// A stored recall type marks the new node for checking only if it equals an existing
			// key. Stored names that getAllKts no longer returns get no node and so cannot be
			// checked.
			for (String s : chartOptionData.getRecallarten()) {
				if(entry.getKey().equals(s))chosenNodes.add(recallArt.getPath());
			}
		}
		return recallArtenParent;
	}

	private DefaultMutableTreeNode getZeitraumNodes() {
		DefaultMutableTreeNode zeitraumParent = new DefaultMutableTreeNode("Zeiträume             ");
		
		for (ZeitraumFilter zeitraumFilter : ZeitraumFilter.values()) {
			DefaultMutableTreeNode zeitraumFilterNode = new DefaultMutableTreeNode(zeitraumFilter.getLabel());
			zeitraumParent.add(zeitraumFilterNode);

			for (ZeitraumFilter gesetzterFilter : chartOptionData.getZeitraumFilters()) {
				// Stored filters are matched by label, so two constants sharing a label would both
				// be checked.
				if (zeitraumFilter.getLabel().equals(gesetzterFilter.getLabel()))chosenNodes.add(zeitraumFilterNode.getPath());		
			}
		}
		return zeitraumParent;
	}

	private DefaultMutableTreeNode getViewOptionNodes() {
		DefaultMutableTreeNode uiFilterParent = new DefaultMutableTreeNode("Ansicht");
		DefaultMutableTreeNode diagramUIFilter = new DefaultMutableTreeNode("Diagramm in 3D darstellen");
		DefaultMutableTreeNode groupedDiagramFilter = new DefaultMutableTreeNode("Balken gruppieren");

		uiFilterParent.add(diagramUIFilter);
		uiFilterParent.add(groupedDiagramFilter);

		if(chartOptionData.isThreeDimensional()) chosenNodes.add(diagramUIFilter.getPath());
		if(chartOptionData.isDiagramGrouped()) chosenNodes.add(groupedDiagramFilter.getPath());

		return uiFilterParent;
	}

	private void initFiltersCheckBoxTree() {
		chosenNodes = new ArrayList<>();
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Alle Filter auswählen");

		root.add(getRecallArtenNodes());
		root.add(getZeitraumNodes());
		root.add(getViewOptionNodes());

		TreeModel model = new DefaultTreeModel(root);
		filterTree = new CheckBoxTree(model);
		filterTree.setRootVisible(false);
		filterTree.setShowsRootHandles(true);
		filterTree.setBackground(Color.WHITE);

		
		// Each stored two-node path is widened to the root/group/entry shape the tree model uses.
		// For example, [Zeiträume, label] becomes [root, Zeiträume, label]. The array is sized by
		// chosenNodes, so every slot is filled.
		TreePath[] paths = new TreePath[chosenNodes.size()];
		int i = 0;
		for (TreeNode[] nodePath : chosenNodes) {
			TreeNode[] fullPath = new TreeNode[3];
			fullPath[0] = root;
			fullPath[1] = nodePath[0];
			fullPath[2] = nodePath[1];
			TreePath path = new TreePath(fullPath);
			paths[i] = path;
			i++;
		}
		filterTree.getCheckBoxTreeSelectionModel().setSelectionPaths(paths);
		
		DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) filterTree.getActualCellRenderer();
		renderer.setLeafIcon(null);
		renderer.setClosedIcon(Constants.FILTER_ICON);
		renderer.setOpenIcon(Constants.FILTER_ICON);
		// Everything is expanded so all entries are visible without opening the groups by hand.
		TreeUtils.expandAll(filterTree);
	}


	private void applyFilters() {
		ArrayList<String> selectedRecallArtenList = new ArrayList<>();
		ArrayList<String> selectedTimeFramesList = new ArrayList<>();
		boolean is3D = false;
		boolean diagramGrouped = false;
		// Paths are handled by their length. Three components name one entry, two name a whole
		// checked group, and one, the root, stands for everything checked.
		TreePath[] selectedPaths = filterTree.getCheckBoxTreeSelectionModel().getSelectionPaths();
		if (selectedPaths != null) {
			for (TreePath path : selectedPaths) {

				// For an entry path, component 1 is the group and component 2 the entry. The view
				// switches are recognised by entry label. For example, [root, Ansicht, Balken
				// gruppieren] sets diagramGrouped and leaves both lists empty.
				if (path.getPathCount() > 2) {
					if (path.getPathComponent(1).toString().equals("Recallarten           ")) {
						selectedRecallArtenList.add(path.getLastPathComponent().toString());
					}
					if (path.getPathComponent(1).toString().equals("Zeiträume             ")) {
						selectedTimeFramesList.add(path.getLastPathComponent().toString());

					}
					if (path.getPathComponent(2).toString().equals("Diagramm in 3D darstellen")) {
						is3D = true;
					}
					if (path.getPathComponent(2).toString().equals("Balken gruppieren")) {
						diagramGrouped = true;
					}
				}
				else if (path.getPathCount() == 2) {
					// For a whole group, its entries are rebuilt from the same sources used to
					// build the tree. A fully checked Ansicht group turns on both view switches.
					switch (path.getPathComponent(1).toString()) {
					case "Recallarten           ":
						TreeMap<String, TreeMap<String, Integer>> allRecallTypes = DBHandler.getAllKts();
						for (Entry<String, TreeMap<String, Integer>> entry : allRecallTypes.entrySet()) {
							selectedRecallArtenList.add(entry.getKey());
						}
						break;
					case "Zeiträume             ":
						for (ZeitraumFilter filter : ZeitraumFilter.values()) {
							selectedTimeFramesList.add(filter.getLabel());
						}
						break;
					case "Ansicht":
						is3D = true;
						diagramGrouped = true;
						break;
					}
				}
				else {
					TreeMap<String, TreeMap<String, Integer>> allRecallTypes = DBHandler.getAllKts();
					for (Entry<String, TreeMap<String, Integer>> entry : allRecallTypes.entrySet()) {
						selectedRecallArtenList.add(entry.getKey());
					}
					for (ZeitraumFilter filter : ZeitraumFilter.values()) {
						selectedTimeFramesList.add(filter.getLabel());
					}
					is3D = true;
					diagramGrouped = true;
				}
			}
			// The lists start empty and the flags false, so any group with nothing checked is
			// stored as empty or off. With a null selection the stored options stay unchanged, yet
			// the panel is still refreshed and the pane collapsed.
			setSelectedRecallArten(selectedRecallArtenList);
			setSelectedZeitraumFilter(selectedTimeFramesList);
			chartOptionData.setThreeDimensional(is3D);
			chartOptionData.setDiagramGrouped(diagramGrouped);
		}
		chartPanel.applyFilters();
		collapse(true);
	}

	private void setSelectedZeitraumFilter(ArrayList<String> zeitraumFilterList) {
		// The result follows enum order, not selection order, and has one slot per list entry.
		// Each label that matches a filter fills the next slot, while the group label would match
		// every filter.
		ZeitraumFilter[] zeitraumFilters = new ZeitraumFilter[zeitraumFilterList.size()];
		int i = 0;
		for (ZeitraumFilter filter : ZeitraumFilter.values()) {
			for (String checkBoxString : zeitraumFilterList) {
				if (checkBoxString.equals(filter.getLabel())
						|| checkBoxString.equals("Zeiträume             ")) {
					zeitraumFilters[i]=filter;
					i++;
				}
			}
		}
		
		chartOptionData.setZeitraumFilters(zeitraumFilters);
	}

	private void setSelectedRecallArten(ArrayList<String> recallArtenList) {
		// Copies the names in selection order into an array of exactly the list's size.
		String[] selectedRecallArten = new String[recallArtenList.size()];
		int i = 0;
		for (String s : recallArtenList) {
			selectedRecallArten[i] = s;
			i++;
		}
		chartOptionData.setRecallarten(selectedRecallArten);
	}

	public void safeToDB(){
		// Every known recall type starts as false, then every stored choice is put as true. A
		// stored name that is not among the getAllKts keys still gets a true entry. Removing
		// before the put has the same effect as the put alone.
		TreeMap<String, Boolean> recallArtenEinstellungen = new TreeMap<>();
		TreeMap<String, TreeMap<String, Integer>> allRecallTypes = DBHandler.getAllKts();

		for (Entry<String, TreeMap<String, Integer>> entry : allRecallTypes.entrySet()) {
			recallArtenEinstellungen.put(entry.getKey(), false);
		}
		for (String s : chartOptionData.getRecallarten()) {
			recallArtenEinstellungen.remove(s);
			recallArtenEinstellungen.put(s, true);
		}
		
		// Keyed by the enum, so the TreeMap orders entries by declaration order. Checked filters
		// map to true and every remaining constant to false.
		TreeMap<ZeitraumFilter, Boolean> zeitraumEinstellungen = new TreeMap<>();
		for (ZeitraumFilter filter : chartOptionData.getZeitraumFilters()) {
			zeitraumEinstellungen.put(filter, true);
		}
		for (ZeitraumFilter filter : ZeitraumFilter.values()) {
			if(!zeitraumEinstellungen.containsKey(filter))
				zeitraumEinstellungen.put(filter,false);
		}

		TreeMap<String, Boolean> uIEinstellungen = new TreeMap<>();

		uIEinstellungen.put(ChartOptionData.getUIOptions()[0], chartOptionData.isThreeDimensional());
		uIEinstellungen.put(ChartOptionData.getUIOptions()[1], chartOptionData.isDiagramGrouped());
		// The third UI option records whether the pane is open, read from the inherited _collapsed
		// flag at the moment of saving.
		uIEinstellungen.put(ChartOptionData.getUIOptions()[2], !_collapsed);
		
		// All three saves run before the check, so one failure does not skip the others. Any false
		// result shows a single warning dialog.
		boolean ra = ChartOptionsHandler.safeRecallartenEinstellungen(recallArtenEinstellungen);
		boolean zr = ChartOptionsHandler.safeZeitraumEinstellungen(zeitraumEinstellungen);		
		boolean view = ChartOptionsHandler.safeViewEinstellungen(uIEinstellungen);
		if(!ra || !zr || !view) {
			OkDialog warnung = new OkDialog(Recall.evaClient);
			warnung.showDialog(this, getLocation(), 2, "Fehler beim Speichern der Diagrammeinstellungen", "",
					"Die neu gesetzten Filter zur Darstellung des Übersichtsdiagramms konnten nicht gespeichert werden.");
		}
	}
}
