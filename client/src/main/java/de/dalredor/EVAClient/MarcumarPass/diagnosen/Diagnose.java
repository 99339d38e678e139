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
 * Erzeugt eine Auswahl der vorhandenen Diagnosen eines Patienten und ermöglicht
 * dessen Auswahl.
 *
 */
public final class Diagnose extends ICDDiagnose {

    /**
     * Container für die Auswahlliste der vorhandenen Diagnosen.
     */
    private final JPanel pDiagnosen = new JPanel();


    /**
     * Liste mit den vorhandenen Diagnosen eines ausgewählten Patienten.
     */
    private JList jlDiagnosen = new JList();


    /**
     * Scrollmöglichkeit für die Liste der Diagnosen
     */
    private JScrollPane scroller = new JScrollPane(jlDiagnosen,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);



    /**
     * Konstruktor, erzeugt DialogFenster für die Liste der vorhandenen Diagnosen
     * @param component übergeordnetes Fenster
     * @param diagnosen alle vorhandenen Diagnosen des Patienten
     * @param tfDiagnose Boxfeld für die Diagnose
     * @param xPosition X-Position der Dialogbox
     * @param yPosition Y-Position der Dialogbox
     */
    public Diagnose(Component component, Vector<String> diagnosen, JTextField tfDiagnose,
        int xPosition, int yPosition, Point pBildschirmOrt, List<Image> bilder) {
        // eigentlichen Konstruktor aufrufen, damit übergeordnete
        // Klasse ebenfalls initialisiert wird
        super(component, "Diagnose", diagnosen, tfDiagnose,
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
        // The second character must be "P" or a digit, so entries starting with "DD" are excluded
        // here. The "D" is stripped and the date rewritten, e.g. "DP240315#abc#Text" becomes
        // "P15.03.24#abc#Text".
        Vector<String> exDiagnosen = extrahiereDiagnosen("^DP?\\d.+$", "D");
        Vector<String> formDiagnosen = new Vector<>();

        // If nothing is found, only a popup at holeX/holeY next to the diagnosis field appears,
        // and the dialog is never made visible.
        if (exDiagnosen.isEmpty()) {
            JPopupMenu leereMenge = new JPopupMenu();
            JMenuItem eintrag = new JMenuItem("Es konnten keine Diagnosen gefunden werden.");
            leereMenge.add(eintrag);
            leereMenge.show(holeDiagnosenFeld(), holeX(), holeY());
        } else {
            // definiert max. Zeichenlänge der Diagnose für die Auswahlliste
            int erlaubte_textlaenge = 200;
            // The loop runs backwards, so the last entry of the input is shown first.
            for (int i = (exDiagnosen.size() - 1); i >= 0; i--) {
                // private Diagnosen mit vorangest. [ PD ] kennzeichnen
                if (exDiagnosen.get(i).startsWith("P")) {
                    // For example, "P15.03.24#abc#Text" becomes "15.03.24 [ PDabc ] Text" after
                    // the leading "P" is removed. formatiereDiagnose splits on the "] " inserted
                    // here.
                    String item = exDiagnosen.get(i).replaceFirst("#", " [ PD")
                        .replaceFirst("#", " ] ").replaceFirst("P", "");
                    // Entries of 200 or more characters are left out, not shortened. If all are
                    // dropped, the dialog opens with an empty list.
                    if (item.length() < erlaubte_textlaenge) {
                        formDiagnosen.add(item);
                    }
                } else { // übrige Diagnosen mit vorangest. [ D ] kennzeichnen
                    // For example, "15.03.24#abc#Text" becomes "15.03.24 [ Dabc ] Text".
                    String item = exDiagnosen.get(i).replaceFirst("#", " [ D")
                        .replaceFirst("#", " ] ");

                    if (item.length() < erlaubte_textlaenge) {
                        formDiagnosen.add(item);
                    }
                }
            }
            jlDiagnosen.setListData(formDiagnosen);
            jlDiagnosen.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Preselects the top entry so Enter works right away. On an empty list nothing is
            // selected.
            jlDiagnosen.setSelectedIndex(0);

            // Tastaturlistener für das Betätigen der <ENT>-Taste
            jlDiagnosen.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    // bei Betätigen der Enter-Taste den Inhalt des Diagnosenfeldes ersetzen
                    if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                        // wenn kein Eintrag ausgewählt wurde, nichts tun
                        if (jlDiagnosen.getSelectedIndex() >= 0
                                && jlDiagnosen.getSelectedIndex() >= jlDiagnosen.getMinSelectionIndex()
                                && jlDiagnosen.getSelectedIndex() <= jlDiagnosen.getMaxSelectionIndex()) {
                            // Reduces the list text to "code | text", then to at most 230
                            // characters.
                            String neuerInhalt = formatiereDiagnose((String) jlDiagnosen.getSelectedValue());
                            neuerInhalt = erstelleKurzfassung(neuerInhalt);

                            // wenn neue Auswahl nicht dem bisherigem Inhalt des Diagnosenfeldes
                            // entspricht und dieses Feld nicht leer ist, nachfragen, ob
                            // bisherigen Inhalt des Diagnosenfeldes ersetzen
                            if (!holeDiagnosenFeld().getText().equals(neuerInhalt)
                                && !holeDiagnosenFeld().getText().isEmpty()) {
                                // Asked only when the field holds a different, non-empty text.
                                String antwort = JnaDialog.getInstance(MarcumarPass.getEvaClient())
                                    .showDialog(
                                    jlDiagnosen, null, "MarcumarPass", "Diagnose übernehmen",
                                    "<html> Die Diagnose, die momentan im Feld steht, unterscheidet "
                                    + "sich von Ihrer Auwahl.<br/>Soll die <b>Auswahl</b> in das Diagnosenfeld "
                                    + "<b>übernommen</b> werden?</html>",
                                    "", false, null);
                                // Only the answer "2" writes the selection. With any other answer
                                // the field stays unchanged, and the window still closes.
                                if ("2".equals(antwort)) {                                    
                                    holeDiagnosenFeld().setText(neuerInhalt);
                                    // Cursor hinter das erste Zeichen setzen
                                    if (neuerInhalt.length() >= 1) {
                                        // setCaretPosition rejects positions beyond the text
                                        // length, hence the length check.
                                        holeDiagnosenFeld().setCaretPosition(1);
                                    }
                                }
                            } else { // Inhalt dabei trotzdem ins Diagnosenfeld eintragen
                                // An empty field, or one equal to the selection, is written
                                // without asking.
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
                // Only the left button takes over the selection; hovering has already moved it.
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
                    // Because the selection follows the pointer, Enter takes the row under the
                    // mouse. locationToIndex returns the nearest row, even below the last entry.
                    jlDiagnosen.setSelectedIndex(jlDiagnosen.locationToIndex(e.getPoint()));
                }
            });

            scroller.setViewportView(jlDiagnosen);

            // Liste der vorhandenen Diagnosen zum Panel, Panel
            // zum Container hinzufügen
            pDiagnosen.add(scroller);
            getContentPane().add(pDiagnosen);
            pack();
            // Modal dialog: this call, and with it the constructor, blocks until the window is
            // closed.
            setVisible(true);
        }
    }
}
