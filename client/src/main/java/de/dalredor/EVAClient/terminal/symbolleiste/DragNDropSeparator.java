/*
 * Shows a hidden red vertical separator in one of two toolbars at the spot where a dragged button
 * would land. startFindingSeparatorThread queues a task on the client's executor, and each task
 * takes a new ID from threadCounter. The task picks the toolbar that reports a mouse position, and
 * mapButtons rebuilds the button edge map and separator list for that toolbar.
 * determineSeparatorPosition then finds the closest button edges, and findSeperatorAndSetVisible
 * shows the matching separator. The fields buttonID, rightSide, firstElement, lastElement,
 * isPrimary and separatorID are shared by all tasks and are read through the getters. A task that
 * sees a newer ID while walking the button map returns before showing anything.
 */
package de.dalredor.EVAClient.terminal.symbolleiste;

import de.dalredor.EVAClient.EVAClient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.swing.AbstractButton;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Verwaltet das Hin- und Heroszillieren eines roten Trennstriches beim Verschieben der Buttons.
 * 
 *
 */
public class DragNDropSeparator {

	private final EVAClient evaClient;
	/**
	 * Separators of the first and second toolbar in component order. The list for the toolbar in
	 * use is refilled on every mapButtons call, and findSeperatorAndSetVisible shows the entry at
	 * index separatorID.
	 */
	private final ArrayList<JSeparator> primarySeparators;
	private final ArrayList<JSeparator> secondarySeparators;
	
	/**
	 * Index of the separator last shown, and -1 until one has been shown. setSeparatorInvisible
	 * uses it to hide that separator again.
	 */
	private int separatorID;
	/**
	 * Holds the ID of the most recently started task, so an older task can detect that it is
	 * outdated.
	 */
	private final AtomicInteger threadCounter;
	
	/**
	 * ID of the button next to the drop point. It is -1 after resetButtonID and stays so if no
	 * position is found; any value up to 0 shows no separator.
	 */
	private int buttonID;
	
	private boolean rightSide;
	
	private boolean firstElement;
	private boolean lastElement;
	
	/**
	 * Chooses the toolbar and separator list that mapButtons and findSeperatorAndSetVisible work
	 * on.
	 */
	private boolean isPrimary;
	
	/**
	 * Erzeugt ein Objekt dieser Klasse und initialisiert alle 
	 * beteiligten Objekte, sodass sie zum Einsatz bereit 
	 * sind.
	 * 
	 * @param evaClient
	 * 		Instanz, die Zugriff auf alle wichtigen Objekte 
	 * 		bietet.
	 */
	public DragNDropSeparator(final EVAClient evaClient){		
		this.evaClient = evaClient;	
		primarySeparators = new ArrayList<JSeparator>();
		secondarySeparators = new ArrayList<JSeparator>();
		separatorID = -1;
		threadCounter = new AtomicInteger();
		buttonID = 0;
		rightSide = false;
		isPrimary = true;
	}
	
	
	/**
	 * Creates a TreeMap with the button IDs as keys and the left and right x values as values
	 */
	private TreeMap<Integer, Pair<Integer, Integer>> mapButtons(){		
		final TreeMap<Integer, Pair<Integer, Integer>> buttonsMap = new TreeMap<Integer, Pair<Integer, Integer>>();		
		Component[] buttons;	
		
		if(isPrimary){
			buttons = evaClient.getTerminalPanel().getErsteSymbolleiste().getComponents();
		}else{
			buttons = evaClient.getTerminalPanel().getZweiteSymbolleiste().getComponents();
		}
		// The list is refilled from scratch so that its order matches the toolbar's current
		// components.
		if(isPrimary){
			primarySeparators.clear();
		}else{
			secondarySeparators.clear();
		}
		boolean lastComponentIsSeparator = false;	
		
		for(Component c:buttons){			
			// Cleared for every component, so after the loop the flag only describes the last
			// component.
			lastComponentIsSeparator = false;
			// The cast requires these components to be AbstractButtons, as MyJButton and
			// MyJToggleButton are. A later button with the same ID replaces the earlier map entry.
			if(c instanceof MyButtonInterface){		
				final AbstractButton button = (AbstractButton)c;
				final int leftCorner = button.getX();
				final int rightCorner = button.getX()+button.getWidth();
				
				final Pair<Integer,Integer> xValues = new ImmutablePair<Integer,Integer>(leftCorner,rightCorner);
				
				final MyButtonInterface buttonInterface = (MyButtonInterface)c;
				final int id;
				if(isPrimary){
					id = buttonInterface.getPrimaryButtonID();
				}else{
					id = buttonInterface.getSecondaryButtonID();
				}
							
				buttonsMap.put(id, xValues);
			}else if(c instanceof JSeparator){
				lastComponentIsSeparator = true;
				if(isPrimary){
					primarySeparators.add((JSeparator)c);
				}else{
					secondarySeparators.add((JSeparator)c);
				}
			}
		}
		//Add separator after the loop if necessary (the last element in toolbar is currently no separator)
		if(!lastComponentIsSeparator){
			if(isPrimary){
				// createSeparator also adds the new separator to the list, so the trailing slot
				// exists in the list too. The returned map still holds only buttons.
				evaClient.getTerminalPanel().getErsteSymbolleiste().add(createSeparator(isPrimary));
			}else{
				evaClient.getTerminalPanel().getZweiteSymbolleiste().add(createSeparator(isPrimary));
			}
		}		
		
		return buttonsMap;
	}

