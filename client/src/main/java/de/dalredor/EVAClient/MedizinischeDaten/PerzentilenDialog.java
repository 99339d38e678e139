/*
 * Shows a patient's measurements plotted against reference percentile curves, with a combo box for
 * choosing which chart to show. The constructor loads the last chosen chart title from persisted
 * settings and fills the combo box with the chart kinds whose required fields are visible in the
 * department's field list. updateData stores the measurement map and rebuilds the south panel,
 * which adds a period-date combo for the three pregnancy charts. It then calls paintGraph, which
 * draws the Normwerte percentile curves (createDataset) and the patient series (getPatientenDaten)
 * as two datasets on one XYPlot. Selections in either combo box reach actionPerformed, which
 * resolves the chart kind, saves its title and repaints; the methods share data,
 * selectedPerzentilenArt, tdlpComboBox, chart and chartPanel.
 */
package de.dalredor.EVAClient.MedizinischeDaten;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.configuration.ByReference;
import de.dalredor.EVAClient.configuration.ConfigurableObject;
import de.dalredor.EVAClient.configuration.ConfigurableObjectException;
import de.dalredor.EVAClient.configuration.SingletonConfigurableObject;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.directory.InvalidAttributeValueException;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Registers itself as the ActionListener of both its own combo boxes, so actionPerformed must tell
 * them apart by event source.
 */
public class PerzentilenDialog extends JPanel implements ActionListener {
    /**
     * Null until updateData runs. Each key is an integer day value that MumpsHelper reads as a
     * date (passed to getAge as a string and to getCalendarFromHorolog). Each value maps field
     * names such as GEWI, GROE, KUMF, SSW, ATD, BPD and SSL to raw text.
     */
    private TreeMap<Integer, HashMap<String, String>>                        data;                               // Daten, die aus der DB geladen wurden
    /**
     * Used twice: to filter which chart kinds are offered, and in paintGraph to look up display
     * names and units for the axis labels.
     */
    private final transient List<DatumTyp>                                     datenTypen;                         // Liste aller Felder, die es für die aktuelle Fachabteilung in den Medizinischen Daten gibt
    private JFreeChart                                      chart;
    private ChartPanel                                      chartPanel;
    private final JComboBox<String>                                          perzentilenArt;                     // Auswahliste in der die Perzentilen Art (z.B. Gewicht Knaben 0 bis 18 Jahre) ausgewählt werden kann.
    /**
     * Null when nothing is selected or the combo text matches no known title; paintGraph then
     * shows an empty plot.
     */
    private Normwerte.PerzentilenArt                                          selectedPerzentilenArt;             // ausgewählter Graph
    private transient ConfigurableObject                                       settings;                           // Objekt, das Einstellungen speichert
    /**
     * Registered with settings, so readConfig fills value and writeConfig persists it. Entries are
     * matched against combo items by their display title, not by enum name.
     */
    private transient ByReference<String>                                        lastSelectedGraph = new ByReference<>("");            // Der zuletzt ausgewählte Graph wird gespeichert und bei nächster Instanzierung der Objekte geladen
    private final transient Logger                                                logger;                             // Logger in den das Programm Debug-Informationen schreibt
    private final transient EVAPatient                                               patient;                            // Der Patient, dessen Daten angezeig werden
    private final JLabel                                           perzentilenArtLabel;
    private final JLabel                                           tagDerLetztenPeriodeLabel;
    private final JPanel                                           southPanel;                         // Das SouthPanel dient zum Anzeigen zusätzlicher Informationen (z.B. Tag der letzten Periode)
    /**
     * Null unless one of the three pregnancy charts is selected with data loaded; it is replaced
     * by a new instance on every fillSouthPanel call.
     */
    private JComboBox<String>                                        tdlpComboBox;                       // Auswahlliste in der der Tag der letzten Periode ausgewählt werden kann
    /**
     * The same dd.MM.yy pattern formats the period combo entries and parses the selected entry
     * back in getPatientenDaten. Changing it in one place changes both, and dates lose their
     * century and time of day.
     */
    private final SimpleDateFormat                                           simpleDateFormater;                 // formatiert das Datum eines Ultraschall-Termins
    private transient PrintChartDialog                                        printChartDialog;                   // Dieses Objekt wird beim Drucken verwendet
    private final transient EVAClientInterface                                       evaClient;                          // Referenz auf die Hauptanwendung
    private EVAClientGUIPlugin plugin;
    /**
     * One shared instance is added as subtitle to every chart built by paintGraph.
     */
    private TextTitle                                      subTitle = new TextTitle("Diese Grafik dient nicht zur Befundung/Diagnostik.");

