/*
 * Holds one recovery-certificate record for a patient number and row index: the positive-test
 * date, the validity dates, notes, and the certificate fields (status, date, number, schein,
 * diagnosis). getArrayForTableModel turns the record into a six-column table row with two derived
 * status codes. createRecoveryRequest reads the patient's name and birth date from static fields
 * on Impfnachweis, optionally asks the user to confirm, and builds the JSON body for the
 * certificate request. The remaining methods are plain accessors.
 */
package de.dalredor.EVAClient.module.impfnachweis.data;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.impfnachweis.Impfnachweis;
import de.dalredor.EVAClient.module.impfnachweis.gui.InaMainPanel;

import java.util.Calendar;

public class Recovery {
    /*
     * Datenstruktur zur Speicherung neuer Genesenenzertifikate
     */

    long pnr;
    int index;
    Calendar datePosTest;
    Calendar dateFrom;
    Calendar dateUntil;
    String notizen;

    String schein;

    /**
     * Integer status code that getArrayForTableModel buckets into the first column and, together
     * with the completeness check, into the second column.
     */
    int statusZert;
    Calendar datumZert;
    String zifferZert;
    String diagnoseZert;


    /**
     * Starts with null dates, empty strings and status 0, so a new record shows 0 in both status
     * columns of getArrayForTableModel.
     */
    public Recovery(long pnr, int index) {
        this.pnr = pnr;
        this.index = index;
        datePosTest = null;
        dateFrom = null;
        dateUntil = null;
        notizen = "";

        statusZert = 0;
        schein = "";
        datumZert = null;
        zifferZert = "";
        diagnoseZert = "";
    }


    /**
     * Stores the passed Calendar references directly, so later changes to those objects also show
     * up in this record.
     */
    public Recovery(long pnr, int index, Calendar datePosTest, Calendar dateFrom, Calendar dateUntil, String notizen,
            int statusZert, Calendar datumZert, String zifferZert, String schein, String diagnoseZert) {

        this.pnr = pnr;
        this.index = index;
        this.datePosTest = datePosTest;
        this.dateFrom = dateFrom;
        this.dateUntil = dateUntil;
        this.notizen = notizen;

        this.statusZert = statusZert;
        this.datumZert = datumZert;
        this.zifferZert = zifferZert;
        this.schein = schein;
        this.diagnoseZert = diagnoseZert;
    }


    /**
     * Builds a row of six cells: two derived status codes followed by the raw dates and notes.
     */
    public Object[] getArrayForTableModel() {
        Object[] dataArray = new Object[6];

        // Column 0 uses three buckets: 0 stays 0, any value below 3 (including negatives) becomes
        // 1, and everything else becomes 2. For example, status 3 gives 2.
        if (statusZert==0) {
            dataArray[0] = 0;
        } else if (statusZert<3) {
            dataArray[0] = 1;
        } else {
            dataArray[0] = 2;
        }

        // Column 1 stays 0 unless zifferZert, schein and datumZert are all filled. A complete
        // record then gets 1 for status below 4 and 2 otherwise. For example, a complete record
        // with status 4 gives 2.
        if (!(zifferZert.isEmpty()) && !(schein.isEmpty()) && (datumZert!=null)) {
            if (statusZert<4) {
                dataArray[1] = 1;
            } else {
                dataArray[1] = 2;
            }
        } else {
            dataArray[1] = 0;
        }


        // The Calendar objects are passed through unformatted and may be null, so the table
        // renderer has to cope with missing dates.
        dataArray[2] = datePosTest;
        dataArray[3] = dateFrom;
        dataArray[4] = dateUntil;
        dataArray[5] = notizen;

        return dataArray;
    }


