/*
 * Builds the read-only header shown above one message: subject, sender, recipients, date, archived
 * and read icons, links to related messages, and one label per attached document. The constructor
 * first calls initComponents to create the nested panel tree. It then fills that tree through the
 * private setters with values from the bean. With a null bean only the empty footer remains, at
 * minimum height. Clicking a related-message link runs a MUMPS query through
 * KVConnect.evaConnector and, when a match is found, asks KVConnect.mainPanel to select that
 * message.
 */
package de.dalredor.EVAClient.kvconnect.ui;

import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.kvconnect.KVConnect;
import de.dalredor.EVAClient.kvconnect.data.AbstractBean;
import de.dalredor.EVAClient.kvconnect.data.MessageBean;
import de.dalredor.EVAClient.kvconnect.data.fields.Colors;
import de.dalredor.EVAClient.kvconnect.ui.misc.WrappingPanel;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import javax.mail.internet.InternetAddress;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.text.StringEscapeUtils;
import org.jdesktop.swingx.JXHyperlink;

/**
 * Die {@code HeaderPanel}-Klasse repräsentiert den Zusammenfassungsbereich für eine bestimmte Nachricht, wie Versender, Empfänger,
 * Empfangsdatum, das Auftreten früherer Vorgänge wie z.B. eine Eingangsbestätigung, und die enthaltenen Dokumente.
 */