    /**
     * Erstellt einen neuen PerzentilenDialog.
     * 
     * @param evaClient
     *            Das Hauptapplikationsfenster aus welchem dieser Dialog gestartet wird.
     * @param datenTypen
     *            Eine Auflistung aller Felder, die in den Medizinischen Daten für diese FachAbteilung zur Verfügung stehen.
     * @param patient
     *            Der Patient, dessen Daten angezeigt werden sollen.
     * @throws RemoteException
     * @throws PatientNotExistentException
     * @throws MumpsExecuteException
     */
    public PerzentilenDialog(EVAClientGUIPlugin plugin, EVAClientInterface evaClient, Logger logger, List<DatumTyp> datenTypen, EVAPatient patient) 
    throws NumberFormatException, RemoteException, PatientNotExistentException, MumpsExecuteException {
        this.plugin = plugin;
        this.evaClient = evaClient;
        this.logger = logger;

        // A configuration failure is only logged; lastSelectedGraph then keeps its empty default,
        // so selectLastGraph falls back to the first item.
        try {
            settings = new SingletonConfigurableObject("PerzentilenDialog");
            // Binds the key LastSelectedGraph to the lastSelectedGraph holder with an empty
            // default before readConfig, so the stored value lands in that holder.
            settings.addSetting("LastSelectedGraph", "Letzter ausgewählter Graph", lastSelectedGraph, "");
            settings.readConfig();
        } 
        catch (ConfigurableObjectException e) {
            this.logger.log(Level.SEVERE, "Fehler beim Instanzieren des PerzentilenDialogs", e);
        }

        this.datenTypen = datenTypen;
        this.patient = patient;

        setLayout(new BorderLayout());
        southPanel = new JPanel();
        southPanel.setLayout(new FlowLayout());

        perzentilenArt = new JComboBox<String>();
        perzentilenArt.setRenderer(new CommonComboBoxRenderer());
        // Attached here and later detached and re-attached by updateAvailableGraphs, so that
        // programmatic list changes do not fire actionPerformed.
        perzentilenArt.addActionListener(this);
        
        perzentilenArtLabel = new JLabel("Perzentile:");
        perzentilenArtLabel.setDisplayedMnemonic('z');
        // Lets the mnemonic z move keyboard focus into the chart-kind combo box.
        perzentilenArtLabel.setLabelFor(perzentilenArt);
        
        tagDerLetztenPeriodeLabel = new JLabel("Tag der letzten Periode:");
        // No label target yet, because fillSouthPanel creates a new period combo box each time and
        // points this label at it there.
        tagDerLetztenPeriodeLabel.setDisplayedMnemonic('t');

        // Runs while data is still null. If the remembered title is found with repaint false,
        // nothing is painted yet. If it falls back to the first item, the attached listener can
        // run actionPerformed and an initial paintGraph without patient points.
        updateAvailableGraphs(false);

        // Stays empty until fillSouthPanel first runs, through actionPerformed or updateData.
        add(southPanel, BorderLayout.SOUTH);

        // Assigned after updateAvailableGraphs, but it is only read once data is set, which the
        // constructor never does.
        simpleDateFormater = new SimpleDateFormat("dd.MM.yy");
    }

    /**
     * Befüllt das Süd-Panel mit den angebotenen Auswahllisten, z.B. erscheint "Tag der letzten Periode" bei einem Gynäkologischen Graphen, bei anderen aber nicht.
     */
    public void fillSouthPanel() {
        // Rebuilt from scratch on every call, so the period selector appears or disappears as the
        // selected chart kind changes.
        southPanel.removeAll();
        southPanel.add(perzentilenArtLabel);
        southPanel.add(perzentilenArt);

        // Cleared first so that getPatientenDaten sees no period date, and adds no pregnancy
        // points, for any other chart kind.
        tdlpComboBox = null;

        // Only these three combo titles get a period selector, and only once data has been loaded;
        // the comparison is on the displayed title text.
        if (("Abdominaler Transversaldurchmesser".equals(perzentilenArt.getSelectedItem()) || "Biparietaler Kopfdurchmesser".equals(perzentilenArt.getSelectedItem()) || "Scheitel-Steiß-Länge".equals(perzentilenArt.getSelectedItem())) && data != null) {
            // Tag der letzten Periode wird im Süd-Panel angezeigt, indem ein Auswahldialog erscheint
            TreeSet<Date> treeSet = new TreeSet<Date>();
            // Collects the distinct dates from all entries that have an SSW field, converting each
            // value with MumpsHelper.getCalendarFromHorolog.
            for(Map.Entry<Integer, HashMap<String, String>> e : data.entrySet()) {
                if(e.getValue().containsKey("SSW")) {
                    try {
                        Date date = MumpsHelper.getCalendarFromHorolog(e.getValue().get("SSW")).getTime();
                        // Equal dates collapse into one entry, so several measurements of one
                        // pregnancy give a single period choice.
                        if (!treeSet.contains(date)) {
                            treeSet.add(date);                        
                        }
                    }
                    catch(NumberFormatException nfe) {
                        // An unreadable SSW value only drops that entry from the choices; the rest
                        // of the list is still built.
                        logger.log(Level.WARNING, "Datenfehler beim Datum der Schwangerschaftwoche", nfe);
                    }
                }
            }

            // Daten absteigend sortiert übernehmen

            LinkedList<String> dates = new LinkedList<String>();
            // Newest date first; a JComboBox built from an array selects its first element, so the
            // most recent period is preselected.
            for(Date date : treeSet.descendingSet()) {
                dates.add(simpleDateFormater.format(date));
            }

            // The new combo uses this panel as listener, so changing the period date goes through
            // actionPerformed and repaints the chart.
            tdlpComboBox = new JComboBox<String>(dates.toArray(new String[0]));
            tdlpComboBox.setRenderer(new CommonComboBoxRenderer());
            tdlpComboBox.addActionListener(this);
            // Retargets the mnemonic t to the freshly created combo box.
            tagDerLetztenPeriodeLabel.setLabelFor(tdlpComboBox);

            southPanel.add(tagDerLetztenPeriodeLabel);
            southPanel.add(tdlpComboBox);
        }

        // validate is needed after adding or removing components so that the layout reflects the
        // new south panel contents.
        validate();
        repaint();
    }

