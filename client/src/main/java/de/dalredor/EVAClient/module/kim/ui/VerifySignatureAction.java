/*
 * Adds a menu or toolbar action that has a document's signature checked by the TI connector and
 * shows the outcome. A first SwingWorker, run behind a ProgressDialog, calls
 * SignUtilities.verifyDocumentCurl and hands its raw string back through the "RESULT" property.
 * The string is sorted into a cancellation, an error reply, an incomplete reply or a successful
 * reply. A success goes on to showSignatureInfoDialog, where a second worker decodes the Base64
 * XML report into text fields and a shared StringBuilder of notes. A modal dialog then lists the
 * fields and shows any notes in red.
 */
package de.dalredor.EVAClient.module.kim.ui;

import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;
import de.dalredor.EVAClient.module.kim.secure.SignUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import static org.apache.commons.text.StringEscapeUtils.escapeHtml4;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Swing action bound to one AbstractBean.Document at a time; the document can be swapped later
 * without building a new action.
 */
public class VerifySignatureAction extends AbstractAction {

	/**
	 * Loaded once in the static block and shared by every instance as both the small and the large
	 * icon.
	 */
	private static final ImageIcon icon;

	static {
		icon = Icons.getSmallImageIcon("actions", "view-certificate-sign");
	}

	/**
	 * May be null; the action is then disabled, so actionPerformed normally runs only with a
	 * document present.
	 */
	private AbstractBean.Document document;
	private SimpleDateFormat dateFormat;

	public VerifySignatureAction(AbstractBean.Document document) {
		super("Signatur prüfen");
		this.dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		this.document = document;
		// Disabling on null keeps showSignatureInfoDialog's document.getFileName() calls from
		// seeing a null document.
		setEnabled(document != null);
		putValue(MNEMONIC_KEY, KeyEvent.VK_I);
		putValue(SMALL_ICON, icon);
		putValue(LARGE_ICON_KEY, icon);
		putValue(SHORT_DESCRIPTION, "Die Signatur des Dokuments überprüfen");
	}

	/**
	 * Swaps the target document and recomputes the enabled state the same way the constructor
	 * does.
	 */
	public void setDocument(AbstractBean.Document document) {
		this.document = document;
		setEnabled(document != null);
	}

	@Override
	public void actionPerformed(final ActionEvent ev) {
		SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {
			@Override
			protected String doInBackground() throws Exception {
				// The EIO value is passed as its decimal string form; the document field is read
				// by the worker thread when it runs.
				return SignUtilities.verifyDocumentCurl(KIM.evaConnector, KIM.uci,
						String.valueOf(KIM.evaClient.getEIO()), document);
			}

			@Override
			protected void done() {
				// Starts as null so the finally block publishes null as RESULT whenever get()
				// throws.
				String retVal = null;
				try {
					retVal = get();
				} catch (InterruptedException | CancellationException ex) {
					KIM.logger.log(Level.INFO, "Abbruch");
					return;
				} catch (ExecutionException ex) {
					KIM.logger.log(Level.WARNING, "Fehler", ex);
					return;
				} finally {
					// The finally block also runs on the early returns above, so the progress
					// dialog is always told the work is complete.
					firePropertyChange("PROGRESS", null, 100);
					firePropertyChange("RESULT", null, retVal);
				}
			}
		};

		ProgressDialog verifySignaturDialog = new ProgressDialog(KIM.evaClient, worker, KIM.mainPanel,
				null, true, null, true, KIM.pluginName,
				"Signatur überprüfen",
				"Die Signatur des Dokuments wird vom TI-Konnektor geprüft...");
		// The connector reports no partial progress, so the bar is switched to indeterminate
		// before the dialog is shown.
		worker.firePropertyChange("INDETERMINATE", null, true);
		String result = (String) verifySignaturDialog.showDialog();
		if (result == null) {
			// null comes from a cancel, which needs no message, or from a failed connector call.
			if (!worker.isCancelled()) {
				OkDialog.getInstance(KIM.evaClient).showDialog(null, null, 1,
						KIM.pluginName, "Signatur überprüfen", "Die Signatur konnte nicht überprüft werden.");
			}
			return;
		}
		// Any reply without the success prefix counts as an error. The text after the first ">>"
		// is shown as the message, for example "E>>Timeout" gives "Timeout", and a reply without
		// ">>" is shown whole.
		if (!result.startsWith("0>>>>")) {
			String[] resultSplit = result.split(">>");
			String message;
			if (resultSplit.length > 1) {
				message = resultSplit[1];
			} else {
				message = resultSplit[0];
			}
			OkDialog.getInstance(KIM.evaClient).showDialog(null, null, 1,
					KIM.pluginName, "Signatur überprüfen", """
					<html>Fehler beim Überprüfen der Signatur: %s</html>""".formatted(escapeHtml4(message)));
			return;
		}

		// Drops the five-character "0>>>>" prefix. For example, "0>>>>a<<b<<c<<XML" becomes
		// "a<<b<<c<<XML" and splits into four parts, with the Base64 report at index 3.
		result = result.substring(5);
		String[] resultSplit = result.split("<<");
		// Fewer than three parts is rejected here. Exactly three parts passes, but the info dialog
		// then shows only the default "Nicht vorhanden" values, because the report is read only
		// when a fourth part exists.
		if (resultSplit.length < 3) {
			OkDialog.getInstance(KIM.evaClient).showDialog(null, null, 1,
					KIM.pluginName, "Signatur überprüfen", """
					<html>Die Antwort auf die Anfrage ist unvollständig: %s</html>""".formatted(escapeHtml4(result)));
			return;
		}

		showSignatureInfoDialog(resultSplit);
	}

