/*
 * Builds a modal dialog in which the user picks workspaces from a list read from the EVA server
 * and passes the picked ones to the ButtonPasteFromDialog. The constructor runs initComponents,
 * which queries the connector, parses the reply into eioMap and builds the DualList, buttons and
 * key bindings, but only when a connection exists and at least one entry was found. showDialog
 * checks both conditions again and shows a message instead of the dialog when either fails. OK
 * sends the selection; Cancel, Escape and closing the window go through cancel(), which offers to
 * send a non-empty selection first.
 */
package de.dalredor.EVAClient.terminal;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.list.AbstractDualListModel;
import com.jidesoft.list.DualList;
import com.jidesoft.swing.JideTitledBorder;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.ButtonPasteFromDialog;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.module.rechnung.object.Tuple;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * Dialog in dem die Arbeitsplaetze, in denen die Symbolleiste ueberschrieben werden soll, ausgewaehlt werden koennen
 */
public class WorkspaceChooserDialog extends JDialog {

    private final String title = "Überschreibe Symbolleiste von anderen Arbeitsplätzen";
    private final EVAClient evaClient;
    private final EVAConnector connector;
    private final Logger logger;
    /**
     * Keyed by the text before the first space of each reply entry; a TreeMap orders these keys as
     * strings, so "1000" sorts before "300", and the list model keeps that order.
     */
    private final Map<String, String> eioMap = new TreeMap<>();
    /**
     * Starts with a model over null (size 0) so the field is never null; initComponents swaps in
     * the filled model once entries exist.
     */
    private final DualList buttonDualList = new DualList(new DualListModel(null));
    private final Border titleBorder = new PartialEtchedBorder(PartialEtchedBorder.LOWERED, SwingConstants.TOP);
    private ButtonPasteFromDialog buttonPaste;

    public WorkspaceChooserDialog(EVAClient evaClient, ButtonPasteFromDialog buttonPaste) {
        this.evaClient = evaClient;
	connector = evaClient.getEVAConnector();
        logger = evaClient.getLogger();

	this.buttonPaste = buttonPaste;
	initComponents();
    }