    /**
     * Aktualisiert die Auswahlliste der verfügbaren Graphen und wählt den zuletzt ausgewählten Graphen wieder aus.
     */
    public void updateAvailableGraphs(boolean repaint){
        // addActionListener accepts duplicates and each remove drops only one registration. The
        // loop therefore removes until getActionListeners no longer contains this panel, leaving
        // none behind.
        do {
            perzentilenArt.removeActionListener(this);

            boolean actionListenerActive = false;
            for(ActionListener al : perzentilenArt.getActionListeners()) {
                if (al.equals(this)) {
                    actionListenerActive = true;
                    break;
                }                        
            }
            if (!actionListenerActive) {
                break;
            }

        }
        while(true);

        perzentilenArt.removeActionListener(this);
        // Items are removed and added with no listener attached, so rebuilding the list never
        // triggers actionPerformed or a repaint.
        perzentilenArt.removeAllItems();

        // Es werden nur die Graphen hinzugefügt, deren benötigte Datentypen sichtbar sind.
        for(Normwerte.PerzentilenArt art : Normwerte.PerzentilenArt.values()) {
            boolean alleDatenTypenVerfuegbar = true;

            // A kind whose required-field list is empty keeps alleDatenTypenVerfuegbar true and is
            // always offered.
            for(String datumTypFeldName : Normwerte.getPercentilenDatenTypen(art)) {
                boolean dieserDatumTypVerfuegbar = false;

                for(DatumTyp dt : datenTypen) {
                    if(dt.isVisible()) {
                        if(dt.getFeldName().equals(datumTypFeldName)) {
                            dieserDatumTypVerfuegbar = true;
                            break;
                        }
                    }
                }

                if (!dieserDatumTypVerfuegbar) {
                    alleDatenTypenVerfuegbar = false;
                    break;
                }
            }

            if (alleDatenTypenVerfuegbar) {
                perzentilenArt.addItem(Normwerte.getPercentilenTitel(art));
            }
        }

        // Exactly one listener registration is restored once the list is complete.
        perzentilenArt.addActionListener(this);

        selectLastGraph(repaint);
    }

    // wählt den zuletzt ausgewählten Graphen wieder aus
    public void selectLastGraph(boolean repaint) {
        // Items are matched by their title text against the stored value; the first match wins and
        // ends the method.
        for (int i = 0; i < perzentilenArt.getItemCount(); i++) {
            Object item = perzentilenArt.getItemAt(i);
            if (item.toString().equals(lastSelectedGraph.value)) {
                // With repaint false the listener is detached during the selection, so no
                // actionPerformed or paint happens, and the kind is looked up by title directly.
                // With repaint true, the selection event lets actionPerformed set the kind, save
                // it and repaint.
                if(!repaint) {
                    perzentilenArt.removeActionListener(this);
                }
                perzentilenArt.setSelectedIndex(i);
                if(!repaint) {
                    perzentilenArt.addActionListener(this);
                    for(Normwerte.PerzentilenArt art : Normwerte.PerzentilenArt.values()) {
                        if(item.toString().equals(Normwerte.getPercentilenTitel(art))) {
                            selectedPerzentilenArt = art;
                            break;
                        }
                    }
                }
                return;
            }
        }

        // Fallback when the stored title is not in the list. The listener is attached here, so
        // selecting index 0 goes through actionPerformed, which sets the kind and paints
        // regardless of the repaint flag.
        if (perzentilenArt.getItemCount() > 0) {
            perzentilenArt.setSelectedIndex(0);
        }
        else {
            // With an empty list no kind can be selected; if repaint is requested, paintGraph
            // replaces the chart with an empty plot.
            selectedPerzentilenArt = null;
            if (repaint) {
                try {
                    paintGraph();
                } catch (NumberFormatException | RemoteException | MumpsExecuteException | PatientNotExistentException e1) {
                    logger.log(Level.SEVERE, "Fehler beim Erstellen des Perzentilen-Graphen", e1);
                }
            }
        }
    }

    /**
     * Erstellt eine Collection mit allen PerzentilenKurven und gibt diese zurück
     * 
     * @param p
     *            Da im Perzentil-Objekt nun auch die ausgewählte Grafik enthalten ist, wird nur mit diesem Perzentil-Objekt gearbeitet.
     * @return Einen XYSeriesCollection Graphen mit allen Perzentilen, die angezeigt werden sollen.
     */
    private XYSeriesCollection createDataset(Perzentil p) {
        // Builds one XYSeries per percentile of p, keyed by the percentile number as text, e.g.
        // "50".
        XYSeriesCollection datensatz = new XYSeriesCollection();

        List<Integer> prozentpunkte = p.getProzentpunkte();
        // Sorted in place so that the series are added in ascending percentile order.
        Collections.sort(prozentpunkte);

        // Bilde für jeden Prozentpunkt eine eigene "XYSeries" mit den Daten
        for(Integer prozentpunkt : prozentpunkte) {
            try {
                // hole Daten der Perzentile
                HashMap<Double, Double> hashMap = p.getValues(prozentpunkt);
                // The key text is parsed back to a number in paintGraph to pick the curve color
                // and is used as the label at the curve's end.
                XYSeries series = new XYSeries(Integer.toString(prozentpunkt));

                for(Map.Entry<Double, Double> e : hashMap.entrySet()) {
                    series.add(new XYDataItem(e.getKey(), e.getValue()));
                }

                datensatz.addSeries(series);
            } catch (InvalidAttributeValueException e) {
                // A percentile whose values cannot be read is logged and left out; the other
                // curves are still added.
                logger.log(Level.WARNING, "Fehler beim Auslesen der Normwerte" + e);
            }
        }

        return datensatz;
    }

