package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms.Profile;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAClient.module.krebsregister.utility.DateUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.MeldefristHelper;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.helpers.ExtendedPopupComboBox;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Panel holding the report, diagnosis and pTNM inputs for one patient. Each save method writes its
 * own subtree of ^KRMDATA("KRM", patientID, lfdnr, ...), named "Meldung", "Grunddaten Diagnose" or
 * "pTNM". A save deletes its subtree and writes it again, so it never merges with what was stored
 * before.
 */
public class ReportDataForm extends JPanel
{



    /**
     * Diagnosis text saved under "Primaertumor Diagnosetext".
     */
    private final JTextArea taDiagnoseText = new JTextArea(5, 30);

    private final JTextField tfIcdCode = new JTextField();
    private final JTextArea taFreitext = new JTextArea(3, 30);
    private final JComboBox cbDiagnosesicherung = new JComboBox();

    private final JTextField tfDiagnose = new JTextField();

    private final JTextField tfDiagnoseDatum = new JTextField(10);
    /**
     * Precision of the diagnosis date, stored next to it under "Diagnosedatum Genauigkeit". It
     * starts as "E".
     */
    private String diagnoseDatumGenauigkeit = "E";

    private final JTextField tfMorphologieCode = new JTextField(10);
    private final JTextField tfSeitenlokalisation = new JTextField();
    private final ExtendedPopupComboBox cbMeldebegruendung = new ExtendedPopupComboBox();
    private final JComboBox cbZertifizierung = new JComboBox();
    private final JComboBox cbMeldepflicht = new JComboBox();
    private final JComboBox cbDiagnoseAnlass = new JComboBox();
    private final ExtendedPopupComboBox cbDiagnoseAnlassNW = new ExtendedPopupComboBox();
    private final JComboBox cbDeutsch = new JComboBox();
    private final JTextField tfAnmerkung = new JTextField();
    private final ButtonGroup bgEigeneLeistung = new ButtonGroup();
    /**
     * An empty or null tumour ID makes saveMeldung return false without writing.
     */
    private String tumorID = "";


    private final JComboBox cbVersicherungsart = new JComboBox();
    private final ExtendedPopupComboBox cbErsatzkode = new ExtendedPopupComboBox();
    private final JTextField tfIknr = new JTextField();
    private final JTextField tfKrankenkasse = new JTextField();
    private final JTextField tfVersichertennummer = new JTextField();
    // <editor-fold defaultstate="collapsed" desc="pTNM">
    private final JTextField tfpT = new JTextField(2);
    private final JTextField tfpN = new JTextField(2);
    private final JTextField tfpM = new JTextField(2);
    private final JTextField tfpMSymbol = new JTextField(2);
    private final JTextField tfpYSymbol = new JTextField(2);
    private final JTextField tfpRSymbol = new JTextField(2);
    private final JTextField tfpASymbol = new JTextField(2);
    private final JTextField tfpStadium = new JTextField(3);
    private final JTextField tfpSerumtumormarker = new JTextField(2);
    private final JTextField tfpPerineuralinvasion = new JTextField(3);
    private final JTextField tfpLymphgefaessinvasion = new JTextField(2);
    private final JTextField tfpVeneninvasion = new JTextField(2);
    private final JTextField tfpCpuPraefixT = new JTextField(2);
    private final JTextField tfpCpuPraefixN = new JTextField(2);
    private final JTextField tfpCpuPraefixM = new JTextField(2);
    private final JTextField tfpTNMVersion = new JTextField(2);

    /**
     * The presence of a date decides whether pTNM is saved at all.
     */
    private final DateField dfptnmDatum;

    /**
     * Written as the "ID" node of the pTNM subtree.
     */
    private String ptnmID;
    // </editor-fold>

    private final String reportingType;
    private Profile profile;
    protected EVAClientInterface evaClient;
    /**
     * Second subscript of every ^KRMDATA path written by this form.
     */
    private Long patientID;

