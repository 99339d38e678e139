/*
 * Fills a SwingX table with one row per third-party component and opens a component's website or
 * licence text when its cell is clicked. The constructor runs initTable, which first sets the
 * model and calls fillTable, so the six columns and all rows exist before widths, renderers and
 * the preferred viewport size are set. fillTable builds shared License objects and passes each
 * component to addNewLibraryInformation. That method appends a row to the model and records the
 * clickable values of columns 4 and 5 in tableHash, keyed by model row. The mouse listener reads
 * the map back by model coordinates: a URI goes to the desktop browser, a URL to ShowURLDialog.
 */
package de.dalredor.EVAClient.dialogs.thirdparty;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.ShowURLDialog;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class ThirdPartyTable extends JXTable {

    /**
     * Taken from the client; used when a browser call fails or a URI string cannot be parsed, and
     * passed on to ShowURLDialog.
     */
    private final Logger logger;
    /**
     * Only passed through to ShowURLDialog as the program name.
     */
    private final String progName;

    /**
     * The logger is assigned before initTable runs, because fillTable may already log URI parse
     * errors. The model, renderer, map and desktop fields are initialized before this body runs.
     */
    public ThirdPartyTable(String progName, EVAClient evaclient) {
        this.progName = progName;
        this.logger = evaclient.getLogger();
        initTable(evaclient);
    }

    /**
     * Single model instance; its row count also serves as the index of the next row when tableHash
     * keys are built.
     */
    private final ThirdPartyTableModel tableModel = new ThirdPartyTableModel();
    /**
     * One renderer instance shared by all six columns; it formats each cell according to its model
     * column.
     */
    private final ThirdPartyTableCellRenderer tableCellRenderer = new ThirdPartyTableCellRenderer();
    // wir müssen uns in der Tabelle Daten (ausser für Strings) merken, um beim MouseListener brauchbar darauf reagieren zu können
    // key: row#+" "+column# (nur Modell-Index)
    // value: daten
    private final HashMap<String, Object> tableHash = new HashMap<>();
    /**
     * Null when the platform has no desktop integration; website clicks are then ignored, while
     * licence clicks still work because they do not use the desktop.
     */
    private final Desktop desktop = java.awt.Desktop.isDesktopSupported() ? java.awt.Desktop.getDesktop() : null;

    private void initTable(EVAClient evaclient) {
        // Captured so the anonymous listener can pass this table as the parent component of
        // message and URL dialogs.
        final ThirdPartyTable self = this;
        // setModel creates the six table columns from the model, and the getColumn(0) to
        // getColumn(5) calls below rely on them.
        setModel(tableModel);
        // Filling the table here, before the viewport height is computed, makes getRowCount below
        // return the full count of 41 rows.
        fillTable();

        // When the user drags a column edge, only the next column gives up or gains space, so the
        // total width stays fixed.
        setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        // Column dragging is turned off; the listener still converts view columns to model
        // columns, so the lookup stays correct either way.
        getTableHeader().setReorderingAllowed(false);
        getTableHeader().setResizingAllowed(true);

        // Spaltenbreite muss breit genug sein!
        getColumnModel().getColumn(0).setPreferredWidth(140); // Bibliothek/Komponenten (String)
        getColumnModel().getColumn(0).setCellRenderer(tableCellRenderer); // String
        getColumnModel().getColumn(1).setPreferredWidth(60); // Version (String)
        getColumnModel().getColumn(1).setCellRenderer(tableCellRenderer); // String
        getColumnModel().getColumn(2).setPreferredWidth(180); // Anbieter (String)
        getColumnModel().getColumn(2).setCellRenderer(tableCellRenderer); // String
        getColumnModel().getColumn(3).setPreferredWidth(150); // Autor (List<String>)
        getColumnModel().getColumn(3).setCellRenderer(tableCellRenderer); // String, aus List erzeugt
        getColumnModel().getColumn(4).setPreferredWidth(200); // Webseite (URI)
        getColumnModel().getColumn(4).setCellRenderer(tableCellRenderer); // String
        getColumnModel().getColumn(5).setPreferredWidth(350); // Lizenz (License)
        getColumnModel().getColumn(5).setCellRenderer(tableCellRenderer); // String

        setShowGrid(false);
        // No cell or row can be selected; clicks serve only to open links.
        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(false);
        setFillsViewportHeight(true);
        // Must come before the viewport height calculation below, which multiplies by this
        // enlarged row height.
        setRowHeight(getRowHeight() + 5); // Zeilenhöhe (+5 Pixel)

        setHighlighters(new Highlighter[]{HighlighterFactory.createAlternateStriping()});

        // Bevorzugte Größe des sichtbaren Bereichs: alle Spalten und alle Zeilen
        Dimension viewSize = new Dimension();
        viewSize.width = getColumnModel().getTotalColumnWidth();
        // With 41 rows of height h this asks for 41 × h pixels, so every row is visible without
        // scrolling when the screen allows it.
        viewSize.height = tableModel.getRowCount() * getRowHeight();
        setPreferredScrollableViewportSize(viewSize);

        // MouseListener, um Webseiten und Lizenztexte zu öffnen
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                JTable table = (JTable)e.getSource();
                Point p = new Point(e.getX(), e.getY());
                int row = table.rowAtPoint(p);
                int col = table.columnAtPoint(p);
                // Clicks that hit no cell, such as in the empty area below the last row that
                // exists because the table fills the viewport height, end here.
                if (row == -1 || col == -1) return;
                // wir müssen beachten, dass die Spalten-Reihenfolge vom Benutzer verändert worden sein könnte!
                // Daher ist col nur ein Index der sichtbaren Spalten und wir brauchen den Spalten-Modell-Index:
                int modelRow = table.convertRowIndexToModel(row);
                int modelCol = table.convertColumnIndexToModel(col);
                // Weil die Tabelle sortiert sein darf, müssen wir den Modell-Index benutzen:
                Object obj = tableHash.get(modelRow + " " + modelCol);
                // Only columns 4 and 5 have entries, so clicks on name, version, vendor or author
                // cells end here.
                if (obj == null) return;
                // A URI opens in the browser only when the platform supports browsing; otherwise
                // the click does nothing.
                if (obj.getClass().equals(URI.class) && desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
                    URI u = (URI)obj;
                    try {
                        desktop.browse(u);
                    } catch (IOException ex) {
                        // A failed browser launch is logged and reported in a message box, and the
                        // table stays usable.
                        logger.log(Level.WARNING, ex.getMessage(), ex);
                        JOptionPane.showMessageDialog(self, "Der Aufruf des Webbrowsers ist fehlgeschlagen.", "Fehlermeldung", JOptionPane.ERROR_MESSAGE);
                    }
                }
                // Licence cells hold the URLs produced by createNewLicense; they are shown through
                // ShowURLDialog, with this table as parent and the client's icons, not in the
                // browser.
                if (obj.getClass().equals(URL.class)) {
                    URL u = (URL)obj;
                    new ShowURLDialog(self, logger, null, u, progName, evaclient.getIconImages());
                }
            }
        });
    }

    /**
     * Builds one ThirdPartyCode from the given strings and appends it as the next model row. Each
     * call adds exactly one author entry, even an empty string, which the renderer then shows as
     * blank text.
     */
    private void addNewLibraryInformation(String name, String version, String vendor,
                                          String author, String uri, License license) {
        ThirdPartyCode thirdPartyCode = new ThirdPartyCode(name);
        thirdPartyCode.setVersion(version);
        thirdPartyCode.setVendor(vendor);
        thirdPartyCode.getAuthors().add(author);
        // A string that is not a valid URI is logged and the URI is not set; the row is still
        // added.
        try {
            thirdPartyCode.setUri(new URI(uri));
        } catch (URISyntaxException e) {
            logger.log(Level.WARNING, "Error setting URI: " + e.getMessage(), e);
        }
        thirdPartyCode.setLicense(license);

        // Hier noch spezielle Daten in HashTabelle speichern, damit beim MouseListener brauchbar darauf reagiert werden kann
        // Die URI und die Lizenz-Werte dürfen geklickt werden, daher Tabelle:
        tableHash.put(tableModel.getRowCount() + " 4", thirdPartyCode.getUri());
        // Rows that share one License object store the same URL under their own keys.
        tableHash.put(tableModel.getRowCount() + " 5", license.getUrl());

        // Appending fires an insert event, so the table and any sorter see the new row.
        tableModel.add(thirdPartyCode);
    }

    /**
     * The file name is resolved by Icons.getURL under "/licenses/", and the resulting URL becomes
     * the clickable value stored for column 5.
     */
    private License createNewLicense(String name, String abbrevation, String version, String url) {
        License license = new License(name);
        license.setAbbreviation(abbrevation);
        license.setVersion(version);
        license.setUrl(Icons.getURL("/licenses/" + url));
        return license;
    }

    /**
     * Builds each License once and reuses it for every row under the same terms, then adds the
     * entries; the order of the calls here is the model row order used for tableHash keys. Empty
     * strings mark an absent vendor, author, version or abbreviation, and the renderer leaves an
     * empty licence abbreviation or version out of the displayed text.
     */
    private void fillTable() {
        License gpl2ceLicense = createNewLicense("General Public License, with the Classpath Exception", "GPL", "2", "gpl2ce.txt");
        License lgpl3License = createNewLicense("GNU Lesser General Public License", "LGPL", "3", "lgpl3.txt");
        License lgpl21License = createNewLicense("GNU Lesser General Public License", "LGPL", "2.1", "lgpl21.txt");
        License apache2License = createNewLicense("Apache License", "", "2.0", "apache2.txt");
        License jschLicense = createNewLicense("Berkeley Software Distribution-Style", "BSD-Style", "", "jsch.txt");
        License migLicense = createNewLicense("Berkeley Software Distribution", "BSD", "3-clause-BSD", "MiGLayout.txt");
        License swingLicense = createNewLicense("GNU Lesser General Public License", "LGPL", "2.1", "SwingX.txt");
        License azulDisclaimer = createNewLicense("Disclaimer", "", "", "AZUL_JRE_DISCLAIMER");
        License dejaVuLicense = createNewLicense("Bitstream Vera Fonts Copyright/Arev Fonts Copyright", "2003/2006", "", "dejavu.txt");
        License sourceCodeProLicense = createNewLicense("Sil Open Font License", "OFL", "1.1", "SourceCodePro.txt");
        License samplingPlusLicense = createNewLicense("CC Sampling Plus License", "", "1.0", "samplingplus.txt");
        License j2PrinterWorksLicense = createNewLicense("Binary Individual License", "", "", "J2PrinterWorksBinary.txt");
        License jideLicense = createNewLicense("JIDE Commercial License", "", "", "jideSLA.htm");
        License jaiLicense = createNewLicense("Berkeley Software Distribution", "BSD", "3-clause-BSD", "jai-imageio.txt");
        License webcamCaptureLicense = createNewLicense("Berkeley Software Distribution", "BSD", "3-clause-BSD", "webcamCapture.txt");
        License bridjLicense = createNewLicense("Berkeley Software Distribution", "BSD", "3-clause-BSD", "bridj.txt");
        License slf4JApiLicense = createNewLicense("MIT License", "MIT", "", "slf4j-api.txt");
        License jbig2License = createNewLicense("Berkeley Software Distribution", "BSD", "3-clause-BSD", "JBIG2.txt");
        License bouncyCastleLicense = createNewLicense("MIT License", "MIT", "", "bouncycastle.txt");
        License dom4jLicense = createNewLicense("Berkeley Software Distribution", "BSD", "3-clause-BSD", "dom4j.txt");
        License jaxenLicense = createNewLicense("Berkeley Software Distribution", "BSD", "3-clause-BSD", "jaxen.txt");
        License eclipsePublicLicense = createNewLicense("Eclipse License Agreement", "", "2.0", "eclipsePublicLicense.txt");
        License lGoodDatePickerLicense = createNewLicense("The MIT License", "MIT", "2.0", "lGoodDatePicker.txt");

        // Each call adds one row, 41 in all; this first one becomes model row 0.
        addNewLibraryInformation("DejaVu fonts", "2.37", "", "",
                "https://github.com/dejavu-fonts/dejavu-fonts/", dejaVuLicense);
        addNewLibraryInformation("SourceCodePro (Font)", "2.042", "Adobe", "",
                "https://github.com/adobe-fonts/source-code-pro/", sourceCodeProLicense);
        addNewLibraryInformation("Commons IO", "2.22.0", "Apache Software Foundation", "",
                "https://commons.apache.org", apache2License);
        addNewLibraryInformation("Commons Lang3", "3.20.0", "Apache Software Foundation", "",
                "https://commons.apache.org", apache2License);
        addNewLibraryInformation("Commons Logging", "1.3.5", "Apache Software Foundation", "",
                "https://commons.apache.org", apache2License);
        addNewLibraryInformation("Commons Text", "1.15.0", "Apache Software Foundation", "",
                "https://commons.apache.org", apache2License);
        addNewLibraryInformation("ICEpdf", "6.2.1", "Patrick Corless", "",
                "https://github.com/pcorless/icepdf/", apache2License);
        addNewLibraryInformation("Image4J", "0.7", "Ian McDonagh", "",
                "https://image4j.sourceforge.net/", lgpl21License);
        addNewLibraryInformation("Jakarta Mail", "1.6.7", "Eclipse Foundation", "",
                "https://jakartaee.github.io/mail-api/", eclipsePublicLicense);
        addNewLibraryInformation("Java Native Access", "5.19.1", "", "",
                "https://github.com/twall/jna", lgpl21License);
        addNewLibraryInformation("JSch (Java Secure Channel)", "0.2.17", "", "",
                "https://github.com/mwiede/jsch", jschLicense);
        addNewLibraryInformation("OpenJDK", "17.0.6", "Azul", "",
                "https://www.azul.com/downloads/?package=jdk/", azulDisclaimer);
        addNewLibraryInformation("OpenJFX", "17.0.6", "Gluon", "",
                "https://openjfx.io/", gpl2ceLicense);
        addNewLibraryInformation("JFreeChart", "1.5.4", "", "David Gilbert",
                "https://github.com/jfree/jfreechart/", lgpl21License);
        addNewLibraryInformation("MiGLayout", "4.0", "MiG InfoCom AB", "Mikael Grev",
                "https://www.miglayout.com", migLicense);
        addNewLibraryInformation("RMIIO", "2.1.0", "Health Market Science", "",
                "http://openhms.sourceforge.net/rmiio/", lgpl21License);
        addNewLibraryInformation("JBIG2 Image Decoder", "1.4.0", "JPedal", "",
                "https://sourceforge.net/projects/jpedaljbig2imag/", jbig2License);
        addNewLibraryInformation("SwingX", "1.6.5", "SwingLabs", "",
                "https://repo1.maven.org/maven2/org/swinglabs/", swingLicense);
        addNewLibraryInformation("Sound for 'New Message'", "", "thefreesoundproject", "JustinBW",
                "http://www.freesound.org/", samplingPlusLicense);
        addNewLibraryInformation("JArgs", "1.0", "", "Steve Purcell",
                "https://jargs.sourceforge.net/", migLicense);
        addNewLibraryInformation("JCalendar", "1.4", "toedter.com", "Kai Tödter",
                "https://toedter.com/jcalendar/", lgpl21License);
        addNewLibraryInformation("J2PrinterWorks", "5.0.0", "Wildcrest Associates", "",
                "https://www.wildcrest.com/", j2PrinterWorksLicense);
        addNewLibraryInformation("JIDE Ultimate Suite", "3.7.6", "JIDE Software", "",
                "https://www.jidesoft.com/", jideLicense);
        addNewLibraryInformation("Oxygen icon theme", "4.14.3", "K Desktop Environment (KDE)", "",
                "https://techbase.kde.org/Projects/Oxygen/", lgpl3License);
        addNewLibraryInformation("JAIImageIO", "1.2.b5", "Oracle Corporation", "",
                "https://github.com/jai-imageio/", jaiLicense);
        addNewLibraryInformation("Webcam Capture", "0.3.12", "", "Bartosz Firyn",
                "https://github.com/sarxos/webcam-capture/", webcamCaptureLicense);
        addNewLibraryInformation("BridJ ", "0.7.0", "", "Olivier Chafik",
                "https://github.com/nativelibs4java/BridJ/", bridjLicense);
        addNewLibraryInformation("SLF4J-api", "2.0.6", "QOS.ch", "",
                "https://www.slf4j.org/", slf4JApiLicense);
        addNewLibraryInformation("BouncyCastle", "1.82", "The Legion of the Bouncy Castle", "",
                "https://www.bouncycastle.org/", bouncyCastleLicense);
        addNewLibraryInformation("iText", "4.2.1", "", "",
                "https://www.itextpdf.com/", lgpl3License);
        addNewLibraryInformation("Genson", "1.6", "Cepoi Eugen", "",
                "https://github.com/owlike/genson/", apache2License);
        addNewLibraryInformation("dom4j", "2.1.3", "MetaStuff, Ltd.", "",
                "https://dom4j.github.io/", dom4jLicense);
        addNewLibraryInformation("jaxen", "1.2.0", "", "",
                "https://github.com/jaxen-xpath/jaxen/", jaxenLicense);
        addNewLibraryInformation("OkHttp", "4.10.0", "Square Open Source", "",
                "https://github.com/lysine-dev/okhttp/", apache2License);
        addNewLibraryInformation("Okio", "3.0.0", "Square Open Source", "",
                "https://github.com/lysine-dev/okio/", apache2License);
        addNewLibraryInformation("Kotlin standard library", "1.6.20", "JetBrains", "",
                "https://kotlinlang.org/", apache2License);
        addNewLibraryInformation("Zip4j", "2.11.5", "Srikanth Reddy Lingala", "",
                "https://github.com/srikanth-lingala/zip4j/", apache2License);
        addNewLibraryInformation("LGoodDatePicker", "11.2.1", "", "",
                "https://github.com/LGoodDatePicker/LGoodDatePicker/",lGoodDatePickerLicense);
        addNewLibraryInformation("ThreeTen-Extra", "1.7.0", "", "",
                "https://www.threeten.org/threeten-extra/", migLicense);
        addNewLibraryInformation("Apache PDFBox", "3.0.8", "", "",
                "https://pdfbox.apache.org/", apache2License);
        addNewLibraryInformation("jSerialComm", "2.11.2", "Fazecast, Inc.", "",
                "https://github.com/Fazecast/jSerialComm/", apache2License);
    }

}
