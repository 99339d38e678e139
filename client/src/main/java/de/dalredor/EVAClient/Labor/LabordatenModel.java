/*
 * Table model for a patient's lab results: each row is a lab data type, each column is a result
 * date with the newest date in column 0, and each cell holds the value string as it was entered.
 * fillWithData supplies the maps and must run before the table is queried. showAllUsedDatatypes or
 * showDatatypes then picks the rows and orders them. register must supply the Labor before any
 * edit. Edits pass through getAbweichung, which rejects values past the type's error limits for
 * the patient's sex and otherwise grades how far the value deviates; the grade is stored next to
 * the value.
 */
package de.dalredor.EVAClient.Labor;

import de.dalredor.CommonHelpers.swing.ExtendedTableModel;
import de.dalredor.EVAClient.Labor.LaborDatentyp.Abweichung;
import de.dalredor.EVAClient.Labor.LaborDatentyp.Geschlecht;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

public class LabordatenModel extends AbstractTableModel implements ExtendedTableModel
{
    /**
     * Signals a value past one of a type's error limits; the message carries the crossed limit,
     * which setValueAt shows to the user.
     */
    private static class InvalidValueException extends Exception
    {
        public InvalidValueException(String message)
        {
            super(message);
        }
    }

    /**
     * Entered cell values, keyed by result date and then by data type key; a type with no entry on
     * a date shows as an empty cell.
     */
    private TreeMap<Date, TreeMap<String, String>> laborDaten;

    private TreeMap<String, LaborDatentyp> laborDatenTypen;

    /**
     * Row order: the type keys currently shown, sorted by each type's Rfa. It is null until
     * showDatatypes runs, so getRowCount reports zero rows until then.
     */
    private String[] usedDatatypes;

    /**
     * Deviation grades ("+3" down to "-1", or null when within range) per date and type, written
     * by setValueAt and read by getAbweichungAt.
     */
    private TreeMap<Date, TreeMap<String, String>> laborDatenTypenAbweichung;

    /**
     * Reference values stored per result date; getRowHeader prefers these over the type's default.
     */
    private TreeMap<Date, TreeMap<String, String>> laborDatenNormwert;

    /**
     * Dates of laborDaten in ascending order, cached for index lookups; fillWithData and addDate
     * rebuild it whenever the date set changes there.
     */
    private Date[] laborDatenDatum;

    private final Logger logger;

    /**
     * Set through register; setValueAt dereferences it, so register must run before any edit.
     */
    private Labor labor;

    private final EVAPatient patient;

    private final NumberFormat numberFormat = NumberFormat.getNumberInstance();

    public LabordatenModel(Logger logger, EVAPatient patient)
    {
        this.logger = logger;
        this.patient = patient;

        // Grouping is turned off so that formatted values such as 1234.5 carry no thousands
        // separator.
        numberFormat.setGroupingUsed(false);
    }

    public TreeMap<Date, TreeMap<String, String>> getData()
    {
        return laborDaten;
    }

    public TreeMap<String, LaborDatentyp> getLaborDatenTypen()
    {
        return laborDatenTypen;
    }

    /**
     * Keeps the caller's maps themselves, so later edits write into them; only the date cache is
     * derived here, and the row list is left unchanged.
     */
    public void fillWithData(TreeMap<Date, TreeMap<String, String>> laborDaten, TreeMap<String, LaborDatentyp> laborDatenTypen,
            TreeMap<Date, TreeMap<String, String>> laborDatenAbweichung, TreeMap<Date, TreeMap<String, String>> laborDatenNormwert)
    {
        this.laborDaten = laborDaten;
        this.laborDatenTypen = laborDatenTypen;
        this.laborDatenTypenAbweichung = laborDatenAbweichung;
        this.laborDatenNormwert = laborDatenNormwert;

        this.laborDatenDatum = this.laborDaten.keySet().toArray(new Date[this.laborDaten.keySet().size()]);
    }

    /**
     * Collects each type key that has a value on any date, once per key, and hands the list to
     * showDatatypes for ordering.
     */
    public void showAllUsedDatatypes()
    {
        List<String> usedDatatypesTemp = new LinkedList<>();
        for (Map.Entry<Date, TreeMap<String, String>> e : this.laborDaten.entrySet())
        {
            for (Map.Entry<String, String> e2 : e.getValue().entrySet())
            {
                if (!usedDatatypesTemp.contains(e2.getKey()))
                {
                    usedDatatypesTemp.add(e2.getKey());
                }
            }
        }

        showDatatypes(usedDatatypesTemp);
    }