	/**
	 * Determine the place for the separator. It will be right between two buttons
	 * where the corner is nearest to the mouse cursor.
	 * 
	 * @param mousePosition Point where the mouse cursor is in the toolbar
	 */
	private void determineSeparatorPosition(final int threadID, final TreeMap<Integer, Pair<Integer, Integer>> buttonMap, final Point mousePosition){
		
		firstElement = false;
		lastElement = false;
		
		// Eine Liste aller X-Werte
		final ArrayList<Integer> allXValues = new ArrayList<Integer>(buttonMap.size());
		// The mouse x is sorted in among all button edges, so its neighbours in the sorted list
		// are the closest edges on either side.
		allXValues.add(mousePosition.x);

		// die Werte der Buttons am Anfang und Ende
		for (final Map.Entry<Integer, Pair<Integer, Integer>> entry:buttonMap.entrySet()) {
			final Pair<Integer, Integer> xValues = entry.getValue();
			allXValues.add(xValues.getLeft())	;
			allXValues.add(xValues.getRight());

			// A newer task has started, so this one stops without showing a separator.
			if(threadCounter.get() != threadID){
				return;
			}
		}

		Collections.sort(allXValues);
		final int mousePositionIndex = allXValues.indexOf(mousePosition.x);
		
		rightSide = true;
		// Index 0 means the mouse is left of every edge, and the mouse x itself is then used as
		// the left neighbour.
		if(mousePositionIndex <= 0){
			firstElement = true;
		}
		
		final int xValue1 = firstElement ? mousePosition.x : Integer.parseInt(allXValues.get(mousePositionIndex-1).toString());
		int xValue2 = 0;
		if(mousePositionIndex == allXValues.size()-1){
			xValue2 = mousePosition.x;
			lastElement = true;
		}else{
			xValue2 = Integer.parseInt(allXValues.get(mousePositionIndex+1).toString());
		}

		// Collects every button that has an edge equal to either neighbour. Because the map is a
		// TreeMap, the IDs come out in ascending order.
		final ArrayList<Integer> buttonIDs = new ArrayList<Integer>();
		for (final Map.Entry<Integer, Pair<Integer, Integer>> entry:buttonMap.entrySet()) {

			final int id = entry.getKey();
			final Pair<Integer, Integer> xValues = entry.getValue();

			// Schaue ob der gespeicherte Wert vom Anfang des Buttons mit den zu vergleichenden Werten übereinstimmt
			if (xValues.getLeft().equals(xValue1) || xValues.getLeft().equals(xValue2) ||
					xValues.getRight().equals(xValue1) || xValues.getRight().equals(xValue2)) {
				buttonIDs.add(id)	;
			}
			if(threadCounter.get() != threadID){
				return;
			}
		}
		
		// Between two buttons both IDs match, and the lower ID is taken with rightSide kept true.
		// Example: button 1 spans [0,30], button 2 spans [32,62] and the mouse is at 31. The
		// neighbours are 30 and 32, which gives buttonID 1 and separatorID 1.
		buttonID = buttonIDs.get(0);
		// A single match means the mouse lies over one button or beyond an outer edge. Example:
		// with the mouse at 40, the neighbours are 32 and 62, both edges of button 2. The
		// distances are 8 and 22, so rightSide becomes false and separatorID becomes 1.
		if (buttonIDs.size() == 1) {
			//wenn die Maus auf einem Button liegt
			
			int distance1 = Math.abs(mousePosition.x-xValue1);
			int distance2 = Math.abs(mousePosition.x-xValue2);
			final int difference = Integer.compare(distance1, distance2);
			// A tie counts as the left side.
			if (difference == 0 || difference < 0) {
				rightSide = false;
			}
		}
		findSeperatorAndSetVisible();
	}
	
