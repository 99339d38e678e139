package de.dalredor.EVAClient.module.kim.data;

import de.dalredor.EVAClient.module.kim.data.enums.Service;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Table model for the user inbox
 *
 */
public class InboxTableModel extends AbstractBeanTableModel {

    public InboxTableModel() {
        super(new String[]{"Dienst", "Anhänge", "Signiert", "Bestätigung", "Archiviert am", "Beantwortet", "Sender", "Betreff", "Erhalten am",
                "ID"});
    }

    /**
     * Returns null when no flag applies. aBean, its service type and its X-KIM header must be
     * non-null because they are dereferenced without checks.
     */
    public static Icon getStatusIcon(final AbstractBean aBean) {
        Icon icon = null;
        final Service serviceType = aBean.getServiceType();
        final String xServiceHeader = aBean.getXKIMHeader();

        if (serviceType.equals(Service.eArztbrief) || serviceType.equals(Service.eNachricht)) {
            // kein Icon für eArztbrief oder eNachricht, es sei denn, es gibt ein MDN
            if (aBean.getMdnTimestamp() > 0) {
                icon = blueFlagIcon;
            }

        } else if (serviceType.equals(Service.QSPB)) {
            // a) XServiceHeader contains ;Rueckmeldebericht; and MDN exists --> blue symbol
            // b) XServiceHeader contains ;Datenflussprotokoll; and Original exists --> red/green symbol
            // c) XServiceHeader contains ;Empfangsbestaetigung; and Original exists --> red/green symbol
            // d) XServiceHeader contains ;Miniprotokoll; and Original exists --> red/green symbol
            if (xServiceHeader.contains(";Rueckmeldebericht;") && aBean.getMdnTimestamp() > 0) {
                icon = blueFlagIcon;
            } else if (xServiceHeader.contains(";Datenflussprotokoll;") || xServiceHeader.contains(";Empfangsbestaetigung;")
                    || xServiceHeader.contains(";Miniprotokoll;")) {
                // Prüfen, ob Original da und ob Quitt 0/1=ok --> red/green
                if (aBean.getOriginalMsgID() != null && !aBean.getOriginalMsgID().isBlank()) {
                    // quittStatus is never null because its setter maps null to "". Empty shows no
                    // flag, "0" and "1" show green, and any other value shows red.
                    switch (aBean.getQuittStatus()) {
                        case "" -> icon = null;
                        case "0" -> icon = greenFlagIcon;
                        case "1" -> icon = greenFlagIcon;
                        default -> icon = redFlagIcon;
                    }
                } else {
                    // red (Original fehlt)
                    icon = redFlagIcon;
                }
            }

        } else if (xServiceHeader.startsWith(serviceType.getValueForAcknowledgement(false))) { // no colored flag if not acknowledgement
            // a) no Quitt timestamp --> black
            // b) DaleUV: Status 0 --> green, 3 or 5 --> yellow, otherwise red
            // c) eDMP, eHKS, OneClick, HDRG: Status 0 and Original exists --> green, otherwise red
            if (aBean.getQuittTimestamp() < 1) {
                icon = blackFlagIcon;
            } else {
                final String status = aBean.getQuittStatus();
                // Services other than DaleUV and the four named below get no flag even when a
                // Quitt timestamp exists.
                if (serviceType.equals(Service.DaleUV)) {
                    switch (status) {
                        case "0" -> icon = greenFlagIcon;
                        case "3" -> icon = yellowFlagIcon;
                        case "5" -> icon = yellowFlagIcon;
                        default -> icon = redFlagIcon;
                    }
                } else if (serviceType.equals(Service.eDMP) || serviceType.equals(Service.eHKS) || serviceType.equals(Service.OneClick) || serviceType.equals(Service.HDRG)) {
                    icon = status.equals("0") && aBean.getOriginalMsgID() != null && !aBean.getOriginalMsgID().isBlank() ? greenFlagIcon : redFlagIcon;
                }
            }
        }
        return icon;
    }
}