    private void initComponents() {
	// Without a connection nothing is built; showDialog repeats this check and shows an error
	// instead of an empty dialog.
	if (connector == null || connector.getEVADirect() == null) {
	    return;
	}

        try {
            // The reply is a single string split on the "$&" separator; the dollar sign must be
            // escaped because split takes a regex.
            String eioArray[] = connector.executeCommand(evaClient.getUCI(), "s x=299 f  s x=$O(^PRM(\"DEVVT\",x)) Q:x'?3.N  w:$D(^PRM(\"DEVVT\",x)) x,\" \",$G(^PRM(\"DEVVT\",x,\"NAME\")),\"$&\"").split("\\$&");
            String eioString;
            String name;
            for (String arbeitsplatz : eioArray) {
                // Pieces without a space, such as an empty remainder after a trailing separator,
                // are skipped.
                if (arbeitsplatz == null || arbeitsplatz.length() <= 0 || arbeitsplatz.indexOf(' ') == -1) {
                    continue;
                }
                // Example: "301 Empfang" gives key "301" and name "Empfang"; "301 " gives an empty
                // name.
                eioString = arbeitsplatz.substring(0, arbeitsplatz.indexOf(' '));
                name = (arbeitsplatz.length() >= arbeitsplatz.indexOf(' ') + 1)
                    ? arbeitsplatz.substring(arbeitsplatz.indexOf(' ') + 1) : "";
                // A repeated key overwrites the earlier name.
                eioMap.put(eioString, name);
            }
        } catch (RemoteException | MumpsExecuteException e) {
            // On failure the map keeps whatever was parsed before the exception, possibly nothing;
            // the error is only logged.
            logger.log(Level.WARNING, "Fehler beim Erstellen der Liste der EVA Arbeitsplätze", e);
        }

        // An empty map leaves the dialog without components; showDialog detects this and shows a
        // notice instead.
        if (eioMap.isEmpty()) {
            return;
        }

        // Conversion to the model drops keys that are not numeric.
        buttonDualList.setModel(new DualListModel(eioMap));
        buttonDualList.getOriginalListPane().setBorder(new JideTitledBorder(titleBorder, "Arbeitsplätze:"));
        buttonDualList.getSelectedListPane().setBorder(new JideTitledBorder(titleBorder,
                "Zu überschreibende Arbeitsplätze:"));
	buttonDualList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	buttonDualList.setButtonVisible("moveAllRight", true);
        buttonDualList.setVisibleRowCount(24);

        buttonDualList.setCellRenderer(new MyListCellRenderer());

        JButton okButton = new JButton(new AbstractActions.AbstractOkAction() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
                ArrayList<Tuple<Integer, String>> chosenWorkspaces = new ArrayList<Tuple<Integer, String>>();
		// Each selected index is resolved through the model to its Tuple, so the list sent matches
		// the entries the user moved across.
		for (int i : buttonDualList.getSelectedIndices()) {
                    chosenWorkspaces.add((Tuple) buttonDualList.getModel().getElementAt(i));
		}
		buttonPaste.sendChoosenWorkspaces(chosenWorkspaces);
		// The dialog is only hidden, not disposed.
		setVisible(false);
	    }
	});
        // Shared by the Cancel button and the Escape binding, so both ask about an unsent
        // selection.
        final Action cancelAction = new AbstractActions.AbstractCancelAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancel();
                setVisible(false);
            }

        };
        JButton cancelButton = new JButton(cancelAction);
        Border EMPTY_BORDER_5 = BorderFactory.createEmptyBorder(5, 5, 5, 5);

        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setAlignment(SwingConstants.RIGHT);
        buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
        buttonPanel.add(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        buttonPanel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);
        Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED,
                SwingConstants.TOP), EMPTY_BORDER_5);
        buttonPanel.setBorder(border);

        add(buttonDualList, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

	getRootPane().setBorder(EMPTY_BORDER_5);
	rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        rootPane.getActionMap().put("ESC", cancelAction);

	setTitle(title);
	setIconImages(evaClient.getIconImages());
        // Closing through the window frame also runs cancel; hiding then follows from the dialog's
        // default close operation.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
    }

    public void showDialog(Point location) {
        if (connector == null || connector.getEVADirect() == null) {
            // Same connection test as initComponents, because with no connection the dialog was
            // never built.
            OkDialog.getInstance(evaClient).showDialog(null, null, 2, "Symbolleiste", title,
                    "Es besteht keine Verbindung zum EVA Server.");
            return;
        }

	setResizable(true);
	setModal(true);
        pack();
	// Set after pack, so the packed size is kept when it already exceeds 640 by 480.
	setMinimumSize(new Dimension(640, 480));
	if (location != null) {
	    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	    // Shifts the dialog left just enough to stay on screen, e.g. x 1500, width 640, screen
	    // 1920: 1500 + 640 - 1920 = 220, so x becomes 1280. The caller's Point is changed in
	    // place.
	    if (location.x + getWidth() > screenSize.width) {
		location.x -= (location.x + getWidth() - screenSize.width);
	    }
	    // Same shift vertically, but 40 pixels above the bottom screen edge are kept free.
	    if (location.y + getHeight() > screenSize.height - 40) {
		location.y -= (location.y + getHeight() - screenSize.height + 40);
	    }
	    setLocation(location);
	} else {
	    setLocationRelativeTo(evaClient.getMainFrame());
	}
        // Checked after positioning so the notice appears at the adjusted location.
        if (eioMap.isEmpty()) {
            OkDialog.getInstance(evaClient).showDialog(null, location, 0, "Symbolleiste", title,
            	    "Es sind keine Arbeitsplätze vorhanden.");
            return;
        }
	setVisible(true);
    }

    private void cancel() {
	// Only asks when something has been moved to the selected list; otherwise cancelling just
	// closes.
	if (buttonDualList.getSelectedIndices().length > 0) {
	    String answer = JnaDialog.getInstance(evaClient).showDialog(this, null, "Symbolleiste", title,
                    "<html>Die Liste der zu kopierenden Buttons ist nicht leer. Sollen<br>"
		    + "die Buttons vor dem Schließen des Dialogs kopiert werden?</html>", "2", false, null);

	    // Only the answer "2" sends the selection; any other answer discards it.
	    if (answer.equals("2")) {
                ArrayList<Tuple<Integer, String>> chosenWorkspaces = new ArrayList<Tuple<Integer, String>>();
		for (int i : buttonDualList.getSelectedIndices()) {
		    chosenWorkspaces.add((Tuple) buttonDualList.getModel().getElementAt(i));
		}
		buttonPaste.sendChoosenWorkspaces(chosenWorkspaces);
	    }
	}
    }

    /**
     * Turns the string map into a list of Tuples with an Integer key, which the renderer and
     * sendChoosenWorkspaces both use.
     */
    private class DualListModel extends AbstractDualListModel {

        private ArrayList<Tuple<Integer, String>> symbolleisteArray;

        public DualListModel(Map<String, String> symbolleisteMap) {

            if (symbolleisteMap != null) {
                symbolleisteArray = new ArrayList<Tuple<Integer, String>>();
                for (Map.Entry<String, String> e : symbolleisteMap.entrySet()) {
                    try {
                        // Integer.valueOf drops leading zeros, so key "0301" is stored and shown
                        // as 301.
                        symbolleisteArray.add(new Tuple<Integer, String>(Integer.valueOf(e.getKey()), e.getValue()));
                    } catch (NumberFormatException ex) {
                        logger.log(Level.WARNING, "Nichtnumerischer Wert: ", ex);
                    }
                }
            } else {
                // A null map gives an empty model, which getSize reports as 0.
                symbolleisteArray = null;
            }
        }

        @Override
	public int getSize() {
            return (symbolleisteArray == null) ? 0 : symbolleisteArray.size();
        }

        @Override
        public Tuple<Integer, String> getElementAt(int index) {
            // An index past the end gives null instead of throwing.
            if (symbolleisteArray == null || index > symbolleisteArray.size() - 1) {
                return null;
            }
            return symbolleisteArray.get(index);
	}

	/**
	 * Returns the same element as getElementAt for every index.
	 */
	public Tuple<Integer, String> getValueAt(int index) {
            if (symbolleisteArray == null || index > symbolleisteArray.size() - 1) {
                return null;
            }

            return symbolleisteArray.get(index);
	}
    }

    private class MyListCellRenderer extends DefaultListCellRenderer {

	public MyListCellRenderer() {
	}

	@Override
	@SuppressWarnings("unchecked")
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
	    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	    // Renders each entry as number and name, e.g. "301 Empfang"; assumes every value is a
	    // Tuple.
	    String labelText = ((Tuple) value).getX() + " " + ((Tuple) value).getY();
	    setText(labelText);
	    return this;
	}
    }
}
