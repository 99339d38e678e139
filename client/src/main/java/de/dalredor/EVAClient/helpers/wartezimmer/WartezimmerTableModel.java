/*
 * Shows the patients of one waiting room or room on one day as table rows, read from the ^WZM
 * nodes under type ("WZ" or "RAUM"), ID and day, and edits and moves them on the server. The
 * constructor reads at once; read repeats this in a SwingWorker, and only the result of the latest
 * read replaces the rows. Rows are the stored entries (gespeicherte) plus at most one transient
 * entry, combined by zeilenBilden after every read or change. uebernehmen shows the moved patient
 * as transient at once, then removes it from the source, writes the new node and tells all clients
 * to refresh both lists. The same object renders the cells.
 */
package de.dalredor.EVAClient.helpers.wartezimmer;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * The entries of one waiting room or room on one day, from ^WZM (see {@link WartezimmerEintrag}),
 * prioritised entries first, then by arrival. It also renders its cells.
 */
public class WartezimmerTableModel extends AbstractTableModel implements TableCellRenderer
{

    public enum Spalten
    {
        /**
         * The declaration order is the column order; name is the header text and klasse is what
         * getColumnClass returns.
         */
        Overriden("Priorisiert", Icon.class), KommZeit("Ankunft", Date.class), PatientenNummer("Nummer", Long.class), Patientenname("Name", String.class), Anlass("Anlass", String.class), AusWartezimmer("aus Wartezimmer", String.class), Kuerzel("Kürzel", String.class);

        private final String name;
        private final Class<?> klasse;

        Spalten(String name, Class<?> klasse)
        {
            this.name = name;
            this.klasse = klasse;
        }
    }

    private final EVAClient evaClient;
    private final EVAConnector connector;
    private final String wartezimmerID;
    private final WartezimmerMetadata metadata;
    private final Date date;
    private final boolean isRaum;
    /**
     * The shown columns in enum order; AusWartezimmer is left out for waiting rooms, so model
     * column numbers differ between the two kinds of list and are looked up with getSpaltenNummer.
     */
    private final List<Spalten> spalten = new ArrayList<>();
    /**
     * The entries of the last finished read; zeilen is built from this list and the transient
     * entry and is replaced as a whole, never changed in place.
     */
    private List<WartezimmerEintrag> gespeicherte;
    private List<WartezimmerEintrag> zeilen = new ArrayList<>();
    private WartezimmerEintrag transientEintrag;
    /**
     * The read in progress, kept so that a newer read or cleanup can cancel it.
     */
    private SwingWorker<List<WartezimmerEintrag>, Void> leser;
    private final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
    private final SimpleDateFormat zeitFormat = new SimpleDateFormat("HH:mm");

    /**
     * Reads the entries at once (the caller runs off the event thread). Rooms have the column
     * "aus Wartezimmer"; transientEintrag, if given, is shown until a stored entry of its patient
     * replaces it.
     */
    public WartezimmerTableModel(EVAClient evaClient, EVAConnector connector, String wartezimmerID, WartezimmerMetadata metadata, Date date, boolean isRaum, WartezimmerEintrag transientEintrag) throws RemoteException, MumpsExecuteException
    {
        this.evaClient = evaClient;
        this.connector = connector;
        this.wartezimmerID = wartezimmerID;
        this.metadata = metadata;
        this.date = date;
        this.isRaum = isRaum;
        this.transientEintrag = transientEintrag;
        for (Spalten spalte : Spalten.values())
        {
            if (isRaum || spalte != Spalten.AusWartezimmer)
            {
                spalten.add(spalte);
            }
        }
        gespeicherte = lesen();
        zeilenBilden();
    }

    private String getTyp()
    {
        return isRaum ? "RAUM" : "WZ";
    }

    public String getTag()
    {
        // The day as yyyyMMdd; it is the day subscript of ^WZM and the day in the update messages.
        return new SimpleDateFormat("yyyyMMdd").format(date);
    }

