/*
 * Bundles a caption label, an ArgumentList with removable items and an add button for a caller to
 * place in its own layout; the bundle is not a component itself. The button runs the supplied
 * callback, and getAddArgumentsDialogLocation gives a screen point for a dialog below the button.
 */
package de.dalredor.EVAClient.module.epa2.gui.component;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JButton;
import javax.swing.JLabel;

public class ArgumentsPanel {
    private final JLabel lbText;
    private final ArgumentList argumentList;
    private final JButton btAdd;
    private final EVAClientInterface evaClient;

    public ArgumentsPanel(EVAClientInterface evaClient, String text, Runnable addArguments) {
        this.evaClient = evaClient;

        this.lbText = new JLabel(text);
        this.argumentList = new ArgumentList(true, evaClient.getFontSizeFactor());
        // Preferred size 400 by 55 and minimum 400 by 40, each scaled by the font size factor.
        argumentList.setPreferredSize(new Dimension((int) (400.f * evaClient.getFontSizeFactor()), (int) (55.f * evaClient.getFontSizeFactor())));
        argumentList.setMinimumSize(new Dimension((int) (400.f * evaClient.getFontSizeFactor()), (int) (40.f * evaClient.getFontSizeFactor())));

        this.btAdd = new JButton(Icons.getSmallImageIcon("actions", "list-add"));

        btAdd.addActionListener(e -> addArguments.run());
    }

    public JLabel getLabel() {
        return lbText;
    }

    public ArgumentList getArgumentList() {
        return argumentList;
    }

    public JButton getButton() {
        return btAdd;
    }

    public Point getAddArgumentsDialogLocation() {
        // Puts the point below the button and 300 scaled pixels to its left: at factor 1, a button
        // at (500, 200) with height 24 gives (200, 224). getLocationOnScreen requires the button
        // to be showing.
        Point p = btAdd.getLocationOnScreen();
        p.y += btAdd.getHeight();
        p.x -= (int) (300.f * evaClient.getFontSizeFactor());
        return p;
    }

    public void setEnabled(boolean enabled) {
        argumentList.setEnabled(enabled);
        argumentList.getContentPanel().setEnabled(enabled);
        btAdd.setEnabled(enabled);
    }
}
