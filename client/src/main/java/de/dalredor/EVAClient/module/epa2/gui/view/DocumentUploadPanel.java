/*
 * Collects local or archive files in a table, lets the user edit their ePA metadata and uploads
 * them through DocumentManagement. Both cells of a table row hold the same EPA2Document. A
 * selection change runs documentSelectionChanged, which loads the selected document, or the values
 * all selected documents share, into the inputs while changeLock is set. Each input listener keeps
 * its own last selection and last value and asks getDocumentsToUpdate which documents to write;
 * updateMetadataCells then refreshes the status column and the upload button. loadMappingCodes
 * must run first because it sets the initialized flag. Metadata profiles are kept in the PRM
 * global, and previews are rendered on the executor service.
 */
package de.dalredor.EVAClient.module.epa2.gui.view;

import com.jidesoft.swing.JideSplitPane;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.MultiInputDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.DocumentAdapter;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Lizenzverwaltung;
import de.dalredor.EVAClient.module.epa2.gui.EPAPanel;
import de.dalredor.EVAClient.module.epa2.gui.component.ArgumentList;
import de.dalredor.EVAClient.module.epa2.gui.component.ArgumentsPanel;
import de.dalredor.EVAClient.module.epa2.gui.component.DateTimeField;
import de.dalredor.EVAClient.module.epa2.gui.component.UneditableTableModel;
import de.dalredor.EVAClient.module.epa2.gui.dialog.AddArgumentsDialog;
import de.dalredor.EVAClient.module.epa2.gui.dialog.ArchiveFilesDialog;
import de.dalredor.EVAClient.module.epa2.gui.dialog.EPAParameterDialog;
import de.dalredor.EVAClient.module.epa2.gui.dialog.FolderDialog;
import de.dalredor.EVAClient.module.epa2.gui.swingworker.management.ArchiveDocumentExtractor;
import de.dalredor.EVAClient.module.epa2.gui.swingworker.management.ArchiveDocumentsMetadataWorker;
import de.dalredor.EVAClient.module.epa2.mapping.MIMEType;
import de.dalredor.EVAClient.module.epa2.mapping.Mapping2;
import de.dalredor.EVAClient.module.epa2.mapping.Mapping2Code;
import de.dalredor.EVAClient.module.epa2.net.DocumentManagement;
import de.dalredor.EVAClient.module.epa2.object.EPA2Document;
import de.dalredor.EVAClient.module.epa2.object.Folder;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Author;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Code;
import de.dalredor.EVAClient.module.epa2.object.epadocument.LegalAuthenticator;
import de.dalredor.EVAClient.module.epa2.object.epadocument.PatientID;
import de.dalredor.EVAClient.module.epa2.util.Constants;
import de.dalredor.EVAClient.module.epa2.util.Misc;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.Document;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;
import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.prompt.PromptSupport;

import static de.dalredor.EVAClient.module.epa2.mapping.Mapping2.EPADocumentProperty.AUTHOR;
import static de.dalredor.EVAClient.module.epa2.mapping.Mapping2.EPADocumentProperty.CLASS_CODE;
import static de.dalredor.EVAClient.module.epa2.mapping.Mapping2.EPADocumentProperty.CONFIDENTIALITY_CODE;
import static de.dalredor.EVAClient.module.epa2.mapping.Mapping2.EPADocumentProperty.CONTENT_TYPE_CODE;
import static de.dalredor.EVAClient.module.epa2.mapping.Mapping2.EPADocumentProperty.EVENT_CODE;
import static de.dalredor.EVAClient.module.epa2.mapping.Mapping2.EPADocumentProperty.FORMAT_CODE;
import static de.dalredor.EVAClient.module.epa2.mapping.Mapping2.EPADocumentProperty.HEALTHCARE_FACILITY_TYPE_CODE;
import static de.dalredor.EVAClient.module.epa2.mapping.Mapping2.EPADocumentProperty.LANGUAGE_CODE;
import static de.dalredor.EVAClient.module.epa2.mapping.Mapping2.EPADocumentProperty.PRACTICE_SETTING_CODE;
import static de.dalredor.EVAClient.module.epa2.mapping.Mapping2.EPADocumentProperty.TYPE_CODE;
import static org.apache.commons.text.StringEscapeUtils.escapeHtml4;

/**
 * Upload view of the ePA module. The constructor only builds the layout and wires the listeners.
 * The combo boxes stay empty until loadMappingCodes fills them, and the profile list stays empty
 * until loadMetadataProfiles runs. The ViewPanel callbacks preloadViewPanel and viewPanelOpened
 * handle focus, the final sizing and the first-use checks.
 */
public class DocumentUploadPanel extends JPanel implements ViewPanel {

    private final EVAClientInterface evaClient;
    private final EPAPanel epaPanel;

