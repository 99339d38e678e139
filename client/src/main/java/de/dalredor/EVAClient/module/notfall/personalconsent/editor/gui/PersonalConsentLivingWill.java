/*
 * Edits where a living will is kept (a postal address), a short description and the date of the
 * last update, and turns these into an XML fragment. The constructor only builds the form and
 * attaches keystroke length caps; the fields stay empty until load copies values out of an MGlobal
 * under subscripts built from key. checkConstraints reports, for each field, whether its text is
 * within those same caps, since pasted or loaded text can exceed them. save writes the fragment,
 * or an empty string when every text field is empty. The protected element, prefix, logName and
 * key strings are the variable parts of the names that save, load and the log line use.
 */
package de.dalredor.EVAClient.module.notfall.personalconsent.editor.gui;

import com.toedter.calendar.JDateChooser;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAClient.module.notfall.tools.Mappings;
import de.dalredor.EVAClient.module.notfall.tools.PersonalConstraintKey;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

public class PersonalConsentLivingWill extends JPanel {

    /**
     * Last update date. load sets it from the stored ISO date or from the current moment; save
     * falls back to the current moment if it has been cleared.
     */
    private JDateChooser dateChooserLetzteAktualisierung;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JScrollPane jScrollPane1;
    /**
     * Free-text description, capped at 200 characters while typing and wrapped at word boundaries.
     */
    private JTextArea taBeschreibung;
    private JTextField tfAnschriftenzusatz;
    private JTextField tfHausnummer;
    private JTextField tfOrt;
    private JTextField tfPLZ;
    private JTextField tfStrasse;
    /**
     * Country code of the address, capped at three characters while typing.
     */
    private JTextField tfWLC;

    /**
     * Static, so each constructor call replaces the client and logger used by every instance of
     * this class.
     */
    private static EVAClientInterface evaClient;

    private static Logger logger;

    private EVAConnector evaConnector;

    /** Element, attribute prefix and log name of the fragment save writes, and the key load reads (the organ donation panel sets its own). */
    protected String element = "DPE_Patientenverfuegung";
    protected String prefix = "DPE_PV";
    protected String logName = "DPEPatientenverfügung";
    /**
     * Ends in a comma because load appends each field subscript directly: key plus "\"ORT\"" gives
     * the text "PV","ORT".
     */
    protected String key = "\"PV\",";

    /**
     * Font size factor read from the client. It is static, so it holds the value from the most
     * recently constructed panel.
     */
    public static float skalierung;

