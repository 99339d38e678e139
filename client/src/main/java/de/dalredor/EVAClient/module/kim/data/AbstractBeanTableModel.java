/*
 * Table model base for the KIM mail folder tables: it keeps the message beans of one folder in row
 * order, turns each bean into column values, JIDE cell and header styles, and HTML tooltips.
 * Columns are resolved by their name string, so every per-column switch keys on the name constants
 * and not on column position. The beans list, the id-to-row map and lowestID are changed together
 * by addAll, removeAll and replaceAll, which keep the map matching the list order. The cell style
 * and the cell tooltip buffer are single instances reused on each call, so a result must be used
 * before the next call replaces it. Some cases branch on whether this instance is a
 * SentTableModel, InboxTableModel or OutboxTableModel, so those subclasses get extra status text.
 */
package de.dalredor.EVAClient.module.kim.data;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ColumnIdentifierTableModel;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.grid.ToolTipSupport;
import com.jidesoft.swing.PartialLineBorder;

import de.dalredor.EVAClient.helpers.ColumnIdentifier;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import de.dalredor.EVAClient.module.kim.ui.HeaderPanel;

import java.awt.Color;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.mail.internet.InternetAddress;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

/**
 * Subclasses pass their column names to the constructor; a column behaves according to its name,
 * so reordering the array moves behaviour with it, while a name outside the constants below falls
 * through to the default branches (null value, plain style, empty tooltip).
 */
public abstract class AbstractBeanTableModel extends AbstractTableModel implements BeanTableModel, ColumnIdentifierTableModel, HeaderStyleModel, StyleModel, ToolTipSupport {
    /**
     * These strings are both the visible header text and the switch keys used in getValueAt,
     * getColumnClass, getCellStyleAt, getHeaderStyleAt and both tooltip methods, so editing one
     * changes every lookup at once.
     */
    public static final String ID_COLUMN = "ID";
    public static final String SERVICE_COLUMN = "Dienst";
    public static final String ATTACHMENT_COLUMN = "Anhänge";
    public static final String RECIPIENT_COLUMN = "Empfänger";
    public static final String SUBJECT_COLUMN = "Betreff";
    public static final String CREATED_COLUMN = "Erstellt am";
    public static final String SIGNED_COLUMN = "Signiert";
    public static final String REPLIED_COLUMN = "Beantwortet";
    public static final String SENDER_COLUMN = "Sender";
    public static final String SENT_COLUMN = "Versendet am";
    public static final String RECEIVED_COLUMN = "Erhalten am";
    public static final String DELETED_COLUMN = "Gelöscht am";
    public static final String DELETED_FROM_COLUMN = "Ursprung";
    public static final String ARCHIVED_COLUMN = "Archiviert am";
    public static final String MDN_COLUMN = "Bestätigung";
    public static final String DOCTOR_COLUMN = "Arzt";
    public static final String STATUS_COLUMN = "Status";

    /**
     * Shared icon instances, loaded once at class load and used both in cells and in headers.
     */
    public static final ImageIcon doctorIcon = Icons.getSmallImageIcon("places", "user-identity");
    public static final ImageIcon attachmentIcon = Icons.getSmallImageIcon("status", "mail-attachment");
    public static final ImageIcon signedIcon = Icons.getSmallImageIcon("actions", "mail-signed-part");
    public static final ImageIcon archivedIcon = Icons.getSmallImageIcon("abasoft", "evaarchiv");
    public static final ImageIcon mailFlagIcon = Icons.getSmallImageIcon("actions", "mail-flag");
    public static final ImageIcon redFlagIcon = Icons.getSmallImageIcon("actions", "flag-red");
    public static final ImageIcon greenFlagIcon = Icons.getSmallImageIcon("actions", "flag-green");
    public static final ImageIcon yellowFlagIcon = Icons.getSmallImageIcon("actions", "flag-yellow");
    public static final ImageIcon blueFlagIcon = Icons.getSmallImageIcon("actions", "flag-blue");
    public static final ImageIcon blackFlagIcon = Icons.getSmallImageIcon("actions", "flag-black");
    public static final ImageIcon repliedIcon = Icons.getSmallImageIcon("actions", "mail-replied");
    public static final ImageIcon forwardedIcon = Icons.getSmallImageIcon("actions", "mail-forwarded");
    public static final ImageIcon mailQueueIcon = Icons.getSmallImageIcon("actions", "mail-queue");
    public static final ImageIcon mailSendingIcon = Icons.getSmallImageIcon("actions", "mail-send");

    /**
     * Keyed by Service.getIdentifier(); getCellStyleAt looks up the service icon of a bean with
     * the same key, so each Service gets exactly one entry in the static block.
     */
    public static final Map<Integer, ImageIcon> serviceIcons = new HashMap<>(Service.values().length);

    // maps the folder index to the folder name
    public static final Map<Integer, String> INDEX_FOLDER_MAP;
    // maps the folder index to the subfolder index within its folder
    public static final Map<Integer, Integer> INDEX_SUBFOLDER_MAP;
    /**
     * Computed once in the static block from the map size; with two outbox subfolders it is 6
     * (inbox, outbox, two subfolders, sent, trash) and later calls of createIndexMaps do not
     * update it.
     */
    public static final int NUMBER_OF_FOLDERS;
    /**
     * Maps the four-letter folder codes to German display names; the deleted-from cell and tooltip
     * look up bean.getDeletedFrom() here, and an unknown code yields null, which they show as
     * nothing.
     */
    public static final Map<String, String> FOLDER_NAME_MAP;

    /**
     * prototypeLabel holds sixty zeros: its text length (60) is the subject length above which the
     * subject tooltip gets a fixed width, and its rendered pixel width becomes maxTooltipWidth.
     */
    protected static final JLabel prototypeLabel;
    protected static final Font monoFont;
    protected static final int maxTooltipWidth;

    static {
        // Builds a 14-pixel colour icon from each service's colour value.
        for (Service service : Service.values()) {
            serviceIcons.put(service.getIdentifier(), Icons.getColorImageIcon(14, service.getColorValue()));
        }

        // TreeMaps keep the folder indices sorted ascending.
        INDEX_FOLDER_MAP = new TreeMap<>();
        INDEX_SUBFOLDER_MAP = new TreeMap<>();
        // Must run after both maps exist and before NUMBER_OF_FOLDERS reads the size, because it
        // only fills the maps.
        createIndexMaps();
        NUMBER_OF_FOLDERS = INDEX_FOLDER_MAP.size();

        // Sized from the folder count, although only the four fixed folder codes are put in.
        FOLDER_NAME_MAP = new HashMap<>(NUMBER_OF_FOLDERS);
        FOLDER_NAME_MAP.put("INBX", "Posteingang");
        FOLDER_NAME_MAP.put("OUBX", "Postausgang");
        FOLDER_NAME_MAP.put("SENT", "Gesendet");
        FOLDER_NAME_MAP.put("TRSH", "Gelöscht");

        // The label is only measured, never shown; it supplies the default label font size and the
        // width of sixty zeros.
        prototypeLabel = new JLabel("0".repeat(60));
        // The doctor column font: the client's plain monospaced font at two points above the
        // default label font size; KIM.evaClient has to be set before this class loads.
        monoFont = KIM.evaClient.getPlainMonospacedFont().deriveFont(Font.PLAIN, prototypeLabel.getFont().getSize() + 2);
        maxTooltipWidth = prototypeLabel.getFontMetrics(prototypeLabel.getFont()).stringWidth(prototypeLabel.getText());
    }

    /**
     * Kept as passed by the subclass; getColumnCount and getColumnName read it directly.
     */
    protected final String[] columnNames;
    protected final List<ColumnIdentifier> columnIdentifier;
    /**
     * One formatter per model instance, used for every date shown in cells and tooltips, giving
     * day.month.year hours:minutes.
     */
    protected final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    /**
     * A single style object returned for every body cell; getCellStyleAt resets it at the start of
     * each call.
     */
    protected final CellStyle rowCellStyle = new CellStyle();
    protected final CellStyle headerCellStyle = new CellStyle();

