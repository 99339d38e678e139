/*
 * Turns a list of message beans into a Swing table model for a mail-like view with four folders,
 * and builds an HTML tooltip per row. Subclasses pass their column names to the constructor and
 * supply the cell values; this class keeps the beans in display order in a list. It keeps a map
 * from each bean's ID string to its row in that list, and the smallest bean ID, rebuilding or
 * extending both whenever rows are added, replaced or removed, so that getRowForID stays in step
 * with the list. Cell and header styling go through the JIDE grid interfaces. The tooltip builder
 * reuses one shared buffer per model and branches on whether the model is a SentTableModel or an
 * InboxTableModel.
 */
package de.dalredor.EVAClient.kvconnect.data;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ColumnIdentifierTableModel;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.grid.ToolTipSupport;
import com.jidesoft.swing.PartialLineBorder;

import de.dalredor.EVAClient.helpers.ColumnIdentifier;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.kvconnect.KVConnect;
import de.dalredor.EVAClient.kvconnect.data.enums.Service;

import java.awt.Color;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

//==================================================================================================
public abstract class AbstractBeanTableModel extends AbstractTableModel implements BeanTableModel, ColumnIdentifierTableModel, HeaderStyleModel, StyleModel, ToolTipSupport
{
    //----------------------------------------------------------------------------------------------
    /**
     * Konstanten für die einzelnen Spalten.
     */
    public static final String ID_COLUMN                 = "ID";
    /**
     * getToolTipText looks these strings up with findColumn, so a subclass gets a column's header
     * tooltip only if it passes the identical string in its columnNames array; any other name
     * falls through to the sorting hint.
     */
    public static final String SERVICE_COLUMN            = "Dienst";
    public static final String ATTACHMENT_COLUMN         = "Anhänge";
    public static final String RECIPIENT_COLUMN          = "Empfänger";
    public static final String SUBJECT_COLUMN            = "Betreff";
    public static final String CREATED_COLUMN            = "Erstellt am";
    public static final String SIGNED_COLUMN             = "Signiert";
    public static final String SENDER_COLUMN             = "Sender";
    public static final String SENT_COLUMN               = "Versendet am";
    public static final String RECEIVED_COLUMN           = "Erhalten am";
    public static final String DELETED_COLUMN            = "Gelöscht am";
    public static final String DELETED_FROM_COLUMN       = "Ursprung";
    public static final String ARCHIVED_COLUMN           = "Archiviert am";
    public static final String MDN_COLUMN                = "Bestätigung";
    public static final String DOCTOR_COLUMN             = "Arzt";

    /**
     * Statische Icons...
     */
    public static final ImageIcon doctorIcon               = Icons.getSmallImageIcon("places", "user-identity");
    /**
     * Loaded once at class initialisation and shared by every instance and subclass; none of these
     * icons is used inside this class itself.
     */
    public static final ImageIcon attachmentIcon           = Icons.getSmallImageIcon("status", "mail-attachment");
    public static final ImageIcon signedIcon               = Icons.getSmallImageIcon("actions", "mail-signed-part");
    public static final ImageIcon archivedIcon             = Icons.getSmallImageIcon("abasoft", "evaarchiv");
    public static final ImageIcon mailFlagIcon             = Icons.getSmallImageIcon("actions", "mail-flag");
    public static final ImageIcon redFlagIcon              = Icons.getSmallImageIcon("actions", "flag-red");
    public static final ImageIcon greenFlagIcon            = Icons.getSmallImageIcon("actions", "flag-green");
    public static final ImageIcon yellowFlagIcon           = Icons.getSmallImageIcon("actions", "flag-yellow");
    public static final ImageIcon blueFlagIcon             = Icons.getSmallImageIcon("actions", "flag-blue");
    public static final ImageIcon blackFlagIcon            = Icons.getSmallImageIcon("actions", "flag-black");
    /**
     * Keyed by Service.getIdentifier(). If two services shared an identifier, only the icon of the
     * later one in values() order would remain.
     */
    public static final Map<Integer, ImageIcon> serviceIcons = new HashMap<Integer, ImageIcon>(Service.values().length);

    /**
     * Java runs static initialisers in textual order, so this block runs after serviceIcons has
     * been created above it.
     */
    static
    {
        for (Service service : Service.values())
        {
            // Each service gets a 14-pixel colour swatch built from its own colour value.
            serviceIcons.put(service.getIdentifier(), Icons.getColorImageIcon(14, service.getColorValue()));
        }
    }

    /**
     * Eine TreeMap mit den Postfach-Kürzeln nach Index.
     */
    public static final TreeMap<Integer, String> INDEX_FOLDER_MAP;

