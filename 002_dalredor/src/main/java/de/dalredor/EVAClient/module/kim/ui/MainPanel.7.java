package de.dalredor.EVAClient.module.kim.ui;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.module.kim.KIM;
import java.beans.PropertyChangeListener;
import javax.mail.event.ConnectionListener;
import javax.mail.event.MessageCountListener;
import javax.mail.event.StoreListener;
import javax.mail.event.TransportListener;
import javax.swing.JPanel;

public class MainPanel extends JPanel implements PropertyChangeListener, ConnectionListener, MessageCountListener, StoreListener, TransportListener {

    /**
     * Asks for consent to bill the fee code automatically after a received letter is assigned to a
     * patient. The values are inserted into the HTML message as given. The text says the choice
     * applies to the current quarter.
     */
    private boolean confirmAutozifReceiveDialog(String quartal, String akz, String arzt, String ziffer) {
        String answer = new JnaDialog(KIM.evaClient).showDialog(
            MainPanel.this,
            null,
            KIM.pluginName,
            "Automatische Abrechnung der Kostenpauschale für den Empfang von eArztbriefen",
            "<html><p class=\"d1\">Bitte bestätigen Sie für das Arztkennzeichen <b>"+akz+"</b>, "+arzt+":</p>"+
            "<div class=\"dmsg\">Für den Empfang eines eArztbriefes ist die Ziffer <b>"+ziffer+"</b> abrechnungsfähig.<br>Die Abrechnung der Ziffer kann nach dem Zuordnen des Briefes zum Patienten automatisch erfolgen.<br>"+
            "Die Einstellung zur automatische Abrechnung der Ziffer bedarf Ihrer Zustimmung, wobei die<br>Bestätigung bzw. die Ablehnung der automatischen Abrechnung für das <b>laufende Quartal</b> gilt.<br>"+
            "Die hier gewählte Einstellung kann unter KIM, Einstellungen, eArztbrief geändert werden.<br><br>"+
            "Stimmen Sie der automatischen Abrechnung für das Quartal <b>"+quartal+"</b> zu?</div></html>",
            "2",
            true,
            null);

        // Only an answer of exactly "2", the same value passed to showDialog above, counts as
        // consent; every other answer means refusal.
        return answer.equals("2");
    }

    /**
     * Asks for consent to bill the fee code automatically after a letter is sent. Apart from the
     * title and message, it matches the receive dialog.
     */
    private boolean confirmAutozifSendDialog(String quartal, String akz, String arzt, String ziffer) {
        String answer = new JnaDialog(KIM.evaClient).showDialog(
            MainPanel.this,
            null,
            KIM.pluginName,
            "Automatische Abrechnung der Kostenpauschale für das Senden von eArztbriefen",
            "<html><p class=\"d1\">Bitte bestätigen Sie für das Arztkennzeichen <b>"+akz+"</b>, "+arzt+":</p>"+
            "<div class=\"dmsg\">Für den Senden eines eArztbriefes ist die Ziffer <b>"+ziffer+"</b> abrechnungsfähig.<br>Die Abrechnung der Ziffer kann nach dem Senden des Briefes automatisch erfolgen.<br>"+
            "Die Einstellung zur automatische Abrechnung der Ziffer bedarf Ihrer Zustimmung, wobei die<br>Bestätigung bzw. die Ablehnung der automatischen Abrechnung für das <b>laufende Quartal</b> gilt.<br>"+
            "Die hier gewählte Einstellung kann unter KIM, Einstellungen, eArztbrief geändert werden.<br><br>"+
            "Stimmen Sie der automatischen Abrechnung für das Quartal <b>"+quartal+"</b> zu?</div></html>",
            "2",
            true,
            null);

        // Consent requires the answer "2", as in the receive dialog.
        return answer.equals("2");
    }

}