	private void setSeperatorInToolBar(final int threadID){
		
		// getMousePosition returns null when the pointer is outside the toolbar. So the first
		// toolbar wins if both report a point, and nothing happens if neither does.
		final Point primary = evaClient.getTerminalPanel().getErsteSymbolleiste().getMousePosition();
		final Point secondary = evaClient.getTerminalPanel().getZweiteSymbolleiste().getMousePosition();
		
		if(primary!=null){
			isPrimary = true;
			determineSeparatorPosition(threadID, mapButtons(), primary);
		}else if(secondary!=null){
			isPrimary = false;
			determineSeparatorPosition(threadID, mapButtons(), secondary);
		}
		
	}
	
	/**
	 * Synchronized so that concurrent tasks do not hide and show separators at the same time. The
	 * old separator is hidden before separatorID changes.
	 */
	private synchronized void findSeperatorAndSetVisible(){
		setSeparatorInvisible();

		// A buttonID of 0 or -1 leaves every separator hidden.
		if(buttonID>0){
			// position of the right number of separator
			if(rightSide){
				separatorID = buttonID;
			}else{
				separatorID = buttonID-1;
			}
			if(isPrimary){
				setVisibleInPrimaryToolBar();
			}else{
				setVisibleInSecondaryToolBar();
			}
		}
	}

	private void setVisibleInPrimaryToolBar(){
		// Needs separatorID to be a valid index into the list filled by the last mapButtons call.
		primarySeparators.get(separatorID).setVisible(true);
		evaClient.getTerminalPanel().getErsteSymbolleiste().repaint();
	}
	
	private void setVisibleInSecondaryToolBar(){
		secondarySeparators.get(separatorID).setVisible(true);
		evaClient.getTerminalPanel().getZweiteSymbolleiste().repaint();
	}
	
	/**
	 * Builds a hidden, opaque 2x20 red vertical separator and registers it in the chosen toolbar's
	 * list. A caller that adds it to that toolbar keeps the list and the toolbar aligned.
	 */
	public JSeparator createSeparator(final boolean createPrimarySeparator){
		final JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
		separator.setPreferredSize(new Dimension(2,20));
		separator.setBackground(Color.RED);
		separator.setOpaque(true);
		separator.setVisible(false);
		if(createPrimarySeparator){
			primarySeparators.add(separator);
		}else{
			secondarySeparators.add(separator);
		}
		return separator;
	}
	
	/**
	 * Hides the separator at separatorID in both lists, because either toolbar may be the one
	 * showing it. The bounds checks skip the starting value -1 and any list that is too short.
	 */
	public void setSeparatorInvisible(){
		if (!primarySeparators.isEmpty()) {
			if(separatorID >= 0 && separatorID < primarySeparators.size()){
				primarySeparators.get(separatorID).setVisible(false);
				evaClient.getTerminalPanel().getErsteSymbolleiste().repaint();
			}
		}
		if (!secondarySeparators.isEmpty()) {
			if(separatorID >= 0 && separatorID < secondarySeparators.size()){
				secondarySeparators.get(separatorID).setVisible(false);
				evaClient.getTerminalPanel().getZweiteSymbolleiste().repaint();
			}
		}
	}
	
	public void startFindingSeparatorThread(){
		final Runnable runnable = () -> {
			// The incremented counter marks this task as current. buttonID is reset first, so a
			// run that finds no position leaves it at -1.
			final int threadID = threadCounter.incrementAndGet();
			evaClient.getLogger().log(Level.FINEST, "Starte Thread {0} um Verschiebung des Buttons darzustellen.", threadID);
			
			resetButtonID();
			
			setSeperatorInToolBar(threadID);
			// Used only in the log message: the separator sits between button separatorID and the
			// next number.
			final int hintererButton = separatorID+1;
			evaClient.getLogger().log(Level.FINEST, "Beende Thread {0} um Verschiebung der Buttons darzustellen, aktuelle Position: zwischen Button {1} und {2}.", new Object[]{
					threadID, separatorID, hintererButton
			});
		};
		this.evaClient.getSwExecutorService().submit(runnable);
	}

	public int getButtonID(){
		return buttonID;
	}
	
	public void resetButtonID(){
		buttonID = -1;
	}


	public boolean isRightSide() {
		return rightSide;
	}


	public boolean isFirstElement() {
		return firstElement;
	}


	public boolean isLastElement() {
		return lastElement;
	}


	/**
	 * Counts the distinct button IDs of the toolbar last chosen through isPrimary. The call also
	 * rebuilds that toolbar's separator list and may append a separator.
	 */
	public int getHighestButtonID() {
		return mapButtons().size();
	}

}
