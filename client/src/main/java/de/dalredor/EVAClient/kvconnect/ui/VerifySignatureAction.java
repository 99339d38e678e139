/*
 * Swing action that checks the signature of one message document through the signer from
 * KVConnect.getSigner(). The constructor and setDocument both enable the action exactly when the
 * document is non-null.
 */
package de.dalredor.EVAClient.kvconnect.ui;

import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.kvconnect.KVConnect;
import de.dalredor.EVAClient.kvconnect.data.AbstractBean;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * Verifizieren der Signatur einer Nachricht.
 * 
 */
public class VerifySignatureAction extends AbstractAction {

    private AbstractBean.Document document;

    public VerifySignatureAction(AbstractBean.Document document) {
        super("Signatur prüfen");
        this.document = document;
        this.setEnabled(document != null);
        this.putValue(Action.MNEMONIC_KEY, Integer.valueOf('I'));
        this.putValue(Action.SMALL_ICON, VerifySignatureAction.icon);
        this.putValue(Action.LARGE_ICON_KEY, VerifySignatureAction.icon);
        this.putValue(Action.SHORT_DESCRIPTION, "Die Signatur des Dokuments überprüfen");
    }

    public void setDocument(AbstractBean.Document document) {
        this.document = document;
        this.setEnabled(document != null);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        try {
            // An IOException from verify is only logged as a warning; this action shows no message
            // to the user.
            KVConnect.getSigner().verify(document);
        } catch (IOException e) {
            KVConnect.logger.log(Level.WARNING, "Die Signatur der Nachricht konnte nicht überprüft werden", e);
        }
   }

    private final static ImageIcon icon = Icons.getSmallImageIcon("actions", "view-certificate-sign");
}