	/**
	 * Fills six display fields from the connector's XML report in a background worker, then builds
	 * and shows a modal result dialog. Any field the report does not provide keeps its "Nicht
	 * vorhanden" default.
	 */
	private void showSignatureInfoDialog(String[] resultSplit) {
		JTextField documentField = new JTextField(document.getFileName(), 40);
		documentField.setEditable(false);
		Font boldFont = new Font(documentField.getFont().getName(), Font.BOLD,
				documentField.getFont().getSize());
		final JTextField verificationTimeField = new JTextField("Nicht vorhanden", 40);
		verificationTimeField.setEditable(false);
		final JTextField verificationValueField = new JTextField("Nicht vorhanden", 40);
		verificationValueField.setEditable(false);
		verificationValueField.setFont(boldFont);
		final JTextField nameField = new JTextField("Nicht vorhanden", 40);
		nameField.setEditable(false);
		final JTextArea timestampArea = new JTextArea("Nicht vorhanden");
		timestampArea.setEditable(false);
		final JTextArea certificateArea = new JTextArea("Nicht vorhanden");
		certificateArea.setEditable(false);
		// Collects HTML fragments for problems found while parsing. It is written by the worker
		// and read once the progress dialog has returned, and each writer prefixes "<br>" when
		// text is already present.
		final StringBuilder hinweisText = new StringBuilder();

		SwingWorker<Boolean, Void> swingWorker = new SwingWorker<Boolean, Void>() {
			@Override
			protected Boolean doInBackground() throws Exception {
				// Index 3 holds the Base64-encoded XML report; without it the worker does nothing
				// and returns.
				if (resultSplit.length > 3) {
					// Auswerten des Ergebnisses
					KIM.logger.log(Level.INFO, "Das Ergebnis der Signaturprüfung wird ausgewertet");

					try {
						// An invalid Base64 string throws IllegalArgumentException, which the
						// outer catch turns into an ExecutionException for done().
						String xmlData = new String(Base64.getDecoder().decode(resultSplit[3]),
								Charset.forName("ISO-8859-15"));
						SAXReader reader = new SAXReader();
						// Keine externen Entitäten auflösen
						reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						Document resultDocument = reader.read(new StringReader(xmlData));

						// local-name() matches elements whatever their namespace prefix. The
						// following lookups also search the whole document, not just below
						// VerificationResult; they run only when this node exists.
						Node verificationResult = resultDocument.selectSingleNode("//*[local-name()='VerificationResult']");
						if (verificationResult != null) {
							Node highLevelResult = resultDocument.selectSingleNode(".//*[local-name()='HighLevelResult']");
							if ((highLevelResult != null) && (highLevelResult.getText() != null)) {
								// The three known verdicts set text and a green, red or yellow
								// background. Any other value leaves the field at its default and
								// adds the raw value, escaped, to the notes.
								switch (highLevelResult.getText()) {
									case "VALID":
										verificationValueField.setText("Die Signatur ist gültig.");
										verificationValueField.setBackground(Color.GREEN);
										break;
									case "INVALID":
										verificationValueField.setText("Die Signatur ist ungültig.");
										verificationValueField.setBackground(Color.RED);
										break;
									case "INCONCLUSIVE":
										verificationValueField.setText("Die Gültigkeit der Signatur konnte nicht vollständig geprüft werden.");
										verificationValueField.setBackground(Color.YELLOW);
										break;
									default:
										if (hinweisText.length() != 0) {
											hinweisText.append("<br>");
										}
										hinweisText.append("Unerwartete Ergebnismeldung beim Prüfen der Signatur. Fehlermeldung:<br>"
												+ escapeHtml4(highLevelResult.getText()));
								}
							}

							Node timestamp = resultDocument.selectSingleNode(".//*[local-name()='Timestamp']");
							// Blank or missing timestamps are skipped, so the area keeps "Nicht
							// vorhanden".
							if ((timestamp != null) && (timestamp.getText() != null) && !timestamp.getText().trim().isEmpty()) {
								try {
									// Instant.parse expects an ISO-8601 instant in UTC, which is
									// shown in the system time zone.
									timestampArea.setText(Instant.parse(timestamp.getText())
											.atZone(ZoneId.systemDefault())
											.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss z")));
								} catch (DateTimeParseException e) {
									KIM.logger.log(Level.WARNING, "Fehler beim Einlesen des Signaturzeitpunkts", e);
									if (hinweisText.length() != 0) {
										hinweisText.append("<br>");
									}
									hinweisText.append("Der Signaturzeitpunkt konnte nicht ausgelesen werden. Fehlermeldung:<br>"
											+ escapeHtml4(e.getLocalizedMessage()));
								}
							}

							// Only the embedded-timestamp type adds a line. If no Timestamp was
							// parsed, that line is appended to the "Nicht vorhanden" default.
							Node timestampType = resultDocument.selectSingleNode(".//*[local-name()='TimestampType']");
							if ((timestampType != null) && (timestampType.getText() != null)) {
								switch (timestampType.getText()) {
									case "SIGNATURE_EMBEDDED_TIMESTAMP":
										timestampArea.append("\nDie Signatur enthält einen eingebetten Zeitstempel.");
										break;
									default:
										break;
								}
							}

							// Only a VerificationTimeInfo that is a direct child of
							// VerificationReport counts.
							Node verificationTimeInfo = resultDocument.selectSingleNode("//*[local-name()='VerificationReport']/*[local-name()='VerificationTimeInfo']");
							if ((verificationTimeInfo != null) && (verificationTimeInfo.getText() != null)) {
								Node verificationTime = verificationTimeInfo.selectSingleNode(".//*[local-name()='VerificationTime']");
								if ((verificationTime != null) && (verificationTime.getText() != null)
										&& !verificationTime.getText().trim().isEmpty()) {
									// No local catch here, so an unparsable time ends the worker
									// through done()'s ExecutionException branch.
									verificationTimeField.setText(Instant.parse(verificationTime.getText())
											.atZone(ZoneId.systemDefault())
											.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss z")));
								}
							}

							Node certificateValue = resultDocument.selectSingleNode("//*[local-name()='CertificateValidity']/*[local-name()='CertificateValue']");
							if ((certificateValue != null) && (certificateValue.getText() != null)) {
								try {
									CertificateFactory cf = CertificateFactory.getInstance("X509");
									// The element holds bare Base64 certificate text, so it is
									// wrapped in PEM header and footer lines so that
									// CertificateFactory can parse it.
									InputStream cs = new ByteArrayInputStream(("-----BEGIN CERTIFICATE-----\n"
											+ certificateValue.getText()
											+ "\n-----END CERTIFICATE-----").getBytes());
									X509Certificate cert = (X509Certificate) cf.generateCertificate(cs);

									// Takes the text after the first "CN=" up to the next comma.
									// For example, "CN=Dr. A,O=Praxis,C=DE" gives "Dr. A", and
									// with no comma the rest of the string is used.
									String name = cert.getSubjectX500Principal().getName();
									int start = name.indexOf("CN=");
									if (start >= 0) {
										String tmpName = name.substring(start + 3);
										int end = tmpName.indexOf(",");
										if (end > 0) {
											nameField.setText(tmpName.substring(0, end));
										} else {
											nameField.setText(tmpName);
										}
									}

									certificateArea.setText("Version: \tX509v" + cert.getVersion());
									certificateArea.append("\nSeriennr.: \t" + cert.getSerialNumber());
									name = cert.getIssuerX500Principal().getName();
									// Same cut-and-trim approach as for CN, using "O=" in the
									// issuer name; "n.v." is shown when it is absent.
									start = name.indexOf("O=");
									certificateArea.append("\nAussteller: \t");
									if (start >= 0) {
										String tmpName = name.substring(start + 2);
										int end = tmpName.indexOf(",");
										if (end > 0) {
											certificateArea.append(tmpName.substring(0, end));
										} else {
											certificateArea.append(tmpName);
										}
									} else {
										certificateArea.append("n.v.");
									}

									try {
										Date validFrom = cert.getNotBefore();
										certificateArea.append("\nGültig von: \t");
										if (validFrom != null) {
											certificateArea.append(validFrom.toInstant()
													.atZone(ZoneId.systemDefault())
													.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss z")));
										} else {
											certificateArea.append("n.v.");
										}

										Date validTo = cert.getNotAfter();
										certificateArea.append("\nGültig bis: \t");
										if (validTo != null) {
											certificateArea.append(validTo.toInstant()
													.atZone(ZoneId.systemDefault())
													.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss z")));
										} else {
											certificateArea.append("n.v.");
										}
									} catch (DateTimeParseException e) {
										KIM.logger.log(Level.WARNING, "Fehler beim Einlesen der Signaturgültigkeit", e);
										if (hinweisText.length() != 0) {
											hinweisText.append("<br>");
										}
										hinweisText.append("Die Signaturgültigkeit konnte nicht ausgelesen werden. Fehlermeldung:<br>"
												+ escapeHtml4(e.getLocalizedMessage()));
									}
								} catch (CertificateException ex) {
									KIM.logger.log(Level.WARNING, "Fehler beim Einlesen des Signaturzertifikats", ex);
									if (hinweisText.length() != 0) {
										hinweisText.append("<br>");
									}
									hinweisText.append("Der Signierer konnte nicht ausgelesen werden. Fehlermeldung:<br>"
											+ escapeHtml4(ex.getLocalizedMessage()));
								}
							}
						}
					} catch (IllegalArgumentException | DocumentException ex) {
						// Wrapping the error in ExecutionException routes it to done(), which
						// records a note; the result dialog is still shown afterwards.
						throw new ExecutionException("Die Signatur konnte nicht überprüft werden" , ex);
					}
				}
				// The Boolean result is always null; the fields and notes carry the outcome.
				return null;
			}

			@Override
			protected void done() {
				// Errors become a note rather than a separate message box, so the result dialog
				// that follows explains them.
				Boolean retVal = null;
				try {
					retVal = get();
				} catch (InterruptedException | CancellationException e) {
					KIM.logger.log(Level.INFO, "Abbruch");
					return;
				} catch (ExecutionException e) {
					KIM.logger.log(Level.WARNING, "Fehler beim Auslesen der Signaturinformationen", e);
					hinweisText.append("Die Signaturinformation konnte nicht ausgelesen werden.<br>"
							+ "Möglicherweise ist die Datei keine PDF-Datei oder enthält kein Signatur.<br>"
							+ "Fehlermeldung:<br>" + escapeHtml4(e.getLocalizedMessage()));
					return;
				} finally {
					// Runs on every path, including the early returns, so the progress dialog
					// always receives completion and a (null) RESULT.
					firePropertyChange("PROGRESS", null, 100);
					firePropertyChange("RESULT", null, retVal);
				}
			}
		};

		ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker,
				KIM.evaClient.getMainFrame(), null, false, null, true, "KIM",
				"Signaturinformation",
				"<html>Die Signatur der PDF-Datei <b>" + escapeHtml4(document.getFileName()) + "</b> wird ausgelesen...</html>");
		// The result dialog is built only after this returns, and the notes are read at that
		// point.
		progressDialog.showDialog();

		// Modal over the main frame, so setVisible(true) at the end blocks until the user closes
		// it.
		final JDialog signatureDialog = new JDialog(KIM.evaClient.getMainFrame(),
				"Prüfdokumentation zur Datei " + document.getFileName(), true);

		// One action serves both the OK button and the Escape key binding, so both close the
		// dialog the same way.
		Action exitAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				signatureDialog.dispose();
			}
		};

		JPanel contentPanel = new JPanel(new MigLayout());
		contentPanel.add(new JLabel("Signierte PDF-Datei"));
		contentPanel.add(new JTextField(document.getFileName()), "gap para, growx, wrap");

		contentPanel.add(new JLabel("Prüfzeitpunkt"));
		contentPanel.add(verificationTimeField, "gap para, growx, wrap");

		contentPanel.add(new JLabel("Prüfergebnis"));
		contentPanel.add(verificationValueField, "gap para, growx, wrap");

		contentPanel.add(new JLabel("Signierer"));
		contentPanel.add(nameField, "gap para, growx, wrap");

		contentPanel.add(new JLabel("Signaturzeitpunkt"));
		contentPanel.add(timestampArea, "gap para, growx, wrap");

		contentPanel.add(new JLabel("Signaturzertifikat"));
		contentPanel.add(certificateArea, "gap para, growx, wrap");

		// The notes label is added only when something went wrong, and it is wrapped in <html>
		// tags so that the "<br>" separators render as line breaks.
		if (hinweisText.length() != 0) {
			hinweisText.insert(0, "<html>").append("</html>");
			JLabel hinweisLabel = new JLabel(hinweisText.toString());
			hinweisLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
			hinweisLabel.setFont(hinweisLabel.getFont().deriveFont(hinweisLabel.getFont().getStyle(),
					hinweisLabel.getFont().getSize2D() + 1));
			hinweisLabel.setOpaque(true);
			hinweisLabel.setForeground(Color.RED.darker());
			hinweisLabel.setBackground(Color.WHITE);
			contentPanel.add(hinweisLabel, "span, growx, wrap");
		}
		contentPanel.add(new JSeparator(), "span, growx, wrap");

		JButton okButton = new JButton("OK");
		okButton.setMnemonic(KeyEvent.VK_O);
		okButton.addActionListener(exitAction);

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(okButton);

		// The client's icon images are copied only when it returns some; otherwise the dialog
		// keeps its default icon.
		if (KIM.evaClient.getIconImages() != null) {
			signatureDialog.setIconImages(KIM.evaClient.getIconImages());
		}
		signatureDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		signatureDialog.setLayout(new MigLayout());
		signatureDialog.setResizable(false);
		// MigLayout docking places the fields at the top and the OK button below them.
		signatureDialog.add(contentPanel, "north");
		signatureDialog.add(buttonPanel, "center");
		signatureDialog.getRootPane().setDefaultButton(okButton);
		// Escape is bound at the root pane for the whole window, so it closes the dialog wherever
		// the focus is.
		signatureDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
		signatureDialog.getRootPane().getActionMap().put("ESC", exitAction);
		okButton.requestFocusInWindow();
		signatureDialog.pack();
		signatureDialog.setLocationRelativeTo(KIM.mainPanel);
		signatureDialog.setVisible(true);
	}
}
