/*
 * Lets the user pick one of the ePA folders already held by the documents overview panel, or
 * create a new one. When that panel has no folders, chooseFolder goes straight to addFolder;
 * otherwise it builds a modal dialog whose constructor does not return until OK, Cancel or the add
 * button disposes it, and then reads the folder those handlers stored. addFolder asks for a folder
 * type through a list dialog, then for type-specific input, and returns a new Folder with its
 * title and one code set, or null on cancel. Each table row holds the same Folder in all three
 * cells, and a custom renderer picks what each column shows.
 */
package de.dalredor.EVAClient.module.epa2.gui.dialog;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaListDialog;
import de.dalredor.EVAClient.dialogs.MultiInputDialog;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.epa2.gui.EPAPanel;
import de.dalredor.EVAClient.module.epa2.gui.component.UneditableTableModel;
import de.dalredor.EVAClient.module.epa2.mapping.Mapping2;
import de.dalredor.EVAClient.module.epa2.object.Folder;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Code;
import de.dalredor.EVAClient.module.epa2.util.Constants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import util.Misc;

/**
 * shows a dialog to choose an ePA folder
 */
public class FolderDialog extends JDialog {

	private final EVAClientInterface evaClient;
	private final EPAPanel epaPanel;


	/**
	 * Returns null if the user cancels on either path; with no folders yet, the creation dialogs
	 * are positioned against the main frame because this dialog is never built.
	 */
	public static Folder chooseFolder(EVAClientInterface evaClient, EPAPanel epaPanel) {
		if (epaPanel.getDocumentsOverviewPanel().getFolders().isEmpty()) {
			return addFolder(evaClient, evaClient.getMainFrame());
		}
		else {
			// The constructor blocks until the modal dialog is disposed, so getSelectedFolder is
			// read only after the user has finished.
			return new FolderDialog(evaClient, epaPanel).getSelectedFolder();
		}
	}



	// UI components

	private final JLabel lbText = new JLabel();
	/**
	 * Cells hold Folder objects rather than strings; the renderer decides per column whether to
	 * show the title, description or comments.
	 */
	private final DefaultTableModel tbmFolders = new UneditableTableModel(new String [] {"Name", "Beschreibung", "Kommentar"}, 0);
	private final JTable tbFolders = new JTable(tbmFolders);
	private final JScrollPane scrFolders = new JScrollPane(tbFolders);
	private final JButton btAdd = new JButton(Icons.getSmallImageIcon("actions", "list-add"));

	private final JPanel plButtons = new JPanel();
	private final JButton btOk = new JButton(new OkAction());
	private final JButton btCancel = new JButton(new CancelAction());



	/**
	 * private ctor
	 * @param evaClient
	 */
	private FolderDialog(EVAClientInterface evaClient, EPAPanel epaPanel) {
		// No owner frame, modal set to true, so the setVisible call at the end of this constructor
		// blocks.
		super((Frame) null, true);
		this.evaClient = evaClient;
		this.epaPanel = epaPanel;

		initComponents();

		setTitle("ePA-Ordner auswählen");
		setIconImage(Icons.getSmallImageIcon("actions", "document-open-remote").getImage());
		setLocationRelativeTo(evaClient.getMainFrame());
		setVisible(true);
	}



