package de.dalredor.EVAClient.MarcumarPass.diagnosen;

import de.dalredor.EVAClient.MarcumarPass.MarcumarPass;
import de.dalredor.EVAClient.dialogs.JnaDialog;

import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

/**
 * Erzeugt eine Auswahl der vorhandenen Dauerdiagnosen eines Patienten und ermöglicht
 * dessen Auswahl.
 *
 */
public final class Dauerdiagnose extends ICDDiagnose {
    
    /**
     * Container für die Auswahlliste der vorhandenen Dauerdiagnosen.
     */
    private final JPanel pDiagnosen = new JPanel();


    /**
     * Liste mit den vorhandenen Dauerdiagnosen eines ausgewählten Patienten.
     */
    private JList jlDiagnosen = new JList();
    
    
    /**
     * Scrollmöglichkeit für die Liste der Dauerdiagnosen
     */
    private JScrollPane scroller = new JScrollPane(jlDiagnosen,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        
    
    
    /**
     * Konstruktor, erzeugt DialogFenster für die Liste der vorhandenen Dauerdiagnosen
     * @param component übergeordnetes Fenster
     * @param diagnosen alle vorhandenen Diagnosen des Patienten
     * @param tfDiagnose Boxfeld für die Diagnose
     * @param xPosition X-Position der Dialogbox
     * @param yPosition Y-Position der Dialogbox
     */
    public Dauerdiagnose(Component component, Vector<String> diagnosen, JTextField tfDiagnose,
        int xPosition, int yPosition, Point pBildschirmOrt, List<Image> bilder) {
        // eigentlichen Konstruktor aufrufen, damit übergeordnete 
        // Klasse ebenfalls initialisiert wird
        super(component, "Dauerdiagnose", diagnosen, tfDiagnose,
            xPosition, yPosition, pBildschirmOrt, bilder);
        // Anzeige erzeugen
        erstelleAnzeige();        
    }
    
      
    /**
     * Überschreibt die abstrakte Methode, erzeugt die PopupAnzeige mit Auswahl der vorhandenen
     * Diagnosen
     */
    @Override
    public final void erstelleAnzeige() {
        // Only entries that start with "DD", then an optional "P", then a digit are taken.
        // extrahiereDiagnosen strips the "DD", rewrites the six-digit date as TT.MM.JJ and keeps a
        // leading "P", e.g. "DDP240315#abc#Text" becomes "P15.03.24#abc#Text".
        Vector<String> exDiagnosen = extrahiereDiagnosen("^DDP?\\d.+$", "DD");
        Vector<String> formDiagnosen = new Vector<String>();

        // If nothing is found, only a popup next to the diagnosis field appears and the dialog is
        // never made visible, so the constructor returns at once.
        if (exDiagnosen.isEmpty()) {
            // The popup is placed at holeX/holeY relative to the diagnosis field, not at the
            // dialog's screen location.
            JPopupMenu leereMenge = new JPopupMenu();
            JMenuItem eintrag = new JMenuItem("Es konnten keine Dauerdiagnosen gefunden werden.");
            leereMenge.add(eintrag);
            leereMenge.show(holeDiagnosenFeld(), holeX(), holeY());            
        } else {
            // definiert max. Zeichenlänge der Diagnose für die Auswahlliste
            int erlaubte_textlaenge = 200;
            
            // The loop runs backwards, so the last entry of the input is shown first.
            for (int i = (exDiagnosen.size() - 1); i >= 0; i--) {
                // private Diagnosen mit vorangest. [ PDiagnose ] kennzeichnen
                if (exDiagnosen.get(i).startsWith("P")) {
                    // Both "#" are replaced in turn, then the leading "P" is removed, e.g.
                    // "P15.03.24#abc#Text" becomes "15.03.24 [ PDiagnose abc] Text".
                    // formatiereDiagnose later splits on the "] " inserted here.
                    String item = exDiagnosen.get(i).replaceFirst("#", " [ PDiagnose ")
                        .replaceFirst("#", "] ").replaceFirst("P", "");
                    // Entries of 200 or more characters are left out rather than shortened. If
                    // every entry is dropped, the dialog still opens with an empty list.
                    if (item.length() < erlaubte_textlaenge) {
                        formDiagnosen.add(item);
                    }
                } else { // übrige Diagnosen mit vorangest. [ Diagnose ] kennzeichnen
                    // Same marking without the "P" step, e.g. "15.03.24#abc#Text" becomes
                    // "15.03.24 [ Diagnose abc] Text".
                    String item = exDiagnosen.get(i).replaceFirst("#", " [ Diagnose ")
                        .replaceFirst("#", "] ");
                    
                    if (item.length() < erlaubte_textlaenge) {
                        formDiagnosen.add(item);
                    }                    
                }                        
            }
            jlDiagnosen.setListData(formDiagnosen);
            jlDiagnosen.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Preselects the top entry so Enter works without touching the mouse. On an empty list
            // this selects nothing.
            jlDiagnosen.setSelectedIndex(0);
                        
            // Tastaturlistener für das Betätigen der <ENT>-Taste
            jlDiagnosen.addKeyListener(new KeyAdapter() {                
                @Override
                public void keyPressed(KeyEvent e) {
                    // bei Betätigen der Enter-Taste den Inhalt des Diagnosenfeldes ersetzen
                    if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                        // Wurde kein Eintrag ausgewählt, nichts tun
                        if (jlDiagnosen.getSelectedIndex() >= 0
                                && jlDiagnosen.getSelectedIndex() >= jlDiagnosen.getMinSelectionIndex() 
                                && jlDiagnosen.getSelectedIndex() <= jlDiagnosen.getMaxSelectionIndex()) {
                            // Turns the list text into "code | text" and then limits it to 230
                            // characters.
                            String neuerInhalt = formatiereDiagnose((String) jlDiagnosen.getSelectedValue());
                            neuerInhalt = erstelleKurzfassung(neuerInhalt);                                        

                            // wenn neue Auswahl nicht dem bisherigem Inhalt des Diagnosenfeldes
                            // entspricht und dieses Feld nicht leer ist, nachfragen, ob
                            // bisherigen Inhalt des Diagnosenfeldes ersetzen
                            if (!holeDiagnosenFeld().getText().equals(neuerInhalt) 
                                && !holeDiagnosenFeld().getText().isEmpty()) {
                                // Reached only when the field already holds a different, non-empty
                                // text.
                                String antwort = JnaDialog.getInstance(MarcumarPass.getEvaClient())
                                    .showDialog(
                                    jlDiagnosen, null, "MarcumarPass", "Diagnose übernehmen",
                                    "<html> Die Diagnose, die momentan im Feld steht, unterscheidet "
                                    + "sich von Ihrer Auwahl.<br/>Soll die <b>Auswahl</b> in das Diagnosenfeld "
                                    + "<b>übernommen</b> werden?</html>",
                                    "", false, null);
                                // Only the answer "2" takes over the selection. Any other answer
                                // leaves the field unchanged, but the window is closed either way.
                                if ("2".equals(antwort)) {                                    
                                    holeDiagnosenFeld().setText(neuerInhalt);
                                    // Cursor hinter das erste Zeichen setzen
                                    if (neuerInhalt.length() >= 1) {
                                        // setCaretPosition rejects a position beyond the text
                                        // length, hence the length check.
                                        holeDiagnosenFeld().setCaretPosition(1);
                                    }
                                }
                            } else { // Inhalt dabei trotzdem ins Diagnosenfeld eintragen
                                // An empty field, or one that already equals the selection, is
                                // overwritten without asking.
                                holeDiagnosenFeld().setText(neuerInhalt);
                                if (neuerInhalt.length() >= 1) {
                                    holeDiagnosenFeld().setCaretPosition(1);
                                }
                            }                            
                            // Fenster schliessen
                            dispose();                                    
                        }

                    }
                }
            });
            
            // Mausklicklistener für das Auswählen eines Eintrages aus der Liste
            jlDiagnosen.addMouseListener(new MouseAdapter() {
                // Same takeover as for Enter, but only for the left mouse button. Hovering already
                // moves the selection (see the motion listener below).
                @Override
                public void mousePressed(MouseEvent e) {
                    // bei linksseitigem Mausklick den Inhalt des Diagnosen-Feldes ersetzen
                    if (e.getButton() == MouseEvent.BUTTON1) {
                        // wurde kein Eintrag ausgewählt, nichts tun
                        if (jlDiagnosen.getSelectedIndex() >= 0
                                && jlDiagnosen.getSelectedIndex() >= jlDiagnosen.getMinSelectionIndex() 
                                && jlDiagnosen.getSelectedIndex() <= jlDiagnosen.getMaxSelectionIndex()) {
                            String neuerInhalt = formatiereDiagnose((String) jlDiagnosen.getSelectedValue());
                            neuerInhalt = erstelleKurzfassung(neuerInhalt);                                        

                            // wenn neue Auswahl nicht dem bisherigem Inhalt des Diagnosenfeldes
                            // entspricht und dieses Feld nicht leer ist, nachfragen, ob
                            // bisherigen Inhalt des Diagnosenfeldes ersetzen
                            if (!holeDiagnosenFeld().getText().equals(neuerInhalt) 
                                && !holeDiagnosenFeld().getText().isEmpty()) {
                                String antwort = JnaDialog.getInstance(MarcumarPass.getEvaClient())
                                    .showDialog(
                                    jlDiagnosen, null, "MarcumarPass", "Diagnose übernehmen",
                                    "<html> Die Diagnose, die momentan im Feld steht, unterscheidet "
                                    + "sich von Ihrer Auwahl.<br/>Soll die <b>Auswahl</b> in das Diagnosenfeld "
                                    + "<b>übernommen</b> werden?</html>",
                                    "", false, null);
                                if ("2".equals(antwort)) {                                    
                                    holeDiagnosenFeld().setText(neuerInhalt);
                                    // Cursor hinter das erste Zeichen setzen
                                    if (neuerInhalt.length() >= 1) {
                                        holeDiagnosenFeld().setCaretPosition(1);
                                    }
                                }
                            } else { // Inhalt dabei trotzdem ins Diagnosenfeld eintragen
                                holeDiagnosenFeld().setText(neuerInhalt);
                                if (neuerInhalt.length() >= 1) {
                                    holeDiagnosenFeld().setCaretPosition(1);
                                }
                            }                            
                            // Fenster schliessen
                            dispose();                                    
                        }
                    }
                }
            });
            
            // Mausbewegungslistener für das Selektieren des jeweiligen Eintrages aus der Liste
            jlDiagnosen.addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    // locationToIndex returns the row nearest the pointer, so the selection also
                    // follows when the pointer is below the last entry. Enter then takes that row.
                    jlDiagnosen.setSelectedIndex(jlDiagnosen.locationToIndex(e.getPoint()));                                
                }
            });

            scroller.setViewportView(jlDiagnosen);

            // Liste der vorhandenen Dauerdiagnosen zum Panel, Panel
            // zum Container hinzufügen
            pDiagnosen.add(scroller);
            getContentPane().add(pDiagnosen);
            // Sizes the dialog to the list before it is shown.
            pack();
            // The dialog is modal, so this call, and with it the constructor, blocks until the
            // window is closed.
            setVisible(true);
        }
    }
}