    /**
     * Writes the "Meldung" node for report number lfdnr. It returns false when the tumour ID is
     * missing or the database write fails, and true otherwise.
     */
    private boolean saveMeldung(String meldungID, String lfdnr)
    {
        // Without a tumour ID nothing is written at all, not even the missing-fields markers, and
        // the caller gets false.
        if (tumorID == null || tumorID.isEmpty()) {
            return false;
        }
        // An empty result means every required field is filled. Otherwise the text is stored as
        // the list, and the flag below becomes "X".
        String allInserted = checkObligatedFieldsMeldung();
        Globals meldung = new Globals("KRMDATA",
                                      new String[]
                                      {
                                          "KRM", String.valueOf(patientID),
                                          lfdnr, "Meldung"});

        // Meldung
        String tmp;
        Global missingFields = new Global(new String[]
                                          {
                                              "missing fields"});
        // The flag is "" when complete and "X" when anything is missing, so readers can test it
        // without parsing the list.
        tmp = allInserted.isEmpty() ? "" : "X";
        missingFields.setValue(tmp);
        meldung.addGlobal(missingFields);
        Global missingFieldsList = new Global(new String[]
                                              {
                                                  "missing fields list"});
        missingFieldsList.setValue(allInserted);
        meldung.addGlobal(missingFieldsList);

        Global versicherungsart = new Global(new String[]
                                             {
                                                 "Kasse"
                                             });
        tmp = cbVersicherungsart.getSelectedItem().toString();
        if (tmp != null) {
            versicherungsart.setValue(tmp);
            meldung.addGlobal(versicherungsart);
        }

        Global ersatzkode = new Global(new String[]
                                       {
                                           "Ersatzkode"
                                       });
        // Combo entries are shown as "code: text", and only the code in front of the first ": " is
        // stored. For example, "2: Beschreibung" stores "2". An entry with no colon writes no node
        // at all.
        tmp = cbErsatzkode.getSelectedItem().toString();
        if (tmp != null) {
            if (tmp.contains(":")) {
                tmp = tmp.substring(0, tmp.indexOf(": "));
                ersatzkode.setValue(tmp);
                meldung.addGlobal(ersatzkode);
            }
        }

        Global iknrText = new Global(new String[]
                                     {
                                         "IKNR"
                                     });
        // IKNR, insurer name and insurance number are written only when non-empty. Since the node
        // was killed, clearing a field removes the stored value.
        if (!tfIknr.getText().isEmpty()) {
            iknrText.setValue(tfIknr.getText());
            meldung.addGlobal(iknrText);
        }

        Global kkName = new Global(new String[]
                                   {
                                       "KrankenkassenName"
                                   });
        if (!tfKrankenkasse.getText().isEmpty()) {
            kkName.setValue(tfKrankenkasse.getText());
            meldung.addGlobal(kkName);
        }

        Global versichertenNr = new Global(new String[]
                                           {
                                               "Versichertennummer"
                                           });
        if (!tfVersichertennummer.getText().isEmpty()) {
            versichertenNr.setValue(tfVersichertennummer.getText());
            meldung.addGlobal(versichertenNr);
        }

        Global createDate = new Global(new String[]
                                       {
                                           "erstellt"
                                       });
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // This is the client's current local time at save, for example "yyyy-MM-dd HH:mm:ss"
        // filled in. It is rewritten on every save, so "erstellt" holds the time of the last save,
        // not the first.
        String date = sdf.format(new Date());
        createDate.setValue(date);
        meldung.addGlobal(createDate);

        Global melder = new Global(new String[]
                                   {
                                       "MelderID"
                                   });
        // profile must be set before saving. MelderID, AbsenderID, BSNR and, below, the KVNR for
        // the deadline are all read from it.
        melder.setValue(profile.getMelderID());
        meldung.addGlobal(melder);

        Global absender = new Global(new String[]
                                     {
                                         "AbsenderID"
                                     });
        absender.setValue(profile.getAbsenderID());
        meldung.addGlobal(absender);

        Global bsnr = new Global(new String[]
                                 {
                                     "BSNR"
                                 });
        bsnr.setValue(profile.getBsnr());
        meldung.addGlobal(bsnr);

        Global meldundId = new Global(new String[]
                                      {
                                          "MeldungID"
                                      });
        // meldungID must be non-null. Surrounding whitespace is removed before storing.
        meldundId.setValue(meldungID.trim());
        meldung.addGlobal(meldundId);

        Global meldungstyp = new Global(new String[]
                                        {
                                            "Meldungstyp"
                                        });
        // The stored type is whatever ComboBoxUtility maps the trimmed reportingType to, with the
        // flag true.
        meldungstyp.setValue(ComboBoxUtility.getInstance().getReportingType(reportingType.trim(), true));
        meldung.addGlobal(meldungstyp);

        Global meldebegruendung = new Global(new String[]
                                             {
                                                 "Meldebegruendung"
                                             });
        // Same "code: text" split as Ersatzkode. Only entries containing a colon produce a
        // Meldebegruendung node.
        tmp = cbMeldebegruendung.getSelectedItem().toString();
        if (tmp != null) {
            if (tmp.contains(":")) {
                tmp = tmp.substring(0, tmp.indexOf(": "));
                meldebegruendung.setValue(tmp);
                meldung.addGlobal(meldebegruendung);
            }
        }

        Global diagnose = new Global(new String[]
                                     {
                                         "Diagnose"
                                     });
        tmp = tfDiagnose.getText();
        // Every asterisk is removed from the diagnosis code, for example "C34.1*" becomes "C34.1".
        tmp = tmp.replace("*", "");
        diagnose.setValue(tmp);
        meldung.addGlobal(diagnose);

        Global morphologie = new Global(new String[]
                                        {
                                            "MorphologieCode"
                                        });
        tmp = tfMorphologieCode.getText();
        morphologie.setValue(tmp);
        meldung.addGlobal(morphologie);

        Global tumor = new Global(new String[]
                                  {
                                      "TumorID"
                                  });
        tumor.setValue(tumorID);
        meldung.addGlobal(tumor);

        Global seitenlokalisation = new Global(new String[]
                                               {
                                                   "Seitenlokalisation"
                                               });
        tmp = tfSeitenlokalisation.getText();
        if (tmp != null) {
            seitenlokalisation.setValue(tmp);
            meldung.addGlobal(seitenlokalisation);
        }

        Global diagnosedatum = new Global(new String[]
                                          {
                                              "Diagnosedatum"
                                          });
        // The form's date text is stored in yyyy-MM-dd form, as converted by DateUtility.
        String dateObds = DateUtility.convertToFormat(tfDiagnoseDatum.getText(), "yyyy-MM-dd");
        diagnosedatum.setValue(dateObds);
        meldung.addGlobal(diagnosedatum);

        Global diagnosedatumGenauigkeitGlobal = new Global(new String[]
                                                           {
                                                               "Diagnosedatum Genauigkeit"
                                                           });

        // The precision is written as held in the field, which is "E" unless something changed it.
        diagnosedatumGenauigkeitGlobal.setValue(diagnoseDatumGenauigkeit);
        meldung.addGlobal(diagnosedatumGenauigkeitGlobal);

        Global meldefrist = new Global(new String[]
                                       {
                                           "Meldefrist"
                                       });
        // The deadline is computed at save time from the profile's KVNR. It is not taken from any
        // input on this form.
        meldefrist.setValue(MeldefristHelper.getInstance().calcMeldefrist(profile.getKvnr()));
        meldung.addGlobal(meldefrist);

        Global anmerkungValue = new Global(new String[]
                                           {
                                               "Anmerkung"
                                           });
        // Anmerkung is always written, even when empty, so an empty field stores an empty value.
        anmerkungValue.setValue(tfAnmerkung.getText());
        meldung.addGlobal(anmerkungValue);

        // EigeneLeistung is written only when a radio button in the group is selected. The stored
        // value is that button's action command.
        if (bgEigeneLeistung.getSelection() != null) {
            Global eigeneLeistung = new Global(new String[]
                                               {
                                                   "EigeneLeistung"
                                               });
            eigeneLeistung.setValue(bgEigeneLeistung.getSelection().getActionCommand());
            meldung.addGlobal(eigeneLeistung);
        }

        Global zertifizierungsTyp = new Global(new String[]
                                               {
                                                   "ZertifizierungsTyp"
                                               });
        // Only the code before ": " is kept. An entry without a colon leaves ZertifizierungsTyp
        // unwritten.
        tmp = cbZertifizierung.getSelectedItem().toString();
        if (tmp != null) {
            if (tmp.contains(":")) {
                tmp = tmp.substring(0, tmp.indexOf(": "));
                zertifizierungsTyp.setValue(tmp);
                meldung.addGlobal(zertifizierungsTyp);
            }
        }

        if (cbMeldepflicht != null) {
            // The remaining combos are read only when something is selected. With no selection
            // their node is absent after the kill.
            if (cbMeldepflicht.getSelectedItem() != null) {
                Global einwilligungNI = new Global(new String[]
                                                   {
                                                       "Einwilligung nicht meldepflichtig"
                                                   });
                tmp = cbMeldepflicht.getSelectedItem().toString();
                if (tmp != null) {
                    if (tmp.contains(":")) {
                        tmp = tmp.substring(0, tmp.indexOf(": "));
                        einwilligungNI.setValue(tmp);
                        meldung.addGlobal(einwilligungNI);
                    }
                }
            }
        }

        if (cbDiagnoseAnlass != null) {
            if (cbDiagnoseAnlass.getSelectedItem() != null) {
                Global diagnoseAnlassNI = new Global(new String[]
                                                     {
                                                         "Diagnoseanlass"
                                                     });
                tmp = cbDiagnoseAnlass.getSelectedItem().toString();
                if (tmp != null) {
                    if (tmp.contains(":")) {
                        tmp = tmp.substring(0, tmp.indexOf(": "));
                        diagnoseAnlassNI.setValue(tmp);
                        meldung.addGlobal(diagnoseAnlassNI);
                    }
                }
            }
        }

        if (cbDiagnoseAnlassNW != null) {
            if (cbDiagnoseAnlassNW.getSelectedItem() != null) {
                Global diagnoseAnlassNW = new Global(new String[]
                                                     {
                                                         "Diagnoseanlass NW"
                                                     });
                tmp = cbDiagnoseAnlassNW.getSelectedItem().toString();
                if (tmp != null) {
                    if (tmp.contains(":")) {
                        tmp = tmp.substring(0, tmp.indexOf(": "));
                        diagnoseAnlassNW.setValue(tmp);
                        meldung.addGlobal(diagnoseAnlassNW);
                    }
                }
            }
        }

        if (cbDeutsch != null) {
            if (cbDeutsch.getSelectedItem() != null) {
                Global deutsch = new Global(new String[]
                                            {
                                                "Staatsangehoerigkeit Deutsch"
                                            });
                tmp = cbDeutsch.getSelectedItem().toString();
                if (tmp != null) {
                    if (tmp.contains(":")) {
                        tmp = tmp.substring(0, tmp.indexOf(": "));
                        deutsch.setValue(tmp);
                        meldung.addGlobal(deutsch);
                    }
                }
            }
        }

        // Write to database
        try {
            // The kill must run before setGlobals. Because the whole "Meldung" node is removed
            // first, any optional entry skipped in this save disappears from the database instead
            // of keeping its old value, such as a cleared IKNR or an unselected combo. If the kill
            // succeeds and setGlobals then fails, the node stays deleted and the method returns
            // false.
            evaClient.getEVAConnector().
                    killGlobal(evaClient.getUCI(), "^KRMDATA",
                               new String[]
                               {
                                   "KRM",
                                   String.valueOf(patientID), lfdnr, "Meldung"
                               });
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), meldung);
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
        return true;
    }

    /**
     * Writes the "Grunddaten Diagnose" node for lfdnr. Unlike saveMeldung it does not require a
     * tumour ID. It returns false only when the database write fails.
     */
    private boolean saveDiagnose(String lfdnr)
    {
        Globals grunddaten = new Globals("KRMDATA",
                                         new String[]
                                         {
                                             "KRM", String.valueOf(patientID),
                                             lfdnr, "Grunddaten Diagnose"});

        String tmp;
        // Same convention as in saveMeldung: an empty result gives an empty flag, anything else
        // gives "X" plus the list.
        String allInserted = checkObligatedFieldsDiagnose();
        Global missingFields = new Global(new String[]
                                          {
                                              "missing fields"});
        tmp = allInserted.isEmpty() ? "" : "X";
        missingFields.setValue(tmp);
        grunddaten.addGlobal(missingFields);
        Global missingFieldsList = new Global(new String[]
                                              {
                                                  "missing fields list"});
        missingFieldsList.setValue(allInserted);
        grunddaten.addGlobal(missingFieldsList);

        Global text = new Global(new String[]
                                 {
                                     "Primaertumor Diagnosetext"
                                 });
        // Free text areas are written as is, including empty text and line breaks.
        text.setValue(taDiagnoseText.getText());
        grunddaten.addGlobal(text);

        Global icdCodeGlobal = new Global(new String[]
                                          {
                                              "Primaertumor Topographie ICD_O_CODE"
                                          });
        icdCodeGlobal.setValue(tfIcdCode.getText());
        grunddaten.addGlobal(icdCodeGlobal);

        Global icdVersion = new Global(new String[]
                                       {
                                           "Primaertumor Topographie ICD_O_Version"
                                       });
        // The ICD-O version is always the fixed value "33", whatever was entered.
        icdVersion.setValue("33");
        grunddaten.addGlobal(icdVersion);

        Global freitext = new Global(new String[]
                                     {
                                         "Primaertumor Topographie Freitext"
                                     });
        freitext.setValue(taFreitext.getText());
        grunddaten.addGlobal(freitext);

        Global diagnosesicherung = new Global(new String[]
                                              {
                                                  "Diagnosesicherung"
                                              });
        // Only the code before ": " is stored. An entry without a colon writes no
        // Diagnosesicherung node.
        tmp = cbDiagnosesicherung.getSelectedItem().toString();
        if (tmp != null) {
            if (tmp.contains(":")) {
                tmp = tmp.substring(0, tmp.indexOf(": "));
                diagnosesicherung.setValue(tmp);
                grunddaten.addGlobal(diagnosesicherung);
            }
        }

        // Write to database
        try {
            // The whole "Grunddaten Diagnose" node is deleted before the rewrite, so a
            // Diagnosesicherung entry without a code leaves no stored value. If setGlobals fails
            // after the kill, the node is gone and the method returns false.
            evaClient.getEVAConnector().
                    killGlobal(evaClient.getUCI(), "^KRMDATA",
                               new String[]
                               {
                                   "KRM",
                                   String.valueOf(patientID), lfdnr,
                                   "Grunddaten Diagnose"
                               });
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), grunddaten);
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
        return true;
    }

    /**
     * Writes the "pTNM" node for lfdnr when a pTNM date is set. It returns false only when the
     * database write fails.
     */
    private boolean savepTNMshort(String lfdnr)
    {
        // With no pTNM date nothing is written and the stored pTNM node is left as it was. The
        // method still reports success, so callers cannot tell a skipped save from a written one.
        if (dfptnmDatum.getDate() == null) {
            return true;
        }
        // ptnmID is read after this call, and the "ID" node gets whatever value it holds at that
        // point.
        getpTNMID();
        String tmp = "";
        Globals tnmGlobal = new Globals("KRMDATA", new String[]
                                        {
                                            "KRM", String.valueOf(patientID),
                                            lfdnr, "pTNM"});

        // ID
        Global id = new Global(new String[]
                               {
                                   "ID"
                               });
        id.setValue(ptnmID);
        tnmGlobal.addGlobal(id);
        // Datum
        if (dfptnmDatum.getDate() != null) {
            Global datum = new Global(new String[]
                                      {
                                          "Datum"
                                      });
            datum.setValue(dfptnmDatum.getDateObdsFromGerman());
            tnmGlobal.addGlobal(datum);
        }
        // aSymbol
        Global aGlobal = new Global(new String[]
                                    {
                                        "aSymbol"
                                    });
        // All pTNM text fields are written even when empty, so a blank field stores an empty value
        // rather than being omitted.
        aGlobal.setValue(tfpASymbol.getText());
        tnmGlobal.addGlobal(aGlobal);
        // rSymbol
        Global rGlobal = new Global(new String[]
                                    {
                                        "rSymbol"
                                    });
        rGlobal.setValue(tfpRSymbol.getText());
        tnmGlobal.addGlobal(rGlobal);
        // ySymbol
        Global yGlobal = new Global(new String[]
                                    {
                                        "ySymbol"
                                    });
        yGlobal.setValue(tfpYSymbol.getText());
        tnmGlobal.addGlobal(yGlobal);
        // mSymbol
        Global mGlobal = new Global(new String[]
                                    {
                                        "mSymbol"
                                    });
        mGlobal.setValue(tfpMSymbol.getText());
        tnmGlobal.addGlobal(mGlobal);
        // tText
        Global tTextGlobal = new Global(new String[]
                                        {
                                            "tText"
                                        });
        tTextGlobal.setValue(tfpT.getText());
        tnmGlobal.addGlobal(tTextGlobal);
        // nText
        Global nTextGlobal = new Global(new String[]
                                        {
                                            "nText"
                                        });
        nTextGlobal.setValue(tfpN.getText());
        tnmGlobal.addGlobal(nTextGlobal);
        // mText
        Global mTextGlobal = new Global(new String[]
                                        {
                                            "mText"
                                        });
        mTextGlobal.setValue(tfpM.getText());
        tnmGlobal.addGlobal(mTextGlobal);
        // UICCStadium
        Global uicc = new Global(new String[]
                                 {
                                     "UICCStadium"
                                 });
        uicc.setValue(tfpStadium.getText());
        tnmGlobal.addGlobal(uicc);
        // Serumtumormarker
        Global serumtumormarkerGlobal = new Global(new String[]
                                                   {
                                                       "Serumtumormarker"
                                                   });
        serumtumormarkerGlobal.setValue(tfpSerumtumormarker.getText());
        tnmGlobal.addGlobal(serumtumormarkerGlobal);
        // Perineuralinvasion
        Global perineuralinvasionGlobal = new Global(new String[]
                                                     {
                                                         "Perineuralinvasion"
                                                     });
        perineuralinvasionGlobal.setValue(tfpPerineuralinvasion.getText());
        tnmGlobal.addGlobal(perineuralinvasionGlobal);
        // Lymphgefaessinvasion
        Global lymphgefaessinvasionGlobal = new Global(new String[]
                                                       {
                                                           "Lymphgefaessinvasion"
                                                       });
        lymphgefaessinvasionGlobal.setValue(tfpLymphgefaessinvasion.getText());
        tnmGlobal.addGlobal(lymphgefaessinvasionGlobal);
        // Veneninvasion
        Global veneninvasionGlobal = new Global(new String[]
                                                {
                                                    "Veneninvasion"
                                                });
        veneninvasionGlobal.setValue(tfpVeneninvasion.getText());
        tnmGlobal.addGlobal(veneninvasionGlobal);
        // Version
        Global versionGlobal = new Global(new String[]
                                          {
                                              "Version"
                                          });
        versionGlobal.setValue(tfpTNMVersion.getText());
        tnmGlobal.addGlobal(versionGlobal);
        // cpuPraefixT
        Global cpuPraefixTGlobal = new Global(new String[]
                                              {
                                                  "cpuPraefixT"
                                              });
        cpuPraefixTGlobal.setValue(tfpCpuPraefixT.getText());
        tnmGlobal.addGlobal(cpuPraefixTGlobal);
        // cpuPraefixN
        Global cpuPraefixNGlobal = new Global(new String[]
                                              {
                                                  "cpuPraefixN"
                                              });
        cpuPraefixNGlobal.setValue(tfpCpuPraefixN.getText());
        tnmGlobal.addGlobal(cpuPraefixNGlobal);
        // cpuPraefixM
        Global cpuPraefixMGlobal = new Global(new String[]
                                              {
                                                  "cpuPraefixM"
                                              });
        cpuPraefixMGlobal.setValue(tfpCpuPraefixM.getText());
        tnmGlobal.addGlobal(cpuPraefixMGlobal);

        // Write to database
        try {
            // The whole "pTNM" node is deleted and rewritten. This only happens when a pTNM date
            // is set, because the early return skips both the kill and the write.
            evaClient.getEVAConnector().
                    killGlobal(evaClient.getUCI(), "^KRMDATA",
                               new String[]
                               {
                                   "KRM",
                                   String.valueOf(patientID), lfdnr, "pTNM"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), tnmGlobal);
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
        return true;
    }
    
}