    /**
     * Replaces the rows with the given types in Rfa order and repaints; types unknown to
     * laborDatenTypen are dropped.
     */
    public void showDatatypes(List<String> dataTypes)
    {
        usedDatatypes = orderUsedDataTypes(dataTypes);

        // Tabelle neu zeichnen
        fireTableDataChanged();
    }

    /**
     * Adds an empty column for a new date; a date already present is left alone. No
     * reference-value map is added, and getRowHeader handles that case as null.
     */
    public void addDate(Date date)
    {
        if (laborDaten.containsKey(date))
        {
            return;
        }

        laborDaten.put(date, new TreeMap<String, String>());

        // Rebuild the cached date array so the new date's column index maps correctly.
        laborDatenDatum = laborDaten.keySet().toArray(new Date[laborDaten.keySet().size()]);
        laborDatenTypenAbweichung.put(date, new TreeMap<String, String>());

        // A structure change rather than a data change, because the column count grew.
        fireTableStructureChanged();
    }

    /**
     * Appends one type to the current rows and sorts again; the rows must already be set, and a
     * type missing from laborDatenTypen will not appear.
     */
    public void addDatatype(String datatype)
    {
        List<String> unorderedDataTypes = new LinkedList<>();
        for (int i = 0; i < usedDatatypes.length; i++)
        {
            unorderedDataTypes.add(usedDatatypes[i]);
        }
        unorderedDataTypes.add(datatype);

        showDatatypes(unorderedDataTypes);
    }

    /**
     * Orders by walking the types through a TreeMap keyed by Rfa. Two types with the same Rfa
     * collapse to the one later in key order, so only that one can be shown. Duplicates in the
     * input appear once. Example: types A (Rfa 20), B (Rfa 5) and C (Rfa 9) with input [A, B] give
     * [B, A].
     */
    private String[] orderUsedDataTypes(List<String> unorderedDatatypes)
    {
        TreeMap<Integer, String> sortList = new TreeMap<>();

        for (Map.Entry<String, LaborDatentyp> e : laborDatenTypen.entrySet())
        {
            sortList.put(e.getValue().getRfa(), e.getKey());
        }

        // The first pass counts matches so the array can be sized exactly; the second pass fills
        // it in the same order.
        int size = 0;
        for (Map.Entry<Integer, String> e : sortList.entrySet())
        {
            if (unorderedDatatypes.contains(e.getValue()))
            {
                size++;
            }
        }

        String[] retVal = new String[size];

        int index = 0;
        for (Map.Entry<Integer, String> e : sortList.entrySet())
        {
            if (unorderedDatatypes.contains(e.getValue()))
            {
                retVal[index++] = e.getValue();
            }
        }

        return retVal;
    }

    @Override
    public int getRowCount()
    {
        if (usedDatatypes == null)
        {
            return 0;
        }

        return usedDatatypes.length;
    }

    @Override
    public int getColumnCount()
    {
        return laborDaten.size();
    }

    public String[] getUsedDatatypes()
    {
        return usedDatatypes;
    }

    public String getUsedDatatype(int rowIndex)
    {
        return usedDatatypes[rowIndex];
    }

