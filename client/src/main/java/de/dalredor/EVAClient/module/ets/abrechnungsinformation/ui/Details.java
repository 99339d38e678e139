/*
 * Modal dialog listing all fourteen fields of one stored record next to their labels. It finds the
 * record by matching the code against the first caret-separated field of each line.
 */
package de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui.renderers.DetailsRenderer;
import de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui.renderers.DringlichkeitRender;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Zeigt alle Angaben eines vermittelten Termins (Satz mit dem Vermittlungscode).
 */
class Details extends JDialog {

    private static final long serialVersionUID = 1L;

    private static final String[] LABELS = {"Vermittlungscode", "1. Vermittlungsversuch", "Start", "Ende", "Dringlichkeit", "Status",
            "Abrechnungsschein", "Patientennummer", "Name", "Geschlecht", "Anschrift", "Geburtsdatum", "Arzt (LANR/BSNR)", "Praxis"};

    Details(Frame owner, EVAClientInterface evaClient, String code, List<String> billingInformation) {
        super(owner, "Vermittelter Termin " + code, true);
        setIconImages(evaClient.getIconImages());
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // If no record matches, fields stays empty and every value shows as blank, apart from what
        // DringlichkeitRender.render makes of "".
        String[] fields = new String[0];
        for (String record : billingInformation) {
            // The limit -1 keeps trailing empty fields, so indexes stay aligned with LABELS. If
            // several records share the code, the last one wins.
            if (record.split("\\^", -1)[0].equals(code)) {
                fields = record.split("\\^", -1);
            }
        }
        DetailsRenderer renderer = new DetailsRenderer();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(2, 4, 2, 4);
        for (int i = 0; i < LABELS.length; i++) {
            // A short record fills the missing positions with "".
            String value = i < fields.length ? fields[i] : "";
            // Indexes 2 and 3 hold start and end timestamps with offset. Indexes 1 and 11 are
            // last-updated time and birth date: a value like yyyy-MM-ddThh:mm:ss+hh:mm is cut to
            // its first 10 characters, the yyyy-MM-dd part, before rendering.
            if (!value.isEmpty() && (i == 2 || i == 3)) {
                value = renderer.renderOffsetDateTime(value);
            } else if (!value.isEmpty() && (i == 1 || i == 11)) {
                value = renderer.renderLocalDate(value.length() > 10 ? value.substring(0, 10) : value);
            } else if (i == 4) {
                value = DringlichkeitRender.render(value);
            }
            gbc.gridy = i;
            gbc.gridx = 0;
            panel.add(new JLabel("<html><b>" + LABELS[i] + ":</b></html>"), gbc);
            gbc.gridx = 1;
            panel.add(new JLabel(value), gbc);
        }
        JButton close = new JButton("Schließen");
        close.addActionListener(e -> dispose());
        JPanel south = new JPanel();
        south.add(close);
        // Escape closes the dialog like the button, from any focused component in the window.
        getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        // pack sizes the dialog to the labels before it is centred on the owner.
        pack();
        setLocationRelativeTo(owner);
    }
}
