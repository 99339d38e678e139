/*
 * Toolbar button that carries its position IDs for the first and second toolbar, so that
 * DragNDropSeparator can place the drop separator around it. It also gives every button the same
 * empty padding.
 */
package de.dalredor.EVAClient.terminal.symbolleiste;

import de.dalredor.EVAClient.helpers.Icons;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.border.Border;

/**
 * Diese Klasse wird dazu verwendet die Symbolleiste zu erzeugen.
 * <br/>
 * 
 *
 */
public class MyJButton extends JButton implements MyButtonInterface {

	/**
	 * Empty padding of 4 above and below and 6 left and right, shared with MyJToggleButton.
	 */
	public static final Border buttonBorder = BorderFactory.createEmptyBorder(4, 6, 4, 6);
	
	/**
	 * A scaled icon size of 22 is raised to 24 before 8 is added. So a scaled size of 16 gives 24,
	 * and 22 gives 32.
	 */
	public static final int prefHeight = (Icons.getScaledSizeInt(16) == 22 ? 24 : Icons.getScaledSizeInt(16))+8;

	private final int primaryButtonID;
	private final int secondaryButtonID;
	
	public MyJButton(final String text, final int primaryButtonID, final int secondaryButtonID) {
		super(text);
		this.primaryButtonID = primaryButtonID;
		this.secondaryButtonID = secondaryButtonID;
		setBorder(buttonBorder);
	}

	@Override
	public int getPrimaryButtonID() {
		return primaryButtonID;
	}
	
	@Override
	public int getSecondaryButtonID() {
		return secondaryButtonID;
	}
}