    /**
     * Reports false only for a missing row type or a value past an error limit. Non-numeric text
     * counts as valid, because getAbweichung returns null for it instead of throwing.
     */
    public boolean isValueValid(Object aValue, int rowIndex, int columnIndex)
    {
        String dataType = usedDatatypes[rowIndex];
        if (dataType == null)
        {
            logger.log(Level.WARNING, "Der Datentyp fehlt in Zeile " + rowIndex);
            return false;
        }

        try
        {
            getAbweichung(aValue.toString(), dataType);
        }
        catch (InvalidValueException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Stores an edit only if it passes getAbweichung. Otherwise the cell keeps its old value, the
     * user sees the crossed limit, and the cell is selected again.
     */
    @Override
    public void setValueAt(Object aValue, final int rowIndex, final int columnIndex)
    {
        String dataType = usedDatatypes[rowIndex];
        if (dataType == null)
        {
            logger.log(Level.WARNING, "Der Datentyp fehlt in Zeile " + rowIndex);
            return;
        }

        try
        {
            String abweichungString = getAbweichung(aValue.toString(), dataType);
            // Columns run newest first: with dates d1<d2<d3, column 0 maps to index 2, which is
            // d3.
            Date datum = laborDaten.keySet().toArray(new Date[laborDaten.keySet().size()])[laborDaten.size() - columnIndex - 1];
            TreeMap<String, String> data = laborDaten.get(datum);

            String oldData = data.get(dataType);
            // Captured before the put, so the QC command below is sent only when a value goes into
            // a cell that was empty.
            boolean noOldData = oldData == null || oldData.isEmpty();

            data.put(dataType, aValue.toString());

            TreeMap<String, String> abweichung = laborDatenTypenAbweichung.get(datum);
            abweichung.put(dataType, abweichungString);

            String qc = laborDatenTypen.get(dataType).getQc();

            if (noOldData && qc != null && !qc.isEmpty() && this.labor.isZiffernAblage())
            {
                String dateAsString = new SimpleDateFormat("dd.MM.yy").format(datum);
                this.labor.setNextDoppelpfeilBefehl("QC " + dateAsString + "-" + qc);
            }

            // The chart is redrawn after each accepted value.
            this.labor.updateChart();
        }
        catch (InvalidValueException e)
        {
            // Fehlerhafter Wert!
            LaborDatentyp ldt = laborDatenTypen.get(dataType);
            String bezeichnung = ldt.getBezeichnung();
            String langeBezeichnung = ldt.getLangBezeichnung();
            String datensatzBezeichnung;
            if (langeBezeichnung != null && !langeBezeichnung.trim().isEmpty())
            {
                datensatzBezeichnung = langeBezeichnung;
            }
            else
            {
                datensatzBezeichnung = bezeichnung;
            }

            logger.log(Level.INFO, datensatzBezeichnung + "-Wert: " + aValue + " ist ausserhalb der erlaubten Grenze " + e.getMessage());
            JOptionPane.showMessageDialog(null, datensatzBezeichnung + "-Wert:\n" + aValue + " ist ausserhalb der erlaubten Grenze " + e.getMessage() + ".", "Fehlerhafte Eingabe",
                    JOptionPane.ERROR_MESSAGE);

            // mit SwingWorker damit erst ausserhalb des EDT weitergemacht wird und die Tabelle das fehlerhafte Feld
            // wieder ordnungsgemäß darstellen kann
            SwingWorker<Void, Void> sw = new SwingWorker<Void, Void>()
            {
                @Override
                protected Void doInBackground() throws Exception
                {
                    // The pause runs off the EDT; done() then runs back on the EDT once the table
                    // has finished the rejected edit, so the reselection is not overridden.
                    Thread.sleep(100);
                    return null;
                }

                @Override
                protected void done()
                {
                    try
                    {
                        labor.getTable().changeSelection(rowIndex, columnIndex, false, false);
                    }
                    catch (RuntimeException e)
                    {
                        logger.log(Level.WARNING, e.getMessage(), e);
                        throw e;
                    }
                }
            };
            sw.execute();
        }
    }

    /**
     * Returns the deviation grade for a value, or null when the value is within all grade limits,
     * when an input is null or non-numeric, or when the patient's sex cannot be read. Error limits
     * are checked first and throw. Grades are then tried from +3 down to +1 and from -3 up to -1,
     * so the most extreme crossed limit wins. Example: with Plus1 5, Plus2 8 and Plus3 12, the
     * value 9 gives "+2".
     */
    private String getAbweichung(String aValue, String dataType) throws InvalidValueException
    {
        String retVal = null;

        if (aValue == null || dataType == null)
        {
            return retVal;
        }

        try
        {
            // Any sex value starting with "w", ignoring case, means female; anything else,
            // including an empty string, is treated as male.
            Geschlecht geschlecht = patient.getGeschlecht().toLowerCase().startsWith("w") ? Geschlecht.Weiblich : Geschlecht.Maennlich;

            // Accepts a decimal comma: "4,2" parses as 4.2.
            final double value = Double.parseDouble(aValue.trim().replace(',', '.'));

            LaborDatentyp ldt = laborDatenTypen.get(dataType);

            // Limits are inclusive: a value equal to the positive error limit is already rejected.
            if (isBigger(value, ldt.getFalscherWertPositiv(geschlecht)))
            {
                throw new InvalidValueException(ldt.getFalscherWertPositiv(geschlecht));
            }

            if (isSmaller(value, ldt.getFalscherWertNegativ(geschlecht)))
            {
                throw new InvalidValueException(ldt.getFalscherWertNegativ(geschlecht));
            }

            if (isBigger(value, ldt.getAbweichung(geschlecht, Abweichung.Plus3)))
            {
                retVal = "+3";
            }
            else if (isBigger(value, ldt.getAbweichung(geschlecht, Abweichung.Plus2)))
            {
                retVal = "+2";
            }
            else if (isBigger(value, ldt.getAbweichung(geschlecht, Abweichung.Plus1)))
            {
                retVal = "+1";
            }
            else if (isSmaller(value, ldt.getAbweichung(geschlecht, Abweichung.Minus3)))
            {
                retVal = "-3";
            }
            else if (isSmaller(value, ldt.getAbweichung(geschlecht, Abweichung.Minus2)))
            {
                retVal = "-2";
            }
            else if (isSmaller(value, ldt.getAbweichung(geschlecht, Abweichung.Minus1)))
            {
                retVal = "-1";
            }

        }
        catch (NumberFormatException e)
        {
            // kein Double-Wert!
            retVal = null;
        }
        catch (RemoteException e)
        {
            // Without the patient's sex no limit can be checked, so the value is accepted
            // ungraded.
            retVal = null;
        }
        catch (MumpsExecuteException e)
        {
            retVal = null;
        }

        return retVal;
    }

    /**
     * True when the value is at or below the threshold. A null or unparsable threshold never
     * matches, so that limit is simply skipped.
     */
    private boolean isSmaller(double value, String vergleichsWertS)
    {
        if (vergleichsWertS != null)
        {
            try
            {
                double vergleichsWert = Double.parseDouble(vergleichsWertS.trim().replace(',', '.'));
                if (value <= vergleichsWert)
                {
                    return true;
                }
            }
            catch (NumberFormatException e)
            {
                // Ignorieren
            }
        }
        return false;
    }

    /**
     * Mirror of isSmaller: true when the value is at or above the threshold.
     */
    private boolean isBigger(double value, String vergleichsWertS)
    {
        if (vergleichsWertS != null)
        {
            try
            {
                double vergleichsWert = Double.parseDouble(vergleichsWertS.trim().replace(',', '.'));
                if (value >= vergleichsWert)
                {
                    return true;
                }
            }
            catch (NumberFormatException e)
            {
                // Ignorieren
            }
        }
        return false;
    }

    /**
     * Returns the trimmed grade for a cell, or "" when there is none, using the same newest-first
     * column mapping as getValueAt.
     */
    public String getAbweichungAt(int rowIndex, int columnIndex)
    {
        String dataType = usedDatatypes[rowIndex];
        if (dataType == null)
        {
            logger.log(Level.WARNING, "Der Datentyp fehlt in Zeile " + rowIndex);
            return "";
        }

        Date datum = laborDatenDatum[laborDaten.size() - columnIndex - 1];
        TreeMap<String, String> abweichung = laborDatenTypenAbweichung.get(datum);

        String abweichungString = abweichung.get(dataType);
        if (abweichungString == null || abweichungString.isEmpty())
        {
            return "";
        }

        return abweichungString.trim();
    }

    /**
     * Returns the stored string, reformatted with numberFormat when it parses as a number, so
     * "5,50" shows as 5.5 in the default locale's style. Other text is shown unchanged, and a
     * missing value shows as "".
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        String retVal = "";
        String dataType = usedDatatypes[rowIndex];
        if (dataType == null)
        {
            logger.log(Level.WARNING, "Der Datentyp fehlt in Zeile " + rowIndex);
            return retVal;
        }

        Date datum = laborDatenDatum[laborDaten.size() - columnIndex - 1];
        TreeMap<String, String> data = laborDaten.get(datum);

        retVal = data.get(dataType);
        if (retVal == null)
        {
            return "";
        }

        try
        {
            double retValDouble = Double.parseDouble(retVal.trim().replace(',', '.'));
            retVal = numberFormat.format(retValDouble);
        }
        catch (NumberFormatException e)
        {
            // kein Double-Wert!
        }
        catch (IllegalArgumentException e)
        {
            // kein Double-Wert!
        }

        return retVal;
    }

    /**
     * Headers show each column's date in the default locale's date style.
     */
    @Override
    public String getColumnName(int column)
    {
        return DateFormat.getDateInstance().format(getDateForColumn(column));
    }

    /**
     * Header 0 is the name, 1 the unit and 2 the reference value; any other number gives "".
     */
    @Override
    public String getRowHeader(int rowIndex, int headerNumber)
    {
        String dataType = usedDatatypes[rowIndex];
        if (dataType == null || laborDatenTypen.get(dataType) == null)
        {
            logger.log(Level.WARNING, "Der Datentyp fehlt in der Zeile " + rowIndex);
            return "";
        }

        LaborDatentyp labordatenTyp = laborDatenTypen.get(dataType);

        switch (headerNumber)
        {
        // Shows the short name alone when there is no long name. Shows the long name alone when
        // the short name is missing or equal ignoring case. Otherwise shows "short (long)", for
        // example "K (Kalium)".
        case 0: // Bezeichnung
            String bezeichnung = labordatenTyp.getBezeichnung();
            String langeBezeichnung = labordatenTyp.getLangBezeichnung();
            if (langeBezeichnung == null || langeBezeichnung.trim().isEmpty())
            {
                return bezeichnung;
            }
            else if (bezeichnung == null || bezeichnung.isEmpty() || langeBezeichnung.toLowerCase().equals(bezeichnung.toLowerCase()))
            {
                return langeBezeichnung;
            }
            else
            {
                return bezeichnung + " (" + langeBezeichnung + ")";
            }
        case 1: // Dimension
            return labordatenTyp.getDimension();
        case 2: // Normwert

            {
                // das "neueste" Labor hat Vorrang über den Default
                // Gehe durch alle Labore
                int cols = laborDaten.size() - 1;
                // Only the newest date with an entry for this type counts. Its stored reference
                // value is used if both the value and the reference are non-empty; otherwise the
                // default applies, and older dates are never consulted.
                for (int i = cols; i > -1; i--)
                {
                    // Das Datum des Labors
                    Date datendatum = laborDatenDatum[i];
                    if (datendatum != null)
                    {
                        // Die Labordaten vom Labor
                        TreeMap<String, String> labdatenvondatum = laborDaten.get(datendatum);
                        // Die Normwertdaten vom Labor
                        TreeMap<String, String> normdata = laborDatenNormwert.get(datendatum);
                        if (labdatenvondatum != null)
                        {
                            // Den Labor-Wert zum übergebenen Labortypen
                            String labwert = labdatenvondatum.get(dataType);
                            if (labwert != null)
                            {
                                if (labwert.length() > 0)
                                {
                                    // Der Normwert vom Labor
                                    String norm = normdata != null ? normdata.get(dataType) : null;
                                    if ((norm != null) && (norm.length() > 0))
                                        return norm;
                                }
                                // Die for-Schleife abbrechen
                                i = -1;
                            }
                        }
                    }
                }
                // den Default-Normwert aus den Parametern (in Abhaengigkeit des Geschlechts)
                try
                {
                    // Default reference value for the patient's sex, chosen by the same "w" rule
                    // as getAbweichung.
                    return labordatenTyp
                            .getNormwert(patient.getGeschlecht().toLowerCase().startsWith("w") ? Geschlecht.Weiblich
                                    : Geschlecht.Maennlich);
                }
                catch (RemoteException e)
                {
                    logger.log(Level.WARNING, "Fehler beim Auslesen des Geschlechts", e);
                    // The header is null when the sex cannot be read.
                    return null;
                }
                catch (MumpsExecuteException e)
                {
                    logger.log(Level.WARNING, "Fehler beim Auslesen des Geschlechts", e);
                    return null;
                }
            }
        default:
            return "";
        }
    }

    /**
     * Maps a column to its date, newest first, so column 0 is the latest date.
     */
    public Date getDateForColumn(int column)
    {
        Date datum = laborDaten.keySet().toArray(new Date[laborDaten.keySet().size()])[laborDaten.size() - column - 1];

        return datum;
    }

    /**
     * Every cell is editable; validation happens in setValueAt.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return true;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return String.class;
    }

    public void register(Labor labor)
    {
        this.labor = labor;
    }
}
