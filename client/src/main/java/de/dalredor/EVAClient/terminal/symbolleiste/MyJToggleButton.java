/*
 * Toggle button for the toolbars that carries the same two position IDs as MyJButton, so the drop
 * separator can be placed around it. It switches between the plain MyJButton padding and a framed
 * border whenever its selection changes.
 */
package de.dalredor.EVAClient.terminal.symbolleiste;

import com.jidesoft.swing.PartialLineBorder;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

/**
 * Diese Klasse wird zur Erzeugung der Buttons in der Symbolleiste verwendet.
 * <br/>
 * 
 *
 */
public class MyJToggleButton extends JToggleButton implements MyButtonInterface {

	/**
	 * Border used while the button is selected: a PartialLineBorder in a fixed colour, outside
	 * inner padding of 2 above and below and 4 left and right.
	 */
	public static final Border buttonBorderSelected = 
			BorderFactory.createCompoundBorder(
					new PartialLineBorder(new Color(57, 105, 138), 2, true, 10), BorderFactory.createEmptyBorder(2, 4, 2, 4));
	
	private final int primaryButtonID;
	private final int secondaryButtonID;
	
	public MyJToggleButton(final String text, final int primaryButtonID, final int secondaryButtonID) {
		super(text);
		this.primaryButtonID = primaryButtonID;
		this.secondaryButtonID = secondaryButtonID;
		setBorder(MyJButton.buttonBorder);
		addItemListener(new ItemListener() {			
			@Override
			public void itemStateChanged(final ItemEvent e) {
				// Reads the protected model field inherited from AbstractButton, so the border
				// follows the selection state on every item change.
				setBorder(model.isSelected() ? buttonBorderSelected : MyJButton.buttonBorder);				
			}
		});
	}
   	
	@Override
	public int getPrimaryButtonID() {
		return this.primaryButtonID;
	}
	
	@Override
	public int getSecondaryButtonID() {
		return this.secondaryButtonID;
	}
}
