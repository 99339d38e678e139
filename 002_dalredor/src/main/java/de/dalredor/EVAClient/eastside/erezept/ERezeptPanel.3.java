package de.dalredor.EVAClient.eastside.erezept;

import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.TableModelWrapperUtils;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.Arzteintrag;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.XslTransformer;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;

public class ERezeptPanel extends javax.swing.JPanel implements PropertyChangeListener, ItemListener, FocusListener, ChangeListener {

    private final EVAClient evaClient;
    private EVAConnector connector;
    private String uci;
    private final Logger logger;

    private NavigationSortableTable sortableTable;
    private ERezeptTableModel tableModel;

    private JComboBox<Arzteintrag> lanrComboBox;

    private int selectedTableRow;
    private ERezept selectedPrescription;

    private Map<Arzteintrag, List<Long>> mapPrescriptionsToBeSigned;

    private SettingsDialog settingsDialog;

    private class FallakteAction extends AbstractAction {

        public FallakteAction() {
            putValue(Action.SHORT_DESCRIPTION, "Fallakte des Patienten anzeigen");
            putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "documentation"));
            putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "documentation"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            //hole Patientennummer
            int tableRow = sortableTable.getSelectedRow();
            selectedTableRow = tableRow;
            selectedPrescription = tableModel.getRezeptAt(tableRow);