    /**
     * Shared buffer for getToolTipText(bean, column); it is cleared at the start of each call and
     * its content is copied into the returned String.
     */
    protected final StringBuilder cellToolTipText = new StringBuilder(200);

    /**
     * Row index equals position in this list; beanIdRowMap maps the id as a decimal string to that
     * position and must be rebuilt whenever rows shift.
     */
    private final List<AbstractBean> beans = new LinkedList<>();
    /**
     * lowestID holds the smallest bean id in the model, with 0 meaning that no bean has set it
     * yet.
     */
    private final Map<String, Integer> beanIdRowMap = new TreeMap<>();
    // lowest bean id in the model
    private long lowestID = 0;

    public AbstractBeanTableModel(final String[] columnNames) {
        this.columnNames = columnNames;
        // One ColumnIdentifier per name, in the same order, so getColumnIdentifier(i) and
        // getColumnName(i) describe the same column.
        columnIdentifier = new ArrayList<>(columnNames.length);
        for (final String columnName : columnNames) {
            columnIdentifier.add(new ColumnIdentifier(columnName));
        }

        // The header style is configured once here; getHeaderStyleAt later only changes its icon
        // and text.
        headerCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
        headerCellStyle.setBackground(Color.WHITE);
        // Two nested light-gray partial line borders with 5 pixels of empty space on the left so
        // header text keeps a gap from the line.
        headerCellStyle.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(new PartialLineBorder(Color.LIGHT_GRAY, 1, 4), new PartialLineBorder(Color.LIGHT_GRAY, 1, 2)), BorderFactory.createEmptyBorder(0, 5, 0, 0)));
    }

    /**
     * Fills the maps {@link #INDEX_FOLDER_MAP} and {@link #INDEX_SUBFOLDER_MAP}.
     * The outbox subfolders get the indices between the outbox and the sent folder.
     */
    public static void createIndexMaps() {
        // A null subfolder list counts as zero subfolders. With two subfolders the result is index
        // 0 INBX/0, 1 OUBX/0, 2 OUBX/1, 3 OUBX/2, 4 SENT/0, 5 TRSH/0, so sent and trash move up by
        // the subfolder count.
        final int numberOubxFolders = KIM.listOubxSubfolders == null ? 0 : KIM.listOubxSubfolders.size();
        INDEX_FOLDER_MAP.put(0, "INBX");
        INDEX_SUBFOLDER_MAP.put(0, 0);
        INDEX_FOLDER_MAP.put(1, "OUBX");
        INDEX_SUBFOLDER_MAP.put(1, 0);
        // Subfolder i gets folder index 2 + i and subfolder number 1 + i, because subfolder 0 is
        // the outbox itself.
        for (int i = 0; i < numberOubxFolders; i++) {
            INDEX_FOLDER_MAP.put(2 + i, "OUBX");
            INDEX_SUBFOLDER_MAP.put(2 + i, 1 + i);
        }
        // Sent and trash are placed after the last outbox subfolder so the indices stay
        // contiguous.
        INDEX_FOLDER_MAP.put(2 + numberOubxFolders, "SENT");
        INDEX_SUBFOLDER_MAP.put(2 + numberOubxFolders, 0);
        INDEX_FOLDER_MAP.put(3 + numberOubxFolders, "TRSH");
        INDEX_SUBFOLDER_MAP.put(3 + numberOubxFolders, 0);
    }

    /**
     * Every cell is read-only; the table only displays beans.
     */
    @Override
    public boolean isCellEditable(final int row, final int column) {
        return false;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(final int columnIndex) {
        return columnNames[columnIndex];
    }

    public Object getColumnIdentifier(final int columnIndex) {
        return columnIdentifier.get(columnIndex);
    }

    /**
     * Header tooltip chosen by column name; the sender and received columns have no entry and get
     * the generic sorting hint from the default branch.
     */
    public String getToolTipText(final int columnIndex) {
        switch (getColumnName(columnIndex)) {
            case SERVICE_COLUMN -> {return "Der Nachrichtentyp";}
            case ATTACHMENT_COLUMN -> {return "Zeigt die Anzahl der angehängten Dateien an";}
            case SIGNED_COLUMN -> {return "Zeigt an, ob ein eArztbrief signiert wurde";}
            case RECIPIENT_COLUMN -> {return "Die Empfänger der Nachricht";}
            case SUBJECT_COLUMN -> {return "Der Betreff der Nachricht";}
            case SENT_COLUMN -> {return "<html>Das Datum und die Uhrzeit<br>an dem die Nachricht versendet wurde</html>";}
            case CREATED_COLUMN -> {return "<html>Das Datum und die Uhrzeit<br>an dem die Nachricht erstellt wurde</html>";}
            case DELETED_FROM_COLUMN -> {return "Der Ursprungsordner der Nachricht";}
            case DELETED_COLUMN -> {return "<html>Das Datum und die Uhrzeit<br>an dem die Nachricht gelöscht wurde</html>";}
            case ARCHIVED_COLUMN -> {return "<html>Das Datum und die Uhrzeit<br>an dem die Nachricht in EVA Archiv archiviert wurde</html>";}
            case REPLIED_COLUMN -> {return "<html>Anzeige, ob die Nachricht beantwortet<br>oder weitergeleitet wurde</html>";}
            case ID_COLUMN -> {return "<html>Die EVA-interne ID unter<br>der die Nachricht verwaltet wird</html>";}
            case MDN_COLUMN -> {return "Das Symbol zeigt den Status der Nachricht an";}
            case DOCTOR_COLUMN -> {return "Das Arztkennzeichen oder der Arztstempel des Erstellers der Nachricht";}
            case STATUS_COLUMN -> {return "Zeigt an, ob die Nachricht im Hintergrund versendet wird";}
            default -> {return "Links klicken, um die Tabelle zu sortieren";}
        }
    }

    /**
     * Rows outside 0..size-1 return null instead of throwing; getValueAt and getCellStyleAt rely
     * on this to return empty results for stale row indices.
     */
    @Override
    public AbstractBean getBean(final int row) {
        if (row < 0 || row >= beans.size()) {
            return null;
        }
        return beans.get(row);
    }

    /**
     * @return A copy of the beans in the model
     */
    @Override
    public List<AbstractBean> getBeans() {
        // Copies the list only; the bean objects are shared with the model.
        return new ArrayList<>(beans);
    }

    @Override
    public void removeAll(final List<String> beanIDs) {
        // sort by row index
        final TreeSet<Integer> rowsToDelete = new TreeSet<>();
        // Unknown ids and ids whose mapped row no longer exists are skipped; the TreeSet also
        // drops duplicate rows and sorts them.
        for (final String id : beanIDs) {
            final Integer rowIndex = beanIdRowMap.get(id);
            if (null != rowIndex && null != getBean(rowIndex)) {
                rowsToDelete.add(rowIndex);
            }
        }
        // The map is emptied before the deletions, so listeners notified by the delete events find
        // no ids through getRowForID until the rebuild below finishes.
        beanIdRowMap.clear();

        // Rows are removed from highest to lowest so each pending index still points at the
        // intended bean: for rows 2 and 5, removing 5 first leaves row 2 in place, whereas
        // removing 2 first would shift the old row 5 to 4. Each event reports the row index valid
        // at that moment.
        for (final Integer rowIndex : rowsToDelete.descendingSet()) {
            beans.remove((int) rowIndex);
            fireTableRowsDeleted(rowIndex, rowIndex);
        }

        // update lowest id and beanIdRowMap
        int i = 0;
        // Rebuilt from scratch because every row after a removed one has shifted. Example:
        // remaining ids 40, 12, 33 give lowestID 12 and the map "40"→0, "12"→1, "33"→2; an empty
        // model ends with lowestID 0 and an empty map.
        lowestID = 0;
        for (final AbstractBean bean : beans) {
            final long beanId = bean.getID();
            if (0 == lowestID) {
                lowestID = beanId;
            } else if (beanId < lowestID) {
                lowestID = beanId;
            }
            beanIdRowMap.put(String.valueOf(beanId), i++);
        }
    }

    @Override
    public void addAll(final List<AbstractBean> newBeans, final boolean fireTableDataChanged) {
        // Null or empty input changes nothing and fires no event.
        if (null == newBeans || newBeans.isEmpty()) {
            return;
        }

        // New rows are numbered from the old size: with 3 rows present and 2 added, the new beans
        // get rows 3 and 4 and the event covers 3..4.
        final int first = beans.size();
        int last = first;

        beans.addAll(newBeans);
        for (final AbstractBean bean : newBeans) {
            final long beanId = bean.getID();
            // A lowestID of 0 counts as unset, so the first id seen is taken as is; after that
            // only smaller ids replace it.
            if (0 == lowestID) {
                lowestID = beanId;
            } else if (beanId < lowestID) {
                lowestID = beanId;
            }
            // Post-increment leaves last one past the final new row, hence last - 1 in the event.
            // A duplicate id overwrites its map entry, so the map points at the later row while
            // both beans stay in the list.
            beanIdRowMap.put(String.valueOf(beanId), last++);
        }

        // Callers pass false when they send their own event, as replaceAll does with a full
        // data-changed event.
        if (fireTableDataChanged) {
            fireTableRowsInserted(first, last - 1);
        }
    }

    @Override
    public void replaceAll(final List<AbstractBean> newBeans) {
        // Null leaves the model untouched; an empty list still clears it and fires a data-changed
        // event.
        if (null == newBeans) {
            return;
        }
        beans.clear();
        beanIdRowMap.clear();
        // lowestID must be reset before addAll, which only lowers a nonzero value and would
        // otherwise keep the old minimum.
        lowestID = 0;
        addAll(newBeans, false);
        fireTableDataChanged();
    }

    @Override
    public long getLowestID() {
        return lowestID;
    }

    @Override
    public int getRowForID(final String id) {
        // Unknown ids give -1, so callers must check before using the result as a row index.
        final Integer row = beanIdRowMap.get(id);
        return (null == row) ? -1 : row;
    }

    @Override
    public int getRowCount() {
        // An empty model reports 0 rows.
        if (beans == null) {
            return 0;
        } else {
            return beans.size();
        }
    }

    @Override
    public Class<?> getColumnClass(final int columnIndex) {
        // Icon columns report Icon.class so the table renders their values as images; other
        // columns fall back to AbstractTableModel, which reports Object.class.
        return switch (getColumnName(columnIndex)) {
            case SIGNED_COLUMN, MDN_COLUMN, ARCHIVED_COLUMN, REPLIED_COLUMN, STATUS_COLUMN -> Icon.class;
            default -> super.getColumnClass(columnIndex);
        };
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {
        // A missing row yields null for every column.
        final AbstractBean bean = getBean(rowIndex);
        if (bean == null) {
            return null;
        }
        // Timestamp columns return the raw long values; the formatted date text for them is
        // supplied by getCellStyleAt.
        return switch (getColumnName(columnIndex)) {
            case SERVICE_COLUMN -> bean.getServiceTypeString();
            case DOCTOR_COLUMN -> bean.getDoctor();
            case ATTACHMENT_COLUMN -> bean.getDocumentCount();
            case SIGNED_COLUMN -> bean.getSignedTimestamp();
            case RECIPIENT_COLUMN -> bean.getRecipientsString();
            case SUBJECT_COLUMN -> bean.getSubject();
            case CREATED_COLUMN -> bean.getCreatedTimestamp();
            case SENT_COLUMN -> bean.getSentTimestamp();
            case RECEIVED_COLUMN -> bean.getTimestamp();
            case REPLIED_COLUMN -> bean.getRepliedTimestamp();
            case SENDER_COLUMN -> bean.getSenderString(false);
            case ARCHIVED_COLUMN -> bean.getArchivedTimestamp();
            case ID_COLUMN -> bean.getID();
            case DELETED_FROM_COLUMN -> bean.getDeletedFrom();
            case DELETED_COLUMN -> bean.getDeletedTimestamp();
            // Only the sent and inbox models provide a status icon, each through its own static
            // getStatusIcon; other models return null.
            case MDN_COLUMN -> (this instanceof SentTableModel) ? SentTableModel.getStatusIcon(bean) : (this instanceof InboxTableModel) ? InboxTableModel.getStatusIcon(bean) : null;
            // The sending icon appears only for ServiceBean rows whose isSending() is true.
            case STATUS_COLUMN -> (bean instanceof ServiceBean serviceBean) ? (serviceBean.isSending()) ? mailSendingIcon : null : null;
            default -> null;
        };
    }

    public boolean isCellStyleOn() {
        return true;
    }

    /**
     * Sets icon, text, font, alignment and tooltip of the cell dependent on the column the cell is in.<br>
     * The returned {@link CellStyle} is shared by all cells and reset on every call.
     */
    public CellStyle getCellStyleAt(final int rowIndex, final int columnIndex) {
        // Every property is cleared first because the same style object serves all cells; without
        // this an icon, font or bold style from the previously rendered cell would carry over.
        rowCellStyle.setToolTipText(null);
        rowCellStyle.setForeground(null);
        rowCellStyle.setBackground(null);
        rowCellStyle.setIcon(null);
        rowCellStyle.setText(null);
        rowCellStyle.setFont(null);
        rowCellStyle.setFontStyle(Font.PLAIN);
        rowCellStyle.setHorizontalAlignment(SwingConstants.LEADING);

        final AbstractBean bean = getBean(rowIndex);
        // A stale row index gets the cleared style with no tooltip.
        if (bean == null) {
            return rowCellStyle;
        }

        switch (getColumnName(columnIndex)) {
            case SERVICE_COLUMN -> rowCellStyle.setIcon(serviceIcons.get(bean.getServiceType().getIdentifier()));
            case DOCTOR_COLUMN -> rowCellStyle.setFont(monoFont);
            // Zero attachments shows an empty cell rather than "0".
            case ATTACHMENT_COLUMN -> rowCellStyle.setText(bean.getDocumentCount() > 0 ? String.valueOf(bean.getDocumentCount()) : "");
            case SIGNED_COLUMN -> {
                // Timestamps of 0 or below mean "not set", so those cells stay empty; the same
                // rule holds for every timestamp column here.
                if (bean.getSignedTimestamp() > 0) {
                    rowCellStyle.setIcon(signedIcon);
                    rowCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
                }
            }
            case CREATED_COLUMN -> rowCellStyle.setText(bean.getCreatedTimestamp() > 0 ? dateFormat.format(new Date(bean.getCreatedTimestamp())) : "");
            case DELETED_FROM_COLUMN -> {
                // An unknown or null folder code gives an empty cell instead of the raw code.
                final String deletedFrom = FOLDER_NAME_MAP.get(bean.getDeletedFrom());
                rowCellStyle.setText(deletedFrom != null ? deletedFrom : "");
            }
            case DELETED_COLUMN -> rowCellStyle.setText(bean.getDeletedTimestamp() > 0 ? dateFormat.format(new Date(bean.getDeletedTimestamp())) : "");
            case ARCHIVED_COLUMN -> {
                if (bean.getArchivedTimestamp() > 0) {
                    rowCellStyle.setIcon(archivedIcon);
                    rowCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
                }
            }
            // Replied takes precedence: a bean both replied to and forwarded shows only the
            // replied icon.
            case REPLIED_COLUMN -> {
                if (bean.getRepliedTimestamp() > 0) {
                    rowCellStyle.setIcon(repliedIcon);
                } else if (bean.getForwardedTimestamp() > 0) {
                    rowCellStyle.setIcon(forwardedIcon);
                }
                rowCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
            }
            case RECEIVED_COLUMN -> rowCellStyle.setText(bean.getTimestamp() > 0 ? dateFormat.format(new Date(bean.getTimestamp())) : "");
            case SENT_COLUMN -> rowCellStyle.setText(bean.getSentTimestamp() > 0 ? dateFormat.format(new Date(bean.getSentTimestamp())) : "");
            case MDN_COLUMN -> rowCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
            case STATUS_COLUMN -> rowCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
        }

        // Inbox rows whose seen timestamp is below 1 are shown in bold, marking unread messages;
        // other models never set bold.
        if ((this instanceof InboxTableModel) && bean.getSeenTimestamp() < 1) {
            rowCellStyle.setFontStyle(Font.BOLD);
        }

        // The tooltip is built last from the same bean and column, so the style returned carries
        // the cell's own tooltip text.
        rowCellStyle.setToolTipText(getToolTipText(bean, columnIndex));
        return rowCellStyle;
    }

    @Override
    public boolean isHeaderStyleOn() {
        return true;
    }

    @Override
    public CellStyle getHeaderStyleAt(final int rowIndex, final int columnIndex) {

        // Only icon and text are reset; alignment, background and border set in the constructor
        // stay.
        headerCellStyle.setIcon(null);
        headerCellStyle.setText(null);

        // Icon columns get an empty text so only the icon shows; all other columns leave icon and
        // text null.
        switch (getColumnName(columnIndex)) {
            case DOCTOR_COLUMN -> {
                headerCellStyle.setIcon(doctorIcon);
                headerCellStyle.setText("");
            }
            case ATTACHMENT_COLUMN -> {
                headerCellStyle.setIcon(attachmentIcon);
                headerCellStyle.setText("");
            }
            case SIGNED_COLUMN -> {
                headerCellStyle.setIcon(signedIcon);
                headerCellStyle.setText("");
            }
            case MDN_COLUMN -> {
                headerCellStyle.setIcon(mailFlagIcon);
                headerCellStyle.setText("");
            }
            case ARCHIVED_COLUMN -> {
                headerCellStyle.setIcon(archivedIcon);
                headerCellStyle.setText("");
            }
            case REPLIED_COLUMN -> {
                headerCellStyle.setIcon(repliedIcon);
                headerCellStyle.setText("");
            }
            case STATUS_COLUMN -> {
                headerCellStyle.setIcon(mailQueueIcon);
                headerCellStyle.setText("");
            }
        }

        return headerCellStyle;
    }

    public String getToolTipText(final AbstractBean bean, final int columnIndex) {
        // The shared buffer is emptied so text from the previous cell does not leak in.
        cellToolTipText.setLength(0);
        switch (getColumnName(columnIndex)) {
            case SERVICE_COLUMN -> {
                cellToolTipText.append(SERVICE_COLUMN).append(":");
                // The service type name is appended as is, while the header value is escaped
                // because it is free text.
                cellToolTipText.append("<p style=\"margin-left: 20px;\">" + bean.getServiceType() + "</p>");
                cellToolTipText.append("X-KIM-Dienstkennung:");
                cellToolTipText.append("<p style=\"margin-left: 20px;\">" + escapeHtml(bean.getXKIMHeader()) + "</p>");
            }
            case DOCTOR_COLUMN -> {
                final String doctor = bean.getDoctor();
                // A doctor value of only digits is labelled Arztstempel, e.g. "123456"; any other
                // nonempty value is labelled Arztkennzeichen, except for QSPB beans, which then
                // get no tooltip text.
                if (!doctor.isEmpty()) {
                    if (doctor.matches("\\d+")) {
                        cellToolTipText.append("Arztstempel:&#160;");
                        cellToolTipText.append(doctor.isBlank() ? "(ohne)" : doctor);
                    } else if (bean.getServiceType() != Service.QSPB) {
                        cellToolTipText.append("Arztkennzeichen:&#160;");
                        cellToolTipText.append(doctor.isBlank() ? "(ohne)" : doctor);
                    }
                }
            }
            case ATTACHMENT_COLUMN -> {
                // With no documents the tooltip reads "Keine"; otherwise the count is followed by
                // one escaped file name per line.
                cellToolTipText.append(ATTACHMENT_COLUMN).append(":&#160;");
                final int documentCount = bean.getDocumentCount();
                if (documentCount > 0) {
                    cellToolTipText.append(documentCount);
                    cellToolTipText.append("<p style=\"margin-left: 20px;\">");
                    bean.getDocuments().stream().map(document -> document.getFileName()).forEach(filename -> cellToolTipText.append(escapeHtml(filename)).append("<br>"));
                    cellToolTipText.append("</p>");
                } else {
                    cellToolTipText.append("Keine");
                }
            }
            case SIGNED_COLUMN -> {
                final String signed = (bean.getSignedTimestamp() > 0) ? dateFormat.format(new Date(bean.getSignedTimestamp())) : "";
                if (!signed.isEmpty()) {
                    cellToolTipText.append(SIGNED_COLUMN).append(" am:&#160;").append(signed);
                }
            }
            case RECIPIENT_COLUMN -> {
                cellToolTipText.append(RECIPIENT_COLUMN).append(":&#160;");
                // Lists To recipients first, then a Cc block only when Cc addresses exist.
                cellToolTipText.append(bean.getRecipients().size());
                cellToolTipText.append("<p style=\"margin-left: 20px;\">");
                bean.getRecipients().stream().map(recipient -> AbstractBean.getInternetAddressString(recipient, true)).forEach(addressString -> cellToolTipText.append(addressString).append("<br>"));
                cellToolTipText.append("</p>");
                if (bean.getRecipientsCc().size() > 0) {
                    cellToolTipText.append("Kopie (Cc):&#160;");
                    cellToolTipText.append(bean.getRecipientsCc().size());
                    cellToolTipText.append("<p style=\"margin-left: 20px;\">");
                    bean.getRecipientsCc().stream().map(recipient -> AbstractBean.getInternetAddressString(recipient, true)).forEach(addressString -> cellToolTipText.append(addressString).append("<br>"));
                    cellToolTipText.append("</p>");
                }
                // Only in the outbox, and only for the four services in the set, does the tooltip
                // say whether an MDN will be requested.
                if (this instanceof OutboxTableModel && bean instanceof final ServiceBean serviceBean) {
                    final Set<Service> requestMdnAllowed = EnumSet.of(Service.eNachricht, Service.eArztbrief, Service.eRezeptZuweisung, Service.eRezeptKommunikation);
                    if (requestMdnAllowed.contains(serviceBean.getServiceType())) {
                        cellToolTipText.append("Bestätigung (MDN):&#160;").append("Wird " + (serviceBean.isMdnRequested() ? "" : "nicht ") + "angefordert");
                    }
                }
            }
            case SUBJECT_COLUMN -> {
                cellToolTipText.append(SUBJECT_COLUMN).append(":");
                // Subjects longer than 60 characters get a paragraph width of maxTooltipWidth
                // pixels so the HTML tooltip wraps at about the width of sixty zeros; shorter
                // subjects stay on one line.
                if (bean.getSubject().length() > prototypeLabel.getText().length()) {
                    cellToolTipText.append("<p width=" + maxTooltipWidth + " style=\"margin-left: 20px;\">");
                } else {
                    cellToolTipText.append("<p style=\"margin-left: 20px;\">");
                }
                cellToolTipText.append(escapeHtml(bean.getSubject())).append("</p>");
            }
            case CREATED_COLUMN -> {
                final String created = (bean.getCreatedTimestamp() > 0) ? dateFormat.format(new Date(bean.getCreatedTimestamp())) : "";
                if (!created.isEmpty()) {
                    cellToolTipText.append(CREATED_COLUMN).append(" am:&#160;").append(created).append("<br>");
                }
                // An empty ekd adds nothing; a single space is shown as "(ohne)".
                String ekd = bean.getEkd();
                if (!ekd.isEmpty()) {
                    cellToolTipText.append("Erstellt von:&#160;");
                    cellToolTipText.append(ekd.equals(" ") ? "(ohne)" : ekd);
                }
            }
            case SENT_COLUMN -> {
                final String sent = (bean.getSentTimestamp() > 0) ? dateFormat.format(new Date(bean.getSentTimestamp())) : "";
                if (!sent.isEmpty()) {
                    cellToolTipText.append(SENT_COLUMN).append(" am:&#160;").append(sent);
                }
            }
            case RECEIVED_COLUMN -> {
                // This tooltip shows the delivered timestamp, while the cell text of the same
                // column shows getTimestamp().
                final String delivered = (bean.getDeliveredTimestamp() > 0) ? dateFormat.format(new Date(bean.getDeliveredTimestamp())) : "";
                if (!delivered.isEmpty()) {
                    cellToolTipText.append(RECEIVED_COLUMN).append(" am:&#160;").append(delivered);
                }
            }
            case REPLIED_COLUMN -> {
                final String replied = (bean.getRepliedTimestamp() > 0) ? dateFormat.format(new Date(bean.getRepliedTimestamp())) : "";
                if (!replied.isEmpty()) {
                    cellToolTipText.append(REPLIED_COLUMN).append(" am:&#160;").append(replied).append("<br>");
                }
                final String forwarded = (bean.getForwardedTimestamp() > 0) ? dateFormat.format(new Date(bean.getForwardedTimestamp())) : "";
                if (!forwarded.isEmpty()) {
                    cellToolTipText.append("Weitergeleitet am:&#160;").append(forwarded);
                }
            }
            case SENDER_COLUMN -> {
                if (!bean.getSenderString(false).isBlank()) {
                    cellToolTipText.append(SENDER_COLUMN).append(":&#160;").append(bean.getSenderString(true));
                }
            }
            case ARCHIVED_COLUMN -> {
                final String archived = (bean.getArchivedTimestamp() > 0) ? dateFormat.format(new Date(bean.getArchivedTimestamp())) : "";
                if (!archived.isEmpty()) {
                    cellToolTipText.append(ARCHIVED_COLUMN).append(" am:&#160;").append(archived);
                }
            }
            case ID_COLUMN -> {
                cellToolTipText.append("ID:&#160;").append(bean.getID()).append("<br>");
                // Angle brackets are removed from the message id so they are not read as HTML
                // tags.
                final String msgID = bean.getMsgID().replaceAll("<", "").replaceAll(">", "");
                if (!msgID.isEmpty()) {
                    cellToolTipText.append("Message-ID:");
                    cellToolTipText.append("<p style=\"margin-left: 20px;\">" + msgID + "</p>");
                }
            }
            case DELETED_COLUMN -> {
                final String deleted = (bean.getDeletedTimestamp() > 0) ? dateFormat.format(new Date(bean.getDeletedTimestamp())) : "";
                if (!deleted.isEmpty()) {
                    cellToolTipText.append(DELETED_COLUMN).append(" am:&#160;").append(deleted);
                }
            }
            case DELETED_FROM_COLUMN -> {
                final String deletedFrom = FOLDER_NAME_MAP.get(bean.getDeletedFrom());
                if (deletedFrom != null && !deletedFrom.isEmpty()) {
                    cellToolTipText.append(DELETED_FROM_COLUMN).append(" am:&#160;").append(deletedFrom);
                }
            }
            case STATUS_COLUMN -> {
                if (bean instanceof final ServiceBean serviceBean && serviceBean.isSending()) {
                    cellToolTipText.append(STATUS_COLUMN).append(":&#160;").append("Wird gesendet");
                }
            }
            // Models other than sent and inbox append nothing here, so their status cells have no
            // tooltip.
            case MDN_COLUMN -> {
                // Bestätigung (MDN), Quittung (eDMP/eHKS/DaleUV) or Eingangsbestätigung (HDRG/OneClick) column in sent folder
                if (this instanceof SentTableModel) {
                    // The server clock, not the local one, is used to judge how long a
                    // confirmation has been pending.
                    final long nowTs = KIM.getServerTimestamp();
                    final long sendTs = bean.getSentTimestamp();
                    final long mdnTs = bean.getMdnTimestamp();
                    final long quittTs = bean.getQuittTimestamp();

                    switch (bean.getServiceType()) {
                        case eNachricht, eArztbrief -> {
                            cellToolTipText.append("Bestätigung").append(":&#160;");
                            // The MDN timestamp carries three states: negative means not
                            // requested, zero means requested and still waiting, positive is the
                            // time it arrived.
                            if (mdnTs < 0) {
                                cellToolTipText.append("Nicht angefordert");
                            } else if (mdnTs == 0) {
                                cellToolTipText.append("Wurde angefordert");
                            } else {
                                cellToolTipText.append("Erhalten am " + dateFormat.format(new Date(mdnTs)));
                            }
                        }
                        case eDMP, eHKS, DaleUV -> {
                            cellToolTipText.append("Quittung:&#160;");
                            // Below 1 means no receipt yet. DaleUV shows its age in days: above
                            // 604800000 ms (7 × 86400000) in red, above 302400000 ms (3.5 days) in
                            // orange, else plain; e.g. 432000000 ms gives orange "seit 5 Tagen".
                            // The other two services use the 72-hour check instead.
                            if (mdnTs < 1) {
                                if (bean.getServiceType() == Service.DaleUV) {
                                    final long diffTs = nowTs - sendTs;
                                    if (diffTs > 604800000) {
                                        cellToolTipText.append("<span style=\"color:#ff0000\">Ausstehend seit ").append(Math.round(diffTs / 86400000L)).append(" Tagen");
                                    } else if (diffTs > 302400000) {
                                        cellToolTipText.append("<span style=\"color:#ff6600\">Ausstehend seit ").append(Math.round(diffTs / 86400000L)).append(" Tagen");
                                    } else {
                                        cellToolTipText.append("Ausstehend");
                                    }
                                } else {
                                    if (HeaderPanel.isMoreThan72Hours(sendTs, nowTs)) {
                                        cellToolTipText.append("<span style=\"color:#ff0000\">Ausstehend seit mehr als 72 Stunden");
                                    } else {
                                        cellToolTipText.append("Ausstehend");
                                    }
                                }
                            } else if (quittTs < 1) {
                                cellToolTipText.append("<p style=\"margin-left: 20px;\">");
                                cellToolTipText.append("Erhalten am:&#160;" + dateFormat.format(new Date(mdnTs))).append("<br>");
                                cellToolTipText.append("Nicht ausgewertet</p>");
                            } else {
                                final String quittStatus = bean.getQuittStatus();
                                cellToolTipText.append("<p style=\"margin-left: 20px;\">");
                                cellToolTipText.append("Erhalten am:&#160;" + dateFormat.format(new Date(mdnTs))).append("<br>");
                                cellToolTipText.append("Ausgewertet am:&#160;" + dateFormat.format(new Date(quittTs))).append("<br>");
                                cellToolTipText.append("Status:&#160;");
                                switch (bean.getServiceType()) {
                                    case eDMP, eHKS -> {
                                        // For eDMP and eHKS only status "0" is OK and anything
                                        // else is an error; DaleUV adds a warning level for "3"
                                        // and "5".
                                        if (quittStatus.equals("0")) {
                                            cellToolTipText.append("<span style=\"color:#009933\">OK");
                                        } else {
                                            cellToolTipText.append("<span style=\"color:#ff0000\">Fehler");
                                        }
                                    }
                                    case DaleUV -> {
                                        switch (quittStatus) {
                                            case "0" -> cellToolTipText.append("<span style=\"color:#009933\">OK");
                                            case "3", "5" -> cellToolTipText.append("<span style=\"color:#ff6600\">Warnung");
                                            default -> cellToolTipText.append("<span style=\"color:#ff0000\">Fehler");
                                        }
                                    }
                                }
                                cellToolTipText.append("</p>");
                            }
                        }
                        // These services report two separate stages: the receipt confirmation from
                        // mdnTs and the reply from quittTs, each with the same negative, zero,
                        // positive meaning and the 72-hour warning.
                        case HDRG, OneClick -> {
                            cellToolTipText.append("Eingangsbestätigung:&#160;");

                            if (mdnTs < 0) {
                                // MDN is never sent for this service
                                cellToolTipText.append("Wird nicht gesendet");
                            } else if (mdnTs == 0) {
                                // KIM service still waiting for a MDN
                                if (HeaderPanel.isMoreThan72Hours(sendTs, nowTs)) {
                                    cellToolTipText.append("<span style=\"color:#ff0000\">Ausstehend seit mehr als 72 Stunden");
                                } else {
                                    cellToolTipText.append("Ausstehend");
                                }
                            } else {
                                // a KIM service with final delivery status "displayed" (mdn received)
                                cellToolTipText.append("Erhalten am " + dateFormat.format(new Date(mdnTs)));
                            }

                            // The line break separates the two stages in one tooltip.
                            cellToolTipText.append("<br>Rückmeldung:&#160;");

                            if (quittTs < 0) {
                                cellToolTipText.append("Wird nicht gesendet");
                            } else if (quittTs == 0) {
                                if (HeaderPanel.isMoreThan72Hours(sendTs, nowTs)) {
                                    cellToolTipText.append("<span style=\"color:#ff0000\">Ausstehend seit mehr als 72 Stunden");
                                } else {
                                    cellToolTipText.append("Ausstehend");
                                }
                            } else {
                                cellToolTipText.append("Erhalten am " + dateFormat.format(new Date(quittTs)));
                            }
                        }
                    }
                    // MDN column in inbox folder
                } else if (this instanceof InboxTableModel) {
                    // In the inbox the timestamps describe confirmations this side sent or
                    // evaluated.
                    final long quittTs = bean.getQuittTimestamp();
                    final String quittStatus = bean.getQuittStatus();
                    switch (bean.getServiceType()) {
                        case eNachricht, eArztbrief -> {
                            final long mdnTs = bean.getMdnTimestamp();
                            cellToolTipText.append("Bestätigung:&#160;");
                            // A negative value means no confirmation was sent; any other value is
                            // shown as the send date.
                            if (mdnTs < 0) {
                                cellToolTipText.append("Nicht gesendet");
                            } else {
                                cellToolTipText.append("Gesendet am " + dateFormat.format(new Date(mdnTs)));
                            }
                        }
                        case eDMP, eHKS, DaleUV -> {
                            cellToolTipText.append("Quittung:&#160;");
                            if (quittTs < 1) {
                                cellToolTipText.append("Nicht ausgewertet");
                            } else {
                                cellToolTipText.append("Ausgewertet am:&#160;" + dateFormat.format(new Date(quittTs))).append("<br>");
                                cellToolTipText.append("Status:&#160;");
                                switch (bean.getServiceType()) {
                                    case eDMP, eHKS -> {
                                        // Inbox receipts count as OK only when status is "0" and
                                        // the bean also carries a nonblank original message id;
                                        // otherwise they show as an error.
                                        if (quittStatus.equals("0") && bean.getOriginalMsgID() != null && !bean.getOriginalMsgID().isBlank()) {
                                            cellToolTipText.append("<span style=\"color:#009933\">OK");
                                        } else {
                                            cellToolTipText.append("<span style=\"color:#ff0000\">Fehler");
                                        }
                                    }
                                    case DaleUV -> {
                                        switch (quittStatus) {
                                            case "0" -> cellToolTipText.append("<span style=\"color:#009933\">OK");
                                            case "3", "5" -> cellToolTipText.append("<span style=\"color:#ff6600\">Warnung");
                                            default -> cellToolTipText.append("<span style=\"color:#ff0000\">Fehler");
                                        }
                                    }
                                }
                            }
                        }
                        case HDRG, OneClick -> {
                            // only for acknowledgement messages of OneClick or HDRG
                            if (bean.getXKIMHeader().startsWith(Service.OneClick.getValueForAcknowledgement(false)) || bean.getXKIMHeader().startsWith(Service.HDRG.getValueForAcknowledgement(false))) {
                                if (quittTs < 1) {
                                    cellToolTipText.append("Zuordnung:&#160;");
                                    cellToolTipText.append("<b>Ausstehend</b>");
                                } else {
                                    cellToolTipText.append("Zuordnung am:&#160;");
                                    cellToolTipText.append(dateFormat.format(new Date(quittTs))).append("<br>");
                                    cellToolTipText.append("Status:&#160;");
                                    switch (quittStatus) {
                                        case "0" -> cellToolTipText.append("<span style=\"color:#009933\">OK");
                                        default -> cellToolTipText.append("<span style=\"color:#ff0000\">Fehler");
                                    }
                                }
                            }
                        }
                        case QSPB -> {
                            // Only QSPB messages whose header names a Rueckmeldebericht get a
                            // confirmation line.
                            if (bean.getXKIMHeader().startsWith(Service.QSPB.getServiceHeaderName() + ";Rueckmeldebericht;")) {
                                final long mdnTs = bean.getMdnTimestamp();
                                cellToolTipText.append("Empfangsbestätigung_RM:&#160;");
                                if (mdnTs < 0) {
                                    cellToolTipText.append("Nicht gesendet");
                                } else {
                                    cellToolTipText.append("Gesendet am " + dateFormat.format(new Date(mdnTs)));
                                }
                            }
                        }
                    }
                }
            }
        }

        // No text means no tooltip (null); otherwise the content is wrapped in html tags, which
        // also leaves the closing tag in the buffer until the next call clears it.
        return cellToolTipText.isEmpty() ? null : "<html>".concat(cellToolTipText.append("</html>").toString());
    }

    /**
     * Builds a tooltip with an overview of the information of the {@code bean}.
     */
    public String getRowToolTipText(final AbstractBean bean) {
        // A fresh local builder, unlike the cell tooltip, so this method does not touch the shared
        // buffer. The text is a two-column table: the ID row is opened here and each later field
        // starts by closing the open row, so the final append closes the last one.
        final StringBuilder rowToolTipText = new StringBuilder(200);

        rowToolTipText.append("<html><table border='0' cellspacing='0' cellpadding='0'>");

        rowToolTipText.append("<tr><td>ID:</td><td>");
        rowToolTipText.append(bean.getID());

        rowToolTipText.append("</td></tr><tr><td>").append(SERVICE_COLUMN).append(":&#160;</td><td>");
        rowToolTipText.append(bean.getServiceType());

        final int documentCount = bean.getDocumentCount();

        rowToolTipText.append("</td></tr><tr><td>").append(ATTACHMENT_COLUMN).append(":&#160;</td><td>");
        rowToolTipText.append(documentCount > 0 ? documentCount : "Keine");

        // The signed date is listed only for eArztbrief rows that have attachments and a signed
        // timestamp.
        if (documentCount > 0 && bean.getServiceType().equals(Service.eArztbrief)) {
            final String signed = (bean.getSignedTimestamp() > 0) ? dateFormat.format(new Date(bean.getSignedTimestamp())) : "";
            if (!signed.isEmpty()) {
                rowToolTipText.append("</td></tr><tr><td>").append(SIGNED_COLUMN).append(" am:&#160;</td><td>").append(signed);
            }
        }

        if (!bean.getSenderString(false).isBlank()) {
            rowToolTipText.append("</td></tr><tr><td>").append(SENDER_COLUMN).append(":&#160;</td><td>").append(bean.getSenderString(true));
        }

        if (!bean.getRecipients().isEmpty()) {
            rowToolTipText.append("</td></tr><tr><td>").append(RECIPIENT_COLUMN).append(":&#160;</td><td>");
            // Each recipient gets its own table row with an empty label cell; the row separator is
            // written only when another recipient follows, and empty address strings are skipped.
            final ListIterator<InternetAddress> listIterator = bean.getRecipients().listIterator();
            while (listIterator.hasNext()) {
                final InternetAddress recipient = listIterator.next();
                final String addressString = AbstractBean.getInternetAddressString(recipient, true);
                if (!addressString.isEmpty()) {
                    rowToolTipText.append(addressString);
                    if (listIterator.hasNext()) {
                        rowToolTipText.append("</td></tr><tr><td></td><td>");
                    }
                }
            }
        }

        if (!bean.getRecipientsCc().isEmpty()) {
            rowToolTipText.append("</td></tr><tr><td>Kopie (Cc):&#160;</td><td>");
            final ListIterator<InternetAddress> listIterator = bean.getRecipientsCc().listIterator();
            while (listIterator.hasNext()) {
                final InternetAddress recipient = listIterator.next();
                final String addressString = AbstractBean.getInternetAddressString(recipient, true);
                // Same layout as the To list, but blank rather than only empty address strings are
                // skipped.
                if (!addressString.isBlank()) {
                    rowToolTipText.append(addressString);
                    if (listIterator.hasNext()) {
                        rowToolTipText.append("</td></tr><tr><td></td><td>");
                    }
                }
            }
        }

        rowToolTipText.append("</td></tr><tr><td>").append(SUBJECT_COLUMN).append(":&#160;</td><td>");
        final String subjectText = bean.getSubject();
        // Subjects over 50 characters are split into 50-character pieces joined by line breaks, so
        // 120 characters give pieces of 50, 50 and 20. Each piece is escaped after splitting, so
        // an entity such as &amp; is never cut in half.
        if (subjectText.length() > 50) {
            for (int i = 0; i < subjectText.length(); i += 50) {
                if (i > 0) {
                    rowToolTipText.append("<br>");
                }
                rowToolTipText.append(escapeHtml(subjectText.substring(i, Math.min(i + 50, subjectText.length()))));
            }
        } else {
            rowToolTipText.append(escapeHtml(subjectText));
        }

        final String sent = (bean.getSentTimestamp() > 0) ? dateFormat.format(new Date(bean.getSentTimestamp())) : "";
        if (!sent.isEmpty()) {
            rowToolTipText.append("</td></tr><tr><td>").append(SENT_COLUMN).append(":&#160;</td><td>").append(sent);
        }

        final String delivered = (bean.getDeliveredTimestamp() > 0) ? dateFormat.format(new Date(bean.getDeliveredTimestamp())) : "";
        if (!delivered.isEmpty()) {
            rowToolTipText.append("</td></tr><tr><td>").append("Empfangen am").append(":&#160;</td><td>").append(delivered);
        }

        // The status section mirrors the MDN cases of getToolTipText as table rows, chosen by the
        // same model type checks.
        if (this instanceof OutboxTableModel) {
            if (bean instanceof final ServiceBean serviceBean) {
                final Set<Service> requestMdnAllowed = EnumSet.of(Service.eNachricht, Service.eArztbrief, Service.eRezeptZuweisung, Service.eRezeptKommunikation);
                if (requestMdnAllowed.contains(serviceBean.getServiceType())) {
                    rowToolTipText.append("</td></tr><tr><td>").append("Bestätigung (MDN):&#160;").append("</td><td>").append("Wird " + (serviceBean.isMdnRequested() ? "" : "nicht ") + "angefordert");
                }
            }
        } else if (this instanceof SentTableModel) {
            final long nowTs = KIM.getServerTimestamp();
            final long sendTs = bean.getSentTimestamp();
            final long mdnTs = bean.getMdnTimestamp();
            final long quittTs = bean.getQuittTimestamp();

            switch (bean.getServiceType()) {
                case eNachricht, eArztbrief -> {
                    rowToolTipText.append("</td></tr><tr><td>Bestätigung:&#160;</td><td>");
                    if (mdnTs < 0) {
                        rowToolTipText.append("Nicht angefordert");
                    } else if (mdnTs == 0) {
                        rowToolTipText.append("Angefordert");
                    } else {
                        rowToolTipText.append("Erhalten am " + dateFormat.format(new Date(mdnTs)));
                    }
                }
                case eDMP, eHKS, DaleUV -> {
                    rowToolTipText.append("</td></tr><tr><td>Quittung:&#160;</td><td>");
                    if (mdnTs < 1) {
                        if (bean.getServiceType() == Service.DaleUV) {
                            final long diffTs = nowTs - sendTs;
                            // Same thresholds as the cell tooltip: above 7 days red, above 3.5
                            // days orange, with the age rounded down to whole days by the long
                            // division.
                            if (diffTs > 604800000) {
                                rowToolTipText.append("<span style=\"color:#ff0000\">Ausstehend seit ").append(Math.round(diffTs / 86400000L)).append(" Tagen");
                            } else if (diffTs > 302400000) {
                                rowToolTipText.append("<span style=\"color:#ff6600\">Ausstehend seit ").append(Math.round(diffTs / 86400000L)).append(" Tagen");
                            } else {
                                rowToolTipText.append("Ausstehend");
                            }
                        } else {
                            if (HeaderPanel.isMoreThan72Hours(sendTs, nowTs)) {
                                rowToolTipText.append("<span style=\"color:#ff0000\">Ausstehend seit mehr als 72 Stunden");
                            } else {
                                rowToolTipText.append("Ausstehend");
                            }
                        }
                    } else if (quittTs < 1) {
                        // Receipt time and "not evaluated" go in two rows, the second with an
                        // empty label cell.
                        rowToolTipText.append("Erhalten am " + dateFormat.format(new Date(mdnTs)));
                        rowToolTipText.append("</td></tr><tr><td></td><td>Nicht ausgewertet");
                    } else {
                        final String quittStatus = bean.getQuittStatus();
                        rowToolTipText.append("Erhalten am " + dateFormat.format(new Date(mdnTs)));
                        rowToolTipText.append("</td></tr><tr><td></td><td>");
                        rowToolTipText.append("Ausgewertet am " + dateFormat.format(new Date(quittTs)));
                        rowToolTipText.append("</td></tr><tr><td></td><td>");
                        rowToolTipText.append("Status:        ");
                        switch (bean.getServiceType()) {
                            case eDMP, eHKS -> {
                                if (quittStatus.equals("0")) {
                                    rowToolTipText.append("<span style=\"color:#009933\">OK");
                                } else {
                                    rowToolTipText.append("<span style=\"color:#ff0000\">Fehler");
                                }
                            }
                            case DaleUV -> {
                                switch (quittStatus) {
                                    case "0" -> rowToolTipText.append("<span style=\"color:#009933\">OK");
                                    case "3", "5" -> rowToolTipText.append("<span style=\"color:#ff6600\">Warnung");
                                    default -> rowToolTipText.append("<span style=\"color:#ff0000\">Fehler");
                                }
                            }
                        }
                    }
                }
                case HDRG, OneClick -> {
                    // Eingangsbestätigung
                    rowToolTipText.append("</td></tr><tr><td>Eingangsbestätigung:&#160;</td><td>");
                    // Same state encoding as the cell tooltip: negative never sent, zero pending
                    // with the 72-hour warning, positive the arrival time.
                    if (mdnTs < 0) {
                        // MDN is never sent for this service
                        rowToolTipText.append("Wird nicht gesendet");
                    } else if (mdnTs == 0) {
                        // KIM service still waiting for a MDN
                        if (HeaderPanel.isMoreThan72Hours(sendTs, nowTs)) {
                            rowToolTipText.append("<span style=\"color:#ff0000\">Ausstehend seit mehr als 72 Stunden");
                        } else {
                            rowToolTipText.append("Ausstehend");
                        }
                    } else {
                        // final delivery status "displayed" (mdn received)
                        rowToolTipText.append("Erhalten am " + dateFormat.format(new Date(mdnTs)));
                    }

                    // Rückmeldung
                    rowToolTipText.append("</td></tr><tr><td>Rückmeldung:&#160;</td><td>");
                    if (quittTs < 0) {
                        rowToolTipText.append("Wird nicht gesendet");
                    } else if (quittTs == 0) {
                        if (HeaderPanel.isMoreThan72Hours(sendTs, nowTs)) {
                            rowToolTipText.append("<span style=\"color:#ff0000\">Ausstehend seit mehr als 72 Stunden");
                        } else {
                            rowToolTipText.append("Ausstehend");
                        }
                    } else {
                        rowToolTipText.append("Erhalten am " + dateFormat.format(new Date(quittTs)));
                    }
                }
            }
        } else if (this instanceof InboxTableModel) {
            final long quittTs = bean.getQuittTimestamp();
            final String quittStatus = bean.getQuittStatus();
            switch (bean.getServiceType()) {
                case eNachricht, eArztbrief -> {
                    final long mdnTs = bean.getMdnTimestamp();
                    rowToolTipText.append("</td></tr><tr><td>Bestätigung:&#160;</td><td>");
                    if (mdnTs < 0) {
                        rowToolTipText.append("Nicht gesendet");
                    } else {
                        rowToolTipText.append("Gesendet am " + dateFormat.format(new Date(mdnTs)));
                    }
                }
                case eDMP, eHKS, DaleUV -> {
                    rowToolTipText.append("</td></tr><tr><td>Quittung:&#160;</td><td>");
                    // Below 1 means the receipt has not been evaluated.
                    if (quittTs < 1) {
                        rowToolTipText.append("Nicht ausgewertet");
                    } else {
                        rowToolTipText.append("Ausgewertet am " + dateFormat.format(new Date(quittTs)));
                        rowToolTipText.append("</td></tr><tr><td></td><td>");
                        rowToolTipText.append("Status:        ");
                        switch (bean.getServiceType()) {
                            case eDMP, eHKS -> {
                                // OK again requires a nonblank original message id in addition to
                                // status "0".
                                if (quittStatus.equals("0") && bean.getOriginalMsgID() != null && !bean.getOriginalMsgID().isBlank()) {
                                    rowToolTipText.append("<span style=\"color:#009933\">OK");
                                } else {
                                    rowToolTipText.append("<span style=\"color:#ff0000\">Fehler");
                                }
                            }
                            case DaleUV -> {
                                switch (quittStatus) {
                                    case "0" -> rowToolTipText.append("<span style=\"color:#009933\">OK");
                                    case "3", "5" -> rowToolTipText.append("<span style=\"color:#ff6600\">Warnung");
                                    default -> rowToolTipText.append("<span style=\"color:#ff0000\">Fehler");
                                }
                            }
                        }
                    }
                }
                case HDRG, OneClick -> {
                    // only for acknowledgement messages of OneClick or HDRG
                    if (bean.getXKIMHeader().startsWith(Service.OneClick.getValueForAcknowledgement(false)) || bean.getXKIMHeader().startsWith(Service.HDRG.getValueForAcknowledgement(false))) {
                        if (quittTs < 1) {
                            rowToolTipText.append("</td></tr><tr><td>Zuordnung:&#160;</td><td>");
                            rowToolTipText.append("<b>Ausstehend</b>");
                        } else {
                            rowToolTipText.append("</td></tr><tr><td>Zuordnung am:&#160;</td><td>");
                            rowToolTipText.append(dateFormat.format(new Date(quittTs)));
                            rowToolTipText.append("</td></tr><tr><td></td><td>").append("Status:        ");
                            switch (quittStatus) {
                                case "0" -> rowToolTipText.append("<span style=\"color:#009933\">OK");
                                default -> rowToolTipText.append("<span style=\"color:#ff0000\">Fehler");
                            }
                        }
                    }
                }
                case QSPB -> {
                    if (bean.getXKIMHeader().startsWith(Service.QSPB.getServiceHeaderName() + ";Rueckmeldebericht;")) {
                        final long mdnTs = bean.getMdnTimestamp();
                        rowToolTipText.append("</td></tr><tr><td>Empfangsbestätigung_RM:&#160;</td><td>");
                        if (mdnTs < 0) {
                            rowToolTipText.append("Nicht gesendet");
                        } else {
                            rowToolTipText.append("Gesendet am " + dateFormat.format(new Date(mdnTs)));
                        }
                    }
                }
            }
        }

        // Each of the trailing fields is added only when its value is set, so rows for unset
        // timestamps never appear.
        final String deleted = bean.getDeletedTimestamp() > 0 ? dateFormat.format(new Date(bean.getDeletedTimestamp())) : "";

        if (!deleted.isEmpty()) {
            rowToolTipText.append("</td></tr><tr><td>").append("Gelöscht am:&#160;").append("</td><td>").append(deleted);
        }

        final String created = (bean.getCreatedTimestamp() > 0) ? dateFormat.format(new Date(bean.getCreatedTimestamp())) : "";
        if (!created.isEmpty()) {
            rowToolTipText.append("</td></tr><tr><td>").append("Erstellt am:&#160;").append("</td><td>").append(created);
        }

        final String ekd = bean.getEkd();
        if (!ekd.isEmpty()) {
            rowToolTipText.append("</td></tr><tr><td>").append("Erstellt von:&#160;").append("</td><td>");
            // Here a single-space ekd shows as "Ohne", while the cell tooltip shows "(ohne)".
            rowToolTipText.append(ekd.equals(" ") ? "Ohne" : ekd);
        }

        final String seen = (bean.getSeenTimestamp() > 0) ? dateFormat.format(new Date(bean.getSeenTimestamp())) : "";
        if (!seen.isEmpty()) {
            rowToolTipText.append("</td></tr><tr><td>Gelesen am:&#160;").append("</td><td>").append(seen);
        }

        final String archived = (bean.getArchivedTimestamp() > 0) ? dateFormat.format(new Date(bean.getArchivedTimestamp())) : "";
        if (!archived.isEmpty()) {
            rowToolTipText.append("</td></tr><tr><td>").append("Archiviert am:&#160;").append("</td><td>").append(archived);
        }

        final String xKIMHeader = bean.getXKIMHeader();
        if (!xKIMHeader.isEmpty()) {
            // The service header is escaped because it is free text placed inside HTML.
            rowToolTipText.append("</td></tr><tr><td>").append("X-KIM-Dienstkennung:&#160;").append("</td><td>").append(escapeHtml(xKIMHeader));
        }

        final String msgID = bean.getMsgID().replaceAll("<", "").replaceAll(">", "");
        if (!msgID.isEmpty()) {
            rowToolTipText.append("</td></tr><tr><td>").append("Message-ID:&#160;").append("</td><td>").append(msgID);
        }

        rowToolTipText.append("</td></tr></table></html>");

        return rowToolTipText.toString();
    }

    /**
     * Replaces the five HTML-special characters with entities in one pass, so an ampersand
     * produced by an entity is not escaped again; e.g. a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
     * A null argument returns the text "null", which String.valueOf gives for a null reference.
     */
    private static String escapeHtml(final String text) {
        if (text == null) {
            return String.valueOf((Object) null);
        }
        final StringBuilder escaped = new StringBuilder(text.length());
        for (final char c : text.toCharArray()) {
            switch (c) {
                case '<' -> escaped.append("&lt;");
                case '>' -> escaped.append("&gt;");
                case '&' -> escaped.append("&amp;");
                case '"' -> escaped.append("&quot;");
                case '\'' -> escaped.append("&#39;");
                default -> escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
