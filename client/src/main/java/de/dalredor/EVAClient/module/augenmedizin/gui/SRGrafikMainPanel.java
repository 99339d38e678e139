/*
 * Draws a Swing chart of the sphere values for the right and left eye of the current patient, read
 * from the EVA backend with M commands. The constructor runs three steps in order:
 * loadConfiguration reads a design flag and the "start_end" column specs for the old or new record
 * layout, loadData cuts each matching "SD" record into SRValues per eye, and initComponents builds
 * the panels and the first chart. Every paintGraph call builds a new JFreeChart: createDataset
 * asks fillLists to filter the complete lists by graphRangeInDays and to recompute lowerDate and
 * upperDate, which then fix the date axis. The radio buttons only change graphRangeInDays and call
 * paintGraph again. When no record matches, no components are built and a notice dialog is shown
 * instead.
 */
package de.dalredor.EVAClient.module.augenmedizin.gui;

import com.jidesoft.swing.JideBorderLayout;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.augenmedizin.helpers.SRValues;
import de.dalredor.EVAClient.module.augenmedizin.helpers.StringHelper;
import de.dalredor.EVAClient.module.augenmedizin.helpers.StringProviderAugenMedizin;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;

/**
 * Registered as the action listener of its own five range radio buttons in buildSouthPanel.
 */
public class SRGrafikMainPanel extends JPanel implements ActionListener {

    private EVAClientInterface evaClient;
    /**
     * Used for the getGlobals reads of patient records, while the parameter queries go through
     * evaClient.getEVAConnector().
     */
    private final de.dalredor.EVAJavaCouplingInterface.EVAConnector connector;
    private static Logger logger;
    /*
     * Farben
     */
    private final Color backgroundColor = new Color(214, 217, 223);
    private final Color sidebarBackgroundColor = Color.DARK_GRAY;
    private final Color green = new Color(153, 204, 150);
    private JPanel container;
    private JPanel northPanel, mainPanel, southPanel;
    private JPanel radioButtonPanel;
    private JRadioButton oneMonthRadioButton;
    private JRadioButton threeMonthsRadioButton;
    private JRadioButton sixMonthsRadioButton;
    private JRadioButton twelveMonthsRadioButton;
    private JRadioButton allRadioButton;
    /**
     * Maximum age in days of the entries that fillLists keeps. actionPerformed sets 31, 92, 183,
     * 365 or Integer.MAX_VALUE; the last means no limit and is also the start value, so the first
     * chart shows every entry.
     */
    private Integer graphRangeInDays;
    private ChartPanel chartPanel;
    private JFreeChart chart;
    private final String subTitleText = "Diese Grafik dient nicht zur Befundung/Diagnostik.";
    /**
     * One TextTitle shared by every chart that paintGraph builds; it is detached from the previous
     * chart before being added to the new one.
     */
    private final TextTitle subTitle = new TextTitle(subTitleText);

    /**
     * newDesign holds the flag read in loadConfiguration, and only "J" selects the new record
     * layout. modul is both a key in the parameter queries and the marker looked for in the first
     * record index.
     */
    private String newDesign, modul = "SR";
    private final Double upperWert = Double.valueOf("21");
    private final Double lowerWert = Double.valueOf("10");
    private String upperDate, lowerDate;
    /**
     * Each index field is a "start_end" column spec into a record string, passed to
     * StringHelper.getSubstr. These defaults stay in force when the parameter queries fail before
     * overwriting them.
     */
    private String indexSphRe = "1_6";
    private String indexCylRe = "8_13";
    private String indexAchRe = "15_17";
    private String indexSphLi = "20_25";
    private String indexCylLi = "27_32";
    private String indexAchLi = "34_36";
    private String indexVisRe = "39_42";
    private String indexVisLi = "43_46";
    private String indexAdd = "49_53";
    private String indexNvisRe = "55_58";
    private String indexNvisLi = "59_62";
    private String indexTestMeth = "63_64";
    /**
     * Set only in the new layout, and only then taken into account by getMaxLen.
     */
    private String indexBemerkung;
    /**
     * Record length passed to getSubstr. 64 is the largest end position among the default specs,
     * and getMaxLen replaces it.
     */
    private int maxLen = 64;
    /**
     * Set by the load methods once a record of this module is found; the constructor uses it to
     * decide whether any components are built.
     */
    private boolean dataloaded;

    /**
     * All entries per eye as loaded, never filtered; fillLists copies from these.
     */
    private ArrayList<SRValues> srValuesListLiComplete;
    private ArrayList<SRValues> srValuesListReComplete;

    /**
     * Entries within graphRangeInDays. fillLists clears and refills them on every chart build, and
     * they are the only lists createDataset reads.
     */
    private ArrayList<SRValues> srValuesListLi;
    private ArrayList<SRValues> srValuesListRe;

