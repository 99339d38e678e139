/*
 * A modal Swing dialog that reads and saves out-of-office notices for KIM accounts through an
 * administration module, using OkHttp for HTTP and Genson for JSON. showComponents1_5 queries the
 * current state with a GET through callOutOfOffice and builds the form from the Account. On save
 * it validates the input, sends a POST the same way, copies the returned validity times into the
 * Account, writes them through AccountOverviewDialog.insertOOO and reloads the account table.
 * callOutOfOffice runs amOutOfOffice1_5 in a SwingWorker behind a ProgressDialog. The static
 * amUpdateOOO is a separate path: it posts an OOORequest and maps result codes to error texts, and
 * both HTTP methods report I/O and JSON binding failures as codes in the returned response instead
 * of throwing.
 */
package de.dalredor.EVAClient.module.kim.admin;

import com.jidesoft.combobox.DateExComboBox;
import com.owlike.genson.Genson;
import com.owlike.genson.JsonBindingException;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.admin.am.OOORequest;
import de.dalredor.EVAClient.module.kim.admin.am.OOORequest1_5;
import de.dalredor.EVAClient.module.kim.admin.am.OOOResponse;
import de.dalredor.EVAClient.module.kim.admin.am.OOOResponse1_5;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Dieser Dialog in GUI erfasst die Abwesenheitsnotizen für KIM-Accounts.
 */
public class OOODialog extends JDialog {

  /**
   * Der Standard-Konstruktor erzeugt den Modaldialog.
   */
  public OOODialog() {
    // The owner is the main frame and the second argument makes the dialog modal, so the
    // setVisible(true) at the end of showComponents1_5 blocks the caller until dispose() runs.
    super(KIM.evaClient.getMainFrame(), true);
    // DISPOSE_ON_CLOSE lets the window close button end the modal block the same way the Escape
    // and Abbrechen actions do.
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    setTitle("Abwesenheitsnotiz");
  }

