/*
 * Shows a window in which the user checks the patient, sender and recipient of a prepared PDF
 * letter, adds further files, and then registers the letter on the EVA server so that it can be
 * sent later. The constructor stores the letter data, prepares an optional background lookup of
 * signature cards and builds all components. enableDialog then takes a lock file for this letter,
 * loads the patient, sender and recipient details from the server and shows the window. Every
 * attachment source ends in addAttachments, which allows at most 100 entries and, unless sending
 * HzV, a size total of 15,000,000 bytes that already includes the letter PDF. provideMail
 * validates the input, checks the KIM address in the directory service, copies the attachments
 * into the letter folder in a background worker, calls the database and may start signing. Closing
 * runs through exit, or through the window-closed handler once it is registered; both delete the
 * letter folder and release the lock.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.navigation.NavigationList;
import com.jidesoft.swing.OverlayableUtils;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.EVAClientHelper;
import de.dalredor.EVAClient.helpers.WelveDorAttachmentHandler;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Lizenzverwaltung;
import de.dalredor.EVAClient.helpers.LockFile;
import de.dalredor.EVAClient.helpers.UASuche.UASucheDialog;
import de.dalredor.EVAClient.helpers.VZDSuche.VZDSucheDialog;
import de.dalredor.EVAClient.module.kim.admin.am.ComfortSignature;
import de.dalredor.EVAClient.module.kim.ui.EHBAAuswahlDialog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.EVAUeberweisenderArzt;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.text.StringEscapeUtils;

import util.Misc;

/**
 * Erstellt einen neuen eArztbrief in KV-Connect
 */

public class EVAeArztbriefDialog extends JFrame implements ActionListener
{
    /**
     * Lock file named "eabr_" plus the letter id, created in initComponents; enableDialog asks it
     * for a lock so that the same letter cannot be worked on at two workstations at the same time.
     */
    private LockFile jobLockFile;
    /**
     * Lock obtained in enableDialog. Null means no lock was taken, and both exit and the
     * window-closed handler release the lock file only when this field is non-null.
     */
    private FileLock jobLock;

    /**
     * Konstruktor
     *
     * @param evaClient   Referenz auf EVAClient
     * @param fileID      KV-Connect TEL-Id
     * @param brUCI       Briefdaten: UCI
     * @param brPNR       Briefdaten: Patientennummer
     * @param brAKZ       Briefdaten: Absender Arztkennzeichen
     * @param brUANR      Briefdaten: Empfänger Adressnummer
     * @param brDatum     Briefdaten: Datum
     * @param brGLO       Briefdaten: Dokumentenreferenz
     * @param brTitle     Briefdaten: Brieftitel
     * @param sendHzV     false => nur eArztbrief, true => HZV
     * @param brSubject   Briefdaten: KIM Betreff
     */
    public EVAeArztbriefDialog(EVAClientInterface evaClient, String fileID, String brUCI, String brPNR, String brAKZ, String brUANR, String brDatum, String brGLO, String brTitle, boolean sendHzV, String brSubject)
    {
        // Nothing is shown until enableDialog is called. The constructor still makes one
        // synchronous server query, in initCardString, to decide whether signature cards must be
        // fetched.
        this.evaClient = evaClient;
        this.fileID = fileID;
        this.brUCI = brUCI;
        this.brPNR = brPNR;
        // Falls beim eArztbrief versendeten keine AkZ gesetzt ist, wird eins ohne Leerzeichen als Fehler gewertet
        // Damit der Prozess trotzdem funktioniert, wird in diesem Fall versucht die AkZ 'space' zu verwenden.
        this.brAKZ = Objects.equals(brAKZ, "") ? " " : brAKZ;
        this.brUANR = brUANR;
        this.brDatum = brDatum;
        this.brGLO = brGLO;
        this.brTitle = brTitle;
        this.sendHzV = sendHzV;
        // A blank subject falls back to "Arztbrief". Because isBlank is called directly, callers
        // must pass a non-null subject.
        this.brSubject = brSubject.isBlank() ? "Arztbrief" : brSubject;
        // logger and evaConnector must be set before initCardString and initComponents run,
        // because both methods use them.
        logger = evaClient.getLogger();
        evaConnector = evaClient.getEVAConnector();

        // The card lookup is prepared before the components are built, so it can run while the
        // user fills in the form. provideMail joins the thread before it reads cardString.
        initCardString();
        initComponents();
    }

