/*
 * Builds a popup menu from a semicolon-separated description and reports a chosen entry to the
 * VTeva terminal as code "b<number>;0", or "b0;0" when the menu is cancelled. The number is the
 * entry's position from a counter that starts at 1 and advances for each submenu header, separator
 * and item, whether top level or nested.
 */
package de.dalredor.EVAClient.terminal;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class EVAPopupMenu extends JPopupMenu implements ActionListener, PopupMenuListener {

	private final VTeva vteva;

	public EVAPopupMenu(VTeva vteva, String popupstr) {
		super();
		this.vteva = vteva;
		createMenu(popupstr);
	}

	private void createMenu(String popupstr) {
		// Erzeuge alle Eintraege
		String[] splittedString = popupstr.split(";");
		// Example: "Open;-;&More;$Edit;$%Gone;Quit" numbers Open 1, separator 2, More 3, Edit 4,
		// disabled Gone 5, Quit 6, so choosing Quit sends "b6;0".
		int menuPart = 1;
		JMenu latestSubMenu = null;
		for (int i = 0; i < splittedString.length; i++) {
			String part = splittedString[i];
			// Blank parts are skipped without using a number.
			if (part.trim().isEmpty()) {
				continue;
			}

			// Zeilen, die mit ? anfangen, gefolgt von vier Zeichen,
			// sind Kommentarzeilen
			if (part.startsWith("?")) {
				// Any part starting with ? is ignored whatever its length and uses no number.
				if (part.length() == 5) {
					// Kommentarzeile, wird ignoriert
				}
			} else if (part.startsWith("&")) {
				// Untermenue
				latestSubMenu = new JMenu(part.substring(1));
				add(latestSubMenu);
				menuPart++;
			} else if (part.startsWith("$")) {
				// A $ entry before any & part is dropped and uses no number.
				if (latestSubMenu != null) {
					if (part.substring(1).equals("-")) {
						latestSubMenu.addSeparator();
						menuPart++;
					} else {
						JMenuItem menuItem;
						if (part.substring(1).startsWith("%")) {
							menuItem = new EVAPopupMenuItem(part.substring(2), menuPart++);
							menuItem.setEnabled(false);
						} else {
							menuItem = new EVAPopupMenuItem(part.substring(1), menuPart++);
							menuItem.addActionListener(this);
						}
						latestSubMenu.add(menuItem);
					}
				}
			}
			else if (part.equals("-")) {
				// Trennlinien
				addSeparator();
				menuPart++;
			} else {
				// %-Zeichen kennzeichnet einen deaktivierten Menuepunkt
				if (part.startsWith("%")) {
					JMenuItem menuItem = new EVAPopupMenuItem(part.substring(1), menuPart++);
					menuItem.setEnabled(false);
					add(menuItem);
				} else {
					// ist ein Menuepunkt, der per Aufruf gestartet wird
					JMenuItem menuItem = new EVAPopupMenuItem(part, menuPart++);
					menuItem.addActionListener(this);
					add(menuItem);
				}
			}

		}
		addPopupMenuListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The cast holds because this listener is only added to EVAPopupMenuItem entries.
		EVAPopupMenuItem menueEintrag = (EVAPopupMenuItem) e.getSource();
		vteva.sendEVATerminalCode("b" + menueEintrag.getNumber() + ";" + 0);
	}

	/**
	 * x and y go straight to setLocation, which for a popup menu means screen coordinates, without
	 * conversion from the invoker.
	 */
	public void show(Component invoker, int x, int y) {
		synchronized (getTreeLock()) {
			this.setInvoker(invoker);
			setLocation(x, y);
			this.setVisible(true);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeVisible(javax
	 * .swing.event.PopupMenuEvent)
	 */
	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		// nix
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeInvisible(
	 * javax.swing.event.PopupMenuEvent)
	 */
	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		// nix
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * javax.swing.event.PopupMenuListener#popupMenuCanceled(javax.swing.event
	 * .PopupMenuEvent)
	 */
	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
		// dann wird Anwendung wieder abgebrochen
		Point p;
		// getMousePosition gives null when the pointer is outside the terminal, and then no
		// position is stored.
		p = vteva.getMousePosition();
		if (p !=null) {
		    SwingUtilities.convertPointToScreen(p, vteva);
		    vteva.setLastRightMouseclickScreenPosition(p);
		}
		// Number 0 is never given to an entry, so it tells the terminal that nothing was chosen.
		vteva.sendEVATerminalCode("b0;0");
	}
}
