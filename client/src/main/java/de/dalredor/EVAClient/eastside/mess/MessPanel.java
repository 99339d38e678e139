/*
 * Shows a single centred "Under Construction" label as its only content, and supplies a title, a
 * small inbox icon, a tooltip and the mnemonic key C for whatever container displays it.
 */
package de.dalredor.EVAClient.eastside.mess;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.BorderLayout;
import java.awt.Label;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JPanel;

public class MessPanel extends JPanel {

    private EVAClient evaClient;

    public MessPanel(EVAClient evaClient) {
        this.evaClient = evaClient;
        initComponents();
    }

    public String getTitle() {
        return "Nachrichten";
    }

    public Icon getIcon() {
        return Icons.getSmallImageIcon("places", "mail-folder-inbox");
    }

    public String getTip() {
        return "Nachrichten";
    }

    public int getMnemonic() {
        // Both the title and the tooltip are the same word, while the mnemonic is the C key.
        return KeyEvent.VK_C;
    }

    private void initComponents() {
        // BorderLayout.CENTER lets the label fill the whole panel, so its centred text stays in
        // the middle when resized.
        setLayout(new BorderLayout());
        add(new java.awt.Label("* Under Construction *",
                Label.CENTER)
                , BorderLayout.CENTER);
        setVisible(true);
    }

}