    /**
     * Holt aus dem durch PerzentilenDialog.updateData() gespeicherten TreeMap und dem übergebenen Perzentil-Objekt, für welchen Perzentil-Graphen die Daten-Serie des Patienten hinzugefügt wird, die entsprechenden Daten und erstellt eine XYSeries Liste mit diesen.
     * 
     * @param p
     *            Da im Perzentil-Objekt nun auch die ausgewählte Grafik enthalten ist, wird nur mit diesem Perzentil-Objekt gearbeitet.
     * @return Gibt eine XYSeries Liste von Daten des Patienten zurück.
     * @throws RemoteException
     * @throws PatientNotExistentException
     * @throws MumpsExecuteException
     */
    private XYSeries getPatientenDaten(Perzentil p) throws RemoteException, MumpsExecuteException, PatientNotExistentException {
        // Daten holen

        Date geburtsDatum = patient.getGeburtsdatum();
        // Stays null for non-pregnancy charts, since tdlpComboBox is null then; a null date makes
        // the pregnancy branch add no points.
        Date tdlp = null;

        // Tag der letzten Periode einlesen
        if(tdlpComboBox != null) {
            if(tdlpComboBox.getSelectedItem() == null) {
                // With an empty period list the epoch is used as the date, so only an SSW date
                // within one day of it could match.
                tdlp = new Date(0);
            }
            else {
                try {
                    tdlp = simpleDateFormater.parse((String)tdlpComboBox.getSelectedItem());
                } catch (ParseException e) {
                    // On a parse failure tdlp stays null and no pregnancy points are added.
                    logger.log(Level.WARNING, "Fehler beim Auslesen des TDLP", e);
                }
            }
        }

        // erzeuge ein neues PunkteSet:
        XYSeries serie;

        // The series key Patient also becomes the annotation text that paintGraph places at the
        // last patient point.
        serie = new XYSeries("Patient");

        if(data != null) {

            // ******** DATA LOOP ********
            for(Map.Entry<Integer, HashMap<String, String>> e : data.entrySet()) {
                try {
                    // Gewicht anhand des Alters (0-18 Jahre, 0-48 Monate)
                    if(p.getArt().equals(Normwerte.PerzentilenArt.GewichtZuAlter0bis18Jahre) || p.getArt().equals(Normwerte.PerzentilenArt.GewichtZuAlter0bis48Monate)) {
                        String value = e.getValue().get("GEWI");
                        if(value != null && !value.isEmpty()) {
                            // Age in months is the first element times 12 plus the second divided
                            // by 30. For example, an age array of [2, 45] gives 24 + 1.5 = 25.5
                            // months.
                            int[] jahreUndTage = MumpsHelper.getAge(geburtsDatum, Integer.toString(e.getKey()));
                            double alterInMonate = jahreUndTage[0] * 12 + jahreUndTage[1] / 30.0;
                            // parseDouble throws NumberFormatException on non-numeric text; the
                            // catch at the end of the loop logs it and moves on to the next entry.
                            serie.add(alterInMonate, Double.parseDouble(value));
                        }
                    } else

                        // Kopfumfang anhand des Alters (1-18 Jahre, 0-48 Monate)
                        if(p.getArt().equals(Normwerte.PerzentilenArt.KopfumfangZuAlter0bis48Monate) || p.getArt().equals(Normwerte.PerzentilenArt.KopfumfangZuAlter1bis18Jahre)) {
                            String value = e.getValue().get("KUMF");
                            if(value != null && !value.isEmpty()) {
                                int[] jahreUndTage = MumpsHelper.getAge(geburtsDatum, Integer.toString(e.getKey()));
                                double alterInMonate = jahreUndTage[0] * 12 + jahreUndTage[1] / 30.0;
                                serie.add(alterInMonate, Double.valueOf(value));
                            }
                        } else

                            // Größe anhand des Alters (0 bis 48 Monate, 0 bis 18 Jahre)
                            if(p.getArt().equals(Normwerte.PerzentilenArt.GroesseZuAlter0bis48Monate) || p.getArt().equals(Normwerte.PerzentilenArt.GroesseZuAlter0bis18Jahre)) {
                                String value = e.getValue().get("GROE");
                                if(value != null && !value.isEmpty()) {
                                    int[] jahreUndTage = MumpsHelper.getAge(geburtsDatum, Integer.toString(e.getKey()));
                                    double alterInMonate = jahreUndTage[0] * 12 + jahreUndTage[1] / 30.0;
                                    serie.add(alterInMonate, Double.parseDouble(value));
                                }
                            } else

                                // Wachstum anhand des Alters (1-18 Jahre)
                                if(p.getArt().equals(Normwerte.PerzentilenArt.WachstumZuAlter1bis18Jahre)) {
                                    // The WACH value is derived by
                                    // MedizinischeDatenTableModel.getWACH from the whole data map
                                    // and this entry; null means no point for this entry.
                                    Double value = MedizinischeDatenTableModel.getWACH(data, e);
                                    if(value != null) {
                                        int[] jahreUndTage = MumpsHelper.getAge(geburtsDatum, Integer.toString(e.getKey()));
                                        double alterInMonate = jahreUndTage[0] * 12 + jahreUndTage[1] / 30.0;
                                        serie.add(alterInMonate, value);
                                    }
                                } else

                                    // Gewicht anhand der Größe (45 bis 110 cm)
                                    if(p.getArt().equals(Normwerte.PerzentilenArt.GewichtZuGroesse45bis110cm)) {
                                        // Height (GROE) goes on x and weight (GEWI) on y; both
                                        // fields must be non-empty or the entry is skipped.
                                        String valueGewicht = e.getValue().get("GEWI"), valueGroesse = e.getValue().get("GROE");
                                        if(valueGewicht != null && !valueGewicht.isEmpty() && valueGroesse != null && !valueGroesse.isEmpty()) {
                                            serie.add(Double.parseDouble(valueGroesse), Double.parseDouble(valueGewicht));
                                        }
                                    } else

                                        // Gewicht anhand der Größe (80 bis 180 cm)
                                        if(p.getArt().equals(Normwerte.PerzentilenArt.GewichtZuHoehe80bis180cm)) {
                                            String valueGewicht = e.getValue().get("GEWI"), valueHoehe = e.getValue().get("GROE");
                                            if(valueGewicht != null && !valueGewicht.isEmpty() && valueHoehe != null && !valueHoehe.isEmpty()) {
                                                serie.add(Double.parseDouble(valueHoehe), Double.parseDouble(valueGewicht));
                                            }
                                        } else

                                            // BMI anhand des Alters
                                            if(p.getArt().equals(Normwerte.PerzentilenArt.BMI)) {
                                                String valueGewicht = e.getValue().get("GEWI"), valueHoehe = e.getValue().get("GROE");

                                                // BMI is weight divided by the square of height
                                                // converted from centimetres to metres. For example,
                                                // 70 and 175 give 70 / (1.75 × 1.75) ≈ 22.86. The
                                                // start value -10 and the positive check keep
                                                // entries without a usable result out of the series.
                                                double bmi = -10;
                                                if(valueGewicht != null && valueHoehe != null && !valueHoehe.isEmpty() && !valueGewicht.isEmpty()) {
                                                    bmi = Double.parseDouble(valueGewicht) / (Double.parseDouble(valueHoehe) / 100 * (Double.parseDouble(valueHoehe) / 100));
                                                    if(bmi > 0) {
                                                        int[] jahreUndTage = MumpsHelper.getAge(geburtsDatum, Integer.toString(e.getKey()));
                                                        double alterInMonate = jahreUndTage[0] * 12 + jahreUndTage[1] / 30.0;
                                                        serie.add(alterInMonate, bmi);
                                                    }
                                                }
                                            } else

                                                // Patient anhand der Schwangerschaftswoche (ATD, BPD, SSL)
                                                if(p.getArt().equals(Normwerte.PerzentilenArt.ATD) || p.getArt().equals(Normwerte.PerzentilenArt.BPD) || p.getArt().equals(Normwerte.PerzentilenArt.SSL)) {
                                                    // Only entries with an SSW date are considered; an
                                                    // unreadable SSW leaves ssw null and skips the entry
                                                    // silently.
                                                    String sswString = e.getValue().get("SSW");
                                                    Date ssw = null;
                                                    if(sswString != null) {
                                                        try {
                                                            ssw = MumpsHelper.getCalendarFromHorolog(sswString).getTime();
                                                        } catch (NumberFormatException e1) {
                                                            // do nothing
                                                        }

                                                        // Differenz zwischen den beiden Daten in Wochen berechnen 
                                                        if(tdlp != null && ssw != null && Math.abs(tdlp.getTime() - ssw.getTime()) < 86400000) {
                                                            String gynValue = "";

                                                            if(p.getArt().equals(Normwerte.PerzentilenArt.ATD)) {
                                                                gynValue = e.getValue().get("ATD");
                                                            } else if(p.getArt().equals(Normwerte.PerzentilenArt.BPD)) {
                                                                gynValue = e.getValue().get("BPD");
                                                            } else if(p.getArt().equals(Normwerte.PerzentilenArt.SSL)) {
                                                                gynValue = e.getValue().get("SSL");                                                        
                                                            }

                                                            // x is the time from the period date to the entry's
                                                            // own key date in weeks (604,800,000 ms each). For
                                                            // example, 91 days gives exactly 13.0 weeks.
                                                            Calendar today = MumpsHelper.getCalendarFromHorolog(e.getKey());
                                                            long diff = today.getTimeInMillis() - tdlp.getTime();
                                                            double week = (1.0 * diff) / 604800000.0;
                                                            // A missing field leaves gynValue null, and blank
                                                            // text is also skipped, so only entries with a
                                                            // measurement value add a point.
                                                            if(gynValue != null && !gynValue.trim().isEmpty()) {
                                                                serie.add(week, Double.parseDouble(gynValue));
                                                            }
                                                        }
                                                    }
                                                }
                } catch (NumberFormatException | de.dalredor.EVAJavaCouplingInterface.exceptions.ParseException e1) {
                    // A bad number or date in one entry is logged, and the loop continues with the
                    // next entry.
                    logger.log(Level.SEVERE, "Fehler beim Einlesen der Patientendaten", e1);
                }
            }
        }

        return serie;
    }

