/*
 * Dialog for editing the subject and note text of one TAPI call, prefilled from the call object.
 * Edits stay in the text components until Speichern, which trims both texts, writes them into the
 * call object and passes it to the call manager's storeGlobals before closing. Abbrechen, Escape
 * and the window close button dispose without touching the call. Both documents pass through
 * SizeFilter, which strips characters outside an allowed set and rejects edits past a length cap.
 */
package de.dalredor.EVAClient.tapi.ui;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.tapi.core.TAPICall;
import de.dalredor.EVAClient.tapi.core.TAPICallManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import net.miginfocom.swing.MigLayout;

public class TAPINoteWindow extends JDialog implements ActionListener {

	private final TAPICallManager tapiCallManager;
	private final TAPICall callObject;
	private final JTextField subjectFld;
	private final JTextArea noteArea;
	private final JButton saveBtn;
	private final JButton cancelBtn;
	
	
	public TAPINoteWindow(EVAClientInterface evaClient, TAPICallManager tapiCallManager, TAPICall call, Component parent, Point location) {
		this.tapiCallManager = tapiCallManager;
		callObject = call;
		
		JLabel lblBetreff = new JLabel("Betreff:");
		lblBetreff.setDisplayedMnemonic(KeyEvent.VK_B);
		// The subject text goes in before the filter is installed, so a longer stored subject is
		// shown in full and only later edits are capped at 40.
		subjectFld = new JTextField(callObject.getSubject());
		((AbstractDocument) subjectFld.getDocument()).setDocumentFilter(new SizeFilter(40));
		lblBetreff.setLabelFor(subjectFld);
		
		JLabel lblNotiz = new JLabel("Notiz:");
		lblNotiz.setDisplayedMnemonic(KeyEvent.VK_N);
		noteArea = new JTextArea(callObject.getNoteMessage());
		noteArea.setLineWrap(true);
		noteArea.setWrapStyleWord(true);
		lblNotiz.setLabelFor(noteArea);
		((AbstractDocument)noteArea.getDocument()).setDocumentFilter(new SizeFilter());
		JScrollPane scrollPane = new JScrollPane(noteArea,
		        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
		        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		cancelBtn = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
		cancelBtn.addActionListener(this);
		cancelBtn.setMnemonic(KeyEvent.VK_C);
		
		saveBtn = new JButton("Speichern", Icons.getSmallImageIcon("actions", "dialog-ok"));
		saveBtn.addActionListener(this);
		saveBtn.setMnemonic(KeyEvent.VK_S);
		
		JPanel buttonPanel = new JPanel(new MigLayout("nogrid,fillx"));
		buttonPanel.setBackground(SystemColor.info);
		buttonPanel.add(new JSeparator(), "span,grow,wrap,gapbottom 5");
		buttonPanel.add(saveBtn, "sg,gap push");
		buttonPanel.add(cancelBtn, "sg");
		
		getContentPane().setBackground(SystemColor.info);
		rootPane.setBackground(SystemColor.info);
		rootPane.setBorder(new EmptyBorder(5,5,5,5));
		rootPane.setDefaultButton(saveBtn);
		// Escape is bound for the whole window and only disposes, so it discards edits just as
		// Abbrechen does.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		rootPane.getActionMap().put("ESC", new AbstractAction() {
					
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		
		setLayout(new MigLayout());
		add(lblBetreff, "split 2");
		add(subjectFld, "span,grow,wrap 10");
		add(lblNotiz,"wrap");
		add(scrollPane,"push,grow,wrap");

		add(buttonPanel, "span,grow");


		if (evaClient.getIconImages() != null)
			setIconImages(evaClient.getIconImages());
		setTitle("Notiz - Rufnummer: " + callObject.getParticipantPhoneNumber());


		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		getRootPane().setDefaultButton(saveBtn);
		// Size scales with the font factor and is truncated by the int cast, e.g. factor 1.5 gives
		// 675 x 450.
		Dimension dim = new Dimension((int)(450 * evaClient.getFontSizeFactor()), (int)(300 * evaClient.getFontSizeFactor()));
		setMinimumSize(dim);
		setPreferredSize(dim);
		// Packing here gives real values for getWidth, getHeight and the button panel height used
		// in the placement below.
		pack();
		
		if(parent != null) {
			setLocationRelativeTo(parent);
		} else if(location != null) {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// Shifts the caller's Point left so the right edge meets the screen edge, e.g. x 1700,
			// width 450, screen 1920 gives x 1470.
			if(location.x + getWidth() > screenSize.width)
				location.x -= (location.x + getWidth()) - screenSize.width;
			// Keeps the bottom one button-panel height above the screen bottom, e.g. y 900, height
			// 300, panel 40, screen 1080: y drops by 160 to 740.
			if(location.y + getHeight() > (screenSize.height - buttonPanel.getHeight()))
				location.y -= (location.y + getHeight()) - screenSize.height + buttonPanel.getHeight();
			setLocation(location);
		} else
			setLocationRelativeTo(null);

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the save branch changes the call object, so cancelling leaves the stored subject
		// and note as they were.
		if (e.getSource().equals(cancelBtn)) {
			dispose();
		} else if (e.getSource().equals(saveBtn)) {
			callObject.setSubject(subjectFld.getText().trim());
			callObject.setNoteMessage(noteArea.getText().trim());
			tapiCallManager.storeGlobals(callObject);
			dispose();
		}
	}
	
    protected static class SizeFilter extends DocumentFilter {
        
    	/**
    	 * Keeps 255 when the constructor gets a size below 1.
    	 */
    	private int MAX_CHARS = 255;

        public SizeFilter() {}
        
        public SizeFilter(int maxSize) {
        	if(maxSize >= 1)
        		MAX_CHARS = maxSize;
        }
 
		@Override
		public void replace(final FilterBypass fb, final int offset,
				final int length, final String text, final AttributeSet attrs)
				throws BadLocationException {
			// Characters outside the allowed class are removed first, so the length check below
			// counts only what is really inserted.
			String ftext = text.replaceAll(
					"[^\\w\\.,!\"?=()-: %&#_;ÄÖÜäöüß§@\\n\\t]", "");
			// Single-line fields keep dropping line breaks and tabs.
			if (Boolean.TRUE.equals(fb.getDocument().getProperty("filterNewlines")))
				ftext = ftext.replaceAll("[\\n\\t]", "");
			// New length is current length plus inserted text minus replaced length; e.g. with cap
			// 40, a 38-character subject with 2 selected accepts a 4-character paste (40) but
			// rejects 5 (41) entirely with a beep rather than truncating.
			if ((fb.getDocument().getLength() + ftext.length() - length) <= MAX_CHARS)
				super.replace(fb, offset, length, ftext, attrs);
			else
				Toolkit.getDefaultToolkit().beep();
		}
    }

}
