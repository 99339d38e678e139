/*
 * Shows the score in a read-only highlighted field between a "Score" label and a label for the
 * level's interpretation text; FibCenterPanel fills it through updateOutput.
 */
package de.dalredor.EVAClient.module.fibvier.gui.fibpanels;

import de.dalredor.EVAClient.module.fibvier.gui.customs.FibTextField;
import de.dalredor.EVAClient.module.fibvier.util.ScoreLevel;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class FibOutputPanel extends JPanel {

    private JLabel scoreLabel;
    private JLabel scoreInterpretationLabel;
    private FibTextField scoreTextField;

    public FibOutputPanel() {
        super(new MigLayout("",
                "[pref!][pref!][grow,fill]",
                "[]15[]"));
        initComponents();
    }

    private void initComponents() {
        scoreLabel = new JLabel("Score");
        scoreInterpretationLabel = new JLabel("");
        scoreTextField = new FibTextField("");
        scoreTextField.setEditable(false);
        // Must follow setEditable, which would otherwise reset the turquoise text to black.
        scoreTextField.highlight();
        add(scoreLabel);
        add(scoreTextField);
        add(scoreInterpretationLabel);
    }

    public void updateOutput(String score, ScoreLevel scoreLevel) {
        // The text comes from the level, so a null scoreLevel cannot be passed.
        scoreInterpretationLabel.setText(scoreLevel.getInterpretation());
        scoreTextField.setText(score);
        repaint();
    }
}
