package de.dalredor.EVAClient.terminal.symbolleiste;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.terminal.TerminalPanel;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * Handles drag-and-drop reordering of toolbar buttons within and between the first and the second
 * toolbar. Each move is stored on the server, and the toolbars are then redrawn.
 */
public class ButtonsDragNDrop {

    private final EVAClient evaClient;
    private final Logger logger;
    /**
     * Only changed through the menu item. isDragNDropActivated exposes it to callers.
     */
    private boolean dragNDropActivated;
    private int oldPosition;
    private int newPosition;
    private boolean newPositionIsSecondary;
    private boolean isSecondaryButton;
    private boolean isMenuButton;
    private int primaryButtonID;
    private int secondaryButtonID;
    private int lastSelectedMenuButton;

    /**
     * Konstruktor
     * 
     * @param evaClient Die Referenz auf EVAClient
     */
    public ButtonsDragNDrop(EVAClient evaClient) {
	this.evaClient = evaClient;
	logger = evaClient.getLogger();

	dragNDropActivated = false;
	oldPosition = 0;
	newPosition = 0;
	newPositionIsSecondary = false;
    }

    /**
     * Erstellt den Menueintrag um Drag'n'Drop an- bzw. abzuschalten
     * @param location der Koordinaten des Rechtsklick Menues 
     * @return Menueintrag
     */
    public JMenuItem createAcivateDragNDropMenuItem(Point location) {

        final JMenuItem menuItem = new JMenuItem("Buttons neu sortieren");
	
	// The icon shows the state: unlocked means reordering is on.
	if (dragNDropActivated) {
	    menuItem.setIcon(Icons.getImageIcon("16", "status", "object-unlocked"));
	} else {
	    menuItem.setIcon(Icons.getImageIcon("16", "status", "object-locked"));
	}

        menuItem.addMouseListener(new MouseAdapter() {
				
	    @Override
	    public void mousePressed(MouseEvent e) {
		if (dragNDropActivated) {
		    setDragNDropActivated(false);
		    menuItem.setIcon(Icons.getImageIcon("16", "status", "object-locked"));
		} else {
		    setDragNDropActivated(true);
		    menuItem.setIcon(Icons.getImageIcon("16", "status", "object-unlocked"));
		}
	    }
	});
	return menuItem;
    }

    /**
     * Hier werden die Daten erfasst die für die Positionsaenderung noetig sind.
     *
     * @param currentButton Der Button der verschoben werden soll
     * @param secondaryButtonID Der Button-Wert auf der zweiten Symbolleiste (-1 = kein Wert)
     * @param primaryButtonID Der Button-Wert auf der ersten Symbolleiste
     * @param lastSelectedMenuButton Der Button-Wert des Menüs (-1 = kein Menübutton gedrückt)
     * @param buttonID Der Button-Wert über dem Button auf dem aktuell der Cursor liegt
     * @param rightSide Boolean-Value zur Bestimmung ob der aktuelle Button am Anfang oder am Ende eines Buttons steht
     * @param firstElement Und nochmal ein Boolean-Value zur Bestimmung ob der aktuelle Button am Anfang steht
     * @param lastElement Und nochmal ein Boolean-Value zur Bestimmung ob der aktuelle Button am Ende steht
     * @param highestButtonID Der höchste Button-Wert der Symbolleiste
     */
    public void changePosition(AbstractButton currentButton, int secondaryButtonID, int primaryButtonID, int lastSelectedMenuButton,
	    int buttonID, boolean rightSide, boolean firstElement, boolean lastElement, int highestButtonID) {

	this.primaryButtonID = primaryButtonID;
	this.secondaryButtonID = secondaryButtonID;
	this.lastSelectedMenuButton = lastSelectedMenuButton;

	// isSecondaryButton must be set before setOldPosition, which picks the ID from the matching
	// toolbar.
	if (secondaryButtonID > 0) {
	    // wenn es sich um einen Button der zweiten Symbolliste handelt

	    setIsSecondaryButton(true);
        }
	isMenuButton = false;
	if (currentButton instanceof MyJToggleButton) {
	    // falls es sich um einen Button handelt der zum Menue gehoert

	    isMenuButton = true;
	}
	
	setOldPosition(); // die Startposition des verschobenen Buttons

	// newPositionIsSecondary is only set by setNewPosition, so it must run before
	// saveChangedPosition.
	setNewPosition(buttonID, rightSide, firstElement, lastElement, highestButtonID); // die Zielposition des verschobenen Buttons

	saveChangedPosition();

        // Both flags are reset so that the next drag starts from the first toolbar. Otherwise a
        // stale true would carry over.
        setNewPositionIsSecondary(false);
	setIsSecondaryButton(false);
    }

