/*
 * Shows an eye-pressure chart for the current patient. It plots each measurement's average value
 * for the right and left eye over time, against a green band drawn between the values 10 and 21.
 * The constructor first reads from the server parameter global whether the new layout ("J") is set
 * and which character ranges of a stored text line hold each value. It then loads the patient's SD
 * nodes into complete per-eye lists and tracks the earliest and latest date in lowerDate and
 * upperDate. The panel is built only if some entry was found; paintGraph then calls createDataset,
 * which uses fillLists to cut the complete lists down to graphRangeInDays and builds a new chart
 * from them. The radio buttons under the chart change graphRangeInDays and call paintGraph again,
 * which puts the new chart into the existing ChartPanel.
 */
package de.dalredor.EVAClient.module.augenmedizin.gui;

import static de.dalredor.EVAClient.module.augenmedizin.helpers.StringHelper.orDefault;

import com.jidesoft.swing.JideBorderLayout;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.augenmedizin.helpers.AIDValues;
import de.dalredor.EVAClient.module.augenmedizin.helpers.MyXYDifferenceRenderer;
import de.dalredor.EVAClient.module.augenmedizin.helpers.StringHelper;
import de.dalredor.EVAClient.module.augenmedizin.helpers.StringProviderAugenMedizin;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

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
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;

public class AIDGrafikMainPanel extends JPanel implements ActionListener {

    /**
     * Eye side; label is the text stored on each AIDValues entry through setAuge.
     */
    public enum AUGE {

        LINKS("Links"), RECHTS("Rechts");

        public final String label;

        private AUGE(String label) {
            this.label = label;
        }
    }
    private EVAClientInterface evaClient;
    private final EVAConnector connector;
    /**
     * Static but reassigned from the client in every constructor, so all instances log through the
     * logger of the panel created most recently.
     */
    private static Logger logger = null;
    private final Color backgroundColor = new Color(214, 217, 223);
    private final Color sidebarBackgroundColor = Color.DARK_GRAY;
    private final Color green = new Color(153, 204, 150);
    private JPanel container;
    private JPanel northPanel;
    private JPanel mainPanel;
    private JPanel southPanel;
    private JPanel radioButtonPanel;
    private JRadioButton oneMonthRadioButton;
    private JRadioButton threeMonthsRadioButton;
    private JRadioButton sixMonthsRadioButton;
    private JRadioButton twelveMonthsRadioButton;
    private JRadioButton allRadioButton;
    /**
     * Number of days back from now that fillLists keeps; Integer.MAX_VALUE means no limit, and
     * paintGraph treats only smaller values as a real range.
     */
    private Integer graphRangeInDays;
    private ChartPanel chartPanel;
    private JFreeChart chart;
    private final String subTitleText = "Diese Grafik dient nicht zur Befundung/Diagnostik.";
    /**
     * One TextTitle instance is attached as subtitle to every chart paintGraph creates.
     */
    private final TextTitle subTitle = new TextTitle(subTitleText);
    /**
     * "J" selects the new layout; loadConfiguration overwrites it with the configured value and it
     * stays "N" if that read fails.
     */
    private String newDesign;
    /**
     * Used both as a key under the parameter global and as the text an SD node's first subscript
     * must contain; it is removed from that subscript to leave the date.
     */
    private String modul = "AID";
    /**
     * Upper and lower value of the green band, in the unit of the mmHg axis.
     */
    private final Double upperWert = Double.valueOf("21");
    private final Double lowerWert = Double.valueOf("10");
    /**
     * Earliest and latest shown date/time as returned by getValueDateTime; both start empty in
     * loadData, and paintGraph parses their day part to set the date axis.
     */
    private String upperDate;
    private String lowerDate;
    /**
     * Each index string names a character range as "start_end", e.g. "4_5"; these defaults stay
     * when the parameter global has no entry, and getMaxLen reads only the part after the
     * underscore.
     */
    private String indexWert1Re = "4_5";
    private String indexWert2Re = "7_8";
    private String indexWert3Re = "10_11";
    private String indexWert1Li = "25_26";
    private String indexWert2Li = "28_29";
    private String indexWert3Li = "31_32";
    private String indexDurchschnittRe = "17_18";
    private String indexDurchschnittLi = "38_39";
    private String indexUhrzeit = "43_47";
    private String indexMedikament = "50_59";
    /**
     * Only the new layout reads these two, without a fallback, and only getMaxLen uses them.
     */
    private String indexBemerkung;
    private String indexQuelle;
    /**
     * Largest range end from getMaxLen, passed to every getSubstr call; 59 is the largest default
     * end and stays if configuration loading fails.
     */
    private int maxLen = 59;
    /**
     * The Complete lists hold every loaded entry per eye; the lists without that suffix hold the
     * subset fillLists selects for the current range.
     */
    private ArrayList<AIDValues> aidValuesListLiComplete;
    private ArrayList<AIDValues> aidValuesListLi;
    private ArrayList<AIDValues> aidValuesListReComplete;
    private ArrayList<AIDValues> aidValuesListRe;
    private final StringHelper stringHelper;
    /**
     * Holds the two band series; one instance is reused, emptied and refilled by each
     * createDataset, and attached as dataset 1 by paintGraph.
     */
    private TimeSeriesCollection normwerteCollection = new TimeSeriesCollection();
    /**
     * True once any loader found an entry; the constructor uses it to decide whether components
     * are built.
     */
    private boolean dataloaded;