    /**
     * Creates new form
     */
    public PersonalConsentLivingWill(final EVAClientInterface client, final EVAConnector connector) {
        PersonalConsentLivingWill.evaClient = client;
        PersonalConsentLivingWill.logger = PersonalConsentLivingWill.evaClient.getLogger();
        PersonalConsentLivingWill.skalierung = PersonalConsentLivingWill.evaClient.getFontSizeFactor();

        this.evaConnector = connector;

        // initComponents2 must follow initComponents, because it attaches listeners to fields that
        // initComponents creates. Nothing is loaded here, so callers must call load to show stored
        // values.
        initComponents();
        initComponents2();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        jLabel7 = new JLabel();
        tfStrasse = new JTextField();
        tfHausnummer = new JTextField();
        tfPLZ = new JTextField();
        tfOrt = new JTextField();
        tfWLC = new JTextField();
        jScrollPane1 = new JScrollPane();
        taBeschreibung = new JTextArea();
        dateChooserLetzteAktualisierung = new JDateChooser();
        jLabel8 = new JLabel();
        tfAnschriftenzusatz = new JTextField();

        setBorder(BorderFactory.createEtchedBorder());

        jLabel1.setText("Straße");

        jLabel2.setText("Hausnummer");

        jLabel3.setText("Postleitzahl");

        jLabel4.setText("Ort");

        jLabel5.setText("Wohnsitzländercode");

        jLabel6.setText("Beschreibung");

        jLabel7.setText("Letzte Aktualisierung");

        // The 20 columns by 5 rows set the area's preferred size, which the layout uses as the
        // height of the description row.
        taBeschreibung.setColumns(20);
        taBeschreibung.setLineWrap(true);
        taBeschreibung.setRows(5);
        jScrollPane1.setViewportView(taBeschreibung);

        jLabel8.setText("Anschriftenzusatz");

        final GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Labels sit in one left-aligned column, then a 25-pixel gap, then the inputs. The scroll
        // pane's preferred width of 557 and unbounded maximum set the input column's width and let
        // it grow. The date chooser is right-aligned and also stretchable.
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(jLabel1)
                                        .addComponent(jLabel5)
                                        .addComponent(jLabel6)
                                        .addComponent(jLabel4)
                                        .addComponent(jLabel2)
                                        .addComponent(jLabel3)
                                        .addComponent(jLabel8)
                                        .addComponent(jLabel7))
                                .addGap(25, 25, 25)
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(tfStrasse)
                                        .addComponent(tfHausnummer)
                                        .addComponent(tfPLZ)
                                        .addComponent(tfOrt)
                                        .addComponent(tfWLC)
                                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 557, Short.MAX_VALUE)
                                        .addComponent(tfAnschriftenzusatz)
                                        .addComponent(dateChooserLetzteAktualisierung, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap())
        );
        // Rows run street, house number, postcode, town, country code, address addition,
        // description, date. Single-line rows align on baselines. The description row aligns on
        // top edges so its label sits at the top of the multi-line area. Surplus height goes below
        // the date row.
        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabel1)
                                        .addComponent(tfStrasse, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabel2)
                                        .addComponent(tfHausnummer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabel3)
                                        .addComponent(tfPLZ, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabel4)
                                        .addComponent(tfOrt, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabel5)
                                        .addComponent(tfWLC, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabel8)
                                        .addComponent(tfAnschriftenzusatz, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabel6))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                                        .addComponent(jLabel7)
                                        .addComponent(dateChooserLetzteAktualisierung, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Begrenzt die Eingabelänge der Felder und setzt den Zeilenumbruch der Beschreibung.
     */
    private void initComponents2() {
        // Each listener consumes the typed key once the text has reached its cap; with the test
        // length > 9, typing can bring the postcode to 10 characters but not 11. The caps are 10
        // postcode, 40 town, 46 street, 9 house number, 40 address addition, 3 country code and
        // 200 description, matching checkConstraints. Only keyTyped is filtered, so pasted text
        // and setText calls from load are not limited here.
        tfPLZ.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(final KeyEvent keyEvent) {
                if (tfPLZ.getText().length() > 9) {
                    keyEvent.consume();
                }
            }
        });
        tfOrt.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(final KeyEvent keyEvent) {
                if (tfOrt.getText().length() > 39) {
                    keyEvent.consume();
                }
            }
        });
        tfStrasse.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(final KeyEvent keyEvent) {
                if (tfStrasse.getText().length() > 45) {
                    keyEvent.consume();
                }
            }
        });
        tfHausnummer.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(final KeyEvent keyEvent) {
                if (tfHausnummer.getText().length() > 8) {
                    keyEvent.consume();
                }
            }
        });
        tfAnschriftenzusatz.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(final KeyEvent keyEvent) {
                if (tfAnschriftenzusatz.getText().length() > 39) {
                    keyEvent.consume();
                }
            }
        });
        tfWLC.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(final KeyEvent keyEvent) {
                if (tfWLC.getText().length() > 2) {
                    keyEvent.consume();
                }
            }
        });
        // Word wrap breaks lines between words instead of in the middle of a word.
        taBeschreibung.setLineWrap(true);
        taBeschreibung.setWrapStyleWord(true);
        taBeschreibung.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(final KeyEvent keyEvent) {
                if (taBeschreibung.getText().length() > 199) {
                    keyEvent.consume();
                }
            }
        });
    }

    /**
     * Puts one entry per field into the caller's map, keyed by context plus the
     * PersonalConstraintKey value; the entry is true when the text is within its cap. A
     * 201-character description gives false for the DESC key, while 200 characters gives true.
     * Existing entries under the same key are overwritten and nothing is removed, so one map can
     * gather results from several panels that use different contexts.
     */
    public void checkConstraints(final HashMap<String, Boolean> constraintsCollector, final String context) {
        constraintsCollector.put(context + PersonalConstraintKey.DESC.value(), taBeschreibung.getText().length() <= 200);
        constraintsCollector.put(context + PersonalConstraintKey.ADD.value(), tfAnschriftenzusatz.getText().length() <= 40);
        constraintsCollector.put(context + PersonalConstraintKey.LC.value(), tfWLC.getText().length() <= 3);
        constraintsCollector.put(context + PersonalConstraintKey.STR.value(), tfStrasse.getText().length() <= 46);
        constraintsCollector.put(context + PersonalConstraintKey.HNUMMER.value(), tfHausnummer.getText().length() <= 9);
        constraintsCollector.put(context + PersonalConstraintKey.PLZ.value(), tfPLZ.getText().length() <= 10);
        constraintsCollector.put(context + PersonalConstraintKey.ORT.value(), tfOrt.getText().length() <= 40);
    }

    /**
     * Does nothing when mGlobal is null. Each field's text comes from mGlobal.restore with key
     * plus a fixed subscript, so with the defaults the first read uses "PV","BESCHREIBUNG". A null
     * from restore clears the field, since setText treats null like empty text.
     */
    public void load(final MGlobal mGlobal) {
        if (mGlobal != null) {
            taBeschreibung.setText(mGlobal.restore(key + "\"BESCHREIBUNG\""));
            tfAnschriftenzusatz.setText(mGlobal.restore(key + "\"AZUSATZ\""));
            tfWLC.setText(mGlobal.restore(key + "\"LC\""));
            tfStrasse.setText(mGlobal.restore(key + "\"STRASSE\""));
            tfHausnummer.setText(mGlobal.restore(key + "\"HNUMMER\""));
            tfPLZ.setText(mGlobal.restore(key + "\"PLZ\""));
            tfOrt.setText(mGlobal.restore(key + "\"ORT\""));
            // A stored date must be ISO yyyy-MM-dd, because LocalDate.parse throws on other text;
            // it becomes midnight in the system time zone. With no stored date the chooser shows
            // the current moment, so save would then write today's date.
            final String datum = mGlobal.restore(key + "\"LUPDATE\"");
            if (datum != null) {
                final LocalDate localDate = LocalDate.parse(datum);
                dateChooserLetzteAktualisierung.setDate(Date.from(localDate.atTime(LocalTime.MIDNIGHT).atZone(ZoneId.systemDefault()).toInstant()));
            } else {
                dateChooserLetzteAktualisierung.setDate(Date.from(Instant.now()));
            }
        }
    }

    /**
     * True when all listed fields are empty, which means no living will has been entered. The
     * date is not checked.
     */
    private boolean nodeExistance() {
        // Only emptiness counts: a single space in any field makes this false, and save then
        // writes the fragment.
        return taBeschreibung.getText().isEmpty()
                && tfAnschriftenzusatz.getText().isEmpty()
                && tfWLC.getText().isEmpty()
                && tfStrasse.getText().isEmpty()
                && tfHausnummer.getText().isEmpty()
                && tfPLZ.getText().isEmpty()
                && tfOrt.getText().isEmpty();
    }

    // Maskiert XML-Sonderzeichen in Feldinhalten
    private static String escapeXml(final String text) {
        // Null passes through as null. Single quotes are left unchanged, since these values only
        // go into element content.
        if (text == null) {
            return null;
        }
        // The ampersand must be replaced first; otherwise the "&" of each inserted entity would be
        // escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Returns "" when nodeExistance finds every text field empty, so a date alone never produces
     * output. Otherwise it writes one element named by element, whose attribute is prefix plus
     * "_letzte_Aktualisierung". Inside it come a prefix_Ablageort element wrapping an unprefixed
     * Adresse, then prefix_Beschreibung. With the defaults the opening tag is
     * ns2:DPE_Patientenverfuegung with the attribute DPE_PV_letzte_Aktualisierung.
     */
    public String save() {
        // logName only labels this FINEST log line.
        logger.log(Level.FINEST, logName + " save");

        final StringBuilder xmlTag = new StringBuilder();
        if (nodeExistance()) { // Keine Patientenverfügung angelegt
            return "";
        }
        // The chooser's date, or the current moment when none is set, is formatted as dd.MM.yyyy
        // here. Mappings.remapDate and then Mappings.mapLocalDate convert it for the attribute value.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        // The chooser returns null once its date has been cleared, hence the fallback to the
        // current moment.
        final Date letzteAktualisierung = dateChooserLetzteAktualisierung.getDate();
        final String datum = simpleDateFormat.format(letzteAktualisierung != null ? letzteAktualisierung : Date.from(Instant.now()));
        // The whole opening tag is a MessageFormat pattern, so element and prefix must not contain
        // braces or single quotes, which MessageFormat treats as syntax. The converted date goes
        // into the attribute without passing through escapeXml.
        xmlTag.append(MessageFormat.format("<ns2:" + element + " " + prefix + "_letzte_Aktualisierung=\"{0}\">", Mappings.mapLocalDate(Mappings.remapDate(datum))))
                .append("<ns2:" + prefix + "_Ablageort>")
                .append("<Adresse>")
                .append("<Postleitzahl>")
                .append(escapeXml(tfPLZ.getText()))
                .append("</Postleitzahl>")
                .append("<Ort>")
                .append(escapeXml(tfOrt.getText()))
                .append("</Ort>")
                .append("<Strasse>")
                .append(escapeXml(tfStrasse.getText()))
                .append("</Strasse>")
                .append("<Hausnummer>")
                .append(escapeXml(tfHausnummer.getText()))
                .append("</Hausnummer>")
                .append("<Anschriftenzusatz>")
                .append(escapeXml(tfAnschriftenzusatz.getText()))
                .append("</Anschriftenzusatz>")
                .append("<Wohnsitzlaendercode>")
                .append(escapeXml(tfWLC.getText()))
                .append("</Wohnsitzlaendercode>")
                .append("</Adresse>")
                .append("</ns2:" + prefix + "_Ablageort>")
                .append("<ns2:" + prefix + "_Beschreibung>")
                .append(escapeXml(taBeschreibung.getText()))
                .append("</ns2:" + prefix + "_Beschreibung>")
                .append("</ns2:" + element + ">");

        return xmlTag.toString();
    }
}