    /**
     * Diese Methode wird bei einer Datenänderung aufgerufen um den Graphen zu refreshen.
     * 
     * @throws RemoteException
     * @throws PatientNotExistentException
     * @throws MumpsExecuteException
     */
    public void updateData(TreeMap<Integer, HashMap<String, String>> data)  throws NumberFormatException, RemoteException, MumpsExecuteException, PatientNotExistentException {
        // The map is kept by reference. fillSouthPanel must run before paintGraph because
        // getPatientenDaten reads the period date from the combo box that fillSouthPanel rebuilds.
        this.data = data;
        fillSouthPanel();
        paintGraph();
    }

    /**
     * Erstellt den Perzentilen-Graphen.
     * 
     * @throws RemoteException
     * @throws PatientNotExistentException
     * @throws MumpsExecuteException
     */
    private void paintGraph()  throws NumberFormatException, RemoteException, MumpsExecuteException, PatientNotExistentException {
        // An empty plot is the result when no kind is selected; it still replaces the previous
        // chart in the panel below.
        chart = new JFreeChart(new XYPlot());

        if(selectedPerzentilenArt != null) {
            String geschlechtString = patient.getGeschlecht();
            // Any sex value other than M or W, compared case-insensitively, keeps the male
            // reference values.
            Normwerte.Geschlecht geschlecht = Normwerte.Geschlecht.maennlich;
            if(geschlechtString.equalsIgnoreCase("M")) {             // Einsatz des Geschlechts
                geschlecht = Normwerte.Geschlecht.maennlich;
            } else if(geschlechtString.equalsIgnoreCase("W")) {
                geschlecht = Normwerte.Geschlecht.weiblich;
            }
            Perzentil perzentil = Normwerte.getPerzentil(selectedPerzentilenArt, geschlecht);

            // XY-Werte laden
            // dem Graph werden Daten, sprich Zahlenwerte und Beschriftungen, übergeben, damit er gefüllt werden kann. 
            XYSeriesCollection percentilDataset = createDataset(perzentil);
            XYSeriesCollection patientDataset = new XYSeriesCollection();
            // The patient dataset always holds exactly one series, so getSeriesCount() - 1 below
            // always means index 0.
            patientDataset.addSeries(getPatientenDaten(perzentil));

            // XY-Kurven einstellen
            // erzeugt einen Linien-Graphen mit den Perzentilen-Kurven. 
            String legendeXAchse = "X";
            // Both labels start as placeholder letters. The Y label comes from the DatumTyp that
            // the first switch finds, and the second switch sets the X label.
            String legendeYAchse = "Y";
            DatumTyp dt;
            switch(perzentil.getArt()) {
            case GewichtZuAlter0bis18Jahre:
            case GewichtZuAlter0bis48Monate:
                dt = DatumTyp.getDatumTypFromList(datenTypen, "GEWI");
                break;
            case GewichtZuGroesse45bis110cm:
                dt = DatumTyp.getDatumTypFromList(datenTypen, "GROE");
                // For the two weight-by-height kinds, dt first supplies the height label for the X
                // axis and is then reassigned to GEWI for the Y label.
                legendeXAchse = dt.getAngezeigterName() + " (" + dt.getEinheit() + ")"; // Y-Achse ist Gewicht, also muss die X-Achse die Größe darstellen.
                dt = DatumTyp.getDatumTypFromList(datenTypen, "GEWI");
                break;
            case GewichtZuHoehe80bis180cm:
                dt = DatumTyp.getDatumTypFromList(datenTypen, "GROE");
                legendeXAchse = dt.getAngezeigterName() + " (" + dt.getEinheit() + ")"; // Y-Achse ist Gewicht, also muss die X-Achse die Größe darstellen.
                dt = DatumTyp.getDatumTypFromList(datenTypen, "GEWI");
                break;
            case BMI:
                dt = DatumTyp.getDatumTypFromList(datenTypen, "BMI");
                break;
            case GroesseZuAlter0bis18Jahre:
            case GroesseZuAlter0bis48Monate:
                dt = DatumTyp.getDatumTypFromList(datenTypen, "GROE");
                break;
            case WachstumZuAlter1bis18Jahre:
                dt = DatumTyp.getDatumTypFromList(datenTypen, "WACH");
                break;
            case KopfumfangZuAlter0bis48Monate:
            case KopfumfangZuAlter1bis18Jahre:
                dt = DatumTyp.getDatumTypFromList(datenTypen, "KUMF");
                break;
            case ATD:
                dt = DatumTyp.getDatumTypFromList(datenTypen, "ATD");
                break;
            case BPD:
                dt = DatumTyp.getDatumTypFromList(datenTypen, "BPD");
                break;
            case SSL:
                dt = DatumTyp.getDatumTypFromList(datenTypen, "SSL");
                break;
            default:
                dt = null;
            }

            // The Y label reads name followed by the unit in parentheses, e.g. "Gewicht (kg)" for
            // name Gewicht and unit kg; without a unit only the name is shown, and without a field
            // the placeholder "X" is used.
            if(dt == null) {
                legendeYAchse = "X";
            } else if(dt != null && dt.getEinheit() != null && !dt.getEinheit().isEmpty()) {
                legendeYAchse = dt.getAngezeigterName() + " (" + dt.getEinheit() + ")";
            } else {
                legendeYAchse = dt.getAngezeigterName();
            }

            switch(perzentil.getArt()) {
            case GewichtZuAlter0bis18Jahre:
            case GewichtZuAlter0bis48Monate:
            case GroesseZuAlter0bis18Jahre:
            case GroesseZuAlter0bis48Monate:
            case WachstumZuAlter1bis18Jahre:
            case KopfumfangZuAlter0bis48Monate:
            case KopfumfangZuAlter1bis18Jahre:
            case BMI:
                // Every age-based kind uses months on X, matching the month values computed in
                // getPatientenDaten and the month tick units set further down.
                legendeXAchse = "Alter (Monate)";
                break;
            case GewichtZuGroesse45bis110cm:
            case GewichtZuHoehe80bis180cm:
                // Größe gesetzt
                break;
            case ATD:
            case BPD:
            case SSL:
                // Pregnancy charts use weeks on X, matching the week values computed from the
                // period date.
                legendeXAchse = "Schwangerschaftswoche";
                break;
            }

            // The percentile curves become dataset 0. The chart is created without a legend and
            // with tooltips, and its orientation is switched to vertical a few lines below.
            chart = ChartFactory.createXYLineChart(Normwerte.getPercentilenTitel(perzentil.getArt()), legendeXAchse, legendeYAchse, percentilDataset, PlotOrientation.HORIZONTAL, false, true, false);
            
            // Title 
            // The title provides a means for a descriptive heading to be added to the Java chart. 
            // Titles can be plain text, such as this one (which should summarize the chart content)
            Font font = chart.getTitle().getFont();
            // Only the size of the existing title font is changed to 14 points; its family and
            // style are kept.
            chart.getTitle().setFont(font.deriveFont(14f));           
            chart.addSubtitle(subTitle);
            
            chart.setBackgroundPaint(Color.WHITE); 

            XYPlot plot = chart.getXYPlot();
            // With the vertical orientation set below, this places the value axis on the
            // right-hand side.
            plot.setRangeAxisLocation(AxisLocation.TOP_OR_RIGHT);          

            plot.setBackgroundPaint(Color.LIGHT_GRAY);
            plot.setDomainGridlinePaint(Color.WHITE);
            plot.setRangeGridlinePaint(Color.WHITE);
            plot.setOrientation(PlotOrientation.VERTICAL);

            XYLineAndShapeRenderer percentileRenderer = new XYLineAndShapeRenderer();
            percentileRenderer.setDefaultLinesVisible(true);
            percentileRenderer.setSeriesItemLabelsVisible(1, true);
            
            // Colors follow the parsed key with strict bounds: 50 is green; 25, 75 and 80 are
            // yellow; 10, 90 and 3 are red. A key that cannot be parsed counts as 0 and is
            // therefore red.
            for (int i = 0; i < percentilDataset.getSeriesCount();  i++) {
              String key = (String)percentilDataset.getSeriesKey(i);
              double value;
              try {
                  // Parsing uses the default-locale NumberFormat, the same one that formats the
                  // axis labels below.
                  value = NumberFormat.getNumberInstance().parse(key).doubleValue();
              }
              catch(ParseException e) {
                  logger.log(Level.SEVERE, "Parse-Fehler", e);
                  value = 0;
              }

              // Perzentil > 25  und Perzentil < 75 gruen
              if(value < 75 && value > 25) {
                  percentileRenderer.setSeriesPaint(i, Color.GREEN);
              }          
              // Perzentil > 10  und Perzentil < 90 gelb
              else if(value < 90 && value > 10) {
                  percentileRenderer.setSeriesPaint(i, Color.YELLOW);
              }
              // sonst rot                
              else {
                  percentileRenderer.setSeriesPaint(i, Color.RED);
              }
              percentileRenderer.setSeriesShape(i, new Ellipse2D.Double(-2, -2, 4, 4));
              // Percentile curves are drawn as lines only; the shape set above is not shown while
              // shapes are hidden.
              percentileRenderer.setSeriesShapesVisible(i, false);
              
              // The text, e.g. "50%", is placed at the series' last item, which is its largest x
              // because the series is sorted by x.
              XYTextAnnotation ann = new XYTextAnnotation((String)percentilDataset.getSeriesKey(i) + "%",  percentilDataset.getXValue(i,  percentilDataset.getItemCount(i) - 1), percentilDataset.getYValue(i,  percentilDataset.getItemCount(i) - 1));
              plot.addAnnotation(ann);
          }

            plot.setRenderer(percentileRenderer);

            // customize the renderer's line color(s)
            plot.setDataset(1, patientDataset);
            XYLineAndShapeRenderer patientDataRenderer = new XYLineAndShapeRenderer();
            patientDataRenderer.setDefaultLinesVisible(false);
            patientDataRenderer.setSeriesPaint(patientDataset.getSeriesCount()-1, Color.BLUE);
            patientDataRenderer.setSeriesShape(patientDataset.getSeriesCount()-1, new Rectangle(-2, -2, 4, 4));
            // Date last measure value point on the Plot and set a text "patient"
            if (!patientDataset.getSeries(patientDataset.getSeriesCount()-1).isEmpty()){
              XYTextAnnotation ann = new XYTextAnnotation((String)patientDataset.getSeriesKey(patientDataset.getSeriesCount()-1) 
                                                          ,  patientDataset.getXValue(patientDataset.getSeriesCount()-1,  patientDataset.getItemCount(patientDataset.getSeriesCount()-1)-1)
                                                          ,  patientDataset.getYValue(patientDataset.getSeriesCount()-1,  patientDataset.getItemCount(patientDataset.getSeriesCount()-1)-1)-1
                                                         );
              plot.addAnnotation(ann);
            }
            plot.setRenderer(1, patientDataRenderer);
            
            NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
            // Wertebereiche der Achsen setzen:
            // Min und Max der Perzentilen

            double domainMin = Double.MAX_VALUE;
            double domainMax = Double.MIN_VALUE;
            double rangeMin = Double.MAX_VALUE;
            double rangeMax = Double.MIN_VALUE;

            // Minimum und Maximum aus den Perzentilen-Kurven bestimmen
            for(Object seriesObject: percentilDataset.getSeries()) {
              XYSeries serie = (XYSeries)seriesObject;

              for(Object itemObject: serie.getItems()) {
                XYDataItem item = (XYDataItem)itemObject;
                if(item.getXValue() > domainMax) {
                  domainMax = item.getXValue();
                }

                if(item.getXValue() < domainMin) {
                  domainMin = item.getXValue();
                }

                if(item.getYValue() > rangeMax) {
                  rangeMax = item.getYValue();
                }                            

                if(item.getYValue() < rangeMin) {
                  rangeMin = item.getYValue();
                }
              }
            }

       
            // add margin to the displayed chart values
            // x axe margin
            double border = 0.05;
            // Each bound is widened by 5 % of its own absolute value. For example, a domain of 0
            // to 216 becomes 0 to 226.8, so a bound at 0 gets no margin, and a range of 2 to 90
            // becomes 1.9 to 94.5.
            plot.getDomainAxis().setRange(Math.min(domainMin, domainMax) -  Math.abs(Math.min(domainMin,domainMax) * border), Math.max(domainMin, domainMax) +  Math.abs(Math.max(domainMin,domainMax) * border));
            // y axe margin
            plot.getRangeAxis().setRange(Math.min(rangeMin, rangeMax) -  Math.abs(Math.min(rangeMin,rangeMax) * border), Math.max(rangeMin, rangeMax) +  Math.abs(Math.max(rangeMin,rangeMax) * border));
            
            // The value axis only uses whole-number tick steps.
            rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

            switch(perzentil.getArt()) {
            case GewichtZuAlter0bis18Jahre:
            case GewichtZuAlter0bis48Monate:
            case GroesseZuAlter0bis18Jahre:
            case GroesseZuAlter0bis48Monate:
            case WachstumZuAlter1bis18Jahre:
            case KopfumfangZuAlter0bis48Monate:
            case KopfumfangZuAlter1bis18Jahre:
            case BMI:
                ((NumberAxis)plot.getDomainAxis()).setStandardTickUnits(new TickUnitSource() { // Tick-Einheiten in Jahren, Monaten oder Zehntelmonaten

                    public TickUnit getLargerTickUnit(TickUnit unit) {
                        double size = unit.getSize();
                        return getCeilingTickUnit(size);
                    }

                    public TickUnit getCeilingTickUnit(double size) {
                        double newSize;

                        if(size >= 12) {
                            newSize = size + 12;
                            newSize -= newSize % 12;
                            return new NumberTickUnit(newSize);
                        } else if(size >= 1) {
                            newSize = size + 1;
                            newSize -= newSize % 1;
                            return new NumberTickUnit(newSize);
                        } else {
                            newSize = size + 0.1;
                            newSize -= newSize % 0.1;
                            return new NumberTickUnit(newSize);
                        }
                    }

                    public TickUnit getCeilingTickUnit(TickUnit unit) {
                        // The ceiling lookup delegates to the larger-unit rule, so this source
                        // never returns a unit equal to the requested size.
                        return getLargerTickUnit(unit);
                    }
                });

                ((NumberAxis)plot.getDomainAxis()).setNumberFormatOverride(new DecimalFormat() {
                    @Override
                    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
                        // Up to 12 months the label is the month count with " M", e.g. 12 → "12
                        // M"; above that it splits into years and remaining months, e.g. 30 → "2
                        // J, 6 M".
                        if(number <= 12) {
                            toAppendTo.append(NumberFormat.getNumberInstance().format(number) + " M");
                        } else {
                            int jahre = (int)(number / 12.0);
                            double monate = number - jahre * 12;
                            toAppendTo.append(jahre + " J, " + NumberFormat.getNumberInstance().format(monate) + " M");
                        }
                        return toAppendTo;
                    }
                });
                break;
            case GewichtZuGroesse45bis110cm:
            case GewichtZuHoehe80bis180cm:
                break;
            case ATD:
            case BPD:
            case SSL:
                // nothing to change
                break;
            }
        }