	/**
	 * renders the dialog content
	 */
	private void initComponents() {
		setLayout(new GridBagLayout());

		this.lbText.setText("Ordner auswählen:");

		// The viewport scales with the font size factor; at 1.2 it becomes 540 x 300 pixels.
		this.tbFolders.setPreferredScrollableViewportSize(new Dimension((int)(450 * evaClient.getFontSizeFactor()), (int)(250 * evaClient.getFontSizeFactor())));

		// Margins are truncated to int after scaling; a factor of 1.5 gives 12 and 33.
		final int margin = (int)(8 * evaClient.getFontSizeFactor());
		final int largeMargin = (int)(22 * evaClient.getFontSizeFactor());

		add(lbText, Misc.createGBC(0, 0, 2, new Insets(margin, margin, margin, margin)));
		add(scrFolders, Misc.createGBC(0, 1, -1, new Insets(0, margin, largeMargin, margin)));
		GridBagConstraints gbc = Misc.createGBC(1, 1, 1, new Insets(0, 0, largeMargin, margin));
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;
		add(btAdd, gbc);
		add(new JSeparator(), Misc.createGBC(0, 2, -2, new Insets(0, margin, margin, margin)));

		this.plButtons.setLayout(new BoxLayout(plButtons, BoxLayout.X_AXIS));
		this.plButtons.add(Box.createHorizontalGlue());  // this is how you right align components in a BoxLayout
		this.plButtons.add(btOk);
		this.plButtons.add(Box.createHorizontalStrut(margin));
		this.plButtons.add(btCancel);
		add(plButtons, Misc.createGBC(0, 3, -2, new Insets(0, margin, margin, margin)));


		// post-construction

		pack();
		Misc.setMoveDefaultButton(this, null, new JComponent[] {btAdd, btOk, btCancel});
		Misc.addArrowKeyListener(new JComponent[] {tbFolders, btAdd, btOk, btCancel});
		Misc.unifyComponentSize(new JComponent[] {this.btOk, this.btCancel});

		// Row height is the table default times 1.5 times the font factor, leaving room for the
		// padded HTML labels.
		this.tbFolders.setRowHeight((int)(tbFolders.getRowHeight() * 1.5 * evaClient.getFontSizeFactor()));
		// A new JLabel is built for every cell; any value that is not a Folder shows a red ERROR
		// marker.
		this.tbFolders.setDefaultRenderer(Object.class, (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) -> {
			if (!(value instanceof Folder folder)) {
				return new JLabel("<html>&nbsp;<b style='color:red'>ERROR</b>&nbsp;</html>");
			}
			else {
				JLabel label = new JLabel();
				switch (column) {
					case 0:
						label.setText(de.dalredor.EVAClient.module.epa2.util.Misc.hasContent(folder.getTitle())
									  ? " " + folder.getTitle() + " "
									  : "<html>&nbsp;<i style='color:gray'>unbekannt</i>&nbsp;</html>");
						break;
					case 1:
						if (de.dalredor.EVAClient.module.epa2.util.Misc.hasContent(folder.getDescription())) {
							// A description equal to the title is shown blank, while a missing
							// description is flagged as an error.
							label.setText(!folder.getDescription().equals(folder.getTitle())  // don't show descriptions without any REAL description
										  ? " " + folder.getDescription() + " "
										  : "");
						}
						else {
							label.setText("<html>&nbsp;<b style='color:red'>ERROR</b>&nbsp;</html>");  // missing value
						}
						break;
					// Comments are optional, so a folder without comments leaves this cell empty
					// rather than flagged.
					case 2:
						if (de.dalredor.EVAClient.module.epa2.util.Misc.hasContent(folder.getComments())) {
							label.setText(" " + folder.getComments() + " ");
						}
						break;
					default:
						label.setText("<html>&nbsp;<b style='color:red'>ERROR</b>&nbsp;</html>");  // missing column case
						break;
				}
				label.setOpaque(true);

				if (isSelected) {
					label.setForeground(tbFolders.getSelectionForeground());
					label.setBackground(tbFolders.getSelectionBackground());
				}
				else {
					// Unselected rows alternate white and the shared table colour by view row
					// index; selected rows take the table's selection colours.
					label.setBackground((row%2==0) ? Color.WHITE : Constants.colorTableAlternating);
				}

				return label;
			}
		});
		this.tbFolders.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// OK is enabled only while a row is selected, which OkAction relies on when it reads the
		// selected row.
		this.tbFolders.getSelectionModel().addListSelectionListener(e -> btOk.setEnabled(tbFolders.getSelectedRow() != -1));

		// A successfully created folder is taken as the result and closes this dialog; if creation
		// is cancelled, this dialog stays open.
		this.btAdd.addActionListener(e -> {
			Folder folder = addFolder(evaClient, this);
			if (folder != null) {
				selectedFolder = folder;
				dispose();
			}
		});

		// populate table
		epaPanel.getDocumentsOverviewPanel().getFolders().stream()
				.sorted((a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()))
				.forEach(folder -> tbmFolders.addRow(new Object[] {folder, folder, folder}));

		// Starts disabled because no row is selected after populating; the listener enables it
		// once the user picks one.
		btOk.setEnabled(false);
		tbFolders.requestFocusInWindow();
	}