  /**
   * Mit dieser Methode wird eine neue Abwesenheitsnotiz am Administrationsmodul
   * eingetragen.
   *
   * @param oooRequest Das Request-Objekt für das Aktualisieren der
   * Abwesenheitsnotiz.
   * @return Der OOOResponse, mit Code und ggf. Fehlertext.
   */
  public static OOOResponse amUpdateOOO(OOORequest oooRequest) {
    // Builds a POST to the "updateooo" path under the admin module base URL and returns an
    // OOOResponse that carries either the server's code or a local code: 5 for no response, 3 for
    // no body, 4 when deserialization yields null and 2 for I/O or JSON binding exceptions.
    String serviceUrl = AccountOverviewDialog.getKimClientAdminmodulUrl();
    // This fresh object is what the catch block fills in when an exception occurs before the
    // deserialized response replaces it.
    OOOResponse oooResponse = new OOOResponse();
    final MediaType mediaTypeApplicationJson = MediaType.parse("application/json; charset=utf-8");
    HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl)
            .newBuilder()
            .addPathSegment("updateooo");
    // Starts as an empty string so the catch block can append it to the error text even if the
    // failure happened before the body was read.
    String responseString = "";
    Genson genson = new Genson();
    Request request = new Request.Builder()
            .url(httpUrlBuilder.build())
            .header("Content-Type", "application/json; charset=utf-8")
            .post(RequestBody.create(genson.serialize(oooRequest), mediaTypeApplicationJson))
            .build();
    // This call uses the partner HTTP client, whereas amOutOfOffice1_5 uses the dummy client.
    Call call = AccountOverviewDialog.getPartnerHttpClient().newCall(request);
    // try-with-resources closes the OkHttp response, and with it the body stream, on every return
    // path as well as on exceptions.
    try (Response response = call.execute()) {

      // Local code 5 marks a missing response so callers can tell it apart from the server's own
      // codes.
      if (response == null) {
        oooResponse.setCode(5);
        String message = "Fehler beim Eintragen der Abwesenheitsnotiz:"
                + " Es wurde keine Antwort vom Administrationsmodul erhalten.";
        oooResponse.setErrortext(message);
        KIM.logger.log(Level.SEVERE, message);
        return oooResponse;
      }
      ResponseBody responseBody = response.body();
      if (responseBody == null) {
        oooResponse.setCode(3);
        String message = "Fehler beim Eintragen des Abwesenheitsnotiz:"
                + " Die Antwort hat keinen ResponseBody.";
        oooResponse.setErrortext(message);
        KIM.logger.log(Level.SEVERE, message);
        return oooResponse;
      }
      // The body is read once into bytes, which serve both as the text for error messages and as
      // the deserializer's input.
      byte[] responseBytes = responseBody.byteString().toByteArray();
      responseString = new String(responseBytes);
      // If deserialization throws JsonBindingException, this assignment never happens, so the
      // catch below sets code 2 on the fresh object created at the top.
      oooResponse = genson.deserialize(responseBytes, OOOResponse.class);
      if (oooResponse == null) {
        oooResponse = new OOOResponse();
        oooResponse.setCode(4);
        String message = "<html>Fehler beim Eintragen der Abwesenheitsnotiz:"
                + " Die Antwort konnte nicht deserialisiert werden:<br>"
                + responseString + "</html>";
        oooResponse.setErrortext(message);
        KIM.logger.log(Level.SEVERE, message);
        return oooResponse;
      }

      // Fehlerbehandlung anhand des Codes in der Antwort:
      int code = oooResponse.getCode();
      // Only the error text is rewritten in the chain below; the server's code is kept, so callers
      // still test the numeric code.
      String errortext = oooResponse.getErrortext();
      // Code 0 falls through every branch and leaves the response unchanged, which marks success.
      // Any other code gets its error text prefixed and logged.
      if (code == 1) {
        String message = "Fehler beim Eintragen der Abwesenheitsnotiz:"
                + " Code 1 (interner Fehler im CM): " + errortext;
        oooResponse.setErrortext(message);
        KIM.logger.log(Level.SEVERE, message);
      } else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
        String message = "Fehler beim Eintragen der Abwesenheitsnotiz:"
                + " Code 400 (Gültigkeitsdatum liegt in der Vergangenheit): " + errortext;
        oooResponse.setErrortext(message);
        KIM.logger.log(Level.SEVERE, message);
      } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
        String message = "Fehler beim Eintragen der Abwesenheitsnotiz:"
                + " Code 401 (Benutzer ist nicht authorisiert): " + errortext;
        oooResponse.setErrortext(message);
        KIM.logger.log(Level.SEVERE, message);
      } else if (code == 900) {
        // For codes 900 to 913, an empty or missing server text is replaced by a fixed
        // explanation. Example: code 901 with an empty errortext becomes "…: Code 901: Der
        // Zeitstempel im Authentisierungstoken ist zu alt."
        if (errortext == null || errortext.isEmpty()) {
          errortext = "Die Signatur des Authentisierungstokens ist nicht korrekt.";
        }
        String message = "Fehler beim Eintragen der Abwesenheitsnotiz: " + "Code " + code + ": " + errortext;
        oooResponse.setErrortext(message);
        KIM.logger.log(Level.SEVERE, message);
      } else if (code == 901) {
        if (errortext == null || errortext.isEmpty()) {
          errortext = "Der Zeitstempel im Authentisierungstoken ist zu alt.";
        }
        String message = "Fehler beim Eintragen der Abwesenheitsnotiz: " + "Code " + code + ": " + errortext;
        oooResponse.setErrortext(message);
        KIM.logger.log(Level.SEVERE, message);
      } else if (code == 902) {
        if (errortext == null || errortext.isEmpty()) {
          errortext = "Der Nonce im Authentisierungstoken wurde bereits benutzt.";
        }
        String message = "Fehler beim Eintragen der Abwesenheitsnotiz: " + "Code " + code + ": " + errortext;
        oooResponse.setErrortext(message);
        KIM.logger.log(Level.SEVERE, message);
      } else if (code == 903) {
        if (errortext == null || errortext.isEmpty()) {
          errortext = "Das Passwort passt nicht zum Benutzer.";
        }
        String message = "Fehler beim Eintragen der Abwesenheitsnotiz: " + "Code " + code + ": " + errortext;
        oooResponse.setErrortext(message);
        KIM.logger.log(Level.SEVERE, message);
      } else if (code == 904) {
        if (errortext == null || errortext.isEmpty()) {
          errortext = "Telematik-ID im Authentisierungstoken weicht von der Telematik-ID des Benutzers ab.";
        }
        String message = "Fehler beim Eintragen der Abwesenheitsnotiz: " + "Code " + code + ": " + errortext;
        oooResponse.setErrortext(message);
        KIM.logger.log(Level.SEVERE, message);
      } else if (code == 905) {
        if (errortext == null || errortext.isEmpty()) {
          errortext = "Der Aufruf erfolgte ohne gültige TLS-Client-Authentisierung.";
        }
        String message = "Fehler beim Eintragen der Abwesenheitsnotiz: " + "Code " + code + ": " + errortext;
        oooResponse.setErrortext(message);
        KIM.logger.log(Level.SEVERE, message);
      } else if (code == 913) {
        if (errortext == null || errortext.isEmpty()) {
          errortext = "Gültigkeitsdatum liegt in der Vergangenheit.";
        }
        String message = "Fehler beim Eintragen der Abwesenheitsnotiz: " + "Code " + code + ": " + errortext;
        oooResponse.setErrortext(message);
        KIM.logger.log(Level.SEVERE, message);
      } else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
        String message = "Fehler beim Eintragen der Abwesenheitsnotiz:"
                + " Code 500 (interner Fehler im AM (z.B. keine Verbindung zur DB)): " + errortext;
        oooResponse.setErrortext(message);
        KIM.logger.log(Level.SEVERE, message);
      } else if (code != 0) {
        String message = "Fehler beim Eintragen der Abwesenheitsnotiz:"
                + " Code: " + code + ": " + errortext;
        oooResponse.setErrortext(message);
        KIM.logger.log(Level.SEVERE, message);
      }

    } catch (IOException | JsonBindingException ex) {
      oooResponse.setCode(2);
      String message = "<html>Fehler beim Eintragen der Abwesenheitsnotiz: "
              + ex + "<br>" + responseString + "</html>";
      oooResponse.setErrortext(message);
      KIM.logger.log(Level.SEVERE, message, ex);
    }
    return oooResponse;
  }

  /**
   * Mit dieser Methode wird die Oberfläche für das Lesen und Schreiben der
   * Abwesenheitsnotiz nach KIM1.5 erstellt.
   *
   * @param account Das Konto, zu dem die Abwesenheitsnotiz gelesen werden soll.
   * @param password Das Passwort für den KIM-Nutzer, mit dem die
   * Abwesenheitsnotiz abgefragt wird.
   */
  public void showComponents1_5(Account account, String password) {
    // Without an account, the method returns before any request is sent or any dialog is shown.
    if (account == null) {
      // Ohne Konto gibt es nichts anzuzeigen.
      return;
    }
    // This GET request carries the stored account identifiers and the password passed in. The
    // connector id is always "1".
    OOORequest1_5 request = new OOORequest1_5();
    request.setKonnektorId("1");
    request.setCardHandle(account.getCardHandle());
    request.setClientSystemId(account.getClientSystemId());
    request.setMandantId(account.getMandantId());
    request.setUserId(account.getUserId());
    request.setWorkplaceId(account.getWorkplaceId());
    request.setUsername(account.getUsername());
    request.setPassword(password);
    // Blocks while the progress dialog runs the query. callOutOfOffice's done() has already shown
    // any error for this GET.
    OOOResponse1_5 oooResponse = callOutOfOffice(request, "GET");
    // Later code calls methods on the response, so null is replaced by an empty object.
    if (oooResponse == null) {
      oooResponse = new OOOResponse1_5(); // Das Objekt darf niemals null sein.
    }
    // All pixel sizes scale with the client's font factor. Example: with a factor of 1.5 the
    // inputs become 375 × 45 and the border becomes 7 px.
    float skalierung = KIM.evaClient.getFontSizeFactor();
    // Alle Komponenten bekommen die gleiche, skalierte Standard-Dimension
    // (Breite x Höhe).
    Dimension inputDimension = new Dimension((int) (250 * skalierung), (int) (30 * skalierung));

    JLabel lblUsername = new JLabel("KIM-Mailadresse:");
    lblUsername.setPreferredSize(inputDimension);
    String savedUsername = account.getUsername();
    JTextField txfUsername;
    // A null or empty stored username leaves the field blank instead of showing "null".
    if (savedUsername != null && !savedUsername.isEmpty()) {
      txfUsername = new JTextField(savedUsername);
    } else {
      txfUsername = new JTextField();
    }
    txfUsername.setPreferredSize(inputDimension);
    // Der Username darf nicht geändert werden:
    txfUsername.setEnabled(false);

    // Eine Abwesenheitsnotiz hat: aktiv ja/nein, von, bis und Text
    JCheckBox chbActive = new JCheckBox("Abwesenheitsnotiz aktiv");
    // Das aktiv-Flag kommt aus dem Konto:
    chbActive.setSelected(account.isActive());
    txfUsername.setPreferredSize(inputDimension);

    JLabel lblMessage = new JLabel("Text der Abwesenheitsnotiz:");

    // The area is 4 rows by 30 columns and wraps at word boundaries. Like the two date fields, it
    // can only be edited while the checkbox is ticked.
    JTextArea txaMessage = new JTextArea(account.getMessage(), 4, 30);
    txaMessage.setLineWrap(true);
    txaMessage.setWrapStyleWord(true);
    txaMessage.setEnabled(chbActive.isSelected());
    JScrollPane scrMessage = new JScrollPane(txaMessage);

    JLabel lblValidFrom = new JLabel("gültig ab:");
    DateExComboBox cmbValidFrom = new DateExComboBox();
    cmbValidFrom.setPreferredSize(inputDimension);
    Calendar calValidFrom = account.getValidFrom();
    // A missing stored start date defaults to the current date and time, so the combo box always
    // shows a value.
    if (calValidFrom == null) {
      calValidFrom = new GregorianCalendar();
    }
    cmbValidFrom.setTimeDisplayed(true);
    cmbValidFrom.setCalendar(calValidFrom);
    cmbValidFrom.setEnabled(chbActive.isSelected());

    JLabel lblValidTo = new JLabel("gültig bis:");
    DateExComboBox cmbValidTo = new DateExComboBox();
    cmbValidTo.setPreferredSize(inputDimension);
    Calendar calValidTo = account.getValidTo();
    // A missing stored end date also defaults to now.
    if (calValidTo == null) {
      calValidTo = new GregorianCalendar();
    }
    cmbValidTo.setTimeDisplayed(true);
    cmbValidTo.setCalendar(calValidTo);
    cmbValidTo.setEnabled(chbActive.isSelected());
    // Der Listener soll die drei Felder messsage, calFrom und calTo
    // wahlweise hell oder ausgegraut darstellen:
    chbActive.addItemListener(e -> {
      txaMessage.setEnabled(chbActive.isSelected());
      cmbValidFrom.setEnabled(chbActive.isSelected());
      cmbValidTo.setEnabled(chbActive.isSelected());
    });

    JLabel lblPassword = new JLabel("KIM-Benutzerpasswort:");
    // This field always opens empty; the password given to this method is used only for the
    // initial GET, and saving requires typing it again.
    JPasswordField pwfPassword = new JPasswordField();
    pwfPassword.setPreferredSize(inputDimension);

    // Auf Escape soll das Fenster geschlossen werden:
    JRootPane root = getRootPane();
    // WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever component has focus.
    root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE"
    );
    root.getActionMap().put("ESCAPE", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });

    /**
     * Anordnung der Komponenten im FormPanel durch einen GridBagLayout.
     */
    JPanel formPanel = new JPanel();
    // A single GridBagConstraints object is reused for every component. GridBagLayout stores a
    // copy for each one, so later changes to constr do not affect components already added.
    GridBagLayout gridBag = new GridBagLayout();
    formPanel.setLayout(gridBag);
    int borderwidth = (int) (5 * skalierung);
    EmptyBorder eb = new EmptyBorder(borderwidth, borderwidth, borderwidth, borderwidth);
    formPanel.setBorder(eb);
    int inset = (int) (2 * skalierung);
    GridBagConstraints constr = new GridBagConstraints();
    constr.insets = new Insets(inset, inset, inset, inset);
    constr.weightx = 1.0;
    constr.fill = GridBagConstraints.BOTH;
    // Each label is placed at gridy = row and its field at gridy = row++, so a pair shares a row
    // before the counter advances. Resulting rows: username 0, checkbox 1 (column 1 only), from 2,
    // to 3, message 4, password 5.
    int row = 0;
    // Login-Informationen
    constr.gridx = 0;
    constr.gridy = row;
    gridBag.setConstraints(lblUsername, constr);
    formPanel.add(lblUsername, constr);
    constr.gridx = 1;
    constr.gridy = row++;
    gridBag.setConstraints(txfUsername, constr);
    formPanel.add(txfUsername, constr);
    // Active-Flag
    constr.gridx = 1;
    constr.gridy = row++;
    gridBag.setConstraints(chbActive, constr);
    formPanel.add(chbActive, constr);
    // Valid from
    constr.gridx = 0;
    constr.gridy = row;
    gridBag.setConstraints(lblValidFrom, constr);
    formPanel.add(lblValidFrom, constr);
    constr.gridx = 1;
    constr.gridy = row++;
    gridBag.setConstraints(cmbValidFrom, constr);
    formPanel.add(cmbValidFrom, constr);
    // Valid to
    constr.gridx = 0;
    constr.gridy = row;
    gridBag.setConstraints(lblValidTo, constr);
    formPanel.add(lblValidTo, constr);
    constr.gridx = 1;
    constr.gridy = row++;
    gridBag.setConstraints(cmbValidTo, constr);
    formPanel.add(cmbValidTo, constr);
    // Message
    constr.gridx = 0;
    constr.gridy = row;
    gridBag.setConstraints(lblMessage, constr);
    formPanel.add(lblMessage, constr);
    constr.gridx = 1;
    constr.gridy = row++;
    // The message pane spans two columns. gridwidth is set back to 1 for the password row;
    // otherwise that row would inherit the span.
    constr.gridwidth = 2;
    gridBag.setConstraints(scrMessage, constr);
    formPanel.add(scrMessage, constr);
    // Password
    constr.gridx = 0;
    constr.gridy = row;
    constr.gridwidth = 1;
    gridBag.setConstraints(lblPassword, constr);
    formPanel.add(lblPassword, constr);
    constr.gridx = 1;
    constr.gridy = row++;
    gridBag.setConstraints(pwfPassword, constr);
    formPanel.add(pwfPassword, constr);

    /**
     * Anordnung der Komponenten im Button-Panel -- hier gibt es noch keinen
     * speziellen Layout.
     */
    JButton btnSpeichern = new JButton("Speichern",
            Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
    JButton btnAbb = new JButton("Abbrechen",
            Icons.getSmallImageIcon("actions", "dialog-cancel"));
    JPanel buttonPanel = new JPanel();
    buttonPanel.add(btnSpeichern);
    buttonPanel.add(btnAbb);

    /**
     * Action Listener
     */
    btnAbb.addActionListener(e -> {
      dispose();
    });
    // Es soll für den Abbrechen-Button auch bei Enter der Abbrechen-Button aufgerufen werden:
    btnAbb.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    btnAbb.getActionMap().put("ENTER", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    // Aktion für den Speichern-Button:
    btnSpeichern.addActionListener(e -> {
      // Gespeichert werden kann nur, wenn ein Passwort da ist:
      char[] typedPassword = pwfPassword.getPassword();
      // An empty password field stops the save with a notice and sends no request.
      if (typedPassword.length == 0) {
        EvaOkDialog.getInstance(KIM.evaClient).showDialog(
                null, null, 2, "KIM", "Abwesenheitsnotiz",
                "Bitte geben Sie das Passwort für das KIM-Benutzerkonto ein."
        );
        return;
      }
      // Inaktiv reicht zum Speichern zunächst ohne Eingabe von
      // Nachricht, bis und von, sonst müssen diese Felder erfasst und überprüft werden:
      boolean active = chbActive.isSelected();
      // Einen neuen Request anlegen:
      OOORequest1_5 setRequest = new OOORequest1_5();
      setRequest.setKonnektorId("1");
      setRequest.setCardHandle(account.getCardHandle());
      setRequest.setClientSystemId(account.getClientSystemId());
      setRequest.setMandantId(account.getMandantId());
      setRequest.setUserId(account.getUserId());
      setRequest.setWorkplaceId(account.getWorkplaceId());
      setRequest.setUsername(account.getUsername());
      setRequest.setPassword(new String(typedPassword));
      // Falls ein Passwort da ist, und noch dazu die Abwesenheitsnotiz aktiv ist, sind auch Text und Zeitraum notwendig:
      // Message, valid from und valid to sollen also immer gleichzeitig leer oder nicht leer sein.
      setRequest.setActive(active);
      Calendar calNewValidFrom = null;
      Calendar calNewValidTo = null;
      String message;
      // Only an active notice needs both dates and the end-date checks. The message text is
      // trimmed but may be empty.
      if (active) {
        calNewValidFrom = cmbValidFrom.getCalendar();
        calNewValidTo = cmbValidTo.getCalendar();
        Calendar calNow = new GregorianCalendar(); // Heute
        if (calNewValidFrom == null) {
          EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                  "Abwesenheitsnotiz", "Bitte geben Sie ein Beginndatum ein."
          );
          return;
        }
        if (calNewValidTo == null) {
          EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                  "Abwesenheitsnotiz", "Bitte geben Sie ein Enddatum ein."
          );
          return;
        }
        // The end is compared with the current instant, including the time, so an end later today
        // passes this check.
        if (calNewValidTo.compareTo(calNow) < 0) {
          EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                  "Abwesenheitsnotiz", "Das Enddatum der Abwesenheitsnotiz darf nicht heute oder in der Vergangenheit liegen."
          );
          return;
        }
        // Only an end strictly before the start is rejected; equal start and end pass.
        if (calNewValidTo.compareTo(calNewValidFrom) < 0) {
          EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                  "Abwesenheitsnotiz", "Das Enddatum der Abwesenheitsnotiz darf nicht vor dem Beginndatum liegen."
          );
          return;
        }
        long validFromMillis = calNewValidFrom.getTimeInMillis();
        long validToMillis = calNewValidTo.getTimeInMillis();
        message = txaMessage.getText().trim();
        setRequest.setMessage(message);
        setRequest.setValidFrom(validFromMillis);
        setRequest.setValidTo(validToMillis);
      } else {
        // With the notice inactive, both date locals stay null. The field updates below then rely
        // on the response or record an empty date.
        message = "";
        setRequest.setMessage("");
        // Bei Inaktivität der Abwesenheitsnotiz wird ein Zeitraum 0 bis 0 gesetzt,
        // damit ist sichergestellt, dass dieser Zeitraum abgelaufen und nicht mehr aktiv ist.
        setRequest.setValidFrom(0L);
        setRequest.setValidTo(0L);
      }
      // Der Request an das Administrationsmodul:
      OOOResponse1_5 response = callOutOfOffice(setRequest, "POST");
      if (response == null) {
        String errorMessage = "Das Setzen der Abwesenheitsnotiz war nicht erfolgreich.";
        KIM.logger.log(Level.SEVERE, errorMessage);
        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                "Abwesenheitsnotiz", errorMessage);
        return;
      }
      int code = response.getCode();
      // Codes 0, 200 and 204 count as success, matching the check in callOutOfOffice.
      if (code != 0 && code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NO_CONTENT) {
        String errorMessage = "Fehler beim Setzen der Abwesenheitsnotiz: " + response.getErrortext();
        KIM.logger.log(Level.SEVERE, errorMessage);
        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                "Abwesenheitsnotiz", errorMessage);
        return;
      }

      // Übernahme Valid from und valid to von der Angabe in der Response:

      // Wichtig sind hier: activ, valid from und valid to, und dabei auch deren Angaben in Millis-Seconds einerseits,
      // als auch humanreadable in text
      // Wenn active == true ist, dann müssen also activ und die Werte von von und bis ausgelesen werden.
      // Die Werte beziehen sich auf ein Object calFrom und calTo.

      // Das "active" ist gesetzt, und bei active true sind die Strings von von und bis ebenfalls gesetzt.
      // Daraus muss dann das Objekt calFrom und calTo gesetzt werden.
      Instant instValidFrom = response.getValidFromAsLocalDate();
      // The date parts stay 0 unless a date was found. The summary below tests for 0 to decide
      // whether to show the start and end.
      int yearFrom = 0;
      int yearTo = 0;
      int monthFrom = 0;
      int monthTo = 0;
      int dayFrom = 0;
      int dayTo = 0;
      int hourFrom = 0;
      int hourTo = 0;
      int minuteFrom = 0;
      int minuteTo = 0;
      int secondFrom = 0;
      int secondTo = 0;
      String strValidFrom = null;
      if (instValidFrom == null) {
        // Nur für den Fall, dass die Response keinen Wert liefert,
        // wird der im Dialog eingegebene Wert übernommen.
        account.setValidFrom(calNewValidFrom);
        if (calNewValidFrom != null) {
          yearFrom = calNewValidFrom.get(Calendar.YEAR);
          // Calendar.MONTH counts from 0, so 1 is added. Example: MONTH 5 (June) gives monthFrom 6
          // and the text "…-06-…".
          monthFrom = 1 + calNewValidFrom.get(Calendar.MONTH);
          dayFrom = calNewValidFrom.get(Calendar.DAY_OF_MONTH);
          hourFrom = calNewValidFrom.get(Calendar.HOUR_OF_DAY);
          minuteFrom = calNewValidFrom.get(Calendar.MINUTE);
          secondFrom = calNewValidFrom.get(Calendar.SECOND);
          strValidFrom = String.format("%4d-%02d-%02dT%02d:%02d:%02d",
                  yearFrom, monthFrom, dayFrom, hourFrom, minuteFrom, secondFrom);
        } else {
          strValidFrom = "";
        }
      } else {
        // The instant is converted in the JVM's default zone, so the stored string and the
        // Calendar show local wall-clock time.
        ZonedDateTime zdtValidFrom = instValidFrom.atZone(ZoneId.systemDefault());
        yearFrom = zdtValidFrom.getYear();
        monthFrom = zdtValidFrom.getMonthValue(); // 1 - 12, kein Verschieben von -1 notwendig.
        dayFrom = zdtValidFrom.getDayOfMonth();
        hourFrom = zdtValidFrom.getHour();
        minuteFrom = zdtValidFrom.getMinute();
        secondFrom = zdtValidFrom.getSecond();
        // Daten für die Datenbank (ISO-Format, z.B. 2017-06-29T18:36:57):
        strValidFrom = String.format("%4d-%02d-%02dT%02d:%02d:%02d",
                yearFrom, monthFrom, dayFrom, hourFrom, minuteFrom, secondFrom);
        // Übernahme in den mitgegebenen Account für die Anzeige:
        account.setValidFrom(new GregorianCalendar(yearFrom, monthFrom - 1, dayFrom, hourFrom, minuteFrom, secondFrom));
      }
      // The end time is resolved the same way as the start: the response value first, otherwise
      // the entered Calendar or an empty string.
      Instant instValidTo = response.getValidToAsLocalDate();
      String strValidTo = null;
      if (instValidTo == null) {
        // Nur für den Fall, dass die Response keinen Wert liefert,
        // wird der im Dialog eingegebene Wert übernommen.
        account.setValidTo(calNewValidTo);
        if (calNewValidTo != null) {
          yearTo = calNewValidTo.get(Calendar.YEAR);
          monthTo = 1 + calNewValidTo.get(Calendar.MONTH);
          dayTo = calNewValidTo.get(Calendar.DAY_OF_MONTH);
          hourTo = calNewValidTo.get(Calendar.HOUR_OF_DAY);
          minuteTo = calNewValidTo.get(Calendar.MINUTE);
          secondTo = calNewValidTo.get(Calendar.SECOND);
          strValidTo = String.format("%4d-%02d-%02dT%02d:%02d:%02d",
                  yearTo, monthTo, dayTo, hourTo, minuteTo, secondTo);
        } else {
          strValidTo = "";
        }
      } else {
        ZonedDateTime zdtValidTo = instValidTo.atZone(ZoneId.systemDefault());
        yearTo = zdtValidTo.getYear();
        monthTo = zdtValidTo.getMonthValue(); // 1 - 12, kein Verschieben von -1 notwendig.
        dayTo = zdtValidTo.getDayOfMonth();
        hourTo = zdtValidTo.getHour();
        minuteTo = zdtValidTo.getMinute();
        secondTo = zdtValidTo.getSecond();
        // Daten für die Datenbank (ISO-Format, z.B. 2017-06-29T18:36:57):
        strValidTo = String.format("%4d-%02d-%02dT%02d:%02d:%02d",
                yearTo, monthTo, dayTo, hourTo, minuteTo, secondTo);
        // Übernahme in den mitgegebenen Account für die Anzeige:
        account.setValidTo(new GregorianCalendar(yearTo, monthTo - 1, dayTo, hourTo, minuteTo, secondTo));
      }

      // Übernahme Active und message:
      account.setActive(active);
      account.setMessage(message);

      // Eine Meldung an den Benutzer wie gesetzt:
      StringBuilder sbDialog = new StringBuilder("Abwesenheitsnotiz ist ");
      if (active) {
        sbDialog.append("aktiv");
        // The range is appended only when date parts were filled in. Example: 29.06.2024 09:00:00
        // appears as " vom 29.06.2024 09:00:00".
        if (dayFrom > 0 && monthFrom > 0 && yearFrom > 0) {
          sbDialog.append(String.format(" vom %02d.%02d.%4d %02d:%02d:%02d",
                  dayFrom, monthFrom, yearFrom, hourFrom, minuteFrom, secondFrom));
        }
        if (dayTo > 0 && monthTo > 0 && yearTo > 0) {
          sbDialog.append(String.format(" bis zum %02d.%02d.%4d %02d:%02d:%02d",
                  dayTo, monthTo, yearTo, hourTo, minuteTo, secondTo));
        }
        // The message is appended after an HTML line break, because the whole text is wrapped in
        // <html> for the dialog.
        if (message != null && message.length() > 0) {
          sbDialog.append("<br>");
          sbDialog.append(message);
        }
      } else {
        sbDialog.append("inaktiv.");
      }

      // This confirmation appears before the local database write, so a failed insert produces a
      // second dialog after it.
      EvaOkDialog.getInstance(KIM.evaClient).showDialog(
              null, null, 0, "KIM", "Abwesenheitsnotiz",
              "<html>" + sbDialog.toString() + "</html>"
      );

      // Writes the notice to the local store by the account's index. The end string comes before
      // the start string in the argument list.
      String returnValue = AccountOverviewDialog.insertOOO(account.getIndex(),
              active, strValidTo, strValidFrom, message);
      if (returnValue == null || returnValue.isEmpty()) {
        String errorMessage = "Beim Eintragen der Abwesenheitsnotiz in die Datenbank ist ein unerwarteter Fehler aufgetreten.";
        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                "Abwesenheitsnotiz", errorMessage);
        return;
      }

      // Error results are marked with an "ERROR&&" prefix; the text after it is shown. Example:
      // "ERROR&&Timeout" shows "Timeout".
      if (returnValue.startsWith("ERROR&&")) {
        String errorMessage = returnValue.split("ERROR&&")[1];
        KIM.logger.log(Level.SEVERE, errorMessage);
        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
                "Abwesenheitsnotiz", errorMessage);
        return;
      }
      // Die Liste muss neu gelesen werden, damit die Anzeige stimmt.
      AccountOverviewDialog.readAccountInformation();
      AccountOverviewDialog.setTableModelAccounts(AccountOverviewDialog.createAccountTableModel());
      AccountOverviewDialog.getTableAccounts().setModel(AccountOverviewDialog.getTableModelAccounts());

      // Closing the dialog releases the modal block in showComponents1_5.
      dispose();

    });
    // Es soll für den Speichern-Button auch bei Enter der Speichern-Button aufgerufen werden:
    btnSpeichern.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    btnSpeichern.getActionMap().put("ENTER", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Index 0 is the save lambda registered above, since it is the only action listener this
        // code adds to the button.
        btnSpeichern.getActionListeners()[0].actionPerformed(e);
      }
    });
    // Es soll für das Passwortfeld auch bei Enter der Speichern-Button aufgerufen werden:
    pwfPassword.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    // Entries in the field's own input map take precedence over the text field's default Enter
    // action, so Enter in the password field starts the save instead.
    pwfPassword.getActionMap().put("ENTER", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        btnSpeichern.getActionListeners()[0].actionPerformed(e);
      }
    });

    // Die Komponenten werden nun angeordnet:
    setLayout(new BorderLayout());
    add(formPanel, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);

    // Das Fenster wird auf die Größe der Komponenten gepackt:
    pack();
    // Über dem MainFrame mittig zentrieren:
    setLocationRelativeTo(KIM.evaClient.getMainFrame());
    // Anzeigen des Dialogs:
    setVisible(true);
  }

  /**
   * Mit der oberen Methode wird die Oberfläche erstellt. callOutOfOffice wird
   * von dort zum Abfragen und beim Speichern aufgerufen und ruft
   * amOutOfOffice1_5 auf. Während der Anfrage wird dem Benutzer ein
   * Fortschrittsdialog gezeigt.
   *
   * @param oooRequest Der Request mit dem Befehl "aktive Abwesenheitsnotiz mit
   * Zeitraum und Nachricht" oder "inaktive Abwesenheitsnotiz".
   * @param method Wenn GET übergeben wird, wird lediglich der aktuelle Status
   * der Abwesenheitsnotiz abgefragt, bei POST wird der Status ggf. geändert.
   * @return Der OOOResponse als Objekt.
   */
  public OOOResponse1_5 callOutOfOffice(final OOORequest1_5 oooRequest, final String method) {
    // Der Job für den ProgressDialog:
    SwingWorker swingWorker = new SwingWorker<OOOResponse1_5, Void>() {
      @Override
      protected OOOResponse1_5 doInBackground() throws Exception {
        return amOutOfOffice1_5(oooRequest, method);
      }

      @Override
      protected void done() {
        // The two RESULT events both reach the worker's property listeners: PropertyChangeSupport
        // suppresses only equal non-null values, so the first event fires with both values null
        // and the second carries the response.
        try {
          firePropertyChange("RESULT", null, null);
          // get() does not block here, because done() runs only after the background work has
          // finished.
          OOOResponse1_5 oooResponse = get();
          firePropertyChange("RESULT", null, oooResponse);
          // Behandlung der Antwort:
          if (oooResponse == null) {
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(
                    null, null, 2,
                    "KIM", "Abwesenheitsnotiz",
                    "GET".equals(method)
                    ? "Die Abwesenheitsnotiz konnte nicht abgefragt werden" : "Die Abwesenheitsnotiz konnte nicht eingetragen werden."
            );
          } else {
            int code = oooResponse.getCode();
            // Any code other than 0, 200 or 204 shows the error text prepared by amOutOfOffice1_5.
            if (code != 0 && code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NO_CONTENT) {
              EvaOkDialog.getInstance(KIM.evaClient).showDialog(
                      null, null, 2,
                      "KIM", "Abwesenheitsnotiz",
                      oooResponse.getErrortext()
              );
            } else {
              // A success message appears only for a POST answered with 204. A GET, or a POST
              // answered with 200 or 0, shows nothing.
              if (!"GET".equals(method) && code == HttpURLConnection.HTTP_NO_CONTENT) {
                // POST zum Setzen der Abwesenheitsnotiz war erfolgreich.
                String message = "Die Abwesenheitsnotiz wurde erfolgreich geändert";
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(
                        null, null, 0,
                        "KIM", "Abwesenheitsnotiz",
                        message
                );
              }
            }
          }
        } catch (InterruptedException | ExecutionException ex) {
          StringBuilder sbMessage = new StringBuilder();
          if ("GET".equals(method)) {
            sbMessage.append("Fehler beim Abfragen der Abwesenheitseinstellungen: ");
          } else {
            sbMessage.append("Fehler beim Setzen der Abwesenheitseinstellungen: ");
          }
          sbMessage.append(ex.getMessage());
          EvaOkDialog.getInstance(KIM.evaClient).showDialog(
                  null, null, 2,
                  "KIM", "Abwesenheitsnotiz",
                  sbMessage.toString()
          );
          // Logs the exception message as the log text, with the built message passed as the
          // record parameter.
          KIM.logger.log(Level.SEVERE, ex.getMessage(), sbMessage.toString());
        }
      }
    };
    // Der ProgressDialog:
    ProgressDialog progressDialog = new ProgressDialog(
            KIM.evaClient,
            swingWorker,
            KIM.evaClient.getMainFrame(),
            null, false, null, true,
            "KIM", "Abwesenheitsnotizen",
            "GET".equals(method)
            ? "Abwesenheisnotizen werden abgefragt..." : "Abwesenheitsnotizen werden gesetzt..."
    );
    // Whatever showDialog returns becomes this method's result after the cast.
    Object responseObject = progressDialog.showDialog();
    return (OOOResponse1_5) responseObject;
  }

  /**
   * Mit dieser Methode wird eine Abwesenheitsnotiz am Administrationsmodul
   * gesetzt oder inaktiviert. Es kann auch abgefragt werden, ob die
   * Abwesenheitsnotiz gesetzt ist, und Infos dazu.
   *
   * @param oooRequest Das Request-Objekt für das Aktualisieren der
   * Abwesenheitsnotiz.
   * @param method GET, wenn es nur der Status der Abwesenheitsnotiz abgefragt
   * werden soll (keine Änderungen), sonst POST für neu setzen.
   * @return Der OOOResponse, mit Code und ggf. Fehlertext.
   */
  public static OOOResponse1_5 amOutOfOffice1_5(
          OOORequest1_5 oooRequest, final String method
  ) {
    // GET and POST both go to the "updateooo" path. Only the POST carries the serialized request
    // as its body, so a GET sends no account data.
    String serviceUrl = AccountOverviewDialog.getKimClientAdminmodulUrl();
    OOOResponse1_5 oooResponse = new OOOResponse1_5();
    final MediaType mediaTypeApplicationJson = MediaType.parse("application/json; charset=utf-8");
    HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl)
            .newBuilder()
            .addPathSegment("updateooo");
    String responseString = "";
    Genson genson = new Genson();
    String errorDescription;
    Request request;
    if ("GET".equals(method)) {
      errorDescription = "Fehler beim Abfragen der Abwesenheitsnotiz";
      request = new Request.Builder()
              .url(httpUrlBuilder.build())
              .header("Content-Type", "application/json; charset=utf-8")
              .build();
    } else {
      errorDescription = "Fehler beim Eintragen der Abwesenheitsnotiz";
      request = new Request.Builder()
              .url(httpUrlBuilder.build())
              .header("Content-Type", "application/json; charset=utf-8")
              .post(RequestBody.create(genson.serialize(oooRequest), mediaTypeApplicationJson))
              .build();
    }
    // This method uses the dummy HTTP client, unlike amUpdateOOO, which uses the partner client.
    Call call = AccountOverviewDialog.getDummyHttpClient().newCall(request);
    try (Response response = call.execute()) {

      if (response == null) {
        oooResponse.setCode(5);
        String message = errorDescription + ":"
                + " Es wurde keine Antwort vom Administrationsmodul erhalten.";
        oooResponse.setErrortext(message);
        KIM.logger.log(Level.SEVERE, message);
        return oooResponse;
      }
      // The HTTP status is captured first and becomes the result code for the no-body, empty-body,
      // null-result and JSON-binding cases. Only a successfully deserialized response replaces it
      // with its own code.
      int code = response.code();
      KIM.logger.log(Level.FINE, "Anfrage " + method + " updateooo liefert Code " + code);
      ResponseBody responseBody = response.body();
      if (responseBody == null) {
        // With no body, the HTTP status is kept as the code. A 200 is therefore treated as success
        // by callers even though an error text is set.
        oooResponse.setCode(code);
        String message = errorDescription + ":"
                + " Die Antwort hat keinen ResponseBody.";
        oooResponse.setErrortext(message);
        KIM.logger.log(Level.SEVERE, message);
        return oooResponse;
      }
      byte[] responseBytes = responseBody.byteString().toByteArray();
      // new String(bytes) decodes with the platform default charset.
      responseString = new String(responseBytes);
      KIM.logger.log(Level.FINE, "Anfrage " + method + " updateooo liefert Antwort: " + responseString);
      // Eine leere Antwort bedeutet bei Code 200, dass keine Abwesenheitsnotiz
      // gesetzt ist; bei anderen Codes ist sie ein Fehler.
      if (responseString == null || responseString.isEmpty()) {
        oooResponse = new OOOResponse1_5();
        oooResponse.setCode(code);
        // Die Werte für Aktiv, valid from und valid to auf den Anfangszustand setzen:
        if (code == HttpURLConnection.HTTP_OK) {
          oooResponse.setActive(false); // keine Angaben zur Abwesenheitsnotiz.
          oooResponse.setValidFrom(0L);
          oooResponse.setValidTo(0L);
          oooResponse.setMessage("");
        } else {
          String message = errorDescription + ":"
                  + " Die Antwort ist null oder leer";
          oooResponse.setErrortext(message);
          KIM.logger.log(Level.SEVERE, message);
        }
        return oooResponse;
      }
      try {
        // A JSON binding failure is caught by the inner catch and keeps the HTTP status as the
        // code. I/O failures reach the outer catch and get code 2.
        oooResponse = genson.deserialize(responseBytes, OOOResponse1_5.class);
        if (oooResponse == null) {
          oooResponse = new OOOResponse1_5();
          oooResponse.setCode(code);
          String message = "<html>" + errorDescription + ":"
                  + " Die Antwort konnte nicht deserialisiert werden:<br>"
                  + responseString + "</html>";
          oooResponse.setErrortext(message);
          KIM.logger.log(Level.SEVERE, message);
        } else {
          // Fehlerbehandlung anhand des Codes in der Antwort:
          code = oooResponse.getCode();
          String responseErrorText = oooResponse.getErrortext();
          if (code == 1) {
            String message = errorDescription + ":"
                    + " Code 1 (interner Fehler im Clientmodul): " + responseErrorText;
            oooResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message);

          } else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
            String message = errorDescription + ":"
                    + " Code 400 (Fehler in den Eingangsdaten): " + responseErrorText;
            oooResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message);

          } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            String message = errorDescription + ":"
                    + " Code 401 (Benutzer ist nicht authorisiert): " + responseErrorText;
            oooResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message);

          } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
            String message = errorDescription + ":"
                    + " Code 404 (E-Mail-Adresse oder Endpunkt nicht gefunden): " + responseErrorText;
            oooResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message);

          } else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            String message = errorDescription + ":"
                    + " Code 500 (Internal Server Error): " + responseErrorText;
            oooResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message);

          } else if (code == 502) {
            String message = errorDescription + ":"
                    + " Code 502 (VZD nicht erreichbar bzw. liefert Fehler): " + responseErrorText;
            oooResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message);

          } else if (code != 0 && code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NO_CONTENT) {
            String message = errorDescription + ":"
                    + " Code " + code + ": " + responseErrorText;
            oooResponse.setErrortext(message);
            KIM.logger.log(Level.SEVERE, message);
          }
        }

      } catch (JsonBindingException ex) {
        // The failed assignment leaves oooResponse as the fresh object from the start of the
        // method, now carrying the HTTP status and the raw body text.
        oooResponse.setCode(code);
        String message = "<html>" + errorDescription + ": "
                + ex + "<br>" + responseString + "</html>";
        oooResponse.setErrortext(message);
        KIM.logger.log(Level.SEVERE, message, ex);
      }
    } catch (IOException ex) {
      // Code 2 marks a transport failure. responseString is still empty if the failure happened
      // before the body was read.
      oooResponse.setCode(2);
      String message = "<html>" + errorDescription + ": "
              + ex + "<br>" + responseString + "</html>";
      oooResponse.setErrortext(message);
      KIM.logger.log(Level.SEVERE, message, ex);
    }

    return oooResponse;
  }

}