            if (tableRow > -1) {
                int modelRow = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), tableRow);
                if (modelRow > -1) {
                    ERezept eRezept = tableModel.getRezeptAt(modelRow);
                    if (eRezept != null) {
                        long patientId = eRezept.getPatientId();
                        if (patientId > 0) {
                            try {
                                // lese derzeitige Patientennummer aus
                                long currentPatientId = evaClient.getPatientID();
                                if ((patientId != currentPatientId) && (connector.existsNode(uci, "^PRM(\"DOKKUE\",\"PATWAHL\")"))) {
                                    // lade diesen Patienten
                                    evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
                                    evaClient.getTerminalPanel().getTerminalFrame().write("" + patientId + "\r");
                                    connector.executeCommand(uci, "" + evaClient.getEvaRandomID() + "" + evaClient.getEvaRandomID() + "");
                                } else {
                                    evaClient.getTerminalPanel().getTerminalFrame().write("" + patientId + "");
                                }
                            } catch (IOException ex) {
                                logger.log(Level.WARNING, "Fehler beim Schreiben ins Terminal", ex);
                            } catch (MumpsExecuteException ex) {
                                logger.log(Level.WARNING, "Fehler bei einer Datenbankabfrage", ex);
                            }
                        }
                    }
                }
            }
        }
    }

    private class MediplanAction extends AbstractAction {

        public MediplanAction() {
            putValue(Action.SHORT_DESCRIPTION, "den neuesten Medikationsplan des Patienten anzeigen");
            putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("medical", "Drug basket"));
            putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("medical", "Drug basket"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            //hole Patientennummer
            int tableRow = sortableTable.getSelectedRow();
            selectedTableRow = tableRow;
            selectedPrescription = tableModel.getRezeptAt(tableRow);

            if (tableRow > -1) {
                int modelRow = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), tableRow);
                if (modelRow > -1) {
                    ERezept eRezept = tableModel.getRezeptAt(modelRow);
                    if (eRezept != null) {
                        long patientId = eRezept.getPatientId();
                        if (patientId > 0) {
                            try {
                                // lese derzeitige Patientennummer aus
                                long currentPatientId = evaClient.getPatientID();
                                if ((patientId != currentPatientId) && (connector.existsNode(uci, "^PRM(\"DOKKUE\",\"PATWAHL\")"))) {
                                    // lade diesen Patienten
                                    evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
                                    evaClient.getTerminalPanel().getTerminalFrame().write("" + patientId + "\r");
                                    connector.executeCommand(uci, "" + evaClient.getEvaRandomID() + "" + evaClient.getEvaRandomID() + "");
                                } else {
                                    evaClient.getTerminalPanel().getTerminalFrame().write("" + patientId + "");
                                }
                            } catch (IOException ex) {
                                logger.log(Level.WARNING, "Fehler beim Schreiben ins Terminal", ex);
                            } catch (MumpsExecuteException ex) {
                                logger.log(Level.WARNING, "Fehler bei einer Datenbankabfrage", ex);
                            }
                        }
                    }
                }
            }
        }
    }

    private class DisplayHtmlAction extends AbstractAction {

        public DisplayHtmlAction() {
            putValue(Action.SHORT_DESCRIPTION, "eRezept im Browser anzeigen");
            putValue(Action.LONG_DESCRIPTION, "eRezept im Browser anzeigen");
            putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "document-preview"));
            putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "document-preview"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int tableRow = sortableTable.getSelectedRow();
            selectedTableRow = tableRow;
            selectedPrescription = tableModel.getRezeptAt(tableRow);

            if (tableRow > -1) {
                int modelRow = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), tableRow);
                if (modelRow > -1) {
                    ERezept eRezept = tableModel.getRezeptAt(modelRow);
                    if (eRezept != null) {
                        String filetype = "XML";
                        /**
                         * Pfad zu evaext/eio auf dem Client
                         */
                        String target = evaClient.getPathToEvaextEio().replaceFirst("^.*(?i)evaext", "/evaext").replace("\\", "/") + "/TEMP/" + evaClient.getEIO();

                        String cmd = eRezept.getType() + "\",\""//type
                                + eRezept.getDbIndex() + "\",\""//dbIndex
                                + filetype + "\",\""//filetype
                                + target + "\")"; //Pfad zu evaext/eio auf dem Client

                        String result = null;

                        try {
                            result = connector.executeCommand(uci, cmd);
                        } catch (RemoteException | MumpsExecuteException ex) {
                            logger.log(Level.WARNING, "Fehler bei einem Datenbankbefehl: " + ex.getMessage(), ex);
                        }

                        // wenn beim Ausfuehren des Befehls etwas schief gegangen ist, dann auf jeden Fall nicht mit Daten weitermachen
                        if (result == null) {
                            logger.log(Level.WARNING, "Fehler beim Ausführen eines M-Befehls: Die Antwort ist null");
                            return;
                        }
                        if (result.isEmpty()) {
                            logger.log(Level.WARNING, "Fehler beim Ausführen eines M-Befehls: Die Antwort ist leer");
                            return;
                        }
                        if (!result.startsWith("0>>>>")) {
                            String[] resultSplit = result.split(">>");
                            String message = "Fehler beim Kopieren einer xml-Datei: ";
                            message += (resultSplit.length > 1) ? resultSplit[1] : result;
                            logger.log(Level.WARNING, message);
                            return;
                        }

                        String flowType = eRezept.getFlowType();

                        // "0>>>>" + target ;
                        String fullPathToXmlFile = result.substring(5).replaceFirst("/evaext", evaClient.getPathToEvaextEio());
                        String htmlFilename = fullPathToXmlFile.replaceAll("\\.xml", "\\.html");
                        String charsetName = "UTF-8";
                        String fullPathToStylesheet;
                        if ((flowType != null) && "162".equals(flowType)) {
                            fullPathToStylesheet = evaClient.getPathToEvaextEio() + "/PROG/TICLIENT/eVDGA_Stylesheet.xslt";
                        } else {
                            fullPathToStylesheet = evaClient.getPathToEvaextEio() + "/PROG/TICLIENT/ERP_Stylesheet.xslt";
                        }

                        XslTransformer transformer = new XslTransformer();
                        try {
                            transformer.transformXmlFile(fullPathToXmlFile, fullPathToStylesheet, htmlFilename, charsetName);

                            //lösche temporäre XML-Datei auf Server
                            connector.deleteFileOnServer(fullPathToXmlFile.replaceFirst(evaClient.getPathToEvaextEio(), connector.getEVADirect().getPathToEvaextOnServer()));
                        } catch (Exception ex) {
                            String message = transformer.getErrorDescription() + ": " + ex.getMessage();
                            logger.log(Level.WARNING, message, ex);
                        }
                    }
                }
            }
        }
    }

    private class EditSettingsAction extends AbstractAction {

        public EditSettingsAction() {
            putValue(Action.SHORT_DESCRIPTION, "Einstellungen zu diesem eRezept");
            putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("medical", "Prescription"));
            putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("medical", "Prescription"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int[] tableRows = sortableTable.getSelectedRows();
            if (tableRows.length == 0) {
                return;
            }

            List<ERezept> eRezepte = new ArrayList<>(tableRows.length);
            int[] modelRows = new int[tableRows.length];

            for (int i = 0; i < tableRows.length; i++) {
                modelRows[i] = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), tableRows[i]);
                eRezepte.add(tableModel.getRezeptAt(modelRows[i]));
            }

            settingsDialog = new SettingsDialog(eRezepte, (Arzteintrag) lanrComboBox.getSelectedItem());
            settingsDialog.showComponents();
        }

    }

    private class SettingsDialog extends javax.swing.JDialog {

        private javax.swing.JComboBox<String> cmbDispatch;
        private javax.swing.JComboBox<String> cmbPrinter;
        private javax.swing.JTextField txfRecipient;
        private Map<Integer, String> mapDispatch;

        private List<ERezept> selectedPrescriptions;
        private List<ERezept> allPrescriptions;
        private ERezept eRezept;
        private javax.swing.JTextField txfPatientId;
        private javax.swing.JTextField txfPatientName;
        private javax.swing.JTextField txfPzn;
        private javax.swing.JTextField txfMedikament;
        private javax.swing.JTextField txfFormularWert;
        private javax.swing.JTextField txfQuantity;
        private javax.swing.JTextField txfAutIdem;
        private javax.swing.JTextField txfDosierung;
        private javax.swing.JTextField txfHinweis;
        private javax.swing.JTextField txfArzt;
        private javax.swing.JTextField txfVerantwortlicher;
        private javax.swing.JTextField txfEingelesen;
        private javax.swing.JTextField txfMediplanResult;
        private javax.swing.JTextField txfCreator;
        private javax.swing.JTextField txfBetreuer;
        private javax.swing.JTextField txfCreated;
        private javax.swing.JTextField txfSigned;
        private javax.swing.JTextField txfActivated;
        private javax.swing.JTextField txfAborted;
        private javax.swing.JTextField txfErpError;
        private javax.swing.JCheckBox chbSignature;

        private int listIndex;

        private de.dalredor.EVAClient.eastside.erezept.ERezeptPanel.SaveSelectedAction saveSelectedAction;
        private de.dalredor.EVAClient.eastside.erezept.ERezeptPanel.SignSelectedAction signSelectedAction;
        private de.dalredor.EVAClient.eastside.erezept.ERezeptPanel.ActivateSelectedAction activateSelectedAction;

        private Arzteintrag arzteintrag;
        private List<Long> toBeSigned;

        private int selectedDispatchIndex;
        private int selectedPrinterIndex;

        public SettingsDialog(List<ERezept> selectedPrescriptions, Arzteintrag arzteintrag) {
            super(evaClient.getMainFrame(), true);
            setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

            this.selectedPrescriptions = selectedPrescriptions;
            allPrescriptions = tableModel.geteRezeptList();
            this.arzteintrag = arzteintrag;

            if (arzteintrag == null) {
                arzteintrag = new Arzteintrag(0, "", "", "", "");
            }
            if (!selectedPrescriptions.isEmpty()) {
                //das erste oder ggf. der einzige wird ermittelt
                eRezept = selectedPrescriptions.get(0);
            } else {
                //null für eine leere Maske
                eRezept = null;

            }

            if (mapPrescriptionsToBeSigned == null) {
                mapPrescriptionsToBeSigned = new HashMap<>();
            }
            if (mapPrescriptionsToBeSigned.get(arzteintrag) == null) {
                mapPrescriptionsToBeSigned.put(arzteintrag, new ArrayList<>());
            }

            toBeSigned = new ArrayList<>();

            if ((eRezept != null) && ("new".equals(eRezept.getType()))) {

                //Map: dbIndex -> ERezept
                Map<Long, ERezept> mapAllPrescriptions = new HashMap<>();
                //duplikate überschreiben sich selbst
                for (ERezept erp : allPrescriptions) {
                    mapAllPrescriptions.put(erp.getDbIndex(), erp);
                }

                for (Long dbIndex : mapPrescriptionsToBeSigned.get(arzteintrag)) {
                    if (mapAllPrescriptions.get(dbIndex) != null) {
                        //dbIndex ist in Kundendatenmenge vorhanden
                        toBeSigned.add(dbIndex);
                    }
                }
                mapPrescriptionsToBeSigned.put(arzteintrag, toBeSigned);
            }
        }

    }
}