    /**
     * Order matters: loadConfiguration must set newDesign, the index ranges and maxLen before
     * loadData cuts node values with them. When nothing is found, no components are built and only
     * a notice dialog appears, so callers should check hasData before showing the panel.
     */
    public AIDGrafikMainPanel(EVAClientInterface evaclient, EVAConnector connector) {
        this.evaClient = evaclient;
        this.connector = connector;
        this.stringHelper = new StringHelper();
        newDesign = "N";
        graphRangeInDays = Integer.MAX_VALUE; // default is show everything
        dataloaded = false;
        logger = evaclient.getLogger();
        loadConfiguration();
        loadData();
        if (dataloaded) {
            initComponents();
        } else {
            OkDialog.getInstance(evaClient).showDialog(this, null, 0, "Hinweis", "", "<html>Keine Einträge für AIDG für diesen Patienten vorhanden.<br></html>");
        }
    }

    /**
     * Reorders "dd.MM.yyyy" plus any suffix into "yyyy.MM.dd" plus the same suffix, so plain
     * string comparison orders dates chronologically; e.g. "05.03.2021 14:30" becomes "2021.03.05
     * 14:30". Input needs at least ten characters in that layout.
     */
    private String convertDateStr(String value) {
        String t1 = value.substring(6, 10);
        String t2 = value.substring(3, 5);
        String t3 = value.substring(0, 2);
        String t4 = value.substring(10);
        return t1 + "." + t2 + "." + t3 + t4;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Each radio button sets its day count (31, 92, 183, 365 or unlimited) and rebuilds the
        // chart; events from any other source are ignored.
        Object source = e.getSource();
        if (source.equals(oneMonthRadioButton)) {
            graphRangeInDays = 31;
            paintGraph();
        } else if (source.equals(threeMonthsRadioButton)) {
            graphRangeInDays = 92;
            paintGraph();
        } else if (source.equals(sixMonthsRadioButton)) {
            graphRangeInDays = 183;
            paintGraph();
        } else if (source.equals(twelveMonthsRadioButton)) {
            graphRangeInDays = 365;
            paintGraph();
        } else if (source.equals(allRadioButton)) {
            graphRangeInDays = Integer.MAX_VALUE;
            paintGraph();
        }
    }