    private List<WartezimmerEintrag> lesen() throws RemoteException, MumpsExecuteException
    {
        final List<WartezimmerEintrag> liste = new ArrayList<>();
        // Without an ID there is nothing to read, and the server is not asked.
        if (wartezimmerID == null)
        {
            return liste;
        }
        final String uci = evaClient.getTvUCI();
        // Reads the nodes two levels below type, ID and day; the first subscript holds the arrival
        // as seconds after midnight and the second the patient number.
        for (Global global : connector.getGlobals(uci, "WZM", 2, getTyp(), wartezimmerID, getTag()).getGlobalsNumericallyOrdered())
        {
            final String[] indizes = global.getIndizes();
            // Any node without exactly two numeric subscripts is skipped.
            if (indizes.length != 2 || !indizes[0].matches("\\d+") || !indizes[1].matches("\\d+"))
            {
                continue;
            }
            // The limit -1 keeps empty trailing pieces; pieces missing at the end are read as ""
            // through teil.
            final String[] teile = global.getValue().split("\\^", -1);
            final long patientID = Long.parseLong(indizes[1]);
            // The arrival is the start of the model's day plus the first subscript in seconds; for
            // example 30600 gives 08:30 of that day.
            final Date kommZeit = Date.from(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay().plusSeconds(Long.parseLong(indizes[0])).atZone(ZoneId.systemDefault()).toInstant());
            // A first piece that is not numeric gives protoID 0. The name is looked up on the
            // server once for each entry, and piece 1 counts as prioritised only when it is
            // exactly "1".
            liste.add(new WartezimmerEintrag(teile[0].matches("\\d+") ? Long.parseLong(teile[0]) : 0, patientID, new EVAPatient(connector, uci, patientID).getFullName(), wartezimmerID, isRaum, kommZeit,
                    teil(teile, 1).equals("1"), teil(teile, 2), teil(teile, 3), teil(teile, 4), teil(teile, 5), false));
        }
        // prioritised entries first; the sort is stable, so arrival order stays within each group
        liste.sort(Comparator.comparing((WartezimmerEintrag e) -> !e.isOverride()));
        return liste;
    }

    private static String teil(String[] teile, int index)
    {
        // Index past the end gives "" instead of an exception.
        return teile.length > index ? teile[index] : "";
    }

    private void zeilenBilden()
    {
        // Copies gespeicherte, so the stored list stays unchanged when the transient entry is
        // added.
        final List<WartezimmerEintrag> neu = new ArrayList<>(gespeicherte);
        if (transientEintrag != null)
        {
            // Once a read contains the same patient, the transient entry is dropped for good, so
            // the row does not appear twice.
            if (neu.stream().anyMatch(e -> e.getPatientID() == transientEintrag.getPatientID()))
            {
                transientEintrag = null;
            }
            else
            {
                // A prioritised transient entry goes to the top, any other one to the end.
                neu.add(transientEintrag.isOverride() ? 0 : neu.size(), transientEintrag);
            }
        }
        zeilen = neu;
    }

