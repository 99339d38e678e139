/*
 * Shows a modal table of a patient's documents of one category, read from the MIO database node,
 * and lets the user sign the unsigned ones they select. showComponents loads the list through
 * MioWorker inside a ProgressDialog and builds the table only when documents exist. SignAction
 * gathers the selected unsigned rows, asks for a Mandant and a card or comfort signature, and
 * calls signMios. signMios runs either signMiosSingle or signWithComfortSignature in a second
 * worker, then reloads the list. Each worker hands its list to the caller through a RESULT
 * property change, which the caller casts from the dialog's return value.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.misc.PluginUtilities;
import de.dalredor.EVAClient.module.kim.ui.EHBAAuswahlDialog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.JXTable;

public class MioDialog extends JDialog
{
	/**
	 * Supplies the main frame, main panel, font factor and workplace number, and is passed to
	 * every message and selection dialog.
	 */
	private EVAClientInterface evaClient;
	private EVAConnector connector;
	private String uci;
	/**
	 * Subscript under the MIO node for reading the list, and the first argument of both signing
	 * calls, so it must match between loading and signing.
	 */
	private String category;
	private String description;
	private long patientId;
	private Logger logger;
	/**
	 * List behind the table, kept in ascending index order by MioWorker. Table model rows index
	 * into it, so SignAction reads the same list the model shows until a reload replaces both.
	 */
	private List<Mio> mioList;
	private AbstractTableModel tableModel;
	private JXTable table;

	/**
	 * Only stores its arguments; nothing is loaded or laid out until showComponents runs. The
	 * dialog is modal, owned by the main frame, and titled with description.
	 */
	public MioDialog(EVAClientInterface evaClient, String uci, Logger logger, String type, String description, long patientId)
	{
		super(evaClient.getMainFrame(), description, true);
		
		this.evaClient = evaClient;
		connector = evaClient.getEVAConnector();
		this.uci = uci;
		this.logger = logger;
		this.category = type;
		this.description = description;
		this.patientId = patientId;
	}
	
	/**
	 * Loading happens before any layout. The method returns without showing a window when the
	 * worker yields null or an empty list, for example after a missing connection. Because the
	 * dialog is modal, setVisible at the end blocks until the user closes it.
	 */
	public void showComponents()
	{		
		mioList = loadMios();

		if (mioList == null)
			return;
		
		if (mioList.isEmpty())
			return;
		
		float skalierung = evaClient.getFontSizeFactor();
		
		tableModel = new MioTableModel(mioList);
		table = new JXTable(tableModel);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		// Row height scales with the client font factor; a factor of 1.5 gives 45 pixels.
		table.setRowHeight((int) (skalierung*30));
		table.setVisibleRowCount(10);
		
		// Twenty X characters in the dialog font set the width unit, so the three columns get
		// widths in the ratio 1:5:2.
		int size20 = getFontMetrics(getFont()).stringWidth("XXXXXXXXXXXXXXXXXXXX");
		table.getColumn(0).setPreferredWidth(size20);
		table.getColumn(1).setPreferredWidth(5*size20);
		table.getColumn(2).setPreferredWidth(2*size20);
		
		JScrollPane scrollPane = new JScrollPane(table);
		
		AbstractAction signAction = new SignAction();
		JButton signButton = new JButton(signAction);
		// Signing starts disabled. The listener below enables it whenever at least one row is
		// selected and disables it again when the selection is cleared.
		signAction.setEnabled(false);
		
		AbstractAction cancelAction = new CancelAction();
		JButton cancelButton = new JButton(cancelAction);
		
		ListSelectionModel lsm = table.getSelectionModel();
		lsm.addListSelectionListener(e ->
		{
			boolean selectionEmpty = lsm.isSelectionEmpty();
			signAction.setEnabled(! selectionEmpty);
		});
		
		rootPane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		// Escape anywhere in the window runs the same action as the close button, which disposes
		// the dialog.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		rootPane.getActionMap().put("ESC", cancelAction);
		
		ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.setAlignment(SwingConstants.RIGHT);
		buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
		
		buttonPanel.add(signButton);
		// The CANCEL constraint lets ButtonPanel place the close button in its cancel position,
		// after the sign button.
		buttonPanel.add(cancelButton, "CANCEL");
		
		Border border = BorderFactory.createCompoundBorder
			(new PartialEtchedBorder(1, 1),
					BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonPanel.setBorder(border);
		
		add(scrollPane, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
		
		pack();
		setLocationRelativeTo(evaClient.getMainFrame());
		// The packed size becomes the minimum, so the user can enlarge the dialog but not shrink
		// it below its initial layout.
		setMinimumSize(new Dimension(getWidth(), getHeight()));
		setVisible(true);
	}
	
	/*
	 * Rufe die Liste der MIOs ab.
	 */
	private List<Mio> loadMios()
	{
		// Blocks in a progress dialog while MioWorker reads the documents. The worker publishes an
		// empty list instead of failing, so callers see null or empty when nothing could be
		// loaded.
		MioWorker mioWorker = new MioWorker(category, logger);
		ProgressDialog progressDialog = new ProgressDialog(evaClient, mioWorker, evaClient.getMainPanel(), null, true,
				Collections.emptyList(), true, "Elektronische Patientenakte", description, "Dokumente werden abgerufen");
		return (List<Mio>) progressDialog.showDialog();
	}
	
	private class CancelAction extends AbstractAction
	{
		/**
		 * Icon fetched once per action instance and used for both the small and the large icon
		 * keys.
		 */
		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

		public CancelAction() {
			putValue(Action.NAME, "Schlie\u00dfen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(Action.SHORT_DESCRIPTION, "Dialog schlie\u00dfen");
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
		public void actionPerformed(ActionEvent e)
		{
			// Disposes without any further check, because signing results are already stored by
			// the server calls.
			dispose();
		}
	}
	
	private class SignAction extends AbstractAction
	{
		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-sign");

		public SignAction()
		{
			putValue(Action.NAME, "Signieren");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
			putValue(Action.SHORT_DESCRIPTION, "Ausgew\u00e4hlte Dokumente signieren");
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
		
		/**
		 * Order of steps: collect the selected unsigned documents, pick a Mandant, read the filter
		 * flag, let the user choose a card or comfort signature, validate that choice, sign, then
		 * reload the list. Any cancellation or invalid answer returns before anything is signed.
		 */
		public void actionPerformed(ActionEvent e)
		{
			List<Mio> unsignedMios = new ArrayList<>();
			String subtitle = "Signatur";
			
			int[] tableRows = table.getSelectedRows();

			// Wenn keine Dokumente ausgewählt sind, kehren wir sofort zurück.
			if (tableRows.length == 0)
				return;
			
			StringBuilder sbIndices = new StringBuilder();
			
			// Die Tabellenzeilen werden in Modellzeilen umgerechnet,
			// da die Tabelle umsortiert sein kann.
			int[] modelRows = new int[tableRows.length];

			// Already signed rows, meaning a non-empty signed field, are skipped without a
			// message. Only unsigned ones reach the signing call.
			for (int i = 0; i < tableRows.length; i ++)
			{
				if (tableRows[i] < 0)
					continue;
				
				modelRows[i] = table.convertRowIndexToModel(tableRows[i]);

				if (modelRows[i] >= 0)
				{
					// Model rows index mioList directly, which holds because the model was built
					// on the same list.
					Mio mio = mioList.get(modelRows[i]);
					
					String signed = mio.getSigned();
					if (signed == null || signed.isEmpty())
					{
						unsignedMios.add(mio);
						
						if (sbIndices.length() > 0)
							sbIndices.append(",");
						sbIndices.append(mio.getIndex());
					}
				}
			}

			// Selecting only already signed documents ends here with a message, because no index
			// was collected.
			if (sbIndices.length() == 0)
			{
				EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1,
						"Elektronische Patientenakte", subtitle, "Die Signatur wird abgebrochen, da keine unsignierten Dokumente bestimmt werden k\u00f6nnen.");
				return;
			}
			else if (unsignedMios.isEmpty())
			{
				EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1,
						"Elektronische Patientenakte", subtitle, "Die Signatur wird abgebrochen, da keine unsignierten Dokumente ausgew\u00e4hlt wurden.");
				return;
			}

			String workplaceId = String.valueOf(evaClient.getEIO());

			// A null or empty Mandant means the user cancelled, so signing stops silently.
			String mandant = EHBAAuswahlDialog.selectMandant(evaClient, connector, uci, logger, workplaceId);
			
			if (mandant == null || mandant.isEmpty())
				return;
				
			boolean noMandantFilter = false;
			String cmd = "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"SIGNATUR\",\"HBA\",\"NO_MANDANT_FILTER\"))";
			try
			{
				// The filter flag is true only when the configuration value is exactly X. On a
				// database error it stays false, the error is logged and the flow goes on.
				noMandantFilter = connector.executeCommand(uci,cmd).equals("X"); 
			} catch (RemoteException | MumpsExecuteException ex) {
				logger.log(Level.WARNING, "Fehler bei einer Datenbankabfrage: " + ex.getMessage());
			}
			
			// The offered comfort signatures are those for this Mandant, filtered unless
			// noMandantFilter is set, guarded by the shared refresh lock.
			EHBAAuswahlDialog auswahlDialog = new EHBAAuswahlDialog(evaClient, connector, uci, logger,
					evaClient.getMainPanel(),
					1,
					KIM.getComfortSignatures(mandant, noMandantFilter), KIM.comfortSignatureRefreshLock);
			
			// Auswahl der HBA-Karte
			String cards = auswahlDialog.getCardString(mandant, workplaceId);
			// The card list is fetched first and passed in, and the choice is read only after the
			// dialog returns.
			auswahlDialog.showDialog(mandant, workplaceId, cards);

			String choice = auswahlDialog.getChoice();

			// A dash means no card was found and gets a message. An empty answer is treated as a
			// silent cancel.
			if (choice == null)
			{
				EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1,
						"Elektronische Patientenakte", subtitle, "Die Signatur wird abgebrochen, da die Antwort der HBA-Auswahl null ist.");
				return;
			}
			else if (choice.equals("-"))
			{
				EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1,
						"Elektronische Patientenakte", subtitle, "Die Signatur wird abgebrochen, da kein eHBA gefunden wurde.");
				return;
			}
			else if (choice.isEmpty())
			{
				return;
			}
			
			// Wir splitten die Auswahl in vier Strings auf
			String[] choiceSplit = choice.split("&",4);

			// ... und prüfen, ob es wirklich vier sind.
			if (choiceSplit.length < 4)
			{
				EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1,
						"Elektronische Patientenakte", subtitle, "Die Signatur wird abgebrochen, da die Karteninformationen unvollst\u00e4ndig sind.");
				return;
			}

			// Returns only the documents the server reported as signed, or an empty list on cancel
			// or error.
			List<Mio> newlySignedMios = signMios(connector, uci, unsignedMios, choice);

			// Nur wenn Dokumente signiert wurden, wird die Liste neu geladen
			if (! newlySignedMios.isEmpty())
			{
				System.out.println("Es wurden " + newlySignedMios.size() + " MIOs signiert");
				// Fordere die Dokumentenliste erneut an
				mioList = loadMios();
				if (mioList == null)
					return;
				
				System.out.println("mioList ist nicht null");
				((MioTableModel) tableModel).setMioList(mioList);
				// setMioList does not notify listeners, so this call is what makes the table
				// re-read rows and the new signed values.
				tableModel.fireTableDataChanged();
			}
		}
	}
	
	/*
	 * Signiere eine Liste von MIOs
	 * Dabei kann es sich je nach Wert von choice um das Signieren mit einem eHBA oder mit einer Komfortsignatur
	 * handeln.
	 */
	private List<Mio> signMios(EVAConnector connector, String uci, List<Mio> unsignedMios, String choice)
	{
		// Checks the choice again, splits it on the first three ampersands into at most four
		// fields, and runs the signing off the event thread inside a progress dialog. Its return
		// value is whatever list the worker publishes as RESULT.
		if (choice == null)
		{
			EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, 
					"eRezept", "eRezepte signieren", "Die Signatur wird abgebrochen, da die Antwort der HBA-Auswahl null ist.");
			return Collections.EMPTY_LIST;
		}
		
		// Wenn '-' zurückkommt, wurde kein HBA gefunden.
		if (choice.equals("-"))
		{
			EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, 
					"eRezept", "eRezepte signieren", "Die Signatur wird abgebrochen, da kein eHBA gefunden wurde.");
			return Collections.emptyList();
		}
		else if (choice.isEmpty())
		{
			return Collections.emptyList();
		}
		
		String[] choiceSplit = choice.split("&",4);

		if (choiceSplit.length < 4)
		{
			EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, 
					"eRezept", "eRezepte signieren", "Die Signatur wird abgebrochen, da die Karteninformationen unvollst\u00e4ndig sind.");
			return Collections.emptyList();
		}
		
		// The fourth field holds the card data for single signing. Because split is limited to
		// four parts, any further ampersands remain inside it.
		final String hbaCard = choiceSplit[3];
		
		SwingWorker<List<Mio>,Void> signWorker = new SwingWorker<List<Mio>,Void>()
		{
			@Override
			protected List<Mio> doInBackground() throws Exception
			{
				// The first field selects the mode: einzel signs with the card from the fourth
				// field, and komfort uses the second field as the comfort signature user ID. Any
				// other value fails the worker with a logged message.
				if (choiceSplit[0].equals("einzel") && choiceSplit.length >= 4)
				{
					return signMiosSingle(connector, uci, hbaCard, unsignedMios);
				}
				else if (choiceSplit[0].equals("komfort") && choiceSplit.length >= 2)
				{
					String userID = choiceSplit[1];
					return signWithComfortSignature(connector, uci, userID, unsignedMios);
				}
				else
				{
					String message = "Die Auswahl des HBA ist ung\u00fcltig";
					logger.log(Level.WARNING, message);
					throw new Exception(message);
				}
			}
			
			@Override
			protected void done()
			{
				// retVal stays an empty list on interruption, cancellation or error, so the caller
				// always receives a list and no reload happens. Only an execution error shows a
				// message, wrapped to 60 characters per line.
				List<Mio> retVal = new ArrayList<>();
				String errorMessage = null;
				
				try
				{
					retVal = get();
				}
				catch (InterruptedException | CancellationException ex)
				{
					logger.log(Level.FINE, "Abbruch bei der Signatur von eRezepten");
				}
				catch (ExecutionException ex)
				{
					logger.log(Level.WARNING, "Fehler bei der Signatur von eRezepten: " + ex.getMessage());
					errorMessage = ex.getMessage();
				}
				finally
				{
					// Progress auf 100% setzen
					firePropertyChange("PROGRESS", null, 100);

					// Das Ergebnis ist die Liste der signierten Dokumente.
					firePropertyChange("RESULT", null, retVal);

					if (errorMessage != null)
					{
						EvaOkDialog.getInstance(evaClient).showDialog(
								evaClient.getMainPanel(),
								null,
								1, 
								"Elektronische Patientenakte", "Dokumente signieren", 
								"<html>" + "Beim Signieren von Dokumenten ist ein Fehler aufgetreten:" + "<br><br>"
										+ PluginUtilities.formatWithTextWith(errorMessage, "<br>", 60)
										+ "</html>");
					}
				}
			}
		};
		
		// The message text depends on the count: more than one document gives "N Dokumente werden
		// signiert", otherwise the singular text.
		ProgressDialog signDialog = new ProgressDialog(evaClient, signWorker, evaClient.getMainPanel(), 
				null, true, Collections.emptyList(), true, 
				"Elektronische Patientenakte", "Dokumente signieren",
				unsignedMios.size() > 1 ? unsignedMios.size() + " Dokumente werden signiert..." : "Ein Dokument wird signiert...");

		// Die Signatur läuft mit unbestimmtem Fortschritt.
		signWorker.firePropertyChange("INDETERMINATE", null, true);

		// Der Rückgabewert ist eine Liste signierter Dokumente.
		return (List<Mio>) signDialog.showDialog();
	}
	
	/*
	 * Signiere MIOs mit einem eHBA
	 */
	List<Mio> signMiosSingle(EVAConnector connector, String uci, String card, List<Mio> unsignedMios) throws IOException, MumpsExecuteException
	{
		// Runs on the worker thread. It sends the comma-separated indices of the unsigned
		// documents with category, patient and card to the server signing function, then maps the
		// returned 1-based positions back to entries of unsignedMios.
		List<Mio> signedMios = new ArrayList<>();
		StringBuilder sbIndices = new StringBuilder();
		
		for (Mio mio : unsignedMios)
		{
			if (sbIndices.length() > 0)
				sbIndices.append(",");
			sbIndices.append(mio.getIndex());
		}
		
		if (sbIndices.length() == 0)
		{
			// Wir geben eine leere Liste zurück, damit im Aufrufer 
			// die Signatur ohne Fehlermeldung abgebrochen wird.
			return Collections.EMPTY_LIST;
		}
		
		// The indices are each document's own index field, not table row numbers. For documents
		// with indices 4 and 9 the last argument is "4,9".
		String cmd = "W $$callSignMios1^IMPFEPA(\"" + category + "\",\"" + patientId + "\",\"" + card + "\",\"" + sbIndices.toString() + "\")";
		String result = connector.executeCommand(uci, cmd); 
		if (result == null)
			throw new IOException("Unerwarteter Fehler: Die Antwort der Signaturfunktion ist null.");
		if (result.isEmpty())
			throw new IOException("Unerwarteter Fehler: Die Antwort der Signaturfunktion ist leer.");
		
		// Success must start with the literal prefix 0>>>>. Otherwise the text after the first >>
		// becomes the exception message, for example 1>>text gives text, and a reply without >> is
		// used as is.
		if (! result.startsWith("0>>>>"))
		{
			String[] resultSplit = result.split(">>");
			String message = (resultSplit.length > 1) ? resultSplit[1] : resultSplit[0];
			throw new IOException(message);
		}
		
		// Skips the five-character prefix. A reply 0>>>>2,3 yields positions 2 and 3, so the
		// second and third unsigned documents count as signed.
		String signedIndices = result.substring(5);
		String[] indicesSplit = signedIndices.split(",");

		for (String index : indicesSplit)
		{
			// Die zurückgegebenen Nummern beginnen bei 1,
			// für unsignedMios brauchen wir also den Index minus 1.
			if (index.matches("\\d+"))
			{
				int pos = Integer.parseInt(index);
				// Positions beyond the list size and non-numeric entries are ignored instead of
				// failing.
				if (pos <= unsignedMios.size())
				{
					Mio mio = unsignedMios.get(pos-1);
					if (mio != null)
						signedMios.add(mio);
				}
			}
		}

		return signedMios;
	}
	
	/* 
	 * Signiere MIOs mit der Komfortsignatur
	 * Die Daten der Komfortsignatur werden aus ^TICOMSIG gelesen.
	 */
	List<Mio> signWithComfortSignature(EVAConnector connector, String uci, String userID, List<Mio> unsignedMios) throws IOException, MumpsExecuteException
	{		
		// Same index list and reply parsing as signMiosSingle. Mandant, client system, workplace
		// and card data are not taken from the user's choice but read from the comfort signature
		// node of userID.
		List<Mio> signedMios = new ArrayList<>();
		StringBuilder sbIndices = new StringBuilder();
		
		for (Mio mio : unsignedMios)
		{
			if (sbIndices.length() > 0)
				sbIndices.append(",");
			sbIndices.append(mio.getIndex());
		}
		
		if (sbIndices.length() == 0)
		{
			// Wir geben eine leere Liste zurück, damit im Aufrufer 
			// die Signatur ohne Fehlermeldung abgebrochen wird.
			return Collections.EMPTY_LIST;
		}

		// Quotation marks in userID are escaped before it goes into the command string. Each of
		// the four values must be non-empty, otherwise the worker fails with a message naming the
		// missing value.
		String mandant = connector.executeCommand(uci, "W $G(^TICOMSIG(\"" + MumpsHelper.escapeQuotationMarks(userID) + "\",\"MANDANT\"))");
		if (mandant == null || mandant.isEmpty())
			throw new MumpsExecuteException("Der Mandant zur Komfortsignatur " + userID + " wurde nicht gefunden");
		
		String clientSystem = connector.executeCommand(uci, "W $G(^TICOMSIG(\"" + MumpsHelper.escapeQuotationMarks(userID) + "\",\"CLISYSTM\"))");
		if (clientSystem == null || clientSystem.isEmpty())
			throw new MumpsExecuteException("Das Clientsystem zur Komfortsignatur " + userID + " wurde nicht gefunden");
		
		String workplaceId = connector.executeCommand(uci, "W $G(^TICOMSIG(\"" + MumpsHelper.escapeQuotationMarks(userID) + "\",\"WPLACEID\"))");
		if (workplaceId == null || workplaceId.isEmpty())
			throw new MumpsExecuteException("Der Arbeitsplatz zur Komfortsignatur " + userID + " wurde nicht gefunden");

		// The card value is passed through a server conversion function before use.
		String card = connector.executeCommand(uci, "W $$UTF2E^TICURL1($G(^TICOMSIG(\"" + MumpsHelper.escapeQuotationMarks(userID) + "\",\"CARD\")))");

		if (card == null || card.isEmpty())
			throw new MumpsExecuteException("Die Kartendaten zur Komfortsignatur " + userID + " wurden nicht gefunden");
		
		// Unlike the lookups above, these arguments go into the command without escaping.
		String result = connector.executeCommand(uci,
				"W $$callSignMios2^IMPFEPA(\"" + category + "\",\"" + patientId + "\",\"" + mandant + "\",\"" + clientSystem + "\",\"" + workplaceId + "\",\"" + card + "\",\"" + sbIndices + "\")"); 
		if (result == null)
			throw new IOException("Unerwarteter Fehler: Die Antwort der Signaturfunktion ist null.");
		if (result.isEmpty())
			throw new IOException("Unerwarteter Fehler: Die Antwort der Signaturfunktion ist leer.");
		
		if (! result.startsWith("0>>>>"))
		{
			String[] resultSplit = result.split(">>");
			String message = (resultSplit.length > 1) ? resultSplit[1] : resultSplit[0];
			throw new IOException(message);
		}
		
		String signedIndices = result.substring(5);
		String[] indicesSplit = signedIndices.split(",");

		for (String index : indicesSplit)
		{
			// Die zurückgegebenen Nummern beginnen bei 1,
			// für unsignedMios brauchen wir also den Index minus 1.
			if (index.matches("\\d+"))
			{
				int pos = Integer.parseInt(index);
				if (pos <= unsignedMios.size())
				{
					Mio mio = unsignedMios.get(pos-1);
					if (mio != null)
						signedMios.add(mio);
				}
			}
		}

		return signedMios;
	}

	/**
	 * Holds one document as read from the database. index is the document's numeric key under
	 * category and patient and is sent back to the server when signing. An empty signed field
	 * marks the document as unsigned.
	 */
	private class Mio
	{
		private int index;
		private String documentUUID;
		private String creationTime;
		private String formatCode;
		private String summary;
		private String requiredAction;
		private String requiredSignature;
		private String signed;
		
		public Mio(int index, String documentUUID, String creationTime, String formatCode, String summary, String requiredAction, String requiredSignature, String signed)
		{
			this.index = index;
			this.documentUUID = documentUUID;
			this.creationTime = creationTime;
			this.formatCode = formatCode;
			this.summary = summary;
			this.requiredAction = requiredAction;
			this.requiredSignature = requiredSignature;
			this.signed = signed;
		}
		
		public int getIndex()
		{
			return index;
		}

		public String getDocumentUUID()
		{
			return documentUUID;
		}
		
		public String getCreationTime()
		{
			return creationTime;
		}
		
		public String getFormatCode()
		{
			return formatCode;
		}

		public String getSummary()
		{
			return summary;
		}
		
		public String getRequiredAction()
		{
			return requiredAction;
		}
		
		public String getRequiredSignature()
		{
			return requiredSignature;
		}
		
		public String getSigned()
		{
			return signed;
		}
	}
	
	/**
	 * Shows a Mio list in three columns: creation time as stored, a condensed summary and a
	 * reformatted signing time. Rows map one to one to list positions.
	 */
	private class MioTableModel extends AbstractTableModel
	{
		private List<Mio> mioList;
		/**
		 * The order must match the switch in getValueAt and the width setup in showComponents.
		 */
		private String[] columnNames = {"erstellt", "Zusammenfassung", "signiert"};

		/**
		 * Replaces the list without firing an event, so the caller must fire the table change
		 * itself.
		 */
		public void setMioList(List<Mio> mioList)
		{
			this.mioList = mioList;
		}

		/*
		 * Liefere eine Kurzfassung des JSON-Strings in summary zurück.
		 */
		public String displaySummary(String json)
		{
			// Builds the text by plain substring search, not by JSON parsing. Each key found after
			// position zero adds a fragment, and a key at position zero is never matched.
			if (json == null)
				return "";
			
			StringBuilder sbSummary = new StringBuilder();
			
			int begin = json.indexOf("vaccinationDate");
			if (begin > 0)
			{
				int end = json.indexOf("]", begin);
				if (end > 0)
				{
					// Skips the key and the three characters after it. Three comma-separated parts
					// are reversed and joined with dots, so Y,M,D becomes D.M.Y; fewer parts are
					// shown raw.
					String dateString = json.substring(begin+18, end);
					String[] dateSplit = dateString.split(",");
					String formattedDate;
					if (dateSplit.length > 2)
						formattedDate = dateSplit[2] + "." + dateSplit[1] + "." + dateSplit[0];
					else
						formattedDate = dateString;
					sbSummary.append("Impfdatum ").append(formattedDate);
				}
			}

			begin = json.indexOf("vaccineName");
			if (begin > 0)
			{
				int end = json.indexOf("}", begin);
				if (end > 0)
				{
					// Skips the key and the two characters after it, up to the next closing brace.
					// The leading comma is kept even when no date fragment came before.
					sbSummary.append(", Impfstoff ").append(json.substring(begin+13, end));
				}
			}
			
			begin = json.indexOf("indicationSummaries");
			if (begin > 0)
			{
				int end = json.indexOf("]", begin);
				if (end > 0)
				{
					// Here the closing bracket is included in the fragment, unlike the date, which
					// stops before it.
					sbSummary.append(", Indikationen ").append(json.substring(begin+21, end+1));
				}
			}

			begin = json.indexOf("titerSummaries");
			if (begin > 0)
			{
				int end = json.indexOf("]", begin);
				if (end > 0)
				{
					sbSummary.append(", Titer ").append(json.substring(begin+16, end+1));
				}
			}
			
			// No recognised key leaves the builder empty, so unknown formats are still shown in
			// full.
			if (sbSummary.length() == 0)
			{
				// Gib den originalen json-String zurück
				return json;
			}
			
			return sbSummary.toString();
		}

		/*
		 * Zeige die Signaturzeit im Format "dd.mm.yyyy <Uhrzeit>" statt im ISO-Format an.
		 */
		public String displaySigned(String isoDatetime)
		{
			// Turns YYYY-MM-DDThh:mm:ss into DD.MM.YYYY hh:mm:ss, keeping the time part unchanged.
			// A value without T, such as the empty string of an unsigned document, yields an empty
			// cell.
			if (isoDatetime == null)
				return "";
			
			String[] datetimeSplit = isoDatetime.split("T");
			StringBuilder sbSigned = new StringBuilder();
			
			if (datetimeSplit.length > 1)
			{
				String date = datetimeSplit[0];
				String[] dateSplit = date.split("-");
				if (dateSplit.length > 2)
				{
					sbSigned.append(dateSplit[2]).append(".").append(dateSplit[1]).append(".").append(dateSplit[0]);
					sbSigned.append(" ").append(datetimeSplit[1]);
				}
			}
			return sbSigned.toString();
		}
		
		public MioTableModel(List<Mio> mios)
		{
			this.mioList = mios;
		}
		
		@Override
		public int getRowCount()
		{
			// Follows the list currently held, so after setMioList the row count changes only once
			// an event tells the table.
			return mioList.size();
		}
	
		@Override
		public int getColumnCount()
		{
			return columnNames.length;
		}
	
		@Override
		public String getColumnName(int columnIndex)
		{
			return columnNames[columnIndex];
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			Mio mio = mioList.get(rowIndex);
	
			if (mio == null)
				return "";
			
			switch (columnIndex)
			{
				case 0:
					return mio.getCreationTime();
					
				case 1:
					// Konvertierung aus dem EVA-Format
					return displaySummary(MumpsHelper.stringEVA2Java(mio.getSummary()));

				case 2:
					// Die Signaturzeit in ein lesbares Format konvertieren.
					return displaySigned(mio.getSigned());

				default:
					return "";
			}
		}
	}

	/**
	 * Reads every document of the dialog's category and patient from the database on a background
	 * thread and publishes them sorted by index as RESULT. The type argument is not stored; the
	 * enclosing dialog's category is used instead.
	 */
	private class MioWorker extends SwingWorker<List<Mio>,Void>
	{
		private Logger logger;

		public MioWorker(String type, Logger logger)
		{
			this.logger = logger;
		}
		
		@Override
		protected List<Mio> doInBackground() throws Exception
		{
			List<Mio> mios = new ArrayList<>();

			// Ohne gültige Datenbankverbindung können keine Dokumente abgerufen werden.
			EVAConnector connector = evaClient.getEVAConnector();
			// Fails before any read when there is no connector or direct connection. done then
			// publishes an empty list.
			if (connector == null || connector.getEVADirect() == null)
			{
				throw new RemoteException("Es besteht keine Datenbankverbindung.");
			}
			
			// Einträge zu Kategorie und Patient lesen
			Globals mioGlobals = connector.getGlobals(uci, "MIO", 3, new String[] { category, String.valueOf(patientId) });
			
			// Die Schlüssel sind die fortlaufenden Nummern der Dokumente
			for (Map.Entry<String, GlobalMap> entry : mioGlobals.getGlobalMap().getGlobalMap().entrySet())
			{
				// Only purely numeric subscripts are documents; any other key at this level is
				// skipped.
				String indexString = entry.getKey();
				if (! indexString.matches("\\d+"))
					continue;
				
				int index = Integer.parseInt(indexString);

				GlobalMap mioMap = mioGlobals.getGlobalMap().get(indexString);
				
				GlobalMap testVorhanden;
				String documentUUID;
				testVorhanden = mioMap.get("documentUUID");
				// A missing node or a node without a value becomes an empty string, so every Mio
				// field is non-null.
				if (testVorhanden!= null && testVorhanden.getValue()!=null)
					documentUUID = testVorhanden.getValue().getValue();
				else
					documentUUID = "";

				String creationTime;
				testVorhanden = mioMap.get("creationTime");
				if (testVorhanden!= null && testVorhanden.getValue()!=null)
					creationTime = testVorhanden.getValue().getValue();
				else
					creationTime = "";

				String formatCode;
				testVorhanden = mioMap.get("formatCode");
				if (testVorhanden!= null && testVorhanden.getValue()!=null)
					formatCode = testVorhanden.getValue().getValue();
				else
					formatCode = "";

				String summary;
				testVorhanden = mioMap.get("summary");
				if (testVorhanden!= null && testVorhanden.getValue()!=null)
					summary = testVorhanden.getValue().getValue();
				else
					summary = "";

				String requiredAction;
				testVorhanden = mioMap.get("requiredAction");
				if (testVorhanden!= null && testVorhanden.getValue()!=null)
					requiredAction = testVorhanden.getValue().getValue();
				else
					requiredAction = "";

				String requiredSignature;
				testVorhanden = mioMap.get("requiredSignature");
				if (testVorhanden!= null && testVorhanden.getValue()!=null)
					requiredSignature = testVorhanden.getValue().getValue();
				else
					requiredSignature = "";

				String signed;
				testVorhanden = mioMap.get("signed");
				if (testVorhanden!= null && testVorhanden.getValue()!=null)
					signed = testVorhanden.getValue().getValue();
				else
					signed = "";

				Mio mio = new Mio(
					index,
					documentUUID,
					creationTime,
					formatCode,
					summary,
					requiredAction,
					requiredSignature,
					signed);
				
				// Nach Index aufsteigend sortiert einfügen
				int position = mios.size();
				// Walks back from the end past larger indices. With indices 1, 3 and 7 already
				// present, index 5 stops at position 2 and is inserted before 7.
				while (position > 0)
				{
					if (mios.get(position-1).getIndex() > index)
						position--;
					else
						break;
				}

				mios.add(position, mio);
			}
			
			return mios;
		}
		
		@Override
		protected void done()
		{
			// Interruption and cancellation are not logged; only execution errors are.
			List<Mio> loadedMios = null;
			try
			{
				// The result is kept locally. If get() fails, nothing was loaded, and an empty
				// list is published below.
				loadedMios = get();
			}
			catch (InterruptedException ex)
			{
			}
			catch (ExecutionException ex)
			{
				logger.log(Level.WARNING, "Fehler beim Abrufen der Dokumente: " + ex.getMessage());
			}
			catch (CancellationException ex)
			{
			}
			finally
			{
				if (loadedMios == null)
					loadedMios  = Collections.emptyList();
				firePropertyChange("RESULT", null, loadedMios);
			}
		}
	}
}