    static
    {
        // A TreeMap keeps the folder indices 0 to 3 in ascending order when iterated.
        INDEX_FOLDER_MAP = new TreeMap<Integer, String>();
        INDEX_FOLDER_MAP.put(0, "INBX");
        INDEX_FOLDER_MAP.put(1, "OUBX");
        INDEX_FOLDER_MAP.put(2, "SENT");
        INDEX_FOLDER_MAP.put(3, "TRSH");
    }

    /**
     * Anzahl der Postfächer.
     */
    public static final int      NUMBER_OF_FOLDERS = INDEX_FOLDER_MAP.size();

    /**
     * Eine HashMap mit den Folder Namen.
     */
    public static final HashMap<String, String> FOLDER_NAME_MAP;

    /**
     * NUMBER_OF_FOLDERS is already 4 here, because the index map's block runs first in textual
     * order. The keys of this map are exactly the four codes stored as values in INDEX_FOLDER_MAP,
     * so any code taken from there can be looked up here.
     */
    static
    {
        FOLDER_NAME_MAP = new HashMap<String, String>(NUMBER_OF_FOLDERS);
        FOLDER_NAME_MAP.put("INBX", "Posteingang");
        FOLDER_NAME_MAP.put("OUBX", "Postausgang");
        FOLDER_NAME_MAP.put("SENT", "Gesendet");
        FOLDER_NAME_MAP.put("TRSH", "Gelöscht");
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Hier werden die Spaltennamen gespeichert.
     */
    protected final String[]                 columnNames;
    /**
     * Holds one ColumnIdentifier per column, at the same index as in columnNames;
     * getColumnIdentifier hands these out instead of the raw names.
     */
    protected final List<ColumnIdentifier>   columnIdentifier;

    /**
     * Der Format für die Datum/Uhrzeit Darstellung.
     */
    protected final SimpleDateFormat         dateFormat           = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     * Diese Klasse erlaubt jeder Zelle, ein eigenes
     * Aussehen (Hintergrundfarbe, Icon, Schriftart ...)
     * zu geben.
     *
     * Es wird nur ein CellStyle instanziiert, das immer neu
     * konfiguriert in jeder Zelle verwendet wird.
     */
    protected final CellStyle                rowCellStyle         = new CellStyle();
    /**
     * Configured once in the constructor and then returned unchanged for every header cell by
     * getHeaderStyleAt.
     */
    protected final CellStyle                headerCellStyle      = new CellStyle();

    /**
     * Der String-Buffer für den ToolTip.
     */
    protected final StringBuilder            rowToolTipText       = new StringBuilder(200);

    /**
     * In dieser List werden die Beans gespeichert.
     */
    private final List<AbstractBean>         beans                = new LinkedList<AbstractBean>();

    /**
     * Map mit der beanID als Key und der Zeilennummer in 'beans' als Value.
     */
    private final TreeMap<String, Integer>   beanIdRowMap         = new TreeMap<String, Integer>();

    /**
     * Die kleinste ID aller Beans (0, wenn keine vorhanden).
     */
    private long lowestID = 0;

    /**
     * Ein monospaced Font - wird dann oft von den
     * verschiedenen Zellen verwendet.
     * Der Font wird um 2 Punkte größer festgelegt als die
     * Standard-Font.
     */
    protected final Font monoFont = KVConnect.evaClient.getPlainMonospacedFont().deriveFont(Font.PLAIN, new JLabel().getFont().getSize() + 2);

    //----------------------------------------------------------------------------------------------
    public AbstractBeanTableModel(final String[] columnNames)
    {
        // The caller's array is stored as is, without a copy, and later gives the column count and
        // the names.
        this.columnNames        = columnNames;
        this.columnIdentifier   = new ArrayList<ColumnIdentifier>(columnNames.length);

        // Builds the identifiers in the same order as the names, so index i in both structures
        // refers to the same column.
        for (String columnName : columnNames)
        {
            columnIdentifier.add(new ColumnIdentifier(columnName));
        }

        // The header style is left-aligned on white, framed by two nested one-pixel light-gray
        // partial line borders, with five pixels of empty padding on the left inside them.
        headerCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
        headerCellStyle.setBackground(Color.white);
        headerCellStyle.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(new PartialLineBorder(Color.LIGHT_GRAY, 1, 4), new PartialLineBorder(Color.LIGHT_GRAY, 1, 2)), BorderFactory.createEmptyBorder(0, 5, 0, 0)));
    }

    //----------------------------------------------------------------------------------------------
    public int getColumnCount()
    {
        return columnNames.length;
    }

    //----------------------------------------------------------------------------------------------
    public String getColumnName(final int columnIndex)
    {
        // An index outside the array throws ArrayIndexOutOfBoundsException; no range check is done
        // here.
        return columnNames[columnIndex];
    }

    public Object getColumnIdentifier(final int columnIndex)
    {
        // Same index rule as getColumnName, but an invalid index throws IndexOutOfBoundsException
        // from the ArrayList.
        return columnIdentifier.get(columnIndex);
    }

    //----------------------------------------------------------------------------------------------
    public void resetCellStyle()
    {
        //
        // Sicherheitshalber alles wieder neu setzen.
        //
        rowCellStyle.setToolTipText(null);
        // rowCellStyle is one shared instance that is reconfigured for each cell. Every attribute
        // a previous cell may have set has to be cleared, or its colours, icon or text would carry
        // over into the next cell.
        rowCellStyle.setForeground(null);
        rowCellStyle.setBackground(null);
        rowCellStyle.setIcon(null);
        rowCellStyle.setText(null);

        // Font, style and alignment go back to their neutral values too: no explicit font, plain
        // style, and leading alignment.
        rowCellStyle.setFont(null);
        rowCellStyle.setFontStyle(Font.PLAIN);
        rowCellStyle.setHorizontalAlignment(SwingConstants.LEADING);
    }

    /**
     * Maskiert HTML-Sonderzeichen für die Anzeige im ToolTip.
     */
    private static String escapeHtml(final String text)
    {
        // A null argument is returned as null. StringBuilder.append then writes the four
        // characters null for it.
        if (text == null)
        {
            return null;
        }

        // The ampersand is replaced first. Otherwise the ampersands inserted by the later
        // replacements would be escaped again: with & done last, "a<b" would become "a&amp;lt;b"
        // instead of "a&lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Baut den ToolTip-Text einer Zeile als HTML-Tabelle zusammen.
     */
    public String getRowToolTipText(final AbstractBean bean)
    {
        // The shared builder is emptied and refilled on every call. Earlier returned strings are
        // unaffected because toString copies the contents, but two calls must not build at the
        // same time.
        rowToolTipText.setLength(0);
        // Each later row starts by closing the previous cell and row, then opens a new label cell.
        // The markup is well formed only because this first row opens without a closing prefix and
        // the final append closes the last one.
        rowToolTipText.append("<html><table border='0' cellspacing='0' cellpadding='0'>");
        rowToolTipText.append("<tr><td>ID:</td><td>");
        rowToolTipText.append(bean.getID());
        rowToolTipText.append("</td></tr><tr><td>Dienst:&#160;</td><td>");
        // The service is appended through its toString; the switch statements below compare it
        // against Service constants.
        rowToolTipText.append(bean.getServiceType());
        int documentCount = bean.getDocumentCount();

        rowToolTipText.append("</td></tr><tr><td>Anhänge:&#160;</td><td>");
        // The ternary mixes an int and a String, so the value is appended as an Object: three
        // attachments show as 3, and zero shows as Keine.
        rowToolTipText.append(documentCount > 0 ? documentCount : "Keine");

        if (documentCount > 0)
        {
            // A signing date is shown only for an eArztbrief that has at least one attachment and
            // a signed timestamp above zero.
            if (bean.getServiceType().equals(Service.eArztbrief))
            {
                String signed = bean.getSignedTimestamp() > 0 ? dateFormat.format(new Date(bean.getSignedTimestamp())) : "";

                if (!signed.isEmpty())
                {
                    rowToolTipText.append("</td></tr><tr><td>Signiert am:&#160;</td><td>");
                    rowToolTipText.append(signed);
                }
            }
        }

        // getFirstRecipient() is called twice and its result is dereferenced both times, so it
        // must return a non-null object.
        String recipientPersonal = bean.getFirstRecipient().getPersonal();
        String recipientAddress  = bean.getFirstRecipient().getAddress();

        // The recipient row appears when either the name or the address is non-empty. With both,
        // the name goes in the labelled cell and the address in a continuation row with an empty
        // label cell. With only one, that value alone fills the labelled cell.
        if ((recipientPersonal != null && !recipientPersonal.isEmpty()) || (recipientAddress != null && !recipientAddress.isEmpty()))
        {
            rowToolTipText.append("</td></tr><tr><td>Empfänger:&#160;</td><td>");

            if (recipientPersonal != null && !recipientPersonal.isEmpty())
            {
                rowToolTipText.append(escapeHtml(recipientPersonal));

                if (recipientAddress != null && !recipientAddress.isEmpty())
                {
                    rowToolTipText.append("</td></tr><tr><td></td><td>");
                    rowToolTipText.append(escapeHtml(recipientAddress));
                }
            }
            else if (recipientAddress != null && !recipientAddress.isEmpty())
            {
                rowToolTipText.append(escapeHtml(recipientAddress));
            }
        }

        rowToolTipText.append("</td></tr><tr><td>Betreff:&#160;</td><td>");
        // The subject is always shown, even when empty, unlike the optional rows around it.
        rowToolTipText.append(escapeHtml(bean.getSubject()));

        // The sender follows the same name-then-address layout as the recipient, and getSender()
        // likewise must not be null.
        String senderPersonal = bean.getSender().getPersonal();
        String senderAddress  = bean.getSender().getAddress();

        if ((senderPersonal != null && !senderPersonal.isEmpty()) || (senderAddress != null && !senderAddress.isEmpty()))
        {
            rowToolTipText.append("</td></tr><tr><td>Sender:&#160;</td><td>");

            if (senderPersonal != null && !senderPersonal.isEmpty())
            {
                rowToolTipText.append(escapeHtml(senderPersonal));

                if (senderAddress != null && !senderAddress.isEmpty())
                {
                    rowToolTipText.append("</td></tr><tr><td></td><td>");
                    rowToolTipText.append(escapeHtml(senderAddress));
                }
            }
            else if (senderAddress != null && !senderAddress.isEmpty())
            {
                rowToolTipText.append(escapeHtml(senderAddress));
            }
        }

        // A timestamp of zero or less counts as absent and its row is left out. Positive values
        // are formatted as dd.MM.yyyy HH:mm in the default time zone.
        String sent = bean.getSentTimestamp() > 0 ? dateFormat.format(new Date(bean.getSentTimestamp())) : "";

        if (!sent.isEmpty())
        {
            rowToolTipText.append("</td></tr><tr><td>Versendet am:&#160;</td><td>");
            rowToolTipText.append(sent);
        }

        String delivered = bean.getDeliveredTimestamp() > 0 ? dateFormat.format(new Date(bean.getDeliveredTimestamp())) : "";

        if (!delivered.isEmpty())
        {
            rowToolTipText.append("</td></tr><tr><td>Empfangen am:&#160;</td><td>");
            rowToolTipText.append(delivered);
        }

        //
        // MDN/Quittung beachten ...
        if (this instanceof SentTableModel)
        {
            // mdnTs and quittTs are read once for all service cases. diffTs is the time in
            // milliseconds since the message was sent and drives the colour of the pending notes.
            long mdnTs  = bean.getMdnTimestamp();
            long diffTs = System.currentTimeMillis() - bean.getSentTimestamp();
            long quittTs = bean.getQuittTimestamp();

            switch (bean.getServiceType())
            {
                case eHKS:
                case FEK:
                case DaleUV:
                case eDMP:
                {
                    rowToolTipText.append("</td></tr><tr><td>Quittung:&#160;</td><td>");
                    // Here a receipt counts as missing while mdnTs is below one. An overdue note
                    // is red after 604800000 ms (7 days) and orange after 302400000 ms (3.5 days).
                    // The day count uses long division, so 10 days gives 864000000 / 86400000 =
                    // 10, and 4.9 days shows 4.
                    if (mdnTs < 1)
                    {
                        if (diffTs > 604800000)
                        {
                            rowToolTipText.append("<span style=\"color:#ff0000\">Ausstehend seit ").append(Math.round(diffTs / 86400000)).append(" Tagen");
                        }
                        else if (diffTs > 302400000)
                        {
                            rowToolTipText.append("<span style=\"color:#ff6600\">Ausstehend seit ").append(Math.round(diffTs / 86400000)).append(" Tagen");
                        }
                        else
                        {
                            rowToolTipText.append("Ausstehend");
                        }
                    }
                    else
                    {
                        // The status is read before the evaluation check, but it is only
                        // dereferenced when quittTs is at least one.
                        String quittStatus = bean.getQuittStatus();
                        rowToolTipText.append("Erhalten am " + dateFormat.format(new Date(mdnTs)));
                        if (quittTs < 1)
                        {
                            rowToolTipText.append("</td></tr><tr><td></td><td>");
                            rowToolTipText.append("Nicht ausgewertet");
                            // This break leaves the outer switch on the service type, so an
                            // unevaluated receipt gets no evaluation date and no status row.
                            break;
                        }
                        rowToolTipText.append("</td></tr><tr><td></td><td>");
                        rowToolTipText.append("Ausgewertet am " + dateFormat.format(new Date(quittTs)));
                        
                        rowToolTipText.append("</td></tr><tr><td></td><td>");
                        rowToolTipText.append("Status:        ");
                        switch (bean.getServiceType())
                        {
                            case DaleUV:
                            {
                                // For DaleUV, status "0" is shown green as OK, "3" or "5" orange
                                // as a warning, and every other value red as an error. quittStatus
                                // must not be null, since equals is called on it.
                                if (quittStatus.equals("0"))
                                {
                                    rowToolTipText.append("<span style=\"color:#009933\">OK");
                                }
                                else if (quittStatus.equals("3") || quittStatus.equals("5"))
                                {
                                    rowToolTipText.append("<span style=\"color:#ff6600\">Warnung");
                                }
                                else
                                {
                                    rowToolTipText.append("<span style=\"color:#ff0000\">Fehler");
                                }
                                break;
                            }
                            case eHKS:
                            case FEK:
                            case eDMP:
                            {
                                // For these three services only "0" counts as OK; any other status
                                // is shown as an error, with no warning level.
                                if (quittStatus.equals("0"))
                                {
                                    rowToolTipText.append("<span style=\"color:#009933\">OK");
                                }
                                else
                                {
                                    rowToolTipText.append("<span style=\"color:#ff0000\">Fehler");
                                }
                                break;
                            }
                            // Cannot be reached, because the enclosing case only admits the four
                            // services handled above.
                            default:
                        }
                    }
                    break;
                }
                case eArztbrief:
                case eNachricht:
                {
                    rowToolTipText.append("</td></tr><tr><td>Bestätigung:&#160;</td><td>");
                    // Here the sign of mdnTs carries the meaning: negative means not requested,
                    // zero means requested, and positive is the time the confirmation arrived. The
                    // quittung services above treat anything below one as still outstanding.
                    if (mdnTs < 0)
                    {
                        rowToolTipText.append("Nicht angefordert");
                    }
                    else if (mdnTs == 0)
                    {
                        rowToolTipText.append("Angefordert");
                    }
                    else
                    {
                        rowToolTipText.append("Erhalten am " + dateFormat.format(new Date(mdnTs)));
                    }
                    break;
                }
                case OneClick:
                {
                    rowToolTipText.append("</td></tr><tr><td>Bestätigung:&#160;</td><td>");
                    // The OneClick confirmation uses the same 7-day and 3.5-day ageing thresholds
                    // as the quittung services.
                    if (mdnTs < 1)
                    {
                        if (diffTs > 604800000)
                        {
                            rowToolTipText.append("<span style=\"color:#ff0000\">Ausstehend seit ").append(Math.round(diffTs / 86400000)).append(" Tagen");
                        }
                        else if (diffTs > 302400000)
                        {
                            rowToolTipText.append("<span style=\"color:#ff6600\">Ausstehend seit ").append(Math.round(diffTs / 86400000)).append(" Tagen");
                        }
                        else
                        {
                            rowToolTipText.append("Ausstehend");
                        }
                    }
                    else
                    {
                        rowToolTipText.append("Erhalten am " + dateFormat.format(new Date(mdnTs)));
                    }

                    //
                    // Rückmeldung auswerten, sofern vorgesehen.
                    if (quittTs > -1)
                    {
                        rowToolTipText.append("</td></tr><tr><td>Rückmeldung:&#160;</td><td>");
                        if (quittTs == 0)
                        {
                            if (diffTs > 604800000)
                            {
                                rowToolTipText.append("<span style=\"color:#ff0000\">Ausstehend seit ").append(Math.round(diffTs / 86400000)).append(" Tagen");
                            }
                            else if (diffTs > 302400000)
                            {
                                rowToolTipText.append("<span style=\"color:#ff6600\">Ausstehend seit ").append(Math.round(diffTs / 86400000)).append(" Tagen");
                            }
                            else
                            {
                                rowToolTipText.append("Ausstehend");
                            }
                        }
                        else
                        {
                            rowToolTipText.append("Erhalten am " + dateFormat.format(new Date(quittTs)));
                        }
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
        else if (this instanceof InboxTableModel)
        {
            //
            // MDN vs. Quitt Status auswerten...
            long quittTs = bean.getQuittTimestamp();

            switch (bean.getServiceType())
            {
                case OneClick:
                {
                    //
                    // Bei OneClick wird nur der Zeitpunkt der Zuordnung angezeigt.
                    //
                    if (quittTs > 0)
                    {
                        // In the inbox, a positive quittTs on a OneClick message is shown as the
                        // assignment time. Zero or negative adds no row.
                        rowToolTipText.append("</td></tr><tr><td>Zugeordnet am:&#160;</td><td>");
                        rowToolTipText.append(dateFormat.format(new Date(quittTs)));
                    }
                    break;
                }
                case eArztbrief:
                case eNachricht:
                {
                        long mdnTs = bean.getMdnTimestamp();
                        //
                        // Diese Anzeige gilt nur für eArztbrief und eNachricht.
                        rowToolTipText.append("</td></tr><tr><td>Bestätigung:&#160;</td><td>");
                        // An mdnTs of 0 means requested but not yet sent, and a positive value is the send time.
                        if (mdnTs < 0)
                        {
                            // A negative mdnTs gets its own label here, unlike the sent view,
                            // where the same value reads as not requested.
                            rowToolTipText.append("Nicht gesendet");
                        }
                        else if (mdnTs == 0)
                        {
                            rowToolTipText.append("Ausstehend");
                        }
                        else
                        {
                            rowToolTipText.append("Gesendet am " + dateFormat.format(new Date(mdnTs)));
                        }
                        break;
                }
                case DaleUV:
                case eHKS:
                case FEK:
                case eDMP:
                {
                    // Unlike the sent view, the inbox shows no receipt-arrival line for these
                    // services; it starts directly with the evaluation state.
                    if (quittTs < 1)
                    {
                        rowToolTipText.append("</td></tr><tr><td>Quittung:&#160;</td><td>");
                        rowToolTipText.append("Nicht ausgewertet");
                    }
                    else
                    {
                        // Same status colouring as in the sent view, so a change to the status
                        // codes has to be made in both places.
                        String quittStatus = bean.getQuittStatus();
                        rowToolTipText.append("</td></tr><tr><td>Quittung:&#160;</td><td>");
                        rowToolTipText.append("Ausgewertet am " + dateFormat.format(new Date(quittTs)));

                        rowToolTipText.append("</td></tr><tr><td></td><td>");
                        rowToolTipText.append("Status:        ");
                        switch (bean.getServiceType())
                        {
                            case DaleUV:
                            {
                                if (quittStatus.equals("0"))
                                {
                                    rowToolTipText.append("<span style=\"color:#009933\">OK");
                                }
                                else if (quittStatus.equals("3") || quittStatus.equals("5"))
                                {
                                    rowToolTipText.append("<span style=\"color:#ff6600\">Warnung");
                                }
                                else
                                {
                                    rowToolTipText.append("<span style=\"color:#ff0000\">Fehler");
                                }
                                break;
                            }
                            case eHKS:
                            case FEK:
                            case eDMP:
                            {
                                if (quittStatus.equals("0"))
                                {
                                    rowToolTipText.append("<span style=\"color:#009933\">OK");
                                }
                                else
                                {
                                    rowToolTipText.append("<span style=\"color:#ff0000\">Fehler");
                                }
                                break;
                            }
                            // Cannot be reached, for the same reason as the matching default in
                            // the sent branch.
                            default:
                        }
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }

        // The remaining timestamps follow in a fixed order: deleted, created, the creator row,
        // seen, archived. Each is left out when it is not positive.
        String deleted = bean.getDeletedTimestamp() > 0 ? dateFormat.format(new Date(bean.getDeletedTimestamp())) : "";

        if (!deleted.isEmpty())
        {
            rowToolTipText.append("</td></tr><tr><td>Gelöscht am:&#160;</td><td>");
            rowToolTipText.append(deleted);
        }

        String created = bean.getCreatedTimestamp() > 0 ? dateFormat.format(new Date(bean.getCreatedTimestamp())) : "";

        if (!created.isEmpty())
        {
            rowToolTipText.append("</td></tr><tr><td>Erstellt am:&#160;</td><td>");
            rowToolTipText.append(created);
        }

        // getEkd() must not return null. An empty value omits the row, a single space shows as
        // Ohne, and any other value is escaped and shown.
        String ekd = bean.getEkd();

        if (!ekd.isEmpty())
        {
            rowToolTipText.append("</td></tr><tr><td>Erstellt von:&#160;</td><td>");
            rowToolTipText.append(ekd.equals(" ") ? "Ohne" : escapeHtml(ekd));
        }

        String seen = bean.getSeenTimestamp() > 0 ? dateFormat.format(new Date(bean.getSeenTimestamp())) : "";

        if (!seen.isEmpty())
        {
            rowToolTipText.append("</td></tr><tr><td>Gelesen am:&#160;</td><td>");
            rowToolTipText.append(seen);
        }

        String archived = bean.getArchivedTimestamp() > 0 ? dateFormat.format(new Date(bean.getArchivedTimestamp())) : "";

        if (!archived.isEmpty())
        {
            rowToolTipText.append("</td></tr><tr><td>Archiviert am:&#160;</td><td>");
            rowToolTipText.append(archived);
        }

        //------------------------------------------------------------------------------------------
        // Header anzeigen
        //
        String xKVCHeader = bean.getXKVCHeader();

        // The header value is escaped before it is shown, and an empty header omits the row.
        if (!xKVCHeader.isEmpty())
        {
            rowToolTipText.append("</td></tr><tr><td>X-KVC-DK:&#160;</td><td>");
            rowToolTipText.append(escapeHtml(xKVCHeader));
        }

        //------------------------------------------------------------------------------------------
        // Message-ID
        //
        String msgID = bean.getMsgID().replaceAll("<", "").replaceAll(">", "");

        // The angle brackets were stripped from the ID before this point, so "<abc@host>" appears
        // as abc@host. An ID made only of brackets leaves the row out.
        if (!msgID.isEmpty())
        {
            rowToolTipText.append("</td></tr><tr><td>Message-ID:&#160;</td><td>");
            rowToolTipText.append(escapeHtml(msgID));
        }

        // Closes the last open cell and row together with the table and the html wrapper.
        rowToolTipText.append("</td></tr></table></html>");
        return rowToolTipText.toString();
    }

    //----------------------------------------------------------------------------------------------
    public String getToolTipText(final int columnIndex)
    {
        // findColumn scans the column names for an exact match and returns -1 when there is none,
        // which never equals a real index. Each comparison rescans, and with duplicate names the
        // first branch in this chain wins.
        if (columnIndex == findColumn(SERVICE_COLUMN))
        {
            return "Der Nachrichtentyp";
        }
        else if (columnIndex == findColumn(ATTACHMENT_COLUMN))
        {
            return "Zeigt an, ob angehängte Dateien vorhanden sind";
        }
        else if (columnIndex == findColumn(SIGNED_COLUMN))
        {
            return "Zeigt an, ob ein eArztbrief signiert wurde";
        }
        else if (columnIndex == findColumn(RECIPIENT_COLUMN))
        {
            return "Der Empfänger der Nachricht";
        }
        else if (columnIndex == findColumn(SUBJECT_COLUMN))
        {
            return "Der Betreff der Nachricht";
        }
        else if (columnIndex == findColumn(SENT_COLUMN))
        {
            return "Das Datum und die Uhrzeit,\nan dem die Nachricht versendet wurde";
        }
        else if (columnIndex == findColumn(CREATED_COLUMN))
        {
            return "Das Datum und die Uhrzeit,\nan dem die Nachricht erstellt wurde";
        }
        else if (columnIndex == findColumn(DELETED_FROM_COLUMN))
        {
            return "Der Ursprungsodner der Nachricht";
        }
        else if (columnIndex == findColumn(DELETED_COLUMN))
        {
            return "Das Datum und die Uhrzeit,\nan dem die Nachricht gelöscht wurde";
        }
        else if (columnIndex == findColumn(ARCHIVED_COLUMN))
        {
            return "Das Datum und die Uhrzeit,\nan dem die Nachricht in EVA Archiv archiviert wurde";
        }
        else if (columnIndex == findColumn(ID_COLUMN))
        {
            return "Die EVA-interne ID,\nunter der die Nachricht verwaltet wird";
        }
        else if (columnIndex == findColumn(MDN_COLUMN))
        {
            return "Das Symbol zeigt den Status der Nachricht an";
        }
        else if (columnIndex == findColumn(DOCTOR_COLUMN))
        {
            return "Das Arztkennzeichen oder der Arztstempel des Erstellers der Nachricht";
        }

        // Every other column ends here, including Sender and Erhalten am, which have no entry of
        // their own in this chain.
        return "Links klicken, um die Tabelle zu sortieren";
    }

    /**
     * Hier wird das Bean zur Zeile zurückgegeben, oder null bei ungültigem Index.
     */
    public AbstractBean getBean(final int rowIndex)
    {
        // beans is a LinkedList, so get walks the nodes to the index. Out-of-range indices,
        // negative ones included, give null instead of an exception.
        if (rowIndex >= 0 && rowIndex < beans.size())
        {
            return beans.get(rowIndex);
        }

        return null;
    }

    /**
     * Hier werden alle Elemente als Kopie zurückgegeben.
     */
    public List<AbstractBean> getBeans()
    {
        // The returned list is a new ArrayList, so changing it does not change the table; the bean
        // objects inside are the same instances.
        return new ArrayList<AbstractBean>(beans);
    }

    /**
     * Hier werden mehrere Beans auf einmal gelöscht.
     */
    public void removeAll(final List<String> beanIDs)
    {
        // The TreeSet drops duplicate rows and keeps them sorted. IDs that are unknown, or whose
        // mapped row lies outside the list, are skipped silently.
        TreeSet<Integer> rowsToDelete = new TreeSet<Integer>();
        Integer          rowIndex;

        for (String id : beanIDs)
        {
            rowIndex = beanIdRowMap.get(id);

            if (rowIndex != null && getBean(rowIndex) != null)
            {
                rowsToDelete.add(rowIndex);
            }
        }

        //
        // Die Map wird unten neu aufgebaut.
        beanIdRowMap.clear();

        // Rows are removed from the highest index down so that the indices still to be removed
        // stay valid. For rows {2, 5}, removing 2 first would shift row 5 to 4. Each deletion
        // event reports the index as it was at the moment of removal, so listeners stay
        // consistent.
        for (Integer row : rowsToDelete.descendingSet())
        {
            beans.remove(row.intValue());
            fireTableRowsDeleted(row, row);
        }

        //
        // Index-Map und lowestID neu aufbauen
        int  i = 0;
        long beanId;

        // Zero means no beans. After the removals the smallest ID is recomputed from scratch over
        // the remaining list.
        lowestID = 0;

        for (AbstractBean bean : beans)
        {
            beanId = bean.getID();

            if (lowestID == 0)
            {
                lowestID = beanId;
            }
            else if (beanId < lowestID)
            {
                lowestID = beanId;
            }

            // Keys are the decimal string of the ID, so callers of getRowForID must use the same
            // form, for example "42". Rows are renumbered from zero in list order.
            beanIdRowMap.put(String.valueOf(beanId), i++);
        }
    }

    public void addAll(List<AbstractBean> beans, boolean fireTableDataChanged)
    {
        // A null or empty list changes nothing and fires no event.
        if (beans != null && !beans.isEmpty())
        {
            int first = this.beans.size();
            // Starting from the old size, last counts up one per appended bean, so after the loop
            // it is one past the new last row.
            int last  = first;

            this.beans.addAll(beans);

            //
            // Index-Map ergänzen.
            long beanId;

            for (AbstractBean bean : beans)
            {
                beanId = bean.getID();

                if (lowestID == 0)
                {
                    lowestID = beanId;
                }
                else if (beanId < lowestID)
                {
                    lowestID = beanId;
                }

                // If an ID is already present, its map entry is overwritten with the newer row,
                // while both beans stay in the list.
                beanIdRowMap.put(String.valueOf(beanId), last++);
            }

            if (fireTableDataChanged)
            {
                // With three existing rows and two new beans, first is 3 and last ends at 5, so
                // rows 3 to 4 are reported. When the flag is false, the caller has to notify
                // listeners itself, as replaceAll does.
                fireTableRowsInserted(first, last - 1);
            }
        }
    }

    public void replaceAll(List<AbstractBean> beans)
    {
        // A null list is ignored and keeps the current contents. An empty list clears the table
        // and still fires a full data change.
        if (beans != null)
        {
            this.beans.clear();
            this.beanIdRowMap.clear();

            // The smallest ID is reset before addAll, so it is computed only from the new beans.
            lowestID = 0;

            // Passing false suppresses the insert event, so listeners get one full data-changed
            // event instead of a partial one.
            addAll(beans, false);
            fireTableDataChanged();
        }
    }

    public long getLowestID()
    {
        // Returns 0 when there are no beans; otherwise the smallest ID seen since the last reset.
        return lowestID;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Siehe Kommentar bei 'beanIdRowMap' - Hier liefern wir die jeweils aktuelle
     * Zeilennummer, oder -1.
     */
    public int getRowForID(final String id)
    {
        Integer row = beanIdRowMap.get(id);
        // Gives -1 for IDs that were never added or have been removed.
        return row == null ? -1 : row.intValue();
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Anzahl der Zeilen im Table zurückgeben.
     */
    public int getRowCount()
    {
        return beans.size();
    }

    //----------------------------------------------------------------------------------------------
    public Class<?> getColumnClass(final int columnIndex)
    {
        // The column type comes from the value in row 0, as returned by the subclass's getValueAt.
        // A null value gives String.class, and the result can change whenever a different bean
        // moves into the first row.
        Object value = getValueAt(0, columnIndex);

        if (value == null)
        {
            return String.class;
        }

        return value.getClass();
    }

    //----------------------------------------------------------------------------------------------
    public boolean isCellStyleOn()
    {
        // Cell styling is switched on, but getCellStyleAt returns no style, so every cell falls
        // back to the table's default rendering.
        return true;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Liefert den CellStyle für eine Zelle.
     */
    public CellStyle getCellStyleAt(final int rowIndex, final int columnIndex)
    {
        //
        // Wir wollen aktuell keinerlei spezielle Darstellung für eine
        // Zelle.
        return null;
    }

    //----------------------------------------------------------------------------------------------
    public boolean isHeaderStyleOn()
    {
        return true;
    }

    //----------------------------------------------------------------------------------------------
    public CellStyle getHeaderStyleAt(final int rowIndex, final int columnIndex)
    {
        // The row and column are ignored; every header cell gets the single style set up in the
        // constructor.
        return headerCellStyle;
    }
}
//==================================================================================================
