package de.dalredor.EVAClient.module.mpss.gui;

import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.combobox.ListExComboBoxSearchable;
import com.jidesoft.grid.ListComboBoxShrinkSearchableSupport;

import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.module.mpss.MPSS;
import de.dalredor.EVAClient.module.mpss.dialogs.MpssIndexDialog;
import de.dalredor.EVAClient.module.mpss.utils.Constants;
import de.dalredor.EVAClient.module.mpss.utils.DBHandler;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MpssIndexPanel implements ItemListener
{
    public JPanel mpssPanel;

    public JPanel mpssMainPanel;
    public JPanel mpssCenterPanel;
    public JPanel mpssTopPanel;
    public JPanel mpssBottomPanel;
    public JPanel mpssResultPanel;
    public JPanel mpssResultPanel1;
    public JPanel mpssResultPanel2;
    public JPanel mpssResultPanel4;

    /**
     * Empty MigLayout panels used only as filler cells, so that the legend and result labels in
     * the bottom rows line up with the right-hand columns.
     */
    public JPanel mpssEmptyPanel;
    public JPanel mpssEmptyPanel1;
    public JPanel mpssEmptyPanel2;
    public JPanel mpssEmptyPanel3;
    public JPanel mpssEmptyPanel4;
    public JPanel mpssEmptyPanel5;
    public JPanel mpssEmptyPanel6;

    protected MpssIndexDialog mpssIndexDialog;

    /**
     * Every box offers the same three values, 1 to 3. The sum methods group them as follows: cb1
     * to cb3 are axis 1, cb4 is axis 2, cb5 and cb6 are axis 3, and cb7 to cb10 are axis 4.
     */
    protected ListExComboBox cb1;//1.Achse Auftretenshaufigkeit
    protected ListExComboBox cb2;//1.achse Dauer der Episoden
    protected ListExComboBox cb3;//1. Achse Intensitatswechsel
    protected ListExComboBox cb4;//2.Achse Schmerzbild
    protected ListExComboBox cb5;//3.Achse Medikamenteneinnahme
    protected ListExComboBox cb6;//3.Achse Anzahl der Entzugsbehandlungen
    protected ListExComboBox cb7;//4.Achse Wechsel des personlichen Arztes
    protected ListExComboBox cb8;//4.Achse Schmerzbedingte Krankenhausaufenthalte
    protected ListExComboBox cb9;//4.Achse Schmerzbedingte Operationen
    protected ListExComboBox cb10;//4.Achse schmerzbedingte Rehabilitationsmassnahmen

    private JLabel lb1;//1.achse
    private JLabel lb2;
    private JLabel lb3;
    private JLabel lb4;
    private JLabel lb5;
    private JLabel lb6;
    private JLabel lb7;
    private JLabel lb8;
    private JLabel lb9;//2. Achse
    private JLabel lb10;//Schmerzbild
    private JLabel lb11;
    private JLabel lb12;
    private JLabel lb13;
    private JLabel lb14;//3. Achse
    private JLabel lb15;//Medikamenteneinnahme
    private JLabel lb16;
    private JLabel lb17;
    private JLabel lb18;
    private JLabel lb19;
    private JLabel lb20;
    private JLabel lb21;
    private JLabel lb22;//anzahl der entzugsbehandlungen
    private JLabel lb23;
    private JLabel lb24;
    private JLabel lb25;
    private JLabel lb26;//4. Achse
    private JLabel lb27;
    private JLabel lb28;
    private JLabel lb29;
    private JLabel lb30;
    private JLabel lb31;
    private JLabel lb32;
    private JLabel lb33;
    private JLabel lb34;
    private JLabel lb35;//Operationen
    private JLabel lb36;
    private JLabel lb37;
    private JLabel lb38;
    private JLabel lb39;//Rehabilitationsmassnahmen
    private JLabel lb40;
    private JLabel lb41;
    private JLabel lb42;
    private JLabel lb43;//Dauer
    private JLabel lb44;
    private JLabel lb45;
    private JLabel lb46;
    private JLabel lb47;//Intensitatswechsel
    private JLabel lb48;
    private JLabel lb49;
    private JLabel lb50;

    /**
     * lb51 to lb54 hold the sum of axes 1 to 4 as text. They are filled by itemStateChanged and
     * blanked by loadDokumentation when a box of that axis is empty.
     */
    private JLabel lb51;//ergebnis erste achse
    private JLabel lb52;
    private JLabel lb53;
    private JLabel lb54;

    /**
     * lb55 to lb58 hold the stage of axes 1 to 4 as exactly "I", "II" or "III", or as empty text.
     * getGesamtStadium parses these texts back into numbers, so their spelling must not change.
     */
    private JLabel lb55;//ergebnis erste achse stadium
    private JLabel lb56;
    private JLabel lb57;
    private JLabel lb58;

    /**
     * lb60 shows the total of all axis sums, lb67 the total of the four stage numbers, and lb62
     * the overall stage taken from lb67. lb64 to lb66 form the static legend for that mapping.
     */
    private JLabel lb59;//Addition der Achsensumme
    private JLabel lb60;//ergebnis der addition
    private JLabel lb61;//Addition der Achsenstadium
    private JLabel lb62;//Gesamtstadium
    private JLabel lb63;
    private JLabel lb64; //gesamtstadium 4-6
    private JLabel lb65; //7-8
    private JLabel lb66; //9-12
    private JLabel lb67; //summe

    /**
     * Creates a new instance of MpssIndexPanel
     *
     * @param mpssIndexDialog
     */
    public MpssIndexPanel(MpssIndexDialog mpssIndexDialog)
    {
        // The dialog is stored before the components are built. Every other method depends on the
        // fields that initComponents assigns.
        this.mpssIndexDialog = mpssIndexDialog;
        initComponents();
    }

    /**
     * Init the gui elements of the MPSS panel
     */
    public void initComponents()
    {
        // Calling this again replaces every box, label and panel field with new instances. Any
        // panel obtained earlier from getMpssPanel then no longer reflects this object's state.
        mpssMainPanel = new JPanel(new BorderLayout());
        mpssMainPanel.setBackground(java.awt.Color.WHITE);

        mpssTopPanel = new JPanel(new MigLayout());
        mpssTopPanel.setBackground(java.awt.Color.WHITE);

        mpssCenterPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        mpssCenterPanel.setBackground(java.awt.Color.WHITE);

        mpssResultPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        mpssResultPanel.setBackground(java.awt.Color.WHITE);

        mpssBottomPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        mpssBottomPanel.setBackground(java.awt.Color.WHITE);

        // All ten boxes are built from this one array. The values 1 to 3 match the numbered answer
        // lines shown beside each box.
        Integer[] comboBoxListe = {1, 2, 3};

        cb1 = new ListExComboBox(comboBoxListe);
        new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(cb1));
        cb1.setRenderer(new CommonComboBoxRenderer());
        cb1.setBackground(new Color(210, 230, 255));
        // Each box reports to itemStateChanged. A change to any single box therefore recomputes
        // all four axes and the totals.
        cb1.addItemListener(this);

        cb2 = new ListExComboBox(comboBoxListe);
        new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(cb2));
        cb2.setRenderer(new CommonComboBoxRenderer());
        cb2.setBackground(new Color(210, 230, 255));
        cb2.addItemListener(this);

        cb3 = new ListExComboBox(comboBoxListe);
        new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(cb3));
        cb3.setRenderer(new CommonComboBoxRenderer());
        cb3.setBackground(new Color(210, 230, 255));
        cb3.addItemListener(this);

        cb4 = new ListExComboBox(comboBoxListe);
        new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(cb4));
        cb4.setRenderer(new CommonComboBoxRenderer());
        cb4.setBackground(new Color(210, 230, 255));
        cb4.addItemListener(this);

        cb5 = new ListExComboBox(comboBoxListe);
        new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(cb5));
        cb5.setRenderer(new CommonComboBoxRenderer());
        cb5.setBackground(new Color(210, 230, 255));
        cb5.addItemListener(this);

        cb6 = new ListExComboBox(comboBoxListe);
        new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(cb6));
        cb6.setRenderer(new CommonComboBoxRenderer());
        cb6.setBackground(new Color(210, 230, 255));
        cb6.addItemListener(this);

        cb7 = new ListExComboBox(comboBoxListe);
        new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(cb7));
        cb7.setRenderer(new CommonComboBoxRenderer());
        cb7.setBackground(new Color(210, 230, 255));
        cb7.addItemListener(this);

        cb8 = new ListExComboBox(comboBoxListe);
        new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(cb8));
        cb8.setRenderer(new CommonComboBoxRenderer());
        cb8.setBackground(new Color(210, 230, 255));
        cb8.addItemListener(this);

        cb9 = new ListExComboBox(comboBoxListe);
        new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(cb9));
        cb9.setRenderer(new CommonComboBoxRenderer());
        cb9.setBackground(new Color(210, 230, 255));
        cb9.addItemListener(this);

        cb10 = new ListExComboBox(comboBoxListe);
        new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(cb10));
        cb10.setRenderer(new CommonComboBoxRenderer());
        cb10.setBackground(new Color(210, 230, 255));
        cb10.addItemListener(this);

        // In MigLayout these four titles head the four grid columns used below: the answer text,
        // the box (Wert), the axis sum and the axis stage.
        lb1 = createTitelLabel("Achse 1: Zeitliche Aspekte");
        lb2 = createTitelLabel("Wert  ");
        lb3 = createTitelLabel("Achsensumme");
        lb4 = createTitelLabel("Achsenstadium ");

        //Haufigkeit Auftretenshaufigkeit
        lb5 = createHeadingLabel("Auftretenshäufigkeit");
        lb6 = createLabel("      1. einmal täglich oder seltener");
        lb7 = createLabel("      2. mehrmals täglich");
        lb8 = createLabel("      3. dauernd");
        //Dauer der Episoden
        lb43 = createHeadingLabel("Dauer");
        lb44 = createLabel("      1. bis zu mehreren Stunden");
        lb45 = createLabel("      2. mehrere Tage");
        lb46 = createLabel("      3. länger als eine Woche oder dauernd");
        //Intensitatswechsel
        lb47 = createHeadingLabel("Intensitätswechsel");
        lb48 = createLabel("      1. häufig");
        lb49 = createLabel("      2. gelegentlich");
        lb50 = createLabel("      3. nie");
        //Achse 2
        //Raumliche Aspekte
        lb9 = createTitelLabel("Achse 2: Räumliche Aspekte");
        //Schmerzbild
        lb10 = createHeadingLabel("Schmerzbild");
        lb11 = createLabel("      1. monolokulär");
        lb12 = createLabel("      2. bilokulär");
        lb13 = createLabel("      3. multilokulär oder Panalgesie");
        //Achse 3
        //Medikamenteneinnahmeverhalten
        lb14 = createTitelLabel("Achse 3: Medikamenteneinnahmeverhalten");
        //Medikamenteneinnahme
        lb15 = createHeadingLabel("Medikamenteneinnahme");
        lb16 = createLabel("      1. unregelmäßiger Gebrauch von");
        lb17 = createLabel("         max.2 peripheren Analgetika");
        lb18 = createLabel("      2. max.3 peripheren Analgetika,");
        lb19 = createLabel("         höchstens 2 regelmäßig");
        lb20 = createLabel("      3. regelmäßig mehr als 2 periphere");
        lb21 = createLabel("         Analgetika oder zentralwirkende Analgetika");
        //anzahl der entzugsbehandlungen
        lb22 = createHeadingLabel("Anzahl der Entzugsbehandlungen");
        lb23 = createLabel("      1. keine");
        lb24 = createLabel("      2. eine");
        lb25 = createLabel("      3. mehr als eine Entzugsbehandlung");
        //Achse 4
        //Inanspruchnahme des Gesundheitswesens
        lb26 = createTitelLabel("Achse 4: Inanspruchnahme des Gesundheitswesens");
        //wechsel des personlichen Arztes
        lb27 = createHeadingLabel("Wechsel des persönlichen Arztes");
        lb28 = createLabel("      1. kein Wechsel");
        lb29 = createLabel("      2. max 3 Wechsel");
        lb30 = createLabel("      3. mehr als 3 Wechsel");
        //Schmerzbedingte Krankenhausaufenthalte
        lb31 = createHeadingLabel("Schmerzbedingte Krankenhausaufenthalte");
        lb32 = createLabel("      1. bis 1");
        lb33 = createLabel("      2. 2 bis 3");
        lb34 = createLabel("      3. mehr als 3");
        //Operationen
        lb35 = createHeadingLabel("Schmerzbedingte Operationen");
        lb36 = createLabel("      1. bis 1");
        lb37 = createLabel("      2. 2 bis 3");
        lb38 = createLabel("      3. mehr als 3");
        //Rehabilitationsmassnahmen
        lb39 = createHeadingLabel("Schmerzbedingte Rehabilitationsmaßnahmen");
        lb40 = createLabel("      1. keine");
        lb41 = createLabel("      2. bis 2");
        lb42 = createLabel("      3. mehr als 2");

        //Ergebnis
        lb51 = createTitelLabel("");
        lb52 = createTitelLabel("");
        lb53 = createTitelLabel("");
        lb54 = createTitelLabel("");

        lb55 = createTitelLabel("");
        lb56 = createTitelLabel("");
        lb57 = createTitelLabel("");
        lb58 = createTitelLabel("");
        //Addition
        lb59 = createTitelLabel("Addition der Achsensumme  ");
        lb61 = createTitelLabel("Addition der Achsenstadium");
        lb60 = createTitelLabel("");//ergebnis
        // Coloured borders mark the three result cells: green for the total of sums (lb60), red
        // for the overall stage (lb62) and yellow for the stage total (lb67).
        lb60.setBorder(BorderFactory.createLineBorder(java.awt.Color.GREEN, 3));
        lb62 = createTitelLabel("");
        lb62.setBorder(BorderFactory.createLineBorder(java.awt.Color.RED, 3));
        lb63 = createTitelLabel("Gesamtstadium       ");
        // The legend states the same thresholds that itemStateChanged and loadDokumentation apply
        // to the stage total: 4 to 6 gives I, 7 to 8 gives II and 9 to 12 gives III.
        lb64 = createTitelLabel("4 - 6               I ");
        lb65 = createTitelLabel("7 - 8               II ");
        lb66 = createTitelLabel("9 - 12              III ");
        lb67 = createTitelLabel("");
        lb67.setBorder(BorderFactory.createLineBorder(java.awt.Color.YELLOW, 3));

        // The BorderLayout panel created at the top of this method is replaced here, and this
        // MigLayout panel is the one getMpssPanel returns. A "wrap" constraint ends the current
        // grid row.
        mpssMainPanel = new JPanel(new MigLayout());
        mpssMainPanel.add(lb1, "gap right 30");//1. achse
        mpssMainPanel.add(lb2, "align center, gap right 30");
        mpssMainPanel.add(lb3, "gap right 30");
        mpssMainPanel.add(lb4, "align right ,wrap");//Achsenstadium
        mpssMainPanel.add(lb5, "wrap");//Auftretenshaufigkeit
        mpssMainPanel.add(lb6, "wrap");
        // Each box is added on the row of its second answer line, so it sits vertically centred
        // beside the three options. The first box of an axis also gets that axis's sum and stage
        // labels in the same row.
        mpssMainPanel.add(lb7, "gap right 30");
        mpssMainPanel.add(cb1, "align center, gap right 30");
        mpssMainPanel.add(lb51, "align center");
        mpssMainPanel.add(lb55, "align center,wrap");
        mpssMainPanel.add(lb8, "wrap"); //dauernd
        mpssMainPanel.add(lb43, "wrap"); //Dauer der episoden
        mpssMainPanel.add(lb44, "wrap");
        mpssMainPanel.add(lb45, "gap right 30");
        mpssMainPanel.add(cb2, "align center, gap right 30,wrap");
        mpssMainPanel.add(lb46, "wrap");
        mpssMainPanel.add(lb47, "wrap"); //intensitatswechsel
        mpssMainPanel.add(lb48, "wrap");
        mpssMainPanel.add(lb49, "gap right 30");
        mpssMainPanel.add(cb3, "align center,gap right 30,wrap");
        mpssMainPanel.add(lb50, "wrap");

        //Achse 2

        mpssMainPanel.add(lb15, "wrap");
        mpssMainPanel.add(lb9, "wrap");
        mpssMainPanel.add(lb10, "wrap");
        mpssMainPanel.add(lb11, "wrap");
        mpssMainPanel.add(lb12, "gap right 30");
        mpssMainPanel.add(cb4, "align center,gap right 30");
        mpssMainPanel.add(lb52, "align center");
        mpssMainPanel.add(lb56, "align center, wrap");

        mpssMainPanel.add(lb13, "wrap");
        //Achse3
        mpssMainPanel.add(lb14, "wrap");//medikamenteneinnahmeverhalten
        mpssMainPanel.add(lb15, "wrap"); //medikamenteneinnahme
        mpssMainPanel.add(lb16, "wrap");
        mpssMainPanel.add(lb17, "wrap");
        mpssMainPanel.add(lb18, "gap right 30");
        mpssMainPanel.add(cb5, "align center,gap right 30");
        mpssMainPanel.add(lb53, "align center");
        mpssMainPanel.add(lb57, "align center,wrap");

        mpssMainPanel.add(lb19, "wrap");
        mpssMainPanel.add(lb20, "wrap");
        mpssMainPanel.add(lb21, "wrap");

        mpssMainPanel.add(lb22, "wrap");//anzahl der entzugsbehandlungen
        mpssMainPanel.add(lb23, "wrap");
        mpssMainPanel.add(lb24, "gap right 30");
        mpssMainPanel.add(cb6, "align center,gap right 30,wrap");
        mpssMainPanel.add(lb25, "wrap");
        //achse4
        mpssMainPanel.add(lb26, "wrap");//inanspruchnahme der gesundheitswesens
        mpssMainPanel.add(lb27, "wrap");//wechsel des personlichen arztes
        mpssMainPanel.add(lb28, "wrap");
        mpssMainPanel.add(lb29, "gap right 30");
        mpssMainPanel.add(cb7, "align center,gap right 30");
        mpssMainPanel.add(lb54, "align center");
        mpssMainPanel.add(lb58, "align center,wrap");
        mpssMainPanel.add(lb30, "wrap");

        mpssMainPanel.add(lb31, "wrap");//schmerzbedingte krankenhausaufenthalte
        mpssMainPanel.add(lb32, "wrap");
        mpssMainPanel.add(lb33, "gap right 30");
        mpssMainPanel.add(cb8, "align center,gap right 30,wrap");
        mpssMainPanel.add(lb34, "wrap");

        mpssMainPanel.add(lb35, "wrap");//schmerzbedingte operationen
        mpssMainPanel.add(lb36, "wrap");
        mpssMainPanel.add(lb37, "gap right 30");
        mpssMainPanel.add(cb9, "align center,gap right 30,wrap");
        mpssMainPanel.add(lb38, "wrap");

        mpssMainPanel.add(lb39, "gap right 30, wrap");//rehabilitationsmassnahmen
        mpssMainPanel.add(lb40, "gap right 30,wrap");
        mpssMainPanel.add(lb41, "gap right 30");
        mpssMainPanel.add(cb10, "align center,gap right 30"); //dropdown liste
        //Addition
        mpssEmptyPanel3 = new JPanel(new MigLayout());
        mpssMainPanel.add(mpssEmptyPanel3);
        mpssMainPanel.add(lb64, "align center, wrap");
        mpssMainPanel.add(lb42, "gap right 30");
        mpssEmptyPanel4 = new JPanel(new MigLayout());
        mpssMainPanel.add(mpssEmptyPanel4);
        mpssEmptyPanel5 = new JPanel(new MigLayout());
        mpssMainPanel.add(mpssEmptyPanel5);
        mpssEmptyPanel6 = new JPanel(new MigLayout());
        mpssMainPanel.add(mpssEmptyPanel6);
        mpssMainPanel.add(lb65, "align center,wrap");
        mpssResultPanel = new JPanel(new MigLayout());
        mpssResultPanel1 = new JPanel(new MigLayout());
        mpssResultPanel2 = new JPanel(new MigLayout());

        //Addition
        mpssMainPanel.add(lb59, "align center");//Achsensumme
        mpssMainPanel.add(mpssResultPanel);
        mpssMainPanel.add(lb60, "align center");
        mpssMainPanel.add(lb66, "align center, wrap");
        mpssMainPanel.add(lb61, "align center");//Achsenstadium
        mpssMainPanel.add(mpssResultPanel1);
        mpssMainPanel.add(mpssEmptyPanel6);
        mpssMainPanel.add(lb67, "gap right 50,wrap");
        mpssMainPanel.add(lb63, "align center");
        mpssResultPanel4 = new JPanel(new MigLayout());
        mpssMainPanel.add(mpssResultPanel4);
        mpssEmptyPanel = new JPanel(new MigLayout());
        mpssMainPanel.add(mpssEmptyPanel);
        mpssMainPanel.add(lb62, "align right 30");
    }

    /**
     * Creates a title label whose font is bold and three points larger than the default, coloured
     * with Constants.BACKGROUNDCOLOR. It is also used for the result labels, which start empty and
     * receive their text later.
     */
    protected JLabel createTitelLabel(String value)
    {
        JLabel lab = new JLabel(value);
        Font font = lab.getFont();
        font = font.deriveFont(Font.BOLD, font.getSize() + 3);
        lab.setFont(font);
        lab.setForeground(Constants.BACKGROUNDCOLOR);
        return lab;
    }

    /**
     * Creates a new label with the property heading and the given text
     *
     * @param value the text for the label
     * @return a label with the given text
     */
    protected JLabel createHeadingLabel(String value)
    {
        JLabel lab = new JLabel(value);
        Font font = lab.getFont();
        font = font.deriveFont(Font.BOLD, font.getSize() + 2);
        lab.setFont(font);
        lab.setForeground(java.awt.Color.black);
        return lab;
    }

    /**
     * Creates a new label with an enlarged font and the given text
     *
     * @param value the text for the label
     * @return a label with the given text
     */
    protected JLabel createLabel(String value)
    {
        // Used for the numbered answer lines under each heading, drawn in black.
        JLabel lab = new JLabel(value);
        Font font = lab.getFont();
        font = font.deriveFont(font.getSize() + 2);
        lab.setFont(font);
        lab.setForeground(java.awt.Color.black);
        return lab;
    }

    /**
     * Returns the MigLayout panel built in initComponents. The mpssPanel field is not what is
     * returned.
     */
    public JPanel getMpssPanel()
    {
        return mpssMainPanel;
    }

    /**
     * Returns the axis 1 sum of cb1 to cb3 as text, from "3" to "9", or "0" if any of the three
     * boxes has no selection. The casts rely on the items being the Integer values from
     * initComponents.
     */
    private String getSelectedItem1()
    {
        int value = 0;
        if (cb1.getSelectedItem() != null && cb2.getSelectedItem() != null && cb3.getSelectedItem() != null)
        {
            value = (Integer) cb1.getSelectedItem() + (Integer) cb2.getSelectedItem() + (Integer) cb3.getSelectedItem();
        }
        return String.valueOf(value);
    }

    /**
     * Returns the value of cb4, "1" to "3", or "0" if nothing is selected. For axis 2 the sum is
     * the single value.
     */
    private String getSelectedItem2()
    {
        int value = 0;
        if (cb4.getSelectedItem() != null)
        {
            value = (Integer) cb4.getSelectedItem();
        }
        return String.valueOf(value);
    }

    /**
     * Returns cb5 plus cb6 as text, from "2" to "6", or "0" if either box is empty.
     */
    private String getSelectedItem3()
    {
        int value = 0;
        if (cb5.getSelectedItem() != null && cb6.getSelectedItem() != null)
        {
            value = (Integer) cb5.getSelectedItem() + (Integer) cb6.getSelectedItem();
        }
        return String.valueOf(value);
    }

    /**
     * Returns the sum of cb7 to cb10 as text, from "4" to "12", or "0" if any of the four boxes is
     * empty.
     */
    private String getSelectedItem4()
    {
        int value = 0;
        if (cb7.getSelectedItem() != null && cb8.getSelectedItem() != null && cb9.getSelectedItem() != null && cb10.getSelectedItem() != null)
        {
            value = (Integer) cb7.getSelectedItem() + (Integer) cb8.getSelectedItem() + (Integer) cb9.getSelectedItem() + (Integer) cb10.getSelectedItem();
        }
        return String.valueOf(value);
    }

    /**
     * Adds the four axis sums after parsing their text back to int. An incomplete axis contributes
     * 0. With every box set, the result lies between 10 and 30; for example, all boxes at 2 give 6
     * + 2 + 4 + 8 = 20.
     */
    private String getAddition()
    {
        int value = 0;
        value = Integer.valueOf(getSelectedItem4()) + Integer.valueOf(getSelectedItem1()) + Integer.valueOf(getSelectedItem3()) + Integer.valueOf(getSelectedItem2());
        return String.valueOf(value);
    }

    /**
     * Converts each axis stage label to a number: "I" is 1, "II" is 2, "III" is 3, and any other
     * text, including empty, is 0. It returns the sum of the four as text. With all axes staged
     * the result ranges from 4 to 12; for example, I, II, II and III give 8.
     */
    private String getGesamtStadium()
    {
        String value1 = "", value2 = "", value3 = "", value4 = "";
        int value5 = 0, value6 = 0, value7 = 0, value8 = 0, val = 0;
        value1 = lb55.getText();
        value2 = lb56.getText();
        value3 = lb57.getText();
        value4 = lb58.getText();
        if (value1.equals("I"))
        {
            value5 = 1;
        }
        if (value1.equals("II"))
        {
            value5 = 2;
        }
        if (value1.equals("III"))
        {
            value5 = 3;
        }

        value2 = lb56.getText();
        if (value2.equals("I"))
        {
            value6 = 1;
        }
        if (value2.equals("II"))
        {
            value6 = 2;
        }
        if (value2.equals("III"))
        {
            value6 = 3;
        }
        value3 = lb57.getText();
        if (value3.equals("I"))
        {
            value7 = 1;
        }
        if (value3.equals("II"))
        {
            value7 = 2;
        }
        if (value3.equals("III"))
        {
            value7 = 3;
        }
        value4 = lb58.getText();
        if (value4.equals("I"))
        {
            value8 = 1;
        }
        if (value4.equals("II"))
        {
            value8 = 2;
        }
        if (value4.equals("III"))
        {
            value8 = 3;
        }
        val = value5 + value6 + value7 + value8;
        return String.valueOf(val);
    }

    /**
     * Only SELECTED events are handled. The DESELECTED event that accompanies a change is ignored,
     * so each change triggers one recalculation.
     */
    @Override
    public void itemStateChanged(ItemEvent e)
    {
        // An axis is recomputed only when all of its boxes are set. Otherwise its sum and stage
        // labels keep whatever text they already had.
        int slectedValue = 0;
        if (e.getStateChange() == ItemEvent.SELECTED)
        {
            //achse1
            if (cb1.getSelectedItem() != null && cb2.getSelectedItem() != null && cb3.getSelectedItem() != null)
            {
                lb51.setText(getSelectedItem1());
                slectedValue = Integer.valueOf(lb51.getText());
                if (slectedValue <= 3)
                {
                    lb55.setText("I");
                } else if (slectedValue <= 6)
                {
                    lb55.setText("II");
                } else if (slectedValue <= 9)
                {
                    lb55.setText("III");
                }
            }

            //achse 2
            if (cb4.getSelectedItem() != null)
            {
                lb52.setText(getSelectedItem2());
                slectedValue = Integer.valueOf(lb52.getText());
                // For axis 2 the stage follows the single value directly: 1 gives I, 2 gives II
                // and 3 gives III.
                if (slectedValue == 1)
                {
                    lb56.setText("I");
                } else if (slectedValue == 2)
                {
                    lb56.setText("II");
                } else if (slectedValue == 3)
                {
                    lb56.setText("III");
                }
            }
            //achse 3
            if (cb5.getSelectedItem() != null && cb6.getSelectedItem() != null)
            {
                lb53.setText(getSelectedItem3());
                slectedValue = Integer.valueOf(lb53.getText());
                // The axis 3 sum runs from 2 to 6. A sum of 2 gives I, 3 or 4 gives II, and 5 or 6
                // gives III; for example, 2 + 3 = 5 gives III.
                if (slectedValue == 2)
                {
                    lb57.setText("I");
                } else if (slectedValue <= 4)
                {
                    lb57.setText("II");
                } else if (slectedValue <= 6)
                {
                    lb57.setText("III");
                }
            }
            //achse4
            if (cb7.getSelectedItem() != null && cb8.getSelectedItem() != null && cb9.getSelectedItem() != null && cb10.getSelectedItem() != null)
            {
                lb54.setText(getSelectedItem4());
                slectedValue = Integer.valueOf(lb54.getText());
                // The axis 4 sum runs from 4 to 12. A sum of 4 gives I, 5 to 8 gives II, and 9 to
                // 12 gives III; for example, 2 + 2 + 1 + 3 = 8 gives II.
                if (slectedValue <= 4)
                {
                    lb58.setText("I");
                } else if (slectedValue <= 8)
                {
                    lb58.setText("II");
                } else if (slectedValue <= 12)
                {
                    lb58.setText("III");
                }
            }
            //Achsensumme
            lb60.setText(" " + getAddition() + " ");
            //Gesamtstadium
            slectedValue = Integer.valueOf(getGesamtStadium());
            // The stage total is computed before this line and again inside it; both calls read
            // the same labels and give the same value.
            lb67.setText(" " + getGesamtStadium() + " ");
            // This maps the stage total to the overall stage. Axes without a stage count as 0, so
            // an incomplete form can total less than 4 and still shows " I ". For example, a total
            // of 9 gives " III ".
            if (slectedValue <= 6)
            {
                lb62.setText(" I ");
            } else if (slectedValue <= 8)
            {
                lb62.setText(" II ");
            } else if (slectedValue <= 12)
            {
                lb62.setText(" III ");
            }

        }
    }

    /**
     * Stores the ten box values and a completeness flag through DBHandler, then runs an M command
     * on the EVA connection and sends a terminal code. The datum string is passed unchanged to
     * both.
     */
    public void saveDocumentation(String datum)
    {
        try
        {
            String values = "";
            String completed = "0";
            // The ten answers are joined in box order cb1 to cb10 with "$&" between them and no
            // trailing separator. An unselected box gives an empty field, for example
            // "1$&2$&$&3$&...". loadDokumentation reads the fields back by position, so this order
            // must stay the same in both methods.
            values += (cb1.getSelectedItem() != null ? cb1.getSelectedItem().toString() : "") + "$&";
            values += (cb2.getSelectedItem() != null ? cb2.getSelectedItem().toString() : "") + "$&";
            values += (cb3.getSelectedItem() != null ? cb3.getSelectedItem().toString() : "") + "$&";
            values += (cb4.getSelectedItem() != null ? cb4.getSelectedItem().toString() : "") + "$&";
            values += (cb5.getSelectedItem() != null ? cb5.getSelectedItem().toString() : "") + "$&";
            values += (cb6.getSelectedItem() != null ? cb6.getSelectedItem().toString() : "") + "$&";
            values += (cb7.getSelectedItem() != null ? cb7.getSelectedItem().toString() : "") + "$&";
            values += (cb8.getSelectedItem() != null ? cb8.getSelectedItem().toString() : "") + "$&";
            values += (cb9.getSelectedItem() != null ? cb9.getSelectedItem().toString() : "") + "$&";
            values += (cb10.getSelectedItem() != null ? cb10.getSelectedItem().toString() : "");
            // The flag is "1" only when all ten boxes are set, as checked by isCompleted.
            // Otherwise it stays "0", so a partly filled form can still be stored.
            if (isCompleted())
            {
                completed = "1";
            }
            DBHandler.savePatientDaten(datum, values, completed);//speicherung der Dokumentationswerte
            // This is the overall stage text including its surrounding spaces, for example " II ".
            // It is embedded into the command as is.
            String value = lb62.getText();
            // Builds an M command line that does two things. First, it DOes the routine
            // ablage^MPSS with the patient ID, the date, the stage text and the documentation
            // abbreviation; only the abbreviation is passed through
            // MumpsHelper.escapeQuotationMarks. Second, it SETs a ^XKO node keyed by the EIO value
            // and "XKOPF_" plus the random ID, giving it that same random ID as its value.
            String anweisung = "D ablage^MPSS(\"" + MPSS.patient.getPatientID() + "\",\"" + datum + "\",\"" + value + "\",\"" + MumpsHelper.escapeQuotationMarks(MPSS.evaClient.getDokumentationsKuerzel()) + "\") S ^XKO(\"K\",\"" + MPSS.evaClient.getEIO() + "\",\"XKOPF_" + MPSS.evaClient.getEvaRandomID() + "\")=\"" + MPSS.evaClient.getEvaRandomID() + "\"";
            // The command runs in the UCI that the client supplies. The terminal code "X" is sent
            // only after executeCommand has returned without throwing.
            MPSS.evaClient.getEVAConnector().executeCommand(MPSS.evaClient.getUCI(), anweisung);
            MPSS.evaClient.sendEVATerminalCode("X");
        } catch (RemoteException | MumpsExecuteException ex)
        {
            // Failures are only logged and not rethrown, so the caller gets no signal. If the M
            // command fails, the DBHandler call above has already been made.
            Logger.getLogger(MpssIndexPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Load the documentation for the given day
     *
     * @param datum The date for which the documentation should be loaded
     */
    public void loadDokumentation(String datum)
    {
        // keep trailing empty fields so that unselected last values still yield ten entries
        String[] values = DBHandler.getDokumentation(datum).split("\\$\\&", -1);
        // Fields 0 to 9 map to cb1 to cb10 in the order saveDocumentation writes them. A non-empty
        // field is parsed to an Integer so that setSelectedItem matches the Integer items in the
        // box.
        if (!values[0].isEmpty())
        {
            cb1.setSelectedItem(Integer.parseInt(values[0]));
        } else
        {
            // Clearing a box also blanks its axis's sum and stage labels. getGesamtStadium then
            // counts that axis as 0, and getAddition already returns 0 for an incomplete axis.
            cb1.setSelectedItem(null);
            lb51.setText("");
            lb55.setText("");
        }
        if (!values[1].isEmpty())
        {
            cb2.setSelectedItem(Integer.parseInt(values[1]));
        } else
        {
            cb2.setSelectedItem(null);
            lb51.setText("");
            lb55.setText("");
        }
        if (!values[2].isEmpty())
        {
            cb3.setSelectedItem(Integer.parseInt(values[2]));
        } else
        {
            cb3.setSelectedItem(null);
            lb51.setText("");
            lb55.setText("");
        }
        if (!values[3].isEmpty())
        {
            cb4.setSelectedItem(Integer.parseInt(values[3]));
        } else
        {
            cb4.setSelectedItem(null);
            lb52.setText("");
            lb56.setText("");
        }
        if (!values[4].isEmpty())
        {
            cb5.setSelectedItem(Integer.parseInt(values[4]));
        } else
        {
            cb5.setSelectedItem(null);
            lb53.setText("");
            lb57.setText("");
        }
        if (!values[5].isEmpty())
        {
            cb6.setSelectedItem(Integer.parseInt(values[5]));
        } else
        {
            cb6.setSelectedItem(null);
            lb53.setText("");
            lb57.setText("");
        }
        if (!values[6].isEmpty())
        {
            cb7.setSelectedItem(Integer.parseInt(values[6]));
        } else
        {
            cb7.setSelectedItem(null);
            lb54.setText("");
            lb58.setText("");
        }
        if (!values[7].isEmpty())
        {
            cb8.setSelectedItem(Integer.parseInt(values[7]));
        } else
        {
            cb8.setSelectedItem(null);
            lb54.setText("");
            lb58.setText("");
        }
        if (!values[8].isEmpty())
        {
            cb9.setSelectedItem(Integer.parseInt(values[8]));
        } else
        {
            cb9.setSelectedItem(null);
            lb54.setText("");
            lb58.setText("");
        }
        if (!values[9].isEmpty())
        {
            cb10.setSelectedItem(Integer.parseInt(values[9]));
        } else
        {
            cb10.setSelectedItem(null);
            lb54.setText("");
            lb58.setText("");
        }
        // A cleared or unchanged box fires no SELECTED event, so the totals are computed here
        // from the loaded values.
        lb60.setText(" " + getAddition() + " ");
        // The stage total is computed once here and reused for both labels. For example, a stored
        // string of ten 1s gives axis sums 3, 1, 2 and 4, all stage I, so the stage total is 4,
        // the overall stage is " I " and lb60 shows 10.
        int stageSum = Integer.valueOf(getGesamtStadium());
        lb67.setText(" " + stageSum + " ");
        if (stageSum <= 6)
        {
            lb62.setText(" I ");
        } else if (stageSum <= 8)
        {
            lb62.setText(" II ");
        } else if (stageSum <= 12)
        {
            lb62.setText(" III ");
        }

    }

    /**
     * Returns true if the documentation was completed in which all values have been selected
     * and false if not all values were selected for completing the documentation
     *
     * @return true if all values are selected and false if not
     */
    public Boolean isCompleted()
    {
        // This repeats the per-axis null checks for all ten boxes at once. saveDocumentation uses
        // the result to set its completeness flag.
        return (cb1.getSelectedItem() != null && cb2.getSelectedItem() != null && cb3.getSelectedItem() != null && cb4.getSelectedItem() != null && cb5.getSelectedItem() != null && cb6.getSelectedItem() != null && cb7.getSelectedItem() != null && cb8.getSelectedItem() != null && cb9.getSelectedItem() != null && cb10.getSelectedItem() != null);
    }

    /**
     * Handles the enabled attribute of all combo boxes.
     * If isLocked is true, all the combo boxes will be disabled, if false they will be enabled
     *
     * @param isLocked Sets whether the combo boxes are enabled or not
     */
    public void lockComboBox(Boolean isLocked)
    {
        // isLocked is unboxed here, so passing null throws a NullPointerException. Only the boxes
        // change; the labels and their results stay as they are.
        if (isLocked)
        {
            cb1.setEnabled(false);
            cb2.setEnabled(false);
            cb3.setEnabled(false);
            cb4.setEnabled(false);
            cb5.setEnabled(false);
            cb6.setEnabled(false);
            cb7.setEnabled(false);
            cb8.setEnabled(false);
            cb9.setEnabled(false);
            cb10.setEnabled(false);
        } else
        {
            cb1.setEnabled(true);
            cb2.setEnabled(true);
            cb3.setEnabled(true);
            cb4.setEnabled(true);
            cb5.setEnabled(true);
            cb6.setEnabled(true);
            cb7.setEnabled(true);
            cb8.setEnabled(true);
            cb9.setEnabled(true);
            cb10.setEnabled(true);
        }
    }
}
