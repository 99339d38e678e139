/*
 * Builds a tabbed view with a "Praxis" tab and a second doctors' tab, plus a row of buttons under
 * both tabs. The Praxis tab shows a header label above a scrollable information panel. That panel
 * is filled by one GridBagConstraints object that is mutated and reused for every add. Its gridy
 * is only ever increased, so each step lands on a new row. Four heading sections are laid out,
 * each with a separator and ten rows of placeholder labels. The second tab carries only its header
 * label.
 */
package de.dalredor.EVAClient.module.kollegensuche.testGUI;

import com.jidesoft.swing.JideBorderLayout;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class CenterPanel extends JPanel {

	public CenterPanel() {

		JTabbedPane tabbedPane = new JTabbedPane();
		this.setBackground(Color.WHITE);
		this.setLayout(new JideBorderLayout());
		this.add(tabbedPane, JideBorderLayout.CENTER);

		JPanel arztCenter = new JPanel();
		JPanel praxisCenter = new JPanel();

		tabbedPane.addTab("Praxis", praxisCenter);
		tabbedPane.addTab("\u00c4rzte", arztCenter);

		praxisCenter.setLayout(new JideBorderLayout());

		JPanel headPanel = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		Insets leftInsets = new Insets(20, 60, 0, 0);
		Insets leftInsetsHead = new Insets(10, 40, 0, 0);
		Insets rightInsets = new Insets(0, 0, 0, 50);
		Insets bothInset = new Insets(0, 50, 0, 40);
		Insets bothInsetHead = new Insets(0, 40, 0, 40);
		Insets bothInsetStuff = new Insets(20, 50, 0, 40);
		constraints.weightx = 1;
		constraints.anchor = GridBagConstraints.WEST;
		// The same constraints object is used for both header panels, so both labels get identical
		// insets and west anchoring.
		constraints.insets = bothInsetStuff;


		JLabel arztLabel = new JLabel("A Arzt");
		JLabel headerLabel = new JLabel("A Praxis");

		arztLabel.setFont(MainPanel.FONT_20);
		headerLabel.setFont(MainPanel.FONT_20);

		JPanel arztHeadPanel = new JPanel(new GridBagLayout());

		headPanel.add(headerLabel, constraints);
		arztHeadPanel.add(arztLabel, constraints);

		praxisCenter.add(headPanel, JideBorderLayout.NORTH);


		JPanel informationPanel = new JPanel();
		JScrollPane scrollPane = new JScrollPane(informationPanel);

		praxisCenter.add(scrollPane, JideBorderLayout.CENTER);



		arztCenter.setLayout(new JideBorderLayout());
		arztCenter.add(arztHeadPanel, JideBorderLayout.NORTH);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());
		GridBagConstraints bcon = new GridBagConstraints();
		JButton editButton = new JButton("Bearbeiten");
		buttonPanel.add(editButton, bcon);
		JButton suggestionsButton = new JButton("Korrekturvorschl\u00e4ge");
		// gridx starts at GridBagConstraints.RELATIVE (-1), so adding 2 places the second button
		// in column 1.
		bcon.gridx = bcon.gridx +2;
		buttonPanel.add(suggestionsButton, bcon);
		
		
		// Added to the outer panel rather than to a tab, so the buttons stay visible whichever tab
		// is selected.
		this.add(buttonPanel, JideBorderLayout.SOUTH);

		



		informationPanel.setLayout(new GridBagLayout());
		informationPanel.setBackground(Color.white);
		ArrayList<JLabel> headings = new ArrayList<JLabel>();
		headings.add(new JLabel("Adresse"));
		headings.add(new JLabel("Kontaktadressen"));
		headings.add(new JLabel("\u00d6ffnungszeiten"));
		headings.add(new JLabel("Bemerkungen"));


		// weightx 0 and weighty 1 make the rows share spare vertical space instead of widening
		// columns.
		constraints.weightx = 0;
		constraints.weighty = 1;

		JLabel label = new JLabel("Underlined Label");
		Font font = label.getFont();
		Map attributes = font.getAttributes();
		attributes.put(TextAttribute.FOREGROUND, Color.red);
		attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);



		// Per heading: a heading row, a separator row, then ten label rows each followed by a
		// separator row. Three of those label rows get an extra row. That makes 25 rows per
		// heading and 100 rows in all.
		for(int i = 0; i < headings.size(); i++) {
			headings.get(i).setFont(MainPanel.FONT_16);
			constraints.anchor = GridBagConstraints.SOUTHWEST;
			constraints.insets = leftInsetsHead;
			// gridwidth defaults to 1; adding 2 lets the heading span 3 columns, and it is reduced
			// back after the add.
			constraints.gridwidth = constraints.gridwidth + 2;

			headings.get(i).setHorizontalAlignment(JLabel.LEFT);

			constraints.fill = GridBagConstraints.NONE;
			// gridy starts at RELATIVE (-1), so the first heading lands in row 0 and its separator
			// in row 1.
			constraints.gridy = constraints.gridy + 1;
			informationPanel.add(headings.get(i), constraints);
			constraints.gridwidth = constraints.gridwidth -2;
			constraints.gridy = constraints.gridy + 1;

			constraints.gridwidth = constraints.gridwidth + 2;

			JSeparator sep = new JSeparator();

			constraints.fill = GridBagConstraints.HORIZONTAL;
			sep.setOrientation(SwingConstants.HORIZONTAL);
			constraints.insets = bothInsetHead;
			informationPanel.add(sep, constraints);

			constraints.gridwidth = constraints.gridwidth -2;


			// Each pass puts a left label and a right label on one row, then a full-width
			// separator on the next row.
			for(int x = 0; x < 10; x++) {

				constraints.fill = GridBagConstraints.NONE;

				constraints.gridy = constraints.gridy + 1;
				constraints.weightx = 1;
				constraints.anchor = GridBagConstraints.SOUTHWEST;
				constraints.insets = leftInsets;
				StyledLabel testLabel = new StyledLabel("Test");
				informationPanel.add(testLabel, constraints);

				constraints.weightx = 0;


				// True for x = 1, 5 and 9; the right label then uses StyledLabelBuilder markup,
				// and a further row is added below the separator.
				if(x%4==1) {
					constraints.gridx = constraints.gridx +2;
					constraints.insets = rightInsets;
					constraints.anchor = GridBagConstraints.SOUTHEAST;
					testLabel = StyledLabelBuilder.createStyledLabel("{teeeeeeeeeeeeeeeeest:w, l:red}");
					informationPanel.add(testLabel, constraints);
				} else {

					constraints.gridx = constraints.gridx +2;
					constraints.insets = rightInsets;
					constraints.anchor = GridBagConstraints.SOUTHEAST;
					testLabel = StyledLabelBuilder.createStyledLabel("Test");
					informationPanel.add(testLabel, constraints);

				}

				// Moves back the two columns added for the right label, so the separator and the
				// next left label keep the starting column.
				constraints.gridx = constraints.gridx -2;
				constraints.gridy = constraints.gridy + 1;

				// The separator spans three columns, like the heading separator; gridwidth is then
				// restored for the labels.
				constraints.gridwidth = constraints.gridwidth + 2;
				constraints.weightx = 0;
				sep = new JSeparator();
				constraints.insets = bothInset;
				constraints.fill = GridBagConstraints.HORIZONTAL;
				sep.setOrientation(SwingConstants.HORIZONTAL);
				informationPanel.add(sep, constraints);
				constraints.gridwidth = constraints.gridwidth  -2;

				constraints.fill = GridBagConstraints.NONE;

				if(x%4==1) {
					constraints.gridy = constraints.gridy + 1;
					constraints.gridx = constraints.gridx +2;
					constraints.insets = rightInsets;
					constraints.anchor = GridBagConstraints.SOUTHEAST;
					testLabel = StyledLabelBuilder.createStyledLabel("{Test:b, f:red}");
					informationPanel.add(testLabel, constraints);
				// Restores gridx after the extra right-hand label, keeping the column stable for
				// the next pass.
				constraints.gridx = constraints.gridx -2;
				
				}
			}

		}

	}
}
