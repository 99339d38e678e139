/*
 * Builds, on a background thread, the HTML that the content viewer shows for one bean. For a
 * MessageBean it first marks an unseen inbox message as seen in the database. It then refreshes
 * that table row on the event thread, broadcasts the change to other clients and renders the
 * message's text parts. A ServiceBean renders only its teaser. done() fires a DONE event carrying
 * a ContentViewerContainer, which holds the error page and an empty header whenever no content was
 * produced.
 */
package de.dalredor.EVAClient.kvconnect.ui.work;

import de.dalredor.EVAClient.kvconnect.KVConnect;
import de.dalredor.EVAClient.kvconnect.data.AbstractBean;
import de.dalredor.EVAClient.kvconnect.data.AbstractBeanTableModel;
import de.dalredor.EVAClient.kvconnect.data.MessageBean;
import de.dalredor.EVAClient.kvconnect.data.ServiceBean;
import de.dalredor.EVAClient.kvconnect.ui.ContentViewerContainer;
import de.dalredor.EVAClient.kvconnect.ui.HeaderPanel;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.text.StringEscapeUtils;

public class ContentViewerWorker extends SwingWorker<String, Void> {

	private final AbstractBean bean;
	private final String folderName;
	private final AbstractBeanTableModel tableModel;
	/**
	 * Shown by done() whenever doInBackground yields null: no connection, a bean of another type,
	 * a failed read or cancellation.
	 */
	private static final String errorMsg = "<html><p class=\"t1\">Die Nachricht wurde <span class=\"emp\">nicht gefunden</span>." + //
			"<br><div style=\"margin-top: 3px; text-align: center;\">Falls das Problem weiterhin besteht, empfiehlt es sich diese Nachricht dauerhaft zu entfernen.</div></p></html>";

	public ContentViewerWorker(final AbstractBean bean, final String folderName, final AbstractBeanTableModel tableModel) {
		this.bean = bean;
		this.folderName = folderName;
		this.tableModel = tableModel;
	}

