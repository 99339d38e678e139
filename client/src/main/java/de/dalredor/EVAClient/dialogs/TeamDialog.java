/*
 * Shows a modal dialog in which a list of credit lines scrolls upward over an optional image, with
 * an OK button to close it. The constructor measures the font, fills the text list, derives the
 * text column width and total scroll length, then builds the panels and key bindings, packs and
 * shows the dialog. Because the dialog is modal, the constructor returns only after it is closed.
 * The inner Animation panel owns a background thread that advances scrollPosition and requests
 * repaints, while paintComponent on the Swing thread turns that shared value into the visible
 * lines.
 */
package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class TeamDialog extends JDialog {
	private final String progName;
	private final Component parentComponent;
	/**
	 * Fallback preferred size of the animation panel, used when no image icon is found.
	 */
	private static final int IMAGE_WIDTH = 654;
	private static final int IMAGE_HEIGHT = 277;
	/**
	 * Pixel margins at the top and bottom that are excluded from both the text clip and the
	 * repaint area.
	 */
	private static final int TOP = 2;
	private static final int BOTTOM = 2;

	/** Neuer Dialog zur Anzeige der Mitwirkenden als Laufschrift. */
	public TeamDialog(Component parent, String progName, EVAClient evaclient) {
		this.progName = progName;
		this.parentComponent = parent;
		this.initComponents(evaclient);
	}
	/**
	 * Scroll value at which each pass begins; a negative value starts the text below the visible
	 * area, since a line's baseline lies at fontHeight * (index + 1) - scrollPosition.
	 */
	private int startPosition = -IMAGE_HEIGHT;
	private JPanel contentPanel, buttonPanel;
	private JButton okButton;
	private Action exitAction;
	private Image image;
	private Dimension imageSize = new Dimension(IMAGE_WIDTH, IMAGE_HEIGHT);
	private Vector<String> text;
	private Font font;
	private FontMetrics fontMetric;
	private Thread animationThread;
	private int scrollPosition, maxPosition, maxWidth, fontHeight;
	
	private void initComponents(EVAClient evaclient) {
	    /*
	     * Create objects.
	     */
		this.font = new Font("SansSerif", Font.BOLD, Icons.getScaledSizeInt(20));
		// Measured once here and reused by painting, so text layout stays fixed for the dialog's
		// lifetime.
		this.fontMetric = this.getFontMetrics(this.font);
		this.fontHeight = this.fontMetric.getHeight();
		this.text = new Vector<String>();
		this.setVector();
		// The text column width is the widest entry as stored plus 10 pixels, and painting centers
		// each line inside it.
		for (String entry : text) {
			this.maxWidth = Math.max(this.maxWidth, this.fontMetric.stringWidth(entry) + 10);
		}
		// Total height of the text, for example 70 entries at 16 px give 1120; once scrollPosition
		// passes it, the last line's baseline is above the top edge and the scroll restarts.
		this.maxPosition = text.size() * this.fontMetric.getHeight();
		// paintComponent divides by fontHeight, so a zero height would throw ArithmeticException
		// there.
		if (fontHeight == 0) {
			this.fontHeight = 16; // Ersatzwert, falls keine Schrifthöhe ermittelt werden konnte
		}
	    // Image
		final ImageIcon icon = Icons.getImageIcon("", "", "abasoftlogobig");
		if (icon != null) {
			this.image = icon.getImage();
			this.imageSize = new Dimension(icon.getIconWidth(), icon.getIconHeight());
			// With an image, the start moves 50 pixels down from -height, so the first line begins
			// 50 pixels higher than it would without the offset.
			this.startPosition = -this.imageSize.height + 50;
		}
		this.scrollPosition = this.startPosition;

	    // Shared by the OK button and the Escape key; dispose releases the dialog, and its
	    // components' removeNotify stops the animation thread.
	    this.exitAction = new AbstractAction() {
	        public void actionPerformed(ActionEvent evt) { dispose(); }
	    };
		this.okButton = new JButton("OK");
		this.okButton.setMnemonic(KeyEvent.VK_O);
	    this.okButton.addActionListener(this.exitAction);
		this.buttonPanel = new JPanel();
	    this.buttonPanel.setBackground(Color.white);
		this.buttonPanel.add(this.okButton);
	    this.contentPanel = new JPanel();
	    this.contentPanel.setBackground(Color.white);
	    // The Animation constructor only creates the thread; it starts when pack() makes the panel
	    // displayable.
	    this.contentPanel.add(new Animation());
	    
	    /*
	     * Setup containers.
	     */
	    if (evaclient.getIconImages() != null) {
	    	this.setIconImages(evaclient.getIconImages());
	    }
	    this.setTitle(this.progName + " - Mitwirkende");
	    // Modal, so setVisible(true) at the end blocks this constructor until the dialog is
	    // disposed.
	    this.setModal(true);
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.setLayout(new BorderLayout());
		this.setResizable(false);
		this.getContentPane().setBackground(Color.white);
		// Components
	    this.add(this.contentPanel, BorderLayout.CENTER);
		this.add(this.buttonPanel, BorderLayout.SOUTH);
	    // Keys
	    this.rootPane.setDefaultButton(this.okButton);
	    this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		this.rootPane.getActionMap().put("ESC", this.exitAction);
	    // size
		this.pack();
		this.setLocationRelativeTo(TeamDialog.this.parentComponent);
		this.okButton.requestFocusInWindow();
	    this.setVisible(true);
	}
	
	/**
	 * Draws the image and the scrolling text, and ties the animation thread's lifetime to its own
	 * display lifecycle.
	 */
	private class Animation extends JPanel {
		public Animation() {
			this.setFont(TeamDialog.this.font);
			TeamDialog.this.animationThread = new Thread(new Runnable() {
				public void run() {
					try {
						// Every 50 ms the text moves 2 pixels, which is 40 pixels per second; for
						// example, from -277 to a maxPosition of 1120 one pass takes about 35
						// seconds.
						while (true) {
							Thread.sleep(50);
							TeamDialog.this.scrollPosition += 2;
							if (TeamDialog.this.scrollPosition > TeamDialog.this.maxPosition) {
								TeamDialog.this.scrollPosition = TeamDialog.this.startPosition;
							}
							// Only a strip twice the column width, centered on the panel, is
							// repainted, which covers the text column drawn at (width - maxWidth)
							// / 2.
							Animation.this.repaint(
									Animation.this.getWidth() / 2
									- TeamDialog.this.maxWidth,
									TOP,
									TeamDialog.this.maxWidth * 2,
									Animation.this.getHeight() - TOP
									- BOTTOM);
						}
					} catch (InterruptedException ex) {
						// Interrupting the thread while it sleeps lands here and ends the loop.
						return;
					}
				}
			});
		}
		public void paintComponent(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setBackground(Color.white);
			g2d.setColor(EVAClient.abasoftRot);
			// The image is painted before the text, so the lines appear on top of it.
			if (TeamDialog.this.image != null) {
				g2d.drawImage(TeamDialog.this.image, 0, 0, Color.white, null);
			}
			// This child graphics is translated to the text column's origin and clipped to its
			// width and inner height, so all following coordinates are column-relative. It also
			// carries over the color just set.
			g2d = (Graphics2D) g2d.create(
					(this.getWidth() - TeamDialog.this.maxWidth) / 2,
					TOP,
					TeamDialog.this.maxWidth,
					this.getHeight() - TOP - BOTTOM);
			// Integer division truncates toward zero and % keeps the sign, so for negative
			// positions this stays consistent. For example, with scrollPosition -277 and
			// fontHeight 16, firstLine is -17 and the offset is 21, so entry 0 is drawn at y = 21
			// + 17 * 16 = 293, below the view.
			int firstLine = TeamDialog.this.scrollPosition / TeamDialog.this.fontHeight;
			final int firstLineOffset = TeamDialog.this.fontHeight - (TeamDialog.this.scrollPosition % TeamDialog.this.fontHeight);
			// Number of whole lines that fit. The loop runs one extra time to fill the partly
			// visible line at the bottom left by the shifted first line.
			final int lines = (this.getHeight() - TOP - BOTTOM) / TeamDialog.this.fontHeight;
			int y = firstLineOffset;
			String line;
			for (int i = 0; i <= lines; i ++) {
				// Skips indexes before the first entry, which are negative during the lead-in, and
				// past the last one, leaving those rows blank.
				if (i + firstLine >= 0 && i + firstLine < TeamDialog.this.text.size()) {
					line = TeamDialog.this.text.get(i + firstLine);
					g2d.drawString(line,
							(TeamDialog.this.maxWidth - TeamDialog.this.fontMetric.stringWidth(line)) / 2,
							y);
				}
				y += TeamDialog.this.fontMetric.getHeight();
			}
		}
		/**
		 * Since the dialog is not resizable, pack() fixes the panel at this size, either the
		 * image's size or the fallback.
		 */
		public Dimension getPreferredSize() {
			return TeamDialog.this.imageSize;
		}
	    /**
	     * A Thread can be started only once, so this panel must not become displayable a second
	     * time.
	     */
	    public void addNotify() {
	      super.addNotify();
	      TeamDialog.this.animationThread.start();
	    }
	    public void removeNotify() {
	      super.removeNotify();
	      TeamDialog.this.animationThread.interrupt();
	    }
	}
	/**
	 * Füllt {@link #text} mit den Zeilen der Mitwirkendenliste.
	 */
	private void setVector() {
		// Entries are appended in display order. Each group is a heading, one entry per person,
		// then an entry holding only the line separator, which paints as an empty row between
		// groups.
		text.addElement("Geschäftsleitung:" + System.getProperty("line.separator"));
		text.addElement("Jonas Brandt" + System.getProperty("line.separator"));
		text.addElement(System.getProperty("line.separator"));
		text.addElement("Assistenz Geschäftsleitung:" + System.getProperty("line.separator"));
		text.addElement("Lena Vogt" + System.getProperty("line.separator"));
		text.addElement(System.getProperty("line.separator"));

		text.addElement("Berater:" + System.getProperty("line.separator"));
		text.addElement("Rainer Holm" + System.getProperty("line.separator"));
		text.addElement("Paul Winter" + System.getProperty("line.separator"));
		text.addElement(System.getProperty("line.separator"));

		text.addElement("Vertrieb:" + System.getProperty("line.separator"));
		text.addElement("Felix Busch" + System.getProperty("line.separator"));
		text.addElement("Nina Falk" + System.getProperty("line.separator"));
		text.addElement("Laura Stein" + System.getProperty("line.separator"));
		text.addElement("Marko Lenz" + System.getProperty("line.separator"));
		text.addElement("Jan Roth" + System.getProperty("line.separator"));
		text.addElement(System.getProperty("line.separator"));

		text.addElement("Projektmanagement:" + System.getProperty("line.separator"));
		text.addElement("Heike Berg" + System.getProperty("line.separator"));
		text.addElement("Julia Krause" + System.getProperty("line.separator"));
		text.addElement(System.getProperty("line.separator"));
		
		text.addElement("Verwaltung:" + System.getProperty("line.separator"));
		text.addElement("Monika Brandt" + System.getProperty("line.separator"));
		text.addElement("Sophie Lang" + System.getProperty("line.separator"));
		text.addElement(System.getProperty("line.separator"));
		
		text.addElement("Buchhaltung:" + System.getProperty("line.separator"));
		text.addElement("Ute Seidel" + System.getProperty("line.separator"));
		text.addElement("Marco Bellini" + System.getProperty("line.separator"));
		text.addElement(System.getProperty("line.separator"));

		text.addElement("Öffentlichkeitsarbeit:" + System.getProperty("line.separator"));
		text.addElement("Carina Wolf" + System.getProperty("line.separator"));
		text.addElement("Helena Maris " + System.getProperty("line.separator"));
		text.addElement(System.getProperty("line.separator"));

		text.addElement("Servicetechnik:" + System.getProperty("line.separator"));
		text.addElement("Lukas Hahn" + System.getProperty("line.separator"));
		text.addElement("Uwe Scholz" + System.getProperty("line.separator"));
		text.addElement("Stefan Kraus" + System.getProperty("line.separator"));
		text.addElement("Deniz Yilmaz" + System.getProperty("line.separator"));
		text.addElement("Moritz Sauer" + System.getProperty("line.separator"));
		text.addElement("Tobias Frank" + System.getProperty("line.separator"));
		text.addElement("Kevin Arndt" + System.getProperty("line.separator"));
		text.addElement(System.getProperty("line.separator"));

		text.addElement("Hotline:" + System.getProperty("line.separator"));
		text.addElement("Petra Holm" + System.getProperty("line.separator"));
		text.addElement("Anja Mohr" + System.getProperty("line.separator"));
		text.addElement("Greta Jung" + System.getProperty("line.separator"));
		text.addElement("Ole Hansen" + System.getProperty("line.separator"));
		text.addElement("Mia Peters" + System.getProperty("line.separator"));
		text.addElement("Lea Ernst" + System.getProperty("line.separator"));
		text.addElement("Jana Pohl" + System.getProperty("line.separator"));
		text.addElement("Anna Sofie Beck" + System.getProperty("line.separator"));
		text.addElement(System.getProperty("line.separator"));

		
		// The last group has no trailing blank entry, so the scroll restarts as soon as its final
		// line has moved past the top.
		text.addElement("Softwareentwicklung:" + System.getProperty("line.separator"));
		text.addElement("Ralf Ebert" + System.getProperty("line.separator"));
		text.addElement("Dennis Kurz" + System.getProperty("line.separator"));
		text.addElement("Timo Haas" + System.getProperty("line.separator"));
		text.addElement("Dr. Martin Kessler" + System.getProperty("line.separator"));
		text.addElement("Silke Roder" + System.getProperty("line.separator"));
		text.addElement("Chiara Ferri" + System.getProperty("line.separator"));
		text.addElement("Bernd Albers" + System.getProperty("line.separator"));
		text.addElement("Dominik Weber" + System.getProperty("line.separator"));
		text.addElement("Bernd Lorenz" + System.getProperty("line.separator"));
		text.addElement("Lukas Ott" + System.getProperty("line.separator"));
		text.addElement("Ivan Petrov" + System.getProperty("line.separator"));
		text.addElement("Wei Zhang" + System.getProperty("line.separator"));
		text.addElement("Julia Reiter" + System.getProperty("line.separator"));
		text.addElement("Emmanuel Kwame Osei Boateng" + System.getProperty("line.separator"));
		text.addElement("Nora Keller" + System.getProperty("line.separator"));
	}
}
