/*
 * One list cell for an EVAUeberweisenderArzt: a name label, which may carry an attention icon, and
 * a delete button, laid out by MigLayout, with the record's HTML tooltip from UaMisc. The panel is
 * used directly as the list cell renderer. UaMisc reads its public eua and button fields to
 * hit-test clicks and to guard deletions. Once built, the panel doesn't refresh itself; UaMisc
 * replaces it with a new instance.
 */
package de.dalredor.EVAClient.helpers.UASuche;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAUeberweisenderArzt;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.rmi.RemoteException;
import java.util.logging.Level;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class UaPanel extends JPanel {
    public JLabel label;
    /**
     * No listener is attached here. A click on this button is detected by the list's mouse
     * listener in UaMisc through the button's bounds.
     */
    public JButton button = new JButton(UaMisc.deleteIcon);
    public EVAUeberweisenderArzt eua;

    public UaPanel(final EVAClientInterface evaClient,
                   final String uci,
                   final EVAUeberweisenderArzt eua,
                   boolean checkKimAddress) {
        // Uses no insets and fills the width. The second argument turns on double buffering.
        super(new MigLayout("fillx, insets 0"), true);
        this.eua = eua;
        setBorder(UaMisc.panelBorder);
        setBackground(Color.WHITE);
        setOpaque(true);
        setToolTipText(UaMisc.getUaToolTipText(evaClient, uci, eua, checkKimAddress, false));

        label = new JLabel(UaMisc.getUaName(evaClient, uci, eua), null, SwingConstants.LEFT);
        label.setHorizontalTextPosition(SwingConstants.LEFT);
        label.setIconTextGap(10);
        label.setBackground(Color.WHITE);
        label.setOpaque(true);

        // mark recipients whose KIM address is missing or invalid
        if (eua != null && eua.getID() > -1 && checkKimAddress) {
            try {
                try {
                    // The attention icon is set when InternetAddress rejects the KIM address or
                    // when fetching the address fails. Here the condition admits ID 0, while the
                    // tooltip check needs an ID above 0.
                    new InternetAddress(eua.getKIMMail(""));
                } catch (AddressException ae) {
                    label.setIcon(UaMisc.attentionIcon);
                }
            } catch (final RemoteException | MumpsExecuteException ex) {
                label.setIcon(UaMisc.attentionIcon);
                evaClient.getLogger().log(Level.WARNING, "", ex);
            }
        }
        button.setBorder(null);
        button.setBackground(Color.WHITE);
        button.setOpaque(true);

        // The label grows to fill the row but is capped at uaTextMaxWidth. "gap push" pushes the
        // button to the right edge.
        this.add(label, "growx, wmax " + UaMisc.uaTextMaxWidth);
        this.add(button, "gap push");
    }
}
