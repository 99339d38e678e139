/*
 * Fills a Swing header block for one KIM message bean: subject, sender, recipients, date, document
 * labels and archived or read flags, then rows that link related messages and rows that report
 * acknowledgement status. The constructor does all the work once. initComponents builds the fixed
 * panel tree, the setters fill it, and the service type plus the X-KIM header prefix decide which
 * rows go into pnlSubDetails and pnlInfo. Those two panels are attached only when they received
 * children. Link actions select another bean in KIM.mainPanel, and hint buttons prebuild German
 * HTML text that an OkDialog shows on click. isMoreThan72Hours counts weekday hours and drives
 * every overdue warning.
 */
package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.StyledLabelBuilder;

import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.EVAClientHelper;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;
import de.dalredor.EVAClient.module.kim.data.MessageBean;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import de.dalredor.EVAClient.module.kim.data.fields.Colors;
import de.dalredor.EVAClient.module.kim.data.misc.BackingFileParser;
import de.dalredor.EVAClient.module.kim.ui.misc.WrappingPanel;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.text.StringEscapeUtils;
import org.jdesktop.swingx.JXHyperlink;

public class HeaderPanel extends JPanel {
	/**
	 * Flag icons are loaded once per class; setFlags puts one of them into pnlFlags for each
	 * positive archived or seen timestamp.
	 */
	private static final ImageIcon ICON_archived = Icons.getSmallImageIcon("abasoft", "evaarchiv");
	private static final ImageIcon ICON_mailread = Icons.getSmallImageIcon("status", "mail-read");
	/**
	 * Margins come from the look-and-feel key TextPane.contentMargins, with 4,6,4,6 used when the
	 * key is absent. They are read once at class load and reused by every instance for the date
	 * labels and the left edge of pnlPersonal.
	 */
	private static Insets insets = UIManager.getInsets("TextPane.contentMargins") == null ? new Insets(4, 6, 4, 6) : UIManager.getInsets("TextPane.contentMargins");
	/**
	 * The outer compound border is applied outermost first: a 2 px rollover-coloured bottom line,
	 * then a 1 px edge-coloured line inside it, then padding of 6 px on top and 18 px on the left
	 * and right.
	 */
	private static final Border headerBorder = BorderFactory
			.createCompoundBorder(
					BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, Colors.nimbusRolloverRow),
							BorderFactory.createMatteBorder(0, 0, 1, 0, Colors.nimbusEdge)),
					BorderFactory.createEmptyBorder(6, 18, 0, 18));

	/**
	 * Width 0 and height 100. The constructor uses it both as the minimum and, when there is no
	 * bean, as the preferred size.
	 */
	private static final Dimension minimumSize = new Dimension(0, 100);

	/**
	 * These panes are read-only SelectableTextPane instances, so header values can be selected and
	 * copied, unlike plain labels.
	 */
	private JTextPane txtpnSubject;
	private JTextPane txtpnFrom;
	private JTextPane txtpnTo;
	private JTextPane txtpnCc;

	/**
	 * pnlTop holds pnlTopInfo (subject and flags) at NORTH and pnlDetails at CENTER, and gets
	 * pnlSubDetails at SOUTH only when it is filled. pnlFooter sits in the centre of this panel,
	 * and pnlInfo goes to its SOUTH only when non-empty.
	 */
	private JPanel pnlTop;
	private JPanel pnlFooter;
	private JPanel pnlFlags;
	private JPanel pnlSubDetails;
	private JPanel pnlPersonal;
	private JPanel pnlDate;
	private JPanel pnlTopInfo;
	private JPanel pnlDetails;
	private JPanel pnlInfo;

	private JLabel lblFrom;
	private JLabel lblTo;
	private JLabel lblCc;
	private JLabel lblDate;
	private JLabel lblDateFor;

	/**
	 * folderName only changes which timestamp is shown as the date. All link and status rows are
	 * derived from the bean's service type, its X-KIM header prefix and its MDN, Quitt and mini
	 * protocol timestamps and IDs.
	 */
	public HeaderPanel(final AbstractBean bean, final String folderName) {
		setMinimumSize(minimumSize);
		setBackground(Colors.nimbusSimpleStriping);
		setBorder(headerBorder);
		// Must run before any setter, because the setters write into panes and panels that
		// initComponents creates.
		initComponents();
		// Without a bean, the subject, address and date block is hidden and the panel keeps its
		// 100 px minimum height with an empty footer.
		if (bean == null) {
			pnlTop.setVisible(false);
			setPreferredSize(minimumSize);
			return;
		}
		final Service service = bean.getServiceType();
		// For QSPB, the second ';'-separated field of the X-KIM header goes into the subject. A
		// header "a;b;c" with subject "s" shows "QSPB-b (s)". A header without ';' falls back to
		// the plain subject.
		if (service == Service.QSPB && bean.getXKIMHeader().split(";").length > 1) {
			setSubject("QSPB-" + bean.getXKIMHeader().split(";")[1] + " (" + bean.getSubject() + ")");
		} else {
			setSubject(bean.getSubject());
		}
		setFrom(bean.getSenderString(false));
		setTo(bean.getRecipientsString());
		setCc(bean.getRecipientsCcString());
		// In the folder "INBX", a positive sent timestamp wins. Otherwise, and in every other
		// folder, the bean's own timestamp is shown; setDate turns values below 1 into "Nicht
		// versendet".
		setDate((Objects.equals(folderName, "INBX") && bean.getSentTimestamp() > 0L ? bean.getSentTimestamp() : bean.getTimestamp()));
		setDocuments(bean.getDocuments());
		setFlags(bean);

		// Other AbstractBean subtypes stop after the basic fields and get no reference or status
		// rows.
		if (!(bean instanceof MessageBean))
			return;
		// Vertical MigLayout gap scaled by the font size factor; the float is truncated, so a
		// factor of 1.3 gives 6.5 and then 6 px.
		final int vgap = (int) (5f * Icons.getFontSizeFactor());

		// For OneClick and HDRG, the In-Reply-To row is an error note when the field is blank on a
		// message whose header starts with an MDN prefix. Otherwise a link is shown whenever the
		// field has a value.
		if (service == Service.OneClick || service == Service.HDRG) {
			final JLabel labelInReplyTo = new JLabel("Als Antwort auf");
			labelInReplyTo.setToolTipText("In-Reply-To");
			labelInReplyTo.setForeground(Color.GRAY);

			if (bean.getInReplyTo().isBlank() && (bean.getXKIMHeader().startsWith(Service.OneClick.getValueForMDN(false)) || bean.getXKIMHeader().startsWith(Service.HDRG.getValueForMDN(false)))) {
				pnlSubDetails.add(labelInReplyTo, "trailing");
				JLabel label = new JLabel("<html>Fehler: Das Header-Feld <b>In-Reply-To</b> ist nicht vorhanden</html>");
				label.setForeground(Color.RED.darker());
				pnlSubDetails.add(label, "gap para, wrap");

			} else if (!bean.getInReplyTo().isBlank()) {
				pnlSubDetails.add(labelInReplyTo, "trailing");
				final String linkInReplyTo = bean.getLinkInReplyTo();
				// getClickAction names the action with the message ID, so the link text is the ID.
				// The link stays clickable even without a target and then opens a "not present"
				// dialog.
				final JXHyperlink hyperlink = new JXHyperlink(getClickAction(linkInReplyTo, bean.getInReplyTo()));
				// A null or blank link means no stored message matched the ID, so the link is
				// drawn dark red with an explanatory tooltip.
				if (linkInReplyTo != null && !linkInReplyTo.isBlank()) {
					hyperlink.setToolTipText("Hier klicken, um die ursprüngliche Nachricht anzuzeigen");
				} else {
					hyperlink.setUnclickedColor(Color.RED.darker());
					hyperlink.setToolTipText("Eine ursprüngliche Nachricht mit der angezeigten Message-ID wurde nicht gesendet");
				}

				pnlSubDetails.add(hyperlink, "gap para, wrap");
			}
		}

		final JLabel labelOriginalMsgID = new JLabel("Ursprüngliche Nachricht");
		labelOriginalMsgID.setToolTipText("Original-Message-ID");
		labelOriginalMsgID.setForeground(Color.GRAY);

		// The missing-ID error applies only to OneClick or HDRG messages whose header starts with
		// that service's MDN prefix. The linked row below is added for any service that carries an
		// Original-Message-ID.
		if ((bean.getOriginalMsgID() == null || bean.getOriginalMsgID().isBlank()) && (service == Service.OneClick || service == Service.HDRG) && bean.getXKIMHeader().startsWith(service.getValueForMDN(false))) {
			pnlSubDetails.add(labelOriginalMsgID, "trailing");
			JLabel label = new JLabel("<html>Fehler: Der Nachrichteninhalt <b>Original-Message-ID</b> ist nicht vorhanden</html>");
			label.setForeground(Color.RED.darker());
			pnlSubDetails.add(label, "gap para, wrap");
		} else if (bean.getOriginalMsgID() != null && !bean.getOriginalMsgID().isBlank()) {
			pnlSubDetails.add(labelOriginalMsgID, "trailing");
			final String linkOriginal = bean.getLinkOriginal();
			final JXHyperlink hyperlink = new JXHyperlink(getClickAction(linkOriginal, bean.getOriginalMsgID()));
			if (linkOriginal != null && !linkOriginal.isBlank()) {
				hyperlink.setToolTipText("Hier klicken, um die ursprüngliche Nachricht anzuzeigen");
			} else {
				hyperlink.setUnclickedColor(Color.RED.darker());
				hyperlink.setToolTipText("Eine ursprüngliche Nachricht mit der angezeigten Original-Message-ID wurde nicht gesendet");
			}
			pnlSubDetails.add(hyperlink, "gap para, wrap");
		}

		// For all other services, the In-Reply-To row has no error case and no red marking; the
		// tooltip is the same whether or not a target exists.
		if (service != Service.OneClick && service != Service.HDRG) {
			if (!bean.getInReplyTo().isBlank()) {
				final JLabel label = new JLabel("Als Antwort auf");
				label.setToolTipText("In-Reply-To");
				label.setForeground(Color.GRAY);
				final JXHyperlink hyperlink = new JXHyperlink(getClickAction(bean.getLinkInReplyTo(), bean.getInReplyTo()));
				hyperlink.setToolTipText("Hier klicken, um die ursprüngliche Nachricht anzuzeigen");

				pnlSubDetails.add(label, "trailing");
				pnlSubDetails.add(hyperlink, "gap para, wrap");
			}
		}

		// With an MDN message ID, the row label depends on the service, and eArztbrief and
		// eNachricht get no row at all. The switch needs a non-null service type, since switching
		// on a null enum throws NullPointerException.
		if (!bean.getMdnMsgID().isBlank()) {
			String labelText = null;
			String toolTipText = null;
			switch (service) {
				case DaleUV:
				case eDMP:
				case eHKS:
					labelText = "Quittung";
					break;
				case eArztbrief:
				case eNachricht:
					labelText = null;
					break;
				case QSPB:
					labelText = "Empfangsbestätigung";
					break;

				default:
					labelText = "Eingangsbestätigung";
					toolTipText = "Technische Rückmeldung";
					break;
			}
			if (labelText != null) {
				final JLabel label = new JLabel(labelText);
				label.setToolTipText(toolTipText);
				label.setForeground(Color.GRAY);
				final JXHyperlink hyperlink = new JXHyperlink(getClickAction(bean.getLinkMdn(), bean.getMdnMsgID()));
				hyperlink.setToolTipText("Hier klicken, um die ursprüngliche Nachricht anzuzeigen");

				pnlSubDetails.add(label, "trailing");
				pnlSubDetails.add(hyperlink, "gap para, wrap");
			}
		} else if (bean.getMdnTimestamp() < 1L) {
			if (bean.getXKIMHeader().startsWith(Service.OneClick.getValueForHeader(false)) || bean.getXKIMHeader().startsWith(Service.HDRG.getValueForHeader(false))) {
				final JLabel label = new JLabel("Eingangsbestätigung");
				label.setToolTipText("Technische Rückmeldung");
				label.setForeground(Color.GRAY);
				String labelText = bean.getMdnTimestamp() < 0L ? "Wird nicht gesendet" : "Ausstehend";
				Color labelColor = Color.BLACK;
				// Only the pending case (exactly 0) can turn red. The reference span runs from the
				// sent timestamp to the server time reported by KIM.
				if (bean.getMdnTimestamp() == 0L && (isMoreThan72Hours(bean.getSentTimestamp(), KIM.getServerTimestamp()))) {
					labelText = "<html><b>" + labelText + " seit mehr als 72 Stunden</b></html>";
					labelColor = Color.RED.darker();
				}
				final JLabel labelNote = new JLabel(labelText);
				labelNote.setForeground(labelColor);
				pnlSubDetails.add(label, "trailing");
				// This branch is reached only when the header starts with the OneClick or HDRG
				// header prefix, so the constraint here always ends in wrap.
				pnlSubDetails.add(labelNote, "gap para" + ((!bean.getQuittMsgID().isBlank() || bean.getXKIMHeader().startsWith(Service.OneClick.getValueForHeader(false)) || bean.getXKIMHeader().startsWith(Service.HDRG.getValueForHeader(false))) ? ", wrap" : ""));
			} else if (bean.getXKIMHeader().startsWith(Service.eDMP.getValueForHeader(false)) || bean.getXKIMHeader().startsWith(Service.eHKS.getValueForHeader(false))) {
				final JLabel label = new JLabel("Quittung");
				label.setForeground(Color.GRAY);
				String labelText = "<html><b>Ausstehend";
				labelText = "<html><b>Ausstehend";
				Color labelColor = Color.BLACK;
				if (isMoreThan72Hours(bean.getSentTimestamp(), KIM.getServerTimestamp())) {
					labelText = labelText + " seit mehr als 72 Stunden</b></html>";
					labelColor = Color.RED.darker();
				}
				final JLabel labelNote = new JLabel(labelText);
				labelNote.setForeground(labelColor);
				pnlSubDetails.add(label, "trailing");
				pnlSubDetails.add(labelNote, "gap para, wrap");
			} else if (bean.getXKIMHeader().startsWith(Service.QSPB.getValueForHeader(false))) {
				if (bean.getMiniProtocolTimestamp() < 0L) {
					final JLabel label = new JLabel("Empfangsbestätigung");
					label.setForeground(Color.GRAY);
					String labelText = "<html><b>Ausstehend";
					labelText = "<html><b>Ausstehend";
					Color labelColor = Color.BLACK;
					if (isMoreThan72Hours(bean.getSentTimestamp(), KIM.getServerTimestamp())) {
						labelText = labelText + " seit mehr als 72 Stunden</b></html>";
						labelColor = Color.RED.darker();
					}
					final JLabel labelNote = new JLabel(labelText);
					labelNote.setForeground(labelColor);

					pnlSubDetails.add(label, "trailing");
					pnlSubDetails.add(labelNote, "gap para, wrap");

				} else if (bean.getMiniProtocolTimestamp() > 0L && !bean.getMiniProtocolMsgID().isBlank()) {
					final JLabel label = new JLabel("Miniprotokoll");
					label.setToolTipText(
							"<html>Das QSPB-Miniprotokoll wird versendet, sofern die zugesandte XML-Datei nicht lesbar oder<br>oder verarbeitbar gewesen ist. Es enthält den GUID aus der Originalsendung, sofern der GUID<br>(Global Unique Identifier) in der Lieferung auslesbar ist, sowie die konkrete Fehlermeldung.<html>");
					label.setForeground(Color.GRAY);
					final JXHyperlink hyperlink = new JXHyperlink(getClickAction(bean.getLinkMdn(), bean.getMiniProtocolMsgID()));
					hyperlink.setToolTipText("Hier klicken, um die ursprüngliche Nachricht anzuzeigen");

					pnlSubDetails.add(label, "trailing");
					pnlSubDetails.add(hyperlink, "gap para, wrap");
				}

			}
		}

		// A second status row: "Rückmeldung" for OneClick and HDRG deliveries, and
		// "Datenflussprotokoll" for QSPB deliveries that have no mini protocol (negative
		// timestamp). Any other header leaves label null and adds nothing.
		JLabel label = null;
		if (bean.getXKIMHeader().startsWith(Service.OneClick.getValueForHeader(false)) || bean.getXKIMHeader().startsWith(Service.HDRG.getValueForHeader(false))) {
			label = new JLabel("Rückmeldung");
			label.setToolTipText("Fachliche Rückmeldung");
		} else if (bean.getXKIMHeader().startsWith(Service.QSPB.getValueForHeader(false))) {
			if (bean.getMiniProtocolTimestamp() < 0L) {
				label = new JLabel("Datenflussprotokoll");
				label.setToolTipText(
						"<html>Das QSPB-Datenflussprotokoll dokumentiert alle an dem in der QSPB-Lieferung<br> enthaltenen Dokument durchgeführten Prüfungen und deren Ergebnisse.</html>");
			}
		}
		if (label != null) {
			label.setForeground(Color.GRAY);
			pnlSubDetails.add(label, "trailing");
			// A Quitt message ID gives a link. Otherwise a timestamp below 1 gives a text note.
			// With a positive timestamp but no ID, the label stands alone without a wrap.
			if (!bean.getQuittMsgID().isBlank()) {
				final JXHyperlink hyperlink = new JXHyperlink(getClickAction(bean.getLinkQuitt(), bean.getQuittMsgID()));
				hyperlink.setText(bean.getQuittMsgID());
				hyperlink.setToolTipText("Hier klicken, um die zugehörige Nachricht anzuzeigen");

				pnlSubDetails.add(hyperlink, "gap para, wrap");
			} else if (bean.getQuittTimestamp() < 1L) {
				String labelText = (bean.getQuittTimestamp() < 0L ? "Wird nicht gesendet" : "<b>Ausstehend</b>");
				Color labelColor = Color.BLACK;
				// The overdue check differs by service. QSPB counts from the MDN receipt and only
				// once an MDN has a positive timestamp; every other service counts from the sent
				// timestamp.
				if (bean.getQuittTimestamp() == 0L) {
					if (bean.getXKIMHeader().startsWith(Service.QSPB.getValueForHeader(false))) {
						if (bean.getMdnTimestamp() > 0L && isMoreThan72Hours(bean.getMdnTimestamp(), KIM.getServerTimestamp())) {
							labelText = labelText + "<b> seit mehr als 72 Stunden</b>";
							labelColor = Color.RED.darker();
						}
					} else if (isMoreThan72Hours(bean.getSentTimestamp(), KIM.getServerTimestamp())) {
						labelText = labelText + "<b> seit mehr als 72 Stunden</b>";
						labelColor = Color.RED.darker();
					}
				}
				JLabel labelNote = new JLabel("<html>" + labelText + "</html>");
				labelNote.setForeground(labelColor);
				pnlSubDetails.add(labelNote, "gap para, wrap");

			}
		}

		// Builds the pnlInfo summary for each service. DaleUV, eArztbrief and eNachricht add
		// nothing, so pnlInfo stays empty and is not attached for them.
		switch (service) {
			case DaleUV:
				break;

			case eDMP:
			case eHKS:
				// eDMP and eHKS have three cases: a sent delivery with no MDN (warning once
				// overdue), a sent delivery with an MDN (receipt date and status), and an incoming
				// acknowledgement (assignment state).
				if (bean.getMdnTimestamp() == 0L && (bean.getXKIMHeader().startsWith(Service.eDMP.getValueForHeader(false)) || bean.getXKIMHeader().startsWith(Service.eHKS.getValueForHeader(false)))) {
					if (isMoreThan72Hours(bean.getSentTimestamp(), KIM.getServerTimestamp())) {
						String statusTxt = "Zu dieser " + bean.getServiceType().getServiceHeaderName() + "-" + bean.getServiceType().getCharacteristic() + " wurde seit mehr als 72 Stunden keine Quittung empfangen.";
						// StyledLabelBuilder markup wraps the text in braces with the style after
						// the last colon; b,f:blue means bold and blue. The @r suffix added below
						// holds the styled label's row settings.
						statusTxt = "{" + statusTxt + ":b,f:blue}";
						final JideButton moreHintsButton = getMoreHintsButton_eDMP_eHKS(bean);
						// Wraps with the scaled gap only when a hint button follows, so the button
						// starts on its own line.
						pnlInfo.add(StyledLabelBuilder.createStyledLabel(statusTxt + "@r:1:1:2"), "span, growx" + (moreHintsButton != null ? ", wrap " + vgap : ""));

						if (moreHintsButton != null)
							pnlInfo.add(moreHintsButton, "span");
					}
				} else if (bean.getMdnTimestamp() > 0L && (bean.getXKIMHeader().startsWith(Service.eDMP.getValueForHeader(false)) || bean.getXKIMHeader().startsWith(Service.eHKS.getValueForHeader(false)))) {
					JLabel label1 = new JLabel("Quittung empfangen am " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(bean.getMdnTimestamp())));
					label1.setForeground(Color.BLUE);
					pnlInfo.add(label1);
					pnlInfo.add(new JLabel("Status:"), "split 2, gap para");
					JLabel status;
					JideButton moreHintsButton = null;
					JideButton showAcknowledgmentButton = null;
					final String link = bean.getLinkMdn();
					// Links have the form "folder=id", and exactly two '=' parts are required:
					// "INBX=42" passes, while "a=b=c" or a value without '=' does not. The button
					// also needs KIM.openIsSupported.
					if (link != null && link.split("=").length == 2 && KIM.openIsSupported) {
						showAcknowledgmentButton = getShowAcknowledgmentButton("Quittung anzeigen", 'z', Icons.getSmallImageIcon("apps", "utilities-log-viewer"), link);
					}
					// Quitt status "0" is OK. Any other value, including an empty string, is shown
					// as an error with a hint button.
					switch (bean.getQuittStatus()) {
						case "0":
							status = new JLabel("<html><b>OK</b></html>");
							status.setForeground(Color.GREEN.darker());
							pnlInfo.add(status, (showAcknowledgmentButton != null ? ",wrap " + vgap : ""));
							break;

						default:
							status = new JLabel("<html><b>Fehler</b></html>");
							status.setForeground(Color.RED.darker());
							moreHintsButton = getMoreHintsButton_eDMP_eHKS(bean);
							// The status cell wraps only when at least one button follows, so both
							// buttons share the next row.
							pnlInfo.add(status, (showAcknowledgmentButton == null && moreHintsButton == null ? "" : "wrap " + vgap));
							break;
					}
					if (showAcknowledgmentButton != null) {
						pnlInfo.add(showAcknowledgmentButton);
					}
					if (moreHintsButton != null) {
						pnlInfo.add(moreHintsButton, "gap para");
					}
				} else if (bean.getXKIMHeader().startsWith(Service.eDMP.getValueForAcknowledgement(false)) || bean.getXKIMHeader().startsWith(Service.eHKS.getValueForAcknowledgement(false))) {
					if (bean.getQuittTimestamp() < 1L) {
						JLabel label1 = new JLabel(
								"Die Zuordnung zu einer " + bean.getServiceType().getServiceHeaderName() + "-" + bean.getServiceType().getCharacteristic() + " ist ausstehend.");
						label1.setForeground(Color.BLUE);
						pnlInfo.add(label1);
					} else {
						// After assignment, a missing Original-Message-ID means the match failed.
						// A present one shows the assignment date and the Quitt status.
						if (bean.getOriginalMsgID() == null || bean.getOriginalMsgID().isBlank()) {
							JLabel label1 = new JLabel(
									"Die Zuordnung zu einer " + bean.getServiceType().getServiceHeaderName() + "-" + bean.getServiceType().getCharacteristic() + " ist fehlgeschlagen.");
							label1.setForeground(Color.BLUE);
							label1.setFont(label1.getFont().deriveFont(Font.BOLD));
							JideButton moreHintsButton = getMoreHintsButton_eDMP_eHKS(bean);
							pnlInfo.add(label1, "wrap " + vgap);
							if (moreHintsButton != null)
								pnlInfo.add(moreHintsButton, "span");
						}
						if (bean.getOriginalMsgID() != null && !bean.getOriginalMsgID().isBlank()) {
							if (bean.getOriginalMsgID() != null && !bean.getOriginalMsgID().isBlank()) {
								JLabel label1 = new JLabel("Zuordnung zu einer " + bean.getServiceType().getServiceHeaderName() + "-" + bean.getServiceType().getCharacteristic() + " am "
										+ new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(bean.getQuittTimestamp())) + ".");
								label1.setForeground(Color.BLUE);
								pnlInfo.add(label1);
								pnlInfo.add(new JLabel("Status:"), "gap para");
								JLabel status;
								JideButton moreHintsButton = null;
								switch (bean.getQuittStatus()) {
									case "0":
										status = new JLabel("<html><b>OK</b></html>");
										status.setForeground(Color.GREEN.darker());
										pnlInfo.add(status);
										break;
									default:
										status = new JLabel("<html><b>Fehler</b></html>");
										status.setForeground(Color.RED.darker());
										moreHintsButton = getMoreHintsButton_eDMP_eHKS(bean);
										pnlInfo.add(status, (moreHintsButton != null ? "wrap " + vgap : ""));
										if (moreHintsButton != null)
											pnlInfo.add(moreHintsButton, "span");
										break;
								}
							}
						}
					}
				}

				break;

			case eArztbrief:
				break;

			case eNachricht:
				break;

			// QSPB has two sides: sent deliveries, matched by the header prefix, and incoming
			// protocol messages, recognised by a ";Name;" segment in the header.
			case QSPB:
				if (bean.getXKIMHeader().startsWith(Service.QSPB.getValueForHeader(false))) {
					// A negative mini protocol timestamp means none arrived. Warnings come in two
					// stages: no MDN 72 weekday hours after sending, or an MDN but no
					// Datenflussprotokoll 72 weekday hours after that MDN.
					if (bean.getMiniProtocolTimestamp() < 0L) {
						String statusTxt = null;
						JideButton moreHintsButton = null;
						if (bean.getMdnTimestamp() == 0L && isMoreThan72Hours(bean.getSentTimestamp(), KIM.getServerTimestamp())) {
							statusTxt = "Zu dieser QSPB-Lieferung wurde seit mehr als 72 Stunden keine QSPB-Empfangsbestätigung empfangen.";
							moreHintsButton = getMoreHintsButton_QSPB(bean);
						} else if (bean.getMdnTimestamp() > 0L && bean.getQuittTimestamp() == 0L && isMoreThan72Hours(bean.getMdnTimestamp(), KIM.getServerTimestamp())) {
							statusTxt = "Zu dieser QSPB-Lieferung wurde seit mehr als 72 Stunden nach dem Empfang einer QSPB-Empfangsbestätigung kein QSPB-Datenflussprotokoll empfangen.";
							moreHintsButton = getMoreHintsButton_QSPB(bean);
						}
						if (statusTxt != null) {
							statusTxt = "{" + statusTxt + ":b,f:blue}";

							pnlInfo.add(StyledLabelBuilder.createStyledLabel(statusTxt + "@r:2:1:3"), "span, growx, wrap");
						}
						if (moreHintsButton != null)
							pnlInfo.add(moreHintsButton, "span");
					} else if (bean.getMiniProtocolTimestamp() > 0L) {
						JLabel protokollLabel = new JLabel("Miniprotokoll empfangen am " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(bean.getMiniProtocolTimestamp())));
						protokollLabel.setForeground(Color.BLUE);
						JLabel status = new JLabel("<html><b>Fehler</b></html>");
						status.setForeground(Color.RED.darker());

						pnlInfo.add(protokollLabel);
						pnlInfo.add(new JLabel("Status:"), "gap para");
						pnlInfo.add(status, "wrap " + vgap);

						final String link = bean.getLinkMdn();
						if (link != null && link.split("=").length == 2 && KIM.openIsSupported) {
							pnlInfo.add(getShowAcknowledgmentButton("Miniprotokoll anzeigen", 'z', Icons.getSmallImageIcon("apps", "utilities-log-viewer"), link), "span");
						}
					} else {
						if (bean.getMdnTimestamp() > 0L) {
							JLabel protokollLabel = new JLabel("Empfangsbestätigung empfangen am " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(bean.getMdnTimestamp())));
							protokollLabel.setForeground(Color.BLUE);
							pnlInfo.add(protokollLabel, "wrap " + vgap);
						}
						if (bean.getQuittTimestamp() > 0L) {
							JLabel protokollLabel = new JLabel("Datenflussprotokoll empfangen am " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(bean.getQuittTimestamp())));
							protokollLabel.setForeground(Color.BLUE);
							pnlInfo.add(protokollLabel, "wrap " + vgap);
							final String link = bean.getLinkQuitt();
							if (link != null && link.split("=").length == 2 && KIM.openIsSupported) {
								pnlInfo.add(getShowAcknowledgmentButton("Datenflussprotokoll anzeigen", 'z', Icons.getSmallImageIcon("apps", "utilities-log-viewer"), link), "span");
							}
						}
					}

				} else // Datenflussprotokoll, Empfangsbestaetigung or Miniprotokoll
					if (bean.getXKIMHeader().contains(";Datenflussprotokoll;") || bean.getXKIMHeader().contains(";Empfangsbestaetigung;") || bean.getXKIMHeader().contains(";Miniprotokoll;")) {
						JLabel label1 = new JLabel("Zuordnung zu einer QSPB-Lieferung");
						label1.setForeground(Color.BLUE);
						pnlInfo.add(label1);
						pnlInfo.add(new JLabel("Status:"), "gap para");
						JLabel status;
						JideButton moreHintsButton = null;

						String statusTxt;
						if (bean.getXKIMHeader().contains(";Datenflussprotokoll;")) {
							statusTxt = "Das QSPB-Datenflussprotokoll";
						} else if (bean.getXKIMHeader().contains(";Empfangsbestaetigung;")) {
							statusTxt = "Die QSPB-Eingangsbestätigung";
						} else {
							statusTxt = "Das QSPB-Miniprotokoll";
						}

						String hintTxt = null;
						// Any non-null original link, even a blank one, counts as assigned. Status
						// "0" and "1" are both OK; other values add a hint to open the mini
						// protocol.
						if (bean.getLinkOriginal() != null) {
							statusTxt += " wurde einer QSPB-Lieferung zugeordnet";
							switch (bean.getQuittStatus()) {
								case "1":
								case "0":
									status = new JLabel("<html><b>OK</b></html>");
									status.setForeground(Color.GREEN.darker());
									break;

								default:
									status = new JLabel("<html><b>Fehler</b></html>");
									status.setForeground(Color.RED.darker());
									hintTxt = "{Öffnen Sie das Miniprotokoll für weitere Hinweise zum Fehler.:b,f:blue}";
									break;
							}
						} else {
							statusTxt += " konnte keiner QSPB-Lieferung zugeordnet werden";
							status = new JLabel("<html><b>Fehler</b></html>");
							status.setForeground(Color.RED.darker());
							moreHintsButton = getMoreHintsButton_QSPB(bean);
						}
						pnlInfo.add(status, "wrap " + vgap);
						statusTxt += ".";
						// Only the unassigned text is bold and blue; an assigned text stays plain.
						if (bean.getLinkOriginal() == null) {
							statusTxt = "{" + statusTxt + ":b,f:blue}";
						}
						pnlInfo.add(StyledLabelBuilder.createStyledLabel(statusTxt + "@r:1:1:2"), "span, growx, wrap " + vgap);

						if (hintTxt != null)
							pnlInfo.add(StyledLabelBuilder.createStyledLabel(hintTxt + "@r:1:1:2"), "span, growx, wrap " + vgap);

						if (moreHintsButton != null)
							pnlInfo.add(moreHintsButton, "");
					} else // Rueckmeldebericht
						if (bean.getXKIMHeader().contains(";Rueckmeldebericht;") && bean.getMdnTimestamp() > 0L) {
							final JLabel label1 = new JLabel(
									"QSPB-Empfangsbestätigung_RM gesendet am " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(bean.getMdnTimestamp())));
							label1.setForeground(Color.BLUE);
							pnlInfo.add(label1);
						}
				break;

			case OneClick:
			case HDRG:
				// A sent OneClick or HDRG delivery with the MDN, the Rückmeldung or both missing
				// (timestamp exactly 0). "both" switches the verb to plural and names both
				// messages. With MDN 0 and Quitt positive, only the Eingangsbestätigung is named.
				if (bean.getXKIMHeader().startsWith(service.getValueForHeader(false)) && (bean.getMdnTimestamp() == 0L || bean.getQuittTimestamp() == 0L)) {
					final boolean both = bean.getMdnTimestamp() == 0L && bean.getQuittTimestamp() == 0L;
					if (isMoreThan72Hours(bean.getSentTimestamp(), KIM.getServerTimestamp())) {
						String statusTxt = "Zu dieser " + service + "-Lieferung wurde" + (both ? "n" : "") + " seit mehr als 72 Stunden keine ";
						if (bean.getMdnTimestamp() == 0L && bean.getQuittTimestamp() == 0L) {
							statusTxt += service + "-Eingangsbestätigung und keine " + service + "-Rückmeldung";
						} else {
							statusTxt += (bean.getMdnTimestamp() == 0L ? service + "-Eingangsbestätigung" : service + "-Rückmeldung");
						}
						statusTxt += " empfangen.";
						statusTxt = "{" + statusTxt + ":b,f:blue}";

						final JideButton moreHintsButton = getMoreHintsButtonOneClick(bean);
						pnlInfo.add(StyledLabelBuilder.createStyledLabel(statusTxt + "@r:2:1:3"), "span, growx, wrap");

						if (moreHintsButton != null)
							pnlInfo.add(moreHintsButton, "span");
					}
				} else if (bean.getXKIMHeader().startsWith(service.getValueForAcknowledgement(false))) {
					if (bean.getQuittTimestamp() < 1L) {
						final JLabel label1 = new JLabel("Die Zuordnung zu einer " + service + "-Lieferung ist ausstehend.");
						label1.setForeground(Color.BLUE);
						pnlInfo.add(label1);
					} else {
						final JLabel label1 = new JLabel("Zuordnung zu einer " + service + "-Lieferung am " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(bean.getQuittTimestamp())));
						label1.setForeground(Color.BLUE);
						pnlInfo.add(label1);
						pnlInfo.add(new JLabel("Status:"), "gap para");
						JLabel status;
						JideButton moreHintsButton = null;
						switch (bean.getQuittStatus()) {
							case "0":
								status = new JLabel("<html><b>OK</b></html>");
								status.setForeground(Color.GREEN.darker());
								break;

							default:
								status = new JLabel("<html><b>Fehler</b></html>");
								status.setForeground(Color.RED.darker());
								moreHintsButton = getMoreHintsButtonOneClick(bean);
								break;
						}
						pnlInfo.add(status, (!bean.getQuittStatusTxt().isBlank() ? "wrap" : ""));
						if (!bean.getQuittStatusTxt().isBlank()) {
							// Colons in the text are escaped because StyledLabelBuilder treats ':'
							// as a style separator. The regex replacement "\\\\:" yields a literal
							// backslash-colon, so "Code: 5" becomes "Code\: 5".
							String statusTxt = bean.getQuittStatusTxt().replaceAll(":", "\\\\:") + ".";
							if (!Objects.equals(bean.getQuittStatus(), "0")) {
								statusTxt = "{" + statusTxt + ":b,f:blue}";
							}
							pnlInfo.add(StyledLabelBuilder.createStyledLabel(statusTxt + "@r:3:1:5"), "span, growx, wrap");
							if (moreHintsButton != null)
								pnlInfo.add(moreHintsButton, "span");
						}
					}
				} else if (bean.getXKIMHeader().startsWith(service.getValueForMDN(false))) {
					final JLabel label1 = new JLabel("Zuordnung zu einer " + service + "-Lieferung");
					label1.setForeground(Color.BLUE);
					pnlInfo.add(label1);
					pnlInfo.add(new JLabel("Status:"), "gap para");
					JLabel status;
					JideButton moreHintsButton = null;
					String statusTxt = "";
					// Null links are turned into "" so the isBlank tests below need no null
					// checks.
					final String linkOriginal = bean.getLinkOriginal()==null?"":bean.getLinkOriginal();
					final String linkInReplyTo = bean.getLinkInReplyTo()==null?"":bean.getLinkInReplyTo();
					if (linkOriginal.isBlank() && linkInReplyTo.isBlank()) {
						status = new JLabel("<html><b>Fehler</b></html>");
						status.setForeground(Color.RED.darker());
						moreHintsButton = getMoreHintsButtonOneClick(bean);
						statusTxt = "Die technische Rückmeldung konnte nicht anhand von Original-Message-ID oder In-Reply-To einer " + service + "-Lieferung zugeordnet werden";
					} else {
						status = new JLabel("<html><b>OK</b></html>");
						status.setForeground(Color.GREEN.darker());

						statusTxt = "Die technische Rückmeldung wurde anhand von " + (!linkOriginal.isBlank() ? "Original-Message-ID" : "In-Reply-To") + " einer " + service
								+ "-Lieferung zugeordnet";
					}
					pnlInfo.add(status, (!statusTxt.isBlank() ? "wrap" : ""));
					if (!statusTxt.isBlank()) {
						statusTxt = statusTxt.replaceAll(":", "\\\\:") + ".";
						if (linkOriginal.isBlank() && linkInReplyTo.isBlank()) {
							statusTxt = "{" + statusTxt + ":b,f:blue}";
						}
						pnlInfo.add(StyledLabelBuilder.createStyledLabel(statusTxt + "@r:2:1:3"), "span, growx, wrap");
						if (moreHintsButton != null)
							pnlInfo.add(moreHintsButton, "span");
					}
				}
				break;
		}
		// Empty MigLayout panels are left out so they take no space, since their empty borders
		// alone would add height.
		if (pnlSubDetails.getComponentCount() > 0)
			pnlTop.add(pnlSubDetails, BorderLayout.SOUTH);
		if (pnlInfo.getComponentCount() > 0)
			add(pnlInfo, BorderLayout.SOUTH);
	}

	/**
	 * The action's NAME is the message ID, which JXHyperlink shows as its text. The link string is
	 * split at '=' into folder and bean ID for KIM.mainPanel.selectBean, and anything else opens a
	 * "not present" dialog.
	 */
	private AbstractAction getClickAction(final String link, final String msgId) {
		return new AbstractAction() {

			{
				putValue(Action.NAME, msgId);
			}

			@Override
			public void actionPerformed(final ActionEvent e) {
				if (link != null && link.split("=").length == 2) {
					KIM.mainPanel.selectBean(link.split("=")[0], link.split("=")[1]);
				} else {
					// The ID is HTML-escaped because the dialog text is HTML and IDs such as
					// <abc@host> would otherwise be read as tags.
					OkDialog.getInstance(KIM.evaClient).showDialog(HeaderPanel.this, null, 1, KIM.pluginName, "Nachricht anzeigen",
							String.format("<html>Eine Nachricht mit der Message-ID<br><b>%s</b><br>ist nicht vorhanden.", StringEscapeUtils.escapeHtml4(msgId)));
				}
			}
		};
	}

	/**
	 * On click, the bean is loaded by folder and ID from the "KIMMAIL" globals, its first .xml
	 * document is written to a temporary file, and that file is shown through
	 * EVAClientHelper.showKimQuittung. The wait cursor is reset in finally even when loading
	 * fails.
	 */
	private JideButton getShowAcknowledgmentButton(final String text, final char mnemonic, final ImageIcon icon, final String link) {
		final JideButton button = new JideButton(text, icon);
		button.setOpaque(true);
		button.setMnemonic(mnemonic);
		button.addActionListener(e -> {
			String value;
			try {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				String folder = link.split("=")[0];
				String beanId = link.split("=")[1];
				final Globals beanGlobals = KIM.evaConnector.getGlobals(KIM.uci, "KIMMAIL", 3, new String[] { folder, beanId });
				// Only the part before the first '^' is kept and parsed as a long: "123^x" gives
				// 123. A non-numeric value throws NumberFormatException, which the
				// RuntimeException catch logs.
				value = beanGlobals.getGlobalMap().getValue().getValue();
				if (value.contains("^"))
					value = value.split("\\^")[0];
				MessageBean messageBean = new MessageBean(KIM.uci, Long.parseLong(beanId), Long.parseLong(value), beanGlobals.getGlobalMap(), folder);
				// The file name is matched case-insensitively, and only the first .xml document is
				// opened because of the break.
				for (AbstractBean.Document document : messageBean.getDocuments()) {
					if (document.getFileName().toLowerCase().endsWith(".xml")) {
						Service service = messageBean.getServiceType();
						String subject;
						if (messageBean.getServiceType() == Service.QSPB && messageBean.getXKIMHeader().split(";").length > 1) {
							subject = "QSPB-" + messageBean.getXKIMHeader().split(";")[1] + " (" + messageBean.getSubject()
									+ ")";
						} else {
							subject = messageBean.getSubject();
						}
						if (EVAClientHelper.showKimQuittung(String.valueOf(service.getIdentifier()), EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData()), subject, this, KIM.logger)) {
						}
						break;
					}
				}
			} catch (MumpsExecuteException | IOException | MessagingException | RuntimeException ex) {
				KIM.logger.log(Level.WARNING, "Das QSPB-Miniprotokoll konnte nicht angezeigt werden", ex);
			} finally {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		});
		return button;
	}

	/**
	 * The subtitle and HTML message depend on the delivery state: a missing Eingangsbestätigung, a
	 * missing Datenflussprotokoll, or an incoming message that could not be assigned. When no case
	 * matches, the message is empty, but a button is still returned.
	 */
	private JideButton getMoreHintsButton_QSPB(final AbstractBean bean) {
		String subTitle = "Weitere Hinweise";
		String message = "";
		if (bean.getXKIMHeader().startsWith(Service.QSPB.getValueForHeader(false))) {
			// The GUID is the second '_' field of the subject: "x_G1_y" gives "G1". A subject
			// without '_' shows "(unbekannt)".
			final String guid = bean.getSubject().split("_").length > 1 ? bean.getSubject().split("_")[1] : "(unbekannt)";
			if (bean.getMdnTimestamp() == 0L) {
				subTitle += " zur fehlenden QSPB-Eingangsbestätigung";
				message = message + "Die QSPB-Empfangsbestätigung wird von der Datenannahmestelle versendet, wenn "
						+ "die QSPB-Lieferung empfangen und verarbeitet werden konnte. Zu diesem Zeitpunkt kann davon"
						+ " ausgegangen werden, dass die QSPB-Lieferung weiterverarbeitet worden ist.<br><br>Es wurde innerhalb von 72 "
						+ "Stunden nach dem Versand der QSPB-Lieferung keine QSPB-Eingangsbestätigung empfangen.<br><br>"
						+ "Weiteres Vorgehen: <b>Die QSPB-Lieferung sollte erneut mit KIM versendet werden</b>.<br><br>"
						+ "Hierzu öffnen Sie unter der PNR 0 mit <b>==> QSPB</b> die Verwaltung der oKFE-Dokumentationen und "
						+ "wählen unter &bdquo;<b>Bereits exportierte Datei erneut erzeugen</b>&rdquo; den Menüpunkt &bdquo;"
						+ "<b>11. Zum Versenden mit KIM</b>&rdquo; aus. In den Liste der exportierten Dateien wählen Sie anschließend die "
						+ "Datei mit dem GUID <b>" + guid + "</b> aus. Die QSPB-Lieferung steht dann im KIM-Postausgang zum erneuten Versenden bereit.";
			} else if (bean.getQuittTimestamp() == 0L) {
				subTitle += " zum fehlenden QSPB-Datenflussprotokoll";
				message = message + "Das QSPB-Datenflussprotokoll dokumentiert alle an dem in der QSPB-Lieferung "
						+ "enthaltenen Dokument durchgeführten Prüfungen und deren Ergebnisse. Zum "
						+ "Gesamtergebnis tragen alle verarbeitenden Stellen gemeinschaftlich bei."
						+ "<br><br>Es liegt innerhalb von 72 Stunden nach dem Empfang der QSPB-Empfangsbestätigung kein QSPB-Datenflussprotokoll vor.<br><br>"
						+ "Weiteres Vorgehen: <b>Bitte halten Sie Rücksprache mit der zuständigen Datenannahmestelle</b>.<br><br>"
						+ "Informationen zur gesendeten QSPB-Lieferung:" + "<br><br><table border='0' cellspacing='0' cellpadding='0'>"
						+ "<tr><td>Absender:&emsp;</td><td><b>" + bean.getSenderString(true) + "</b></td></tr>"
						+ "<tr><td>Versanddatum:&emsp;</td><td><b>" + new SimpleDateFormat("EEE dd.MM.yyyy HH:mm", Locale.GERMAN).format(new Date(bean.getSentTimestamp())).replaceAll("00:00", "") + "</b></td></tr>"
						+ "<tr><td>Message-ID:&emsp;</td><td><b>" + StringEscapeUtils.escapeHtml4(bean.getMsgID()) + "</b></td></tr>"
						+ "<tr><td>GUID:&emsp;</td><td><b>" + guid + "</b></td></tr>"
						+ "</table>";
			}
		} else if (bean.getLinkOriginal() == null && (bean.getXKIMHeader().contains(";Datenflussprotokoll;") || bean.getXKIMHeader().contains(";Empfangsbestaetigung;")
				|| bean.getXKIMHeader().contains(";Miniprotokoll;"))) {
			subTitle += " zur fehlenden Zuordnung zu einer QSPB-Lieferung";
			message = message + "Die Zuordnung einer eingehenden QSPB-Nachricht zu einer QSPB-Lieferung erfolgt anhand der eindeutigen "
					+ "<b>GUID</b> aus dem Betreff der Nachricht. Die eingehende QSPB-Nachricht konnte keiner versendeten QSPB-Lieferung zugeordnet werden:<br><br>"
					+ "Weiteres Vorgehen: <b>Bitte halten Sie Rücksprache mit der zuständigen Datenannahmestelle</b>.<br><br>"
					+ "Informationen zur eingegangenen QSPB-Nachricht:"
					+ "<br><br><table border='0' cellspacing='0' cellpadding='0'>"
					+ "<tr><td>Absender:&emsp;</td><td><b>" + bean.getSenderString(true) + "</b></td></tr>"
					+ "<tr><td>Versanddatum:&emsp;</td><td><b>" + new SimpleDateFormat("EEE dd.MM.yyyy HH:mm", Locale.GERMAN).format(new Date(bean.getSentTimestamp())).replaceAll("00:00", "") + "</b></td></tr>"
					+ "<tr><td>Message-ID:&emsp;</td><td><b>" + StringEscapeUtils.escapeHtml4(bean.getMsgID()) + "</b></td></tr>"
					+ "<tr><td>GUID:&emsp;</td><td><b>" + bean.getSubject() + "</b></td></tr>"
					+ "</table>";
		}
		// The pixel width of the reference sentence in the panel's font sets the HTML paragraph
		// width, so the dialog text wraps at about that width.
		final int dialogWidth = getFontMetrics(getFont()).stringWidth("Bei einem wiederholtem Auftreten des Fehlers setzen Sie sich bitte mit der Musterfirma-Hotline in Verbindung.");
		final String st = subTitle;
		final String msg = "<html><p width=\"" + (dialogWidth) + "\">" + message + "</p></html>";
		final JideButton button = new JideButton("Weitere Hinweise zu dieser Meldung", Icons.getSmallImageIcon("status", "dialog-information"));
		button.setOpaque(true);
		button.setMnemonic('W');
		button.addActionListener(e -> OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 0, KIM.pluginName + " - " + bean.getServiceType().toString(), st, msg));
		return button;
	}

	/**
	 * Three cases: an eDMP or eHKS delivery without an MDN, an acknowledgement with no original
	 * link, and a failed status. For the first case the hint is extended with the contact details
	 * of the delivery's Das entry where available.
	 */
	private JideButton getMoreHintsButton_eDMP_eHKS(final AbstractBean bean) {
		String subTitle = "Weitere Hinweise";
		String message = "";
		if (bean.getMdnTimestamp() == 0L && (bean.getXKIMHeader().startsWith(Service.eDMP.getValueForHeader(false)) || bean.getXKIMHeader().startsWith(Service.eHKS.getValueForHeader(false)))) {
			subTitle += " zur fehlenden Quittung";
			message += "Weiteres Vorgehen:<br>";
			if (bean.getServiceType() == Service.eHKS) {
				message += "<b>Bitte halten Sie Rücksprache mit der zuständigen Kassenärztlichen Vereinigung</b>.";
			} else {
				message += "<b>Bitte halten Sie Rücksprache mit der zuständigen Datenannahmestelle</b>.";
				if (!bean.getDas().isBlank()) {
					try {
						setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						// Double quotes are doubled to keep the value inside the M string literal:
						// a"b becomes "a""b". The reply must have at least three '^' fields, used
						// as name, email and phone.
						final String cmd = "W $$getDasInfo^KVCONNEA(\"" + bean.getDas().replace("\"", "\"\"") + "\")";
						String[] dasInfo = KIM.evaConnector.executeCommand(KIM.uci, cmd).split("\\^");
						if (dasInfo.length < 3)
							throw new MumpsExecuteException("Daten unvollständig");
						message += "<br><br><table border='0' cellspacing='0' cellpadding='0'>"
								+ "<tr><td>Datenannahmestelle:&emsp;</td><td><b>" + StringEscapeUtils.escapeHtml4(dasInfo[0]) + "</b></td></tr>"
								+ "<tr><td>Email:&emsp;</td><td><b>" + StringEscapeUtils.escapeHtml4(dasInfo[1]) + "</b></td></tr>"
								+ "<tr><td>Telefon:&emsp;</td><td><b>" + StringEscapeUtils.escapeHtml4(dasInfo[2]) + "</b></td></tr>"
								+ "</table>";
					} catch (RemoteException | MumpsExecuteException ex) {
						KIM.logger.log(Level.WARNING, "Keine Infos zur KIM-Datenannahmestelle IK " + bean.getDas(), ex);
						// When the lookup fails or returns too few fields, the error is logged and
						// only a line break is added after the advice sentence.
						message += ".<br>";

					} finally {
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				} else {
					message += ".<br>";
				}
			}

			message += "<br>Informationen zur gesendeten Nachricht:<table border='0' cellspacing='0' cellpadding='0'>"
					+ "<tr><td>Absender:&emsp;</td><td><b>" + bean.getSenderString(true) + "</b></td></tr>"
					+ "<tr><td>Versanddatum:&emsp;</td><td><b>" + new SimpleDateFormat("EEE dd.MM.yyyy HH:mm", Locale.GERMAN).format(new Date(bean.getSentTimestamp())).replaceAll("00:00", "") + "</b></td></tr>"
					+ "<tr><td>Message-ID:&emsp;</td><td><b>" + StringEscapeUtils.escapeHtml4(bean.getMsgID()) + "</b></td></tr>"
					+ "</table>";
		} else if (bean.getLinkOriginal() == null && (bean.getXKIMHeader().startsWith(Service.eDMP.getValueForAcknowledgement(false)) || bean.getXKIMHeader().startsWith(Service.eHKS.getValueForAcknowledgement(false)))) {
			subTitle += " zur fehlgeschlagenen Zuordnung";
			message += "Die Zuordnung einer " + bean.getServiceType() + "-Quittung zu einer " + bean.getServiceType() + "-" + bean.getServiceType().getCharacteristic()
					+ " erfolgt anhand der Message-ID in der mitgelieferten Quittungs-Datei. "
					+ "Die empfangene " + bean.getServiceType() + "-Quittung konnte keiner " + bean.getServiceType() + "-" + bean.getServiceType().getCharacteristic()
					+ " zugeordnet werden:<br><br>";
			message += "Weiteres Vorgehen:<br>";
			if (bean.getServiceType() == Service.eHKS) {
				message += "<b>Bitte halten Sie Rücksprache mit der zuständigen Kassenärztlichen Vereinigung</b>.";
			} else {
				message += "<b>Bitte halten Sie Rücksprache mit der zuständigen Datenannahmestelle</b>.";
			}
			message += "<br><br>Informationen zur empfangenen Nachricht:"
					+ "<br><br><table border='0' cellspacing='0' cellpadding='0'>"
					+ "<tr><td>Absender:&emsp;</td><td><b>" + bean.getSenderString(true) + "</b></td></tr>"
					+ "<tr><td>Versanddatum:&emsp;</td><td><b>" + new SimpleDateFormat("EEE dd.MM.yyyy HH:mm", Locale.GERMAN).format(new Date(bean.getSentTimestamp())).replaceAll("00:00", "") + "</b></td></tr>"
					+ "<tr><td>Message-ID:&emsp;</td><td><b>" + StringEscapeUtils.escapeHtml4(bean.getMsgID()) + "</b></td></tr>"
					+ "</table>";
		} else if ((bean.getMdnTimestamp() > 0L && bean.getXKIMHeader().startsWith(Service.eDMP.getValueForHeader(false))
				|| bean.getXKIMHeader().startsWith(Service.eHKS.getValueForHeader(false))) || (bean.getQuittTimestamp() > 0L && bean.getXKIMHeader().startsWith(Service.eDMP.getValueForAcknowledgement(false))
				|| bean.getXKIMHeader().startsWith(Service.eHKS.getValueForAcknowledgement(false)))) {

			subTitle += " zur " + bean.getServiceType().getServiceHeaderName() + "-" + bean.getServiceType().getCharacteristic();
			message += "Die " + bean.getServiceType() + "-Einsendung wurde <b>nicht</b> erfolgreich übermittelt.<br><br>"
					+ "Es ist der folgende Fehler aufgetreten: <b>";
			// Known negative status codes are mapped to German error names; any other code,
			// including an empty one, becomes "Unbekannter Fehler". The raw code is still shown
			// after it.
			switch (bean.getQuittStatus()) {
				case "-10":
					message += "Formatfehler";
					break;
				case "-20":
					message += "Kein Zip-Format>";
					break;
				case "-30":
					message += "Inhaltsfehler>";
					break;
				case "-40":
					message += "Entschlüsselungsfehler>";
					break;
				case "-50":
					message += "Adressierungsfehler";
					break;
				case "-60":
					message += "Technischer Fehler";
					break;

				default:
					message += "Unbekannter Fehler";
					break;
			}
			message += "</b> (Fehlercode " + bean.getQuittStatus() + ").";

			// The Quitt status text takes precedence; the Quitt error message is used only when
			// the status text is blank.
			if (!bean.getQuittStatusTxt().isBlank()) {
				message += "<br><br><b>Fehlerbeschreibung</b>:<br>" + bean.getQuittStatusTxt();
			} else if (!bean.getQuittErrorMsg().isBlank()) {
				message += "<br><br><b>Fehlerbeschreibung</b>:<br>" + bean.getQuittErrorMsg();
			}

			message += "<br><br><b>Weiteres Vorgehen</b>:<br>";
			message += "Bei einem wiederholtem Auftreten des Fehlers setzen Sie sich bitte mit der Musterfirma-Hotline in Verbindung.";
		}
		final int dialogWidth = getFontMetrics(getFont()).stringWidth("Bei einem wiederholtem Auftreten des Fehlers setzen Sie sich bitte mit der Musterfirma-Hotline in Verbindung.");
		final String st = subTitle;
		final String msg = "<html><p width=\"" + (dialogWidth) + "\">" + message + "</p></html>";
		final JideButton button = new JideButton("Weitere Hinweise zu dieser Meldung", Icons.getSmallImageIcon("status", "dialog-information"));
		button.setOpaque(true);
		button.setMnemonic('W');
		button.addActionListener(e -> OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 0, KIM.pluginName + " - " + bean.getServiceType().toString(), st, msg));
		return button;
	}

	/**
	 * Unlike the other hint builders, the message opens with "<html>" here and is closed at the
	 * end. Explicit <br> tags replace a fixed paragraph width. The header prefix selects a
	 * Rückmeldung, an Eingangsbestätigung or a sent delivery.
	 */
	private JideButton getMoreHintsButtonOneClick(final AbstractBean bean) {
		final Service service = bean.getServiceType();
		String subTitle = "Weitere Hinweise";
		String message = "<html>";
		if (bean.getXKIMHeader().startsWith(service.getValueForAcknowledgement(false))) {
			subTitle += " zur " + service + "-Rückmeldung";
			message += "Die Zuordnung einer " + service + "-Rückmeldung zu einer " + service + "-Lieferung<br>"
					+ "erfolgt anhand der eindeutigen <b>GUID</b> in der mitgelieferten Begleitdatei. "
					+ "Die empfangene<br>" + service + "-Rückmeldung konnte keiner versendeten " + service + "-Lieferung<br>zugeordnet werden:<br><br><b>";
			final String guid = bean.getGUID()==null?"":bean.getGUID();
			boolean guidIsValid = false;
			boolean hasBegleitdatei = false;
			// Only a document named exactly "begleitdatei.xml" counts; the comparison is
			// case-sensitive.
			for (AbstractBean.Document document : bean.getDocuments()) {
				if (Objects.equals(document.getFileName(), "begleitdatei.xml")) {
					hasBegleitdatei = true;
					break;
				}
			}
			if (hasBegleitdatei) {
				if (guid.isEmpty()) {
					message += "Die Begleitdatei der " + service + "-Rückmeldung enthält keine GUID";
				} else {
					try {
						// The GUID is valid when UUID.fromString accepts it and its canonical form
						// matches case-insensitively. A short form such as "1-2-3-4-5" parses but
						// does not round-trip, so it is judged invalid.
						guidIsValid = Objects.equals(UUID.fromString(guid).toString().toLowerCase(), guid.toLowerCase());
					} catch (RuntimeException e) {
						// not a parseable UUID, stays invalid
					}
					message += "Der in der Begleitdatei der " + service + "-Rückmeldung enthaltene GUID<br>";
					if (guidIsValid)
						message += "wurde nicht für eine " + service + "-Lieferung verwendet";
					else
						message += "entspricht nicht der Norm für einen GUID";
				}
			} else {
				message += "Die " + service + "-Rückmeldung enthält keine Begleitdatei";
			}

			message += ".</b><br><br>Weiteres Vorgehen:<br><b>Bitte halten Sie Rücksprache mit der zuständigen Kassenärztlichen Vereinigung</b>."
					+ "<br><br>Informationen zur empfangenen Nachricht:<br><br>"
					+ "<table border='0' cellspacing='0' cellpadding='0'>"
					+ "<tr><td>Absender:&emsp;</td><td><b>" + bean.getSenderString(true) + "</b></td></tr>"
					+ "<tr><td>Versanddatum:&emsp;</td><td>" + new SimpleDateFormat("EEE dd.MM.yyyy HH:mm", Locale.GERMAN).format(new Date(bean.getSentTimestamp())).replaceAll("00:00", "") + "</td></tr>"
					+ "<tr><td>Message-ID:&emsp;</td><td><b>" + StringEscapeUtils.escapeHtml4(bean.getMsgID()) + "</b></td></tr>"
					+ "<tr><td>GUID:&emsp;</td><td>"
					+ ((!guidIsValid) ? "<span style=\"background-color:#ffcccb\">" : "") + "<b>" + (guid.isEmpty()?"fehlt":StringEscapeUtils.escapeHtml4(guid).replace(" ", "&nbsp;")) + "</b></td></tr>"
					+ "</table>";
		} else if (bean.getXKIMHeader().startsWith(service.getValueForMDN(false))) {
			subTitle += " zur " + service + "-Eingangsbestätigung";
			message += "Die Zuordnung einer " + service + "-Eingangsbestätigung zu einer " + service + "-Lieferung<br>"
					+ "erfolgt anhand der enthaltenen <b>Original-Message-ID</b> oder über <b>In-Reply-To</b>. "
					+ "Die empfangene<br>" + service + "-Eingangsbestätigung konnte keiner versendeten " + service + "-Lieferung<br>zugeordnet werden:<br><br><b>";

			// A null link means the header field was absent, and a blank link means it held an ID
			// no stored message matched. Combinations with a non-blank link add no reason text.
			if (bean.getLinkOriginal() == null && bean.getLinkInReplyTo() == null) {
				message += "Original-Message-ID und In-Reply-To sind nicht vorhanden";
			} else if (bean.getLinkOriginal() != null && bean.getLinkOriginal().isBlank() && bean.getLinkInReplyTo() != null && bean.getLinkInReplyTo().isBlank()) {
				message += "Original-Message-ID und In-Reply-To enthalten eine unbekannte Message-ID";
			} else if (bean.getLinkOriginal() != null && bean.getLinkOriginal().isBlank() && bean.getLinkInReplyTo() == null) {
				message += "Original-Message-ID enthält eine unbekannte Message-ID und In-Reply-To ist nicht vorhanden";
			} else if (bean.getLinkOriginal() == null && bean.getLinkInReplyTo() != null && bean.getLinkInReplyTo().isBlank()) {
				message += "Original-Message-ID ist nicht vorhanden und In-Reply-To enthält eine unbekannte Message-ID";
			}

			message += ".</b><br><br>Weiteres Vorgehen:<br><b>Bitte halten Sie Rücksprache mit der zuständigen Kassenärztlichen Vereinigung</b>."
					+ "<br><br>Informationen zur empfangenen Nachricht:<br><br>"
					+ "<table border='0' cellspacing='0' cellpadding='0'>"
					+ "<tr><td>Absender:&emsp;</td><td><b>" + bean.getSenderString(true) + "</b></td></tr>"
					+ "<tr><td>Versanddatum:&emsp;</td><td>" + new SimpleDateFormat("EEE dd.MM.yyyy HH:mm", Locale.GERMAN).format(new Date(bean.getSentTimestamp())).replaceAll("00:00", "") + "</td></tr>"
					+ "<tr><td>Message-ID:&emsp;</td><td><b>" + StringEscapeUtils.escapeHtml4(bean.getMsgID()) + "</b></td></tr>"
					+ "</table>";
		} else if (bean.getXKIMHeader().startsWith(service.getValueForHeader(false))) {
			final boolean both = bean.getMdnTimestamp() == 0L && bean.getQuittTimestamp() == 0L;

			String guid = "";
			String quartal = "";
			String bsnr = "";
			try {
				// BackingFileParser supplies numbered fields; keys 1, 4 and 7 are shown as
				// Betriebsstätte, Quartal and GUID. On IOException all three stay empty and appear
				// as "fehlt".
				final Map<Integer, String> metaInfo = BackingFileParser.parse(bean);
				bsnr = metaInfo.getOrDefault(1, "");
				quartal = metaInfo.getOrDefault(4, "");
				guid = metaInfo.getOrDefault(7, "");
			} catch (IOException e) {
				// without metadata the fields are shown as missing
			}
			subTitle += " zur " + service + "-Lieferung";
			// "both" picks the German singular or plural forms throughout the text, and the first
			// recipient is named as the sender of the missing messages.
			message += "Zur gesendeten " + service + "-Lieferung " + (both ? "werden" : "wird") + " gemäß der Stammdatei KVCA (KV-Annahmestellen)<br>vom Empfänger <b>" + StringEscapeUtils.escapeHtml4(bean.getFirstRecipientString()) + "</b>"
					+ "<br>";
			if (both) {
				message += "eine <b>" + service + "-Eingangsbestätigung</b> und eine <b>" + service + "-Rückmeldung</b>";
			} else {
				message += "<b>" + (bean.getMdnTimestamp() == 0L ? service + "-Eingangsbestätigung" : service + "-Rückmeldung") + "</b>";
			}
			message += " gesendet.<br>Diese " + service + "-Nachricht" + (both ? "en wurden" : " wurde") + " seit mehr als 72 Stunden nicht empfangen."
					+ "<br><br>Weiteres Vorgehen:<br><b>Bitte halten Sie Rücksprache mit der zuständigen Kassenärztlichen Vereinigung</b>."
					+ "<br><br>Informationen zur gesendeten " + service + "-Lieferung:"
					+ "<table border='0' cellspacing='0' cellpadding='0'>"
					+ "<tr><td>Absender:&emsp;</td><td><b>" + bean.getSenderString(true) + "</b></td></tr>"
					+ "<tr><td>Empfänger:&emsp;</td><td><b>" + StringEscapeUtils.escapeHtml4(bean.getFirstRecipientString()) + "</b></td></tr>"
					+ "<tr><td>Versanddatum:&emsp;</td><td>" + new SimpleDateFormat("EEE dd.MM.yyyy HH:mm", Locale.GERMAN).format(new Date(bean.getSentTimestamp())).replaceAll("00:00", "") + "</td></tr>"
					+ "<tr><td>Message-ID:&emsp;</td><td><b>" + StringEscapeUtils.escapeHtml4(bean.getMsgID()) + "</b></td></tr>"
					+ "<tr><td>Betriebsstätte:&emsp;</td><td><b>" + (bsnr.isEmpty() ? "fehlt" : bsnr) + "</b></td></tr>"
					+ "<tr><td>Quartal:&emsp;</td><td><b>" + (quartal.isEmpty() ? "fehlt" : quartal) + "</b></td></tr>"
					+ "<tr><td>GUID:&emsp;</td><td><b>" + (guid.isEmpty()?"fehlt":StringEscapeUtils.escapeHtml4(guid).replace(" ", "&nbsp;")) + "</b></td></tr>"
					+ "</table>";

		}

		final String st = subTitle;
		final String msg = message + "</html>";
		final JideButton button = new JideButton("Weitere Hinweise zu dieser Meldung", Icons.getSmallImageIcon("status", "dialog-information"));
		button.setOpaque(true);
		button.setMnemonic('W');
		button.addActionListener(e -> OkDialog.getInstance(KIM.evaClient).showDialog(this, null, 0, KIM.pluginName + " - " + bean.getServiceType().toString(), st, msg));
		return button;
	}

	/**
	 * An empty subject or "---" shows "Kein Betreff". Unlike the other setters, this one has no
	 * null check, so s must not be null.
	 */
	private void setSubject(String s) {
		if (s.isEmpty() || "---".equals(s))
			s = "Kein Betreff";
		txtpnSubject.setText(s);
	}

	private void setFrom(String s) {
		if (s == null || s.isBlank())
			s = "---";
		txtpnFrom.setText(s);
	}

	private void setTo(String s) {
		if (s == null || s.isBlank())
			s = "---";
		txtpnTo.setText(s);
	}

	/**
	 * The Cc label and pane are absent after initComponents and are only appended after the To row
	 * when there is a value. Removing components that are not children changes nothing.
	 */
	private void setCc(String s) {
		if (s == null || s.isBlank()) {
			txtpnCc.setText(null);
			pnlPersonal.remove(lblCc);
			pnlPersonal.remove(txtpnCc);
		} else {
			txtpnCc.setText(s);
			pnlPersonal.add(lblCc, "gap para, trailing");
			pnlPersonal.add(txtpnCc);
		}

	}

	/**
	 * The footer is cleared first, so repeated calls do not pile up labels. A null list leaves it
	 * empty.
	 */
	private void setDocuments(final List<AbstractBean.Document> documents) {
		pnlFooter.removeAll();
		if (documents != null)
			for (final AbstractBean.Document d : documents) {
				pnlFooter.add(new DocumentLabel(d));
			}
	}

	/**
	 * Values below 1 mean the message was never sent. Otherwise a German weekday format is used,
	 * with a midnight time dropped.
	 */
	private void setDate(final long l) {
		SimpleDateFormat sdf = new SimpleDateFormat("EEE dd.MM.yyyy HH:mm", Locale.GERMAN);
		lblDate.setText(l < 1L ? "<html><i>Nicht versendet</i></html>" :
				sdf.format(new Date(l)).replaceAll("00:00", ""));
	}

	/**
	 * Only MessageBean carries archived and seen timestamps. Each positive one adds an icon whose
	 * tooltip gives the date and time.
	 */
	private void setFlags(final AbstractBean b) {
		if (b instanceof MessageBean) {
			final SimpleDateFormat sdf = new SimpleDateFormat("EEE dd.MM.yyyy HH:mm", Locale.GERMAN);
			final MessageBean msgbean = (MessageBean) b;
			if (msgbean.getArchivedTimestamp() > 0L) {
				JLabel infoLabel = new JLabel(ICON_archived);
				infoLabel.setToolTipText("Diese Nachricht wurde archiviert am " + sdf.format(new Date(msgbean.getArchivedTimestamp())));
				pnlFlags.add(infoLabel);
			}
			if (msgbean.getSeenTimestamp() > 0L) {
				JLabel infoLabel = new JLabel(ICON_mailread);
				infoLabel.setToolTipText("Diese Nachricht wurde gelesen am " + sdf.format(new Date(msgbean.getSeenTimestamp())));
				pnlFlags.add(infoLabel);
			}
		}
	}

	/**
	 * Builds the fixed tree. pnlPersonal uses MigLayout rows of gray label and value, with a 2 px
	 * gray bar on its left. pnlDate keeps "Datum" at WEST and the value at CENTER, both
	 * bottom-aligned. pnlSubDetails and pnlInfo are created but left detached.
	 */
	private void initComponents() {
		txtpnSubject = new SelectableTextPane(1.3f, Color.DARK_GRAY);
		pnlFlags = new JPanel();
		pnlFlags.setOpaque(false);
		txtpnFrom = new SelectableTextPane();
		txtpnTo = new SelectableTextPane();
		txtpnCc = new SelectableTextPane();
		lblFrom = new JLabel("Von");
		lblFrom.setForeground(Color.GRAY);
		lblTo = new JLabel("An");
		lblTo.setForeground(Color.GRAY);
		lblCc = new JLabel("Cc");
		lblCc.setForeground(Color.GRAY);

		pnlPersonal = new JPanel(new MigLayout("insets 0 0 0 0"));
		pnlPersonal.setOpaque(false);
		pnlPersonal.add(lblFrom, "gap para, trailing");
		pnlPersonal.add(txtpnFrom, "wrap");
		pnlPersonal.add(lblTo, "gap para, trailing");
		pnlPersonal.add(txtpnTo, "wrap");
		pnlPersonal.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(6, insets.left, 0, 0),
				BorderFactory.createMatteBorder(0, 2, 0, 0, Colors.neutralGray)));

		pnlDate = new JPanel(new BorderLayout());
		pnlDate.setOpaque(false);
		lblDate = new JLabel();
		lblDate.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
		lblDate.setVerticalAlignment(SwingConstants.BOTTOM);
		lblDateFor = new JLabel("Datum ");
		lblDateFor.setBorder(BorderFactory.createEmptyBorder(insets.top, 0, insets.bottom, 0));
		lblDateFor.setForeground(Color.GRAY);
		lblDateFor.setVerticalAlignment(SwingConstants.BOTTOM);
		pnlDate.add(lblDateFor, BorderLayout.WEST);
		pnlDate.add(lblDate, BorderLayout.CENTER);

		pnlTopInfo = new JPanel(new BorderLayout());
		pnlTopInfo.setOpaque(false);

		pnlTopInfo.add(txtpnSubject, BorderLayout.CENTER);
		pnlTopInfo.add(pnlFlags, BorderLayout.EAST);

		pnlDetails = new JPanel(new BorderLayout());
		pnlDetails.setOpaque(false);
		pnlDetails.add(pnlPersonal, BorderLayout.CENTER);
		pnlDetails.add(pnlDate, BorderLayout.EAST);

		pnlSubDetails = new JPanel(new MigLayout());
		pnlSubDetails.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
		pnlSubDetails.setOpaque(false);

		pnlTop = new JPanel(new BorderLayout());
		pnlTop.setOpaque(false);
		pnlTop.add(pnlTopInfo, BorderLayout.NORTH);
		pnlTop.add(pnlDetails, BorderLayout.CENTER);

		pnlFooter = new WrappingPanel();
		pnlFooter.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
		pnlFooter.setOpaque(false);

		pnlInfo = new JPanel(new MigLayout());
		pnlInfo.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
		pnlInfo.setOpaque(false);

		setLayout(new BorderLayout());
		add(pnlTop, BorderLayout.NORTH);
		add(pnlFooter, BorderLayout.CENTER);
	}

	/**
	 * A read-only, non-opaque text pane with a fully transparent background, so the header's
	 * striping colour shows through while the text stays selectable.
	 */
	private static class SelectableTextPane extends JTextPane {

		public SelectableTextPane() {
			this(1f);
		}

		public SelectableTextPane(final float fontSizeFactor) {
			this(fontSizeFactor, null);
		}

		public SelectableTextPane(final float fontSizeFactor, final Color foreground) {
			this.setEditable(false);
			this.setOpaque(false);
			this.setBackground(new Color(255, 255, 255, 0));
			if (foreground != null)
				setForeground(foreground);
			setSelectedTextColor(null);
			setSelectionColor(Colors.nimbusSelectionBackground);
			this.setFontSizeFaktor(fontSizeFactor);
		}

		/**
		 * Multiplies the current font size: a factor of 1.3 on a 12 pt font gives 15.6 pt.
		 * Repeated calls compound the scaling.
		 */
		public void setFontSizeFaktor(final float f) {
			final Font font = getFont();
			setFont(font.deriveFont(font.getSize2D() * (f)));
		}

	}

	/**
	 * Counts elapsed hours that end on Monday to Friday in the system time zone and reports
	 * whether more than 72 such hours lie between the two timestamps. Friday 10:00 to Tuesday
	 * 12:00 gives 13 + 24 + 13 = 50 hours, so the result is false.
	 */
	public static boolean isMoreThan72Hours(long startTS, long endTS) {
		// Convert milliseconds to LocalDateTime
		LocalDateTime ldtStart = Instant.ofEpochMilli(startTS).atZone(ZoneId.systemDefault()).toLocalDateTime();
		// Both timestamps are turned into local wall-clock time, so weekday boundaries follow the
		// machine's zone.
		LocalDateTime ldtEnd = Instant.ofEpochMilli(endTS).atZone(ZoneId.systemDefault()).toLocalDateTime();

		// If the start date is a Saturday or Sunday, move to the next Monday
		if (ldtStart.getDayOfWeek().getValue() > 5) {
			// TemporalAdjusters.next keeps the time of day, so a Saturday 09:00 start becomes
			// Monday 09:00.
			ldtStart = ldtStart.with(TemporalAdjusters.next(DayOfWeek.MONDAY));
		}

		// Stops counting at 73, the first value that makes the result true, so long spans end
		// early.
		long weekdayHours = 0;

		// Add hours while the current time is before the end time and stay below 73 hours
		while (weekdayHours < 73 && ldtStart.isBefore(ldtEnd)) {
			// Each step moves a full hour and is counted even when it passes endTS. A start at
			// 10:30 with an end at 11:00 still counts one hour.
			ldtStart = ldtStart.plusHours(1);

			// Only count weekdays (Monday to Friday)
			if (ldtStart.getDayOfWeek().getValue() < 6) {
				// Weekend hours still advance the clock but add nothing, so two weekend days add
				// 48 steps without raising the count.
				weekdayHours++;
			}
		}

		// Return whether more than 72 hours have passed on weekdays
		return weekdayHours > 72;
	}
}