    /**
     * Dialog aktivieren
     *
     * @return Rückgabewert des Dialogs
     */
    public final int enableDialog()
    {
        // Einen Remote-Lock auf die Id des Briefes legen,
        // um Parallelbenutzung an unterschiedlichen Arbeitsplätzen zu verhindern.
        if(jobLockFile != null)
        {
            // Takes the lock, then checks the UCI, the PDF and the server data, ending with
            // exit(1) at the first failure; otherwise fills the fields and shows the window. A
            // null lock from createLock is handled below as the letter being open at another
            // workstation.
            jobLock = jobLockFile.createLock();
        }
        if(jobLock == null)
        {
            logger.log(Level.INFO, "Der Dialog zum Bereitstellen des EVA eArztbrief " + brGLO + " wird an einem anderen EVA Arbeitsplatz ausgeführt. Dieser Dialog wird abgebrochen.");
            // With eAbrDir cleared, exit leaves the letter folder in place for the workstation
            // that holds the lock. exit(1) asks no cancel question, because 1 differs from
            // JOptionPane.CANCEL_OPTION (2), so the cleared evaClient is not used.
            eAbrDir = null;
            evaClient = null;
            exit(1);
            return exitCode;
        }

        // Registered only after the lock is held. A dialog that found the letter locked therefore
        // never runs this handler's folder and lock cleanup.
        addWindowListener(new CloseWindowAction());

        // Every server call below is addressed with brUCI. An empty or blank value ends the dialog
        // with code 1, which deletes the letter folder and releases the lock.
        if(brUCI == null || brUCI.trim().isEmpty())
        {
            showOkDialog(2, "EVA eArztbrief bereitstellen", "Der EVA eArztbrief kann nicht bereitgestellt werden:<BR>Es ist kein UCI gesetzt");
            exit(1);
            return exitCode;
        }

        toFront();
        setAlwaysOnTop(true);

        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowOpened(WindowEvent e)
            {
                // Nach dem Öffnen alwaysOnTop wieder deaktivieren, damit Folgedialoge sichtbar bleiben
                setAlwaysOnTop(false);
            }
        });

        // Briefdatei auf Lesbarkeit prüfen
        if(!eAbrFile.canRead())
        {
            // canRead is also false when the PDF does not exist, so a missing letter file ends the
            // dialog here with code 1.
            showOkDialog(2, "EVA eArztbrief bereitstellen", "Der EVA eArztbrief kann nicht bereitgestellt werden:<BR>Kein Zugriff auf die PDF-Briefdatei<br>" + eAbrFile.getAbsolutePath());
            exit(1);
            return exitCode;
        }

        try
        {
            // An empty number keeps its default: patID stays 0 and uaID stays null, which the
            // lookups below treat as "none". For example, brPNR "123" with brUANR "x" sets patID
            // to 123, then the NumberFormatException leaves uaID null and is only logged.
            if(!brPNR.isEmpty())
            {
                patID = Long.valueOf(brPNR);
            }
            if(!brUANR.isEmpty())
            {
                uaID = Long.valueOf(brUANR);
            }
        }
        catch(NumberFormatException e)
        {
            logger.log(Level.WARNING, "", e);
        }

        // mailAddress für Fehlermeldung initialisieren, wird aber für HZVs nicht gebraucht
        mailAddressLabel.setText("");
        try
        {
            // A RemoteException or MumpsExecuteException from any of the three lookups ends the
            // dialog with code 1. Lookups that already succeeded have filled their labels by then.
            setSenderInfo(brAKZ);

            EVAPatient evaPatient = setPatientInfo(patID);
            if(evaPatient != null)
            {
                // Once a patient is found the search button is hidden, so this dialog offers no
                // way to change the patient afterwards.
                patientSearchButton.setVisible(false);
            }

            // A uaID that is null or below 1 leaves the recipient fields empty, and mailAddress
            // keeps its initial empty value.
            setReciepientInfo(uaID);
        }
        catch(RemoteException | MumpsExecuteException e)
        {
            logger.log(Level.WARNING, "Keine Verbindung zum EVA Server", e);
            showOkDialog(JOptionPane.ERROR_MESSAGE, "EVA eArztbrief bereitstellen", "Fehler beim Aufruf des Dialogs für den EVA eArztbrief:<BR>Keine Verbindung zum EVA Server");
            exit(1);
            return exitCode;
        }

        // pack runs after all labels are filled, so the window size fits the loaded texts; the
        // title field gets the first focus.
        setLocationByPlatform(true);
        pack();
        requestFocus();
        brTitleField.requestFocusInWindow();
        // A JFrame is not modal, so setVisible returns at once and the method returns exitCode as
        // it is now, normally still 0. The later outcome is stored in exitCode by exit.
        setVisible(true);
        return exitCode;
    }

    /**
     * Dialog deaktivieren
     */
    public final void disableDialog()
    {
        // Does nothing for a hidden window, one not yet shown or already closed by exit. Otherwise
        // it closes with the stored code; if that code is CANCEL_OPTION, left from an earlier
        // declined cancel, the confirmation question is asked again.
        if(!isVisible())
        {
            return;
        }

        exit(exitCode);
    }

    /**
     * Stores the code, then cleans up and disposes. Only JOptionPane.CANCEL_OPTION (2) asks for
     * confirmation first, and because the code is stored before the question, a declined cancel
     * leaves exitCode at 2 while the window stays open. Codes 0 and 1 close without asking.
     */
    private void exit(int code)
    {
        exitCode = code;
        if(exitCode > 0)
        {
            switch(exitCode)
            {
                case JOptionPane.CANCEL_OPTION:
                    // Closing continues only when the answer is "2". Any other answer, including
                    // null, returns and keeps the window open.
                    String answer = new JnaDialog(evaClient).showDialog(this, null, dialogTitle, "EVA eArztbrief bereitstellen",
                            "<html>Möchten Sie das Bereitstellen des EVA eArztbrief abbrechen?</html>", "0", false, null);
                    if(!"2".equals(answer))
                    {
                        return;
                    }
                    break;
            }
        }

        // Briefverzeichnis löschen; falls das nicht möglich ist, die Briefdatei auf dem Server
        // bzw. beim Beenden löschen.
        if(eAbrDir != null && eAbrDir.exists() && !FileUtils.deleteQuietly(eAbrDir))
        {
            try
            {
                // The server path uses the same PROG/EJC/eabr/<fileID> layout as the local path
                // built in initComponents, but starts from the server's evaext root.
                evaConnector.deleteFileOnServer(evaConnector.getEVADirect().getPathToEvaextOnServer()+"/PROG/EJC/eabr/"+fileID+"/"+eAbrFile.getName());
            }
            catch(IOException ex)
            {
                if(!eAbrFile.delete())
                {
                    eAbrFile.deleteOnExit();
                }
            }
        }

        // The lock file is removed only when this instance holds the lock, so a dialog that found
        // the letter locked never deletes the other workstation's lock.
        if(jobLock != null)
        {
            jobLockFile.deleteLock();
        }

        // Hiding first makes disableDialog treat the window as closed. dispose then fires
        // windowClosed, and once CloseWindowAction is registered it repeats the folder and lock
        // cleanup; if deletion succeeded, it finds the folder already gone.
        setVisible(false);

        setFocusableWindowState(false);
        dispose();
    }

    /**
     * Builds all widgets and works out the letter paths from fileID. It is called once from the
     * constructor, after initCardString, and must run before enableDialog, which uses jobLockFile,
     * eAbrDir and eAbrFile created here.
     */
    private void initComponents()
    {
        final Color backgroundColor = new Color(245, 245, 245);

        // patID still has its initial value 0 here. setPatientInfo replaces this handler as soon
        // as the patient is known.
        attachmentHandler = new WelveDorAttachmentHandler(evaClient, brUCI, patID);

        jobLockFile = new LockFile("eabr_"+fileID, logger);

        // A null brUCI gives the prefix "EVA", for example "EVA eArztbrief - Befund". The title is
        // reused for the window and for every message dialog.
        dialogTitle = (brUCI != null ? brUCI : "EVA")+" eArztbrief - "+brTitle;
        // The letter lives in <evaext>/PROG/EJC/eabr/<fileID>/<fileID>.pdf; for fileID "42" the
        // PDF is .../eabr/42/42.pdf.
        eAbrDir = new File(evaClient.getPathToEvaextEio()+"/PROG/EJC/eabr/"+fileID);
        eAbrFile = new File(eAbrDir.getAbsolutePath()+"/"+fileID+".pdf");
        // The letter PDF counts toward the KIM size limit from the start. File.length returns 0
        // when the file does not exist.
        attachmentSize = eAbrFile.length();

        // One handler instance is shared by the list, the file button and the info label, so files
        // can be dropped on any of them.
        TransferHandler fileTransferHandler = new FileTransferHandler();

        // FileAttachments
        attachmentListModel = new DefaultListModel<>();
        attachmentList = new NavigationList(attachmentListModel);
        attachmentList.setLayoutOrientation(JList.VERTICAL);
        attachmentList.setSelectionBackground(Color.WHITE);
        attachmentList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        attachmentList.setVisibleRowCount(0);
        attachmentList.setCellRenderer(new DefaultListCellRenderer()
        {
            // Provides the system icon shown next to each attached file.
            FileSystemView fsv = FileSystemView.getFileSystemView();
            // Backgrounds for unselected rows, chosen by index % 2: rows 0, 1 and 2 get white,
            // grey and white.
            Color[] rowColors = {Color.WHITE, new Color(242, 242, 242)};

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Only File values get this look: the file name as text, the full path as tooltip
                // and the platform icon. Selected rows use black text on the list's selection
                // background, which is set to white above.
                if(value instanceof File)
                {
                    File file = (File) value;
                    setOpaque(true);
                    setText(file.getName());
                    setToolTipText(file.getAbsolutePath());
                    setIcon(fsv.getSystemIcon(file));
                    if(isSelected)
                    {
                        setForeground(Color.BLACK);
                        setBackground(list.getSelectionBackground());
                    }
                    else
                    {
                        setForeground(list.getForeground());
                        // index is -1 when the renderer is used outside a real row; the plain list
                        // background is used then.
                        if(index > -1)
                        {
                            // Zeilen abwechselnd einfärben
                            setBackground(rowColors[(index % 2)]);
                        }
                        else
                        {
                            setBackground(list.getBackground());
                        }
                    }
                }
                return this;
            }
        });

        // Anhang mit Entf-Taste löschen
        attachmentList.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                if(e.getKeyCode() == KeyEvent.VK_DELETE)
                {
                    // Only File entries of the selection are passed on. removeAttachments also
                    // lowers the size total and resets the medication-plan toggle if the plan is
                    // among them.
                    removeAttachments((List<File>) attachmentList.getSelectedValuesList().stream().filter(object -> object instanceof File).map(object -> (File) object).collect(Collectors.toList()));
                }
            }
        });

        // Anhang - Doppelklick mit der linken Maustaste öffnet die zugehörige Datei
        // Anhang - Doppelklick mit der rechten Maustaste öffnet das Verzeichnis
        attachmentList.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A left double click opens the selected file with the client's viewer, and only
                // when a row is selected.
                if(SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 && attachmentList.getSelectedValue() != null)
                {
                    File selectedFile = (File) attachmentList.getSelectedValue();
                    EVAClientHelper.showFile(selectedFile.getAbsolutePath(), "EVA eArztbrief - Anhang", logger);
                }
                else if(SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 2)
                {
                    // locationToIndex returns -1 only for an empty list, otherwise the nearest
                    // row. That row is selected before its parent folder is read.
                    int index = attachmentList.locationToIndex(e.getPoint());
                    if(index != -1)
                    {
                        attachmentList.clearSelection();
                        attachmentList.setSelectedIndex(index);
                        File parentDirectory = ((File) attachmentList.getSelectedValue()).getParentFile();
                        // On platforms without Desktop support nothing happens; a failure to open
                        // the folder is only logged.
                        if (parentDirectory != null && Desktop.isDesktopSupported())
                        {
                            try
                            {
                                Desktop.getDesktop().open(parentDirectory);
                            }
                            catch (IOException ex)
                            {
                                logger.log(Level.WARNING, "Verzeichnis konnte nicht geöffnet werden: " + parentDirectory.getAbsolutePath(), ex);
                            }
                        }
                    }
                }
            }
        });

        // Für D'n'D aus dem Dateimanager
        attachmentList.setTransferHandler(fileTransferHandler);
        attachmentList.setInheritsPopupMenu(true);
        attachmentList.setToolTipText("Ziehen Sie hier Dateien hinein, um sie als Anhang anzufügen");

        // Attachment Schaltflächen
        attachmentFileButton = new JButton("Datei", Icons.getSmallImageIcon("actions", "document-open-folder"));
        attachmentFileButton.setMnemonic(KeyEvent.VK_D);
        attachmentFileButton.addActionListener(this);
        attachmentFileButton.setTransferHandler(fileTransferHandler);
        attachmentFileButton.setToolTipText("Datei(en) aus dem Dateisystem anhängen");
        attachmentFileButton.setFocusable(false);

        attachmentArchiveButton = new JButton(Icons.getSmallImageIcon("abasoft", "evaarchiv"));
        attachmentArchiveButton.setMnemonic(KeyEvent.VK_A);
        attachmentArchiveButton.addActionListener(this);
        attachmentArchiveButton.setToolTipText("Datei(en) aus dem EVA Archiv anhängen <ALT+A>");
        attachmentArchiveButton.setFocusable(false);

        attachmentLaboratoryButton = new JButton(Icons.getSmallImageIcon("medical", "Test tubes"));
        attachmentLaboratoryButton.setMnemonic(KeyEvent.VK_L);
        attachmentLaboratoryButton.addActionListener(this);
        attachmentLaboratoryButton.setFocusable(false);

        attachmentMPButton = new JToggleButton(Icons.getSmallImageIcon("medical", "Capsules"));
        attachmentMPButton.setMnemonic(KeyEvent.VK_M);
        attachmentMPButton.addActionListener(this);
        attachmentMPButton.setFocusable(false);

        JPanel attachmentButtonPanel = new JPanel(new GridBagLayout());
        int column = 0;
        // Right gap of 3 pixels scaled by the font factor and truncated by the cast; a factor of
        // 1.5 gives 4.
        Insets insets = new Insets(0, 0, 0, (int) (3 * evaClient.getFontSizeFactor()));

        // The column counter lets later buttons move left when the archive button is left out.
        // Without the EVA_ARCHIV license the file, laboratory and medication-plan buttons take
        // columns 0, 1 and 2.
        attachmentButtonPanel.add(attachmentFileButton, Misc.createGBC(column++, 0, 1, insets));
        if(Lizenzverwaltung.isLicenseActive(evaClient, Lizenzverwaltung.License.EVA_ARCHIV))
        {
            GridBagConstraints gbc = Misc.createGBC(column++, 0, 1, insets);
            gbc.weighty = 1;
            gbc.fill = GridBagConstraints.VERTICAL;
            attachmentButtonPanel.add(attachmentArchiveButton, gbc);
        }
        GridBagConstraints gbc = Misc.createGBC(column++, 0, 1, insets);
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.VERTICAL;
        attachmentButtonPanel.add(attachmentLaboratoryButton, gbc);
        gbc = Misc.createGBC(column++, 0, 1, insets);
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.VERTICAL;
        attachmentButtonPanel.add(attachmentMPButton, gbc);

        // Attachment Liste
        attachmentInfoLabel = new JLabel();
        attachmentInfoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        attachmentInfoLabel.setTransferHandler(fileTransferHandler);
        attachmentInfoLabel.setOpaque(true);

        JScrollPane attachmentListScroll = new JScrollPane(attachmentList);
        // Without a horizontal scrollbar, long file names are cut at the list width. Their full
        // path remains in the row tooltip.
        attachmentListScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        JPanel attachmentListPanel = new JPanel(new BorderLayout());
        attachmentListPanel.add(attachmentInfoLabel, BorderLayout.NORTH);
        attachmentListPanel.add(attachmentListScroll, BorderLayout.CENTER);

        attachmentMPCheckBox = new JCheckBox("Medikationsplan anh\u00e4ngen");
        attachmentMPCheckBox.setMnemonic(KeyEvent.VK_M);
        attachmentMPCheckBox.setToolTipText("Letzten Medikationsplan anh\u00e4ngen, der nicht \u00e4lter als 6 Monate ist und bereits ausgedruckt wurde");

        // Kopfzeile
        StyledLabel infoLabel = new StyledLabel((sendHzV ? "HzV " : "") + "eArztbrief bereitstellen");
        // labelFont is the base font plus one point and is used for all section labels; the
        // heading gets three more points on top of that. fm measures with labelFont, so the widths
        // reserved below match the label texts.
        Font labelFont = infoLabel.getFont().deriveFont(infoLabel.getFont().getStyle(), infoLabel.getFont().getSize2D() + 1.0F);
        FontMetrics fm = infoLabel.getFontMetrics(labelFont);
        infoLabel.setFont(labelFont.deriveFont(labelFont.getStyle(), labelFont.getSize2D() + 3.0F));
        infoLabel.addStyleRange(new StyleRange(0, Color.BLUE.darker()));

        // Patient Infos
        patientLabel = new JLabel("Patient");
        patientLabel.setForeground(Color.BLUE.darker());
        patientLabel.setToolTipText("Patientennummer");
        patientLabel.setFont(labelFont);
        patientLabel.setIcon(Icons.getImageIcon("16", "medical", "Patient info"));
        patientLabel.setIconTextGap((int) (4 * Icons.getFontSizeFactor()));

        patientNameLabel = new JLabel();
        patientNameLabel.setForeground(Color.BLUE.darker());
        patientNameLabel.setFont(labelFont);

        patientVornameLabel = new JLabel();
        patientVornameLabel.setForeground(Color.BLUE.darker());
        patientVornameLabel.setFont(labelFont);

        patientGebDatLabel = new JLabel();
        // Widths taken from sample strings, such as "00.00.0000 " here and "unbekannt " below,
        // keep these labels the same size whether empty or filled.
        patientGebDatLabel.setPreferredSize(new Dimension(fm.stringWidth("00.00.0000 "), patientGebDatLabel.getPreferredSize().height));
        patientGebDatLabel.setForeground(Color.BLUE.darker());
        patientGebDatLabel.setFont(labelFont);

        patientGeschlechtLabel = new JLabel();
        patientGeschlechtLabel.setForeground(Color.BLUE.darker());
        patientGeschlechtLabel.setFont(labelFont);
        patientGeschlechtLabel.setPreferredSize(new Dimension(fm.stringWidth("unbekannt "), patientGeschlechtLabel.getPreferredSize().height));

        patientVersichertennummerLabel = new JLabel();
        patientVersichertennummerLabel.setForeground(Color.BLUE.darker());
        patientVersichertennummerLabel.setFont(labelFont);
        patientVersichertennummerLabel.setPreferredSize(new Dimension(fm.stringWidth("X000000000"), patientVersichertennummerLabel.getPreferredSize().height));

        patientSearchButton = new JButton("Patient suchen", Icons.getImageIcon("16", "medical", "Search patient"));
        patientSearchButton.setMnemonic(KeyEvent.VK_P);

        // Patient Versichertennummer
        JLabel vsnrLabel = new JLabel("Vers.-Nr.:");
        vsnrLabel.setToolTipText("Versichertennummer");

        JPanel patientInfoPanel = new JPanel(new MigLayout());
        patientInfoPanel.setBackground(backgroundColor);
        patientInfoPanel.add(new JLabel("Name:"));
        patientInfoPanel.add(patientNameLabel, "span, growx, wrap");
        patientInfoPanel.add(new JLabel("Vorname:"));
        patientInfoPanel.add(patientVornameLabel, "span, growx, wrap");
        patientInfoPanel.add(new JLabel("Geb. am:"));
        patientInfoPanel.add(patientGebDatLabel, "split 5");
        patientInfoPanel.add(new JLabel("Geschlecht:"), "gap para");
        // The HzV layout has no insurance-number field. setPatientInfo still fills
        // patientVersichertennummerLabel, but it is not shown then.
        if(sendHzV)
        {
            patientInfoPanel.add(patientGeschlechtLabel, "span, growx, wrap");
        }
        else
        {
            patientInfoPanel.add(patientGeschlechtLabel, "");
            patientInfoPanel.add(vsnrLabel, "gap para");
            patientInfoPanel.add(patientVersichertennummerLabel, "span, growx, wrap");
        }

        // Sender Infos
        JLabel senderLabel = new JLabel("Absender");
        senderLabel.setForeground(Color.BLUE.darker());
        senderLabel.setFont(labelFont);
        senderLabel.setIcon(Icons.getSmallImageIcon("medical", "Doctor info"));

        senderNameLabel = new JLabel();
        senderNameLabel.setForeground(Color.BLUE.darker());
        senderNameLabel.setFont(labelFont);

        // Starts with brAKZ, which may be the single space; setSenderInfo replaces that with
        // "(ohne)".
        senderAkzLabel = new JLabel(brAKZ);
        senderAkzLabel.setForeground(Color.BLUE.darker());
        senderAkzLabel.setFont(labelFont);

        senderLanrLabel = new JLabel();
        senderLanrLabel.setForeground(Color.BLUE.darker());
        senderLanrLabel.setFont(labelFont);
        // Width reserved for a 13-character sample, so the LANR label does not resize when filled.
        senderLanrLabel.setPreferredSize(new Dimension(fm.stringWidth("9999999999999"), senderLanrLabel.getPreferredSize().height));

        senderSearchButton = new JButton("Arztkennzeichen", Icons.getSmallImageIcon("places", "user-identity"));
        senderSearchButton.setMnemonic(KeyEvent.VK_K);

        JPanel senderInfoPanel = new JPanel(new MigLayout());
        senderInfoPanel.setBackground(backgroundColor);
        senderInfoPanel.add(new JLabel("Name:"));
        senderInfoPanel.add(senderNameLabel, "span, growx, wrap");
        senderInfoPanel.add(new JLabel("LANR:"));
        senderInfoPanel.add(senderLanrLabel);
        senderInfoPanel.add(new JLabel("Arztkennzeichen:"));
        senderInfoPanel.add(senderAkzLabel, "span, growx, wrap");

        // Recipient Infos
        JLabel recipientLabel = new JLabel("Empfänger");
        recipientLabel.setForeground(Color.BLUE.darker());
        recipientLabel.setFont(labelFont);
        recipientLabel.setIcon(Icons.getImageIcon("16", "mimetypes", "x-office-contact"));

        recipientNameLabel = new JLabel();
        recipientNameLabel.setForeground(Color.BLUE.darker());
        recipientNameLabel.setFont(labelFont);

        // Shows the recipient's KIM address. After a recipient is chosen it carries an error icon
        // and tooltip while that address is empty.
        mailAddressLabel = new JLabel();
        mailAddressLabel.setForeground(Color.BLUE.darker());
        mailAddressLabel.setFont(labelFont);
        uaSearchButton = new JButton("Arztsuche", Icons.getImageIcon("16", "medical", "Search doctor"));
        uaSearchButton.setMnemonic(KeyEvent.VK_U);

        // Empfänger
        JPanel recipientInfoPanel = new JPanel(new MigLayout());
        recipientInfoPanel.setBackground(backgroundColor);
        recipientInfoPanel.add(new JLabel("Name:"));
        recipientInfoPanel.add(recipientNameLabel, "span, growx, wrap");
        recipientInfoPanel.add(new JLabel("Adresse:"));
        recipientInfoPanel.add(mailAddressLabel, "span, growx, wrap");

        // Brieftitel
        brTitleField = new JTextField(brTitle, 30);

        JLabel brTitleLabel = new JLabel("Brieftitel");
        brTitleLabel.setIcon(Icons.getImageIcon("16", "medical", "Letter"));
        brTitleLabel.setForeground(Color.BLUE.darker());
        brTitleLabel.setFont(labelFont);
        brTitleLabel.setDisplayedMnemonic(KeyEvent.VK_T);
        brTitleLabel.setLabelFor(brTitleField);

        // Betreff
        brSubjectField = new JTextField(brSubject, 30);

        brSubjectLabel = new JLabel("Betreff");
        brSubjectLabel.setIcon(Icons.getImageIcon("16", "places", "mail-message"));
        brSubjectLabel.setForeground(Color.BLUE.darker());
        brSubjectLabel.setFont(labelFont);
        brSubjectLabel.setDisplayedMnemonic(KeyEvent.VK_E);
        brSubjectLabel.setLabelFor(brSubjectField);

        // Attachment Details
        JLabel attachmentLabel = new JLabel("Anhänge");
        attachmentLabel.setIcon(Icons.getImageIcon("16", "status", "mail-attachment"));
        attachmentLabel.setForeground(Color.BLUE.darker());
        attachmentLabel.setFont(labelFont);

        // Bereitstellen - Button
        provideButton = new JButton("Bereitstellen", Icons.getImageIcon("16", "places", "mail-folder-outbox"));
        provideButton.setMnemonic(KeyEvent.VK_B);
        // Enter triggers whichever of Bereitstellen or Abbrechen last had focus; at the start it
        // triggers Bereitstellen.
        provideButton.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                EVAeArztbriefDialog.this.rootPane.setDefaultButton(provideButton);
            }
        });

        // Anzeigen - Button
        showButton = new JButton("Anzeigen", Icons.getImageIcon("16", "actions", "document-preview"));
        showButton.setMnemonic(KeyEvent.VK_Z);

        // Abbrechen - Button
        cancelButton = new JButton("Abbrechen", Icons.getImageIcon("16", "actions", "dialog-cancel"));
        cancelButton.setMnemonic(KeyEvent.VK_C);
        cancelButton.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                EVAeArztbriefDialog.this.rootPane.setDefaultButton(cancelButton);
            }
        });

        // All these buttons report to actionPerformed, which tells them apart by event source.
        patientSearchButton.addActionListener(this);
        senderSearchButton.addActionListener(this);
        uaSearchButton.addActionListener(this);
        provideButton.addActionListener(this);
        showButton.addActionListener(this);
        cancelButton.addActionListener(this);

        // Dialog Layout
        JPanel mainPanel = new JPanel(new MigLayout());
        mainPanel.add(infoLabel, "span, growx, wrap");
        mainPanel.add(patientLabel, "");
        mainPanel.add(patientSearchButton, "gap push, wrap");
        mainPanel.add(patientInfoPanel, "span, growx, wrap para");
        mainPanel.add(senderLabel, "");
        mainPanel.add(senderSearchButton, "gap push, wrap");
        mainPanel.add(senderInfoPanel, "span, growx, wrap para");
        mainPanel.add(recipientLabel, "");
        mainPanel.add(uaSearchButton, "gap push, wrap");
        mainPanel.add(recipientInfoPanel, "span, growx, wrap para");
        mainPanel.add(brTitleLabel, "span, growx, wrap");
        mainPanel.add(brTitleField, "gap para, span, growx, wrap");
        mainPanel.add(brSubjectLabel, "span, growx, wrap");
        mainPanel.add(brSubjectField, "gap para, span, growx, wrap");
        mainPanel.add(attachmentLabel, "span, growx, wrap");
        mainPanel.add(attachmentButtonPanel, "gap para");
        // The attachment list takes the rest of the row and is capped at 400 by 300 pixels, so
        // long lists scroll instead of growing the window.
        mainPanel.add(attachmentListPanel, "split 2, span, spany, grow, wmax 400, hmax 300, wrap");

        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setButtonOrder("AC");
        buttonPanel.setOppositeButtonOrder("O");
        buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
        buttonPanel.add(provideButton, "AFFIRMATIVE");
        buttonPanel.add(showButton, "ALTERNATIVE");
        buttonPanel.add(cancelButton, "CANCEL");

        Border buttonPanelBorder = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1, 1),
                BorderFactory.createEmptyBorder(5, 5, 5, 5));
        buttonPanel.setBorder(buttonPanelBorder);

        setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.PAGE_END);

        // Closing through the title bar disposes the window without going through exit and without
        // the cancel question. Cleanup then happens only in CloseWindowAction.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setIconImages(evaClient.getIconImages());
        rootPane.setDefaultButton(provideButton);

        // ESC-Action
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        // ESC goes through exit with CANCEL_OPTION, so it asks for confirmation just like the
        // Abbrechen button.
        rootPane.getActionMap().put("ESC", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                exit(JOptionPane.CANCEL_OPTION);
            }
        });

        setTitle(dialogTitle);
        setResizable(false);

        // Old temporary folders are deleted on the client's executor; building the window does not
        // wait for it.
        evaClient.getSwExecutorService().submit(() -> de.dalredor.EVAClient.module.epa2.util.Misc.deleteOldTempDirectories(evaClient));
    }

    /**
     * 0 after a successful provide, 1 for failures inside enableDialog, and
     * JOptionPane.CANCEL_OPTION (2) once cancelling was requested. It stays 0 until exit sets it.
     */
    private int exitCode = 0;

    private String dialogTitle;
    /**
     * Not final because enableDialog clears it when the letter is locked at another workstation.
     */
    private EVAClientInterface evaClient;
    private final EVAConnector evaConnector;
    private final Logger logger;
    /**
     * Replaced on every setPatientInfo call, so laboratory, archive and medication-plan requests
     * use the current patID.
     */
    private WelveDorAttachmentHandler attachmentHandler;

    /**
     * Null until parsed from brUANR or chosen in the doctor search. provideMail requires a value
     * of at least 1.
     */
    private Long uaID;
    /**
     * 0 means no patient; provideMail refuses to continue in that case.
     */
    private Long patID = 0L;
    /**
     * The recipient's KIM address. When it is empty, providing is blocked unless the letter is
     * sent as HzV.
     */
    private String mailAddress = "";
    private final String brGLO;
    private final String fileID;
    private final String brUCI;
    private final String brPNR;
    private final String brUANR;
    private final String brTitle;
    private final String brDatum;
    private final String brSubject;
    private final boolean sendHzV;

    /**
     * A single space stands for "no doctor code". The constructor replaces it, and so does a
     * successful sender search.
     */
    private String brAKZ = " ";
    /**
     * LANR read by setSenderInfo for the current code. When it is empty, provideMail stops.
     */
    private String brLANR = "";

    private File eAbrDir;
    private File eAbrFile;
    /**
     * Last folder used in the file chooser. It starts as null, which lets JFileChooser open in its
     * default directory.
     */
    private File currentAttachmentFolder;

    // Dialog
    private JLabel attachmentInfoLabel;

    private JLabel patientLabel;
    private JLabel patientNameLabel;
    private JLabel patientVornameLabel;
    private JLabel patientGebDatLabel;
    private JLabel patientGeschlechtLabel;
    private JLabel patientVersichertennummerLabel;

    private JLabel senderNameLabel;
    private JLabel senderAkzLabel;
    private JLabel senderLanrLabel;

    private JLabel recipientNameLabel;
    private JLabel mailAddressLabel;
    private JLabel brSubjectLabel;

    private JTextField brTitleField;
    private JTextField brSubjectField;

    private JButton attachmentFileButton;
    private JButton attachmentArchiveButton;
    private JButton attachmentLaboratoryButton;
    private JButton provideButton;
    private JButton showButton;
    private JToggleButton attachmentMPButton;

    private JCheckBox attachmentMPCheckBox;

    private JButton patientSearchButton;
    private JButton senderSearchButton;
    private JButton uaSearchButton;
    private JButton cancelButton;

    private NavigationList attachmentList;
    private DefaultListModel<File> attachmentListModel;

    /**
     * The icon and text are put on the address label while the chosen recipient has no KIM
     * address.
     */
    private final Icon errorIcon = OverlayableUtils.getPredefinedOverlayIcon("icons/overlay_error.png");
    private final String errorText = "<html>Bitte wählen Sie einen Empfänger mit einer<BR>KIM-Adresse aus den Arztstammdaten</html>";

    // Maximale Gesamtgröße der Anhänge bei KIM
    private final long maxAttachmentSizeKIM = 15000000;

    // Summe der Größen aller Anhänge, um sie mit maxAttachmentSizeKIM vergleichen zu können.
    private long attachmentSize = 0;
    /**
     * Date returned by the attachment handler; when it is empty, the medication-plan toggle is
     * disabled.
     */
    private String attachmentMPDate;
    /**
     * Patient for whom the attached plan was created. setPatientInfo drops the plan when the
     * current patient differs.
     */
    private long attachmentPatIDMP;
    /**
     * The plan file currently in the list, or null. The toggle handler uses it to decide between
     * adding and removing.
     */
    private File attachmentFileMP;

    // statische Liste der Komfortsignaturen
    private static final List<ComfortSignature> comfortSignatures = new ArrayList<>();
    /**
     * Shared by all dialog instances and handed, together with comfortSignatures, to
     * EHBAAuswahlDialog.
     */
    private static final Lock comfortSignatureRefreshLock = new ReentrantLock();

    // Karteninformationen, werden im Hintergrund abgerufen
    private String cardString;
    /**
     * initCardString always creates this thread but starts it only when signing is enabled.
     * Joining a thread that never started returns at once, so provideMail can join without
     * checking.
     */
    private Thread cardThread;

    /**
     * Looks up the patient and fills the patient fields, then replaces the attachment handler for
     * the resulting patID. When the patient is unknown, through PatientNotExistentException or a
     * null result, patID is reset to 0, the fields are cleared and the laboratory and
     * medication-plan buttons are disabled. Server errors reach the caller, and the return value
     * is the patient or null.
     */
    private EVAPatient setPatientInfo(Long patid) throws RemoteException, MumpsExecuteException
    {
        EVAPatient patient = null;
        try
        {
            patient = evaConnector.getEVAPatient(brUCI, patid);
        }
        catch(PatientNotExistentException ignored)
        {

        }

        if(patient != null)
        {
            // patID is taken from the record, not from the argument passed in.
            patID = patient.getPatientID();
            attachmentHandler = new WelveDorAttachmentHandler(evaClient, brUCI, patID);
            patientLabel.setText("Patient "+patID);
            patientNameLabel.setText(patient.getNachname());
            patientVornameLabel.setText(patient.getVorname());
            patientGebDatLabel.setText(patient.getGeburtsdatumAsString());
            final String geschlecht = patient.getGeschlecht();
            // Unknown codes, and the empty string, show nothing. getGeschlecht must not return
            // null here, because a switch on a null String throws.
            switch(geschlecht)
            {
                case "M":
                    patientGeschlechtLabel.setText("männlich");
                    break;
                case "W":
                    patientGeschlechtLabel.setText("weiblich");
                    break;
                case "U":
                    patientGeschlechtLabel.setText("unbekannt");
                    break;
                case "X":
                    patientGeschlechtLabel.setText("unbestimmt");
                    break;
                case "D":
                    patientGeschlechtLabel.setText("divers");
                    break;
                default:
                    patientGeschlechtLabel.setText("");
                    break;
            }
            patientVersichertennummerLabel.setText(patient.getVersichertenNummer());

            attachmentLaboratoryButton.setToolTipText("Laborwerte anh\u00e4ngen <ALT+L>");
            attachmentLaboratoryButton.setEnabled(true);

            attachmentMPButton.setToolTipText("Letzten Medikationsplan anh\u00e4ngen, der nicht \u00e4lter als 6 Monate ist und bereits ausgedruckt wurde <ALT+M>");
            // An empty date means no printed plan is available, so the toggle stays disabled.
            attachmentMPDate = attachmentHandler.getMedicationPlanDate();
            attachmentMPButton.setEnabled(!attachmentMPDate.isEmpty());
        }
        else
        {
            patID = 0L;
            attachmentHandler = new WelveDorAttachmentHandler(evaClient, brUCI, patID);
            patientLabel.setText("Kein Patient aufgerufen");
            patientNameLabel.setText("");
            patientVornameLabel.setText("");
            patientGebDatLabel.setText("");
            patientGeschlechtLabel.setText("");
            patientVersichertennummerLabel.setText("");

            attachmentLaboratoryButton.setToolTipText("Labor \u2013 Kein Patient aufgerufen");
            attachmentLaboratoryButton.setEnabled(false);

            attachmentMPButton.setToolTipText("Medikationsplan \u2013 Kein Patient aufgerufen");
            attachmentMPButton.setEnabled(false);
        }

        // Drops an attached plan that belongs to another patient or whose file is gone; for
        // example, a plan made for patient 17 is removed when patient 23 is loaded. On the first
        // call attachmentFileMP is null, so only the toggle is cleared.
        if(patID != attachmentPatIDMP || attachmentFileMP == null || !attachmentFileMP.exists())
        {
            if(attachmentFileMP != null)
            {
                removeAttachments(new ArrayList<>(Arrays.asList(attachmentFileMP)));
            }
            attachmentMPButton.setSelected(false);
        }

        pack();

        return patient;
    }

    /**
     * Shows the sender for the given code and stores its LANR in brLANR; brAKZ itself is not
     * changed here. A null or empty code is treated as a single space and displayed as "(ohne)".
     * The method reads name, LANR and BS, plus the BSNR only when BS is not empty, and server
     * errors reach the caller.
     */
    private void setSenderInfo(String akz) throws RemoteException, MumpsExecuteException
    {
        if(akz == null || akz.isEmpty())
        {
            akz = " ";
        }
        senderAkzLabel.setText(akz.equals(" ") ? "(ohne)" : akz);
        // Quotation marks are escaped before the code is placed inside the quoted subscripts of
        // the commands below.
        akz = MumpsHelper.escapeQuotationMarks(akz);

        senderNameLabel.setText(evaConnector.executeCommand(brUCI, "W $G(^PRM(\"AZ\",\""+akz+"\"))"));
        brLANR = evaConnector.executeCommand(brUCI, "W $G(^PRM(\"AZ\",\""+akz+"\",\"LANR\"))");
        senderLanrLabel.setText(brLANR);

        // tooltip BSNR wenn verfügbar
        final String senderBS = evaConnector.executeCommand(brUCI, "W $G(^PRM(\"AZ\",\""+akz+"\",\"BS\"))");
        if(!senderBS.isEmpty())
        {
            // The BSNR is looked up by the BS value and shown only as a tooltip on the LANR label.
            senderLanrLabel.setToolTipText("BSNR: "+evaConnector.executeCommand(brUCI, "W $G(^KVDTPRM(\"BSNR\","+senderBS+"))"));
        }

        pack();
    }

    /**
     * Loads the doctor record for uaid and shows name, KIM address and BSNR. A null uaid or one
     * below 1 returns without changing anything, so earlier recipient data stays. Server errors
     * reach the caller.
     */
    private void setReciepientInfo(Long uaid) throws RemoteException, MumpsExecuteException
    {
        if(uaid == null || uaid < 1)
        {
            return;
        }

        final EVAUeberweisenderArzt ua = evaConnector.getEVAUeberweisenderArzt(brUCI, uaid);
        ua.resetTimeStamp();

        final String uaTitle = ua.getTitel("");
        final String uaVorname = ua.getVorname("");
        final String uaNachname = ua.getNachname("");

        // Parts are joined with single spaces and empty parts are skipped: title "Dr.", an empty
        // first name and surname "Beispiel" give "Dr. Beispiel".
        final String recipientName = uaTitle + (uaTitle.isEmpty() ? "" : " ") + uaVorname + (uaVorname.isEmpty() ? "" : " ") + uaNachname;

        // Empty when the doctor has no KIM address. provideMail then refuses a non-HzV letter.
        mailAddress = ua.getKIMMail("");

        provideButton.setToolTipText("Nach dem Bereitstellen kann der Brief über das KIM-Plugin versendet werden");

        // Labels passend setzen
        mailAddressLabel.setText(mailAddress);
        // Label evtl. mit Warnlogo
        mailAddressLabel.setIcon(mailAddress.isEmpty() ? errorIcon : null);
        mailAddressLabel.setToolTipText(mailAddress.isEmpty() ? errorText : null);

        recipientNameLabel.setText(recipientName);
        recipientNameLabel.setToolTipText("BSNR: "+ua.getBSNR("179999900"));

        pack();
    }

    /**
     * Dispatches every button click by comparing the event source. The four attachment actions
     * check for a full list of 100 entries before opening any selection, and addAttachments checks
     * the combined count again afterwards.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        final Object source = e.getSource();

        if(source.equals(provideButton))
        {
            provideMail();
        }
        else if(source.equals(showButton))
        {
            showMail();
        }
        else if(source.equals(cancelButton))
        {
            exit(JOptionPane.CANCEL_OPTION);
        }
        //  Datei..
        else if(source.equals(attachmentFileButton))
        {
            // A list with 100 entries blocks the chooser, while 99 lets it open. addAttachments
            // then rejects a selection that would push the list past 100.
            if(attachmentListModel.size() >= 100)
            {
                EvaOkDialog.getInstance(evaClient).showDialog(this, null, JOptionPane.INFORMATION_MESSAGE, "Zu viele Dateien im Anhang", "Es dürfen max. 100 Dateien angehängt werden", "Entfernen Sie zuerst Dateien aus dem Anhang, um andere hinzufügen zu können.");
                return;
            }

            FileSystemView fsv = FileSystemView.getFileSystemView();
            // Allowed upper-case extensions: the image suffixes reported by ImageIO plus the
            // office, text and archive types added below.
            TreeSet<String> fileSuffices = new TreeSet<>();
            fileSuffices.addAll(Arrays.asList(ImageIO.getReaderFileSuffixes()));
            fileSuffices.add("PDF");
            fileSuffices.add("RTF");
            fileSuffices.add("DOC");
            fileSuffices.add("DOCX");
            fileSuffices.add("TXT");
            fileSuffices.add("ZIP");

            JFileChooser fileChooser = new JFileChooser(currentAttachmentFolder);
            fileChooser.setMultiSelectionEnabled(true);
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileChooser.setDialogTitle(dialogTitle+" - Datei anh\u00e4ngen");
            fileChooser.setDragEnabled(true);
            fileChooser.setFileSystemView(fsv);

            fileChooser.setFileView(new FileView()
            {
                @Override
                public javax.swing.Icon getIcon(File file)
                {
                    return fsv.getSystemIcon(file);
                }
            });

            // Adds this filter beside the chooser's accept-all filter, so the user can still
            // switch to all files.
            fileChooser.addChoosableFileFilter(new FileFilter()
            {
                @Override
                public boolean accept(File f)
                {
                    // Directories pass so the user can move through folders. Files pass only with
                    // a listed extension, which is upper-cased first, so "brief.pdf" matches "PDF"
                    // and a file without an extension is hidden.
                    if(f.isDirectory())
                    {
                        return true;
                    }
                    // hier wird getestet, ob die Datei-Endung gültig ist
                    String extension = FilenameUtils.getExtension(f.getName()).toUpperCase();
                    if(!extension.isEmpty())
                    {
                        if(fileSuffices.contains(extension))
                        {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public String getDescription()
                {
                    return "G\u00e4ngige Dateien f\u00fcr Anh\u00e4nge";
                }
            });

            // The chooser is sized 20 pixels smaller than the content pane in each direction.
            fileChooser.setPreferredSize(new Dimension(getContentPane().getWidth() - 20, getContentPane().getHeight() - 20));
            fileChooser.setApproveButtonMnemonic(KeyEvent.VK_A);
            int result = fileChooser.showDialog(attachmentFileButton.getTopLevelAncestor(), "Anf\u00fcgen");
            switch(result)
            {
                case JFileChooser.CANCEL_OPTION:
                case JFileChooser.ERROR_OPTION:
                    // Abbruch
                    break;
                // Only approval remembers the folder and adds the files; addAttachments may still
                // reject the whole selection.
                case JFileChooser.APPROVE_OPTION:
                    // Weiter
                    currentAttachmentFolder = fileChooser.getCurrentDirectory();
                    addAttachments(Arrays.asList(fileChooser.getSelectedFiles()));
            }
            pack();
        }
        else if(source.equals(attachmentArchiveButton))
        {
            if(attachmentListModel.size() >= 100)
            {
                EvaOkDialog.getInstance(evaClient).showDialog(this, null, JOptionPane.INFORMATION_MESSAGE, "Zu viele Dateien im Anhang", "Es dürfen max. 100 Dateien angehängt werden", "Entfernen Sie zuerst Dateien aus dem Anhang, um andere hinzufügen zu können.");
                return;
            }

            // HzV letters have no size budget. Otherwise the archive gets the bytes left, never
            // below 0: with 14,200,000 bytes already used, 800,000 remain.
            final List<File> archiveFiles = attachmentHandler.selectArchiveFiles(this, sendHzV ? Long.MAX_VALUE : Math.max(maxAttachmentSizeKIM-attachmentSize, 0));
            if(!archiveFiles.isEmpty())
            {
                // Number of entries still free. With 97 listed files and 5 returned, freeSlots is
                // 3, and the user is offered the first 3.
                int freeSlots = 100-attachmentListModel.size();
                if(archiveFiles.size() > freeSlots)
                {
                    // Copies the first freeSlots entries into a list of its own, separate from the
                    // returned list.
                    final List<File> limitedFiles = new LinkedList<>(archiveFiles.subList(0, freeSlots));

                    String choice = EvaJnaDialog.getInstance(evaClient).showDialog(this, null, "Zu viele Dateien für den Anhang", "Es dürfen max. 100 Dateien angehängt werden",
                            "<html>Möchten Sie daher nur die "+(limitedFiles.size() == 1 ? "erste exportierte Datei" : "ersten "+limitedFiles.size()+" exportierten Dateien")+" anhängen?", "1", true, "");
                    // The reduced set is attached only when the answer is "2"; otherwise nothing
                    // from the archive is added.
                    if(choice.equals("2"))
                    {
                        addAttachments(limitedFiles);
                    }
                }
                else
                {
                    addAttachments(archiveFiles);
                }
            }
        }
        //  Labor..
        else if(source.equals(attachmentLaboratoryButton))
        {
            if(attachmentListModel.size() >= 100)
            {
                EvaOkDialog.getInstance(evaClient).showDialog(this, null, JOptionPane.INFORMATION_MESSAGE, "Zu viele Dateien im Anhang", "Es dürfen max. 100 Dateien angehängt werden", "Entfernen Sie zuerst Dateien aus dem Anhang, um andere hinzufügen zu können.");
                return;
            }

            // The files passed to the callback are added through invokeLater, so the list model
            // changes on the event dispatch thread whatever thread the handler calls back on.
            attachmentHandler.selectLaboratory(this, files -> SwingUtilities.invokeLater(() -> addAttachments(files)));
        }
        else if(source.equals(attachmentMPButton))
        {
            // Medikationsplan bereits angehängt, d.h. hier Abwahl
            if(attachmentFileMP != null)
            {
                // When a plan is already attached, the click removes it; removeAttachments also
                // clears attachmentFileMP and unselects the toggle.
                removeAttachments(new ArrayList<>(Arrays.asList(attachmentFileMP)));
                attachmentFileMP = null;
            }
            else
            {
                // The limit applies only when adding; removing a plan is always possible.
                if(attachmentListModel.size() >= 100)
                {
                    EvaOkDialog.getInstance(evaClient).showDialog(this, null, JOptionPane.INFORMATION_MESSAGE, "Zu viele Dateien im Anhang", "Es dürfen max. 100 Dateien angehängt werden", "Entfernen Sie zuerst Dateien aus dem Anhang, um andere hinzufügen zu können.");
                    return;
                }

                // A null result leaves no plan attached. The toggle, which the click already
                // selected, is then reset.
                File medicationPlanFile = attachmentHandler.createMedicationPlan(this);
                if(medicationPlanFile != null)
                {
                    // Records the patient the plan was made for, so setPatientInfo can drop it
                    // after a patient change.
                    attachmentPatIDMP = patID;
                    attachmentFileMP = medicationPlanFile;
                    addAttachments(new ArrayList<>(Arrays.asList(medicationPlanFile)));
                }
                else
                {
                    attachmentMPButton.setSelected(false);
                }
            }
        }
        else if(source.equals(patientSearchButton))
        {
            PatientSearchDialog psd = new PatientSearchDialog(evaClient, brUCI);
            final EVAPatient evaPatient = psd.showDialog(patientSearchButton, null, "");
            if(evaPatient != null)
            {
                try
                {
                    // Loading uses the ID from the search result. Server errors are reported and
                    // the dialog stays open.
                    setPatientInfo(evaPatient.getPatientID());
                }
                catch(RemoteException | MumpsExecuteException ex)
                {
                    logger.log(Level.WARNING, "Keine Verbindung zum EVA Server", ex);
                    showOkDialog(JOptionPane.ERROR_MESSAGE, "EVA eArztbrief bereitstellen", "Fehler beim Aufruf des Dialogs für den EVA eArztbrief:<BR>Keine Verbindung zum EVA Server");
                }
            }
        }
        else if(source.equals(senderSearchButton))
        {
            // The doctor-code dialog starts from the current code. A null or empty result keeps
            // the current sender.
            final String akz = new AkzDialog(evaClient).showDialog(this, brUCI, brAKZ, "");
            if(akz != null && !akz.isEmpty())
            {
                try
                {
                    setSenderInfo(akz);
                    // brAKZ is assigned only after all sender lookups succeed.
                    brAKZ = akz;
                }
                catch(RemoteException | MumpsExecuteException ex)
                {
                    logger.log(Level.WARNING, "Keine Verbindung zum EVA Server", ex);
                    showOkDialog(JOptionPane.ERROR_MESSAGE, "EVA eArztbrief bereitstellen", "Fehler beim Aufruf des Dialogs für den EVA eArztbrief:<BR>Keine Verbindung zum EVA Server");
                }
            }
        }
        else if(source.equals(uaSearchButton))
        {
            final UASucheDialog uaSucheDialog = new UASucheDialog(evaClient);
            try
            {
                String uaNachname = "";
                String uaOrt = "";
                // The doctor search opens with empty name and place and the current uaID. A null
                // result means nothing was chosen, and the recipient stays as it was.
                final Long id = uaSucheDialog.enableDialog(this, brUCI, uaNachname, uaOrt, false, false, false, false, true, uaID);
                if(id != null)
                {
                    uaID = id;
                    setReciepientInfo(uaID);
                }
            }
            catch(RemoteException | MumpsExecuteException ex)
            {
                logger.log(Level.WARNING, "Keine Verbindung zum EVA Server", ex);
                showOkDialog(JOptionPane.ERROR_MESSAGE, "Empfänger suchen", "Fehler beim Abruf der UA-Stammdaten:<BR>Keine Verbindung zum EVA Server");
            }
        }
    }

    private void provideMail()
    {
        // Checks patient, sender LANR, recipient and, unless sending HzV, the KIM address; each
        // failed check shows a message and focuses the matching search button. It then may verify
        // the address, runs the provide worker under a ProgressDialog, waits for the card lookup,
        // and closes or starts signing. Worker results are strings that start with a code, 0
        // success, 1 error, 2 cancel or 3 directory warning, then a space and text.
        if(patID == 0L)
        {
            showOkDialog(JOptionPane.ERROR_MESSAGE, "EVA eArztbrief bereitstellen",
                    "Bitte w\u00e4hlen Sie einen Patienten.<BR>Es k\u00f6nnen nur patientenbezogene eArztbriefe \u00fcbermittelt werden.");
            patientSearchButton.requestFocusInWindow();
            return;
        }
        // brAKZ is at least a single space by construction, so in practice this check fails on a
        // missing LANR.
        if(brAKZ.isEmpty() || brLANR.isEmpty())
        {
            showOkDialog(JOptionPane.ERROR_MESSAGE, "EVA eArztbrief bereitstellen", "Bitte w\u00e4hlen Sie \u00fcber ein Arztkennzeichen einen Absender mit LANR");
            senderSearchButton.requestFocusInWindow();
            return;
        }
        if(uaID == null || uaID < 1)
        {
            showOkDialog(JOptionPane.ERROR_MESSAGE, "EVA eArztbrief bereitstellen", "Bitte w\u00e4hlen Sie einen Empf\u00e4nger aus den Arztstammdaten");
            uaSearchButton.requestFocusInWindow();
            return;
        }
        if(!sendHzV && mailAddress.isEmpty())
        {
            showOkDialog(JOptionPane.ERROR_MESSAGE, "EVA eArztbrief bereitstellen", "Bitte w\u00e4hlen Sie einen Empf\u00e4nger mit einer<BR>KIM-Adresse aus den Arztstammdaten");
            uaSearchButton.requestFocusInWindow();
            return;
        }

        // KIM-Adresse des Empfängers im Verzeichnisdienst prüfen
        if(!sendHzV)
        {
            // Runs the directory lookup off the event thread and returns a "0 " or "3 " message.
            // Every failure becomes a code-3 warning, which the user may override.
            SwingWorker<String, Void> vzdWorker = new SwingWorker<>()
            {
                @Override
                protected String doInBackground()
                {
                    // Laufanzeige
                    firePropertyChange("PROGRESS", null, 1);

                    // Reloads the doctor record for uaID so the search dialog is set up for this
                    // recipient.
                    final EVAUeberweisenderArzt uArzt = evaConnector.getEVAUeberweisenderArzt(brUCI, uaID);
                    final VZDSucheDialog vzdSucheDialog = new VZDSucheDialog(evaClient, brUCI, uArzt, VZDSucheDialog.DialogContext.UA_SUCHE, false);

                    // Builds the search filter for the stored KIM address.
                    final String searchFilter = vzdSucheDialog.getSearchFilterMail(mailAddress);

                    List<Map<String, List<String>>> listResult = new ArrayList<>();
                    // Fills listResult and returns a message. The branches below handle three
                    // cases: a message starting with "ERROR&&", any other non-empty message, and a
                    // null or empty one.
                    String errorMessage = vzdSucheDialog.doLdapSearch(evaClient, evaConnector, brUCI, logger, searchFilter, listResult);

                    if(errorMessage != null && !errorMessage.isEmpty())
                    {
                        if(errorMessage.startsWith("ERROR&&"))
                        {
                            // substring(7) removes the seven characters of "ERROR&&", so
                            // "ERROR&&timeout" is logged and returned as "timeout".
                            logger.log(Level.WARNING, "Fehler bei der Suche im Verzeichnisdienst: "+errorMessage.substring(7));
                            return "3 Fehler bei der Suche im Verzeichnisdienst: "+errorMessage.substring(7);
                        }

                        // The address counts as found when any "mail" value of any entry equals
                        // the stored address, ignoring case.
                        boolean kimValid = false;
                        for(final Map<String, List<String>> map : listResult)
                        {
                            final List<String> listKimAddresses = map.get("mail");
                            if(listKimAddresses != null)
                            {
                                for(String address : listKimAddresses)
                                {
                                    if(address != null && address.toLowerCase().equals(mailAddress.toLowerCase()))
                                    {
                                        kimValid = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if(!kimValid)
                        {
                            logger.log(Level.WARNING, "Die angegebene KIM-Adresse wurde bei der Suche im Verzeichnisdienst nicht gefunden.");
                            return "3 Die angegebene KIM-Adresse wurde bei der Suche im Verzeichnisdienst nicht gefunden.";
                        }
                        return "0 Die angegebene KIM-Adresse wurde im Verzeichnisdienst gefunden";
                    }
                    // A null or empty message from the search is treated as an unexpected failure
                    // and is also returned as a code-3 warning.
                    logger.log(Level.WARNING, "Unerwarteter Fehler bei der Suche im Verzeichnisdienst");
                    return "3 Unerwarteter Fehler bei der Suche im Verzeichnisdienst";
                }

                @Override
                protected void done()
                {
                    // CR-LF pairs are removed from the result. RESULT is fired from finally, so it
                    // is sent on every path, with null after cancellation or an error.
                    String retVal = null;
                    try
                    {
                        retVal = get();
                        if(retVal != null)
                        {
                            retVal = retVal.replaceAll("\r\n", "");
                        }
                    }
                    catch(InterruptedException | CancellationException e)
                    {
                        logger.log(Level.INFO, "Abbruch");
                        return;
                    }
                    catch(ExecutionException e)
                    {
                        logger.log(Level.WARNING, "Fehler", e);
                        return;
                    }
                    finally
                    {
                        firePropertyChange("RESULT", null, retVal);
                    }
                }
            };

            ProgressDialog vzdProgressDialog = new ProgressDialog(evaClient, vzdWorker, this, null, true, "2", true, "EVA Arbeitsplatz", "EVA eArztbrief bereitstellen", "Die KIM-Adresse des Empfängers wird überprüft ...");
            String retVal = (String) vzdProgressDialog.showDialog();
            // Only a result starting with "3" asks the user. Any other value, including null, goes
            // straight on to providing.
            if(retVal != null && retVal.startsWith("3"))
            {
                // substring(2) removes the "3 " prefix before the message is shown.
                String answer = JnaDialog.getInstance(evaClient).showDialog(this, null, "Suche im Verzeichnisdienst", "",
                        "<html>Ergebnis der Suche im Verzeichnisdienst:<br>"+retVal.substring(2)+"<br>" +
                                "Wollen Sie die KIM-Adresse dennoch beibehalten?</html>", "1", false, null);

                // Unless the user answers "2", providing stops and the dialog stays open for a
                // different recipient.
                if(answer == null || !answer.equals("2"))
                {
                    return;
                }
            }
        }
        // Copies the attachments into the letter folder and then registers the letter in the
        // database. It returns the database reply, "1 " plus text on failure, or "2" when
        // cancelled.
        SwingWorker<String, Void> worker = new SwingWorker<>()
        {
            @Override
            protected String doInBackground() throws Exception
            {
                // Laufanzeige
                firePropertyChange("PROGRESS", null, 1);

                // With no attachments, the worker goes straight to the database call.
                if(!attachmentListModel.isEmpty())
                {
                    // Namen aller vorhandenen Dateien, um Namenskollisionen zu vermeiden
                    LinkedList<String> fileNames = new LinkedList<>();
                    // Names already in the letter folder, including the letter PDF, seed the
                    // collision list.
                    final String[] fileNamesArray = eAbrDir.list();

                    if(fileNamesArray != null)
                    {
                        fileNames.addAll(Arrays.asList(fileNamesArray));
                    }
                    else
                    {
                        // When the folder cannot be listed, only attachment names are checked
                        // against each other.
                        logger.warning("Dateien im Verzeichnis konnten nicht ermittelt werden: "+eAbrDir.getAbsolutePath());
                    }

                    // Every copy passes through a fresh temporary folder before it is moved into
                    // the letter folder.
                    Path tempDirectory = null;

                    try
                    {
                        // Anhänge zunächst in ein temporäres Verzeichnis kopieren und von dort in das Briefverzeichnis verschieben
                        tempDirectory = Files.createTempDirectory("EVA_eArztbrief_");

                        // Cancellation is checked before each file, so at most the current file is
                        // finished after a cancel request.
                        for(int i = 0; i < attachmentListModel.getSize(); i++)
                        {
                            if(isCancelled())
                            {
                                cancel(true);
                                return "2";
                            }

                            File file = attachmentListModel.getElementAt(i);

                            firePropertyChange("PUBLISH", null, "Kopiere "+file.getName()+" ...");

                            // Umlauts are replaced first, then the name is changed until it is
                            // unique. Two "Befund.pdf" files from different folders therefore get
                            // different names, because each accepted name is added to the list.
                            String fileName = Misc.replaceUmlauts(file.getName());
                            // hier wird geprüft, ob der Name schon vorhanden ist oder nicht
                            while(fileNames.contains(fileName))
                            {
                                fileName = Misc.renameDoubledFile(fileName, false);
                            }
                            fileNames.add(fileName);

                            File destinationTempFile = tempDirectory.resolve(fileName).toFile();

                            try
                            {
                                logger.log(Level.FINE, "Kopiere Datei: '" + file.getAbsolutePath() + "' -> '" + destinationTempFile.getAbsolutePath() + "'");
                                File sourceFile = file;
                                // file is switched to the temporary copy before copying, so the
                                // error message and the move below use the copy's name.
                                file = destinationTempFile;
                                FileUtils.copyFile(sourceFile, destinationTempFile, true);
                            }
                            catch(IOException ex)
                            {
                                // An IOException is tolerated when Misc.waitForFile reports the
                                // target as present. Otherwise the worker stops with a code-1
                                // message naming the file, HTML-escaped for the message dialog.
                                if(!Misc.waitForFile(destinationTempFile.toPath()))
                                {
                                    logger.log(Level.SEVERE, "Anhangsdatei konnte nicht in temporäres Verzeichnis verschoben werden", ex);
                                    return "1 Eine angehängte Datei konnte nicht verschoben werden: "+StringEscapeUtils.escapeHtml4(file.getName());
                                }
                            }
                            try
                            {
                                // Kopie in das Briefverzeichnis verschieben
                                logger.log(Level.FINE, "Verschiebe Datei: '" + file.getAbsolutePath() + "' -> '" + eAbrDir.getAbsolutePath() + File.separator + "'");
                                // The copy is moved into the letter folder, which is created if it
                                // is missing.
                                FileUtils.moveFileToDirectory(file, eAbrDir, true);
                            }
                            catch(IOException ex)
                            {
                                // A failed move is tolerated when the file appears in the letter
                                // folder anyway; otherwise a code-1 result is returned.
                                if(!Misc.waitForFile(eAbrDir.toPath().resolve(file.getName())))
                                {
                                    logger.log(Level.SEVERE, "Anhangsdatei konnte nicht in das KIM-Verzeichnis verschoben werden", ex);
                                    return "1 Eine angehängte Datei konnte nicht verschoben werden: "+StringEscapeUtils.escapeHtml4(file.getName());
                                }
                            }
                        }
                    }
                    catch(IOException ex)
                    {
                        // Reached, for example, when the temporary folder cannot be created. Files
                        // already moved stay in the letter folder.
                        logger.log(Level.SEVERE, "Anhang konnte nicht kopiert werden", ex);
                        return "1 Die Anhänge konnten nicht kopiert werden";
                    }
                    finally
                    {
                        // The temporary folder is deleted on every path; a failure to delete it is
                        // only logged.
                        if(tempDirectory != null)
                        {
                            try
                            {
                                FileUtils.deleteDirectory(tempDirectory.toFile());
                            }
                            catch(IOException ex)
                            {
                                logger.log(Level.WARNING, "Temporäres Verzeichnis konnte nicht gelöscht werden: "+tempDirectory.toAbsolutePath(), ex);
                            }
                        }
                    }
                }

                // A cancel after copying still stops the worker before the letter is registered.
                if(isCancelled())
                {
                    cancel(true);
                    return "2";
                }

                // Titel und Betreff ohne Steuerzeichen, Anführungszeichen für MUMPS verdoppelt, max. 255 Zeichen
                String brTitle = brTitleField.getText().replaceAll("\\p{Cntrl}", "").replaceAll("\"", "\"\"");
                // These locals shadow the final fields, so brTitle and brSubject in the class keep
                // their original values. For example, Befund "neu" becomes Befund ""neu"", and the
                // text is cut to 255 characters after doubling.
                if(brTitle.length() > 255)
                {
                    brTitle = brTitle.substring(0, 255);
                }
                String brSubject = brSubjectField.getText().replaceAll("\\p{Cntrl}", "").replaceAll("\"", "\"\"");
                if(brSubject.length() > 255)
                {
                    brSubject = brSubject.substring(0, 255);
                }

                // Brief in der Datenbank bereitstellen
                final String cmd = "W $$EABRPROV^KVCONNEP(\""+fileID+"\",\""+brUCI+"\",\""+patID+"\",\""
                        +MumpsHelper.escapeQuotationMarks(brAKZ)+"\",\""+uaID+"\",\""+brTitle+"\",\""
                        +brDatum+"\",\""+brGLO+"\",\""
                        +MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel())
                        +"\",1,\""+brSubject+"\")";

                // The database call gets eleven arguments, the tenth being the literal 1. Doctor
                // code and documentation abbreviation are escaped, title and subject were doubled
                // above, and the other values are inserted unchanged. The reply is returned as the
                // worker result.
                try
                {
                    // An empty PUBLISH clears the per-file progress text before the database call.
                    firePropertyChange("PUBLISH", null, "");
                    return evaConnector.executeCommand(brUCI, cmd);
                }
                catch(MumpsExecuteException e)
                {
                    logger.log(Level.WARNING, "Fehler beim Aufruf der Datenbankfunktion "+cmd, e);
                    return "1 Fehler beim Aufruf einer Datenbankfunktion";
                }
                catch(RemoteException e)
                {
                    logger.log(Level.WARNING, "Fehler beim Aufruf der Datenbank-Funktion "+cmd, e);
                    return "1 Fehler beim Aufruf einer Datenbankfunktion";
                }
                finally
                {
                    // Laufanzeige
                    firePropertyChange("PROGRESS", null, 100);
                }
            }

            @Override
            protected void done()
            {
                String retVal = null;
                try
                {
                    retVal = get();
                    if(retVal != null)
                    {
                        retVal = retVal.replaceAll("\r\n", "");
                    }
                }
                catch(InterruptedException | CancellationException e)
                {
                    logger.log(Level.INFO, "Abbruch");
                    return;
                }
                catch(ExecutionException e)
                {
                    logger.log(Level.WARNING, "Fehler", e);
                    return;
                }
                finally
                {
                    firePropertyChange("RESULT", null, retVal);
                }
            }
        };

        ProgressDialog provideDialog = new ProgressDialog(evaClient, worker, this, null, true, "2", true, "EVA Arbeitsplatz", "EVA eArztbrief bereitstellen", "Der Brief wird bereitgestellt ...");
        // The value from showDialog is cast to String and read by its first character below.
        String retVal = (String) provideDialog.showDialog();

        // Auf das Abrufen der Karten warten
        try
        {
            // cardString is read only after this join, so the card thread's write is visible here.
            cardThread.join();
        }
        catch(InterruptedException ex)
        {
            // After an interruption cardString may still be null, which is handled below like
            // having no cards.
            logger.log(Level.SEVERE, "Das Abrufen der Karten wurde unterbrochen: "+ex.getMessage());
        }

        // Ergebnis: 0 + Mail-Id, 1 + Fehlertext oder 2 bei Abbruch des Benutzers
        if(retVal == null || retVal.isEmpty() || retVal.startsWith("1"))
        {
            // substring(2) keeps the text after the code, so "1 Fehler" shows "Fehler". A bare
            // "1", or a null or empty result, shows only the general sentence, and the dialog
            // stays open.
            showOkDialog(JOptionPane.ERROR_MESSAGE, "EVA eArztbrief bereitstellen", "Der EVA eArztbrief konnte nicht bereitgestellt werden"+(retVal != null && retVal.length() > 2 ? ":<BR>" + retVal.substring(2) : ""));
        }
        else if(retVal.startsWith("2"))
        {
            // exit with CANCEL_OPTION asks for confirmation, and declining keeps the window open.
            exit(JOptionPane.CANCEL_OPTION);
        }
        else
        {
            // Signatur
            if(cardString == null || cardString.isEmpty())
            {
                // With signing switched off or no cards found, the dialog closes as a success
                // without signing.
                exit(JOptionPane.OK_OPTION);
            }
            else
            {
                // Drops the "0 " code; "0 4711" gives the mail id "4711".
                final String mailId = retVal.substring(2);

                // The id goes into the signing command, so only an all-digit value is accepted;
                // otherwise the letter stays provided but unsigned.
                if(!mailId.matches("^\\d+$"))
                {
                    showOkDialog(JOptionPane.ERROR_MESSAGE, "EVA eArztbrief bereitstellen", "Die Id der Mail konnte nicht ermittelt werden");
                    exit(JOptionPane.OK_OPTION);
                    return;
                }

                String workplaceId = String.valueOf(evaClient.getEIO());
                String mandant = "";
                final int numberOfDocuments = 1;
                // Offers the found cards for one document and shares the static comfort-signature
                // list and its lock.
                EHBAAuswahlDialog auswahlDialog = new EHBAAuswahlDialog(evaClient, evaConnector, brUCI, logger, this, numberOfDocuments, comfortSignatures, comfortSignatureRefreshLock);
                auswahlDialog.showDialog(mandant, workplaceId, cardString);

                final String choice = auswahlDialog.getChoice();
                // Keine Signaturauswahl
                if(choice == null || choice.isEmpty() || choice.equals("-"))
                {
                    exit(JOptionPane.OK_OPTION);
                }
                else
                {
                    // Signing runs in a thread of its own, and the dialog closes right after
                    // starting it. The outcome is only logged.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The limit of 4 keeps further '&' characters in the last field:
                            // "komfort&A&B&C&D" gives "komfort", "A", "B" and "C&D".
                            String[] choiceSplit = choice.split("&", 4);
                            String cmd;
                            // "einzel" passes field 3 and an empty value in the fourth argument;
                            // "komfort" passes field 1 there instead. Any other form, or fewer
                            // than four fields, is logged and nothing is signed.
                            if(choiceSplit[0].equals("einzel") && choiceSplit.length >= 4)
                            {
                                String uuid = "";
                                cmd = "W $$signEAB^KIMUTIL(\""+workplaceId+"\",\""+choiceSplit[3]+"\",\""+mailId+"\",\""+uuid+"\",\""+brUCI+"\")";
                            }
                            else if(choiceSplit[0].equals("komfort") && choiceSplit.length >= 4)
                            {
                                cmd = "W $$signEAB^KIMUTIL(\""+workplaceId+"\",\""+choiceSplit[3]+"\",\""+mailId+"\",\""+choiceSplit[1]+"\",\""+brUCI+"\")";
                            }
                            else
                            {
                                logger.log(Level.SEVERE, "HBA-Auswahl ungültig: "+choice);
                                return;
                            }

                            String result = null;
                            try
                            {
                                result = evaConnector.executeCommand(brUCI, cmd);
                            }
                            catch(RemoteException | MumpsExecuteException ex)
                            {
                                logger.log(Level.SEVERE, "Fehler beim Ausführen eines Datenbankbefehls: "+ex.getMessage());
                            }

                            if(result == null)
                            {
                                logger.log(Level.SEVERE, "Fehler beim Ausführen eines Datenbankbefehls: "+cmd);
                            }
                            else
                            {
                                // Only the exact reply "0>>>>OK" counts as success; any other
                                // reply is logged as a warning.
                                if(!result.equals("0>>>>OK"))
                                {
                                    logger.log(Level.WARNING, "Signatur fehlgeschlagen: "+result);
                                }
                            }
                        }
                    }).start();

                    exit(JOptionPane.OK_OPTION);
                }
            }
        }
    }

    private void initCardString()
    {
        // The thread stores the server's reply in cardString, or "" on error; provideMail joins it
        // before reading.
        cardThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String userID = "evaUser1";
                String ctID = "";
                String mandant = "";
                int workplaceId = evaClient.getEIO();
                try
                {
                    // buildMumpsCall assembles the command from five arguments: workplace, the
                    // card type "HBA", user, terminal and client.
                    cardString = evaConnector.executeCommand(brUCI, MumpsHelper.buildMumpsCall("W $$callGetCards^KIMUTIL", new Object[] {workplaceId, "HBA", userID, ctID, mandant}));
                }
                catch(RemoteException | MumpsExecuteException ex)
                {
                    logger.log(Level.SEVERE, "Fehler beim Abrufen der Karten: "+ex.getMessage());
                    cardString = "";
                }
            }
        });

        String signingParameter = null;
        try
        {
            // This read is synchronous, so building the dialog waits for it. A failure leaves the
            // value null, which counts as signing switched off.
            signingParameter = evaConnector.executeCommand(brUCI, "W $G(^PRM(\"KVCONNECT\",\"EABR\",\"EHBA\",\"SIG_BEREITSTELLEN\"))");
        }
        catch(RemoteException | MumpsExecuteException ex)
        {
            logger.log(Level.WARNING, "Fehler bei der Datenbankabfrage: "+ex.getMessage());
        }
        // Only the exact value "X" starts the lookup; otherwise cardString is set to "" at once
        // and no signing is offered.
        if(signingParameter != null && signingParameter.equals("X"))
        {
            cardThread.start();
        }
        else
        {
            cardString = "";
        }
    }

    private void showMail()
    {
        // Opens only the letter PDF; attachments are not part of the preview.
        EVAClientHelper.showFile(eAbrFile.getAbsolutePath(), "EVA eArztbrief", logger);
    }

    private void showOkDialog(int type, String subTitle, String message)
    {
        // A period is added unless the message already ends with ".", "!" or "?"; "Es ist kein UCI
        // gesetzt" becomes "Es ist kein UCI gesetzt.". The message is wrapped in html tags, so the
        // BR tags used by callers become line breaks.
        new OkDialog(evaClient).showDialog(this, null, type, dialogTitle, subTitle, "<html>"+message+(!message.matches(".*[\\.!\\?]$") ? "." : "")+"</html>");
    }

    private class CloseWindowAction extends WindowAdapter
    {
        @Override
        public void windowClosed(WindowEvent e)
        {
            // Runs after dispose, whether exit or the title-bar close triggered it, and gives
            // focus back to the main frame when the client is still set.
            if(EVAeArztbriefDialog.this.evaClient != null && EVAeArztbriefDialog.this.evaClient.getMainFrame() != null)
            {
                EVAeArztbriefDialog.this.evaClient.getMainFrame().requestFocusInWindow();
            }

            // Repeats exit's folder and lock cleanup, so closing through the title bar also
            // removes the letter folder and releases the lock.
            if(eAbrDir != null && eAbrDir.exists() && !FileUtils.deleteQuietly(eAbrDir))
            {
                try
                {
                    evaConnector.deleteFileOnServer(evaConnector.getEVADirect().getPathToEvaextOnServer()+"/PROG/EJC/eabr/"+fileID+"/"+eAbrFile.getName());
                }
                catch(IOException ex)
                {
                    if(!eAbrFile.delete())
                    {
                        eAbrFile.deleteOnExit();
                    }
                }
            }

            if(jobLock != null)
            {
                jobLockFile.deleteLock();
            }
        }
    }

    private class FileTransferHandler extends TransferHandler
    {
        @Override
        public boolean canImport(TransferSupport support)
        {
            // Only a Java file list is accepted. Pasting is refused because canImport returns
            // false for anything that is not a drop.
            if(!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
            {
                return false;
            }

            if(support.isDrop())
            {
                // COPY is preferred over LINK; a source that offers only MOVE is refused.
                if((COPY & support.getSourceDropActions()) == COPY)
                {
                    support.setDropAction(COPY);
                    return true;
                }

                if((LINK & support.getSourceDropActions()) == LINK)
                {
                    support.setDropAction(LINK);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean importData(TransferSupport support)
        {
            // importData checks canImport again, so a paste is refused here as well.
            if(!canImport(support))
            {
                return false;
            }

            // Fetch the Transferable and its data
            Transferable transferable = support.getTransferable();

            // Fetch the data and attach to this component
            if(support.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
            {
                List<File> fileList = null;
                try
                {
                    // The file-list flavour carries a List of File objects, so the cast matches
                    // the data requested.
                    fileList = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                }
                catch(UnsupportedFlavorException | IOException e)
                {
                    logger.warning(e.getLocalizedMessage());
                    return false;
                }

                // The drop is reported as successful only when addAttachments accepts the whole
                // batch.
                return addAttachments(fileList);
            }

            return false;
        }
    }

    private boolean addAttachments(List<File> fileList)
    {
        // Adds the files as one batch. A folder, a file named like the letter PDF, too many
        // entries or, unless sending HzV, too many bytes rejects the whole batch with a message
        // and returns false. Paths already listed are skipped without a message and are not
        // counted.
        if(fileList == null)
        {
            return false;
        }

        // keine Ordner
        for(File file : fileList)
        {
            // One folder in the batch rejects all files, including the valid ones.
            if(file.isDirectory())
            {
                showOkDialog(JOptionPane.ERROR_MESSAGE, "Anhänge einfügen", "Es können keine Ordner als Anhang eingefügt werden");
                return false;
            }
        }

        // keine Dubletten hinzufügen, Vergleich über die absoluten Pfade
        List<String> fileNamesToCompare = new ArrayList<>(attachmentListModel.getSize());
        // Collects the absolute paths already listed, for the duplicate check below.
        for(int i = 0; i < attachmentListModel.getSize(); i++)
        {
            File file = attachmentListModel.getElementAt(i);
            fileNamesToCompare.add(file.getAbsolutePath());
        }
        List<File> filesToAdd = new ArrayList<>(fileList.size());
        long additionalAttachmentSize = 0;
        for(File file : fileList)
        {
            // Compared ignoring case against the letter's file name: with the letter 42.pdf, an
            // attachment named 42.PDF is refused.
            if(file.getName().equalsIgnoreCase(eAbrFile.getName()))
            {
                showOkDialog(JOptionPane.ERROR_MESSAGE, "Anhänge einfügen", "Ein Anhang mit dem Dateinamen " + file.getName() + " kann nicht eingefügt werden");
                return false;
            }
            // Duplicates are found by absolute path only. Two different files with the same name
            // are both accepted, and provideMail gives them unique names when copying.
            if(!fileNamesToCompare.contains(file.getAbsolutePath()))
            {
                filesToAdd.add(file);
                additionalAttachmentSize += file.length();
            }
        }

        // Counted after duplicates are removed: 98 listed plus 3 new gives 101, so all 3 are
        // refused.
        if(attachmentListModel.size()+filesToAdd.size() > 100)
        {
            showOkDialog(JOptionPane.ERROR_MESSAGE, "Anhänge einfügen", "Die Anzahl der Anhänge ist auf 100 begrenzt");
            return false;
        }

        // The total already includes the letter PDF: 14,000,000 used plus 1,500,000 new gives
        // 15,500,000, which exceeds 15,000,000, so nothing is added.
        if(!sendHzV && attachmentSize+additionalAttachmentSize > maxAttachmentSizeKIM)
        {
            showOkDialog(JOptionPane.INFORMATION_MESSAGE, "Anhänge einfügen", "Das Anhängen " + "der "+(fileList.size() == 1 ? "Datei" : "Dateien")+" würde die Maximalgröße für KIM-Anhänge (15 MB) überschreiten!");
            return false;
        }

        // Aus der Sammlung von neuen Dateien nun in die Anhang-Liste übernehmen
        for(File file : filesToAdd)
        {
            attachmentListModel.addElement(file);
        }
        // The total grows only by files actually added, so skipped duplicates are not counted
        // twice.
        attachmentSize += additionalAttachmentSize;

        // The list shows at most four rows before it scrolls; with 7 attachments it shows 4.
        attachmentList.setVisibleRowCount(Math.min(4, attachmentListModel.getSize()));
        attachmentInfoLabel.setText(attachmentListModel.getSize() > 0 ? (attachmentListModel.getSize() == 1 ? "Ein Anhang" : attachmentListModel.getSize()+" Anh\u00e4nge") : "");
        pack();

        return true;
    }

    private void removeAttachments(List<File> attachments)
    {
        // Each file's length at the time of removal is subtracted from the size total. Removing
        // the medication-plan file clears attachmentFileMP and unselects its toggle.
        for(final File attachment : attachments)
        {
            attachmentListModel.removeElement(attachment);
            attachmentSize -= attachment.length();
            if(attachment.equals(attachmentFileMP))
            {
                attachmentFileMP = null;
                attachmentMPButton.setSelected(false);
            }
        }

        // Row count and counter label are refreshed as in addAttachments; an empty list shows no
        // label text.
        attachmentList.setVisibleRowCount(Math.min(4, attachmentListModel.getSize()));
        attachmentInfoLabel.setText(attachmentListModel.getSize() > 0 ? (attachmentListModel.getSize() == 1 ? "Ein Anhang" : attachmentListModel.getSize()+" Anh\u00e4nge") : "");
        pack();
    }
}
