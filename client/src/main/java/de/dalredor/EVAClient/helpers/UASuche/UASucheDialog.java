/*
 * Searches the server global ^UA for referring doctors and lets the user pick one in a modal
 * dialog. searchUA builds an M command whose IF arguments filter each entry, runs it through the
 * EVAConnector and parses the comma-separated numbers it writes. enableDialog feeds each found
 * number back to the server to load its entry into a UASucheTableModel. The chosen number is kept
 * in the result field, which is reset at the start of each call and returned after the modal
 * dialog closes.
 */
package de.dalredor.EVAClient.helpers.UASuche;

import com.jidesoft.dialog.BannerPanel;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Suche und Auswahl eines überweisenden Arztes (^UA) nach Namensanfang und Ort. Die Schalter
 * beschränken die Liste auf Einträge mit Telefonnummer, Faxnummer, E-Mail-Adresse, IT-Vernetzung
 * in der HzV bzw. KIM-Adresse.
 */
public class UASucheDialog {

	/**
	 * Upper bound on hits per search; the server loop stops once its counter K reaches it.
	 */
	private static final int MAX_TREFFER = 200;

	private final EVAClientInterface evaClient;
	/**
	 * Written only by the selection action and read after the modal dialog closes; it is shared by
	 * all calls on the same instance.
	 */
	private Long result;

	public UASucheDialog(EVAClientInterface evaClient) {
		this.evaClient = evaClient;
	}

	/**
	 * Die Nummern der Ärzte, deren Name mit <code>nachname</code> beginnt und deren "PLZ Ort"
	 * <code>ort</code> enthält (ohne Beachtung der Groß-/Kleinschreibung), höchstens 200.
	 */
	public static List<Long> searchUA(EVAConnector connector, String uci, String nachname, String ort, boolean nurTelefon, boolean nurFax,
			boolean nurEMail, boolean nurHzV, boolean nurKIM) throws RemoteException, MumpsExecuteException {
		// je Bedingung ein Argument des IF
		StringBuilder bedingung = new StringBuilder("$E($ZCONVERT($P(R,\"$&\"),\"U\"),1,$L(N))=N,$ZCONVERT($P(R,\"$&\",6),\"U\")[O");
		// The base condition requires that the upper-cased first "$&" piece of the record start
		// with N and that the sixth piece contain O. Each flag adds one more comma-separated IF
		// argument, and all of them must hold; for example, nurFax requires a non-empty eighth
		// piece.
		if (nurTelefon) {
			bedingung.append(",$P(R,\"$&\",7)'=\"\"");
		}
		if (nurFax) {
			bedingung.append(",$P(R,\"$&\",8)'=\"\"");
		}
		if (nurEMail) {
			bedingung.append(",$G(^UA(I,\"M1\"))'=\"\"");
		}
		// The HZV node is tested for truth, not for being non-empty, so a missing node or a stored
		// 0 excludes the entry.
		if (nurHzV) {
			bedingung.append(",$G(^UA(I,\"HZV\"))");
		}
		if (nurKIM) {
			bedingung.append(",$G(^UA(I,\"M3\"))'=\"\"");
		}
		// Name and place are trimmed, quote-escaped and upper-cased on the server, so matching
		// ignores case. The loop walks ^UA subscripts in order and stops at the end, at the first
		// subscript that is not a canonical number (+I'=I), or after MAX_TREFFER hits. Each hit
		// writes its number followed by a comma.
		String out = connector.executeCommand(uci, "N I,R,N,O,K S N=$ZCONVERT(\"" + MumpsHelper.escapeQuotationMarks(nachname.trim())
				+ "\",\"U\"),O=$ZCONVERT(\"" + MumpsHelper.escapeQuotationMarks(ort.trim()) + "\",\"U\"),I=0,K=0"
				+ " F  S I=$O(^UA(I)) Q:(I=\"\")!(+I'=I)!(K'<" + MAX_TREFFER + ")  S R=$G(^UA(I)) I " + bedingung + " W I,\",\" S K=K+1");
		List<Long> ids = new ArrayList<>();
		// Java's split drops the trailing empty piece, so "5,7," gives 5 and 7; empty output gives
		// one empty string, which the blank check skips.
		for (String id : out.split(",")) {
			if (!id.isBlank()) {
				ids.add(Long.valueOf(id.trim()));
			}
		}
		return ids;
	}

	public Long enableDialog(Component parent, String uci, String nachname, String ort, boolean nurTelefon, boolean nurFax, boolean nurEMail,
			boolean nurHzV, boolean nurKIM, long uaId) {
		// Boxes the primitive number so the main overload can compare it with the found numbers.
		return enableDialog(parent, uci, nachname, ort, nurTelefon, nurFax, nurEMail, nurHzV, nurKIM, Long.valueOf(uaId));
	}