	/**
	 * opens a dialog to add a new ePA folder
	 * @param evaClient
	 * 	client instance for dialogs
	 * @param parent
	 * 	ui element for dialog positioning, may be <code>null</code>
	 * @return
	 * 	<code>null</code> if user cancelled
	 */
	private static Folder addFolder(final EVAClientInterface evaClient, final Component parent) {
		// These strings are both list entries and labels; their order fixes the choice indices, 0
		// for the child record and 1 for childbed.
		final String folderTypeKindrecord = "Kinderuntersuchungsheft";
		final String folderTypeChildbed   = "Schwangerschaft und Geburt";

		Folder folder = new Folder();
		ArrayList<String> options = new ArrayList<String>(Arrays.asList(new String[] { folderTypeKindrecord, folderTypeChildbed }));
		// Any index other than 0 or 1, including the list dialog being cancelled, falls through to
		// the final branch and returns null.
		int choice = EvaListDialog.getInstance(evaClient).showDialog(parent, null,
				"", "", false, false, "Auswählen", 2, 0, options);
		if (choice == 0) {  // kid's record

			String dialog = MultiInputDialog.getInstance(evaClient).showDialog(null, null,
					"Elektronische Patientenakte", "Ordner anlegen: Kinderuntersuchungsheft",
					"Bitte geben Sie das Geburtsdatum im Format TT.MM.JJJJ an.",
					"M='Nachname des Kindes',M='1. Vorname des Kindes',M='Geburtsdatum des Kindes'"
							+ ",R='\\d{2}\\.\\d{2}\\.\\d{4}'");
			// An empty result from the input dialog is taken as cancel.
			if (dialog.isEmpty()) {
				return null;
			}
			else {  // dialog with 3 fields returns all values as one 'CSV' string
				// The three field values come back joined by character 31 in the order of the
				// field spec: last name, first name, birth date, so "A␟B␟01.02.2020" gives the
				// title "A, B 01.02.2020".
				final String[] splitted = dialog.split(String.valueOf((char)31));
				final String firstName = splitted[1];
				final String lastName  = splitted[0];
				final String birthDate = splitted[2];

				folder.setTitle(lastName + ", " + firstName + " " + birthDate);  // required folder attribute
				// Code is built directly here, whereas the childbed branch looks its code up
				// through Mapping2.
				folder.getCodeList().add(new Code("1.2.276.0.76.5.512", "childsrecord", "Kinderuntersuchungsheft"));  // required folder attribute
			}
		}
		else if (choice == 1) {  // child bed

			String dialog = MultiInputDialog.getInstance(evaClient).showDialog(parent, null,
					"Elektronische Patientenakte", "Ordner anlegen: " + folderTypeChildbed,
					"Bitte geben Sie den (ggf. prognostizierten) Entbindungstermin im Format TT.MM.JJJJ an",
					"M='Entbindungstermin',R='\\d{2}\\.\\d{2}\\.\\d{4}'");
			if (dialog.isEmpty()) {
				return null;
			}
			else {
				// The single field is a date checked against the TT.MM.JJJJ pattern and is
				// appended to the title unchanged.
				folder.setTitle("Errechneter EBT: " + dialog);  // required folder attribute
				folder.getCodeList().add(Mapping2.getCode(Mapping2.EPADocumentProperty.FOLDER_CODE_LIST, "1.2.276.0.76.5.512", "mothersrecord"));  // required folder attribute
			}
		}
		else {  // user cancelled
			return null;
		}

		return folder;
	}



	/**
	 * returns the user selection
	 * @return
	 * 	<code>null</code> if user cancelled
	 */
	public Folder getSelectedFolder() {
		// Stays null unless OkAction or the add button stored a folder before the dialog closed.
		return selectedFolder;
	}
	private Folder selectedFolder;



	/**
	 * click on "OK"
	 */
	private class OkAction extends AbstractActions.AbstractOkAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The view row is converted to a model index so the right Folder is fetched even if
			// the view order differs; column 0 holds the Folder like every other cell.
			selectedFolder = (Folder)tbmFolders.getValueAt(tbFolders.convertRowIndexToModel(tbFolders.getSelectedRow()), 0);
			dispose();
		}
	}



	/**
	 * click on "Cancel"
	 */
	private class CancelAction extends AbstractActions.AbstractCancelAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Closes without touching selectedFolder, so the caller gets null.
			dispose();
		}
	}

}
