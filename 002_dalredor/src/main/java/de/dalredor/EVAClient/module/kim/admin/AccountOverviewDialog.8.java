package de.dalredor.EVAClient.module.kim.admin;

import com.owlike.genson.Genson;
import com.owlike.genson.JsonBindingException;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.admin.am.StandardResponse;
import de.dalredor.EVAClient.module.kim.admin.am.VersionResponse;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.logging.Level;
import javax.swing.JDialog;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AccountOverviewDialog extends JDialog {

    private static OkHttpClient dummyHttpClient;
    private static String kimClientmodulIP;
    private static String kimClientmodulHttpPort;

    public static VersionResponse getKimClientVersion() {
        String serviceUrl = "https://" + kimClientmodulIP + ":" + kimClientmodulHttpPort;
        VersionResponse response = new VersionResponse();
        String jsonResponse = "";
        HttpUrl.Builder urlBuilder = HttpUrl.get(serviceUrl).newBuilder()
                .addPathSegment("version");
        Genson genson = new Genson();

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .header("Content-Type", "application/json; charset=UTF-8")
                .build();
        Call call = getDummyHttpClient().newCall(request);

        try (Response resp = call.execute()) {
            if (resp == null) {
                String errortext = "Fehler bei der Abfrage der KIM-Client-Version: Es wurde keine Antwort vom KIM-Client-Modul erhalten.";
                response.setCode(5);
                response.setErrortext(errortext);
                KIM.logger.log(Level.SEVERE, errortext);
                return response;
            }

            int kimResponseCode = resp.code();
            // Older client modules do not offer the version endpoint
            if (kimResponseCode == 404) {
                response = new VersionResponse();
                response.setCode(0);
                response.setKimVersion("1.0");
                return response;
            }
            ResponseBody body = resp.body();
            if (body != null) {
                byte[] array = body.byteString().toByteArray();
                jsonResponse = new String(array);

                if (jsonResponse == null || jsonResponse.isEmpty()) {
                    response = new VersionResponse();
                    response.setCode(kimResponseCode);
                    String errortext = "Fehler bei der Abfrage der KIM-Client-Version: Die Antwort ist null oder leer";
                    response.setErrortext(errortext);
                    KIM.logger.log(Level.SEVERE, errortext);
                    return response;
                }

                response = genson.deserialize(array, VersionResponse.class);
                if (response == null) {
                    response = new VersionResponse();
                    response.setCode(4);
                    String errortext = "<html>Fehler bei der Abfrage der KIM-Client-Version: Die Antwort konnte nicht deserialisiert werden:<br>"
                            + jsonResponse + "</html>";
                    response.setErrortext(errortext);
                    KIM.logger.log(Level.SEVERE, errortext);
                } else if (response.getCode() == 1) {
                    String errortext = "Fehler bei der Abfrage der KIM-Client-Version: Code 1 (interner Fehler im Clientmodul): " + response.getErrortext();
                    response.setErrortext(errortext);
                    KIM.logger.log(Level.SEVERE, errortext);
                } else if (response.getCode() != 0) {
                    String errortext = "Fehler bei der Abfrage der KIM-Client-Version: Code " + response.getCode() + ": " + response.getErrortext();
                    response.setErrortext(errortext);
                    KIM.logger.log(Level.SEVERE, errortext);
                }
            } else { // body == null
                response.setCode(3);
                String errortext = "Fehler bei der Abfrage der KIM-Client-Version: Die Antwort konnte nicht verarbeitet werden.";
                response.setErrortext(errortext);
                KIM.logger.log(Level.SEVERE, errortext);
            }
        } catch (IOException | JsonBindingException ex) {
            KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
            response.setCode(2);
            String temp = ex.getMessage();
            if (temp != null && (temp.contains("timed out") || temp.contains("unreachable"))) {
                temp += "<br>Möglicherweise läuft der KIM-Dienst nicht oder die IP-Adresse der EVA-Box ist nicht richtig eingetragen.";
            }
            String errortext = "<html>Fehler bei der Abfrage der KIM-Client-Version: " + temp + "<br>"
                    + jsonResponse + "</html>";
            response.setErrortext(errortext);
            KIM.logger.log(Level.SEVERE, errortext);
        }
        return response;
    }

    public static VersionResponse requestKimClientVersion() {
        VersionResponse response;
        try {
            kimClientmodulIP = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"TI\",\"KIM\",\"clientmodul\",\"IP\"))");
            kimClientmodulHttpPort = KIM.evaConnector.executeCommand(KIM.uci, "W $G(^PRM(\"TI\",\"KIM\",\"admin\",\"am\",\"httpPort\"))");
            dummyHttpClient = createDummyHttpClient();
            if (kimClientmodulIP.isEmpty()) {
                response = new VersionResponse();
                response.setCode(1);
                String errortext = "Die IP-Adresse des KIM-Clientmoduls wurde nicht in der Datenbank gefunden";
                response.setErrortext(errortext);
                KIM.logger.log(Level.SEVERE, errortext);
            } else if (kimClientmodulHttpPort.isEmpty()) {
                response = new VersionResponse();
                response.setCode(1);
                String errortext = "Der HTTP-Port des KIM-Clientmoduls wurde nicht in der Datenbank gefunden";
                response.setErrortext(errortext);
                KIM.logger.log(Level.SEVERE, errortext);
            } else {
                response = getKimClientVersion();
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            String errortext = "Die IP-Adresse oder der HTTP-Port des KIM-Clientmoduls konnten nicht aus der Datenbank gelesen werden";
            response = new VersionResponse();
            response.setCode(1);
            response.setErrortext(errortext);
            KIM.logger.log(Level.SEVERE, errortext);
        }
        return response;
    }

    public static StandardResponse getConnectors() {
        String serviceUrl = getKimClientAdminmodulUrl();
        StandardResponse response = new StandardResponse();
        String jsonResponse = "";

        HttpUrl.Builder urlBuilder = HttpUrl.get(serviceUrl).newBuilder()
                .addPathSegment("cards");

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .header("Content-Type", "application/json; charset=UTF-8")
                .build();
        Call call = getDummyHttpClient().newCall(request);

        try (Response resp = call.execute()) {
            if (resp == null) {
                String errortext = "Fehler bei der Abfrage der Konnektoren: Es wurde keine Antwort vom KIM-Client-Modul erhalten.";
                KIM.logger.log(Level.SEVERE, errortext);
                response.setCode(5);
                response.setErrortext(errortext);
                return response;
            }

            int kimResponseCode = resp.code();
            ResponseBody body = resp.body();
            if (body != null) {
                byte[] array = body.byteString().toByteArray();
                jsonResponse = new String(array);
                if (jsonResponse == null || jsonResponse.isEmpty()) {
                    response.setCode(kimResponseCode);
                    String errortext = "Code " + kimResponseCode + ". Die Liste der verfügbaren Konnektoren ist leer.";
                    response.setErrortext(errortext);
                } else {
                    // The raw connector list is passed on in the error text field
                    response.setCode(0);
                    response.setErrortext(jsonResponse);
                }
            } else { // body == null
                response.setCode(kimResponseCode);
                String errortext = "Fehler bei der Abfrage der KIM-Client-Version: Die Antwort konnte nicht verarbeitet werden.";
                response.setErrortext(errortext);
                KIM.logger.log(Level.SEVERE, errortext);
            }
        } catch (IOException | JsonBindingException ex) {
            KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
            String errortext = "<html>Fehler bei der Abfrage der KIM-Client-Version: " + ex.getMessage() + "<br>"
                    + jsonResponse + "</html>";
            KIM.logger.log(Level.SEVERE, errortext);
        }

        return response;
    }

}