        // chartPanel aktualisieren
        if(chartPanel == null) { // es wird beim ersten mal nötig sein
            // Created on the first paint only; later paints just swap the chart. The subclass
            // routes the panel's print action to printChart instead of its built-in print job.
            chartPanel = new ChartPanel(chart) {
                @Override
                public void createChartPrintJob() {
                    printChart();
                }
            };

            chartPanel.setMouseWheelEnabled(true);
            chartPanel.setMouseZoomable(true);

            // The maximum draw size is divided by the application's font size factor; for example,
            // a factor of 2 halves it. Above that size ChartPanel scales the drawn chart instead
            // of laying it out larger.
            chartPanel.setMaximumDrawWidth((int)((double)chartPanel.getMaximumDrawWidth() / evaClient.getFontSizeFactor()));
            chartPanel.setMaximumDrawHeight((int)((double)chartPanel.getMaximumDrawHeight() / evaClient.getFontSizeFactor()));

            // Added to the centre only once, on the first paint.
            add(chartPanel, BorderLayout.CENTER); 
        }
        else {
            // chart im chartPanel manuell ersetzen.
            chartPanel.setChart(chart);
        }
    }

    /**
     * Wird beim Auswählen einer anderen Option in der Auswahlliste durch einen Benutzer ausgeführt. Hier wird der Dialog so geändert, dass der neue Graph angezeigt wird.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the chart-kind combo rebuilds the south panel. A period change goes straight to the
        // repaint, so the period combo being used is not replaced.
        if(e.getSource().equals(perzentilenArt)) {
            // Für Gynrkologische Fachabteilungen wird eine zusätzliche Auswahlliste benötigt, daher passiert folgendes:
            fillSouthPanel();
        }

        String selectedValue = (String)perzentilenArt.getSelectedItem();

        // Reset first, so a title that matches no known kind leaves it null and produces an empty
        // chart.
        selectedPerzentilenArt = null;
        if(selectedValue != null) {
            // Wir versuchen das ausgewählte Objekt den PerzentilenArten zuzuordnen, um es als
            // selectedPerzentilenArt zu speichern
            for(Normwerte.PerzentilenArt art : Normwerte.PerzentilenArt.values()) {
                if(selectedValue.equals(Normwerte.getPercentilenTitel(art))) {
                    selectedPerzentilenArt = art;
                    // The title is saved immediately on each selection; a failed write is ignored,
                    // and the selection still applies for this session.
                    lastSelectedGraph.value = Normwerte.getPercentilenTitel(art);
                    try {
                        settings.writeConfig();
                    } catch (ConfigurableObjectException e1) {
                        // nothing
                    }
                    break;
                }
            }
        }
        try {
            // Every selection event in either combo ends in a full rebuild of the chart.
            paintGraph();
        } catch (NumberFormatException | RemoteException | MumpsExecuteException | PatientNotExistentException e1) {
            logger.log(Level.SEVERE, "Fehler beim Erstellen des Perzentilen-Graphen", e1);
        }
    }

    public void printChart() {
        // The print dialog is created on the first print and reused afterwards.
        if(printChartDialog == null){
          printChartDialog = new PrintChartDialog(evaClient, plugin);
        }
        // A new unbuffered ChartPanel wraps the current chart for printing, leaving the displayed
        // panel untouched.
        printChartDialog.showDialog(patient, new ChartPanel(chart, false));
    }

}