    /**
     * The horizontal main split puts the left column (document list above preview) beside the
     * scrollable metadata form. The vertical left split divides the document list from the
     * preview. Both use proportional layout, so the ratios read from preferences in initComponents
     * are kept when the window is resized.
     */
    private final JideSplitPane splitPaneMain = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
    private final JideSplitPane splitPaneLeft = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);

    private final JPanel plManagement = new JPanel(new GridBagLayout());
    private final JPanel plView = new JPanel(new GridBagLayout());
    private final JPanel plMetadata = new JPanel(new GridBagLayout());
    private final JScrollPane scrManagement = new JScrollPane(plManagement);
    private final JScrollPane scrMetadata = new JScrollPane(plMetadata);

    private final JLabel lbMgTitle = new JLabel("Hochzuladende Dokumente verwalten");
    private final JLabel lbMgFolder = new JLabel("Ordner:");
    private final JTextField tfMgFolder = new JTextField();
    private final JButton btMgFolder = new JButton("Auswählen", Icons.getSmallImageIcon("actions", "document-open-remote"));
    /**
     * Both columns of every row are filled with the same EPA2Document instance. The table renderer
     * decides per column whether to show the title or the validity state, so the model never
     * stores plain strings.
     */
    private final DefaultTableModel tbmMgDocuments = new UneditableTableModel(new String[]{"Titel", "Metadaten"}, 0);
    /**
     * Table whose tooltip shows the full document title, but only when the title cell is too
     * narrow to show it completely.
     */
    private final JTable tbMgDocuments = new JTable(tbmMgDocuments) {
        @Override
        public String getToolTipText(MouseEvent e) {
            // rowAtPoint gives -1 outside any row. That case and every column other than the title
            // column fall through and return null, which shows no tooltip.
            int row = rowAtPoint(e.getPoint());
            int column = columnAtPoint(e.getPoint());

            if ((row != -1) && (column == 0)) {
                // The cell is rendered exactly as it is painted so that its preferred width can be
                // measured. A title wider than the visible cell rectangle is shown in the tooltip,
                // and a title that fits gets no tooltip.
                Component component = prepareRenderer(getCellRenderer(row, column), row, column);
                Rectangle bounds = getCellRect(row, column, false);

                if (component.getPreferredSize().width > bounds.width) {
                    return ((EPA2Document) getValueAt(row, column)).getTitle();
                }
            }

            return null;
        }
    };
    private final JScrollPane scrMgDocuments = new JScrollPane(tbMgDocuments);
    private final JButton btMgAddDocument = new JButton("Hinzufügen", Icons.getSmallImageIcon("actions", "list-add"));
    /**
     * Icon-only button for adding archive documents. It is placed in the layout only when the
     * archive licence is active, and viewPanelOpened later makes it square.
     */
    private final JButton btMgAddArchiveDocument = new JButton(Icons.getSmallImageIcon("abasoft", "evaarchiv"));
    private final JButton btMgDeleteDocument = new JButton("Entfernen", Icons.getSmallImageIcon("actions", "list-remove"));
    /**
     * Starts uploadDocument for every row in the table, not just the selected rows. It stays
     * disabled until updateMetadataCells finds the table non-empty and the passed documents valid.
     */
    private final JButton btMgUpload = new JButton("Hochladen", Icons.getLargeImageIcon("categories", "applications-internet"));

    private final JLabel lbViewTitle = new JLabel("Dokumentenvorschau");
    private final JPanel plViewCanvas = new JPanel(new BorderLayout());

    private final JLabel lbMetaTitle = new JLabel("Dokumenteninformationen");
    private final JPanel plMetaTitle = new JPanel(new GridBagLayout());
    private final JLabel lbMetaProfile = new JLabel("Metadatenprofil:");
    private final JComboBox cbMetaProfile = new JComboBox();
    private final JButton btMetaProfileAdd = new JButton(Icons.getSmallImageIcon("actions", "list-add"));
    private final JButton btMetaProfileDelete = new JButton(Icons.getSmallImageIcon("actions", "list-remove"));
    private final JPanel plMetaGeneral = new JPanel(new GridBagLayout());
    private final JLabel lbMetaGeneralTitle = new JLabel("Titel*:");
    private final JTextField tfMetaGeneralTitle = new JTextField();
    private final JLabel lbMetaGeneralLanguage = new JLabel("Sprache*:");
    private final JComboBox cbMetaGeneralLanguage = new JComboBox();
    private final JLabel lbMetaGeneralCreation = new JLabel("Erstellungszeitpunkt*:");
    private DateTimeField dtfMetaGeneralCreation;
    private final JLabel lbMetaGeneralConfidentiality = new JLabel("Vertraulichkeit*:");
    private final JPanel plMetaGeneralConfidentiality = new JPanel();
    private final JRadioButton rdMetaGeneralConfidentialityNormal = new JRadioButton("Normal");
    private final JRadioButton rdMetaGeneralConfidentialityHigh = new JRadioButton("Vertraulich");
    private final JRadioButton rdMetaGeneralConfidentialityStrict = new JRadioButton("Streng vertraulich");
    private final ButtonGroup buttonGroupConfidentiality = new ButtonGroup();
    private final JPanel plMetaTherapy = new JPanel(new GridBagLayout());
    private final JLabel lbMetaTherapyStart = new JLabel("Behandlungsbeginn:");
    private DateTimeField dtfMetaTherapyStart;
    private final JLabel lbMetaTherapyEnd = new JLabel("Behandlungsende:");
    private DateTimeField dtfMetaTherapyEnd;
    private final JPanel plMetaContent = new JPanel(new GridBagLayout());
    private final JLabel lbMetaContentClassification = new JLabel("Klassifizierung*:");
    private final JComboBox cbMetaContentClassification = new JComboBox();
    private final JLabel lbMetaContentType = new JLabel("Art*:");
    private final JComboBox cbMetaContentType = new JComboBox();
    private final JLabel lbMetaContentProfession = new JLabel("Fachrichtung*:");
    private final JComboBox cbMetaContentProfession = new JComboBox();
    private final JLabel lbMetaContentFormat = new JLabel("Format*:");
    private final JComboBox cbMetaContentFormat = new JComboBox();
    private final JPanel plMetaAuthor = new JPanel(new GridBagLayout());
    private ArgumentsPanel argMetaAuthor;
    private final JLabel lbMetaAuthorLegalAuthenticator = new JLabel("Rechtlich beglaubigt durch:");
    private final JComboBox cbMetaAuthorLegalAuthenticator = new JComboBox();
    private final JLabel lbMetaAuthorFacilityType = new JLabel("Einrichtungsart*:");
    private final JComboBox cbMetaAuthorFacilityType = new JComboBox();
    private final JPanel plMetaAdditional = new JPanel(new GridBagLayout());
    private ArgumentsPanel argMetaAdditionalHint;
    private final JLabel lbMetaAdditionalComment = new JLabel("Kommentar:");
    private final JTextField tfMetaAdditionalComment = new JTextField();
    private final JPanel plMetaPageEnd = new JPanel();

    /**
     * Links each code-valued property to the combo box that shows its display names.
     * loadMappingCodes refills exactly these combos. Authors, event codes and confidentiality use
     * other components and are not in this map.
     */
    private final HashMap<Mapping2.EPADocumentProperty, JComponent> propertyMapping = new HashMap<>();
    /**
     * Every metadata input that is enabled or disabled as a group by documentSelectionChanged. For
     * the date-time fields only their two chooser buttons are included.
     */
    private final ArrayList<JComponent> metadataInputComponents = new ArrayList<>();
    /**
     * Profile name mapped to a template document built from the stored globals. An empty map means
     * "not loaded yet": loadMetadataProfiles returns early only while the map has entries, so
     * saveMetadataProfile clears it to force a reload.
     */
    private final HashMap<String, EPA2Document> uploadProfiles = new HashMap<>();
    /**
     * Maps the author label "id: first last" shown in the author list to its Author object.
     * loadMappingCodes fills it, and the author list listener uses it to turn the chosen labels
     * back into Author objects.
     */
    private final HashMap<String, Author> authorNamesMap = new HashMap<>();
    /**
     * The three confidentiality codes the radio buttons stand for. They are set in
     * loadMappingCodes and compared with equals in setInputComponents to pick the radio button to
     * select.
     */
    private Code confidentialityNormal;
    private Code confidentialityHigh;
    private Code confidentialityRestricted;
    /**
     * Stays false until loadMappingCodes has filled the combos. Until then getDocumentsToUpdate
     * returns no documents, so nothing set while filling the components is written into a
     * document.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    /**
     * One list per metadata listener, each created through getLastSelectionList.
     * documentSelectionChanged clears them all so that, after a new selection, no listener counts
     * the new rows as the selection it last saw.
     */
    private final ArrayList<ArrayList<EPA2Document>> lastSelections = new ArrayList<>(13);
    /**
     * Set while code, not the user, changes the table or the inputs. getDocumentsToUpdate returns
     * nothing while it is set, so inputs filled from a template do not write back into documents.
     */
    private final AtomicBoolean changeLock = new AtomicBoolean();
    /**
     * The folder chosen in the folder dialog. Delete, Backspace or F5 in the read-only folder
     * field clears it together with the field text.
     */
    private Folder folder;
    /**
     * The selection for which the preview was last requested. It starts as a set holding one new
     * document rather than an empty set, so the first preview request, even for an empty
     * selection, never counts as already shown.
     */
    private final AtomicReference<Set<EPA2Document>> previewFiles = new AtomicReference<>(Collections.singleton(new EPA2Document()));
    /**
     * initialDocuments receives the documents passed to setInitialDocuments, and
     * initialStructuredDocuments the subset whose format code is a key of
     * Constants.structuredDocuments. updateStructuredDocumentInputComponents locks the format
     * combo for that subset.
     */
    private final LinkedList<EPA2Document> initialDocuments = new LinkedList<>();
    private final LinkedList<EPA2Document> initialStructuredDocuments = new LinkedList<>();
    /**
     * Documents from setInitialDocuments that could not be added (null path, missing file or
     * directory), mapped to an HTML error text. viewPanelOpened shows them in a dialog.
     */
    private final HashMap<EPA2Document, String> initialDocumentErrorMessages = new HashMap<>();

    /**
     * Keeps the client and the parent ePA panel, then builds the whole component tree. No mapping
     * data or profiles are loaded here.
     */
    public DocumentUploadPanel(EVAClientInterface evaClient, EPAPanel epaPanel) {
        this.evaClient = evaClient;
        this.epaPanel = epaPanel;

        initComponents();
    }

    /**
     * Builds the layout and registers every listener. The metadata listeners are created through
     * getLastSelectionList, so each of them gets its own entry in lastSelections while this method
     * runs.
     */
    private void initComponents() {

        // Only these six properties are filled from mapping code names. Confidentiality uses radio
        // buttons, and authors and hints use argument lists, so those are set up separately below.
        propertyMapping.put(LANGUAGE_CODE, cbMetaGeneralLanguage);
        propertyMapping.put(CLASS_CODE, cbMetaContentClassification);
        propertyMapping.put(TYPE_CODE, cbMetaContentType);
        propertyMapping.put(PRACTICE_SETTING_CODE, cbMetaContentProfession);
        propertyMapping.put(FORMAT_CODE, cbMetaContentFormat);
        propertyMapping.put(HEALTHCARE_FACILITY_TYPE_CODE, cbMetaAuthorFacilityType);

        buttonGroupConfidentiality.add(rdMetaGeneralConfidentialityNormal);
        buttonGroupConfidentiality.add(rdMetaGeneralConfidentialityHigh);
        buttonGroupConfidentiality.add(rdMetaGeneralConfidentialityStrict);

        // Bold upload button font at 1.2 times the current size, cut to an int; for example 12 pt
        // becomes 14 pt (14.4 truncated).
        btMgUpload.setFont(new Font(btMgUpload.getFont().getFamily(), Font.BOLD, (int) (btMgUpload.getFont().getSize() * 1.2)));

        dtfMetaGeneralCreation = new DateTimeField(evaClient);
        dtfMetaTherapyStart = new DateTimeField(evaClient);
        dtfMetaTherapyEnd = new DateTimeField(evaClient);
        // With exactly one author name configured, the button puts that author straight into the
        // list instead of opening the selection dialog. The list is emptied first so the author
        // cannot appear twice.
        argMetaAuthor = new ArgumentsPanel(evaClient, "Autor(en)*:", () -> {
            if (Mapping2.getCodeNames(AUTHOR).size() == 1) {
                argMetaAuthor.getArgumentList().removeAllItems();
                argMetaAuthor.getArgumentList().addItems(Mapping2.getCodeNames(AUTHOR).iterator().next());
            } else {
                AddArgumentsDialog.getInstance(evaClient, argMetaAuthor.getAddArgumentsDialogLocation(), argMetaAuthor.getArgumentList(), AUTHOR).setVisible(true);
            }
        });
        argMetaAdditionalHint = new ArgumentsPanel(evaClient, "Hinweis(e):", () -> AddArgumentsDialog.getInstance(evaClient, argMetaAdditionalHint.getAddArgumentsDialogLocation(), argMetaAdditionalHint.getArgumentList(), EVENT_CODE).setVisible(true));

        argMetaAuthor.getArgumentList().setBackgroundColor(Color.WHITE);
        argMetaAuthor.getArgumentList().setItemBackgroundColor(Constants.colorItemBackground);
        argMetaAdditionalHint.getArgumentList().setBackgroundColor(Color.WHITE);
        argMetaAdditionalHint.getArgumentList().setItemBackgroundColor(Constants.colorItemBackground);

        // A fixed prototype of 15 characters sets the combo width, so long or short profile names
        // do not change the width of the title row.
        cbMetaProfile.setPrototypeDisplayValue("@@@@@@@@@@@@@@@");

        this.metadataInputComponents.addAll(Arrays.asList(tfMetaGeneralTitle, cbMetaGeneralLanguage, dtfMetaGeneralCreation.getBtChooseDate(), dtfMetaGeneralCreation.getBtChooseTime(), rdMetaGeneralConfidentialityNormal, rdMetaGeneralConfidentialityHigh, rdMetaGeneralConfidentialityStrict, dtfMetaTherapyStart.getBtChooseDate(), dtfMetaTherapyStart.getBtChooseTime(), dtfMetaTherapyEnd.getBtChooseDate(), dtfMetaTherapyEnd.getBtChooseTime(), cbMetaContentClassification, cbMetaContentType, cbMetaContentProfession, cbMetaContentFormat, argMetaAuthor.getButton(), cbMetaAuthorFacilityType, cbMetaAuthorLegalAuthenticator, argMetaAdditionalHint.getButton(), tfMetaAdditionalComment));

        // All labels are measured so that each one gets the width and height of the largest. The
        // input columns of the separate bordered sections then start at the same x position.
        LinkedList<JLabel> labels = new LinkedList<>(Arrays.asList(lbMetaGeneralTitle, lbMetaGeneralLanguage, lbMetaGeneralCreation, lbMetaGeneralConfidentiality, lbMetaTherapyStart, lbMetaTherapyEnd, lbMetaContentClassification, lbMetaContentType, lbMetaContentProfession, lbMetaContentFormat, argMetaAuthor.getLabel(), lbMetaAuthorFacilityType, lbMetaAuthorLegalAuthenticator, argMetaAdditionalHint.getLabel(), lbMetaAdditionalComment));
        int maxWidth = 0, maxHeight = 0;

        for (JLabel label : labels) {
            // Three spaces are added to each text before measuring, which leaves a gap between the
            // label and its input.
            Dimension stringBoundaries = Misc.calculateStringBoundaries(label, label.getText() + "   ");

            maxWidth = Math.max(maxWidth, stringBoundaries.width);
            maxHeight = Math.max(maxHeight, stringBoundaries.height);
        }

        Dimension preferredSize = new Dimension(maxWidth, maxHeight);
        labels.add(argMetaAuthor.getLabel());
        labels.add(argMetaAdditionalHint.getLabel());

        // Every label, the argument panel labels included, gets the same preferred size. Changing
        // a label text later does not resize it, because its size is now fixed.
        for (JLabel label : labels) {
            label.setPreferredSize(preferredSize);
        }

        // The gaps scale with the font size factor. With a factor of 1.5 they are 7, 12 and 33
        // pixels (7.5, 12 and 33 truncated).
        int smallGap = (int) (5f * evaClient.getFontSizeFactor()), mediumGap = (int) (8f * evaClient.getFontSizeFactor()), largeGap = (int) (22f * evaClient.getFontSizeFactor());
        int row = 0;

        // A null preferred viewport size lets the scroll pane size from the layout instead of the
        // table's default viewport size.
        tbMgDocuments.setPreferredScrollableViewportSize(null);
        GridBagConstraints gbc = util.Misc.createGBC(0, row, -3, new Insets(mediumGap, mediumGap, largeGap, mediumGap));
        gbc.anchor = GridBagConstraints.CENTER;
        plManagement.add(lbMgTitle, gbc);
        // The archive licence decides the button column. With the licence the small right gap
        // keeps the archive button next to the add button; without it the large gap serves as the
        // right margin.
        final boolean archiveLicensed = Lizenzverwaltung.isLicenseActive(evaClient, Lizenzverwaltung.License.EVA_ARCHIV);
        int archiveButtonGap = archiveLicensed ? smallGap / 2 : largeGap;

        // Constants.UPLOAD_USE_V2 also controls the confidentiality radios, the legal
        // authenticator row, two extra profile fields and the upload reason dialog. The folder row
        // is only one of these parts.
        if (Constants.UPLOAD_USE_V2) {
            plManagement.add(lbMgFolder, util.Misc.createGBC(0, ++row, 1, new Insets(0, mediumGap, mediumGap, mediumGap)));
            plManagement.add(tfMgFolder, util.Misc.createGBC(1, row, -1, new Insets(0, 0, mediumGap, mediumGap)));
            plManagement.add(btMgFolder, util.Misc.createGBC(2, row, 1, new Insets(0, 0, mediumGap, archiveButtonGap)));
        }

        plManagement.add(scrMgDocuments, util.Misc.createGBC(0, ++row, -2, -5, new Insets(0, mediumGap, largeGap, mediumGap)));

        if (archiveLicensed) {
            plManagement.add(btMgAddDocument, util.Misc.createGBC(2, ++row, 1, new Insets(largeGap, 0, mediumGap, archiveButtonGap)));
            plManagement.add(btMgAddArchiveDocument, util.Misc.createGBC(3, row, 1, new Insets(largeGap, 0, mediumGap, largeGap)));
        } else {
            plManagement.add(btMgAddDocument, util.Misc.createGBC(2, ++row, 1, new Insets(largeGap, 0, mediumGap, archiveButtonGap)));
        }

        plManagement.add(btMgDeleteDocument, util.Misc.createGBC(2, ++row, 1, new Insets(0, 0, largeGap, archiveButtonGap)));
        plManagement.add(new JPanel(), util.Misc.createGBC(2, ++row, 1, -1));
        plManagement.add(btMgUpload, util.Misc.createGBC(2, ++row, 1, new Insets(0, 0, largeGap, archiveButtonGap)));
        row = 0;
        gbc = util.Misc.createGBC(0, 0, -1, new Insets(largeGap, mediumGap, largeGap, mediumGap));
        gbc.anchor = GridBagConstraints.CENTER;
        plView.add(lbViewTitle, gbc);
        plView.add(plViewCanvas, util.Misc.createGBC(0, ++row, -1, -1, new Insets(0, mediumGap, mediumGap, mediumGap)));

        final Insets insLeft = new Insets(0, mediumGap, mediumGap, mediumGap);
        final Insets insRight = new Insets(0, 0, mediumGap, mediumGap);

        gbc = util.Misc.createGBC(0, 0, 1, new Insets(0, 0, 0, largeGap));
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        plMetaTitle.add(lbMetaTitle, gbc);
        plMetaTitle.add(new JPanel(), util.Misc.createGBC(1, 0, -1));
        plMetaTitle.add(lbMetaProfile, util.Misc.createGBC(2, 0, 1, new Insets(0, 0, 0, mediumGap)));
        plMetaTitle.add(cbMetaProfile, util.Misc.createGBC(3, 0, 1, new Insets(0, 0, 0, mediumGap)));
        plMetaTitle.add(btMetaProfileAdd, util.Misc.createGBC(4, 0, 1, new Insets(0, 0, 0, smallGap)));
        plMetaTitle.add(btMetaProfileDelete, util.Misc.createGBC(5, 0, 1));

        row = 0;
        plMetaGeneral.add(lbMetaGeneralTitle, util.Misc.createGBC(0, row, 1, new Insets(mediumGap, mediumGap, mediumGap, mediumGap)));
        plMetaGeneral.add(tfMetaGeneralTitle, util.Misc.createGBC(1, row, -1, new Insets(mediumGap, 0, mediumGap, mediumGap)));
        plMetaGeneral.add(lbMetaGeneralLanguage, util.Misc.createGBC(0, ++row, 1, insLeft));
        plMetaGeneral.add(cbMetaGeneralLanguage, util.Misc.createGBC(1, row, -1, insRight));
        plMetaGeneral.add(lbMetaGeneralCreation, util.Misc.createGBC(0, ++row, 1, new Insets(0, mediumGap, mediumGap, mediumGap)));
        plMetaGeneral.add(dtfMetaGeneralCreation, util.Misc.createGBC(1, row, -1, new Insets(0, 0, mediumGap, mediumGap)));

        if (Constants.UPLOAD_USE_V2) {
            plMetaGeneralConfidentiality.setLayout(new BoxLayout(plMetaGeneralConfidentiality, BoxLayout.X_AXIS));
            plMetaGeneralConfidentiality.add(rdMetaGeneralConfidentialityNormal);
            plMetaGeneralConfidentiality.add(Box.createHorizontalStrut(mediumGap));
            plMetaGeneralConfidentiality.add(rdMetaGeneralConfidentialityHigh);
            plMetaGeneralConfidentiality.add(Box.createHorizontalStrut(mediumGap));
            plMetaGeneralConfidentiality.add(rdMetaGeneralConfidentialityStrict);
            plMetaGeneral.add(lbMetaGeneralConfidentiality, util.Misc.createGBC(0, ++row, 1, new Insets(0, mediumGap, mediumGap, mediumGap)));
            plMetaGeneral.add(plMetaGeneralConfidentiality, util.Misc.createGBC(1, row, -1, new Insets(0, 0, mediumGap, mediumGap)));
        }

        row = 0;
        plMetaTherapy.add(lbMetaTherapyStart, util.Misc.createGBC(0, 0, 1, new Insets(mediumGap, mediumGap, mediumGap, mediumGap)));
        plMetaTherapy.add(dtfMetaTherapyStart, util.Misc.createGBC(1, row, -1, new Insets(mediumGap, 0, mediumGap, mediumGap)));
        plMetaTherapy.add(lbMetaTherapyEnd, util.Misc.createGBC(0, ++row, 1, new Insets(0, mediumGap, mediumGap, mediumGap)));
        plMetaTherapy.add(dtfMetaTherapyEnd, util.Misc.createGBC(1, row, -1, new Insets(0, 0, mediumGap, mediumGap)));

        row = 0;
        plMetaContent.add(lbMetaContentClassification, util.Misc.createGBC(0, 0, 1, new Insets(mediumGap, mediumGap, mediumGap, mediumGap)));
        plMetaContent.add(cbMetaContentClassification, util.Misc.createGBC(1, row, -1, new Insets(mediumGap, 0, mediumGap, mediumGap)));
        plMetaContent.add(lbMetaContentType, util.Misc.createGBC(0, ++row, 1, insLeft));
        plMetaContent.add(cbMetaContentType, util.Misc.createGBC(1, row, -1, insRight));
        plMetaContent.add(lbMetaContentProfession, util.Misc.createGBC(0, ++row, 1, insLeft));
        plMetaContent.add(cbMetaContentProfession, util.Misc.createGBC(1, row, -1, insRight));
        plMetaContent.add(lbMetaContentFormat, util.Misc.createGBC(0, ++row, 1, new Insets(0, mediumGap, mediumGap, mediumGap)));
        plMetaContent.add(cbMetaContentFormat, util.Misc.createGBC(1, row, -1, new Insets(0, 0, mediumGap, mediumGap)));
        row = 0;
        gbc = util.Misc.createGBC(0, 0, 1, new Insets(mediumGap, mediumGap, mediumGap, mediumGap));
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        plMetaAuthor.add(argMetaAuthor.getLabel(), gbc);
        plMetaAuthor.add(argMetaAuthor.getArgumentList(), util.Misc.createGBC(1, row, -1, new Insets(mediumGap, 0, mediumGap, mediumGap)));
        gbc = util.Misc.createGBC(2, row, 1, new Insets(mediumGap, 0, mediumGap, mediumGap));
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        plMetaAuthor.add(argMetaAuthor.getButton(), gbc);
        if (Constants.UPLOAD_USE_V2) {
            plMetaAuthor.add(lbMetaAuthorLegalAuthenticator, util.Misc.createGBC(0, ++row, 1, insLeft));
            plMetaAuthor.add(cbMetaAuthorLegalAuthenticator, util.Misc.createGBC(1, row, -2, insRight));
        }
        plMetaAuthor.add(lbMetaAuthorFacilityType, util.Misc.createGBC(0, ++row, 1, new Insets(0, mediumGap, mediumGap, mediumGap)));
        plMetaAuthor.add(cbMetaAuthorFacilityType, util.Misc.createGBC(1, row, -2, new Insets(0, 0, mediumGap, mediumGap)));
        row = 0;
        gbc = util.Misc.createGBC(0, 0, 1, new Insets(mediumGap, mediumGap, mediumGap, mediumGap));
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        plMetaAdditional.add(argMetaAdditionalHint.getLabel(), gbc);
        plMetaAdditional.add(argMetaAdditionalHint.getArgumentList(), util.Misc.createGBC(1, row, -1, new Insets(mediumGap, 0, mediumGap, mediumGap)));
        gbc = util.Misc.createGBC(2, row, 1, new Insets(mediumGap, 0, mediumGap, mediumGap));
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        plMetaAdditional.add(argMetaAdditionalHint.getButton(), gbc);
        plMetaAdditional.add(lbMetaAdditionalComment, util.Misc.createGBC(0, ++row, 1, new Insets(0, mediumGap, mediumGap, mediumGap)));
        plMetaAdditional.add(tfMetaAdditionalComment, util.Misc.createGBC(1, row, -2, new Insets(0, 0, mediumGap, mediumGap)));
        final Insets insMetaPanel = new Insets(0, largeGap, largeGap, mediumGap);
        row = 0;
        gbc = util.Misc.createGBC(0, 0, -1, new Insets(mediumGap, largeGap, largeGap, mediumGap));
        plMetadata.add(plMetaTitle, gbc);
        plMetadata.add(plMetaGeneral, util.Misc.createGBC(0, ++row, -1, insMetaPanel));
        plMetadata.add(plMetaTherapy, util.Misc.createGBC(0, ++row, -1, insMetaPanel));
        plMetadata.add(plMetaContent, util.Misc.createGBC(0, ++row, -1, insMetaPanel));
        plMetadata.add(plMetaAuthor, util.Misc.createGBC(0, ++row, -1, insMetaPanel));
        plMetadata.add(plMetaAdditional, util.Misc.createGBC(0, ++row, -1, new Insets(0, largeGap, 0, mediumGap)));
        plMetadata.add(plMetaPageEnd, util.Misc.createGBC(0, ++row, 1, -1));
        makeTitleLabels(lbMgTitle, lbViewTitle, lbMetaTitle);
        makeObligatedLabels(lbMetaGeneralTitle, lbMetaGeneralLanguage, lbMetaGeneralCreation, lbMetaGeneralConfidentiality, lbMetaContentClassification, lbMetaContentType, lbMetaContentProfession, lbMetaContentFormat, argMetaAuthor.getLabel(), lbMetaAuthorFacilityType);
        createTitledBorder(plMetaGeneral, "Allgemeine Informationen");
        createTitledBorder(plMetaTherapy, "Behandlungszeitraum");
        createTitledBorder(plMetaContent, "Inhaltliche Details");
        createTitledBorder(plMetaAuthor, "Verfasserinformationen");
        createTitledBorder(plMetaAdditional, "Zusätzliche Informationen");

        splitPaneLeft.add(scrManagement);
        splitPaneLeft.add(plView);
        splitPaneMain.add(splitPaneLeft);
        splitPaneMain.add(scrMetadata);
        splitPaneLeft.setProportionalLayout(true);
        splitPaneMain.setProportionalLayout(true);

        // Default ratios are one third for the document list above the preview and one half
        // between the left column and the form.
        double leftProportion = 0.33, mainProportion = 0.5;
        String registryProportions = Constants.EPA_PREFERENCES.get("upload_splitpane_proportions", "");

        // Only exactly two two-digit numbers separated by a semicolon are accepted. "40;60" gives
        // 0.40 and 0.60; "02;99" is clamped to 0.05 and 0.95, so no pane can collapse completely.
        // Any other stored text keeps the defaults.
        if (registryProportions.matches("\\d{2};\\d{2}")) {
            String[] splitted = registryProportions.split(";");

            leftProportion = Double.parseDouble(splitted[0]) / 100d;
            mainProportion = Double.parseDouble(splitted[1]) / 100d;
            leftProportion = Math.max(Math.min(leftProportion, .95), .05);
            mainProportion = Math.max(Math.min(mainProportion, .95), .05);
        }

        splitPaneLeft.setProportions(new double[]{leftProportion});
        splitPaneMain.setProportions(new double[]{mainProportion});

        // The divider lines are one pixel at factor 1 and scale with the font size factor (for
        // example 2 at 2.0), drawn in a fixed grey.
        int borderThickness = (int) (1f * evaClient.getFontSizeFactor());
        Color borderColor = new Color(146, 151, 161);

        scrManagement.setBorder(BorderFactory.createMatteBorder(0, 0, borderThickness, 0, borderColor));
        scrMetadata.setBorder(BorderFactory.createMatteBorder(0, borderThickness, 0, 0, borderColor));
        setLayout(new GridBagLayout());

        add(splitPaneMain, util.Misc.createGBC(0, 0, -1, -1, new Insets(0, 0, mediumGap, 0)));
        util.Misc.setMoveDefaultButton(evaClient.getMainFrame(), null, new JComponent[]{btMgFolder, btMgAddDocument, btMgAddArchiveDocument, btMgUpload});

        // A 16-pixel unit increment makes mouse-wheel and arrow scrolling move noticeably further
        // than the default step.
        scrManagement.getVerticalScrollBar().setUnitIncrement(16);
        scrManagement.getHorizontalScrollBar().setUnitIncrement(16);
        scrMetadata.getVerticalScrollBar().setUnitIncrement(16);
        scrMetadata.getHorizontalScrollBar().setUnitIncrement(16);

        for (JButton button : new JButton[]{btMgFolder, btMgAddDocument, btMgDeleteDocument, btMgUpload}) {
            button.setHorizontalAlignment(SwingConstants.LEFT);
            button.setIconTextGap(smallGap);
        }

        // The folder can only be set through the folder dialog. The key listener below gives a way
        // to clear it again.
        tfMgFolder.setEditable(false);
        tfMgFolder.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if ((e.getKeyCode() == KeyEvent.VK_DELETE) || (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) || (e.getKeyCode() == KeyEvent.VK_F5)) {
                    folder = null;
                    tfMgFolder.setText("");
                }
            }
        });

        tbMgDocuments.getTableHeader().setReorderingAllowed(false);
        // Rows are one and a half times the default height times the font factor; a default of 16
        // pixels at factor 1 gives 24.
        tbMgDocuments.setRowHeight((int) (tbMgDocuments.getRowHeight() * 1.5 * evaClient.getFontSizeFactor()));
        // Renderer for both columns. Column 0 shows the padded title; column 1 shows a check icon
        // for a valid document and "Ausstehend" otherwise. A value that is not an EPA2Document, or
        // an unexpected column, shows a red ERROR. Unselected rows alternate white and the
        // alternating table colour.
        tbMgDocuments.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                if (!(value instanceof EPA2Document document)) {
                    return new JLabel("<html>&nbsp;<b style='color:red'>ERROR</b>&nbsp;</html>");
                }

                JLabel label = new JLabel();

                switch (column) {
                    case 0 -> label.setText(" " + document.getTitle() + " ");
                    case 1 -> {
                        if (document.isValid()) {
                            label.setIcon(Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
                        } else {
                            label.setText(" Ausstehend ");
                        }
                    }
                    default -> label.setText("<html>&nbsp;<b style='color:red'>ERROR</b>&nbsp;</html>");
                }

                label.setOpaque(true);

                if (isSelected) {
                    label.setForeground(tbMgDocuments.getSelectionForeground());
                    label.setBackground(tbMgDocuments.getSelectionBackground());
                } else {
                    label.setBackground((row % 2) == 0 ? Color.WHITE : Constants.colorTableAlternating);
                }

                return label;
            }
        });
        // Only the final, non-adjusting event is handled. addDocument selects its new rows inside
        // one adjusting phase, so that batch triggers documentSelectionChanged once and not once
        // per row.
        tbMgDocuments.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
            if (!e.getValueIsAdjusting()) {
                documentSelectionChanged();
            }
        });

        btMgFolder.addActionListener((ActionEvent e) -> chooseFolder());
        // Afterwards focus returns to the add button. Once the table has rows the default button
        // is removed, so Enter no longer opens the file chooser again.
        btMgAddDocument.addActionListener((ActionEvent e) -> {
            addDocument(null);
            SwingUtilities.invokeLater(() -> {
                btMgAddDocument.requestFocusInWindow();

                if (tbmMgDocuments.getRowCount() > 0) {
                    getRootPane().setDefaultButton(null);
                }
            });
        });
        // Same focus and default-button handling as for the add button, applied after the archive
        // selection has run.
        btMgAddArchiveDocument.addActionListener((ActionEvent e) -> {
            chooseArchiveDocuments();
            SwingUtilities.invokeLater(() -> {
                btMgAddArchiveDocument.requestFocusInWindow();

                if (tbmMgDocuments.getRowCount() > 0) {
                    getRootPane().setDefaultButton(null);
                }
            });
        });
        btMgDeleteDocument.addActionListener((ActionEvent e) -> removeDocument());
        btMgUpload.addActionListener((ActionEvent e) -> uploadDocument());
        // Only SELECTED events apply a profile. The DESELECTED event for the previous entry is
        // ignored, so each change applies the profile once.
        cbMetaProfile.addItemListener((ItemEvent e) -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                setMetadataProfile();
            }
        });
        btMetaProfileAdd.addActionListener((ActionEvent e) -> saveMetadataProfile());
        btMetaProfileDelete.addActionListener((ActionEvent e) -> deleteMetadataProfile());

        // The title is written without getDocumentsToUpdate and only for exactly one selected row.
        // An empty or blank text sets the file name as the title. When the typed text equals the
        // stored title nothing is written, so filling the field from the same document changes
        // nothing.
        tfMetaGeneralTitle.getDocument().addDocumentListener((DocumentAdapter) e -> {
            if (tbMgDocuments.getSelectedRowCount() == 1) {
                int selectedRow = tbMgDocuments.convertRowIndexToModel(tbMgDocuments.getSelectedRow());
                EPA2Document document = (EPA2Document) tbmMgDocuments.getValueAt(selectedRow, 0);
                String newTitle = tfMetaGeneralTitle.getText().trim();

                if (!newTitle.equals(document.getTitle())) {
                    document.setTitle(!newTitle.isEmpty() ? newTitle : document.getLocalFilePath().getFileName().toString());
                    // Only the title cell is repainted, because the title does not affect the
                    // status column.
                    tbmMgDocuments.fireTableCellUpdated(selectedRow, 0);
                }
            }
        });
        PromptSupport.setPrompt("Wählen Sie nach Möglichkeit einen Ordner aus", tfMgFolder);

        // Runs along with the argument panel's own action. When only one author exists and it is
        // already listed, the single-author shortcut has nothing to add, so the user is told to
        // create more authors in the settings.
        argMetaAuthor.getButton().addActionListener((ActionEvent e) -> {
            if ((Mapping2.getCodeNames(AUTHOR).size() == 1) && !argMetaAuthor.getArgumentList().getItems().isEmpty()) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Elektronische Patientenakte", "Keine weiteren Autoren vorhanden", "<html>Legen Sie bei Bedarf in den Einstellungen weitere Autoren an,<br>um sie hier auswählen zu können.</html>");
            }
        });
        // Renderer for legal authenticators. The null entry that loadMappingCodes puts first is
        // drawn as a blank line so it can be chosen to mean "none".
        cbMetaAuthorLegalAuthenticator.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                if (value == null) {
                    return super.getListCellRendererComponent(list, " ", index, isSelected, cellHasFocus);
                }

                if (!(value instanceof LegalAuthenticator auth)) {
                    return new JLabel("<html>&nbsp;<b style='color:red'>ERROR</b>&nbsp;</html>");
                }

                Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                if (!(component instanceof JLabel label)) {
                    return new JLabel("<html>&nbsp;<b style='color:red'>ERROR</b>&nbsp;</html>");
                }

                // The AKZ is padded to two characters, and after escaping its spaces become
                // &nbsp;, so the monospaced codes line up. For example "5" shows as "5&nbsp;".
                label.setText("<html><tt><b>" + escapeHtml4(StringUtils.rightPad(auth.getAKZ(), 2)).replace(" ", "&nbsp;") + "</b></tt>&nbsp;&nbsp;(" + escapeHtml4(auth.getAKZDisplayName()) + ")</html>");

                return label;
            }
        });

        // All metadata listeners below follow the same pattern: they work out the new value, let
        // getDocumentsToUpdate decide which selected documents receive it, write it, and refresh
        // the status cells when the value affects validity. Each listener has its own
        // lastSelection and lastValue.
        cbMetaGeneralLanguage.addItemListener(new ItemListener() {

            private final ArrayList<EPA2Document> lastSelection = getLastSelectionList();
            private final AtomicReference<Object> lastValue = new AtomicReference<>();

            @Override
            public void itemStateChanged(ItemEvent e) {
                // The display name in the combo is turned back into a Code through the mapping.
                // When no item is selected the code is null.
                Code code = (cbMetaGeneralLanguage.getSelectedItem() != null) ? Mapping2.getCodeByDisplayName(LANGUAGE_CODE, cbMetaGeneralLanguage.getSelectedItem().toString()) : null;
                ArrayList<EPA2Document> documents = getDocumentsToUpdate(lastSelection, lastValue, cbMetaGeneralLanguage.getSelectedItem());

                if (!documents.isEmpty()) {
                    documents.forEach(document -> {
                        // The older language field is kept in step as a plain code string, with ""
                        // when no language is chosen, next to the Code object.
                        document.setLanguageCodeOld(code != null ? code.getCode() : "");
                        document.setLanguageCode(code);
                    });
                    updateMetadataCells(documents);
                }
            }
        });
        // A creation time can come from the user, from a profile or from the file creation times
        // read in addDocument; any change made here refreshes the status cells.
        dtfMetaGeneralCreation.addChangeListener(new DateTimeField.DateTimeFieldChangeListener() {

            private final ArrayList<EPA2Document> lastSelection = getLastSelectionList();
            final AtomicReference<Object> lastValue = new AtomicReference<>();

            @Override
            public void dateTimeChanged(LocalDateTime previousDateTime) {
                ArrayList<EPA2Document> documents = getDocumentsToUpdate(lastSelection, lastValue, dtfMetaGeneralCreation.getLocalDateTime());

                if (!documents.isEmpty()) {
                    documents.forEach(document -> document.setCreationTime(dtfMetaGeneralCreation.getLocalDateTime()));
                    updateMetadataCells(documents);
                }
            }
        });
        // One listener is shared by all three radio buttons. A switch fires DESELECTED on the old
        // button and SELECTED on the new one, so it runs twice; the code is always worked out from
        // which button is selected at that moment, so both runs pass the same value.
        ItemListener rdMetaGeneralConfidentiality = new ItemListener() {

            private final ArrayList<EPA2Document> lastSelection = getLastSelectionList();
            private final AtomicReference<Object> lastValue = new AtomicReference<>();

            @Override
            public synchronized void itemStateChanged(ItemEvent e) {
                // The selected radio button is checked in the order normal, high, restricted.
                // After clearSelection none is selected and the code is null.
                Code code = (rdMetaGeneralConfidentialityNormal.isSelected()) ? confidentialityNormal : (rdMetaGeneralConfidentialityHigh.isSelected()) ? confidentialityHigh : (rdMetaGeneralConfidentialityStrict.isSelected()) ? confidentialityRestricted : null;
                ArrayList<EPA2Document> documents = getDocumentsToUpdate(lastSelection, lastValue, code);

                if (!documents.isEmpty()) {
                    documents.forEach(document -> {
                        // A document holds at most the one chosen confidentiality code: the list
                        // is emptied and then filled with the new code.
                        document.getConfidentialityCodes().clear();
                        document.getConfidentialityCodes().add(code);
                    });
                }
            }
        };
        rdMetaGeneralConfidentialityNormal.addItemListener(rdMetaGeneralConfidentiality);
        rdMetaGeneralConfidentialityHigh.addItemListener(rdMetaGeneralConfidentiality);
        rdMetaGeneralConfidentialityStrict.addItemListener(rdMetaGeneralConfidentiality);
        // Treatment start and end only update the documents. The status cells are not refreshed
        // here.
        dtfMetaTherapyStart.addChangeListener(new DateTimeField.DateTimeFieldChangeListener() {

            private final ArrayList<EPA2Document> lastSelection = getLastSelectionList();
            private final AtomicReference<Object> lastValue = new AtomicReference<>();

            @Override
            public void dateTimeChanged(LocalDateTime previousDateTime) {
                getDocumentsToUpdate(lastSelection, lastValue, dtfMetaTherapyStart.getLocalDateTime()).forEach(document -> document.setServiceStartTime(dtfMetaTherapyStart.getLocalDateTime()));
            }
        });
        dtfMetaTherapyEnd.addChangeListener(new DateTimeField.DateTimeFieldChangeListener() {

            private final ArrayList<EPA2Document> lastSelection = getLastSelectionList();
            private final AtomicReference<Object> lastValue = new AtomicReference<>();

            @Override
            public void dateTimeChanged(LocalDateTime previousDateTime) {
                getDocumentsToUpdate(lastSelection, lastValue, dtfMetaTherapyEnd.getLocalDateTime()).forEach(document -> document.setServiceStopTime(dtfMetaTherapyEnd.getLocalDateTime()));
            }
        });
        // The classification, type, profession and facility listeners work alike: they map the
        // display name to a Code of their property and refresh the status column, because these
        // codes can affect document validity.
        cbMetaContentClassification.addItemListener(new ItemListener() {

            private final ArrayList<EPA2Document> lastSelection = getLastSelectionList();
            private final AtomicReference<Object> lastValue = new AtomicReference<>();

            @Override
            public void itemStateChanged(ItemEvent e) {
                Code code = (cbMetaContentClassification.getSelectedItem() != null) ? Mapping2.getCodeByDisplayName(CLASS_CODE, cbMetaContentClassification.getSelectedItem().toString()) : null;
                ArrayList<EPA2Document> documents = getDocumentsToUpdate(lastSelection, lastValue, code);

                if (!documents.isEmpty()) {
                    documents.forEach((document) -> {
                        document.setClassCode(code);
                    });
                    updateMetadataCells(documents);
                }
            }
        });
        cbMetaContentType.addItemListener(new ItemListener() {

            private final ArrayList<EPA2Document> lastSelection = getLastSelectionList();
            private final AtomicReference<Object> lastValue = new AtomicReference<>();

            @Override
            public void itemStateChanged(ItemEvent e) {
                Code code = (cbMetaContentType.getSelectedItem() != null) ? Mapping2.getCodeByDisplayName(TYPE_CODE, cbMetaContentType.getSelectedItem().toString()) : null;
                ArrayList<EPA2Document> documents = getDocumentsToUpdate(lastSelection, lastValue, code);

                if (!documents.isEmpty()) {
                    documents.forEach((document) -> {
                        document.setTypeCode(code);
                    });
                    updateMetadataCells(documents);
                }
            }
        });
        cbMetaContentProfession.addItemListener(new ItemListener() {

            private final ArrayList<EPA2Document> lastSelection = getLastSelectionList();
            private final AtomicReference<Object> lastValue = new AtomicReference<>();

            @Override
            public void itemStateChanged(ItemEvent e) {
                Code code = (cbMetaContentProfession.getSelectedItem() != null) ? Mapping2.getCodeByDisplayName(PRACTICE_SETTING_CODE, cbMetaContentProfession.getSelectedItem().toString()) : null;
                ArrayList<EPA2Document> documents = getDocumentsToUpdate(lastSelection, lastValue, code);

                if (!documents.isEmpty()) {
                    documents.forEach((document) -> {
                        document.setPracticeSettingCode(code);
                    });
                    updateMetadataCells(documents);
                }
            }
        });
        cbMetaContentFormat.addItemListener(new ItemListener() {

            private final ArrayList<EPA2Document> lastSelection = getLastSelectionList();
            private final AtomicReference<Object> lastValue = new AtomicReference<>();

            @Override
            public void itemStateChanged(ItemEvent e) {
                Code code = (cbMetaContentFormat.getSelectedItem() != null) ? Mapping2.getCodeByDisplayName(FORMAT_CODE, cbMetaContentFormat.getSelectedItem().toString()) : null;

                // Choosing a structured format (a key of Constants.structuredDocuments) outside
                // changeLock fixes classification, type and format for the selected documents.
                // When the previous format was not structured, the user confirms first, and any
                // answer other than "2" puts the previous format back and stops.
                if ((e.getStateChange() == ItemEvent.SELECTED) && !changeLock.get() && Constants.structuredDocuments.containsKey(code)) {
                    if (!Constants.structuredDocuments.containsKey((Code) lastValue.get())) {
                        String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Elektronische Patientenakte", "Strukturiertes Dokument ausgewählt", "<html>Für das Format \"" + escapeHtml4(code.getDisplayName()) + "\" sind die Klassifizierung, die Art<br>und das Format des Dokuments fest vordefiniert.<br><br>Möchten Sie dennoch fortfahren?</html>", "1", true, "");

                        if (!choice.equals("2")) {
                            Code lastCode = (Code) lastValue.get();

                            if (lastCode != null) {
                                cbMetaContentFormat.setSelectedItem(lastCode.getDisplayName());
                            }

                            return;
                        }
                    }

                    // The selection is taken before setStructuredDocument changes the documents,
                    // so each changed document's table row can be repainted afterwards.
                    HashMap<EPA2Document, Integer> selection = getSelection();

                    Misc.setStructuredDocument(selection.keySet(), code);
                    // Reloads the inputs from the changed documents so that classification and
                    // type show the fixed values, and lets updateStructuredDocumentInputComponents
                    // lock the combos.
                    documentSelectionChanged();
                    selection.values().forEach((row) -> tbmMgDocuments.fireTableRowsUpdated(row, row));
                }

                // On DESELECTED the combo already holds the new item. Putting the old value back
                // into lastValue lets the SELECTED event that follows still see the previous
                // format, both for the structured check and to revert to it.
                Object objLastValue = lastValue.get();
                ArrayList<EPA2Document> documents = getDocumentsToUpdate(lastSelection, lastValue, code);

                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    lastValue.set(objLastValue);
                }

                if (!documents.isEmpty()) {
                    documents.forEach((document) -> {
                        document.setFormatCode(code);
                    });
                    updateMetadataCells(documents);
                }
            }
        });
        argMetaAuthor.getArgumentList().addChangeListener(new ArgumentList.ArgumentListChangeListener() {

            private final ArrayList<EPA2Document> lastSelection = getLastSelectionList();
            private final AtomicReference<Object> lastValue = new AtomicReference<>();

            @Override
            public void itemsChanged(ArrayList<String> previousItems) {
                // The author labels in the list are turned back into Author objects through
                // authorNamesMap. A label that is not in the map becomes a null entry.
                LinkedList<Author> authors = argMetaAuthor.getArgumentList().getItems().stream().map(authorNamesMap::get).collect(Collectors.toCollection(LinkedList::new));
                ArrayList<EPA2Document> documents = getDocumentsToUpdate(lastSelection, lastValue, authors);

                if (!documents.isEmpty()) {
                    documents.forEach((document) -> {
                        document.setAuthors(authors);
                    });
                    updateMetadataCells(documents);
                }
            }
        });
        // The combo holds LegalAuthenticator objects directly, so the selected item is stored
        // without any lookup; the blank first entry stores null.
        cbMetaAuthorLegalAuthenticator.addItemListener(new ItemListener() {

            private final ArrayList<EPA2Document> lastSelection = getLastSelectionList();
            private final AtomicReference<Object> lastValue = new AtomicReference<>();

            @Override
            public void itemStateChanged(ItemEvent e) {
                ArrayList<EPA2Document> documents = getDocumentsToUpdate(lastSelection, lastValue, cbMetaAuthorLegalAuthenticator.getSelectedItem());

                if (!documents.isEmpty()) {
                    documents.forEach(document -> document.setLegalAuthenticator((LegalAuthenticator) cbMetaAuthorLegalAuthenticator.getSelectedItem()));
                }
            }
        });
        cbMetaAuthorFacilityType.addItemListener(new ItemListener() {

            private final ArrayList<EPA2Document> lastSelection = getLastSelectionList();
            private final AtomicReference<Object> lastValue = new AtomicReference<>();

            @Override
            public void itemStateChanged(ItemEvent e) {
                Code code = (cbMetaAuthorFacilityType.getSelectedItem() != null) ? Mapping2.getCodeByDisplayName(HEALTHCARE_FACILITY_TYPE_CODE, cbMetaAuthorFacilityType.getSelectedItem().toString()) : null;
                ArrayList<EPA2Document> documents = getDocumentsToUpdate(lastSelection, lastValue, code);

                if (!documents.isEmpty()) {
                    documents.forEach((document) -> {
                        document.setHealthcareFacilityTypeCode(code);
                    });
                    updateMetadataCells(documents);
                }
            }
        });
        argMetaAdditionalHint.getArgumentList().addChangeListener(new ArgumentList.ArgumentListChangeListener() {

            private final ArrayList<EPA2Document> lastSelection = getLastSelectionList();
            private final AtomicReference<Object> lastValue = new AtomicReference<>();

            @Override
            public void itemsChanged(ArrayList<String> previousItems) {
                // Hint display names are mapped back to event Codes one by one. The list order is
                // the order in which the list returns them.
                LinkedList<Code> codes = argMetaAdditionalHint.getArgumentList().getItems().stream().map(code -> Mapping2.getCodeByDisplayName(EVENT_CODE, code)).collect(Collectors.toCollection(LinkedList::new));

                getDocumentsToUpdate(lastSelection, lastValue, codes).forEach(document -> document.setEventCodeList(codes));
            }
        });
        tfMetaAdditionalComment.getDocument().addDocumentListener(new DocumentAdapter() {

            private final ArrayList<EPA2Document> lastSelection = getLastSelectionList();
            private final AtomicReference<Object> lastValue = new AtomicReference<>();

            @Override
            public void executeOnUpdate(DocumentEvent e) {
                // The comment is trimmed before it is compared and stored, so spaces around it
                // never reach the document.
                String comment = tfMetaAdditionalComment.getText().trim();

                getDocumentsToUpdate(lastSelection, lastValue, comment).forEach(document -> document.setComments(comment));
            }
        });

        // These buttons are taken out of the focus cycle, so tabbing moves between the inputs and
        // the main buttons only.
        for (JComponent component : new JComponent[]{btMgDeleteDocument, btMetaProfileAdd, btMetaProfileDelete}) {
            component.setFocusable(false);
        }

        // With no row selected there is nothing to delete, upload or save as a profile, so these
        // start disabled. documentSelectionChanged and updateMetadataCells enable them later.
        btMgDeleteDocument.setEnabled(false);
        btMgUpload.setEnabled(false);
        btMetaProfileAdd.setEnabled(false);
        btMetaProfileDelete.setEnabled(false);
        metadataInputComponents.forEach(component -> component.setEnabled(false));
    }

    /**
     * Decides which selected documents a listener may write. Nothing is written before
     * loadMappingCodes, under changeLock, or when several rows are selected unless this listener
     * saw the same selection last time and the new or previous value has content. Selecting A and
     * B fills the inputs under the lock and records {A,B}; a later language choice then writes
     * both. A single selected row is always written.
     */
    private ArrayList<EPA2Document> getDocumentsToUpdate(ArrayList<EPA2Document> lastSelection, AtomicReference<Object> lastValue, Object actualValue) {
        HashMap<EPA2Document, Integer> actualSelection = getSelection();
        final ArrayList<EPA2Document> documentsToUpdate;

        if (!initialized.get() || changeLock.get() || ((actualSelection.size() != 1) && !(CollectionUtils.isEqualCollection(actualSelection.keySet(), lastSelection) && (Misc.hasContent(actualValue) || Misc.hasContent(lastValue.get()))))) {
            documentsToUpdate = new ArrayList<>();
        } else {
            documentsToUpdate = new ArrayList<>(actualSelection.keySet());
        }

        // The current selection and value are always recorded, even when nothing is written, so
        // the next call can tell whether the user is editing the same selection.
        lastSelection.clear();
        lastSelection.addAll(actualSelection.keySet());
        lastValue.set(actualValue);
        // Every metadata change can affect the structured-document locks, so they are worked out
        // again after each call.
        updateStructuredDocumentInputComponents();

        return documentsToUpdate;
    }

    /**
     * Repaints the status cell of each given document and enables the upload button only when the
     * table has rows and every passed document is valid.
     */
    private void updateMetadataCells(ArrayList<EPA2Document> documents) {
        HashMap<EPA2Document, Integer> modelRows = new HashMap<>();

        // The model row of each document is found by scanning column 0, since the table holds no
        // other index from document to row.
        for (int i = 0; i < tbmMgDocuments.getRowCount(); i++) {
            modelRows.put((EPA2Document) tbmMgDocuments.getValueAt(i, 0), i);
        }

        boolean documentsValid = true;

        for (EPA2Document document : documents) {
            if (modelRows.containsKey(document)) {
                tbmMgDocuments.fireTableCellUpdated(modelRows.get(document), 1);
            }

            if (!document.isValid()) {
                documentsValid = false;
            }
        }

        btMgUpload.setEnabled((tbmMgDocuments.getRowCount() > 0) && documentsValid);
    }

    /**
     * Creates a listener's own last-selection list and registers it in lastSelections, so
     * documentSelectionChanged can clear it with all the others.
     */
    private ArrayList<EPA2Document> getLastSelectionList() {
        ArrayList<EPA2Document> list = new ArrayList<>();

        lastSelections.add(list);

        return list;
    }

    /**
     * Adds files as new table rows. With null paths the user picks files or folders in a chooser;
     * otherwise the given paths are used, as for extracted archive files. File sizes are checked
     * against the 25,000,000-byte limit, paths already in the table are skipped, the new rows
     * become the selection, and file creation times are taken over if the user agrees.
     */
    private void addDocument(LinkedList<Path> paths) {
        if (paths == null) {
            File lastDirectory = null;
            String lastDirectoryString = Constants.EPA_PREFERENCES.get("upload_document_last_directory", "");

            // The stored start directory is used only if it still exists. A stored file path opens
            // its parent folder, and without a usable value the chooser starts in its default
            // directory.
            if (!lastDirectoryString.isEmpty()) {
                Path lastDirectoryPath = Paths.get(lastDirectoryString);

                if (Files.exists(lastDirectoryPath)) {
                    lastDirectory = Files.isDirectory(lastDirectoryPath) ? lastDirectoryPath.toFile() : lastDirectoryPath.getParent().toFile();
                }
            }

            Dimension fileChooserSize = null;
            String fileChooserSizeString = Constants.EPA_PREFERENCES.get("filechooser_size", "");

            // The stored chooser size "width;height" is kept within the screen and at least 200 by
            // 150 pixels. "3000;100" on a 1920x1080 screen becomes 1920x150.
            if (fileChooserSizeString.matches("\\d+;\\d+")) {
                String[] splitted = fileChooserSizeString.split(";", 2);
                int width = Integer.parseInt(splitted[0]);
                int height = Integer.parseInt(splitted[1]);
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

                width = Math.max(Math.min(width, screenSize.width), 200);
                height = Math.max(Math.min(height, screenSize.height), 150);
                fileChooserSize = new Dimension(width, height);
            }

            JFileChooser fileChooser = new JFileChooser();
            FileSystemView fileSystemView = FileSystemView.getFileSystemView();

            fileChooser.setFileSystemView(fileSystemView);
            fileChooser.setFileView(new FileView() {
                @Override
                public Icon getIcon(File f) {
                    return fileSystemView.getSystemIcon(f);
                }
            });
            fileChooser.setDialogTitle("ePA – Dateien auswählen (max. 25 MB / Datei)");
            fileChooser.setApproveButtonText("Auswählen");
            fileChooser.setApproveButtonMnemonic(KeyEvent.VK_A);
            fileChooser.setMultiSelectionEnabled(true);
            fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            // The filter shows only files with an allowed extension. Because directories can also
            // be chosen, they are expanded to their files further down.
            fileChooser.setFileFilter(new FileNameExtensionFilter("Erlaubte Dateiformate: " + String.join(",", MIMEType.getAllowedFileExtensions()), MIMEType.getAllowedFileExtensions().toArray(new String[MIMEType.getAllowedFileExtensions().size()])));
            fileChooser.setCurrentDirectory(lastDirectory);
            fileChooser.setPreferredSize(fileChooserSize);

            if ((fileChooser.showDialog(this, fileChooser.getApproveButtonText()) != JFileChooser.APPROVE_OPTION) || (fileChooser.getSelectedFiles().length == 0)) {
                return;
            }

            // The parent of the last chosen file is saved as the next start directory, together
            // with the current chooser size.
            Constants.EPA_PREFERENCES.put("upload_document_last_directory", fileChooser.getSelectedFiles()[fileChooser.getSelectedFiles().length - 1].getParentFile().getAbsolutePath());
            Constants.EPA_PREFERENCES.put("filechooser_size", fileChooser.getWidth() + ";" + fileChooser.getHeight());
            paths = Arrays.stream(fileChooser.getSelectedFiles()).map(File::toPath).map(Path::toAbsolutePath).collect(Collectors.toCollection(LinkedList::new));

            // Verzeichnisse auswählen
            LinkedList<Path> directories = paths.stream().filter(path -> Files.isDirectory(path)).collect(Collectors.toCollection(LinkedList::new));

            // Folders are sorted so the confirmation lists them in a fixed order; at most ten are
            // named. "u. a." is added when plain files were chosen as well.
            if (!directories.isEmpty()) {
                Collections.sort(directories);

                boolean single = directories.size() == 1;
                String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Elektronische Patientenakte", (single ? "Verzeichnis" : "Verzeichnisse") + " ausgewählt", "<html>Sie haben " + ((paths.size() != directories.size()) ? "u. a. " : "") + (single ? "ein Verzeichnis" : Misc.getNumeral(directories.size(), false) + " Verzeichnisse") + " ausgewählt.<br>" + "<br>Möchten Sie alle Dateien darin (inklusive der Dateien in Unterordnern) übernehmen?<br><br>" + (single ? "Ausgewähltes Verzeichnis: " + escapeHtml4(directories.get(0).toString()) : "Ausgewählte Verzeichnisse" + ((directories.size() > 10) ? " (die ersten zehn der insgesamt " + Misc.getNumeral(directories.size(), false) + ")" : "") + ":<br><br>" + "<ul>" + directories.stream().limit(10).map(Path::toString).map(StringEscapeUtils::escapeHtml4).collect(Collectors.joining("</li><li>", "<li>", "</li>")) + "</ul>") + "</html>", "1", true, "");

                // Any answer other than "2" stops the whole add, including the plain files that
                // were chosen.
                if (!choice.equals("2")) {
                    return;
                }

                // Im Hintergrund alle verfügbaren Dateien der übergebenen Verzeichnisse ermitteln
                FileLocator fileLocator = new FileLocator(directories);
                ProgressDialog dialog = new ProgressDialog(evaClient, fileLocator, null, null, true, null, single, "Elektronische Patientenakte", "Dateien ermitteln", "Bitte warten Sie einen Moment ...");
                // A null result means the search did not return a result, for example when it was
                // cancelled, and nothing is added.
                HashSet<Path> locatedPaths = (HashSet) dialog.showDialog();

                if (locatedPaths == null) {
                    return;
                }

                // Ten or more found files need an extra confirmation. If only folders were chosen
                // and no file was found, the user is told and nothing happens. Fewer than ten
                // files, or no files next to directly chosen files, go on without asking.
                if (locatedPaths.size() >= 10) {
                    choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Elektronische Patientenakte", locatedPaths.size() + " Dateien ermittelt", "Wollen Sie wirklich alle " + locatedPaths.size() + " Dateien übernehmen?", "1", true, "");

                    if (!choice.equals("2")) {
                        return;
                    }
                } else if ((paths.size() == directories.size()) && locatedPaths.isEmpty()) {
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Elektronische Patientenakte", "Keine passenden Dateien gefunden", ((paths.size() == 1) ? "Im ausgewählten Verzeichnis" : "In den ausgewählten Verzeichnissen") + " wurden keine Dateien in den passenden Formaten gefunden.");

                    return;
                }

                // The chosen folders are replaced in the list by the files found inside them.
                paths.removeAll(directories);
                paths.addAll(locatedPaths);
            }
        }

        // Im Hintergrund die Dateigröße aller Dateien ermitteln
        FileSizeDetector fileSizeDetector = new FileSizeDetector(paths);
        ProgressDialog dialog = new ProgressDialog(evaClient, fileSizeDetector, null, null, true, null, paths.size() == 1, "Elektronische Patientenakte", (paths.size() == 1) ? "Dateigröße ermitteln" : "Dateigrößen ermitteln", "Bitte warten Sie einen Moment ...");
        // Null means the size check did not return a result, and nothing is added.
        HashMap<Path, Integer> fileSizes = (HashMap) dialog.showDialog();

        if (fileSizes == null) {
            return;
        }

        // Files over 25,000,000 bytes are collected to be reported. A size that does not fit an
        // int is stored as Integer.MAX_VALUE, which is still above the limit.
        ArrayList<Path> tooBigFiles = fileSizes.entrySet().stream().filter(entry -> entry.getValue() > 25000000).map(Map.Entry::getKey).collect(Collectors.toCollection(ArrayList::new));
        // If all paths share one parent folder, the report shows names relative to it;
        // "/data/scans/a.pdf" is listed as "a.pdf".
        boolean sharedParent = true;

        for (Path path : paths) {
            if (!Objects.equals(paths.getFirst().getParent(), path.getParent())) {
                sharedParent = false;

                break;
            }
        }

        if (sharedParent) {
            tooBigFiles = tooBigFiles.stream().map(paths.getFirst().getParent()::relativize).collect(Collectors.toCollection(ArrayList::new));
        }

        Collections.sort(tooBigFiles);

        if (!tooBigFiles.isEmpty()) {
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Elektronische Patientenakte", "Ausgewählte " + ((tooBigFiles.size() == 1) ? "Datei ist" : "Dateien sind") + " zu groß", "<html>Bitte wählen Sie nur Dateien aus, die kleiner als 25 MB sind.<br>" + "<br>" + ((tooBigFiles.size() == 1) ? "Datei: " + escapeHtml4(tooBigFiles.get(0).toString()) : "Dateien" + ((tooBigFiles.size() > 10) ? " (die ersten zehn der " + Misc.getNumeral(tooBigFiles.size(), false) + " zu großen Dateien)" : "") + ":<br>" + "<ul>" + tooBigFiles.stream().limit(10).map(Path::toString).map(StringEscapeUtils::escapeHtml4).collect(Collectors.joining("</li><li>", "<li>", "</li></ul>"))) + "</html>");

            // If every chosen file is too big the add stops. Otherwise only the too-big files are
            // dropped and the rest continue.
            if (tooBigFiles.size() == paths.size()) {
                return;
            }

            paths.removeIf(path -> fileSizes.getOrDefault(path, -1) > 25000000);
        }

        // One new document per path, titled with the file name and carrying its size, -1 if no
        // size was found. For equal paths the first document is kept.
        HashMap<Path, EPA2Document> documents = paths.stream().collect(Collectors.toMap(Function.identity(), filePath -> new EPA2Document(filePath.getFileName().toString(), filePath, fileSizes.getOrDefault(filePath, -1)), (a, b) -> a, HashMap::new));

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // The local paths already in the table are collected so a file that is already listed is
        // not added a second time.
        ArrayList<Path> actualPaths = new ArrayList<>(tbmMgDocuments.getRowCount());

        for (int i = 0; i < tbmMgDocuments.getRowCount(); i++) {
            actualPaths.add(((EPA2Document) tbmMgDocuments.getValueAt(i, 0)).getLocalFilePath());
        }

        Collections.sort(paths);
        int newRows = 0;

        // Set while rows are added and selected, so no listener writes into documents while the
        // table is being changed.
        changeLock.set(true);

        for (Path path : paths) {
            if (!actualPaths.contains(path)) {
                tbmMgDocuments.addRow(new Object[]{documents.get(path), documents.get(path)});
                newRows++;
            }
        }

        if (newRows > 0) {
            // The new rows are the last newRows model rows. With 3 existing and 2 new rows the
            // inserted range is 3 to 4.
            tbmMgDocuments.fireTableRowsInserted(tbmMgDocuments.getRowCount() - newRows, tbmMgDocuments.getRowCount() - 1);
            // All new rows are selected inside one adjusting phase. Setting adjusting back to
            // false fires the single event that loads them into the inputs.
            tbMgDocuments.getSelectionModel().setValueIsAdjusting(true);
            tbMgDocuments.clearSelection();

            for (int i = tbmMgDocuments.getRowCount() - newRows; i < tbmMgDocuments.getRowCount(); i++) {
                int row = tbMgDocuments.convertRowIndexToView(i);

                tbMgDocuments.getSelectionModel().addSelectionInterval(row, row);
            }

            tbMgDocuments.getSelectionModel().setValueIsAdjusting(false);
        }

        // Asks whether the documents should take the files' creation times; the suggested answer
        // is "2". Without that answer the creation times stay as they are.
        String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Elektronische Patientenakte", ((paths.size() == 1) ? "Erstellungszeitpunkt" : "Erstellungszeitpunkte") + " ermitteln", "Möchten Sie " + ((paths.size() == 1) ? "den Erstellungszeitpunkt des Dokuments auf den Erstellungszeitpunkt der Datei setzen" : "die Erstellungszeitpunkte der Dokumente auf die Erstellungszeitpunkte der Dateien setzen") + "?", "2", true, "");

        if (choice.equals("2")) {
            // Im Hintergrund die Erstellungszeitpunkt aller Dateien ermitteln
            FileCreationTimeDetector fileCreationTimeDetector = new FileCreationTimeDetector(paths);
            dialog = new ProgressDialog(evaClient, fileCreationTimeDetector, null, null, true, null, paths.size() == 1, "Elektronische Patientenakte", ((paths.size() == 1) ? "Erstellungszeitpunkt" : "Erstellungszeitpunkte") + " ermitteln", "Bitte warten Sie einen Moment ...");
            HashMap<Path, LocalDateTime> creationTimes = (HashMap) dialog.showDialog();

            // A missing result ends the method early but keeps the new rows. Lock and cursor are
            // reset and the inputs reloaded, as on the normal path.
            if (creationTimes == null) {
                changeLock.set(false);
                documentSelectionChanged();
                setCursor(Cursor.getDefaultCursor());

                return;
            }

            // Files whose creation time could not be read are absent from the map and keep their
            // current creation time.
            creationTimes.entrySet().stream().forEach(entry -> documents.get(entry.getKey()).setCreationTime(entry.getValue()));
        }

        // Lock released, then the inputs reloaded, so they show the creation times that were just
        // set.
        changeLock.set(false);
        documentSelectionChanged();
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Loads the archive document list of the current patient, lets the user choose, extracts the
     * chosen files and passes their local paths to addDocument. That path skips the file chooser
     * but keeps the size check and the creation-time question.
     */
    private void chooseArchiveDocuments() {
        ArrayList<Document> archiveDocuments = null;
        ArchiveDocumentsMetadataWorker archiveDocumentsMetadataWorker = new ArchiveDocumentsMetadataWorker(evaClient, Constants.patient.getPatientID());
        ProgressDialog progressDialog = new ProgressDialog(evaClient, archiveDocumentsMetadataWorker, this, null, true, null, true, "EVA Archiv-Dokumente laden", "Dokumenteninformationen werden abgerufen", "Bitte warten Sie einen Moment.");
        Object result = progressDialog.showDialog();

        if (archiveDocumentsMetadataWorker.getErrorMessage() != null) {
            // The worker's error text has four fields separated by the unit separator character:
            // level, title, heading and message. "WARNING" shows a level 1 dialog, anything else
            // level 2.
            String[] messageParts = archiveDocumentsMetadataWorker.getErrorMessage().split("\u001f");

            EvaOkDialog.getInstance(evaClient).showDialog(null, null, messageParts[0].equals("WARNING") ? 1 : 2, messageParts[1], messageParts[2], messageParts[3]);
        } else if (result != null) {
            archiveDocuments = (ArrayList) result;
        }

        // No list after an error or cancel: leave quietly, since any error has just been shown.
        if (archiveDocuments == null) {
            return;
        } else if (archiveDocuments.isEmpty()) {
            EvaOkDialog.getInstance(evaClient).showDialog(this, null, 0, "Keine EVA Archiv-Dokumente vorhanden", StringUtils.capitalize(Constants.PATIENT_DATIV) + " sind keine EVA Archiv-Dokumente zugeordnet", "Bitte ordnen Sie " + Constants.PATIENT_DATIV + " zuerst EVA Archiv-Dokumente zu.");

            return;
        }

        // Entries over 25,000,000 bytes or with extensions that are not allowed are passed the
        // same limit and list of allowed extensions the local chooser uses. The dialog's selection
        // is read right after it is created.
        ArchiveFilesDialog archiveFilesDialog = new ArchiveFilesDialog(evaClient, evaClient.getMainFrame(), ArchiveFilesDialog.generateTableEntries(archiveDocuments, archiveDocumentsMetadataWorker.getFileSizesMap(), 25000000L, false, MIMEType.getAllowedFileExtensions(), null), true);

        if (!archiveFilesDialog.getSelectedArchiveDocuments().isEmpty()) {
            ArchiveDocumentExtractor archiveDocumentExtractor = new ArchiveDocumentExtractor(evaClient, archiveFilesDialog.getSelectedArchiveDocuments());

            progressDialog = new ProgressDialog(evaClient, archiveDocumentExtractor, this, null, true, null, archiveFilesDialog.getSelectedArchiveDocuments().size() == 1, "EVA Archiv-Dateitransfer", (archiveFilesDialog.getSelectedArchiveDocuments().size() == 1) ? "Dokument wird von Server bezogen" : archiveFilesDialog.getSelectedArchiveDocuments().size() + " Dokumente werden vom Server bezogen", "Bitte warten Sie einen Moment.");
            result = progressDialog.showDialog();

            if (result != null) {
                // The result maps each archive document to the local files extracted for it. These
                // are combined into one list for addDocument.
                HashMap<Document, ArrayList<Path>> pathMap = (HashMap) result;
                LinkedList<Path> paths = new LinkedList<>();

                pathMap.values().forEach(paths::addAll);
                addDocument(paths);
            }
        }
    }

    /**
     * Asks for confirmation, then removes the selected rows from the model.
     */
    private void removeDocument() {
        int[] rows = tbMgDocuments.getSelectedRows();

        // View indices are turned into model indices before anything is removed, since the dialog
        // and the removals change nothing about the view order until then.
        for (int i = 0; i < rows.length; i++) {
            rows[i] = tbMgDocuments.convertRowIndexToModel(rows[i]);
        }

        String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Elektronische Patientenakte", ((rows.length == 1) ? "Dokument" : "Dokumente") + " entfernen", "Möchten Sie " + ((rows.length == 1) ? "das ausgewählte Dokument" : "die ausgewählten Dokumente") + " wirklich entfernen?", "1", true, "");

        if (choice.equals("2")) {
            // Removing from the highest index down keeps the lower indices valid. Rows 1 and 3 are
            // removed as 3, then 1.
            Arrays.sort(rows);
            changeLock.set(true);

            for (int i = rows.length - 1; i >= 0; i--) {
                tbmMgDocuments.removeRow(rows[i]);
                tbmMgDocuments.fireTableRowsDeleted(rows[i], rows[i]);
            }

            changeLock.set(false);
            documentSelectionChanged();
            // The upload button is never enabled here, only disabled when the table becomes empty,
            // because removing valid rows does not make an invalid document valid.
            btMgUpload.setEnabled(btMgUpload.isEnabled() && (tbmMgDocuments.getRowCount() > 0));
        }

        // Runs whether or not anything was removed: an empty table makes the add button the
        // default button again and gives it focus.
        SwingUtilities.invokeLater(() -> {
            if (tbmMgDocuments.getRowCount() == 0) {
                evaClient.getMainFrame().getRootPane().setDefaultButton(btMgAddDocument);
                btMgAddDocument.requestFocusInWindow();
            }
        });
    }

    /**
     * Uploads every row of the table, whether selected or not. It may ask for an upload reason,
     * completes MIME type, URI and patient ID of each document, and sends all of them in one call.
     * Rows whose documents were sent are removed; the failed ones stay.
     */
    private void uploadDocument() {
        ArrayList<EPA2Document> documents = new ArrayList<>(tbmMgDocuments.getRowCount());

        for (int i = 0; i < tbmMgDocuments.getRowCount(); i++) {
            documents.add((EPA2Document) tbmMgDocuments.getValueAt(i, 0));
        }

        Code code = null;

        if (Constants.UPLOAD_USE_V2) {
            // Upload reasons are the content type codes, keyed by display name. For equal display
            // names the first code is kept.
            HashMap<String, Mapping2Code> codes = Mapping2.getMappingCodes(CONTENT_TYPE_CODE).stream().collect(Collectors.toMap(Mapping2Code::getDisplayName, Function.identity(), (a, b) -> a, HashMap::new));

            if (!codes.isEmpty()) {
                // The dialog shows one selection whose first option is "(keine Angabe)", followed
                // by the escaped display names joined by the unit separator. An empty answer
                // cancels the upload; "(keine Angabe)" goes on with a null code.
                String choice = MultiInputDialog.getInstance(evaClient).showDialog(null, null, "Elektronische Patientenakte", "Grund des Uploads (optional)", "Wenn Sie möchten, können Sie den Grund für das Hochladen<br>" + (documents.size() == 1 ? "des Dokuments" : "der Dokumente") + " angeben.<br><br>Sie können aber auch ohne Angabe eines Grundes fortfahren.", "N='Grund des Uploads',T='CO',V='(keine Angabe)" + "\u001f" + codes.keySet().stream().map(MultiInputDialog::escapeValue).collect(Collectors.joining("\u001f")) + "'");

                if (choice.isEmpty()) {
                    return;
                } else if (!choice.equals("(keine Angabe)")) {
                    code = codes.get(choice).toCode();
                }
            } else {
                // With no content type codes the reason cannot be asked. The upload continues only
                // on answer "2".
                String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Elektronische Patientenakte", "Keine ContentType-Codes vorhanden", "<html>EVA konnte keine \"ContentTypes\" (mögliche Gründe für das Hochladen von Dokumenten in die"
                        + " ePA) finden.<br>Die Angabe eines Grundes für den Upload ist gleichzeitig aber auch <i>nicht</i> verpflichtend.<br><br>" + "Möchten Sie ohne Angabe eines Grundes mit dem Upload fortfahren?</html>", "2", true, "");

                if (!choice.equals("2")) {
                    return;
                }
            }
        }

        for (EPA2Document document : documents) {
            // A missing or empty MIME type is guessed from the local file path.
            if ((document.getMIMEType() == null) || document.getMIMEType().isEmpty()) {
                document.setMIMEType(Misc.guessMIMEType(document.getLocalFilePath()));
            }

            // The URI is built from the file name alone, passed through Misc.encodeURI. If one URI
            // cannot be parsed, the whole upload stops before anything is sent; documents handled
            // earlier in the loop keep the values already set.
            String uri = Misc.encodeURI(evaClient, document.getLocalFilePath().getFileName().toString());

            try {
                document.setURI(new URI(uri));
            } catch (URISyntaxException ex) {
                evaClient.getLogger().log(Level.SEVERE, "URI konnte nicht erzeugt werden: " + uri, ex);

                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Elektronische Patientenakte", "URI-Syntaxfehler", "<html>EVA konnte aus folgendem Dateinamen keine URI bilden:<br><br>" + document.getLocalFilePath().getFileName() + "<br><br>Bitte kontaktieren Sie Musterfirma und"
                        + " schildern das Problem.</html>");

                return;
            }

            // Every document gets the same insured person ID from Constants.
            document.setPatientID(new PatientID(Constants.PATIENT_INSURANT_ID));
        }

        // Returns the documents that could not be uploaded. An empty list means all succeeded.
        List<EPA2Document> failedDocuments = DocumentManagement.uploadDocuments(evaClient, documents, code);

        if (failedDocuments.isEmpty()) {
            // Every row is removed. The status refresh, the disabled upload button and the focus
            // move then return the view to its empty state.
            while (tbmMgDocuments.getRowCount() > 0) {
                tbmMgDocuments.removeRow(0);
            }

            tbmMgDocuments.fireTableDataChanged();
            documentSelectionChanged();
            btMgUpload.setEnabled(false);
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Elektronische Patientenakte", (documents.size() == 1 ? "Dokument" : "Dokumente") + " hochgeladen", (documents.size() == 1 ? "Das Dokument wurde" : "Die Dokumente wurden") + " in die ePA eingestellt.");
            SwingUtilities.invokeLater(() -> btMgAddDocument.requestFocusInWindow());
        } else {
            // Otherwise all rows are looked at. Those whose document did not fail are removed,
            // highest model index first so the others keep their indices.
            for (int i = tbmMgDocuments.getRowCount() - 1; i >= 0; i--) {
                if (!failedDocuments.contains((EPA2Document) tbmMgDocuments.getValueAt(i, 0))) {
                    tbmMgDocuments.removeRow(i);
                }
            }
            tbMgDocuments.clearSelection();
            SwingUtilities.invokeLater(() -> btMgUpload.requestFocusInWindow());
        }
    }

    /**
     * Loads the current selection into the inputs. One selected row loads its document directly.
     * Several rows load a template holding only the values all of them share, with the title field
     * disabled. No selection loads an empty template. The preview is updated afterwards.
     */
    private void documentSelectionChanged() {
        ArrayList<EPA2Document> documents = new ArrayList<>(getSelection().keySet());

        // Clearing every listener's last selection makes the first listener event after a new
        // selection count as a selection change, so it cannot copy values to several documents.
        lastSelections.forEach(ArrayList::clear);
        btMgDeleteDocument.setEnabled(!documents.isEmpty());
        // Resets the profile combo to its blank entry, since the previous profile choice does not
        // belong to the new selection.
        cbMetaProfile.setSelectedItem("");
        cbMetaProfile.setEnabled(!uploadProfiles.isEmpty() && !documents.isEmpty());
        btMetaProfileAdd.setEnabled(!documents.isEmpty());
        metadataInputComponents.forEach(component -> component.setEnabled(!documents.isEmpty()));
        PromptSupport.setPrompt("", tfMetaGeneralTitle);
        tfMetaGeneralTitle.setToolTipText(null);

        EPA2Document template;

        if (documents.size() == 1) {
            template = documents.get(0);
            tfMetaGeneralTitle.setEnabled(true);
            // The file name is shown as a prompt because an empty title falls back to the file
            // name in the title listener.
            PromptSupport.setPrompt(template.getLocalFilePath().getFileName().toString(), tfMetaGeneralTitle);
        } else {
            template = new EPA2Document();

            if (documents.size() > 1) {
                // Shown only as a note in the disabled title field; the template is never stored
                // in the table.
                template.setTitle(" Der Titel kann bei einer Mehrfachauswahl nicht geändert werden");
                tfMetaGeneralTitle.setEnabled(false);

                // A property equal in all selected documents is shown; a differing one is shown
                // empty, as null, an empty list or "".
                unifyDocumentProperty(template, documents, EPA2Document::getLanguageCode, EPA2Document::setLanguageCode, null);
                unifyDocumentProperty(template, documents, EPA2Document::getCreationTime, EPA2Document::setCreationTime, null);
                unifyDocumentProperty(template, documents, EPA2Document::getConfidentialityCodes, EPA2Document::setConfidentialityCodes, new LinkedList<>());
                unifyDocumentProperty(template, documents, EPA2Document::getServiceStartTime, EPA2Document::setServiceStartTime, null);
                unifyDocumentProperty(template, documents, EPA2Document::getServiceStopTime, EPA2Document::setServiceStopTime, null);
                unifyDocumentProperty(template, documents, EPA2Document::getClassCode, EPA2Document::setClassCode, null);
                unifyDocumentProperty(template, documents, EPA2Document::getTypeCode, EPA2Document::setTypeCode, null);
                unifyDocumentProperty(template, documents, EPA2Document::getPracticeSettingCode, EPA2Document::setPracticeSettingCode, null);
                unifyDocumentProperty(template, documents, EPA2Document::getFormatCode, EPA2Document::setFormatCode, null);
                unifyDocumentProperty(template, documents, EPA2Document::getAuthors, EPA2Document::setAuthors, new LinkedList<>());
                unifyDocumentProperty(template, documents, EPA2Document::getLegalAuthenticator, EPA2Document::setLegalAuthenticator, null);
                unifyDocumentProperty(template, documents, EPA2Document::getHealthcareFacilityTypeCode, EPA2Document::setHealthcareFacilityTypeCode, null);
                unifyDocumentProperty(template, documents, EPA2Document::getEventCodeList, EPA2Document::setEventCodeList, new LinkedList<>());
                unifyDocumentProperty(template, documents, EPA2Document::getComments, EPA2Document::setComments, "");
            }
        }

        setInputComponents(template);
        updateFilePreview();
    }

    /**
     * Writes every input from the template with changeLock set. The listeners that fire still
     * record the selection and value in getDocumentsToUpdate but write nothing.
     */
    private void setInputComponents(EPA2Document template) {
        changeLock.set(true);
        tfMetaGeneralTitle.setText(Optional.ofNullable(template.getTitle()).orElse(""));
        cbMetaGeneralLanguage.setSelectedItem((template.getLanguageCode() != null) ? template.getLanguageCode().getDisplayName() : "");
        dtfMetaGeneralCreation.setDateTime(template.getCreationTime());
        // The radio buttons are cleared first, so none stays selected when the template has no
        // confidentiality code or one that matches none of the three.
        buttonGroupConfidentiality.clearSelection();

        if (!template.getConfidentialityCodes().isEmpty()) {
            // Only the first confidentiality code is shown, since the radio buttons allow one
            // choice.
            Code code = template.getConfidentialityCodes().getFirst();

            if (code.equals(confidentialityNormal)) {
                rdMetaGeneralConfidentialityNormal.setSelected(true);
            } else if (code.equals(confidentialityHigh)) {
                rdMetaGeneralConfidentialityHigh.setSelected(true);
            } else if (code.equals(confidentialityRestricted)) {
                rdMetaGeneralConfidentialityStrict.setSelected(true);
            }
        }

        dtfMetaTherapyStart.setDateTime(template.getServiceStartTime());
        dtfMetaTherapyEnd.setDateTime(template.getServiceStopTime());
        cbMetaContentClassification.setSelectedItem((template.getClassCode() != null) ? template.getClassCode().getDisplayName() : "");
        cbMetaContentType.setSelectedItem((template.getTypeCode() != null) ? template.getTypeCode().getDisplayName() : "");
        cbMetaContentProfession.setSelectedItem((template.getPracticeSettingCode() != null) ? template.getPracticeSettingCode().getDisplayName() : "");
        cbMetaContentFormat.setSelectedItem((template.getFormatCode() != null) ? template.getFormatCode().getDisplayName() : "");
        argMetaAuthor.getArgumentList().removeAllItems();

        // The author map goes from ID to Author; the inverted map gives each Author its ID. For
        // equal authors the first ID is kept.
        HashMap<Author, String> authorIDs = Mapping2.getAuthorMap().entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (a, b) -> a, HashMap::new));

        // Authors without an ID in the mapping are left out. The rest are sorted by numeric ID and
        // listed as "id: first last", the same labels authorNamesMap uses. IDs must be decimal
        // numbers for parseInt.
        template.getAuthors().stream().filter(authorIDs::containsKey).sorted((a, b) -> Integer.compare(Integer.parseInt(authorIDs.get(a)), Integer.parseInt(authorIDs.get(b)))).forEach(author -> argMetaAuthor.getArgumentList().addItems(authorIDs.get(author) + ": " + (author.getAuthorPerson().getFirstName() + " " + author.getAuthorPerson().getLastName()).trim()));
        cbMetaAuthorLegalAuthenticator.setSelectedItem(template.getLegalAuthenticator());
        cbMetaAuthorFacilityType.setSelectedItem((template.getHealthcareFacilityTypeCode() != null) ? template.getHealthcareFacilityTypeCode().getDisplayName() : "");
        argMetaAdditionalHint.getArgumentList().removeAllItems();
        template.getEventCodeList().stream().map(Code::getDisplayName).forEach(argMetaAdditionalHint.getArgumentList()::addItems);
        tfMetaAdditionalComment.setText(Optional.ofNullable(template.getComments()).orElse(""));
        changeLock.set(false);
        // Worked out again after the lock is released, because the format shown may now be a
        // structured one.
        updateStructuredDocumentInputComponents();
    }

    /**
     * Locks inputs for structured documents. If any selected document has a structured format,
     * classification and type are disabled. The format is disabled only when such a document came
     * in through setInitialDocuments; a format the user made structured here can still be changed
     * back.
     */
    private void updateStructuredDocumentInputComponents() {
        Set<EPA2Document> selection = getSelection().keySet();
        boolean containsStructuredDocument = selection.stream().map(EPA2Document::getFormatCode).anyMatch(Constants.structuredDocuments::containsKey);

        cbMetaContentFormat.setEnabled(!selection.isEmpty() && (!containsStructuredDocument || !CollectionUtils.containsAny(initialStructuredDocuments, selection)));
        cbMetaContentType.setEnabled(!selection.isEmpty() && !containsStructuredDocument);
        cbMetaContentClassification.setEnabled(!selection.isEmpty() && !containsStructuredDocument);
        cbMetaContentFormat.setToolTipText(containsStructuredDocument ? " Das Format kann bei strukturierten Dokumenten nicht geändert werden" : null);
        cbMetaContentType.setToolTipText(containsStructuredDocument ? " Die Art kann bei strukturierten Dokumenten nicht geändert werden" : null);
        cbMetaContentClassification.setToolTipText(containsStructuredDocument ? " Die Klassifizierung kann bei strukturierten Dokumenten nicht geändert werden" : null);
    }

    /**
     * Builds the preview for the current selection on the executor service. The selection is
     * captured on the calling thread. The run is stopped at several points as soon as previewFiles
     * shows that a newer selection has been requested, so only the latest one is drawn. All
     * changes to the canvas go through invokeLater.
     */
    private void updateFilePreview() {
        Set<EPA2Document> selectedDocuments = getSelection().keySet();
        EPA2Document document = !selectedDocuments.isEmpty() ? selectedDocuments.iterator().next() : null;
        boolean multiSelection = (selectedDocuments.size() > 1);

        evaClient.getSwExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                // Comparing as collections ignores order. Selecting the same documents in another
                // order draws nothing again.
                if (CollectionUtils.isEqualCollection((previewFiles.get()), selectedDocuments)) {
                    // Vorschau ist bereits vorhanden, daher keine Arbeit notwendig
                    return;
                }

                previewFiles.set(selectedDocuments);

                synchronized (plViewCanvas) { // Sicherstellen, dass keine andere Ausführung dieser run-Methode gleichzeitig im plViewCanvas arbeitet
                    if (!CollectionUtils.isEqualCollection((previewFiles.get()), selectedDocuments)) {
                        // Neue Ausführungen sind hinzugekommen
                        return;
                    }

                    // A busy indicator replaces the old preview right away, because rendering a
                    // PDF page can take a while.
                    JXBusyLabel label = new JXBusyLabel();

                    label.setBusy(true);
                    label.setHorizontalAlignment(SwingConstants.CENTER);
                    SwingUtilities.invokeLater(() -> {
                        plViewCanvas.removeAll();
                        plViewCanvas.add(label, BorderLayout.CENTER);
                        plViewCanvas.revalidate();
                        plViewCanvas.repaint();
                    });
                }

                Image image = null;
                ImageIcon icon = null;
                String text = "";

                if (multiSelection) {
                    text = "Es sind mehrere Dokumente ausgewählt";
                    icon = Icons.getLargeImageIcon("actions", "edit-copy");
                } else if (document != null) {
                    // The extension is the text after the last dot, lowercased, so "Scan.PDF" is
                    // treated as a PDF. A path without a dot uses the whole path text and matches
                    // neither branch.
                    String[] splitted = document.getLocalFilePath().toString().split("\\.");
                    String fileExtension = splitted[splitted.length - 1].toLowerCase();

                    try {
                        if (fileExtension.equals("pdf")) {
                            try (PDDocument pdDocument = Loader.loadPDF(document.getLocalFilePath().toFile())) {
                                PDFRenderer pdfRenderer = new PDFRenderer(pdDocument);

                                // Renders only the first page at scale 2, twice the 72-dpi base of
                                // PDFBox, which is 144 dpi. This leaves enough pixels for sharp
                                // scaling down.
                                image = pdfRenderer.renderImage(0, 2f, ImageType.RGB, RenderDestination.VIEW);
                            }
                        } else if (ArrayUtils.contains(ImageIO.getReaderFileSuffixes(), fileExtension)) {
                            image = ImageIO.read(document.getLocalFilePath().toFile());
                        } else {
                            text = "Dokument ausgewählt";
                            icon = Icons.getLargeImageIcon("actions", "dialog-ok-apply");
                        }
                    } catch (IOException ex) {
                        evaClient.getLogger().log(Level.WARNING, "Dateivorschau konnte nicht erzeugt werden: " + document.getLocalFilePath().toAbsolutePath(), ex);

                        text = "Dokument kann nicht angezeigt werden";
                        icon = Icons.getLargeImageIcon("status", "task-attention");
                    }
                } else {
                    text = "Es ist kein Dokument ausgewählt";
                    icon = Icons.getLargeImageIcon("actions", "dialog-cancel");
                }

                // Checked again before waiting on the canvas lock, so a run that is already out of
                // date skips the lock.
                if (!CollectionUtils.isEqualCollection((previewFiles.get()), selectedDocuments)) {
                    // Neue Ausführungen sind hinzugekommen
                    return;
                }

                synchronized (plViewCanvas) { // Sicherstellen, dass keine andere Ausführung dieser run-Methode gleichzeitig im plViewCanvas arbeitet
                    if (!CollectionUtils.isEqualCollection((previewFiles.get()), selectedDocuments)) {
                        // Neue Ausführungen sind hinzugekommen
                        return;
                    }

                    // Scales the image to fit the canvas while keeping its aspect ratio. A
                    // 1190x1684 page in a 400x500 canvas first becomes 400x566, is too high,
                    // becomes 353x500, and after taking 2 off each side for the one-pixel border
                    // it is 351x498.
                    if (image != null) {
                        double width = image.getWidth(null), height = image.getHeight(null);
                        double widthHeightRelation = width / height;

                        if (width > plViewCanvas.getWidth()) {
                            width = plViewCanvas.getWidth();
                            height = width / widthHeightRelation;
                        }

                        if (height > plViewCanvas.getHeight()) {
                            height = plViewCanvas.getHeight();
                            width = widthHeightRelation * height;
                        }

                        width -= 2;
                        height -= 2;
                        image = image.getScaledInstance((int) width, (int) height, Image.SCALE_SMOOTH);

                        JLabel imageLabel = new JLabel(new ImageIcon(image));

                        imageLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));

                        JPanel panel = new JPanel(new GridBagLayout());
                        GridBagConstraints gbc = util.Misc.createGBC(0, 0, 1);

                        gbc.anchor = GridBagConstraints.CENTER;
                        panel.add(imageLabel, gbc);
                        // Leaves 4 pixels at top and left and 8 at bottom and right around the
                        // framed image.
                        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 8, 8));
                        SwingUtilities.invokeLater(() -> {
                            plViewCanvas.removeAll();
                            plViewCanvas.add(panel, BorderLayout.CENTER);
                            plViewCanvas.revalidate();
                            plViewCanvas.repaint();
                        });
                    } else {
                        // Without an image, an icon and a large text line are shown centred in a
                        // small panel.
                        JPanel panel = new JPanel(new GridBagLayout());
                        GridBagConstraints gbc = util.Misc.createGBC(0, 0, 1, new Insets(0, 0, (int) (8f * evaClient.getFontSizeFactor()), 0));

                        gbc.anchor = GridBagConstraints.CENTER;
                        panel.add(new JLabel(icon), gbc);
                        gbc = util.Misc.createGBC(0, 1, 1);
                        gbc.anchor = GridBagConstraints.CENTER;
                        panel.add(new JLabel("<html><big>" + text + "</big></html>"), gbc);
                        SwingUtilities.invokeLater(() -> {
                            plViewCanvas.removeAll();
                            plViewCanvas.add(panel, BorderLayout.CENTER);
                            plViewCanvas.revalidate();
                            plViewCanvas.repaint();
                        });
                    }
                }
            }
        });
    }

    /**
     * Applies the chosen profile to every selected document. A blank entry only disables the
     * delete button. Each document is replaced in the table by a new copy of the profile, which
     * keeps the document's creation time, local file path and, for structured documents, format,
     * type, class and MIME type. Each copy gets a new entry UUID and the home community ID. With
     * several rows the copies also keep their titles.
     */
    private void setMetadataProfile() {
        if (cbMetaProfile.getSelectedItem() == null) {
            return;
        }

        String profile = cbMetaProfile.getSelectedItem().toString();

        if (profile.isEmpty()) {
            btMetaProfileDelete.setEnabled(false);

            return;
        }

        btMetaProfileDelete.setEnabled(true);

        HashMap<EPA2Document, Integer> selection = getSelection();
        boolean containsStructuredDocument = selection.keySet().stream().map(EPA2Document::getFormatCode).anyMatch(Constants.structuredDocuments::containsKey);

        // Only tells the user that the fixed codes of structured documents are kept; the profile
        // is still applied.
        if (containsStructuredDocument) {
            boolean single = selection.size() == 1;

            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Elektronische Patientenakte", (single ? "Strukturiertes Dokument" : "Strukturierte Dokumente") + " ausgewählt", "<html>Sie haben " + (single ? "ein strukturiertes Dokument" : "strukturierte Dokumente") + " ausgewählt.<br>" + "<br>Klassifizierung, Typ und Format werden aufgrund<br>von gematik-Vorgaben <u>nicht</u> überschrieben.</html>");
        }

        // A deep copy leaves the loaded profile itself unchanged when the copy is adjusted below.
        EPA2Document template = uploadProfiles.get(profile).deepCopy();

        // For one selected row the template shown in the inputs also gets the document's creation
        // time and, when structured, its fixed codes, so the inputs match what is written into the
        // copy.
        if (selection.size() == 1) {
            EPA2Document document = selection.keySet().iterator().next();

            template.setCreationTime(document.getCreationTime());

            if (containsStructuredDocument) {
                template.setFormatCode(document.getFormatCode());
                template.setTypeCode(document.getTypeCode());
                template.setClassCode(document.getClassCode());
                template.setMIMEType(document.getMIMEType());
            }
        }

        selection.entrySet().forEach(entry -> {
            EPA2Document copy = template.deepCopy();

            if (selection.size() > 1) {
                copy.setTitle(entry.getKey().getTitle());
            }

            if (Constants.structuredDocuments.containsKey(entry.getKey().getFormatCode())) {
                copy.setFormatCode(entry.getKey().getFormatCode());
                copy.setTypeCode(entry.getKey().getTypeCode());
                copy.setClassCode(entry.getKey().getClassCode());
                copy.setMIMEType(entry.getKey().getMIMEType());

                // A copy replacing a document from setInitialDocuments is added to both initial
                // lists, so the format lock in updateStructuredDocumentInputComponents still holds
                // for the new object.
                int index = initialDocuments.indexOf(entry.getKey());

                if (index != -1) {
                    initialDocuments.add(copy);
                    initialStructuredDocuments.add(copy);
                }
            }

            copy.setCreationTime(entry.getKey().getCreationTime());
            copy.setEntryUUID(UUID.randomUUID().toString());
            copy.setHomeCommunityID(Constants.HOME_COMMUNITY_ID);
            copy.setLocalFilePath(entry.getKey().getLocalFilePath());

            // Both cells of the row get the new copy, keeping one document per row in both
            // columns.
            for (int i = 0; i < tbmMgDocuments.getColumnCount(); i++) {
                tbmMgDocuments.setValueAt(copy, entry.getValue(), i);
            }
        });
        setInputComponents(template);
        updateMetadataCells(new ArrayList<>(selection.keySet()));
        // Rows are repainted later on the Swing thread, after the cell updates above have been
        // handled.
        SwingUtilities.invokeLater(() -> selection.values().forEach(row -> tbmMgDocuments.fireTableRowsUpdated(row, row)));
    }

    /**
     * Saves chosen fields of the first selected document as a named profile. The user chooses a
     * name and one checkbox per field. Each chosen field with a value is written as globals under
     * the profile name, and the profiles are then reloaded.
     */
    private void saveMetadataProfile() {
        LinkedList<String> fields = new LinkedList<>(Arrays.asList("Sprache", "Klassifizierung", "Art", "Fachrichtung", "Format", "Autoren", "Einrichtungsart", "Hinweise", "Kommentar"));

        if (Constants.UPLOAD_USE_V2) {
            // Both inserts happen in this order so the final list matches the read order below.
            // "Rechtlich beglaubigt durch" goes in at index 6, before "Einrichtungsart"; then
            // "Vertraulichkeit" goes in at index 1, after "Sprache". Inserting at 1 first would
            // move index 6.
            fields.add(6, "Rechtlich beglaubigt durch");
            fields.add(1, "Vertraulichkeit");
        }

        boolean containsTitle = tbMgDocuments.getSelectedRowCount() == 1;

        if (containsTitle) {
            // The title is offered only for exactly one selected row, since it belongs to a single
            // document. When offered it is the first checkbox.
            fields.addFirst("Titel");
        }

        String profileName = "";
        HashMap<String, String> values = new HashMap<>();

        // Every checkbox starts ticked ("1").
        fields.forEach(field -> values.put(field, "1"));

        String[] splitted;

        while (true) {
            // The name field takes the regular expression passed with it: a name that starts and
            // ends with a non-space character and has at most 50 characters.
            String choice = MultiInputDialog.getInstance(evaClient).showDialog(null, null, "Elektronische Patientenakte", "Metadatenprofil speichern", "Bitte legen Sie einen Namen für das Metadatenprofil fest und<br>geben Sie an, welche Daten gespeichert werden sollen", "M='Profilname',V='" + MultiInputDialog.escapeValue(profileName) + "',R='[^\\s](.{1,48}[^\\s])?',F," + fields.stream().map(field -> "N='" + field + "',T='CH',V='" + values.get(field) + "'").collect(Collectors.joining(",")));

            if (choice.isEmpty()) {
                return;
            }

            // Result fields are separated by the unit separator: the profile name first, then one
            // "1" or other value per field in list order. The limit -1 keeps trailing empty
            // fields, so the indices below stay valid.
            splitted = choice.split("\u001f", -1);
            profileName = splitted[0];

            // An existing name opens the dialog again with the name filled in and the checkbox
            // states kept, until a new name is given or the dialog is cancelled.
            if (!uploadProfiles.containsKey(profileName)) {
                break;
            }

            for (int i = 0; i < fields.size(); i++) {
                values.put(fields.get(i), splitted[i + 1]);
            }

            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Elektronische Patientenakte", "Profil ist bereits vorhanden", "<html>Es ist bereits ein Profil mit dem Namen <b>" + escapeHtml4(profileName) + "</b> vorhanden.<br>Bitte wählen Sie einen anderen, einzigartigen Namen.</html>");
        }

        // The values are taken from the first selected row's document, not from the inputs. With
        // several rows selected that is one of them only.
        EPA2Document document = (EPA2Document) tbmMgDocuments.getValueAt(tbMgDocuments.convertRowIndexToModel(tbMgDocuments.getSelectedRows()[0]), 0);
        // All entries of the profile go under PRM("EPA","upload profile",name);
        // loadMetadataProfiles reads the same structure back.
        Globals globals = new Globals("PRM", new String[]{"EPA", "upload profile", profileName});

        if (containsTitle && splitted[1].equals("1")) {
            Global global = new Global(new String[]{"title"});

            global.setValue(document.getTitle());
            globals.addGlobal(global);
        }

        // index points at the next checkbox value: 1 is language, or 2 when the title took slot 1.
        // Each later field moves it on by one, and the V2-only fields move it only when they are
        // in the list.
        int index = containsTitle ? 2 : 1;

        if (splitted[index].equals("1") && (document.getLanguageCode() != null)) {
            // A code is stored as two globals, code and codeSystem, under the index "0".
            // loadMetadataProfiles rebuilds one Code from such a pair.
            Global global = new Global(new String[]{"languageCode", "0", "code"});

            global.setValue(document.getLanguageCode().getCode());
            globals.addGlobal(global);
            global = new Global(new String[]{"languageCode", "0", "codeSystem"});
            global.setValue(document.getLanguageCode().getCodeSystem());
            globals.addGlobal(global);
        }

        if (Constants.UPLOAD_USE_V2) {
            index++;

            if (splitted[index].equals("1") && !document.getConfidentialityCodes().isEmpty()) {
                Global global = new Global(new String[]{"confidentialityCode", "0", "code"});

                global.setValue(document.getConfidentialityCodes().getFirst().getCode());
                globals.addGlobal(global);
                global = new Global(new String[]{"confidentialityCode", "0", "codeSystem"});
                global.setValue(document.getConfidentialityCodes().getFirst().getCodeSystem());
                globals.addGlobal(global);
            }
        }

        index++;

        if (splitted[index].equals("1") && (document.getClassCode() != null)) {
            Global global = new Global(new String[]{"classCode", "0", "code"});

            global.setValue(document.getClassCode().getCode());
            globals.addGlobal(global);
            global = new Global(new String[]{"classCode", "0", "codeSystem"});
            global.setValue(document.getClassCode().getCodeSystem());
            globals.addGlobal(global);
        }

        index++;

        if (splitted[index].equals("1") && (document.getTypeCode() != null)) {
            Global global = new Global(new String[]{"typeCode", "0", "code"});

            global.setValue(document.getTypeCode().getCode());
            globals.addGlobal(global);
            global = new Global(new String[]{"typeCode", "0", "codeSystem"});
            global.setValue(document.getTypeCode().getCodeSystem());
            globals.addGlobal(global);
        }

        index++;

        if (splitted[index].equals("1") && (document.getPracticeSettingCode() != null)) {
            Global global = new Global(new String[]{"practiceSettingCode", "0", "code"});

            global.setValue(document.getPracticeSettingCode().getCode());
            globals.addGlobal(global);
            global = new Global(new String[]{"practiceSettingCode", "0", "codeSystem"});
            global.setValue(document.getPracticeSettingCode().getCodeSystem());
            globals.addGlobal(global);
        }

        index++;

        if (splitted[index].equals("1") && (document.getFormatCode() != null)) {
            Global global = new Global(new String[]{"formatCode", "0", "code"});

            global.setValue(document.getFormatCode().getCode());
            globals.addGlobal(global);
            global = new Global(new String[]{"formatCode", "0", "codeSystem"});
            global.setValue(document.getFormatCode().getCodeSystem());
            globals.addGlobal(global);
        }

        index++;

        if (splitted[index].equals("1") && !document.getAuthors().isEmpty()) {
            // Authors are stored as subscripts "id: first last" with an empty value.
            // loadMetadataProfiles checks the name and reads the ID before the first colon.
            HashMap<Author, String> dbIndices = Mapping2.getAuthorMap().entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (a, b) -> a, HashMap::new));

            for (Author author : document.getAuthors()) {
                Global global = new Global(new String[]{"author", dbIndices.get(author) + ": " + (author.getAuthorPerson().getFirstName() + " " + author.getAuthorPerson().getLastName()).trim()});

                global.setValue("");
                globals.addGlobal(global);
            }
        }

        if (Constants.UPLOAD_USE_V2) {
            index++;

            if (splitted[index].equals("1") && (document.getLegalAuthenticator() != null)) {
                Global global = new Global(new String[]{"legalAuthenticator"});

                // Only the legal authenticator's AKZ is stored; loading looks the authenticator up
                // again by that key.
                global.setValue(document.getLegalAuthenticator().getAKZ());
                globals.addGlobal(global);
            }
        }

        index++;

        if (splitted[index].equals("1") && (document.getHealthcareFacilityTypeCode() != null)) {
            Global global = new Global(new String[]{"healthcareFacilityTypeCode", "0", "code"});

            global.setValue(document.getHealthcareFacilityTypeCode().getCode());
            globals.addGlobal(global);
            global = new Global(new String[]{"healthcareFacilityTypeCode", "0", "codeSystem"});
            global.setValue(document.getHealthcareFacilityTypeCode().getCodeSystem());
            globals.addGlobal(global);
        }

        index++;

        if (splitted[index].equals("1") && !document.getEventCodeList().isEmpty()) {
            // Each event code is stored under its list position, 0, 1, 2 and so on, so several
            // codes can share the profile.
            for (int i = 0; i < document.getEventCodeList().size(); i++) {
                Global global = new Global(new String[]{"eventCodeList", Integer.toString(i), "code"});

                global.setValue(document.getEventCodeList().get(i).getCode());
                globals.addGlobal(global);
                global = new Global(new String[]{"eventCodeList", Integer.toString(i), "codeSystem"});
                global.setValue(document.getEventCodeList().get(i).getCodeSystem());
                globals.addGlobal(global);
            }
        }

        index++;

        if (splitted[index].equals("1") && Misc.hasContent(document.getComments())) {
            Global global = new Global(new String[]{"comments"});

            global.setValue(document.getComments());
            globals.addGlobal(global);
        }

        try {
            // All gathered globals are written in one call. If it fails, nothing is reloaded and
            // the profile list stays as it was.
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), globals);
        } catch (MumpsExecuteException | RemoteException ex) {
            evaClient.getLogger().log(Level.SEVERE, "ePA-Metadatenprofil konnte nicht gespeichert werden", ex);
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Elektronische Patientenakte", "Datenkbankfehler", "<html>Aufgrund eines Datenbankfehlers konnte das Metadatenprofil <b>" + escapeHtml4(profileName) + "</b> nicht gespeichert werden.<br>Bitte versuchen Sie es später erneut.</html>");

            return;
        }

        // The cache must be empty, because loadMetadataProfiles reads from the database only when
        // it is.
        uploadProfiles.clear();

        if (loadMetadataProfiles()) {
            cbMetaProfile.setSelectedItem(profileName);
            cbMetaProfile.setEnabled(true);
        } else {
            // If the reload fails, the profile controls are emptied and disabled, since the list
            // can no longer be trusted to match the database.
            cbMetaProfile.removeAllItems();
            cbMetaProfile.setEnabled(false);
            btMetaProfileAdd.setEnabled(false);
            btMetaProfileDelete.setEnabled(false);
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Elektronische Patientenakte", "Datenkbankfehler", "<html>Aufgrund eines Datenbankfehlers konnte das soeben gespeicherte Metadatenprofil <b>" + escapeHtml4(profileName) + "</b> nicht geladen werden.<br>Bitte versuchen Sie es später erneut.</html>");
        }
    }

    /**
     * Deletes the selected profile after confirmation by killing its whole subtree in the PRM
     * global. Double quotes in the name are escaped for the command string.
     */
    private void deleteMetadataProfile() {
        String profileName = cbMetaProfile.getSelectedItem().toString();
        String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Elektronische Patientenakte", "Metadatenprofil löschen", "<html>Möchten Sie das Metadatenprofil <b>" + escapeHtml4(profileName) + "</b> wirklich löschen?</html>", "1", true, "");

        if (!choice.equals("2")) {
            return;
        }

        try {
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "K ^PRM(\"EPA\",\"upload profile\",\"" + MumpsHelper.escapeQuotationMarks(profileName) + "\")");
            // The blank entry is selected before the profile is removed from the combo. That
            // selection also runs setMetadataProfile, which disables the delete button.
            cbMetaProfile.setSelectedItem("");
            cbMetaProfile.removeItem(profileName);
            uploadProfiles.remove(profileName);
            cbMetaProfile.setEnabled(!uploadProfiles.isEmpty());
        } catch (MumpsExecuteException | RemoteException ex) {
            evaClient.getLogger().log(Level.SEVERE, "ePA-Metadatenprofil konnte nicht gelöscht werden: " + profileName, ex);
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Elektronische Patientenakte", "Datenkbankfehler", "<html>Aufgrund eines Datenbankfehlers konnte das Metaadtenprofil <b>" + escapeHtml4(profileName) + "</b> nicht gelöscht werden.<br>Bitte versuchen Sie es später erneut.</html>");
        }
    }

    private void chooseFolder() {
        folder = FolderDialog.chooseFolder(evaClient, epaPanel);

        if (folder != null) {
            tfMgFolder.setText(folder.getTitle());
        }
    }

    /**
     * Maps each selected document to its model row, converting view indices to model indices. The
     * map has no order, and documents that are equal collapse into one entry.
     */
    private HashMap<EPA2Document, Integer> getSelection() {
        int[] selectedRows = tbMgDocuments.getSelectedRows();
        HashMap<EPA2Document, Integer> documents = new HashMap<>();

        Arrays.stream(selectedRows).map(tbMgDocuments::convertRowIndexToModel).forEach(row -> documents.put((EPA2Document) tbmMgDocuments.getValueAt(row, 0), row));

        return documents;
    }

    /**
     * Reads all saved profiles into uploadProfiles and refills the profile combo. Once loaded it
     * returns true at once until the map is cleared, and it returns false if the database read
     * fails.
     */
    public boolean loadMetadataProfiles() {
        if (!uploadProfiles.isEmpty()) {
            return true;
        }

        List<Global> globals;

        try {
            globals = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "PRM", 4, new String[]{"EPA", "upload profile"}).getGlobals();
        } catch (MumpsExecuteException | RemoteException ex) {
            evaClient.getLogger().log(Level.SEVERE, "ePA-Metadatenprofile konnten nicht ermittelt werden", ex);

            return false;
        }

        HashMap<String, HashMap<String, HashMap<String, HashMap<String, String>>>> codes = new HashMap<>();

        for (Global global : globals) {
            String[] indices = global.getIndizes();

            // Each global needs at least a profile name and a property name; shorter subscript
            // lists are logged and skipped.
            if (indices.length < 2) {
                evaClient.getLogger().warning("ePA-Metadatenprofil: Unbekannte Globalstruktur entdeckt: " + Arrays.toString(indices));

                continue;
            }

            String profile = indices[0];
            String documentProperty = indices[1];
            // A profile appears as soon as it has any valid property, even if all of its entries
            // turn out unusable later.
            EPA2Document document = uploadProfiles.computeIfAbsent(profile, key -> new EPA2Document());

            switch (documentProperty) {
                case "title" -> {
                    document.setTitle(global.getValue());

                    continue;
                }
                case "creationTime" -> {
                    try {
                        // The creation time must match Constants.germanDateTimeFormatterSeconds,
                        // for example "01.02.2024 13:45:00"; other text is logged and ignored.
                        document.setCreationTime(LocalDateTime.parse(global.getValue(), Constants.germanDateTimeFormatterSeconds));
                    } catch (DateTimeParseException ex) {
                        evaClient.getLogger().log(Level.WARNING, "ePA-Metadatenprofil: Erstellungszeitpunkt von Profil '" + profile + "' ist nicht im Format dd.MM.yyyy HH:mm:ss: " + global.getValue(), ex);
                    }

                    continue;
                }
                case "author" -> {
                    if (indices.length != 3) {
                        evaClient.getLogger().warning("ePA-Metadatenprofil: Autor hat eine ungültige Anzahl an Subindizes: " + Arrays.toString(indices));
                        continue;
                    }

                    // Subscripts like ["P1","author","3: A B"] are accepted only if the label is a
                    // known author name. The Author is then found by the ID before the first
                    // colon, here "3".
                    String authorName = indices[2];

                    if (Mapping2.getAuthorNames().contains(authorName)) {
                        Author author = Mapping2.getAuthorMap().getOrDefault(authorName.split(":", 2)[0], null);

                        if (author != null) {
                            document.getAuthors().add(author);
                        }
                    } else {
                        evaClient.getLogger().fine("ePA-Metadatenprofil: Autor unbekannt: " + authorName);
                    }

                    continue;
                }
                case "legalAuthenticator" -> {
                    if (Mapping2.getLegalAuthenticators().containsKey(global.getValue())) {
                        document.setLegalAuthenticator(Mapping2.getLegalAuthenticators().get(global.getValue()));
                    }

                    continue;
                }
                case "comments" -> {
                    document.setComments(global.getValue());

                    continue;
                }
            }

            // All remaining properties are codes and need exactly four subscripts: profile, code
            // type, code ID and code property.
            if (indices.length != 4) {
                evaClient.getLogger().warning("ePA-Metadatenprofil: Code hat nicht genügend Unterindizes: " + Arrays.toString(indices));

                continue;
            }

            String codeID = indices[2];
            String codeProperty = indices[3];

            // Code parts are collected first because code and codeSystem arrive as separate
            // globals. ["P1","classCode","0","code"] and ["P1","classCode","0","codeSystem"] end
            // up in the same inner map.
            codes.computeIfAbsent(profile, key -> new HashMap<>()).computeIfAbsent(documentProperty, key -> new HashMap<>()).computeIfAbsent(codeID, key -> new HashMap<>()).put(codeProperty, global.getValue());
        }

        for (String profile : codes.keySet()) {
            for (String codeType : codes.get(profile).keySet()) {
                for (String codeID : codes.get(profile).get(codeType).keySet()) {
                    Code code = new Code();
                    String codeMessage = ": Profil '" + profile + "', Code '" + codeType + "', Code-ID '" + codeID + "'";

                    for (String codeProperty : codes.get(profile).get(codeType).get(codeID).keySet()) {
                        String value = codes.get(profile).get(codeType).get(codeID).get(codeProperty);

                        switch (codeProperty) {
                            case "code" ->
                                code.setCode(value);
                            case "codeSystem" ->
                                code.setCodeSystem(value);
                            default ->
                                evaClient.getLogger().warning("ePA-Metadatenprofil: Codeeigenschaft unbekannt: " + codeProperty + " = '" + value + codeMessage);
                        }
                    }

                    // A code needs non-empty code text and a non-null code system. Incomplete
                    // codes are logged and not used.
                    if (!Misc.hasContent(code.getCode()) || (code.getCodeSystem() == null)) {
                        evaClient.getLogger().warning("ePA-Metadatenprofil: Code unvollständig (code oder codeSystem fehlt)" + codeMessage);

                        continue;
                    }

                    switch (codeType) {
                        case "languageCode" -> {
                            // Display names are not stored in the profile; they are looked up from
                            // the mapping for the code's property.
                            code.setDisplayName(Mapping2.getCodeDisplayName(LANGUAGE_CODE, code));
                            uploadProfiles.get(profile).setLanguageCode(code);
                        }
                        case "confidentialityCode" -> {
                            code.setDisplayName(Mapping2.getCodeDisplayName(CONFIDENTIALITY_CODE, code));
                            uploadProfiles.get(profile).getConfidentialityCodes().add(code);
                        }
                        case "classCode" -> {
                            code.setDisplayName(Mapping2.getCodeDisplayName(CLASS_CODE, code));
                            uploadProfiles.get(profile).setClassCode(code);
                        }
                        case "typeCode" -> {
                            code.setDisplayName(Mapping2.getCodeDisplayName(TYPE_CODE, code));
                            uploadProfiles.get(profile).setTypeCode(code);
                        }
                        case "practiceSettingCode" -> {
                            code.setDisplayName(Mapping2.getCodeDisplayName(PRACTICE_SETTING_CODE, code));
                            uploadProfiles.get(profile).setPracticeSettingCode(code);
                        }
                        case "formatCode" -> {
                            code.setDisplayName(Mapping2.getCodeDisplayName(FORMAT_CODE, code));
                            uploadProfiles.get(profile).setFormatCode(code);
                        }
                        case "healthcareFacilityTypeCode" -> {
                            code.setDisplayName(Mapping2.getCodeDisplayName(HEALTHCARE_FACILITY_TYPE_CODE, code));
                            uploadProfiles.get(profile).setHealthcareFacilityTypeCode(code);
                        }
                        case "eventCodeList" -> {
                            code.setDisplayName(Mapping2.getCodeDisplayName(EVENT_CODE, code));
                            uploadProfiles.get(profile).getEventCodeList().add(code);
                        }
                        default ->
                            evaClient.getLogger().warning("ePA-Metadatenprofil: Code-Typ unbekannt" + codeMessage);
                    }
                }
            }
        }

        // The combo is rebuilt with a blank first entry, which stands for "no profile", and the
        // names sorted. It is enabled only when there are profiles and at least one selected row.
        cbMetaProfile.removeAllItems();
        cbMetaProfile.addItem("");
        uploadProfiles.keySet().stream().sorted().forEach(cbMetaProfile::addItem);
        cbMetaProfile.setSelectedItem("");
        cbMetaProfile.setEnabled(!uploadProfiles.isEmpty() && (tbMgDocuments.getSelectedRowCount() > 0));

        return true;
    }

    /**
     * Writes into the template the property value shared by all given documents, or emptyValue if
     * they differ or the first is null. Collections are compared ignoring order, so authors [A,B]
     * and [B,A] count as equal, while [A] and [A,B] give emptyValue. Needs at least one document.
     */
    private <V> void unifyDocumentProperty(EPA2Document template, ArrayList<EPA2Document> documents, Constants.Getter<EPA2Document, V> getter, Constants.Setter<EPA2Document, V> setter, V emptyValue) {
        V value = Misc.applyGetter(documents.get(0), getter);

        if (value != null) {
            for (int i = 1; i < documents.size(); i++) {
                if (value instanceof Collection) {
                    if (!CollectionUtils.isEqualCollection((Collection) value, (Collection) Misc.applyGetter(documents.get(i), getter))) {
                        value = emptyValue;

                        break;
                    }
                } else if (!value.equals(Misc.applyGetter(documents.get(i), getter))) {
                    value = emptyValue;

                    break;
                }
            }
        }

        Misc.applySetter(template, setter, (value != null) ? value : emptyValue);
    }

    /**
     * Called before the view is shown. With an empty table Enter should add documents, so the add
     * button becomes the default button and gets focus.
     */
    @Override
    public void preloadViewPanel() {
        if (tbmMgDocuments.getRowCount() == 0) {
            SwingUtilities.invokeLater(() -> {
                evaClient.getMainFrame().getRootPane().setDefaultButton(btMgAddDocument);
                btMgAddDocument.requestFocusInWindow();
            });
        }
    }

    /**
     * Runs after the layout, when real sizes exist. It matches button sizes, gives spare vertical
     * space to the argument lists, draws the preview, reports documents from setInitialDocuments
     * that could not be added, and makes sure at least one author exists.
     */
    @Override
    public void viewPanelOpened() {
        SwingUtilities.invokeLater(() -> {
            int maxWidth, maxHeight;

            // The folder, add, delete and upload buttons share the largest width. The archive
            // button becomes a square whose side is its width capped at the shared height. The
            // upload button stays 20% taller.
            maxWidth = NumberUtils.max(btMgAddDocument.getWidth(), btMgDeleteDocument.getWidth(), btMgUpload.getWidth());
            maxHeight = Math.max(btMgAddDocument.getHeight(), btMgDeleteDocument.getHeight());
            util.Misc.setComponentSize(btMgFolder, new Dimension(maxWidth, maxHeight));
            util.Misc.setComponentSize(btMgAddDocument, new Dimension(maxWidth, maxHeight));
            util.Misc.setComponentSize(btMgAddArchiveDocument, new Dimension(Math.min(btMgAddArchiveDocument.getWidth(), maxHeight), Math.min(btMgAddArchiveDocument.getWidth(), maxHeight)));
            util.Misc.setComponentSize(btMgDeleteDocument, new Dimension(maxWidth, maxHeight));
            util.Misc.setComponentSize(btMgUpload, new Dimension(maxWidth, (int) (btMgUpload.getHeight() * 1.2)));
            plManagement.revalidate();
            plManagement.repaint();

            maxWidth = Math.max(btMetaProfileAdd.getWidth(), btMetaProfileDelete.getWidth());
            maxHeight = Math.max(Math.max(btMetaProfileAdd.getHeight(), btMetaProfileDelete.getHeight()), cbMetaProfile.getHeight());
            util.Misc.setComponentSize(cbMetaProfile, new Dimension(cbMetaProfile.getWidth(), maxHeight));
            util.Misc.setComponentSize(btMetaProfileAdd, new Dimension(maxWidth, maxHeight));
            util.Misc.setComponentSize(btMetaProfileDelete, new Dimension(maxWidth, maxHeight));

            Dimension pageEndDimension = plMetaPageEnd.getSize();

            // The empty page-end panel takes up leftover height. Each argument list gains half of
            // it, but at most its own height. The filler is then shrunk to 0 or 1 pixel by the
            // remainder of 2. With 300 pixels left over, a 60-pixel list grows to 120 and the
            // filler height becomes 0.
            if (pageEndDimension.height > 0) {
                for (ArgumentsPanel argPanel : new ArgumentsPanel[]{argMetaAuthor, argMetaAdditionalHint}) {
                    Dimension argPanelDimension = argPanel.getArgumentList().getSize();

                    argPanelDimension.setSize(argPanelDimension.width, argPanelDimension.height + Math.min(pageEndDimension.height / 2, argPanelDimension.height));
                    util.Misc.setComponentSize(argPanel.getArgumentList(), argPanelDimension);
                }

                util.Misc.setComponentSize(plMetaPageEnd, new Dimension(pageEndDimension.width % 2, pageEndDimension.height % 2));
                plMetadata.revalidate();
                plMetadata.repaint();
            }

            updateFilePreview();

            // One failed document gets a message with its title; several get a table of title and
            // error, with "<unbekannt>" for a missing title.
            if (!initialDocumentErrorMessages.isEmpty()) {
                if (initialDocumentErrorMessages.size() == 1) {
                    EPA2Document document = initialDocumentErrorMessages.keySet().iterator().next();

                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Elektronische Patientenakte", "Dokument konnte nicht importiert werden", "<html>Beim Import des Dokuments " + (Misc.hasContent(document.getTitle()) ? "<b>" + escapeHtml4(document.getTitle()) + "</b> " : "") + " ist ein Fehler aufgetreten:<br><br>" + initialDocumentErrorMessages.values().iterator().next());
                } else {
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Elektronische Patientenakte", "Dokumente konnten nicht importiert werden", "<html>Folgende Dokumente konnten nicht importiert werden:<br><br><table>" + initialDocumentErrorMessages.entrySet().stream().map(entry -> "<tr><td>" + (Misc.hasContent(entry.getKey().getTitle()) ? escapeHtml4(entry.getKey().getTitle()) : "<unbekannt>") + "</td><td>" + entry.getValue() + "</td></tr>").collect(Collectors.joining()) + "</table></html>");
                }
            }

            // Without any author nothing can be uploaded. The user may open the settings. If the
            // answer is not "2", or there are still no authors afterwards, the view switches to
            // the document overview.
            if (Mapping2.getAuthorMap().isEmpty()) {
                String choice = EvaJnaDialog.getInstance(evaClient).showDialog(epaPanel, null, "Elektronische Patientenakte", "Autor anlegen", "<html>Willkommen in der elektronischen Patientenakte!<br><br>Um Dokumente in die ePA einstellen zu können, müssen<br>Sie zunächst in den Einstellungen einen Autor anlegen.<br><br>" + "Möchten Sie die Einstellungen jetzt öffnen?</html>", "2", true, "");

                if (!choice.equals("2")) {
                    epaPanel.getSidebarPanel().getSidebar().switchToView(EPAPanel.View.DOCUMENTS_OVERVIEW);

                    return;
                }

                EPAParameterDialog.showOptionsDialog(evaClient, evaClient.getMainFrame(), evaClient.getIconImages(), 1, epaPanel.getDocumentsOverviewPanel());
                // The author mapping is read again so authors created in the settings are seen at
                // once.
                Mapping2.reloadAuthorMapping();

                if (Mapping2.getAuthorMap().isEmpty()) {
                    epaPanel.getSidebarPanel().getSidebar().switchToView(EPAPanel.View.DOCUMENTS_OVERVIEW);

                    return;
                }

                SwingUtilities.invokeLater(btMgAddDocument::requestFocusInWindow);
            }
        });
    }

    /**
     * Stores both split ratios as whole percents, cut off: 0.337 and 0.5 are saved as "33;50".
     */
    public void saveSplitPaneProportions() {
        int left = (int) (splitPaneLeft.getProportions()[0] * 100d);
        int main = (int) (splitPaneMain.getProportions()[0] * 100d);

        Constants.EPA_PREFERENCES.put("upload_splitpane_proportions", left + ";" + main);
    }

    /**
     * Turns each label into bold HTML two points larger; the text is escaped before being wrapped
     * in HTML.
     */
    private void makeTitleLabels(JLabel... labels) {
        for (JLabel label : labels) {
            label.setText("<html><b>" + escapeHtml4(label.getText()) + "</b></html>");
            label.setFont(new Font(label.getFont().getFamily(), Font.BOLD, label.getFont().getSize() + 2));
        }
    }

    private void createTitledBorder(JPanel panel, String title) {
        panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY), title, TitledBorder.LEADING, TitledBorder.TOP));
    }

    /**
     * Marks labels that end in a colon as required. Any star and spaces before the colon are
     * replaced by a red star, so "Titel*:" becomes "Titel", a red "*" and " :". Labels without a
     * trailing colon are left as they are.
     */
    private void makeObligatedLabels(JLabel... labels) {
        for (JLabel label : labels) {
            if (label.getText().matches(".+ *:$")) {
                label.setText("<html>" + label.getText().replaceFirst("\\*? *:$", "") + " <span style='color:red'><b>*</b></span> :</html>");
            }
        }
    }

    /**
     * Fills the combos from the mapping, builds the author label map, fills the legal
     * authenticator list and looks up the three confidentiality codes. Setting initialized at the
     * end is what allows the listeners to write into documents.
     */
    public void loadMappingCodes() {
        for (Map.Entry<Mapping2.EPADocumentProperty, JComponent> entry : propertyMapping.entrySet()) {
            if (entry.getValue() instanceof JComboBox) {
                JComboBox comboBox = (JComboBox) entry.getValue();

                comboBox.removeAllItems();
                // A blank first entry stands for "no value"; setInputComponents selects it when a
                // template has no code.
                comboBox.addItem("");
                // Sorted case-insensitively, with names starting with "???" placed last. "b",
                // "???x" and "A" give "A", "b", "???x".
                Mapping2.getCodeNames(entry.getKey()).stream().sorted((a, b) -> {
                    if (a.startsWith("???") && !b.startsWith("???")) {
                        return 1;
                    } else if (!a.startsWith("???") && b.startsWith("???")) {
                        return -1;
                    } else {
                        return a.compareToIgnoreCase(b);
                    }
                }).forEach(comboBox::addItem);
                comboBox.setSelectedItem("");
            }
        }

        authorNamesMap.clear();

        HashMap<Author, String> authorIDs = Mapping2.getAuthorMap().entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (a, b) -> a, HashMap::new));

        Mapping2.getAuthorMap().values().forEach(author -> authorNamesMap.put(authorIDs.get(author) + ": " + (author.getAuthorPerson().getFirstName() + " " + author.getAuthorPerson().getLastName()).trim(), author));
        // A null first entry stands for "no legal authenticator"; the others follow sorted by key.
        cbMetaAuthorLegalAuthenticator.addItem(null);
        Mapping2.getLegalAuthenticators().entrySet().stream().sorted((a, b) -> a.getKey().compareTo(b.getKey())).map(Map.Entry::getValue).forEach(cbMetaAuthorLegalAuthenticator::addItem);
        // The three codes are looked up by the same code system and the codes N, R and V, in that
        // order for the normal, high and restricted radio buttons.
        confidentialityNormal = Mapping2.getCode(CONFIDENTIALITY_CODE, "urn:oid:2.16.840.1.113883.5.25", "N");
        confidentialityHigh = Mapping2.getCode(CONFIDENTIALITY_CODE, "urn:oid:2.16.840.1.113883.5.25", "R");
        confidentialityRestricted = Mapping2.getCode(CONFIDENTIALITY_CODE, "urn:oid:2.16.840.1.113883.5.25", "V");
        initialized.set(true);
    }

    /**
     * Takes documents prepared elsewhere. Each is checked for a null path, a missing file or a
     * directory. Failures are kept for viewPanelOpened; the others are added to the table later on
     * the Swing thread.
     */
    public void setInitialDocuments(Collection<EPA2Document> documents) {
        initialDocuments.addAll(documents);
        // Structured initial documents are recorded so their format cannot be changed in
        // updateStructuredDocumentInputComponents.
        initialStructuredDocuments.addAll(documents.stream().filter(initialDocument -> Constants.structuredDocuments.containsKey(initialDocument.getFormatCode())).collect(Collectors.toList()));

        for (EPA2Document document : initialDocuments) {
            if (document.getLocalFilePath() == null) {
                initialDocumentErrorMessages.put(document, "Fataler Fehler: Dateipfad ist <tt>null</tt>");
            } else if (!Files.exists(document.getLocalFilePath())) {
                initialDocumentErrorMessages.put(document, "Datei nicht vorhanden: " + escapeHtml4(document.getLocalFilePath().toAbsolutePath().toString()));
            } else if (Files.isDirectory(document.getLocalFilePath())) {
                initialDocumentErrorMessages.put(document, "Datei ist ein Verzeichnis: " + escapeHtml4(document.getLocalFilePath().toAbsolutePath().toString()));
            } else {
                SwingUtilities.invokeLater(() -> {
                    tbmMgDocuments.addRow(new Object[]{document, document});
                    tbmMgDocuments.fireTableRowsInserted(tbmMgDocuments.getRowCount() - 1, tbmMgDocuments.getRowCount() - 1);

                    // Only when the row just added is the first in the table is it selected, which
                    // loads it into the inputs. Later rows are added without changing the
                    // selection.
                    if (tbmMgDocuments.getRowCount() == 1) {
                        int index = tbMgDocuments.convertRowIndexToView(tbmMgDocuments.getRowCount() - 1);

                        if (index != -1) {
                            tbMgDocuments.clearSelection();
                            tbMgDocuments.getSelectionModel().addSelectionInterval(index, index);
                        }
                    }
                });
            }
        }
    }

    /**
     * Background task that walks each chosen folder and its subfolders and collects the absolute
     * paths of files with an allowed extension. The set removes duplicates. Progress, the current
     * folder and the result are all sent as property changes named PROGRESS, PUBLISH and RESULT;
     * the worker's own return value is null.
     */
    private class FileLocator extends SwingWorker {

        private final LinkedList<Path> directories;
        private final HashSet<Path> paths = new HashSet<>();

        public FileLocator(LinkedList<Path> directories) {
            this.directories = directories;
        }

        /**
         * Each folder adds 100 divided by the number of folders to the progress. Four folders
         * report 25, 50, 75 and 100. With one folder a first value of 1 is sent before the walk
         * starts.
         */
        @Override
        protected Void doInBackground() throws Exception {
            double progress = 0d, progressIncrement = 100d / directories.size();

            if (directories.size() == 1) {
                firePropertyChange("PROGRESS", null, 1);
            }

            for (Path directory : directories) {
                if (isCancelled()) {
                    return null;
                }

                firePropertyChange("PUBLISH", null, directory.toString());
                Files.walk(directory).forEach(path -> {
                    if (!Files.isDirectory(path)) {
                        // The part after the last dot, lowercased, is checked. "Scan.PDF" gives
                        // "pdf"; "name." gives "", which is not an allowed extension.
                        String[] splitted = path.getFileName().toString().split("\\.", -1);

                        if (MIMEType.getAllowedFileExtensions().contains(splitted[splitted.length - 1].toLowerCase())) {
                            paths.add(path.toAbsolutePath());
                        }
                    }
                });
                firePropertyChange("PROGRESS", null, (int) (progress += progressIncrement));
            }

            // The result is reported as a property change rather than returned, like in the other
            // two workers.
            firePropertyChange("RESULT", null, paths);

            return null;
        }
    }

    /**
     * Background task that finds the size of each path and reports the map through the RESULT
     * property change.
     */
    private class FileSizeDetector extends SwingWorker {

        private final LinkedList<Path> paths;
        private final HashMap<Path, Integer> fileSizes = new HashMap<>();

        public FileSizeDetector(LinkedList<Path> paths) {
            this.paths = paths;
        }

        @Override
        protected Void doInBackground() throws Exception {
            double progress = 0d, progressIncrement = 100d / paths.size();

            if (paths.size() == 1) {
                firePropertyChange("PROGRESS", null, 1);
            }

            for (Path path : paths) {
                if (isCancelled()) {
                    return null;
                }

                firePropertyChange("PUBLISH", null, path.toString());
                // File.length gives 0 for a file that does not exist. Sizes above
                // Integer.MAX_VALUE are capped there so they fit an int; a 3 GB file is stored as
                // 2147483647, still above the upload limit.
                fileSizes.put(path, (int) Math.min(path.toFile().length(), Integer.MAX_VALUE));
                firePropertyChange("PROGRESS", null, (int) (progress += progressIncrement));
            }

            firePropertyChange("RESULT", null, fileSizes);

            return null;
        }
    }

    /**
     * Background task that reads each file's creation time and reports the map through the RESULT
     * property change.
     */
    private class FileCreationTimeDetector extends SwingWorker {

        private final LinkedList<Path> paths;
        private final HashMap<Path, LocalDateTime> creationTimes = new HashMap<>();

        public FileCreationTimeDetector(LinkedList<Path> paths) {
            this.paths = paths;
        }

        @Override
        protected Void doInBackground() throws Exception {
            double progress = 0d, progressIncrement = 100d / paths.size();

            if (paths.size() == 1) {
                firePropertyChange("PROGRESS", null, 1);
            }

            for (Path path : paths) {
                if (isCancelled()) {
                    return null;
                }

                firePropertyChange("PUBLISH", null, path.toString());

                try {
                    // The creationTime attribute is turned into local time in the system default
                    // zone. Files where reading fails are logged at FINE and left out of the map,
                    // so their documents keep their current creation time.
                    FileTime fileTime = (FileTime) Files.getAttribute(path, "creationTime");

                    creationTimes.put(path, fileTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
                } catch (IOException ex) {
                    evaClient.getLogger().log(Level.FINE, "Dateierstellungszeitpunkt konnte nicht ermittelt werden: " + path, ex);
                }

                firePropertyChange("PROGRESS", null, (int) (progress += progressIncrement));
            }

            firePropertyChange("RESULT", null, creationTimes);

            return null;
        }
    }
}