@SuppressWarnings("serial")
public class HeaderPanel extends JPanel
{
    /**
     * Falls back to fixed margins when the look and feel defines no "TextPane.contentMargins"; the
     * date labels and the sender block reuse these values so they line up with the text-pane
     * content.
     */
    private static Insets insets = UIManager.getInsets("TextPane.contentMargins") != null ?
                                   UIManager.getInsets("TextPane.contentMargins") :
                                   new Insets(4, 6, 4, 6);
    private final static ImageIcon archivedIcon = Icons.getSmallImageIcon("abasoft", "evaarchiv");
    private final static ImageIcon mailReadIcon = Icons.getSmallImageIcon("status", "mail-read");
    /**
     * Draws a 2px rollover-coloured rule above a 1px edge-coloured rule along the bottom, with 6px
     * top and 18px side padding inside.
     */
    private final static Border headerBorder = BorderFactory.createCompoundBorder(
            BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, Colors.nimbusRolloverRow),
                                               BorderFactory.createMatteBorder(0, 0, 1, 0, Colors.nimbusEdge)),
                                               BorderFactory.createEmptyBorder(6, 18, 0, 18));//top,left,bottom,right

    /**
     * Width 0 leaves the width unconstrained; this size is also used as the preferred size when
     * there is no bean.
     */
    private final static Dimension minimumSize = new Dimension(0, 100);
    private JTextPane txtpnSubject;
    private JTextPane txtpnSender;
    private JTextPane txtpnRecipient;
    private JPanel pnlTop;
    private JPanel pnlFooter;
    private JPanel pnlFlags;
    private JPanel pnlSubDetails;
    private JLabel lblDate;
    private JLabel lblInReplyTo;
    private JLabel lblReply;
    private JLabel lblAcknowledgment;
    private JXHyperlink linkInReplyTo;
    private JXHyperlink linkReply;
    private JXHyperlink linkAcknowledgment;

    public HeaderPanel(AbstractBean bean, String folderName)
    {
        super();
        setMinimumSize(minimumSize);
        setBackground(Colors.nimbusSimpleStriping);
        setBorder(headerBorder);

        initComponents();

        // Hiding pnlTop leaves only the footer, which stays empty because setDocuments is never
        // called on this path.
        if (bean == null)
        {
            pnlTop.setVisible(false);
            setPreferredSize(minimumSize);
        }
        else
        {
            setSubject(bean.getSubject());
            setSender(bean.getSenderString());
            // Joins the non-empty recipient strings with "; ". For example, "a@x", "" and "b@y"
            // build "a@x; b@y; ", and the trailing two characters are then cut, giving "a@x; b@y".
            StringBuilder sb = new StringBuilder();
            for (InternetAddress r : bean.getRecipients())
            {
                String s = r.toUnicodeString();
                if (!s.isEmpty())
                    sb.append(s).append("; ");
            }
            try
            {
                // The length check keeps an empty builder unchanged when there are no recipients.
                if (sb.length() >= 2)
                    sb.delete(sb.length() - 2, sb.length());
            }
            catch (StringIndexOutOfBoundsException ex)
            {
            }
            setRecipient(sb.toString());
            // For the "INBX" folder the sent timestamp is shown; for any other folder, or a null
            // name, the bean's own timestamp is shown.
            setDate(folderName != null && folderName.equals("INBX") ?
                    bean.getSentTimestamp() : bean.getTimestamp());
            setDocuments(bean.getDocuments());
            setFlags(bean);

            // Each related-ID row adds a right-aligned grey label and a link. "wrap" is appended
            // only when an MDN or acknowledgment ID is also present, so a following row starts on
            // a new line.
            if (!bean.getInReplyTo().isBlank())
            {
                lblInReplyTo = new JLabel("Als Antwort auf");
                lblInReplyTo.setForeground(Color.GRAY);
                linkInReplyTo = new JXHyperlink(getClickAction(bean, bean.getInReplyTo()));
                linkInReplyTo.setText(bean.getInReplyTo());
                linkInReplyTo.setToolTipText("Hier klicken, um die zugehörige Nachricht anzuzeigen");
                pnlSubDetails.add(lblInReplyTo, "trailing");
                pnlSubDetails.add(linkInReplyTo, "gap para" + (bean.getMdnMsgID().isBlank() && bean.getQuittMsgID().isBlank() ?
                        "" : ", wrap"));
            }
            if (!bean.getMdnMsgID().isBlank())
            {
                String lblText;
                // eDMP, eHKS and FEK receipts are labelled "Quittung". eArztbrief and eNachricht
                // get no row at all. Every other service type is labelled "Eingangsbestätigung".
                switch (bean.getServiceType())
                {
                    case eDMP:
                    case eHKS:
                    case FEK:
                        lblText = "Quittung";
                        break;
                    case eArztbrief:
                    case eNachricht:
                        lblText = null;
                        break;
                    default:
                        lblText = "Eingangsbestätigung";
                        break;
                }
                if (lblText != null)
                {
                    lblReply = new JLabel(lblText);
                    lblReply.setForeground(Color.GRAY);
                    linkReply = new JXHyperlink(getClickAction(bean, bean.getMdnMsgID()));
                    linkReply.setText(bean.getMdnMsgID());
                    linkReply.setToolTipText("Hier klicken, um die zugehörige Nachricht anzuzeigen");
                    pnlSubDetails.add(lblReply, "trailing");
                    pnlSubDetails.add(linkReply, "gap para" + (!bean.getQuittMsgID().isBlank() ? ", wrap" : ""));
                }
            }
            if (!bean.getQuittMsgID().isBlank())
            {
                lblAcknowledgment = new JLabel("Rückmeldung");
                lblAcknowledgment.setForeground(Color.GRAY);
                linkAcknowledgment = new JXHyperlink(getClickAction(bean, bean.getQuittMsgID()));
                linkAcknowledgment.setText(bean.getQuittMsgID());
                linkAcknowledgment.setToolTipText("Hier klicken, um die zugehörige Nachricht anzuzeigen");
                pnlSubDetails.add(lblAcknowledgment, "trailing");
                pnlSubDetails.add(linkAcknowledgment, "gap para");
            }
            // The sub-details panel is attached only when at least one row was added, so no empty
            // padded band appears.
            if (pnlSubDetails.getComponentCount() > 0)
                pnlTop.add(pnlSubDetails, BorderLayout.SOUTH);
        }
    }

    /**
     * Returns an action that resolves msgId in the database of the bean's UCI. It does nothing
     * when no connector or no direct EVA link is available.
     */
    private AbstractAction getClickAction(AbstractBean bean, String msgId)
    {
        return new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                if (KVConnect.evaConnector != null && KVConnect.evaConnector.getEVADirect() != null)
                {
                    try
                    {
                        // Anführungszeichen im MUMPS-String-Literal verdoppeln
                        String quotedId = msgId.replace("\"", "\"\"");
                        // $O returns the first folder subscript under ^MAILI("MSGID",id). The
                        // conditional W writes "folder=value" only when such a subscript exists;
                        // otherwise it writes nothing.
                        String cmd = "N folder S folder=$O(^MAILI(\"MSGID\",\"" + quotedId + "\",\"\")) "
                                    + "W:folder'=\"\" folder_\"=\"_$G(^MAILI(\"MSGID\",\"" + quotedId + "\",folder))";
                        String[] result = KVConnect.evaConnector.executeCommand(bean.getUCI(), cmd).split("=");
                        // Empty output splits into a single element, so the not-found dialog
                        // appears. The ID is HTML-escaped because the dialog text is rendered as
                        // HTML.
                        if (result.length > 1)
                            KVConnect.mainPanel.selectBean(result[0], result[1]);
                        else OkDialog.getInstance(KVConnect.evaClient).showDialog(HeaderPanel.this, null,
                                    JOptionPane.INFORMATION_MESSAGE, KVConnect.pluginName, "Nachricht anzeigen",
                                    String.format("<html>Die Nachricht mit der Message-ID<br><b>%s</b><br>ist nicht vorhanden.",
                                                  StringEscapeUtils.escapeHtml4(msgId)));
                    }
                    catch (RemoteException | MumpsExecuteException e)
                    {
                        // Failures are only logged; the user gets no dialog.
                        KVConnect.logger.log(Level.WARNING, "Eine Datenbankfunktion konnte nicht ausgeführt "
                                + "werden", e);
                    }
                }
            }
        };
    }

    /**
     * s must not be null, since isEmpty is called on it. Both "" and "---" count as no subject.
     */
    private void setSubject(String s)
    {
        if (s.isEmpty() || "---".equals(s))
            s = "Kein Betreff";
        txtpnSubject.setText(s);
    }

    /**
     * null or empty text is shown as the placeholder "---", as in setRecipient.
     */
    private void setSender(String s)
    {
        if (s == null || s.isEmpty())
            s = "---";
        txtpnSender.setText(s);
    }

    private void setRecipient(String s)
    {
        if (s == null || s.isEmpty())
            s = "---";
        txtpnRecipient.setText(s);
    }

    /**
     * removeAll makes a repeated call replace the labels instead of appending to them; validate
     * re-lays out the wrapping footer. A null list leaves the footer empty.
     */
    private void setDocuments(List<AbstractBean.Document> documents)
    {
        pnlFooter.removeAll();

        if (documents != null)
        {
            for (AbstractBean.Document d : documents)
                pnlFooter.add(new DocumentLabel(d));
        }

        pnlFooter.validate();
    }

    private void setDate(long l)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE dd.MM.yyyy HH:mm", Locale.GERMAN);
        // Values below 1 show "Nicht versendet". A timestamp at exactly midnight formats with a
        // trailing "00:00", which is removed so only the weekday and date remain.
        lblDate.setText(l < 1 ? "<html><i>Nicht versendet</i></html>" : sdf.format(new Date(l)).replaceAll("00:00", ""));
    }

    /**
     * Only a MessageBean carries the archived and seen timestamps. An icon is added for each
     * timestamp greater than 0, archived first, and its tooltip shows the formatted time.
     */
    private void setFlags(AbstractBean b)
    {
        if (b instanceof MessageBean)
        {
            MessageBean messageBean = (MessageBean)b;
            SimpleDateFormat sdf = new SimpleDateFormat("EEE dd.MM.yyyy HH:mm", Locale.GERMAN);

            if (messageBean.getArchivedTimestamp() > 0)
            {
                JLabel infoLabel = new JLabel(archivedIcon);
                infoLabel.setToolTipText("Diese Nachricht wurde archiviert am "
                                  + sdf.format(new Date(messageBean.getArchivedTimestamp())));
                pnlFlags.add(infoLabel);
            }
            if (messageBean.getSeenTimestamp() > 0)
            {
                JLabel infoLabel = new JLabel(mailReadIcon);
                infoLabel.setToolTipText("Diese Nachricht wurde gelesen am "
                                  + sdf.format(new Date(messageBean.getSeenTimestamp())));
                pnlFlags.add(infoLabel);
            }
        }
    }

    /**
     * Builds the tree: this has pnlTop at CENTER and pnlFooter at SOUTH. pnlTop holds subject plus
     * flags (NORTH) and sender/recipient plus date (CENTER). The constructor later puts
     * pnlSubDetails at its SOUTH.
     */
    private void initComponents()
    {
        // Sets the subject to 1.3 times the default font size, in dark grey.
        txtpnSubject = new SelectableTextPane(1.3f, Color.DARK_GRAY);

        pnlFlags = new JPanel();
        pnlFlags.setOpaque(false);

        txtpnSender = new SelectableTextPane();

        JLabel lblVon = new JLabel("Von");
        lblVon.setForeground(Color.GRAY);

        txtpnRecipient = new SelectableTextPane();

        JLabel lblAn = new JLabel("An");
        lblAn.setForeground(Color.GRAY);

        JPanel pnlPersonal = new JPanel(new MigLayout("insets 0 0 0 0"));
        pnlPersonal.setOpaque(false);
        pnlPersonal.add(lblVon, "gap para, trailing");
        pnlPersonal.add(txtpnSender, "wrap");
        pnlPersonal.add(lblAn, "gap para, trailing");
        pnlPersonal.add(txtpnRecipient);
        // Indents the sender block by the text pane's left margin and draws a 2px grey rule on its
        // left.
        pnlPersonal.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(6, insets.left, 0, 0),
                                                                 BorderFactory.createMatteBorder(0, 2, 0, 0, Colors.neutralGray)));

        JPanel pnlDate = new JPanel(new BorderLayout());
        pnlDate.setOpaque(false);
        lblDate = new JLabel();
        // Bottom alignment with the same content margins as the text panes keeps the date level
        // with the sender and recipient text.
        lblDate.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
        lblDate.setVerticalAlignment(SwingConstants.BOTTOM);
        JLabel lblDateFor = new JLabel("Datum ");
        lblDateFor.setBorder(BorderFactory.createEmptyBorder(insets.top, 0, insets.bottom, 0));
        lblDateFor.setForeground(Color.GRAY);
        lblDateFor.setVerticalAlignment(SwingConstants.BOTTOM);
        pnlDate.add(lblDateFor, BorderLayout.WEST);
        pnlDate.add(lblDate, BorderLayout.CENTER);

        JPanel pnlTopInfo = new JPanel(new BorderLayout());
        pnlTopInfo.setOpaque(false);
        pnlTopInfo.add(txtpnSubject, BorderLayout.CENTER);
        pnlTopInfo.add(pnlFlags, BorderLayout.EAST);

        JPanel pnlDetails = new JPanel(new BorderLayout());
        pnlDetails.setOpaque(false);
        pnlDetails.add(pnlPersonal, BorderLayout.CENTER);
        pnlDetails.add(pnlDate, BorderLayout.EAST);

        // Left unattached here; the constructor adds it only when related-message rows exist.
        pnlSubDetails = new JPanel(new MigLayout());
        pnlSubDetails.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
        pnlSubDetails.setOpaque(false);

        pnlTop = new JPanel(new BorderLayout());
        pnlTop.setOpaque(false);
        pnlTop.add(pnlTopInfo, BorderLayout.NORTH);
        pnlTop.add(pnlDetails, BorderLayout.CENTER);

        // Lets document labels flow onto further lines when they do not fit the width.
        pnlFooter = new WrappingPanel();
        pnlFooter.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
        pnlFooter.setOpaque(false);

        this.setLayout(new BorderLayout());
        this.add(pnlTop, BorderLayout.CENTER);
        this.add(pnlFooter, BorderLayout.SOUTH);
    }

    /**
     * A read-only, non-opaque text pane, so header text looks like a label but can still be
     * selected and copied.
     */
    private static class SelectableTextPane extends JTextPane
    {
        public SelectableTextPane()
        {
            this(1f);
        }

        public SelectableTextPane(float fontSizeFactor)
        {
            this(fontSizeFactor, null);
        }

        public SelectableTextPane(float fontSizeFactor, Color foreground)
        {
            super();
            this.setEditable(false);
            this.setOpaque(false);
            // Uses alpha 0 for a fully transparent background, so the striped panel colour shows
            // through.
            this.setBackground(new Color(255, 255, 255, 0));
            if (foreground != null)
                this.setForeground(foreground);
            this.setSelectedTextColor(null);
            this.setSelectionColor(Colors.nimbusSelectionBackground);
            setFontSizeFaktor(fontSizeFactor);
        }

        /**
         * Multiplies the current font size by f; for example, 12pt × 1.3 gives 15.6pt.
         */
        public void setFontSizeFaktor(float f)
        {
            Font font = getFont();
            setFont(font.deriveFont(font.getSize2D() * f));
        }
    }
}