    // Maskiert Anführungszeichen und Backslashes für die Verwendung in einem JSON-String
    private static String escapeJson(String value) {
        // Backslashes are doubled first so that the backslashes added in front of quotes are not
        // doubled again. For example, a"b becomes a\"b. No other characters are changed.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }


    // Erstellt den zu sendenen JSON-Body für einen Request zum Ausstellen eines Genesenenzertifikats
    public String createRecoveryRequest(EVAClientInterface evaClient) {
        String vorname    = Impfnachweis.patientVorname;
        String nachname   = Impfnachweis.patientNachname;
        String geburtsdatum = Impfnachweis.patientGeburtsdatum;


        // First and last names must be non-blank after trimming, while the birth date only has to
        // be non-null. Otherwise an error dialog appears and an empty string is returned instead
        // of a body.
        if (     (vorname != null) && (!vorname.trim().equals(""))
              && (nachname != null) && (!nachname.trim().equals(""))
              && (geburtsdatum != null) ) {
            ;
        } else {
            EvaOkDialog.getInstance(evaClient).showDialog(Impfnachweis.mainFrame, null, 0,
                    "Impfnachweis", "Fehler", "Patientendaten sind unvollständig.");
            return "";
        }

        // The default "2" means that when confirmation is switched off, the body is built without
        // asking the user.
        String answer = "2";
        if (InaMainPanel.getConfZert()) {
            // Sicherheitsabfrage anzeigen
            StringBuilder sb = new StringBuilder("<html>Die folgenden Daten werden zur Beantragung eines Genesenenzertifikats übermittelt:<br /><table>");
            sb.append("<tr><td>Vorname:</td><td>");sb.append(vorname);sb.append("</td></tr>");
            sb.append("<tr><td>Nachname:</td><td>");sb.append(nachname);sb.append("</td></tr>");
            sb.append("<tr><td>Geburtsdatum:</td><td>");sb.append(geburtsdatum);sb.append("</td></tr>");
            sb.append("<tr><td>Genesen von:</td><td>");sb.append("COVID-19");sb.append("</td></tr>");
            sb.append("<tr><td>Datum positiver Test:</td><td>");sb.append(InaMainPanel.formatDateGerman(datePosTest));sb.append("</td></tr>");
            sb.append("<tr><td>Gültig ab:</td><td>");sb.append(InaMainPanel.formatDateGerman(dateFrom));sb.append("</td></tr>");
            sb.append("<tr><td>Gültig bis:</td><td>");sb.append(InaMainPanel.formatDateGerman(dateUntil));sb.append("</td></tr>");
            sb.append("<tr><td>Betriebsstättennummer:</td><td>");sb.append(InaMainPanel.getBSNR());sb.append("</td></tr></table>");
            sb.append("<br />Wollen Sie mit diesen Daten ein Genesenenzertifikat beantragen?");

            answer = EvaJnaDialog.getInstance(evaClient).showDialog(Impfnachweis.mainFrame, null, "Impfnachweis",
                    "Anfrage eines Genesenenzertifikats", sb.toString(), "2", false, null);
        }

        // Only the answer "2" produces JSON. Any other dialog answer is returned unchanged, so
        // callers must tell a body apart from a bare answer code.
        if ("2".equals(answer)) {
            String stringDatePosTest = InaMainPanel.formatDateForRequest(datePosTest);
            String stringDateFrom  = InaMainPanel.formatDateForRequest(dateFrom);
            String stringDateUntil = InaMainPanel.formatDateForRequest(dateUntil);

            // Erstelle BODY für den Request
            StringBuilder sb = new StringBuilder("{ \"nam\": { \"fn\": \"");
            sb.append(escapeJson(nachname));
            sb.append("\", \"gn\": \"");
            sb.append(escapeJson(vorname));
            sb.append("\" }, \"dob\": \"");
            sb.append(InaMainPanel.formatDateForRequest(geburtsdatum));
            sb.append("\", \"r\": [{ \"id\": \"");
            sb.append(InaMainPanel.getBSNR());     // BSNR
            sb.append("\", \"tg\": \"840539006"); //SNOMED Code für COVID
            sb.append("\", \"fr\": \"");
            sb.append(stringDatePosTest);
            sb.append("\", \"df\": \"");
            sb.append(stringDateFrom);
            sb.append("\", \"du\": \"");
            sb.append(stringDateUntil);
            sb.append("\" }] }");

            return sb.toString();
        } else {
            // Überspringe den Request
            return answer;
        }
    }


    public long getPnr() {
        return pnr;
    }

    public int getIndex() {
        return index;
    }

    public Calendar getDatePosTest() {
        return datePosTest;
    }

    public Calendar getDateFrom() {
        return dateFrom;
    }

    public Calendar getDateUntil() {
        return dateUntil;
    }

    public String getNotizen() {
        return notizen;
    }

    public int getStatusZert() {
        return statusZert;
    }
    public Calendar getDatumZert() {
        return datumZert;
    }


    public void setPnr(long pnr) {
        this.pnr = pnr;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setDatePosTest(Calendar datePosTest) {
        this.datePosTest = datePosTest;
    }

    public void setDateFrom(Calendar dateFrom) {
        this.dateFrom = dateFrom;
    }

    public void setDateUntil(Calendar dateUntil) {
        this.dateUntil = dateUntil;
    }

    public void setNotizen(String notizen) {
        this.notizen = notizen;
    }

    public void setStatusZert(int statusEZ) {
        statusZert = statusEZ;
    }
    public void setDatumZert(Calendar date) {
        datumZert = date;
    }


    public String getZifferZert() {
        return zifferZert;
    }

    public void setZifferZert(String zifferZert) {
        this.zifferZert = zifferZert;
    }

    public String getSchein() {
        return schein;
    }

    /**
     * schein counts toward the completeness check for column 1 of getArrayForTableModel, together
     * with zifferZert and datumZert.
     */
    public void setSchein(String schein) {
        this.schein = schein;
    }

    public String getDiagnoseZert() {
        return diagnoseZert;
    }

    public void setDiagnoseZert(String diagnoseZert) {
        this.diagnoseZert = diagnoseZert;
    }

}