    /**
     * Reads the layout switch with M's W $G, which writes an empty string for an undefined node;
     * only "J" picks the new key set. maxLen is computed only after the ranges are loaded, and a
     * remote failure skips it, leaving 59.
     */
    private void loadConfiguration() {
        try {
            String command = "W $G(^PRM(\"AUGEN\",\"NEUEDARST\"))";
            newDesign = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            if ("J".equals(newDesign)) {
                loadIndexWerteNewDesign();
            } else {
                // Any value other than "J", including an empty one, takes this branch, while
                // loadData picks the old-layout loader only for exactly "N".
                loadIndexWerteOldDesign();
            }
            maxLen = getMaxLen();
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Reads each eye's three value ranges plus the average, medication and time ranges from keys
     * LD1 to LDS and RD1 to RDS under the AUGEN parameter node. Each read passes the current
     * default to orDefault as the fallback, then turns the stored "$&" separator into the "_" that
     * getMaxLen and getSubstr expect. A failure part way leaves the remaining defaults in place.
     */
    private void loadIndexWerteOldDesign() {
        try {
            String command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LD1\"))";
            indexWert1Li = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert1Li);
            indexWert1Li = indexWert1Li.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LD2\"))";
            indexWert2Li = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert2Li);
            indexWert2Li = indexWert2Li.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LD3\"))";
            indexWert3Li = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert3Li);
            indexWert3Li = indexWert3Li.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LDS\"))";
            indexDurchschnittLi = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexDurchschnittLi);
            indexDurchschnittLi = indexDurchschnittLi.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RD1\"))";
            indexWert1Re = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert1Re);
            indexWert1Re = indexWert1Re.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RD2\"))";
            indexWert2Re = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert2Re);
            indexWert2Re = indexWert2Re.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RD3\"))";
            indexWert3Re = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert3Re);
            indexWert3Re = indexWert3Re.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RDS\"))";
            indexDurchschnittRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexDurchschnittRe);
            indexDurchschnittRe = indexDurchschnittRe.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"MEDI\"))";
            indexMedikament = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexMedikament);
            indexMedikament = indexMedikament.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"UHR\"))";
            indexUhrzeit = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexUhrzeit);
            indexUhrzeit = indexUhrzeit.replace("$&", "_");
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * In the new layout both eyes read the same D1, D2, D3 and DS keys, so left and right ranges
     * come out equal; loadGlobalSDAID instead tells the eyes apart by the "RA" or "LA" prefix of
     * each line.
     */
    private void loadIndexWerteNewDesign() {
        try {
            String command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"D1\"))";
            indexWert1Li = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert1Li);
            indexWert1Li = indexWert1Li.replace("$&", "_");
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"D2\"))";
            indexWert2Li = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert2Li);
            indexWert2Li = indexWert2Li.replace("$&", "_");
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"D3\"))";
            indexWert3Li = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert3Li);
            indexWert3Li = indexWert3Li.replace("$&", "_");
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"DS\"))";
            indexDurchschnittLi = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexDurchschnittLi);
            indexDurchschnittLi = indexDurchschnittLi.replace("$&", "_");
            // Rechts
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"D1\"))";
            indexWert1Re = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert1Re);
            indexWert1Re = indexWert1Re.replace("$&", "_");
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"D2\"))";
            indexWert2Re = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert2Re);
            indexWert2Re = indexWert2Re.replace("$&", "_");
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"D3\"))";
            indexWert3Re = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert3Re);
            indexWert3Re = indexWert3Re.replace("$&", "_");
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"DS\"))";
            indexDurchschnittRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexDurchschnittRe);
            indexDurchschnittRe = indexDurchschnittRe.replace("$&", "_");
            // Wiederkehrende Werte
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"MEDI\"))";
            indexMedikament = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexMedikament);
            indexMedikament = indexMedikament.replace("$&", "_");
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"UHR\"))";
            indexUhrzeit = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexUhrzeit);
            indexUhrzeit = indexUhrzeit.replace("$&", "_");
            // Source and remark ranges have no fallback, so an undefined node leaves them as the
            // empty text the command writes.
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"QUE\"))";
            indexQuelle = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexQuelle = indexQuelle.replace("$&", "_");
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"BEM\"))";
            indexBemerkung = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexBemerkung = indexBemerkung.replace("$&", "_");
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Returns the largest end position among all configured ranges by parsing the text after each
     * underscore. For example, the defaults end at 5, 8, 11, 18, 26, 29, 32, 39, 47 and 59, giving
     * 59. A range without an underscore is parsed whole, since indexOf returns -1 and substring
     * then starts at 0.
     */
    private int getMaxLen() {
        int tmp = Integer.parseInt(indexWert1Li.substring(indexWert1Li.indexOf("_") + 1));
        if (tmp < Integer.parseInt(indexWert2Li.substring(indexWert2Li.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexWert2Li.substring(indexWert2Li.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexWert3Li.substring(indexWert3Li.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexWert3Li.substring(indexWert3Li.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexDurchschnittLi.substring(indexDurchschnittLi.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexDurchschnittLi.substring(indexDurchschnittLi.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexWert1Re.substring(indexWert1Re.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexWert1Re.substring(indexWert1Re.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexWert2Re.substring(indexWert2Re.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexWert2Re.substring(indexWert2Re.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexWert3Re.substring(indexWert3Re.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexWert3Re.substring(indexWert3Re.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexDurchschnittRe.substring(indexDurchschnittRe.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexDurchschnittRe.substring(indexDurchschnittRe.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexMedikament.substring(indexMedikament.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexMedikament.substring(indexMedikament.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexUhrzeit.substring(indexUhrzeit.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexUhrzeit.substring(indexUhrzeit.indexOf("_") + 1));
        }
        // The source and remark ranges are loaded only in the new layout, so they are compared
        // only then.
        if ("J".equals(newDesign)) {
            if (tmp < Integer.parseInt(indexQuelle.substring(indexQuelle.indexOf("_") + 1))) {
                tmp = Integer.parseInt(indexQuelle.substring(indexQuelle.indexOf("_") + 1));
            }
            if (tmp < Integer.parseInt(indexBemerkung.substring(indexBemerkung.indexOf("_") + 1))) {
                tmp = Integer.parseInt(indexBemerkung.substring(indexBemerkung.indexOf("_") + 1));
            }
        }
        return tmp;
    }

    /**
     * False when the constructor found no entries; in that case no child components exist.
     */
    public boolean hasData() {
        return dataloaded;
    }

    /**
     * Lays out north, main and south panels in an inner container; the chart is built in
     * buildMainPanel before the buttons, so the first paintGraph call is the one that creates
     * chartPanel.
     */
    private void initComponents() {
        setLayout(new JideBorderLayout());
        // outer container, consists of north, main and south panels
        container = new JPanel(new JideBorderLayout());
        // north panel
        northPanel = new JPanel();
        BoxLayout boxLayout = new BoxLayout(northPanel, BoxLayout.X_AXIS);
        northPanel.setLayout(boxLayout);
        // main panel, includes graph panel
        mainPanel = new JPanel();
        // south panel, includes time range radio buttons
        southPanel = new JPanel(new FlowLayout());
        buildNorthPanel();
        buildMainPanel();
        buildSouthPanel();
        container.add(northPanel, JideBorderLayout.NORTH);
        container.add(mainPanel, JideBorderLayout.CENTER);
        container.add(southPanel, JideBorderLayout.SOUTH);
        // Two 5-pixel empty borders combine to 10 pixels of padding on each side.
        Border border = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createEmptyBorder(5, 5, 5, 5));
        container.setBorder(border);
        add(container);
        this.setBackground(backgroundColor);
        this.setBorder(BorderFactory.createLineBorder(sidebarBackgroundColor));
    }

    private void buildNorthPanel() {
        // no need for a north panel so far
    }

    private void buildMainPanel() {
        // paintGraph also adds chartPanel directly to this panel; adding it to mainPanel
        // afterwards moves it there, because a Swing component has only one parent.
        paintGraph();
        mainPanel.add(chartPanel);
    }

    /**
     * Builds one exclusive group of range buttons, each with a keyboard mnemonic and this panel as
     * listener; the twelve-month button uses 2 because the one-month button already holds 1.
     */
    private void buildSouthPanel() {
        radioButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        ButtonGroup group = new ButtonGroup();
        // 1 Monat
        oneMonthRadioButton = new JRadioButton("1 Monat");
        group.add(oneMonthRadioButton);
        oneMonthRadioButton.addActionListener(this);
        oneMonthRadioButton.setMnemonic(KeyEvent.VK_1);
        // 3 Monate
        threeMonthsRadioButton = new JRadioButton("3 Monate");
        group.add(threeMonthsRadioButton);
        threeMonthsRadioButton.addActionListener(this);
        threeMonthsRadioButton.setMnemonic(KeyEvent.VK_3);
        // 6 Monate
        sixMonthsRadioButton = new JRadioButton("6 Monate");
        group.add(sixMonthsRadioButton);
        sixMonthsRadioButton.addActionListener(this);
        sixMonthsRadioButton.setMnemonic(KeyEvent.VK_6);
        // 12 Monate
        twelveMonthsRadioButton = new JRadioButton("12 Monate");
        group.add(twelveMonthsRadioButton);
        twelveMonthsRadioButton.addActionListener(this);
        twelveMonthsRadioButton.setMnemonic(KeyEvent.VK_2);
        // Alles
        allRadioButton = new JRadioButton("Alles");
        group.add(allRadioButton);
        allRadioButton.addActionListener(this);
        allRadioButton.setMnemonic(KeyEvent.VK_A);
        // add radio buttons to panel
        radioButtonPanel.add(oneMonthRadioButton);
        radioButtonPanel.add(threeMonthsRadioButton);
        radioButtonPanel.add(sixMonthsRadioButton);
        radioButtonPanel.add(twelveMonthsRadioButton);
        radioButtonPanel.add(allRadioButton);
        // activate current setting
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
        // Reapplies the look and feel to the button panel after the size variant call.
        SwingUtilities.updateComponentTreeUI(radioButtonPanel);
    }

    /**
     * Rebuilds the shown per-eye lists from the complete lists, keeping entries whose age in whole
     * days is at most graphRangeInDays. Only left-eye entries update lowerDate and upperDate here,
     * so if no left entry is in range, the bounds from the previous call or from loading remain.
     */
    private void fillLists() {
        boolean first = true;
        if (aidValuesListLi == null) {
            aidValuesListLi = new ArrayList<>();
        } else {
            aidValuesListLi.clear();
        }
        if (aidValuesListRe == null) {
            aidValuesListRe = new ArrayList<>();
        } else {
            aidValuesListRe.clear();
        }
        try {
            for (AIDValues value : aidValuesListLiComplete) {
                Date aktDate = new Date();
                Date valueDate = value.getDateTimeAsDate();
                // Integer division truncates, so an entry 31 days and 20 hours old counts as 31
                // days and stays in the one-month view; entries dated in the future give a
                // negative age and are always kept.
                long difference = ((aktDate.getTime() - valueDate.getTime()) / 86400000L); // 2678400000L 31 Tage, 86400000L 1 Tag
                if (difference <= graphRangeInDays) {
                    aidValuesListLi.add(value);
                    // The first left entry in range resets both bounds, so the filtered span
                    // replaces what the loaders stored.
                    if (first) {
                        lowerDate = value.getValueDateTime();
                        upperDate = value.getValueDateTime();
                        first = false;
                    } else {
                        String datetime1 = this.convertDateStr(value.getValueDateTime());
                        String datetime2 = this.convertDateStr(lowerDate);
                        int result = datetime1.compareTo(datetime2);
                        if (result < 0) {
                            lowerDate = value.getValueDateTime();
                        }
                        // Pruefen, ob es sich um die groesste Datumsangabe handelt
                        if (datetime1.compareTo(this.convertDateStr(upperDate)) > 0) {
                            upperDate = value.getValueDateTime();
                        }
                    }
                }
            }
            for (AIDValues value : aidValuesListReComplete) {
                Date aktDate = new Date();
                Date valueDate = value.getDateTimeAsDate();
                long difference = ((aktDate.getTime() - valueDate.getTime()) / 86400000L); // 2678400000L 31 Tage,  86400000L 1 Tag
                if (difference <= graphRangeInDays) {
                    aidValuesListRe.add(value);
                }
            }
        } catch (ParseException ex) {
            // A ParseException from an unreadable entry date stops filtering there, leaving the
            // lists partly filled.
            Logger.getLogger(AIDGrafikMainPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Of the SD nodes returned for the patient, keeps those with exactly two subscripts whose
     * first contains the module text and whose second is at least 2. Lines starting "RA" become
     * right-eye entries and lines starting "LA" become left-eye entries, each cut into values by
     * the configured ranges; other lines are skipped. The date comes from the first subscript, and
     * the time comes from its range with dots turned into colons, e.g. "14.30" becomes "14:30".
     * Entries of both eyes widen the same lowerDate and upperDate.
     */
    private void loadGlobalSDAID() throws RemoteException, MumpsExecuteException {
        boolean first = true;
        Globals globals = connector.getGlobals(evaClient.getUCI(), "SD", 2, new String[]{String.valueOf(evaClient.getPatientID())});
        for (Global global : globals.getGlobals()) {
            if (global.getIndizes().length == 2) {
                String[] indizes;
                indizes = global.getIndizes();
                if ((indizes[0].contains(modul)) && Integer.parseInt(indizes[1]) >= 2) {
                    String valuedate;
                    valuedate = formatDate(indizes[0].replace(modul, ""));
                    if (global.getValue().startsWith("RA")) {
                        AIDValues aidValuesRe = new AIDValues();
                        aidValuesRe.setAuge(AUGE.RECHTS.label);
                        aidValuesRe.setValue1(stringHelper.getSubstr(global.getValue(), indexWert1Re, maxLen).trim());
                        aidValuesRe.setValue2(stringHelper.getSubstr(global.getValue(), indexWert2Re, maxLen).trim());
                        aidValuesRe.setValue3(stringHelper.getSubstr(global.getValue(), indexWert3Re, maxLen).trim());
                        aidValuesRe.setValueAverage(stringHelper.getSubstr(global.getValue(), indexDurchschnittRe, maxLen).trim());
                        aidValuesRe.setValueDate(valuedate);
                        String uhrzeit = stringHelper.getSubstr(global.getValue(), indexUhrzeit, maxLen).trim();
                        uhrzeit = uhrzeit.replace(".", ":");
                        aidValuesRe.setValueTime(uhrzeit);
                        // The first accepted line of either eye sets both bounds; every later one
                        // only widens them.
                        if (first) {
                            lowerDate = aidValuesRe.getValueDateTime();
                            upperDate = aidValuesRe.getValueDateTime();
                            first = false;
                        } else {
                            String datetime1 = this.convertDateStr(aidValuesRe.getValueDateTime());
                            String datetime2 = this.convertDateStr(lowerDate);
                            int result = datetime1.compareTo(datetime2);
                            if (result < 0) {
                                lowerDate = aidValuesRe.getValueDateTime();
                            }
                            // Pruefen, ob es sich um die groesste Datumsangabe handelt
                            if (datetime1.compareTo(this.convertDateStr(upperDate)) > 0) {
                                upperDate = aidValuesRe.getValueDateTime();
                            }
                        }
                        aidValuesListReComplete.add(aidValuesRe);
                    }
                    if (global.getValue().startsWith("LA")) {
                        AIDValues aidValuesLi = new AIDValues();
                        aidValuesLi.setAuge(AUGE.LINKS.label);
                        aidValuesLi.setValue1(stringHelper.getSubstr(global.getValue(), indexWert1Li, maxLen).trim());
                        aidValuesLi.setValue2(stringHelper.getSubstr(global.getValue(), indexWert2Li, maxLen).trim());
                        aidValuesLi.setValue3(stringHelper.getSubstr(global.getValue(), indexWert3Li, maxLen).trim());
                        aidValuesLi.setValueAverage(stringHelper.getSubstr(global.getValue(), indexDurchschnittLi, maxLen).trim());
                        aidValuesLi.setValueDate(valuedate);
                        String uhrzeit = stringHelper.getSubstr(global.getValue(), indexUhrzeit, maxLen).trim();
                        uhrzeit = uhrzeit.replace(".", ":");
                        aidValuesLi.setValueTime(uhrzeit);
                        if (first) {
                            lowerDate = aidValuesLi.getValueDateTime();
                            upperDate = aidValuesLi.getValueDateTime();
                            first = false;
                        } else {
                            // Compares the converted forms, so that "dd.MM.yyyy" strings order by
                            // year first.
                            String datetime1 = aidValuesLi.getValueDateTime();
                            int result = this.convertDateStr(datetime1).compareTo(this.convertDateStr(lowerDate));
                            if (result < 0) {
                                lowerDate = aidValuesLi.getValueDateTime();
                            }
                            // Pruefen, ob es sich um die groesste Datumsangabe handelt
                            if (this.convertDateStr(datetime1).compareTo(this.convertDateStr(upperDate)) > 0) {
                                upperDate = aidValuesLi.getValueDateTime();
                            }
                        }
                        aidValuesListLiComplete.add(aidValuesLi);
                    }
                    // Set once a node starting with "RA" or "LA" has set the date bounds.
                    this.dataloaded = this.dataloaded || !lowerDate.isEmpty();
                }
            }
        }
    }

    /**
     * Turns a "yyMMdd" text into "dd.MM.yyyy", reading two-digit years from 80 up as 19xx and
     * below 80 as 20xx; e.g. "210305" gives "05.03.2021" and "850101" gives "01.01.1985". Needs at
     * least six characters.
     */
    private String formatDate(String value) {
        String tmp;
        Integer year = Integer.valueOf(value.substring(0, 2));
        tmp = value.substring(4, 6) + "." + value.substring(2, 4);
        if (year >= 80) {
            tmp = tmp + ".19" + value.substring(0, 2);
        } else {
            tmp = tmp + ".20" + value.substring(0, 2);
        }
        return tmp;
    }

    /**
     * In the old layout each matching line holds both eyes, so it yields one right and one left
     * entry with the same date and time. Bounds are tracked from the right entry alone, which is
     * enough because both share the timestamp, and every matching node marks data as loaded.
     */
    private void loadGlobalSDAIDOldDesign() throws RemoteException, MumpsExecuteException {
        boolean first = true;
        Globals globals = connector.getGlobals(evaClient.getUCI(), "SD", 2, new String[]{String.valueOf(evaClient.getPatientID())});
        for (Global global : globals.getGlobals()) {
            if (global.getIndizes().length == 2) {
                String[] indizes;
                indizes = global.getIndizes();
                if ((indizes[0].contains(modul)) && Integer.parseInt(indizes[1]) >= 2) {
                    String valueDate;
                    String uhrzeit;
                    valueDate = formatDate(indizes[0].replace(modul, ""));
                    uhrzeit = stringHelper.getSubstr(global.getValue(), indexUhrzeit, maxLen).trim();
                    uhrzeit = uhrzeit.replace(".", ":");
                    AIDValues aidValuesRe = new AIDValues();
                    aidValuesRe.setAuge(AUGE.RECHTS.label);
                    aidValuesRe.setValue1(stringHelper.getSubstr(global.getValue(), indexWert1Re, maxLen).trim());
                    aidValuesRe.setValue2(stringHelper.getSubstr(global.getValue(), indexWert2Re, maxLen).trim());
                    aidValuesRe.setValue3(stringHelper.getSubstr(global.getValue(), indexWert3Re, maxLen).trim());
                    aidValuesRe.setValueAverage(stringHelper.getSubstr(global.getValue(), indexDurchschnittRe, maxLen).trim());
                    aidValuesRe.setValueDate(valueDate);
                    aidValuesRe.setValueTime(uhrzeit);
                    aidValuesListReComplete.add(aidValuesRe);
                    if (first) {
                        lowerDate = aidValuesRe.getValueDateTime();
                        upperDate = aidValuesRe.getValueDateTime();
                        first = false;
                    } else {
                        String datetime1 = this.convertDateStr(aidValuesRe.getValueDateTime());
                        String datetime2 = this.convertDateStr(lowerDate);
                        int result = datetime1.compareTo(datetime2);
                        if (result < 0) {
                            lowerDate = aidValuesRe.getValueDateTime();
                        }
                        // Pruefen, ob es sich um die groesste Datumsangabe handelt
                        if (datetime1.compareTo(this.convertDateStr(upperDate)) > 0) {
                            upperDate = aidValuesRe.getValueDateTime();
                        }
                    }
                    AIDValues aidValuesLi = new AIDValues();
                    aidValuesLi.setAuge(AUGE.LINKS.label);
                    aidValuesLi.setValue1(stringHelper.getSubstr(global.getValue(), indexWert1Li, maxLen).trim());
                    aidValuesLi.setValue2(stringHelper.getSubstr(global.getValue(), indexWert2Li, maxLen).trim());
                    aidValuesLi.setValue3(stringHelper.getSubstr(global.getValue(), indexWert3Li, maxLen).trim());
                    aidValuesLi.setValueAverage(stringHelper.getSubstr(global.getValue(), indexDurchschnittLi, maxLen).trim());
                    aidValuesLi.setValueDate(valueDate);
                    aidValuesLi.setValueTime(uhrzeit);
                    aidValuesListLiComplete.add(aidValuesLi);
                    this.dataloaded = true;
                }
            }
        }
    }

    /**
     * Combines TENS nodes into entries: a line starting "Messung" supplies the time, "Tensio"
     * supplies both eyes' averages, and "Pachymetrie" only completes the set. Flags persist across
     * nodes, so the three lines can come in any order, and a repeated kind before completion
     * overwrites the earlier text. The date is taken from the node that completes the set. Unlike
     * loadGlobalSDAID, the second subscript is not checked.
     */
    private void loadGlobalSDTENS() throws RemoteException, MumpsExecuteException {
        boolean first = true;
        boolean readMessung, readTensio, readPachymetrie;
        readMessung = false;
        readTensio = false;
        readPachymetrie = false;
        String messung, tensio, pachymetrie, ablage, valueDate;
        messung = "";
        tensio = "";
        pachymetrie = "";
        ablage = "TENS";
        Globals globals = connector.getGlobals(evaClient.getUCI(), "SD", 2, new String[]{String.valueOf(evaClient.getPatientID())});
        for (Global global : globals.getGlobals()) {
            if (global.getIndizes().length == 2) {
                String[] indizes;
                indizes = global.getIndizes();
                if ((indizes[0].contains(ablage))) {
                    valueDate = formatDate(indizes[0].replace(ablage, ""));
                    if (global.getValue().startsWith("Messung")) {
                        messung = global.getValue();
                        readMessung = true;
                    } else if (global.getValue().startsWith("Tensio")) {
                        tensio = global.getValue();
                        readTensio = true;
                    } else if (global.getValue().startsWith("Pachymetrie")) {
                        pachymetrie = global.getValue();
                        readPachymetrie = true;
                    }
                    // Once all three kinds are seen, the flags are cleared first so the next set
                    // starts fresh, then one entry per eye is built.
                    if (readMessung && readTensio && readPachymetrie) {
                        readPachymetrie = false;
                        readMessung = false;
                        readTensio = false;
                        AIDValues valueLi = new AIDValues();
                        valueLi.setAuge(AUGE.LINKS.label);
                        valueLi.setValueAverage(extractAIDLi(tensio));
                        valueLi.setValueDate(valueDate);
                        valueLi.setValueTime(extractUhrzeit(messung));
                        AIDValues valueRe = new AIDValues();
                        valueRe.setAuge(AUGE.RECHTS.label);
                        valueRe.setValueAverage(extractAIDRe(tensio));
                        valueRe.setValueDate(valueDate);
                        valueRe.setValueTime(extractUhrzeit(messung));
                        // lowerDate may already be set by loadGlobalSDAID, which runs first; in
                        // that case the TENS entry only widens the existing bounds and does not
                        // replace them.
                        if (first && lowerDate.isEmpty()) {
                            lowerDate = valueRe.getValueDateTime();
                            upperDate = valueRe.getValueDateTime();
                            first = false;
                        } else {
                            String datetime1 = this.convertDateStr(valueRe.getValueDateTime());
                            String datetime2 = this.convertDateStr(lowerDate);
                            int result = datetime1.compareTo(datetime2);
                            if (result < 0) {
                                lowerDate = valueRe.getValueDateTime();
                            }
                            // Pruefen, ob es sich um die groesste Datumsangabe handelt
                            if (datetime1.compareTo(this.convertDateStr(upperDate)) > 0) {
                                upperDate = valueRe.getValueDateTime();
                            }
                        }
                        aidValuesListReComplete.add(valueRe);
                        aidValuesListLiComplete.add(valueLi);
                    }
                    // Set once a completed group or an earlier value has set the date bounds.
                    this.dataloaded = this.dataloaded || !lowerDate.isEmpty();
                }
            }
        }
    }

    /**
     * Returns characters 11 to 14 of the Tensio line, trimmed, as the right-eye average; the line
     * must be at least 15 characters long or substring throws.
     */
    private String extractAIDRe(String value) {
        String tmp;
        int index = 10;
        tmp = value.substring(index + 1, index + 5);
        return tmp.trim();
    }

    /**
     * Same for the left eye at characters 21 to 24; needs at least 25 characters.
     */
    private String extractAIDLi(String value) {
        String tmp;
        int index = 20;
        tmp = value.substring(index + 1, index + 5);
        return tmp.trim();
    }

    /**
     * Strips the words and all spaces, so "Messung um 14:30 Uhr" becomes "14:30"; "um" is removed
     * wherever it appears in the text.
     */
    private String extractUhrzeit(String value) {
        return value.replace("Messung", "").replace("um", "").replace("Uhr", "").replaceAll(" ", "");
    }

    /**
     * Resets both bounds to empty first, which the dataloaded checks and loadGlobalSDTENS rely on.
     * Exactly "N" selects the old loader; otherwise AID lines are read before TENS lines, into the
     * same complete lists.
     */
    private void loadData() {
        lowerDate = "";
        upperDate = "";
        try {
            aidValuesListLiComplete = new ArrayList<>();
            aidValuesListReComplete = new ArrayList<>();
            if ("N".equals(newDesign)) {
                loadGlobalSDAIDOldDesign();
            } else {
                loadGlobalSDAID();
                loadGlobalSDTENS();
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * \brief creates a dataset for a time series.
     *
     * \return \p TimeSeriesCollection
     */
    private TimeSeriesCollection createDataset() {
        TimeSeriesCollection collection = new TimeSeriesCollection();
        TimeSeries datasetLi;
        TimeSeries datasetRe;
        String header;
        header = "Auge rechts";
        boolean firstRun = true;
        // This collection is the object paintGraph attaches as dataset 1, so it is emptied and
        // gets fresh band series on every repaint.
        normwerteCollection.removeAllSeries();
        TimeSeries normwerteUpperSeries = new TimeSeries("Normwert-Obergrenze");
        TimeSeries normwerteLowerSeries = new TimeSeries("Normwert-Untergrenze");
        normwerteCollection.addSeries(normwerteUpperSeries);
        normwerteCollection.addSeries(normwerteLowerSeries);
        // Filtering must run before the series are built, and it also sets lowerDate and upperDate
        // for paintGraph.
        fillLists();
        try {
            // The right eye becomes series 0 and the left eye series 1, matching the colours
            // paintGraph assigns by index.
            datasetRe = new TimeSeries(header);
            for (AIDValues aidValues : aidValuesListRe) {
                // Entries with an empty average are skipped; any other average must parse as a
                // number.
                if (!aidValues.getValueAverage().isEmpty()) {
                    Date datum = aidValues.getDateTimeAsDate();
                    datasetRe.addOrUpdate(new TimeSeriesDataItem(new Minute(datum), Double.valueOf(aidValues.getValueAverage())));
                    // For the first right-eye value, the band also gets a point 48 hours
                    // (172800000 ms) later, so a single measurement still gives the band two
                    // points. The band is sampled only at right-eye times, and addOrUpdate
                    // replaces any point already in the same minute.
                    if (firstRun) {
                        firstRun = false;
                        normwerteUpperSeries.addOrUpdate(new TimeSeriesDataItem(new Minute(new Date(datum.getTime() + 172800000L)), upperWert));
                        normwerteLowerSeries.addOrUpdate(new TimeSeriesDataItem(new Minute(new Date(datum.getTime() + 172800000L)), lowerWert));
                    }
                    normwerteUpperSeries.addOrUpdate(new TimeSeriesDataItem(new Minute(datum), upperWert));
                    normwerteLowerSeries.addOrUpdate(new TimeSeriesDataItem(new Minute(datum), lowerWert));
                }
            }
            collection.addSeries(datasetRe);
            header = "Auge links";
            datasetLi = new TimeSeries(header);
            for (AIDValues aidValues : aidValuesListLi) {
                if (!aidValues.getValueAverage().isEmpty()) {
                    Date datum = aidValues.getDateTimeAsDate();
                    // As above, a later left-eye value in the same minute replaces the earlier
                    // one.
                    datasetLi.addOrUpdate(new TimeSeriesDataItem(new Minute(datum), Double.valueOf(aidValues.getValueAverage())));
                }
            }
            collection.addSeries(datasetLi);
        } catch (ParseException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
        return collection;
    }

    /**
     * \brief creates and displays the TimeSeries Chart.
     *
     * \return void
     */
    private void paintGraph() {
        try {
            // Every call builds a fresh chart from the current range and attaches the shared
            // subtitle to it.
            TimeSeriesCollection augeDataset = createDataset();
            // The title combines the module's header text with the average label; the unit is
            // shown on the value axis.
            chart = ChartFactory.createTimeSeriesChart(StringProviderAugenMedizin.getHeader(modul) + " (Durchschnittswert)", "", "mmHg", augeDataset);
            chart.addSubtitle(subTitle);
            // deriveFont(float) sets an absolute size, so repeated repaints scale 14 and 12 points
            // by the client factor and do not compound.
            chart.getTitle().setFont(chart.getTitle().getFont().deriveFont(14.0f * (evaClient.getFontSizeFactor())));
            subTitle.setFont(subTitle.getFont().deriveFont(12.0f * (evaClient.getFontSizeFactor())));
            chart.setBackgroundPaint(Color.WHITE);
            XYPlot plot = chart.getXYPlot();
            plot.setBackgroundPaint(new Color(230, 230, 230));
            plot.setRangeGridlinePaint(Color.DARK_GRAY);
            ((NumberAxis) plot.getRangeAxis()).setAutoRangeIncludesZero(true);
            // The range is read before the band dataset is attached, so it reflects the eye
            // values; if its upper bound is below 25, the axis is raised to 25.
            Range range = ((NumberAxis) plot.getRangeAxis()).getRange();
            double minUpper = 25;
            if (range.getUpperBound() < minUpper) {
                ((NumberAxis) plot.getRangeAxis()).setRange(range.getLowerBound(), minUpper);
            }
            // The date axis spans from ten days before lowerDate to ten days after upperDate.
            // parse reads only the leading "dd.MM.yyyy" and ignores the rest, e.g. a lowerDate of
            // "05.03.2021 14:30" starts the axis at 23.02.2021.
            DateFormat chartFormatter = new SimpleDateFormat("dd.MM.yyyy");
            Date lowerDateTime = chartFormatter.parse(lowerDate);
            Calendar c1 = Calendar.getInstance();
            c1.setTime(lowerDateTime);
            c1.add(Calendar.DAY_OF_MONTH, -10);
            Date upperDateTime = chartFormatter.parse(upperDate);
            Calendar c2 = Calendar.getInstance();
            c2.setTime(upperDateTime);
            c2.add(Calendar.DAY_OF_MONTH, 10);
            DateAxis dateAxis = new DateAxis();
            plot.setDomainAxis(dateAxis);
            dateAxis.setDateFormatOverride(chartFormatter);
            dateAxis.setAutoRange(false);
            dateAxis.setRange(c1.getTime(), c2.getTime());
            ((DateAxis) plot.getDomainAxis()).setAutoRangeMinimumSize(2678400000L);
            // The minimum auto-range width set just above is 31 days in milliseconds. For a
            // limited range it becomes the day count times 86400000, e.g. 92 days gives 7948800000
            // ms, computed in long. It matters only once the axis auto-ranges again, because
            // setRange fixed the span here.
            if (graphRangeInDays < Integer.MAX_VALUE) {
                ((DateAxis) plot.getDomainAxis()).setAutoRangeMinimumSize(86400000L * graphRangeInDays.intValue());
            }
            plot.getDomainAxis().setTickLabelFont(plot.getDomainAxis().getTickLabelFont().deriveFont(12.0f * (evaClient.getFontSizeFactor())));
            plot.getRangeAxis().setTickLabelFont(plot.getRangeAxis().getTickLabelFont().deriveFont(12.0f * (evaClient.getFontSizeFactor())));
            // The band series are drawn as dataset 1 with their own renderer in green, and the
            // plot's foreground alpha of 0.5 applies to everything drawn.
            XYItemRenderer renderer2 = new MyXYDifferenceRenderer(green, green, false);
            renderer2.setSeriesPaint(0, green);
            renderer2.setSeriesPaint(1, green);
            plot.setDataset(1, normwerteCollection);
            plot.setRenderer(1, renderer2);
            plot.setForegroundAlpha(0.5f);
            plot.setRangeZeroBaselineVisible(true);
            // A fixed legend lists only the two eyes, so the band series get no legend entries.
            LegendItemCollection legendItems = new LegendItemCollection();
            legendItems.add(new LegendItem("Auge rechts", Color.BLUE));
            legendItems.add(new LegendItem("Auge links", evaClient.getAbasoftRot()));
            plot.setFixedLegendItems(legendItems);
            // The renderer of dataset 0 colours series 0 (right) blue and series 1 (left) in the
            // client's red, matching the legend, and it shows filled point markers when it is a
            // line-and-shape renderer.
            XYItemRenderer renderer = plot.getRenderer();
            renderer.setSeriesPaint(0, Color.BLUE);
            renderer.setSeriesPaint(1, evaClient.getAbasoftRot());
            if (renderer instanceof XYLineAndShapeRenderer) {
                XYLineAndShapeRenderer renderer3 = (XYLineAndShapeRenderer) renderer;
                renderer3.setSeriesShapesVisible(0, true);
                renderer3.setSeriesShapesVisible(1, true);
                renderer3.setSeriesShapesFilled(0, true);
                renderer3.setSeriesShapesFilled(1, true);
            }
            // The panel's preferred size is 80% of the screen in each direction.
            Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
            Double height = screenSize.height * 0.80;
            Double width = screenSize.width * 0.80;
            // The first call creates the ChartPanel and adds it here; later calls only swap the
            // chart, keeping the panel's mouse-wheel and zoom settings and its place in the
            // layout. Its createChartPrintJob is overridden with an empty body, so the panel's
            // print action does nothing.
            if (chartPanel == null) {
                chartPanel = new ChartPanel(chart, width.intValue(), height.intValue(), Integer.valueOf(5), Integer.valueOf(5), Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, false, false, true, false) {
                    public void createChartPrintJob() {
                    }
                };
                chartPanel.setMouseWheelEnabled(true);
                chartPanel.setMouseZoomable(true);
                chartPanel.setRangeZoomable(true);
                this.add(chartPanel, JideBorderLayout.CENTER);
            } else {
                chartPanel.setChart(chart);
            }
        } catch (ParseException ex) {
            // If a bound cannot be parsed, the new chart is not put into the panel, and the
            // previous one, if any, stays visible.
            Logger.getLogger(AIDGrafikMainPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
