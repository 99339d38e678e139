/*
 * Builds a Swing panel for MESS messages: a received list with a reader, a sent list, and a
 * compose area with a recipient list and templates. The owning Mess pushes fresh data in through
 * reloadMessages and reloadSentMessages. Selecting an unread received message archives it through
 * the connector and then refreshes the client's message status. The recipient text field and the
 * recipient JList are kept in step in both directions, guarded by alreadyUpdating, with
 * angezeigteArbeitsplaetze mapping list rows to Arbeitsplatz numbers. Sending and template loading
 * run on SwingWorker threads, while the bulk actions change MUMPS globals in the own UCI and in
 * each UCI listed in ^PRM("MESS","UCI").
 */
package de.dalredor.EVAClient.module.mess;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.configuration.ByReference;
import de.dalredor.EVAClient.configuration.ConfigurableObjectException;
import de.dalredor.EVAClient.configuration.SingletonConfigurableObject;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * GUI für MESS-Prozesse
 * 
 */
public class MessDialog extends JPanel implements
		ListSelectionListener, TableModelListener {

	private JTextField txtFldAn;
	private JXTable tblNachrichtenListe;
	private JTextArea txtAreaNachrichtLesen;
	private JTextArea txtAreaNachrichtSchreiben;
	private MessTableModel messagesTableModel;
	private SentMessTableModel sentMessagesTableModel;

	private transient EVAClientInterface evaClient;
	private transient EVAConnector evaConnector;
	/**
	 * Shared re-entry guard for updateEmpfaengerTextfield and updateEmpfaengerListe. Each of them
	 * changes the other widget, whose listener would otherwise call back into the first without
	 * end.
	 */
	private boolean alreadyUpdating = false;
	private final JList empfaengerList;
	/**
	 * Arbeitsplatz number to name, read from the server for this UCI in the constructor. Both
	 * table models, getRecipients and the recipient list are built from it.
	 */
	private TreeMap<Integer, String> alleArbeitsplaetze = new TreeMap<Integer, String>();
	/**
	 * Numbers shown in the recipient list, in list order: row i of empfaengerList is
	 * angezeigteArbeitsplaetze.get(i). Rebuilt by fillEmpfaengerListe, and relied on by both
	 * recipient sync methods.
	 */
	private ArrayList<Integer> angezeigteArbeitsplaetze = new ArrayList<Integer>(0);
	private transient Logger logger;
	private JSplitPane spltPaneOuter;
	private JSplitPane spltPaneWest;
	private JSplitPane spltPaneEast;
	private transient SingletonConfigurableObject configuration;
	/**
	 * Value holders bound to the "MESS" configuration. readConfig fills them in init, and
	 * writeConfig persists whatever they hold.
	 */
	private transient ByReference<Boolean> showSerialTerminals = new ByReference<Boolean>(false);
	private transient ByReference<Boolean> showEIOInList = new ByReference<Boolean>(true);
	private JCheckBox chckbxSerielleTerminalsAnzeigen;
	/**
	 * Horolog-bearing message remembered across reloads so the same row can be selected again.
	 * Once set it is never cleared.
	 */
	private transient Message selectedMessage = null;
	private transient Message selectedSentMessage = null;
	private transient Mess mess;
	private JXTable tblGesendeteNachrichtenListe;
	private final JButton btnEditVorlagen;
	private JComboBox cmbBoxVorlagen;
	private final VorlagenComboModel vorlagenModel;
	/**
	 * Re-entry guard for validateMessage, whose own setText fires the document's remove and insert
	 * again.
	 */
	private boolean validating = false;
	private final JLabel lblNachrichtSchreiben;
	private EmpfaengerListModel empfaengerListModel = null;

	/**
	 * Der Modell der ComboBox mit Vorlagen
	 *
	 */
	private static class VorlagenComboModel extends DefaultComboBoxModel {

		/**
		 * Die Liste aller Vorlagen
		 */
		private ArrayList<MessVorlage> vorlagen = new ArrayList<MessVorlage>();
		
		/**
		 * Reports one more entry than there are templates, because index 0 is an empty placeholder
		 * row.
		 */
		@Override
		public int getSize() {
			return vorlagen.size() + 1;
		}
		
		/**
		 * Index 0, or any negative index, yields null, so a selection of the placeholder is
		 * ignored by the combo box listener. Index n maps to template n-1.
		 */
		@Override
		public Object getElementAt(int index) {
			if (index > 0) {
				return vorlagen.get(index - 1);
			}
			return null;
		}
		
		/**
		 * Setze die Liste der Vorlagen
		 */
		public void setVorlagen(ArrayList<MessVorlage> vorlagen) {
			// Replaces the list reference and tells listeners that the whole range changed, so the
			// combo box redraws its entries.
			this.vorlagen = vorlagen;
			fireContentsChanged(this, 0, this.vorlagen.size() + 1);
		}
	}
	
	/**
	 * UCI of this client, fetched once in the constructor. It is used for every server call that
	 * has no explicit UCI.
	 */
	private final String uci;
	
	/**
	 * Die maximale Breite der ersten Spalte
	 */
	private int col0Width = getFontMetrics(getFont()).stringWidth("@KIM-1ClickAbrechnung@");
	
	/**
	 * Die maximale Breite der Spalte mit Datum und Uhrzeit
	 */
	private int col1Width = getFontMetrics(getFont()).stringWidth("@00.00.00,@00:00@");

	/**
	 * Create the panel.
	 * 
	 * @param mess
	 *            Die MESS, von der dieser Dialog aufgerufen wurde
	 * @param evaClient
	 *            Der EVA-Client
	 * @param evaConnector
	 *            Der EVA-Connector
	 * @param logger
	 *            Der Logger, in den Logmeldungen geschrieben werden
	 * @throws RemoteException
	 *             Falls es Fehler bei Verbindung zum Server gibt
	 * @throws MumpsExecuteException
	 *             Falls es Fehler beim Ausführen eines Kommandos gibt
	 */
	public MessDialog(Mess mess, EVAClientInterface evaClient,
			EVAConnector evaConnector, Logger logger) throws RemoteException,
			MumpsExecuteException {
		
		// The collaborators must be stored first, because the server calls and listeners set up
		// below use them.
		this.evaClient = evaClient;
		this.evaConnector = evaConnector;
		this.logger = logger;
		this.mess = mess;

		try {
			// Registers both display settings with their defaults. A ConfigurableObjectException
			// here is swallowed, and the holders keep their initial values.
			configuration = new SingletonConfigurableObject("MESS");
			configuration.addSetting("ShowSerialTerminals",
					"Show serial terminals in list", showSerialTerminals,
					Boolean.valueOf(false));
			configuration.addSetting("ShowEIO",
					"Show EIO in list", showEIOInList,
					Boolean.valueOf(true));
		} catch (ConfigurableObjectException e) {
		}

		this.uci = this.evaClient.getUCI();
		// The server lookup can throw RemoteException or MumpsExecuteException, which leaves the
		// constructor and aborts building the panel.
		alleArbeitsplaetze = this.evaConnector.getArbeitsplaetze(uci);
		
		// Each time the panel is shown, all three split panes are reset to half and the received
		// table is switched to last-column auto resize. init sets the table to AUTO_RESIZE_OFF, so
		// it stays that way only until the first show.
		addComponentListener(new ComponentListener() {
			public void componentShown(ComponentEvent e) {
				spltPaneOuter.setDividerLocation(.5);
				spltPaneWest.setDividerLocation(.5);
				spltPaneEast.setDividerLocation(.5);
				tblNachrichtenListe.setAutoResizeMode(JXTable.AUTO_RESIZE_LAST_COLUMN);
				tblNachrichtenListe.requestFocusInWindow();
			}

			public void componentResized(ComponentEvent e) {
			}

			public void componentMoved(ComponentEvent e) {
			}

			public void componentHidden(ComponentEvent e) {
			}
		});

		setLayout(new BorderLayout(0, 0));

		spltPaneOuter = new JSplitPane();
		spltPaneOuter.setResizeWeight(0.5);
		spltPaneOuter.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		add(spltPaneOuter);

		spltPaneWest = new JSplitPane();
		spltPaneWest.setResizeWeight(0.5);
		spltPaneWest.setOrientation(JSplitPane.VERTICAL_SPLIT);

		spltPaneEast = new JSplitPane();
		spltPaneEast.setResizeWeight(0.5);
		spltPaneEast.setOrientation(JSplitPane.VERTICAL_SPLIT);

		spltPaneOuter.setLeftComponent(spltPaneWest);
		spltPaneOuter.setRightComponent(spltPaneEast);

		JPanel pnlNachrichtenListe = new JPanel();
		pnlNachrichtenListe.setBorder(new TitledBorder(null,
				"Empfangene Nachrichten", TitledBorder.LEADING,
				TitledBorder.TOP, null, null));
		spltPaneWest.setTopComponent(pnlNachrichtenListe);
		pnlNachrichtenListe.setLayout(new BorderLayout(0, 0));

		// Both the panel (tableChanged) and the JXTable listen to the model. The panel repacks
		// columns after every model change.
		messagesTableModel = new MessTableModel(alleArbeitsplaetze);
		messagesTableModel.addTableModelListener(this);
		tblNachrichtenListe = new JXTable(messagesTableModel);
		tblNachrichtenListe.setHighlighters(HighlighterFactory
				.createAlternateStriping());
		messagesTableModel.addTableModelListener(tblNachrichtenListe);

		JScrollPane sclPanenachrichtenListe = new JScrollPane();
		sclPanenachrichtenListe.setViewportView(tblNachrichtenListe);
		pnlNachrichtenListe.add(sclPanenachrichtenListe, BorderLayout.CENTER);

		tblNachrichtenListe.getSelectionModel().addListSelectionListener(this);
		// Sorting is off for the received table, so view rows equal model rows, and the code below
		// indexes getMessages() directly with view row numbers.
		tblNachrichtenListe.setSortable(false);

		JPanel pnlNachrichtLesen = new JPanel();
		pnlNachrichtLesen.setBorder(new TitledBorder(null,
				"Nachricht lesen", TitledBorder.LEADING, TitledBorder.TOP,
				null, null));
		spltPaneWest.setBottomComponent(pnlNachrichtLesen);
		pnlNachrichtLesen.setLayout(new BorderLayout());

		JPanel pnlNachrichtLesenContent = new JPanel();
		pnlNachrichtLesen.add(pnlNachrichtLesenContent, BorderLayout.CENTER);
		pnlNachrichtLesenContent.setLayout(new BorderLayout());

		JLabel lblNachricht = new JLabel("Nachricht:");
		pnlNachrichtLesenContent.add(lblNachricht, BorderLayout.PAGE_START);

		txtAreaNachrichtLesen = new JTextArea();
		txtAreaNachrichtLesen.setMinimumSize(new Dimension(100, 100));
		lblNachricht.setLabelFor(txtAreaNachrichtLesen);
		pnlNachrichtLesenContent.add(txtAreaNachrichtLesen, BorderLayout.CENTER);

		txtAreaNachrichtLesen.setEditable(false);
		txtAreaNachrichtLesen.setLineWrap(true);
		txtAreaNachrichtLesen.setWrapStyleWord(true);

		JPanel pnlNachrichtLesenButtons = new JPanel();
		pnlNachrichtLesen.add(pnlNachrichtLesenButtons, BorderLayout.SOUTH);

		JButton btnAntworten = new JButton("Antworten",
				Icons.getImageIcon("16", "actions", "mail-replied"));
		btnAntworten.setMnemonic(KeyEvent.VK_A);
		btnAntworten.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Needs exactly one selected row that lies inside the message list. The sender is
				// then put into the recipient field, and its document listener selects that sender
				// in the recipient list.
				if (tblNachrichtenListe.getSelectedRowCount() == 1
						&& messagesTableModel.getMessages().size() >= tblNachrichtenListe.getSelectedRow() + 1) {
					Message message = messagesTableModel.getMessages().get(tblNachrichtenListe.getSelectedRow());
					txtFldAn.setText(message.getAbsender());
					txtAreaNachrichtSchreiben
							.requestFocusInWindow();
				} else {
					JOptionPane.showMessageDialog(MessDialog.this,
							"Sie müssen eine Nachricht auswählen um zu antworten!",
							"Zuerst Nachricht auswählen",
							JOptionPane.WARNING_MESSAGE);
				}
			}
		});

		JButton btnWeiterleiten = new JButton("Weiterleiten",
				Icons.getImageIcon("16", "actions", "mail-forwarded"));
		btnWeiterleiten.setMnemonic(KeyEvent.VK_W);
		btnWeiterleiten.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Builds the forwarded text as two blank lines and a header, then the read message
				// with every line indented by three spaces. With "a\nb" this gives
				// "\n\nWeitergeleitete Nachricht:\n   a\n   b".
				String msgTxt = "\n\nWeitergeleitete Nachricht:\n   "
						+ txtAreaNachrichtLesen.getText().replace("\n", "\n   ");
				// Cuts the result to its first 254 characters. setText then passes through the
				// compose document, which also applies the 1000-length check, and the caret is
				// moved to the start so a reply can be typed above.
				txtAreaNachrichtSchreiben.setText(msgTxt.substring(0, Math
						.min(254, msgTxt.length())));
				txtAreaNachrichtSchreiben.requestFocus();
				txtAreaNachrichtSchreiben.setCaretPosition(0);
			}
		});
		pnlNachrichtLesenButtons.add(btnWeiterleiten);
		pnlNachrichtLesenButtons.add(btnAntworten);

		JButton btnLoeschen = new JButton("Löschen",
				Icons.getImageIcon("16", "actions", "trash-empty"));
		btnLoeschen.setMnemonic(KeyEvent.VK_L);
		pnlNachrichtLesenButtons.add(btnLoeschen);
		btnLoeschen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int selectedRow = tblNachrichtenListe.getSelectedRow();
				// The server delete runs first. Only if it raises no exception is the row removed
				// locally and the table refreshed, so a failed delete leaves the row visible and
				// is only logged.
				if (selectedRow >= 0 && selectedRow < messagesTableModel.getMessages().size()) {
					try {
						messagesTableModel.getMessages().get(selectedRow).delete(
								MessDialog.this.evaConnector);
						messagesTableModel.getMessages().remove(selectedRow);
						messagesTableModel.fireTableDataChanged();
					} catch (RemoteException | MumpsExecuteException e1) {
						logger.log(Level.SEVERE,
							"Fehler beim Löschen der Nachricht "
								+ selectedRow);
					}
				} else {
					JOptionPane.showMessageDialog(MessDialog.this,
							"Sie müssen eine Nachricht auswählen um sie zu löschen!",
							"Zuerst Nachricht auswählen",
							JOptionPane.WARNING_MESSAGE);
				}
			}
		});

		JPanel pnlNachrichtSchreibenContent = new JPanel(new MigLayout("",
				"[][grow][]", "[][grow][]"));
		pnlNachrichtSchreibenContent.setBorder(new TitledBorder(null,
				"Nachricht schreiben", TitledBorder.LEADING, TitledBorder.TOP,
				null, null));
		spltPaneEast.setBottomComponent(pnlNachrichtSchreibenContent);

		JLabel lblAn = new JLabel("Empfänger:");
		lblAn.setDisplayedMnemonic(KeyEvent.VK_P);
		pnlNachrichtSchreibenContent.add(lblAn, "cell 0 0,alignx right");

		txtFldAn = new JTextField();
		lblAn.setLabelFor(txtFldAn);
		pnlNachrichtSchreibenContent.add(txtFldAn, "cell 1 0,growx");
		// Every edit of the recipient field, typed or set in code, reselects the matching entries
		// in the recipient list.
		txtFldAn.getDocument().addDocumentListener(new DocumentListener() {

			public void removeUpdate(DocumentEvent e) {
				updateEmpfaengerListe();
			}

			public void insertUpdate(DocumentEvent e) {
				updateEmpfaengerListe();
			}

			public void changedUpdate(DocumentEvent e) {
				updateEmpfaengerListe();
			}
		});

		JButton btnAlle = new JButton("Alle", Icons.getImageIcon("16",
				"actions", "user-group-new"));
		btnAlle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// "*" is written as the recipient string. What it resolves to is left to
				// Message.getRecipients.
				txtFldAn.setText("*");
			}
		});
		pnlNachrichtSchreibenContent.add(btnAlle, "cell 2 0,alignx right");

		lblNachrichtSchreiben = new JLabel("Nachricht:");
		lblNachrichtSchreiben.setDisplayedMnemonic(KeyEvent.VK_T);
		pnlNachrichtSchreibenContent.add(lblNachrichtSchreiben,
				"cell 0 1,alignx right,aligny top");

		JScrollPane scrollPane_1 = new JScrollPane();
		pnlNachrichtSchreibenContent.add(scrollPane_1, "cell 1 1 2 1,grow");

		txtAreaNachrichtSchreiben = new JTextArea();
		txtAreaNachrichtSchreiben.setMinimumSize(new Dimension(100, 100));
		lblNachrichtSchreiben.setLabelFor(txtAreaNachrichtSchreiben);
		txtAreaNachrichtSchreiben.setLineWrap(true);
		txtAreaNachrichtSchreiben.setWrapStyleWord(true);
		// Compose document that re-validates after every insert or remove, once the text already
		// holds the change, so pasted or template text over the length limit is shortened at once.
		txtAreaNachrichtSchreiben.setDocument(new PlainDocument() {
			private static final long serialVersionUID = 3788002871680504004L;

			@Override
			public void insertString(int offs, String text, AttributeSet attributes)
					throws BadLocationException {

				super.insertString(offs, text, attributes);
				validateMessage();
			}

			@Override
			protected void insertUpdate(DefaultDocumentEvent chng,
					AttributeSet attr) {

				super.insertUpdate(chng, attr);
			}

			@Override
			protected void removeUpdate(DefaultDocumentEvent chng) {

				super.removeUpdate(chng);
			}

			@Override
			public void remove(int offs, int len) throws BadLocationException {

				super.remove(offs, len);
				validateMessage();
			}
		});
		scrollPane_1.setViewportView(txtAreaNachrichtSchreiben);

		JLabel lblVorlage = new JLabel("Vorlage:");
		pnlNachrichtSchreibenContent.add(lblVorlage, "cell 0 2,alignx trailing");

		vorlagenModel = new VorlagenComboModel();
		cmbBoxVorlagen = new JComboBox();
		pnlNachrichtSchreibenContent.add(cmbBoxVorlagen, "flowx,split 2,cell 1 2 2 1,growx");
		cmbBoxVorlagen.setModel(vorlagenModel);
		// Applying a template sets the recipient only when the template has one, and always
		// replaces the message text.
		cmbBoxVorlagen.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				Object o = cmbBoxVorlagen.getSelectedItem();
				if (o != null) {
					MessVorlage vorlage = (MessVorlage)o;
					if (vorlage.getEmpfaenger() != null) {
						txtFldAn.setText(vorlage.getEmpfaenger());
					}
					txtAreaNachrichtSchreiben.setText(vorlage.getNachricht());
					validateMessage();
					// Resetting to the null placeholder lets the same template be picked again.
					// The listener call this triggers sees null and does nothing.
					cmbBoxVorlagen.setSelectedIndex(0);
				}
			}
		});

		btnEditVorlagen = new JButton(
				Icons.getImageIcon("16", "actions", "document-properties"));
		btnEditVorlagen.setToolTipText("Vorlagen hinzufügen/bearbeiten/entfernen");
		btnEditVorlagen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// The dialog gets the current recipient and text as starting values.
					// reloadVorlagen runs after setVisible returns, so the combo box reflects what
					// was changed in the dialog.
					MessVorlagenDialog dialog = new MessVorlagenDialog(
						MessDialog.this, evaConnector, evaClient,
						txtFldAn.getText(), txtAreaNachrichtSchreiben.getText());
					dialog.setVisible(true);
					reloadVorlagen();
				} catch (RemoteException | MumpsExecuteException e1) {
					evaClient.getLogger().log(Level.SEVERE,
						"Fehler beim Editieren der Nachrichten-Vorlagen", e1);
					JOptionPane.showMessageDialog(MessDialog.this,
						"Es ist ein Fehler beim Editieren der Nachrichten-Vorlagen aufgetreten, "
							+ "Details finden Sie im Logbuch", "Fehler aufgetreten!",
						JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		pnlNachrichtSchreibenContent.add(btnEditVorlagen, "cell 1 2 2 1");

		JPanel eastPanel = new JPanel(new BorderLayout());
		pnlNachrichtSchreibenContent.add(eastPanel, "EAST");

		chckbxSerielleTerminalsAnzeigen = new JCheckBox("Alles Anzeigen");
		chckbxSerielleTerminalsAnzeigen.setMnemonic(KeyEvent.VK_S);
		chckbxSerielleTerminalsAnzeigen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Rebuilds the recipient list with or without entries below 300, keeping the typed
				// recipients, then stores the choice in the configuration. A write failure is only
				// logged.
				fillEmpfaengerListe(chckbxSerielleTerminalsAnzeigen.isSelected());
				MessDialog.this.showSerialTerminals.value = chckbxSerielleTerminalsAnzeigen.isSelected();
				try {
					MessDialog.this.configuration.writeConfig();
				} catch (ConfigurableObjectException e1) {
					MessDialog.this.logger.log(Level.SEVERE,
							"Fehler beim Speichern der MESS-Konfiguration", e1);
				}
			}
		});
		eastPanel.add(chckbxSerielleTerminalsAnzeigen, BorderLayout.SOUTH);
		empfaengerList = new JList();
		JScrollPane empfaengerListeScrollPane = new JScrollPane();
		empfaengerListeScrollPane.setViewportView(empfaengerList);
		empfaengerListeScrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		empfaengerListeScrollPane
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		eastPanel.add(empfaengerListeScrollPane, BorderLayout.CENTER);
		empfaengerList.setToolTipText("Klicken Sie mit gedrückter STRG-Taste um weitere Arbeitsplätze hinzuzufügen oder mit der SHIFT-Taste um ganze Bereiche auszuwählen");
		// A selection change in the list rewrites the recipient field as a compressed string (see
		// updateEmpfaengerTextfield).
		empfaengerList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				updateEmpfaengerTextfield();
			}
		});

		JPanel pnlNachrichtSchreibenButtons = new JPanel();
		pnlNachrichtSchreibenContent.add(pnlNachrichtSchreibenButtons,
				"SOUTH");

		JButton btnSenden = new JButton("Senden",
				Icons.getImageIcon("16", "actions", "mail-send"));
		btnSenden.setMnemonic(KeyEvent.VK_N);
		pnlNachrichtSchreibenButtons.add(btnSenden);
		btnSenden.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String recipientsString = txtFldAn.getText();
				// Tabs become three spaces before sending. The fields are cleared only when
				// sendMessage reports that a send was started.
				String msg = txtAreaNachrichtSchreiben.getText().replace("\t",
						"   ");
				if (sendMessage(recipientsString, msg)) {
					txtAreaNachrichtSchreiben.setText("");
					txtFldAn.setText("");
				}
			}
		});

		JButton btnVerwerfen = new JButton("Verwerfen",
				Icons.getImageIcon("16", "actions", "mail-mark-junk"));
		btnVerwerfen.setMnemonic(KeyEvent.VK_V);
		btnVerwerfen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				txtAreaNachrichtSchreiben.setText("");
				txtFldAn.setText("");
			}
		});
		pnlNachrichtSchreibenButtons.add(btnVerwerfen);

		JPanel pnlGesendeteNachrichtenListe = new JPanel(new BorderLayout());
		pnlGesendeteNachrichtenListe.setBorder(new TitledBorder(null,
				"Gesendete Nachrichten", TitledBorder.LEFT,
				TitledBorder.TOP, null, new Color(59, 59, 59)));
		spltPaneEast.setLeftComponent(pnlGesendeteNachrichtenListe);

		JScrollPane scrollPane = new JScrollPane();
		pnlGesendeteNachrichtenListe.add(scrollPane, BorderLayout.CENTER);

		sentMessagesTableModel = new SentMessTableModel(alleArbeitsplaetze);
		sentMessagesTableModel.addTableModelListener(this);
		tblGesendeteNachrichtenListe = new JXTable(sentMessagesTableModel);
		tblGesendeteNachrichtenListe.setHighlighters(HighlighterFactory
				.createAlternateStriping());
		// A double click copies the clicked sent message into the compose fields
		// (resendSentMessage) instead of sending it.
		tblGesendeteNachrichtenListe.addMouseListener(new MouseListener() {
			
			public void mouseReleased(MouseEvent e) {
			}
			
			public void mousePressed(MouseEvent e) {
			}
			
			public void mouseExited(MouseEvent e) {
			}
			
			public void mouseEntered(MouseEvent e) {
			}
			
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					resendSentMessage();
				}
			}
		});
		sentMessagesTableModel.addTableModelListener(tblGesendeteNachrichtenListe);
		scrollPane.setViewportView(tblGesendeteNachrichtenListe);

		JPanel pnlGesendeteNachrichtenButtons = new JPanel();
		pnlGesendeteNachrichtenListe.add(pnlGesendeteNachrichtenButtons,
				BorderLayout.SOUTH);

		JButton btnGesendeteLoeschen = new JButton("Löschen",
				Icons.getImageIcon("16", "actions", "trash-empty"));
		pnlGesendeteNachrichtenButtons.add(btnGesendeteLoeschen);
		btnGesendeteLoeschen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int selectedColumn = tblGesendeteNachrichtenListe
						.getSelectedRow();
				if (selectedColumn >= 0) {
					// Works on a copy of the model's list, so the model is replaced only through
					// reloadData after the server delete succeeds. The selected view row is
					// converted because this table can be sorted.
					ArrayList<Message> messages = new ArrayList<Message>(
							sentMessagesTableModel.getMessages());
					Message myMess = messages.get(tblGesendeteNachrichtenListe
							.convertRowIndexToModel(selectedColumn));
					try {
						myMess.delete(MessDialog.this.evaConnector);
						messages.remove(myMess);
						sentMessagesTableModel.reloadData(messages);
					} catch (RemoteException | MumpsExecuteException e1) {
						logger.log(Level.SEVERE,
								"Fehler beim Löschen der gesendeten Nachricht "
										+ myMess.getHorolog(), e1);
					}
				}
			}
		});

		JButton btnErneutSenden = new JButton("Erneut senden", Icons
				.getImageIcon("16", "actions", "mail-forwarded"));
		
		btnErneutSenden.setMnemonic(KeyEvent.VK_U);
		pnlGesendeteNachrichtenButtons.add(btnErneutSenden);
		btnErneutSenden.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int selectedColumn = tblGesendeteNachrichtenListe
						.getSelectedRow();
				if (selectedColumn >= 0) {
					// Sends the stored text to the stored recipient string right away, bypassing
					// the compose fields. Its return value is ignored.
					Message myMess = sentMessagesTableModel.getMessages().get(
							tblGesendeteNachrichtenListe.convertRowIndexToModel(selectedColumn));
					String msg = myMess.getNachricht();
					String recipientsString = myMess.getEmpfaenger();
					sendMessage(recipientsString, msg);
				}
			}
		});
		
		// init must run last, since it uses the tables, the checkbox and the recipient list
		// created above.
		init();
	}

	/**
	 * Öffne die Nachricht in der Liste der verschickten Nachrichten, um sie zu kopieren
	 */
	private void resendSentMessage() {
		// The view row is converted to a model index because the sent table is sortable. With no
		// selection nothing is copied.
		int selectedColumn = tblGesendeteNachrichtenListe.getSelectedRow();
		if (selectedColumn >= 0) {
			Message myMess = sentMessagesTableModel.getMessages().get(
					tblGesendeteNachrichtenListe.convertRowIndexToModel(selectedColumn));
			txtAreaNachrichtSchreiben.setText(myMess.getNachricht());
			txtFldAn.setText(myMess.getEmpfaenger());
		}
	}
	
	/**
	 * Initialisiere den Dialog
	 */
	private void init() {
		try {
			// Loads the stored settings into the holders, then pushes them to the checkbox and
			// both table models. If reading fails the defaults stay and the widgets are left as
			// built.
			configuration.readConfig();
			chckbxSerielleTerminalsAnzeigen.setSelected(showSerialTerminals.value.booleanValue());
			messagesTableModel.setShowEIO(showEIOInList.value.booleanValue());
			sentMessagesTableModel.setShowEIO(showEIOInList.value.booleanValue());
		} catch (ConfigurableObjectException e) {
		}
		// Single selection is required by the handlers that read getSelectedRow as the one message
		// to act on.
		tblNachrichtenListe.setAutoResizeMode(JXTable.AUTO_RESIZE_OFF);
		tblNachrichtenListe.requestFocusInWindow();
		tblNachrichtenListe.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tblGesendeteNachrichtenListe.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Builds the recipient list from the loaded setting, then starts loading templates in the
		// background.
		fillEmpfaengerListe(showSerialTerminals.value.booleanValue());
		reloadVorlagen();
	}
	
	/**
	 * Selektiere die erste ungelesene Nachricht
	 */
	private void selectMessage() {
		Integer selectedRow = null;
		
		// Finds the first unread message. Row 0 is used when there is none, including when the
		// list is empty.
		for (int i = 0; i < messagesTableModel.getMessages().size(); i++) {
			Message message = messagesTableModel.getMessages().get(i);
			if (!message.isRead()) {
				selectedRow = i;
				break;
			}
		}
		
		// The selection set below notifies valueChanged on this panel, so an unread row chosen
		// here is archived just as if the user had clicked it.
		tblNachrichtenListe.getSelectionModel().clearSelection();
		if (selectedRow != null) {
			tblNachrichtenListe.getSelectionModel().setSelectionInterval(
				selectedRow, selectedRow);
		} else {
			tblNachrichtenListe.getSelectionModel().setSelectionInterval(0, 0);
		}
		
	}

	/**
	 * Fülle die Liste der Nachrichten-Empfänger-Auswahl
	 * 
	 * @param showSerialTerminals
	 *            Sollen serielle Terminals angezeigt werden?
	 */
	private void fillEmpfaengerListe(boolean showSerialTerminals) {
		// Saves the typed recipients, because rebuilding the list must be followed by reselecting
		// them.
		String empfaenger = txtFldAn.getText();
		ArrayList<String> arbeitplatzListe = new ArrayList<String>(
				alleArbeitsplaetze.size());
		angezeigteArbeitsplaetze.clear();
		for (Map.Entry<Integer, String> e : alleArbeitsplaetze.entrySet()) {
			// Skips the client's own EIO, and skips keys below 300 unless all entries are to be
			// shown. With EIO 310 and keys 12, 305 and 310, only 305 remains when
			// showSerialTerminals is false.
			if (e.getKey().intValue() != evaClient.getEIO()
					&& (showSerialTerminals || e.getKey().intValue() >= 300)) {
				angezeigteArbeitsplaetze.add(e.getKey());
				// Label is "key name" when EIO display is on. Otherwise it is the name alone, or
				// the key when the name is null or blank.
				if (showEIOInList.value.booleanValue()) {
					arbeitplatzListe.add(e.getKey() + " " + e.getValue());
				} else {
					if (e.getValue() == null || e.getValue().trim().isEmpty()) {
						arbeitplatzListe.add(Integer.toString(e.getKey()));
					} else {
						arbeitplatzListe.add(e.getValue());
					}
				}
			}
		}
		empfaengerList.setListData(arbeitplatzListe.toArray());
		// The list is then given an EmpfaengerListModel built from the same displayed keys and the
		// full map, and its own cell renderer.
		empfaengerListModel  = new EmpfaengerListModel(showEIOInList.value, angezeigteArbeitsplaetze, alleArbeitsplaetze);
		empfaengerList.setModel(empfaengerListModel);
		empfaengerList.setCellRenderer(new EmpfaengerListCellRenderer());
		// Writing the saved text back fires the document listener, which selects those recipients
		// in the rebuilt list.
		txtFldAn.setText(empfaenger);
	}

	/**
	 * Called for selection changes in the received table. It archives newly selected unread
	 * messages, shows the text of a single selected message, and refreshes the client status when
	 * anything was archived.
	 */
	public void valueChanged(ListSelectionEvent e) {
		boolean updateMessageStatus = false;
		
		int begin = e.getFirstIndex();
		int end = e.getLastIndex();
		// Only rows in the event's range that are now selected are checked. Rows leaving the
		// selection are ignored.
		for (int i = begin; i <= end; i++) {
			if (tblNachrichtenListe.isRowSelected(i)) {
				// The event range can extend past the current list, for example right after a
				// reload shrank it. Such indexes raise IndexOutOfBoundsException, which is
				// swallowed.
				try {
					if (!messagesTableModel.getMessages().get(i).isRead()) {
						try {
							// After archiving, the row is redrawn so its read state can update. A
							// failure is logged, and status is not refreshed for that row.
							messagesTableModel.getMessages().get(i).archive(evaConnector);
							messagesTableModel.fireTableRowsUpdated(i, i);
							updateMessageStatus = true;
						} catch (RemoteException | MumpsExecuteException e1) {
							logger.log(Level.SEVERE,
								"Fehler beim Zugriff auf die Nachricht "
									+ messagesTableModel.getMessages().get(i).getHorolog(),
								e1);
						}
					}
				} catch (IndexOutOfBoundsException e1) {
				}
			}
		}
		// The reader shows text only when exactly one valid row is selected, otherwise it is
		// emptied.
		if (tblNachrichtenListe.getSelectedRowCount() == 1
				&& messagesTableModel.getMessages().size() >= tblNachrichtenListe.getSelectedRow() + 1) {
			Message message = messagesTableModel.getMessages().get(
					tblNachrichtenListe.getSelectedRow());
			txtAreaNachrichtLesen.setText(message.getNachricht());
		} else {
			txtAreaNachrichtLesen.setText("");
		}
		
		// updateMessageStatus is called once per event, not once per archived message.
		if (updateMessageStatus) {
			try {
				evaClient.updateMessageStatus();
			} catch (RemoteException | MumpsExecuteException e1) {
				logger.log(
					Level.SEVERE,
					"Fehler beim Aktualisieren der Nachrichten-Status-Anzeige",
					e1);
			}
		}
	}

	/**
	 * Setzte alle im Viewer selektierten Empfänger in das Textfeld, Terminals
	 * die direkt aufeinander folgen werden zu einem Folge-Eintrag
	 * zusammengefasst, z.B. "1,2,3,4,5,6" wird zu "1-6"
	 */
	private void updateEmpfaengerTextfield() {

		// Converts the list selection to text. Runs of adjacent selected rows whose numbers follow
		// on become "from-to". With shown numbers 300, 301, 302, 305 all selected, the result is
		// "300-302, 305".
		if (!alreadyUpdating) {
			alreadyUpdating = true;

			StringBuffer sb = new StringBuffer();
			boolean firstEntry = true;

			// Indices come back in ascending order, which the run detection relies on.
			int[] indizes = empfaengerList.getSelectedIndices();
			int selected;
			int selectedUntil;
			String selection;
			for (int i = 0; i < indizes.length; i++) {
				selected = indizes[i];
				if (firstEntry) {
					firstEntry = false;
				} else {
					sb.append(", ");
				}
				selectedUntil = -1;

				// Looks only at rows that sit next to each other in the list. Each absorbed row
				// also advances the outer index i, so it is not printed a second time.
				for (int j = i + 1; indizes.length > j
						&& indizes[j] == indizes[j - 1] + 1; j++) {

					// Folgedatensatz ist nützlich wenn er einen um eins größeren
					// EIO
					// hat als der letzte ODER wenn er über die
					// Terminal-Start-Terminal-Grenze springt
					boolean a = angezeigteArbeitsplaetze.get(indizes[j]).equals(
							angezeigteArbeitsplaetze.get(indizes[j - 1]) + 1);
					// Also joins a run across the own EIO, which is never in the list. With EIO
					// 301 and rows 300 and 302 selected, the text is "300-302".
					boolean b = angezeigteArbeitsplaetze.get(indizes[j]) == evaClient
							.getEIO() + 1;

					if (a || b) {

						// über die Grenze darf nur gesprungen werden, wenn das
						// EZL im drizigerbereich ist, deshalb nicht weiter
						// beachten,
						// da das durch die gezeigte Liste schon
						// sichergestellt wird
						selectedUntil = angezeigteArbeitsplaetze.get(indizes[j]);

						// loop weiterschalten um spätere Indizes der Liste
						// verwenden zu können

						i++;
					} else {
						break;
					}
				}
				// selectedUntil is still -1 when no following row joined, so the single number is
				// written.
				if (selectedUntil > 0) {
					selection = angezeigteArbeitsplaetze.get(selected) + "-"
							+ selectedUntil;
					sb.append(selection);
				} else {
					selection = Integer.toString(angezeigteArbeitsplaetze
							.get(selected));
					sb.append(selection);
				}
			}
			txtFldAn.setText(sb.toString());
			alreadyUpdating = false;
		}
	}

	/**
	 * Prüft, ob der eigene E/A-Bereich in der Liste der Empfänger enthalten ist
	 * 
	 * @param recipientString
	 *            der Empfängerstring
	 * @return true - eigere E/A-Bereich ist ein Empfänger, false - wenn nicht
	 */
	private boolean myEIOInRecipients(String recipientString) {
		// Only plain numeric tokens are compared with the own EIO. Tokens with exactly one dash,
		// such as "300-305", are skipped, and non-numbers are dropped by the caught
		// NumberFormatException.
		String[] recipients = recipientString.split(",");
		for (String recipient : recipients) {
			recipient = recipient.trim();
			try {
				if (!recipient.contains("-")
						|| recipient.split("-").length != 2) {
					int intValue = Integer.parseInt(recipient);
					if (intValue == evaClient.getEIO()) {
						return true;
					}
				}
			} catch (NumberFormatException e) {
			}
		}
		return false;
	}
	
	/**
	 * Erzeuge eine Liste von Integern aus dem übergebenen Recipient-String
	 * 
	 * @param recipientString
	 *            der Empfängerstring
	 */
	private List<Integer> getRecipients(String recipientString) {
		LinkedList<Integer> recipientList = new LinkedList<Integer>();
		
		// Message.getRecipients gets the displayed numbers along with the string. Its results are
		// then filtered, keeping only numbers that exist in alleArbeitsplaetze, in the order
		// returned.
		List<Integer> recipientIntegers = Message.getRecipients(recipientString, angezeigteArbeitsplaetze);
		for (int i : recipientIntegers) {
			if (alleArbeitsplaetze.containsKey(i)) {
				recipientList.add(i);
			}
		}
		
		return recipientList;
	}
	
	/**
	 * Selektiere die im Adressfeld angegebenen Empfänger
	 */
	private void updateEmpfaengerListe() {
		// Ignored while updateEmpfaengerTextfield is writing the field, so the selection being
		// turned into text is not reset halfway.
		if (!alreadyUpdating) {
			alreadyUpdating = true;
			LinkedList<Integer> selectedIndizes = new LinkedList<Integer>();
			List<Integer> recipientIntegers = getRecipients(txtFldAn.getText());
			
			for (Integer recipientInteger: recipientIntegers) {
				if (alleArbeitsplaetze.containsKey(recipientInteger)) {
					// Recipients that are valid but not shown, such as the own EIO or hidden
					// entries below 300, get no list row and so stay unselected.
					for (int i = 0; i < angezeigteArbeitsplaetze.size(); i++) {
						if (angezeigteArbeitsplaetze.get(i).equals(recipientInteger)) {
							selectedIndizes.add(i);
						}
					}
				}
			}
			

			int[] selection = new int[selectedIndizes.size()];
			for (int i = 0; i < selectedIndizes.size(); i++) {
				selection[i] = selectedIndizes.get(i);
			}
			
			// Replaces the whole selection. An empty array clears it, for example when the field
			// is empty.
			empfaengerList.setSelectedIndices(selection);
			alreadyUpdating = false;
		}
	}

	/**
	 * Lade erneut die Nachrichten aus dem Arbeit, sind bereits Nachrichten
	 * markiert oder angeklickt worden, so bleiben diese markiert
	 * 
	 * @param messages
	 *            alle Nachrichten
	 */
	public void reloadSentMessages(ArrayList<Message> messages) {

		// Vermerke selektierte Message(s)

		int selectedRow = tblGesendeteNachrichtenListe.getSelectedRow();
		// The bounds check uses the view row, and the message is then fetched through
		// convertRowIndexToModel because this table can be sorted.
		if (selectedRow >= 0 && selectedRow < sentMessagesTableModel.getMessages().size()) {
			selectedSentMessage = sentMessagesTableModel.getMessages()
					.get(tblGesendeteNachrichtenListe.convertRowIndexToModel(selectedRow));
		}

		// Nun erst reloaden weil dann Daten aktuell sind
		sentMessagesTableModel.reloadData(messages);

		// selektierte Zeile wieder anklicken
		if (selectedSentMessage != null) {
			for (int i = 0; i < sentMessagesTableModel.getMessages().size(); i++) {
				Message message = sentMessagesTableModel.getMessages().get(i);

				if (selectedSentMessage.getHorolog().equals(message.getHorolog())) {
					// The match is found by horolog in model order and converted back to a view
					// row. With no match the selection is left as the reload left it.
					int viewRow = tblGesendeteNachrichtenListe.convertRowIndexToView(i);
					tblGesendeteNachrichtenListe.getSelectionModel()
							.setSelectionInterval(viewRow, viewRow);
					tblGesendeteNachrichtenListe.scrollRowToVisible(viewRow);
					break;
				}
			}
		}
		// Caps the first two columns at the widths measured from the sample strings, then packs
		// them with zero margin inside those caps.
		tblGesendeteNachrichtenListe.getColumn(0).setMaxWidth(col0Width);
		tblGesendeteNachrichtenListe.getColumn(1).setMaxWidth(col1Width);
		tblGesendeteNachrichtenListe.packColumn(0, 0);
		tblGesendeteNachrichtenListe.packColumn(1, 0);
	}

	
	
	/**
	 * Lade erneut die Nachrichten aus dem Arbeit, sind bereits Nachrichten
	 * markiert oder angeklickt worden, so bleiben diese markiert
	 * 
	 * @param messages
	 *            alle Nachrichten
	 */
	public void reloadMessages(ArrayList<Message> messages) {

		// Vermerke selektierte Message(s)

		int selectedRow = tblNachrichtenListe.getSelectedRow();
		// Sorting is off here, so the view row is used directly as the model index.
		if (selectedRow >= 0 && selectedRow < messagesTableModel.getMessages().size()) {
			selectedMessage = messagesTableModel.getMessages().get(selectedRow);
		}

		// Nun erst reloaden weil dann Daten aktuell sind
		messagesTableModel.reloadData(messages);

		// Clearing first means only one of the branches below decides the selection. If the
		// remembered message is gone after the reload, no row ends up selected.
		tblNachrichtenListe.getSelectionModel().clearSelection();

		// selektierte Zeile wieder anklicken
		if (selectedMessage != null) {
			for (int i = 0; i < messagesTableModel.getMessages().size(); i++) {
				Message message = messagesTableModel.getMessages().get(i);

				if (selectedMessage.getHorolog().equals(message.getHorolog())) {
					tblNachrichtenListe.getSelectionModel().setSelectionInterval(i, i);
					tblNachrichtenListe.scrollRowToVisible(i);
					break;
				}
			}
		} else {
			// With nothing remembered yet, the first unread message is selected, which via
			// valueChanged archives it.
			selectMessage();
		}
		tblNachrichtenListe.getColumn(0).setMaxWidth(col0Width);
		tblNachrichtenListe.getColumn(1).setMaxWidth(col1Width);
		tblNachrichtenListe.packColumn(0, 0);
		tblNachrichtenListe.packColumn(1, 0);
	}

	/**
	 * Markiere alle Nachrichten als gelesen indem alle Nachrichten des
	 * entsprechenden EIO archiviert werden
	 */
	public void markAllRead() {
		try {

			// existierende Nachrichten markieren

			try {
				// The merge must come before the kill. The kill alone would drop the EIO's unread
				// messages instead of moving them to ^MESSARCH.
				evaConnector.mergeGlobal(uci, "^MESSARCH(" + evaClient.getEIO()
						+ ")", "^MESS(" + evaClient.getEIO() + ")");
				evaConnector.killGlobal(uci, "^MESS", new String[] { Integer
						.toString(evaClient.getEIO()) });
			} catch (RemoteException | MumpsExecuteException e) {
				logger.log(Level.SEVERE,
						"Fehler beim Archivieren der MESS-Inhalte für Bildschirm "
								+ evaClient.getEIO() + " in UCI " + uci, e);
			}

			// Reads a comma-separated UCI list from ^PRM("MESS","UCI"). Each non-empty, trimmed
			// entry gets the same merge and kill, and a failure in one UCI is logged while the
			// loop goes on.
			String[] uciList = evaConnector.executeCommand(uci,
					"w $G(^PRM(\"MESS\",\"UCI\"))").split(",");
			for (String myUci : uciList) {
				myUci = myUci.trim();
				if (!myUci.isEmpty()) {
					try {

						// existierende Nachrichten markieren

						evaConnector.mergeGlobal(myUci, "^MESSARCH("
								+ evaClient.getEIO() + ")", "^MESS("
								+ evaClient.getEIO() + ")");
						evaConnector.killGlobal(myUci, "^MESS", new String[] { Integer
								.toString(evaClient.getEIO()) });
					} catch (RemoteException | MumpsExecuteException e) {
						logger.log(
								Level.SEVERE,
								"Fehler beim Archivieren der MESS-Inhalte für Bildschirm "
										+ evaClient.getEIO() + " in UCI " + myUci, e);
					}
				}
			}
		} catch (RemoteException | MumpsExecuteException e) {
			logger.log(
					Level.SEVERE,
					"Fehler beim Archivieren aller MESS-Inhalte für Bildschirm "
							+ evaClient.getEIO() + " in UCI " + uci, e);
		}
		// Runs even when the archive steps failed, so the shown lists match the server state.
		mess.reloadMessages(true);
	}
	
	/**
	 * Lösche alle bereits verschickten Nachrichten
	 */
	public void deleteAllSent() {
		// Any answer other than Yes, including closing the dialog, leaves everything untouched.
		if (JOptionPane.showConfirmDialog(
					MessDialog.this,
					"Wirklich alle gesendeten Nachrichten löschen?",
					"Nachrichten löschen?",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
			try {

				// existierende Nachrichten löschen

				String globalToBeKilled = "^MESSSENT";
				String subindex = Integer.toString(evaClient.getEIO());
				try {
					// Removes the ^MESSSENT subtree for this EIO in the own UCI, then in every UCI
					// named in ^PRM("MESS","UCI").
					evaConnector.killGlobal(uci, globalToBeKilled, new String[] { subindex });
				} catch (RemoteException | MumpsExecuteException e) {
					logger.log(Level.SEVERE,
							"Fehler beim Löschen der MESS-Inhalte für Bildschirm "
									+ evaClient.getEIO() + " in UCI " + uci, e);
				}

				String[] uciList = evaConnector.executeCommand(uci,
						"w $G(^PRM(\"MESS\",\"UCI\"))").split(",");
				for (String myUci : uciList) {
					myUci = myUci.trim();
					if (!myUci.isEmpty()) {
						try {

							// existierende Nachrichten löschen

							evaConnector.killGlobal(myUci, globalToBeKilled, new String[] { subindex });
						} catch (RemoteException | MumpsExecuteException e) {
							logger.log(
									Level.SEVERE,
									"Fehler beim Löschen der MESS-Inhalte für Bildschirm "
											+ evaClient.getEIO() + " in UCI " + myUci, e);
						}
					}
				}
			} catch (RemoteException | MumpsExecuteException e) {
				logger.log(
						Level.SEVERE,
						"Fehler beim Löschen aller gesendeten MESS-Inhalte für Bildschirm "
								+ evaClient.getEIO() + " in UCI " + uci, e);
			}
			// The sent table is emptied locally with an empty list instead of being reloaded from
			// the server.
			reloadSentMessages(new ArrayList<Message>());
		}
	}
	
	/**
	 * Lösche alle bereits gelesenen Nachrichten
	 */
	public void deleteAllRead() {
		if (JOptionPane.showConfirmDialog(
					MessDialog.this,
					"Wirklich alle gelesenen Nachrichten löschen?",
					"Nachrichten löschen?",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
			try {

				// existierende Nachrichten löschen

				String globalToBeKilled = "^MESSARCH";
				String subindex = Integer.toString(evaClient.getEIO());
				try {
					// Kills ^MESSARCH for this EIO, the same global that markAllRead and the
					// archive step fill, in the own UCI and then in each listed UCI.
					evaConnector.killGlobal(uci, globalToBeKilled, new String[] { subindex });
				} catch (RemoteException | MumpsExecuteException e) {
					logger.log(Level.SEVERE,
							"Fehler beim Löschen der MESS-Inhalte für Bildschirm "
									+ evaClient.getEIO() + " in UCI " + uci, e);
				}

				String[] uciList = evaConnector.executeCommand(uci,
						"w $G(^PRM(\"MESS\",\"UCI\"))").split(",");
				for (String myUci : uciList) {
					myUci = myUci.trim();
					if (!myUci.isEmpty()) {
						try {

							// existierende Nachrichten löschen

							evaConnector.killGlobal(myUci, globalToBeKilled, new String[] { subindex });
						} catch (RemoteException | MumpsExecuteException e) {
							logger.log(
									Level.SEVERE,
									"Fehler beim Löschen der MESS-Inhalte für Bildschirm "
											+ evaClient.getEIO() + " in UCI " + myUci, e);
						}
					}
				}
			} catch (RemoteException | MumpsExecuteException e) {
				logger.log(
						Level.SEVERE,
						"Fehler beim Löschen aller gelesenen MESS-Inhalte für Bildschirm "
								+ evaClient.getEIO() + " in UCI " + uci, e);
			}
			mess.reloadMessages(true);
		}
	}

	/**
	 * EIO anzeigen/ausblenden (an allen relevanten Stelle)
	 * 
	 * @param showEIO
	 * 			Soll der EIO angezeigt werden?
	 */
	public void setShowEIO(boolean showEIO) {
		// Updates the holder before rebuilding the recipient list, because fillEmpfaengerListe
		// reads it for the labels and the list model.
		showEIOInList.value = showEIO;
		messagesTableModel.setShowEIO(showEIO);
		sentMessagesTableModel.setShowEIO(showEIO);
		fillEmpfaengerListe(chckbxSerielleTerminalsAnzeigen.isSelected());
		try {
			// Stores the new choice. A write failure is ignored, so the setting then lasts only
			// for this session.
			configuration.writeConfig();
		} catch (ConfigurableObjectException e) {
		}
	}
	
	/**
	 * Ist der EIO gerade in den Anzeigen?
	 */
	public boolean isShowEIO() {
		return showEIOInList.value.booleanValue();
	}
	
	/**
	 * Both table models notify this method, and each call repacks the first two columns of the
	 * received-messages table.
	 */
	public void tableChanged(TableModelEvent e) {
		tblNachrichtenListe.packColumn(0, 0);
		tblNachrichtenListe.packColumn(1, 0);
	}
	
	/**
	 * Lade die Vorlagen im Hintergrund neu
	 */
	public void reloadVorlagen() {

		// Reads templates off the event thread. done then updates the combo model on the event
		// thread.
		SwingWorker<ArrayList<MessVorlage>, Void> sw = new SwingWorker<ArrayList<MessVorlage>, Void>() {

			@Override
			protected ArrayList<MessVorlage> doInBackground() throws Exception {
				try {
					return new ArrayList<MessVorlage>(
						MessVorlage.readVorlagen(evaConnector, uci));
				} catch (RemoteException | MumpsExecuteException e) {
					logger.log(Level.SEVERE,
						"Fehler beim Auslesen der Nachrichten-Vorlagen");
					// Rethrowing makes get() in done fail with ExecutionException, so the model
					// keeps its old templates.
					throw e;
				}
			}
			
			@Override
			protected void done() {
				try {
					ArrayList<MessVorlage> vorlagen = get();
					vorlagenModel.setVorlagen(vorlagen);
				} catch (InterruptedException | ExecutionException e) {
					logger.log(Level.SEVERE,
						"Fehler beim Auslesen der Nachrichten-Vorlagen");
				}
			}
		};
		sw.execute();

	}

	/**
	 * Liefert einen verkürzten String, der keine schlechten Zeichen hat
	 * 
	 * @param msg
	 *            die zu verkürzende Nachricht
	 * @param maxLength
	 *            die maximale mumps-Länge
	 * @return msg verkürzte Nachricht
	 */
	private static String makeValidString(String msg, int maxLength) {

		// Counts MUMPS length, where a newline counts 2, a tab 4 and any other character 1.
		// shorten holds the index of the first character that crosses maxLength.
		int mumpsLength = 0;
		int shorten = -1;

		// Tabs count as four characters.

		// A newline counts as two MUMPS characters. With maxLength 5, "ab\ncd" reaches 6 at index
		// 4, so shorten is 4 and "ab\nc" is returned.
		for (int i = 0; i < msg.length(); i++) {
			if (msg.charAt(i) == '\n') {
				mumpsLength = mumpsLength + 2;
			} else if (msg.charAt(i) == '\t') {
				mumpsLength = mumpsLength + 4;
			} else {
				mumpsLength++;
			}
			if (mumpsLength > maxLength) {
				shorten = i;
				break;
			}
		}

		// Text within the limit is returned unchanged. Otherwise everything from the crossing
		// character on is dropped.
		if (shorten > 0) {
			msg = msg.substring(0, shorten);
		}

		return msg;
	}
	
	/**
	 * Validiere eine Nachricht, die verschickt werden soll
	 */
	private void validateMessage() {
		// The guard matters because setText below calls back into the document's remove and
		// insertString, which call this method again.
		if (!validating) {
			validating = true;
			
			String origTxt = txtAreaNachrichtSchreiben.getText();
			// 1000 is the MUMPS length limit, with newlines and tabs weighted as in
			// makeValidString.
			String validTxt = makeValidString(origTxt, 1000);
			if (!origTxt.equals(validTxt)) {
				txtAreaNachrichtSchreiben.setText(validTxt);
				JOptionPane.showMessageDialog(
					this, "Sie haben die maximale Nachrichtenlänge von 1000 Zeichen überschritten, die Nachricht wurde entsprechend gekürzt",
					"Maximale Nachrichtenlänge überschritten", JOptionPane.WARNING_MESSAGE);
			}
			
			validating = false;
		}
	}
	
	/**
	 * Sende eine Nachricht mit entsprechendem Hintergrund
	 *
	 * @param recipientsString String mit den Empfänger-Einträgen
	 * @return true, wenn die Nachricht versandt wurde oder die weitere Verarbeitung von Antworten
	 *         abhängt, false - sonst
	 */
	private boolean sendMessage(String recipientsString, String nachricht) {
		final List<Integer> recipients = getRecipients(recipientsString);
		final String myUci = uci;
		// Tabs become three spaces and every double quote is doubled, so the text can be embedded
		// in a MUMPS string literal. With say "hi" the text becomes say ""hi"".
		final String msg = nachricht.replace("\t", "   ").replace("\"", "\"\"");
		final int eio = evaClient.getEIO();
		
		if (recipients.size() > 0) {
			// Uses the raw string, so the own EIO is noticed only when it is written as a single
			// number.
			if (myEIOInRecipients(recipientsString)) {
				// When the own EIO is the only resolved recipient, sending is refused and the
				// caller keeps the fields.
				if (recipients.size() <= 1) {
					JOptionPane
							.showMessageDialog(
									MessDialog.this,
									"Die Nachricht kann nicht an den eigenen Arbeitsplatz gesendet werden!",
									"Nachricht kann nicht gesendet werden",
									JOptionPane.ERROR_MESSAGE);
					return false;
				} else {
					// 0 is JOptionPane.YES_OPTION. Any other answer or closing the dialog cancels
					// the whole send.
					if (0 != JOptionPane
							.showConfirmDialog(
									MessDialog.this,
									"Die Nachricht kann nicht an den eigenen Arbeitsplatz gesendet werden!"
											+ "\n\nSoll die Nachricht an die restlichen Arbeitsplätze gesendet werden?",
									"Nachricht kann nicht an alle Empfänger gesendet werden",
									JOptionPane.YES_NO_OPTION,
									JOptionPane.WARNING_MESSAGE)) {
						return false;
					}
				}
			}
			SwingWorker<Void, Void> sw = new SwingWorker<Void, Void>() {

				@Override
				protected Void doInBackground() throws Exception {
					Exception myException = null;
					// Each recipient is tried even after a failure. Only the first exception is
					// kept and rethrown after the sent copy is stored.
					for (Integer recipient : recipients) {
						try {
							evaConnector.sendMessage(myUci, recipient, msg, false, eio);
						} catch (MumpsExecuteException | RemoteException e1) {
							logger.log(Level.SEVERE, "Fehler beim Versenden der Nachricht " + msg, e1);
							if (myException == null) { // nur die erste Exception zurückgeben
								myException = e1;
							}
						}
					}

					try {
						// Each newline closes the literal, concatenates $C(10,13) and reopens it,
						// so the stored text has line breaks.
						String myMsg = msg.replace("\n", "\"_$C(10,13)_\"");
						// Anführungszeichen für das MUMPS-Stringliteral verdoppeln
						String myRecipients = recipientsString != null
								? recipientsString.replace("\"", "\"\"") : null;
						// Stores the sent copy under ^MESSSENT(EIO,$H). The first 255 characters
						// go to "NACHRICHT" and each further 255 to "NACHRICHT",1, 2 and so on. A
						// 600-character text gives chunks of 255, 255 and 90 at the base node, ,1
						// and ,2.
						String cmd = "N H,E,M,I S H=$H,E=" + evaClient.getEIO()
								+ ",M=\"" + myMsg
								+ "\",^MESSSENT(E,H,\"EMPFAENGER\")=\""
								+ myRecipients
								+ "\",^MESSSENT(E,H,\"NACHRICHT\")=$E(M,1,255) F I=1:1 S M=$E(M,256,$L(M)) Q:M=\"\"  S ^MESSSENT(E,H,\"NACHRICHT\",I)=$E(M,1,255)";
						// The sent copy is stored even if some deliveries failed.
						evaConnector.executeCommand(myUci, cmd);
					} catch (RemoteException | MumpsExecuteException e) {
						logger.log(Level.SEVERE, "Fehler beim Speichern der versandten der Nachricht " + msg, e);
						if (myException == null) { // nur die erste Exception zurückgeben
							myException = e;
						}
					}
					
					if (myException != null) {
						// werfe die Exception, um sie in get() zu bekommen
						throw myException;
					}
					
					return null;
				}

				@Override
				protected void done() {
					// get() rethrows a background failure as ExecutionException, which produces
					// the error dialog. Success shows the time and a note in the status bar.
					try {
						get();
						evaClient
							.setStatusbarText(new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis()))
									+ " - Nachricht erfolgreich versandt!");
					} catch (InterruptedException e) {
						// Nichts tun
					} catch (ExecutionException e) {
						JOptionPane
							.showMessageDialog(
								null,
								"Beim Sender der Nachricht ist ein Fehler aufgetreten, "
										+ "nähere Informationen im Logbuch",
								"Fehler beim Versand",
								JOptionPane.ERROR_MESSAGE);
					}
					// Runs after success and after failure, so the sent list is refreshed either
					// way.
					mess.reloadMessages(true);
				}
			};
			sw.execute();
		}
		
		// Covers an empty recipient string, a string no recipient could be resolved from, and
		// numbers not in alleArbeitsplaetze.
		if (recipients.size() == 0) {
			JOptionPane.showMessageDialog(MessDialog.this,
					"Es wurde kein gültiger Empfänger angegeben!",
					"Nachricht kann nicht gesendet werden",
					JOptionPane.WARNING_MESSAGE);
			return false;
		}

		// True means the background send was started. The caller then clears the input fields.
		return true;

	}
}