    private final StringHelper stringHelper;

    /**
     * Eye side; label is the text stored into SRValues through setAuge.
     */
    public enum AUGE {

        LINKS("Links"), RECHTS("Rechts");
        public final String label;

        private AUGE(String label) {
            this.label = label;
        }
    }

    /**
     * Order matters here. loadConfiguration must run first, because loadData branches on newDesign
     * and cuts records with the index specs and maxLen it sets. initComponents then draws the
     * first chart from the loaded lists.
     */
    public SRGrafikMainPanel(EVAClientInterface evaclient, EVAConnector connector) {
        this.evaClient = evaclient;
        this.connector = connector;
        stringHelper = new StringHelper();
        // Default layout if the design query fails, since the assignment in loadConfiguration is
        // then skipped.
        newDesign = "N";
        graphRangeInDays = Integer.MAX_VALUE;
        dataloaded = false;
        logger = evaclient.getLogger();
        loadConfiguration();
        loadData();
        // Without data nothing is added to this panel, and the caller can tell by hasData.
        if (dataloaded) {
            initComponents();
        } else {
            OkDialog.getInstance(evaClient).showDialog(this,
                    null, 0,
                    "Hinweis",
                    "", "<html>Keine Einträge für SRG für diesen Patienten vorhanden.<br></html>");
        }
    }

    /**
     * Reorders a "dd.MM.yyyy" string to "yyyy.MM.dd" by fixed positions: characters 6 to 9 give
     * the year, 3 to 4 the month and 0 to 1 the day. A string shorter than ten characters makes
     * substring throw StringIndexOutOfBoundsException.
     */
    private String convertDateStr(String value) {
        String t1 = value.substring(6, 10);
        String t2 = value.substring(3, 5);
        String t3 = value.substring(0, 2);
        return t1 + "." + t2 + "." + t3;
    }