    /**
     * Reads the entries again in the background and then replaces the rows; the component shows
     * the wait cursor meanwhile.
     */
    public void read(final Component komponente)
    {
        // The older read is cancelled; its done then skips the update, so a slow old result cannot
        // overwrite a newer one.
        if (leser != null)
        {
            leser.cancel(true);
        }
        if (komponente != null)
        {
            // With null, as after a move or a failed save, no cursor is changed.
            komponente.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        leser = new SwingWorker<List<WartezimmerEintrag>, Void>()
        {
            @Override
            protected List<WartezimmerEintrag> doInBackground() throws Exception
            {
                return lesen();
            }

            @Override
            protected void done()
            {
                if (komponente != null)
                {
                    // The cursor is reset even when the read failed or was cancelled.
                    komponente.setCursor(null);
                }
                if (!isCancelled())
                {
                    try
                    {
                        gespeicherte = get();
                        zeilenBilden();
                        // Runs on the event thread in done, so rows are only replaced there.
                        fireTableDataChanged();
                    }
                    catch (InterruptedException | ExecutionException ex)
                    {
                        // On failure the previous rows stay.
                        evaClient.getLogger().log(Level.WARNING, "Fehler beim Lesen des Wartezimmers " + metadata, ex);
                    }
                }
            }
        };
        leser.execute();
    }

    public void cleanup()
    {
        // Cancelling keeps a pending read from changing the model after the list is closed.
        if (leser != null)
        {
            leser.cancel(true);
        }
    }

    /**
     * Shows (or, with null, drops) the entry that is not stored yet.
     */
    public void setTransientEintrag(WartezimmerEintrag eintrag)
    {
        transientEintrag = eintrag;
        zeilenBilden();
        fireTableDataChanged();
    }

    /**
     * Removes the entry from another list and stores it in this one (arriving now, keeping
     * priority, Anlass, appointment plan and video consultation; a waiting room is kept as
     * origin); an entry that is no longer there is not stored. The entry shows as transient until
     * the stored one is read; all clients are told to refresh both lists. An entry of this list
     * itself stays (false).
     */
    public boolean uebernehmen(final WartezimmerEintrag quelle)
    {
        // Same kind of list and same ID means the entry is dropped on its own list.
        if (quelle.isRaum() == isRaum && quelle.getWartezimmer().equals(wartezimmerID))
        {
            return false;
        }
        // From a room the entry keeps the room's origin; from a waiting room that waiting room
        // becomes the origin.
        final String aus = quelle.isRaum() ? quelle.getAusWartezimmer() : quelle.getWartezimmer();
        final String kuerzel = evaClient.getDokumentationsKuerzel();
        // The transient entry has protoID -1 and arrives now, so it shows before the server work
        // is done.
        setTransientEintrag(new WartezimmerEintrag(-1, quelle.getPatientID(), quelle.getPatientenname(), wartezimmerID, isRaum, new Date(), quelle.isOverride(), quelle.getAnlass(), aus, quelle.getTerminPlan(), kuerzel, true));
        new SwingWorker<Void, Void>()
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                final String uci = evaClient.getTvUCI();
                // Reads piece 7 of the source node; with the protoID as piece 1, this is the piece
                // that follows the Kürzel in the value written at the end of this worker.
                final String viomediID = connector.executeCommand(uci, "W $P($G(" + quelle.getReferenz() + "),\"^\",7)");
                // Quotes are doubled because the value is placed inside a quoted literal in the
                // command below.
                final String wert = String.join("^", quelle.isOverride() ? "1" : "0", quelle.getAnlass(), aus, quelle.getTerminPlan(), kuerzel, viomediID).replace("\"", "\"\"");
                final SimpleDateFormat tagFormat = new SimpleDateFormat("yyyyMMdd");
                // Removes the entry from its source list, using the source's kind, ID, day and
                // arrival second; only the answer "0" counts as success.
                final String retVal = connector.executeCommand(uci, "W $$KILL^WZLIB" + (quelle.isRaum() ? "2" : "1") + "(" + quelle.getPatientID() + ",\"" + MumpsHelper.escapeQuotationMarks(quelle.getWartezimmer()) + "\"," + tagFormat.format(quelle.getKommZeit()) + "," + MumpsHelper.getHorologSecond(MumpsHelper.getHorolog(quelle.getKommZeit())) + ",0,1,\"" + MumpsHelper.escapeQuotationMarks(kuerzel) + "\")");
                if (!retVal.trim().equals("0"))
                {
                    // Throwing here skips the write and the messages, so an entry that could not
                    // be removed is not stored twice.
                    throw new MumpsExecuteException("Fehler beim Entfernen aus " + quelle.getWartezimmer() + "! Rückgabewert war " + retVal);
                }
                connector.executeCommand(uci, "S ^WZM(\"" + getTyp() + "\",\"" + MumpsHelper.escapeQuotationMarks(wartezimmerID) + "\"," + getTag() + ",$P($H,\",\",2)," + quelle.getPatientID() + ")=$I(^WZM(\"PROTO\"))_\"^" + wert + "\"");
                // Both the source list and this list are announced, so every client showing either
                // one reads again.
                connector.sendCommandToListener("EVAClient.*", "EVACLIENT " + (quelle.isRaum() ? "RAUM" : "WZ") + " UPDATE " + quelle.getWartezimmer() + " " + tagFormat.format(quelle.getKommZeit()));
                connector.sendCommandToListener("EVAClient.*", "EVACLIENT " + getTyp() + " UPDATE " + wartezimmerID + " " + getTag());
                return null;
            }

            @Override
            protected void done()
            {
                try
                {
                    get();
                }
                catch (InterruptedException | ExecutionException ex)
                {
                    evaClient.getLogger().log(Level.WARNING, "Fehler beim Verschieben des Patienten " + quelle.getPatientID(), ex);
                    // On failure the transient row goes away; on success it stays until read finds
                    // the stored entry and zeilenBilden removes it.
                    transientEintrag = null;
                }
                read(null);
            }
        }.execute();
        return true;
    }

    public WartezimmerMetadata getMetadata()
    {
        return metadata;
    }

    public Date getDate()
    {
        return date;
    }

    public WartezimmerEintrag getEintrag(int row)
    {
        // Takes zeilen once, so the size check and get use the same list even if the rows are
        // replaced in between.
        final List<WartezimmerEintrag> z = zeilen;
        return row >= 0 && row < z.size() ? z.get(row) : null;
    }

    /**
     * Model index of the entry with this protoID, -1 when it is not in the list.
     */
    public int getProtoIdIndex(long protoID)
    {
        final List<WartezimmerEintrag> z = zeilen;
        for (int i = 0; i < z.size(); i++)
        {
            // Transient entries have protoID -1, so -1 finds one of them.
            if (z.get(i).getProtoID() == protoID)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Model index of the column, -1 when this list has none.
     */
    public int getSpaltenNummer(Spalten spalte)
    {
        return spalten.indexOf(spalte);
    }

    @Override
    public int getRowCount()
    {
        return zeilen.size();
    }

    @Override
    public int getColumnCount()
    {
        return spalten.size();
    }

    @Override
    public String getColumnName(int column)
    {
        // Column indexes go through spalten, not through the enum ordinals.
        return spalten.get(column).name;
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        return spalten.get(column).klasse;
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        final WartezimmerEintrag e = getEintrag(row);
        if (e == null)
        {
            return null;
        }
        switch (spalten.get(column))
        {
            case Overriden:
                // The icon shows only for prioritised entries; other rows leave the cell empty.
                return e.isOverride() ? Icons.getImageIcon("16", "actions", "games-solve") : null;
            case KommZeit:
                return e.getKommZeit();
            case PatientenNummer:
                return e.getPatientID();
            case Patientenname:
                return e.getPatientenname();
            case Anlass:
                return e.getAnlass();
            case AusWartezimmer:
                return e.getAusWartezimmer();
            // Kuerzel is the only column left for this branch.
            default:
                return e.getKuerzel();
        }
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        // Only Anlass can be edited, and setValueAt ignores every other column.
        return spalten.get(column) == Spalten.Anlass;
    }

    /**
     * A new Anlass is stored in the entry's node ("^" would split the value and becomes a blank);
     * then all clients refresh the list. A transient entry only changes in the model.
     */
    @Override
    public void setValueAt(Object value, int row, int column)
    {
        final WartezimmerEintrag e = getEintrag(row);
        if (e == null || spalten.get(column) != Spalten.Anlass)
        {
            return;
        }
        // "^" separates the pieces of the stored value, so it is replaced to keep Anlass in one
        // piece.
        final String anlass = String.valueOf(value).replace('^', ' ');
        e.setAnlass(anlass);
        // The row changes at once, before the server is asked.
        fireTableCellUpdated(row, column);
        if (!e.isTransient())
        {
            try
            {
                // Writes piece 3, the Anlass, only while the node still exists, so an entry
                // already moved or removed is not created again.
                connector.executeCommand(evaClient.getTvUCI(), "S:$D(" + e.getReferenz() + ") $P(" + e.getReferenz() + ",\"^\",3)=\"" + MumpsHelper.escapeQuotationMarks(anlass) + "\"");
                connector.sendCommandToListener("EVAClient.*", "EVACLIENT " + getTyp() + " UPDATE " + wartezimmerID + " " + getTag());
            }
            catch (RemoteException | MumpsExecuteException ex)
            {
                evaClient.getLogger().log(Level.WARNING, "Fehler beim Speichern des Anlasses", ex);
                JOptionPane.showMessageDialog(null, "Der Anlass konnte nicht gespeichert werden.", "Fehler beim Speichern des Anlasses", JOptionPane.ERROR_MESSAGE);
                // Reading again replaces the changed Anlass with the stored one after the save
                // failed.
                read(null);
            }
        }
    }

    /**
     * Times as HH:mm, icons without text; prioritised rows bold, transient rows grey and italic.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // Dates show as time only; icons get no text, since the icon is set below.
        final Object anzeige = value instanceof Date d ? zeitFormat.format(d) : value instanceof Icon ? null : value;
        // The renderer is shared by all cells, so a grey set for a transient row would stay on
        // later cells without this reset.
        renderer.setForeground(null);
        final JLabel label = (JLabel) renderer.getTableCellRendererComponent(table, anzeige, isSelected, hasFocus, row, column);
        label.setIcon(value instanceof Icon icon ? icon : null);
        // Numbers and icons are right-aligned, everything else left.
        label.setHorizontalAlignment(value instanceof Long || value instanceof Icon ? JLabel.RIGHT : JLabel.LEFT);
        // The table may be sorted, so the view row is converted before looking up the entry.
        final WartezimmerEintrag e = getEintrag(table.convertRowIndexToModel(row));
        if (e != null)
        {
            // The styles are ORed, so a prioritised transient row is bold and italic.
            label.setFont(label.getFont().deriveFont((e.isOverride() ? Font.BOLD : Font.PLAIN) | (e.isTransient() ? Font.ITALIC : Font.PLAIN)));
            // Selected rows keep the selection colour so the text stays readable.
            if (e.isTransient() && !isSelected)
            {
                label.setForeground(java.awt.Color.GRAY);
            }
        }
        return label;
    }
}