    /**
     * In dieser Methode wird die Button-Position abgespeichert und zusätzlich wird geprüft welches Attribut, des
     * menuButtons, veraendert werden muss
     */
    private void saveChangedPosition() {

	String edit;
	// Computed before any branch, because the menu selection is taken from the positions as they
	// were before the server call.
	int newMenuID = getNewMenuID();

	if (isSecondaryButton) { // wenn es sich um einen Button der zweiten Symbolliste handelt
	    if (newPositionIsSecondary) { // wenn die Position auf der zweiten Liste geaendert wird

		// einzeln reorganisieren		
		if (newPosition > 0 && newPosition != oldPosition) {
		    edit = "w $$SYMLMVS^UTIL5(" + evaClient.getEIO() + "," + primaryButtonID + "," + oldPosition + "," + newPosition + ")";

		    try {
			// Any output from the server counts as failure and is logged. The toolbar is redrawn
			// in either case.
			if (!evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), edit).isEmpty()) {
			    logger.log(Level.WARNING, "Der Button konnte nicht an die Positon {0} gesetzt werden",
				newPosition);
			}

			evaClient.getTerminalPanel().evabuttonset2Secondary(primaryButtonID);

		    } catch (RemoteException | MumpsExecuteException ex) {
			Logger.getLogger(TerminalPanel.class.getName()).log(Level.SEVERE, null, ex);
		    }
		}
	    } else {
		// wenn die Position auf der ersten Symbolliste geaendert wird
		if (newPosition > 0) {

		    // Moving to the other toolbar always changes the position, so there is no equality
		    // check here.
		    edit = "w $$changeButtonLeisteSecondaryToPrimary^UTIL5(" + evaClient.getEIO() + "," + primaryButtonID + "," + oldPosition
			+ "," + newPosition + ")";

		    try {
			if (!evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), edit).isEmpty()) {
			    logger.log(Level.WARNING, "Der Button konnte nicht an die Positon {0} gesetzt werden",
				newPosition);
			}

                        evaClient.getTerminalPanel().setLastSelectedMenuButton(newMenuID);
			evaClient.getTerminalPanel().evabuttonset2(); // neue Reihenfolge der Buttons neu setzen

		    } catch (RemoteException | MumpsExecuteException ex) {
			Logger.getLogger(TerminalPanel.class.getName()).log(Level.SEVERE, null, ex);
		    }
		}
	    }
	} else { // wenn es sich um einen Button der ersten Symbolliste handelt
	    if (newPositionIsSecondary) { // wenn die Position geaendert wird

		if (newPosition > 0) {
                    // Taking the dragged button out of the first toolbar moves every later button
                    // one place left. Example: old position 2 with menu button 5 gives 4.
                    int newPrimaryID = lastSelectedMenuButton;
			if (oldPosition < lastSelectedMenuButton) {
                            newPrimaryID--;
			}
                    edit = "w $$changeButtonLeistePrimaryToSecondary^UTIL5(" + evaClient.getEIO() + "," + oldPosition
			    + "," + newPosition + "," + lastSelectedMenuButton + "," + newPrimaryID + ")";

		    try {
			if (!evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), edit).isEmpty()) {
			    logger.log(Level.WARNING, "Der Button konnte nicht an die Positon {0} gesetzt werden",
				newPosition);
			}
                        evaClient.getTerminalPanel().setLastSelectedMenuButton(newMenuID);
			evaClient.getTerminalPanel().evabuttonset2();
		    } catch (RemoteException | MumpsExecuteException ex) {
			Logger.getLogger(TerminalPanel.class.getName()).log(Level.SEVERE, null, ex);
		    }
		}
	    } else { // wenn die Position geaendert wird
		if (newPosition > 0 && newPosition != oldPosition) {
		    edit = "w $$SYMLMVP^UTIL5(" + evaClient.getEIO() + "," + oldPosition + "," + newPosition + ")";
		    try {

			if (!evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), edit).isEmpty()) {
			    logger.log(Level.WARNING, "Der Button konnte nicht an die Positon {0} gesetzt werden",
				newPosition);
			}

			evaClient.getTerminalPanel().evabuttonset2();

		    } catch (RemoteException | MumpsExecuteException ex) {
			Logger.getLogger(TerminalPanel.class.getName()).log(Level.SEVERE, null, ex);
		    }
		}
	    }
	}
    }

    /**
     * Bestimmung des Wertes zur Abspeicherung des aktuell ausgewählten Menügruppen-Buttons
     * @return Der Button-ID-Wert des ausgewählten Menü-Buttons
     */
    private int getNewMenuID() {

	// Without a menu button and without a selected menu, the primary button ID is returned
	// unchanged.
	int newMenuID = primaryButtonID;
	if (isMenuButton) {
	    // falls es sich um den letzten verschobenen Menubutton handelt

	    if (newPosition == oldPosition) {
		if (lastSelectedMenuButton == primaryButtonID) {
		    newMenuID = -1;
		} else if (lastSelectedMenuButton == -1) {
		    newMenuID = primaryButtonID;
		}
	    } else if (newPosition > 0 && lastSelectedMenuButton > 0) {
		newMenuID = newPosition;
	    }

	} else if (lastSelectedMenuButton > -1) {
	    if (!isSecondaryButton && newPositionIsSecondary) {
		// wenn ein Button aus der oberen Liste in die untere verschoben wird
		if (oldPosition < lastSelectedMenuButton) {
		    // wo befand sich der Menübutton vor dem Verschieben relativ zum gedragten Button?
		    // den dragged Buttoninhalt ignorieren v auf den Menübutton-Inhalt setzen
		    newMenuID = lastSelectedMenuButton - 1;
		} else {
		    newMenuID = lastSelectedMenuButton;
		}
	    } else {
		// positioniere den Menübutton relativ zum dragged Button
		// --> Wo soll der MenüButton-Inhalt hinverschoben werden? (Wo befindet sich der dragged Button?)
		if (newPosition <= lastSelectedMenuButton) {
		    // selektierten Menübutton eins nach rechts verschieben
		    newMenuID = lastSelectedMenuButton + 1;
		} else {
		    newMenuID = lastSelectedMenuButton;
		}
	    }
	}
	return newMenuID;
    }

    /**
     * Zwischenspeichern der Ausgangsposition des verschobenen Buttons
     */
    private void setOldPosition() {

	if (!isSecondaryButton) {
	    oldPosition = primaryButtonID;
	} else {
	    oldPosition = secondaryButtonID;
	}
    }

    /**
     * Bestimmung der Zielposition, werden auch die Boolean to Values auswerten
     * @param buttonID
     * @param rightSide
     * @param firstElement
     * @param lastElement
     * @param highestButtonID
     */
    private void setNewPosition(int buttonID, boolean rightSide, boolean firstElement, boolean lastElement,
	    int highestButtonID) {
	final JPanel ersteSymbolleiste = evaClient.getTerminalPanel().getErsteSymbolleiste();
	// getMousePosition returns null when the pointer is not over that panel. This decides which
	// toolbar is the target.
	Point currentPointPrimary = ersteSymbolleiste.getMousePosition();

	final JPanel zweiteSymbolleiste = evaClient.getTerminalPanel().getZweiteSymbolleiste();
	Point currentPointSecondary = zweiteSymbolleiste.getMousePosition();
	if (currentPointSecondary != null) {
	    setNewPositionIsSecondary(true);
	}

	// A menu button cannot move to the second toolbar. The second toolbar only accepts a drop when
	// a menu button is selected. A drop outside both toolbars keeps the old position.
	if (newPositionIsSecondary && isMenuButton || lastSelectedMenuButton <= 0
		&& newPositionIsSecondary
		|| (currentPointPrimary == null && currentPointSecondary == null)) {
	    /*
	     * Ein ButtonMenu kann nur in der primSB sortiert werden. Ein Button im Untermenü kann nur in sekSB sortiert werden.
	     * Ein Button außerhalb der primären und sekundären Symbolleiste kann gar nicht sortiert werden.
	     */
	    newPosition = oldPosition;
	    setNewPositionIsSecondary(isSecondaryButton);
	} else if (firstElement) {
	    newPosition = 1;
	} else if (lastElement) {
	    newPosition = highestButtonID;

	    // Moving between toolbars adds one button to the target, so the slot after the last one is
	    // used. Example: 7 buttons gives 8.
	    if (!isSecondaryButton && newPositionIsSecondary || isSecondaryButton && !newPositionIsSecondary) {
		newPosition++;
	    }
	} else {
	    if (buttonID > 0) {
		// Within one toolbar, dropping right of a button before the dragged one, or any right-side
		// drop across toolbars, inserts after it. Example: dragging 6 to the right of 3 gives 4.
		if (rightSide && (newPositionIsSecondary && buttonID < secondaryButtonID && isSecondaryButton
		    || !newPositionIsSecondary && buttonID < primaryButtonID && !isSecondaryButton
		    || newPositionIsSecondary && !isSecondaryButton || !newPositionIsSecondary && isSecondaryButton)) {
		    newPosition = buttonID + 1;
		} else if (!rightSide && (newPositionIsSecondary && buttonID > secondaryButtonID && isSecondaryButton
		    || !newPositionIsSecondary && buttonID > primaryButtonID && !isSecondaryButton)) {
		    newPosition = buttonID - 1;
		} else {
		    newPosition = buttonID;
		}
	    } else {
		// A target ID of 0 or less keeps the old position.
		newPosition = oldPosition;
		setNewPositionIsSecondary(isSecondaryButton);
	    }
	}
    }

    /**
     * Method zum setzten der NewPositionIsSecondary
     * @param newPositionIsSecondary
     */
    private void setNewPositionIsSecondary(boolean newPositionIsSecondary) {
	this.newPositionIsSecondary = newPositionIsSecondary;
    }

    /**
     * Method zum setzten der IsSecondaryButton
     * @param isSecondaryButton
     */
    private void setIsSecondaryButton(boolean isSecondaryButton) {
	this.isSecondaryButton = isSecondaryButton;
    }

    private void setDragNDropActivated(boolean dragNDropActivated) {
	this.dragNDropActivated = dragNDropActivated;
    }

    public boolean isDragNDropActivated() {
	return dragNDropActivated;
    }
}