    /**
     * Widens lowerDate and upperDate so that they take in the given "dd.MM.yyyy" date. Dates are
     * compared as "yyyy.MM.dd" strings from convertDateStr, so plain string order matches
     * calendar order. The first date of a run sets both.
     */
    private void adjustDateRange(String valueDate, boolean first) {
        // Because || short-circuits, convertDateStr is never called on lowerDate while first is
        // true, so lowerDate may still be null or empty at that point.
        if (first || convertDateStr(valueDate).compareTo(convertDateStr(lowerDate)) < 0) {
            lowerDate = valueDate;
        }
        if (first || convertDateStr(valueDate).compareTo(convertDateStr(upperDate)) > 0) {
            upperDate = valueDate;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // The day counts match the thresholds buildSouthPanel uses to preselect a button, so each
        // button maps to exactly one range. Each click rebuilds the whole chart.
        if (source.equals(oneMonthRadioButton)) {
            graphRangeInDays = Integer.valueOf(31);
            paintGraph();
        } else if (source.equals(threeMonthsRadioButton)) {
            graphRangeInDays = Integer.valueOf(92);
            paintGraph();
        } else if (source.equals(sixMonthsRadioButton)) {
            graphRangeInDays = Integer.valueOf(183);
            paintGraph();
        } else if (source.equals(twelveMonthsRadioButton)) {
            graphRangeInDays = Integer.valueOf(365);
            paintGraph();
        } else if (source.equals(allRadioButton)) {
            graphRangeInDays = Integer.valueOf(Integer.MAX_VALUE);
            paintGraph();
        }
    }

    private void loadConfiguration() {
        try {
            // $G yields an empty string for an unset node, which is not "J", so a missing
            // parameter gives the old layout.
            String command = "W $G(^PRM(\"AUGEN\",\"NEUEDARST\"))";
            newDesign = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

            // Index-Werte aufgrund der Designs laden:
            if ("J".equals(newDesign)) {
                loadIndexWerteNewDesign();
            } else {
                loadIndexWerteOldDesign();
            }
            // Die maximale Länge des Datensatzes herausfinden:
            maxLen = getMaxLen();

        } catch (RemoteException | MumpsExecuteException | NumberFormatException ex) {
            // A failed design query skips both spec loaders, so the default specs and newDesign
            // "N" remain.
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    private void loadIndexWerteOldDesign() {
        try {
            // The old layout stores separate right and left specs for sphere, cylinder, axis,
            // visus and near visus, plus shared ADD1 and TM specs. Each result has "$&" replaced
            // by "_" to give the "start_end" form that getMaxLen parses.
            String command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RSPH\"))";
            indexSphRe = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexSphRe = indexSphRe.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LSPH\"))";
            indexSphLi = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexSphLi = indexSphLi.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RCYL\"))";
            indexCylRe = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexCylRe = indexCylRe.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LCYL\"))";
            indexCylLi = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexCylLi = indexCylLi.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RACH\"))";
            indexAchRe = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexAchRe = indexAchRe.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LACH\"))";
            indexAchLi = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexAchLi = indexAchLi.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RVS\"))";
            indexVisRe = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexVisRe = indexVisRe.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LVS\"))";
            indexVisLi = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexVisLi = indexVisLi.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RNVS\"))";
            indexNvisRe = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexNvisRe = indexNvisRe.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LNVS\"))";
            indexNvisLi = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexNvisLi = indexNvisLi.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"ADD1\"))";
            indexAdd = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexAdd = indexAdd.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"TM\"))";
            indexTestMeth = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexTestMeth = indexTestMeth.replace("$&", "_");
        } catch (RemoteException | MumpsExecuteException ex) {
            // An exception stops the sequence. The fields after the failing query keep their
            // defaults, while earlier ones hold loaded values.
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    private void loadIndexWerteNewDesign() {
        try {
            // The new layout keeps one eye per record, told apart by an "RA" or "LA" prefix in
            // loadLastDataNewDesign. Each measure therefore has one spec, and the left-eye field
            // is set to the same value as the right one.
            String command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"SPH\"))";
            indexSphRe = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexSphRe = indexSphRe.replace("$&", "_");
            indexSphLi = indexSphRe;
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"CYL\"))";
            indexCylRe = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexCylRe = indexCylRe.replace("$&", "_");
            indexCylLi = indexCylRe;
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"ACH\"))";
            indexAchRe = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexAchRe = indexAchRe.replace("$&", "_");
            indexAchLi = indexAchRe;
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"VIS\"))";
            indexVisRe = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexVisRe = indexVisRe.replace("$&", "_");
            indexVisLi = indexVisRe;
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"ADD\"))";
            indexAdd = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexAdd = indexAdd.replace("$&", "_");
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"TM\"))";
            indexTestMeth = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexTestMeth = indexTestMeth.replace("$&", "_");
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"NVIS\"))";
            indexNvisRe = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexNvisRe = indexNvisRe.replace("$&", "_");
            indexNvisLi = indexNvisRe;
            // BEM is queried only here, so indexBemerkung stays null in the old layout.
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"BEM\"))";
            indexBemerkung = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexBemerkung = indexBemerkung.replace("$&", "_");
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Each spec has the form "start_end". The largest end position over all specs becomes the
     * record length handed to getSubstr. With the defaults this is 64, from "63_64". A spec with
     * nothing parseable after "_", such as an empty query result, makes parseInt throw
     * NumberFormatException. The catch in loadConfiguration handles it, and maxLen keeps its
     * previous value.
     */
    private int getMaxLen() {
        // Die maximale Länge des Datensatzes herausfinden:
        int tmp;
        // Each value after "_" is parsed. A spec without "_" gives indexOf -1, so substring(0)
        // parses the whole string. With the defaults the maximum rises from 36 to 42, 46, 58, 62
        // and finally 64.
        tmp = Integer.parseInt(indexAchLi.substring(indexAchLi.indexOf("_") + 1));
        if (tmp < Integer.parseInt(indexAchRe.substring(indexAchRe.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexAchRe.substring(indexAchRe.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexVisRe.substring(indexVisRe.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexVisRe.substring(indexVisRe.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexVisLi.substring(indexVisLi.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexVisLi.substring(indexVisLi.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexNvisRe.substring(indexNvisRe.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexNvisRe.substring(indexNvisRe.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexNvisLi.substring(indexNvisLi.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexNvisLi.substring(indexNvisLi.indexOf("_") + 1));
        }
        // Only the new layout has a comment spec; in the old one indexBemerkung is never set.
        if ("J".equals(newDesign)) {
            if (tmp < Integer.parseInt(indexBemerkung.substring(indexBemerkung.indexOf("_") + 1))) {
                tmp = Integer.parseInt(indexBemerkung.substring(indexBemerkung.indexOf("_") + 1));
            }
        }
        if (tmp < Integer.parseInt(indexCylLi.substring(indexCylLi.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexCylLi.substring(indexCylLi.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexCylRe.substring(indexCylRe.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexCylRe.substring(indexCylRe.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexSphLi.substring(indexSphLi.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexSphLi.substring(indexSphLi.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexSphRe.substring(indexSphRe.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexSphRe.substring(indexSphRe.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexAdd.substring(indexAdd.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexAdd.substring(indexAdd.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexTestMeth.substring(indexTestMeth.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexTestMeth.substring(indexTestMeth.indexOf("_") + 1));
        }
        return tmp;
    }

    private void initComponents() {
        // The three sub panels are created before the build methods run, because those methods add
        // into them.
        setLayout(new JideBorderLayout());
        container = new JPanel(new JideBorderLayout());
        northPanel = new JPanel();
        BoxLayout boxLayout = new BoxLayout(northPanel, BoxLayout.X_AXIS);
        northPanel.setLayout(boxLayout);
        mainPanel = new JPanel();
        southPanel = new JPanel(new FlowLayout());

        buildNorthPanel();
        buildMainPanel();
        buildSouthPanel();

        container.add(northPanel, JideBorderLayout.NORTH);
        container.add(mainPanel, JideBorderLayout.CENTER);
        container.add(southPanel, JideBorderLayout.SOUTH);

        // Two nested 5-pixel empty borders give 10 pixels of padding on each side.
        Border border = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createEmptyBorder(5, 5, 5, 5));
        container.setBorder(border);

        add(container);
        setBackground(backgroundColor);
        setBorder(BorderFactory.createLineBorder(sidebarBackgroundColor));
    }

    private void buildNorthPanel() {
        // Hier ist eigentlich gar nix zu tun!
    }

    private void buildMainPanel() {
        // paintGraph creates chartPanel on the first call and adds it to this panel. Adding it to
        // mainPanel here moves it, since a Swing component has one parent at a time.
        paintGraph();
        // chartPanel stays null if the first paintGraph ran into a ParseException, for example
        // with an empty lowerDate.
        if (chartPanel != null) {
            mainPanel.add(chartPanel);
        }
    }

    private void buildSouthPanel() {
        // All five buttons share one ButtonGroup, so selecting one clears the others, and each
        // reports to actionPerformed.
        radioButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        ButtonGroup group = new ButtonGroup();
        oneMonthRadioButton = new JRadioButton("1 Monat");
        group.add(oneMonthRadioButton);
        oneMonthRadioButton.addActionListener(this);
        oneMonthRadioButton.setMnemonic(KeyEvent.VK_1);
        threeMonthsRadioButton = new JRadioButton("3 Monate");
        group.add(threeMonthsRadioButton);
        threeMonthsRadioButton.addActionListener(this);
        threeMonthsRadioButton.setMnemonic(KeyEvent.VK_3);
        sixMonthsRadioButton = new JRadioButton("6 Monate");
        group.add(sixMonthsRadioButton);
        sixMonthsRadioButton.addActionListener(this);
        sixMonthsRadioButton.setMnemonic(KeyEvent.VK_6);
        twelveMonthsRadioButton = new JRadioButton("12 Monate");
        group.add(twelveMonthsRadioButton);
        twelveMonthsRadioButton.addActionListener(this);
        twelveMonthsRadioButton.setMnemonic(KeyEvent.VK_2);
        allRadioButton = new JRadioButton("Alles");
        group.add(allRadioButton);
        allRadioButton.addActionListener(this);
        allRadioButton.setMnemonic(KeyEvent.VK_A);
        radioButtonPanel.add(oneMonthRadioButton);
        radioButtonPanel.add(threeMonthsRadioButton);
        radioButtonPanel.add(sixMonthsRadioButton);
        radioButtonPanel.add(twelveMonthsRadioButton);
        radioButtonPanel.add(allRadioButton);
        // Preselects the button that matches graphRangeInDays, using the same thresholds. At
        // construction the value is Integer.MAX_VALUE, so "Alles" is selected. setSelected fires
        // no ActionEvent, so no extra chart build happens.
        if (graphRangeInDays <= 31) {
            oneMonthRadioButton.setSelected(true);
        } else if (graphRangeInDays <= 92) {
            threeMonthsRadioButton.setSelected(true);
        } else if (graphRangeInDays <= 183) {
            sixMonthsRadioButton.setSelected(true);
        } else if (graphRangeInDays <= 365) {
            twelveMonthsRadioButton.setSelected(true);
        } else {
            allRadioButton.setSelected(true);
        }

        southPanel.add(radioButtonPanel);
        Icons.setContainerSizeVariant(radioButtonPanel);
        // Re-applies the UI delegates to the panel and its buttons after the size variant is set.
        SwingUtilities.updateComponentTreeUI(radioButtonPanel);
    }

    /**
     * Rebuilds srValuesListLi and srValuesListRe from the complete lists, keeping entries at most
     * graphRangeInDays days old. It also resets lowerDate and upperDate to span the kept entries
     * of both eyes.
     */
    private void fillLists() {
        // One flag spans both loops, so the date range covers left and right entries together; the
        // first kept entry of either eye resets it.
        boolean first = true;
        if (srValuesListLi == null) {
            srValuesListLi = new ArrayList<>();
        } else {
            srValuesListLi.clear();
        }
        if (srValuesListRe == null) {
            srValuesListRe = new ArrayList<>();
        } else {
            srValuesListRe.clear();
        }
        try {
            // Both loops move lowerDate and upperDate. If no entry passes the
            // filter, both keep the values from the previous call or from loading.
            for (SRValues value : srValuesListLiComplete) {
                //Vergleichsdatum
                Date aktDate = new Date();
                // Differenz zum Datum des Eintrags
                Date valueDate = value.getValueDateAsDate();
                // Age in whole days: the millisecond gap divided by 86,400,000 and truncated. An
                // entry 40.5 days old gives 40, which fails the 31-day filter and passes the
                // 92-day one. A date in the future gives a negative value and always passes.
                long difference = ((aktDate.getTime() - valueDate.getTime()) / (1000 * 60 * 60 * 24));
                if (difference <= graphRangeInDays) {
                    srValuesListLi.add(value);
                    // Muss das untere oder obere Datumsintervall justiert werden?
                    adjustDateRange(value.getValueDate(), first);
                    first = false;
                }
            }
            for (SRValues value : srValuesListReComplete) {
                //Vergleichsdatum
                Date aktDate = new Date();
                // Differenz zum Datum des Eintrags
                Date valueDate = value.getValueDateAsDate();
                long difference = ((aktDate.getTime() - valueDate.getTime()) / (1000 * 60 * 60 * 24));
                if (difference <= graphRangeInDays) {
                    srValuesListRe.add(value);
                    adjustDateRange(value.getValueDate(), first);
                    first = false;
                }
            }
        } catch (ParseException ex) {
            // A date that fails to parse stops filtering. Entries already copied stay, and
            // lowerDate and upperDate cover only those.
            Logger.getLogger(SRGrafikMainPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Both loaders read the same "SD" records; they differ only in how records split into eyes and
     * in date range handling.
     */
    private void loadData() {
        if ("J".equals(newDesign)) {
            loadLastDataNewDesign();
        } else {
            loadLastDataOldDesign();
        }
    }

    private void loadLastDataOldDesign() {
        try {
            srValuesListLiComplete = new ArrayList<>();
            srValuesListReComplete = new ArrayList<>();
            String[] indizes;
            String datum;
            // Wie muss das Datum konvertiert werden?
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd");

            // Reads the records stored under the current patient id. Only entries with exactly two
            // indices are used: the first holds modul plus the date, the second a line number.
            Globals globals = connector.getGlobals(evaClient.getUCI(), "SD", 2, new String[]{String.valueOf(evaClient.getPatientID())});
            for (Global global : globals.getGlobals()) {
                if (global.getIndizes().length == 2) {
                    indizes = global.getIndizes();
                    // Nur Einträge des Moduls ab Zeile 2 berücksichtigen
                    if (indizes[0].contains(modul) && Integer.parseInt(indizes[1]) >= 2) {
                        // Removing every occurrence of modul must leave six digits in yyMMdd form;
                        // otherwise LocalDate.parse throws DateTimeParseException.
                        datum = indizes[0].replace(modul, "");
                        // tmp-Datum in ein lokales Datum verwandeln
                        LocalDate tmpDate = LocalDate.parse(datum, formatter);
                        // Das Datum  nach "yyyy-MM-dd" konvertieren
                        String tmp;
                        // toString gives ISO "yyyy-MM-dd", so the substrings 8 to 10, 5 to 7 and 0
                        // to 4 below rebuild it as "dd.MM.yyyy". That is the form convertDateStr
                        // and the chart formatter parse.
                        tmp = tmpDate.toString();

                        // Zuerst einen Eintrag für links
                        SRValues srValuesLi = new SRValues();
                        srValuesLi.setAuge(AUGE.LINKS.label);
                        // Each field is cut from the same record string by its left-eye spec and
                        // trimmed, because in this layout one record carries both eyes.
                        srValuesLi.setAchse(stringHelper.getSubstr(global.getValue(), indexAchLi, maxLen).trim());
                        srValuesLi.setCyl(stringHelper.getSubstr(global.getValue(), indexCylLi, maxLen).trim());
                        srValuesLi.setNahvisus(stringHelper.getSubstr(global.getValue(), indexNvisLi, maxLen).trim());
                        srValuesLi.setSph(stringHelper.getSubstr(global.getValue(), indexSphLi, maxLen).trim());
                        // Das Datum  nach "dd.MM.yyyy" konvertieren
                        srValuesLi.setValueDate(tmp.substring(8, 10)
                                + "."
                                + tmp.substring(5, 7)
                                + "."
                                + tmp.substring(0, 4));
                        srValuesLi.setVisus(stringHelper.getSubstr(global.getValue(), indexVisLi, maxLen).trim());

                        // Dann einen Eintrag für rechts
                        SRValues srValuesRe = new SRValues();
                        // The right-eye entry comes from the same record, with the right-eye specs
                        // and the same date.
                        srValuesRe.setAuge(AUGE.RECHTS.label);
                        srValuesRe.setAchse(stringHelper.getSubstr(global.getValue(), indexAchRe, maxLen).trim());
                        srValuesRe.setCyl(stringHelper.getSubstr(global.getValue(), indexCylRe, maxLen).trim());
                        srValuesRe.setNahvisus(stringHelper.getSubstr(global.getValue(), indexNvisRe, maxLen).trim());
                        srValuesRe.setSph(stringHelper.getSubstr(global.getValue(), indexSphRe, maxLen).trim());
                        // Das Datum  nach "dd.MM.yyyy" konvertieren
                        srValuesRe.setValueDate(tmp.substring(8, 10)
                                + "."
                                + tmp.substring(5, 7)
                                + "."
                                + tmp.substring(0, 4));
                        srValuesRe.setVisus(stringHelper.getSubstr(global.getValue(), indexVisRe, maxLen).trim());

                        // Und jetzt beide Einträge in ihre Listen übernehmen
                        srValuesListLiComplete.add(srValuesLi);
                        // Both lists grow in step, one entry each per matching record.
                        srValuesListReComplete.add(srValuesRe);

                        // Set for each matching record. This loader leaves lowerDate and upperDate
                        // untouched; fillLists sets them before the first chart.
                        dataloaded = true;
                    }
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
        
    }

    /**
     * Unlike the old loader, this one tracks the date range while loading, starting from empty
     * strings.
     */
    private void loadLastDataNewDesign() {
        boolean first = true;
        lowerDate = "";
        upperDate = "";
        try {
            srValuesListLiComplete = new ArrayList<>();
            srValuesListReComplete = new ArrayList<>();
            String[] indizes;
            String datum;
            // Wie muss das Datum konvertiert werden?
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd");

            Globals globals = connector.getGlobals(evaClient.getUCI(), "SD", 2, new String[]{String.valueOf(evaClient.getPatientID())});
            for (Global global : globals.getGlobals()) {
                if (global.getIndizes().length == 2) {
                    indizes = global.getIndizes();
                    // Nur Einträge des Moduls ab Zeile 2 berücksichtigen
                    if (indizes[0].contains(modul) && Integer.parseInt(indizes[1]) >= 2) {

                        datum = indizes[0].replace(modul, "");
                        // tmp-Datum in ein lokales Datum verwandeln
                        LocalDate tmpDate = LocalDate.parse(datum, formatter);
                        // Das Datum  nach "yyyy-MM-dd" konvertieren
                        String tmp;
                        tmp = tmpDate.toString();

                        // Records starting with "RA" become right-eye entries and those starting
                        // with "LA" left-eye entries. A record with neither prefix adds nothing
                        // but still counts as data below.
                        if (global.getValue().startsWith("RA")) {
                            SRValues srValuesRe = new SRValues();
                            srValuesRe.setAuge(AUGE.RECHTS.label);
                            srValuesRe.setAchse(stringHelper.getSubstr(global.getValue(), indexAchRe, maxLen).trim());
                            srValuesRe.setCyl(stringHelper.getSubstr(global.getValue(), indexCylRe, maxLen).trim());
                            srValuesRe.setNahvisus(stringHelper.getSubstr(global.getValue(), indexNvisRe, maxLen).trim());
                            srValuesRe.setSph(stringHelper.getSubstr(global.getValue(), indexSphRe, maxLen).trim());
                            // Das Datum  nach "dd.MM.yyyy" konvertieren
                            srValuesRe.setValueDate(tmp.substring(8, 10)
                                    + "."
                                    + tmp.substring(5, 7)
                                    + "."
                                    + tmp.substring(0, 4));
                            // The first entry of either eye sets both ends of the range, through
                            // the shared first flag.
                            srValuesRe.setVisus(stringHelper.getSubstr(global.getValue(), indexVisRe, maxLen).trim());
                            // Muss das untere oder obere Datumsintervall justiert werden?
                            adjustDateRange(srValuesRe.getValueDate(), first);
                            first = false;

                            srValuesListReComplete.add(srValuesRe);
                        }

                        if (global.getValue().startsWith("LA")) {
                            SRValues srValuesLi = new SRValues();
                            srValuesLi.setAuge(AUGE.LINKS.label);
                            srValuesLi.setAchse(stringHelper.getSubstr(global.getValue(), indexAchLi, maxLen).trim());
                            srValuesLi.setCyl(stringHelper.getSubstr(global.getValue(), indexCylLi, maxLen).trim());
                            srValuesLi.setNahvisus(stringHelper.getSubstr(global.getValue(), indexNvisLi, maxLen).trim());
                            srValuesLi.setSph(stringHelper.getSubstr(global.getValue(), indexSphLi, maxLen).trim());
                            // Das Datum  nach "dd.MM.yyyy" konvertieren
                            srValuesLi.setValueDate(tmp.substring(8, 10)
                                    + "."
                                    + tmp.substring(5, 7)
                                    + "."
                                    + tmp.substring(0, 4));
                            srValuesLi.setVisus(stringHelper.getSubstr(global.getValue(), indexVisLi, maxLen).trim());
                            // Muss das untere oder obere Datumsintervall justiert werden?
                            adjustDateRange(srValuesLi.getValueDate(), first);
                            first = false;
                            srValuesListLiComplete.add(srValuesLi);
                        }
                        // Set for every record that passes the module and line check, whatever its
                        // prefix.
                        dataloaded = true;
                    }
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Builds two series from the filtered lists: index 0 for the right eye and index 1 for the
     * left. paintGraph colors the series by this order.
     */
    private TimeSeriesCollection createDataset() {

        TimeSeriesCollection dataset = new TimeSeriesCollection();
        String header = "Auge rechts";
        // Refilters the lists for the current graphRangeInDays before reading them.
        fillLists();
        try {
            // Der erste Datensatz für das rechte Auge
            TimeSeries lmwseries = new TimeSeries(header);
            for (SRValues srValues : srValuesListRe) {
                // Entries without a sphere value are skipped, so a series may stay empty.
                if (!srValues.getSph().isEmpty()) {
                    Date datum = srValues.getValueDateAsDate();
                    String tmp;
                    // Turns the text into a Java float literal: commas become dots, and spaces and
                    // plus signs are removed. For example "+ 1,25" becomes "1.25" and "-0,50"
                    // becomes "-0.50".
                    tmp = srValues.getSph().replace(",", ".").replace(" ", "").replace("+", "");
                    // addOrUpdate keys on the minute of the date, so for two entries of one eye on
                    // the same date only the one added last stays in the series.
                    lmwseries.addOrUpdate(new TimeSeriesDataItem(new Minute(datum), Float.valueOf(tmp)));
                }
            }
            dataset.addSeries(lmwseries);

            // Der zweite Datensatz für das linke Auge
            header = "Auge links";
            lmwseries = new TimeSeries(header);
            for (SRValues srValues : srValuesListLi) {
                if (!srValues.getSph().isEmpty()) {
                    Date datum = srValues.getValueDateAsDate();
                    String tmp;
                    tmp = srValues.getSph().replace(",", ".").replace(" ", "").replace("+", "");
                    lmwseries.addOrUpdate(new TimeSeriesDataItem(new Minute(datum), Float.valueOf(tmp)));
                }
            }
            dataset.addSeries(lmwseries);
        } catch (ParseException ex) {
            // A date parse failure stops the loop, and series added before it stay in the dataset,
            // so the collection can hold fewer than two series.
            logger.log(Level.SEVERE, ex.getMessage());
        }
        return dataset;
    }

    /**
     * Builds a new chart on every call, then either creates chartPanel or swaps the chart into it.
     * The date axis is fixed to lowerDate and upperDate, so fillLists must run first, which it
     * does through createDataset.
     */
    private void paintGraph() {
        try {
            TimeSeriesCollection augeDataset = createDataset();
            // subTitle is one shared object, so it is detached from the old chart before the new
            // chart takes it.
            if (chart != null) {
                chart.removeSubtitle(subTitle);
            }
            
            // The title is the module header plus the sphere label; the x-axis label is empty.
            chart = ChartFactory.createTimeSeriesChart(
                    StringProviderAugenMedizin.getHeader(modul) + " (Sphäre)",
                    "",
                    "mmHg",
                    augeDataset);

            // deriveFont with a float sets an absolute size, so repeating it on each rebuild does
            // not make the fonts grow. A font factor of 1.5 gives a 21-point title and an 18-point
            // subtitle.
            chart.addSubtitle(subTitle);
            // Der Titel muss groesser dargestellt werden!
            chart.getTitle().setFont(chart.getTitle().getFont().deriveFont(14f * evaClient.getFontSizeFactor()));
            // Der Untertitel auch!
            subTitle.setFont(subTitle.getFont().deriveFont(12f * evaClient.getFontSizeFactor()));

            // Hintergrund des Charts
            chart.setBackgroundPaint(Color.WHITE);
            
            XYPlot plot = chart.getXYPlot();
            plot.setBackgroundPaint(new Color(230, 230, 230));
            
            plot.setRangeGridlinePaint(Color.DARK_GRAY);
            ((NumberAxis) plot.getRangeAxis()).setAutoRangeIncludesZero(true);
            ((NumberAxis) plot.getRangeAxis()).getRange();

            // Same "dd.MM.yyyy" form as the stored dates. It parses lowerDate and upperDate and
            // also labels the axis ticks.
            DateFormat chartFormatter = new SimpleDateFormat("dd.MM.yyyy");
            // An empty lowerDate, possible when the new layout found no RA or LA record, throws
            // ParseException here. The catch then leaves chartPanel as it was.
            Date lowerDateTime = chartFormatter.parse(lowerDate);
            Calendar c1 = Calendar.getInstance();
            c1.setTime(lowerDateTime);
            c1.add(Calendar.DATE, -10);
            Date upperDateTime = chartFormatter.parse(upperDate);
            Calendar c2 = Calendar.getInstance();
            c2.setTime(upperDateTime);
            c2.add(Calendar.DATE, 10);

            // A fresh DateAxis replaces the factory axis, so the formatter and the fixed range
            // below apply to it.
            DateAxis dateAxis = new DateAxis();
            plot.setDomainAxis(dateAxis);
            dateAxis.setDateFormatOverride(chartFormatter);

            // Fester Datumsbereich mit je 10 Tagen Rand vor dem ersten und nach dem letzten Eintrag
            dateAxis.setAutoRange(false);
            // Even a single entry gets a 20-day span, from ten days before it to ten days after.
            dateAxis.setRange(c1.getTime(), c2.getTime());

            ((DateAxis) plot.getDomainAxis()).setAutoRangeMinimumSize(2678400000.0d);
            // The minimum set just above, 2,678,400,000 ms, is 31 days. With a limited range it
            // becomes the range in days instead, e.g. 92 × 86,400,000 = 7,948,800,000 ms.
            // JFreeChart applies this minimum only while the axis auto-ranges, which was switched
            // off above.
            if (graphRangeInDays < Integer.MAX_VALUE) {
                ((DateAxis) plot.getDomainAxis()).setAutoRangeMinimumSize(86400000d * graphRangeInDays);
            }
            // Tick labels on both axes scale with the client's font factor, 12 points at factor 1.
            plot.getDomainAxis().setTickLabelFont(plot.getDomainAxis().getTickLabelFont().deriveFont(12f * evaClient.getFontSizeFactor()));
            plot.getRangeAxis().setTickLabelFont(plot.getRangeAxis().getTickLabelFont().deriveFont(12f * evaClient.getFontSizeFactor()));

            // Series 0, the right eye, is drawn in blue and series 1, the left eye, in the color
            // the client supplies, following the order in createDataset.
            XYItemRenderer renderer = plot.getRenderer();
            renderer.setSeriesPaint(0, Color.BLUE);
            renderer.setSeriesPaint(1, evaClient.getAbasoftRot());
            // Point markers are switched on only if the factory renderer is a line-and-shape
            // renderer.
            if (renderer instanceof XYLineAndShapeRenderer) {
                XYLineAndShapeRenderer lineRenderer = (XYLineAndShapeRenderer) renderer;
                lineRenderer.setSeriesShapesVisible(0, true);
                lineRenderer.setSeriesShapesVisible(1, true);
                lineRenderer.setSeriesShapesFilled(0, true);
                lineRenderer.setSeriesShapesFilled(1, true);
            }

            // The preferred chart size is 80% of the screen, e.g. 1536 × 864 on a 1920 × 1080
            // screen.
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Double height = (double) screenSize.height * 0.8;
            Double width = (double) screenSize.width * 0.8;

            if (chartPanel == null) {
                // After the preferred size come a minimum draw width and height of 5 and an
                // unlimited maximum draw size. Then useBuffer, properties, save and print are off,
                // zoom is on and tooltips are off.
                chartPanel = new ChartPanel(chart,
                        width.intValue(),
                        height.intValue(),
                        5, 5, Integer.MAX_VALUE, Integer.MAX_VALUE,
                        false, false, false, false, true, false) {
                    // The print entry is already off in the popup, and this override also turns
                    // any other call of createChartPrintJob into a no-op.
                    @Override
                    public void createChartPrintJob() {
                        // Nichts tun!
                    }
                };
                // Enables mouse wheel zoom and drag zoom on both axes; zooming changes the view
                // only, not graphRangeInDays.
                chartPanel.setMouseWheelEnabled(true);
                chartPanel.setMouseZoomable(true);
                chartPanel.setRangeZoomable(true);
                // Added to this panel here; on the first build, buildMainPanel then moves it into
                // mainPanel.
                add(chartPanel, BorderLayout.CENTER);
            } else {
                // Later rebuilds keep the same panel and only replace its chart, so the layout is
                // not touched.
                chartPanel.setChart(chart);
            }

        } catch (ParseException ex) {
            // Only date parsing can fail in this block; chartPanel then keeps showing the chart it
            // had.
            Logger.getLogger(SRGrafikMainPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * False when no record of this module was found; the panel then has no components.
     */
    public boolean hasData() {
        return dataloaded;
    }
}