	@Override
	protected String doInBackground() throws Exception {
		final EVAConnector evaConnector = KVConnect.evaConnector;
		// A missing bean or database connection returns null, which done() turns into the error
		// page.
		if ((null == bean) || (null == evaConnector) || (null == evaConnector.getEVADirect())) {
			return null;
		}

		try {
			// An interrupt during this pause cancels the worker and returns null.
			Thread.sleep(200);
		} catch (final InterruptedException e) {
			cancel(true);
			return null;
		}

		try {
			if (bean instanceof MessageBean) {
				final MessageBean messageBean = (MessageBean) bean;
				// Only inbox messages whose seen timestamp is below 1 are marked, and the server
				// time becomes the seen value.
				if (folderName.equals("INBX") && (messageBean.getSeenTimestamp() < 1l)) {
					try {
						final long timeStamp = evaConnector.getServerTime().getTime();
						final String beanID = String.valueOf(bean.getID());
						final String uci = bean.getUCI();
						// The postconditional S:$D(...) sets the seen node only if the message
						// node exists. The kill of the UNSEEN index entry runs either way.
						final String cmd = "S:$D(^MAIL(\"" + folderName + "\"," + beanID + ")) " //
								+ "^MAIL(\"" + folderName + "\"," + beanID + ",\"seen\")=" + timeStamp + " " //
								+ "K ^MAILI(\"UNSEEN\",\"" + folderName + "\"," + beanID + ")";
						evaConnector.executeCommandWithoutStringTranslation(uci, cmd);

						// Bean and table model are Swing state, so they are changed on the event
						// thread. A row of -1 means the ID is not in the table.
						SwingUtilities.invokeLater(() -> {
							messageBean.setSeenTimestamp(timeStamp);
							final int row = tableModel.getRowForID(beanID);
							if (row > -1)
								tableModel.fireTableRowsUpdated(row, row);
						});
						evaConnector.sendCommandToListener(
								"EVAClient.*",
								"EVACLIENT KVCONNECT UPDATE " + folderName + " " + KVConnect.evaClient.getEvaRandomID() + " UPDATE " + beanID);
					} catch (final RemoteException | MumpsExecuteException e) {
						// A failed seen update is only logged, and the content is still rendered.
						KVConnect.logger.log(Level.WARNING, "Der Datenbankzeitstempel für 'Nachricht gesehen' konnte nicht gesetzt werden", e);
					}
				}
				final MimeMessage msg = messageBean.getMimeMessage();

				final Object c = msg.getContent();
				String content = "";
				if (c instanceof MimeMultipart) {
					final MimeMultipart mp = (MimeMultipart) msg.getContent();

					final List<BodyPart> parts = new ArrayList<>();
					// Nested multiparts are flattened so that every leaf part is checked.
					collectBodyParts(mp, parts);
					for (final BodyPart bp : parts) {
						// Only parts without a disposition and of a text or
						// disposition-notification type are rendered. Each match overwrites
						// content, so the last one wins: with text/plain followed by text/html,
						// the HTML is shown.
						if ((bp.getDisposition() == null) && (bp.isMimeType("text/*") || bp.isMimeType("message/disposition-notification")))
							if (bp instanceof MimeBodyPart) {
								final MimeBodyPart mbp = (MimeBodyPart) bp;

								final ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
								mbp.getDataHandler().writeTo(baos);

								String mbpContent;
								final String charset = new ContentType(mbp.getContentType()).getParameter("charset");
								// Without a charset parameter the platform default charset decodes
								// the bytes. Otherwise the MIME charset name is mapped to a Java
								// name.
								if (charset == null) {
									mbpContent = baos.toString();
								} else {
									mbpContent = baos.toString(MimeUtility.javaCharset(charset));
								}
								if (bp.isMimeType("text/html")) {
									content = mbpContent;
								} else {
									// Plain text is HTML-escaped and wrapped in pre so that it
									// displays literally.
									content = "<pre>" + StringEscapeUtils.escapeHtml4(mbpContent) + "</pre>";
								}
							}
					}
				} else if (c instanceof String) {
					content = "<pre>" + StringEscapeUtils.escapeHtml4((String) c) + "</pre>";
				}
				return "<html><div>" + content + "</div></html>";
			} else if (bean instanceof ServiceBean) {
				final ServiceBean serviceBean = (ServiceBean) bean;
				final StringBuilder sb = new StringBuilder();
				sb.append("<html><div>");
				sb.append("<pre>").append(StringEscapeUtils.escapeHtml4(serviceBean.getTeaser())).append("</pre>");
				sb.append("</div></html>");
				return sb.toString();
			}
		} catch (final IOException e) {
			// Both exceptions are logged and fall through to the null return.
			KVConnect.logger.log(Level.WARNING, "Mail-ID " + bean.getID() + ": Nachricht nicht gefunden", e);
		} catch (final MessagingException e) {
			KVConnect.logger.log(Level.WARNING, "Mail-ID " + bean.getID() + ": Nachricht fehlerhaft", e);
		}
		return null;
	}

	private static void collectBodyParts(final MimeMultipart mp, final List<BodyPart> parts) throws MessagingException, IOException {
		for (int i = 0; i < mp.getCount(); i++) {
			final BodyPart bp = mp.getBodyPart(i);
			// Recursion happens only when the content really is a MimeMultipart. Any other part,
			// including a multipart whose content is something else, is kept as a leaf.
			if (bp.isMimeType("multipart/*") && (bp.getContent() instanceof MimeMultipart))
				collectBodyParts((MimeMultipart) bp.getContent(), parts);
			else
				parts.add(bp);
		}
	}

	@Override
	protected void done() {
		String content = null;
		try {
			content = get();
		} catch (final CancellationException | InterruptedException e) {
		} catch (final ExecutionException e) {
			KVConnect.logger.log(Level.WARNING, e.getLocalizedMessage(), e);
		}
		if (content == null) {
			firePropertyChange("DONE", null, new ContentViewerContainer(new HeaderPanel(null, null), errorMsg));
		} else {
			firePropertyChange("DONE", null, new ContentViewerContainer(new HeaderPanel(bean, folderName), content));
		}
	}
}