	/**
	 * @param uaId der bisher gewählte Arzt (wird vorausgewählt) oder null
	 * @return die Nummer des gewählten Arztes oder null bei Abbruch
	 */
	public Long enableDialog(Component parent, String uci, String nachname, String ort, boolean nurTelefon, boolean nurFax, boolean nurEMail,
			boolean nurHzV, boolean nurKIM, Long uaId) {
		// Reset so that a cancelled dialog returns null rather than the choice from a previous
		// call.
		result = null;
		JDialog dialog = new JDialog(evaClient.getMainFrame(), "Suche überweisender Arzt", true);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		if (evaClient.getIconImages() != null) {
			dialog.setIconImages(evaClient.getIconImages());
		}
		UASucheTableModel tableModel = new UASucheTableModel(evaClient.getLogger());
		JTable table = new JTable(tableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JTextField nameField = new JTextField(nachname == null ? "" : nachname, 15);
		JTextField ortField = new JTextField(ort == null ? "" : ort, 15);
		JLabel statusLabel = new JLabel(" ");
		// Runs synchronously; each search clears the table and then loads every found entry with a
		// separate server call.
		Runnable suche = () -> {
			tableModel.clear();
			try {
				for (Long id : searchUA(evaClient.getEVAConnector(), uci, nameField.getText(), ortField.getText(), nurTelefon, nurFax, nurEMail, nurHzV, nurKIM)) {
					tableModel.addUA(evaClient.getEVAConnector().getEVAUeberweisenderArzt(uci, id));
					// A match with the previously chosen number selects its row. A null uaId never
					// matches, and if nothing matches, the first row is selected after the loop.
					if (id.equals(uaId)) {
						table.setRowSelectionInterval(tableModel.getRowCount() - 1, tableModel.getRowCount() - 1);
					}
				}
				statusLabel.setText(tableModel.getRowCount() == 0 ? "Kein Eintrag gefunden" : tableModel.getRowCount() + " Einträge");
				if (table.getSelectedRow() < 0 && tableModel.getRowCount() > 0) {
					table.setRowSelectionInterval(0, 0);
				}
			} catch (RemoteException | MumpsExecuteException ex) {
				// A failure partway through leaves the rows added so far in the table.
				evaClient.getLogger().log(Level.WARNING, "Fehler bei der Suche überweisender Ärzte", ex);
				statusLabel.setText("Fehler bei der Suche: " + ex.getMessage());
			}
		};
		Runnable auswahl = () -> {
			// With no row selected, OK and double-click do nothing and the dialog stays open.
			if (table.getSelectedRow() >= 0) {
				// The selected view row is converted to a model index before the entry is read, so
				// a row sorter, if one were set, would not pick the wrong doctor.
				result = tableModel.getUAAt(table.convertRowIndexToModel(table.getSelectedRow())).getID();
				dialog.dispose();
			}
		};
		nameField.addActionListener(e -> suche.run());
		ortField.addActionListener(e -> suche.run());
		JButton suchButton = new JButton("Suchen", Icons.getSmallImageIcon("actions", "edit-find"));
		suchButton.setMnemonic(KeyEvent.VK_S);
		suchButton.addActionListener(e -> suche.run());
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					auswahl.run();
				}
			}
		});
		JPanel suchPanel = new JPanel(new MigLayout("", "[][grow,fill][][grow,fill][]"));
		suchPanel.add(new JLabel("Name"));
		suchPanel.add(nameField);
		suchPanel.add(new JLabel("Ort"));
		suchPanel.add(ortField);
		suchPanel.add(suchButton);
		JButton okButton = new JButton("OK", Icons.getSmallImageIcon("actions", "dialog-ok"));
		okButton.setMnemonic(KeyEvent.VK_O);
		okButton.addActionListener(e -> auswahl.run());
		JButton cancelButton = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
		cancelButton.setMnemonic(KeyEvent.VK_A);
		cancelButton.addActionListener(e -> dialog.dispose());
		// Escape, Cancel and the window close button all dispose without setting result, so null
		// is returned.
		dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		southPanel.add(statusLabel, BorderLayout.WEST);
		southPanel.add(buttonPanel, BorderLayout.EAST);
		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(suchPanel, BorderLayout.NORTH);
		centerPanel.add(new JScrollPane(table), BorderLayout.CENTER);
		dialog.getContentPane().add(new BannerPanel("Überweisender Arzt", "Name und Ort: Anfang bzw. Teil genügt"), BorderLayout.NORTH);
		dialog.getContentPane().add(centerPanel, BorderLayout.CENTER);
		dialog.getContentPane().add(southPanel, BorderLayout.SOUTH);
		dialog.setSize(Icons.getScaledSizeInt(900), Icons.getScaledSizeInt(450));
		dialog.setLocationRelativeTo(parent);
		// The first search runs before the dialog is shown, using the prefilled name and place.
		suche.run();
		// The dialog is modal, so this call blocks until it is disposed; only then is result read.
		dialog.setVisible(true);
		return result;
	}
}
