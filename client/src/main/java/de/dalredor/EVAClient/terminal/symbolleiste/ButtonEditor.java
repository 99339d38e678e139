/*
 * Edits one button of a terminal toolbar, either in the primary bar or in the secondary bar that
 * hangs below a primary button, and stores it as nodes under ^PRM("SYML2",EIO,...) on the
 * application server. The constructor builds the modal form, reads the bar's highest position to
 * bound the position spinner, and then calls load(), which fills the controls from the stored
 * nodes. Every change to a control calls updateBeispielButton(), so the preview button always
 * mirrors the form. OK and Apply call save(), which deletes the button's subtree, rewrites it, and
 * moves the button if its position changed. Cancel and Esc delete the node of a button that is
 * still new.
 */
package de.dalredor.EVAClient.terminal.symbolleiste;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.PartialSide;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.CustomIconHelper;
import de.dalredor.EVAClient.helpers.IconResource;
import de.dalredor.EVAClient.helpers.IconSelectDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.terminal.KeySelectionDialog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog that owns all editing state for a single button. primaryButtonID and
 * secondaryButtonID together address the stored node, and save() may change them after a
 * successful move.
 */
public class ButtonEditor extends javax.swing.JDialog
{
  /** Maximale Anzahl der anzuzeigenden Zeichen im Feld Beschriftung. */
  private static final int MAX_LEN_BESCHRIFTUNG = 30;
  /** Maximale Anzahl der anzuzeigenden Zeichen im Feld Quickinfo (Tooltip). */
  private static final int MAX_LEN_TOOLTIP = 250;

  /** Anzuzeigende Schriftfarbe des Buttons. */
  private Color fgColor = Color.black;
  /** Anzuzeigende Hintergrundfarbe des Buttons. */
  private Color bgColor = Color.white;

  /** Buttonnummer in der primären Symbolleiste. */
  private int primaryButtonID;

  /** Buttonnummer in der sekundären Symbolleiste. Ist der Wert 0, befindet
   *  sich der Button in der primären Symbolleiste. */
  private int secondaryButtonID;

  /** Referenz auf den EVAClient. */
  private final EVAClient evaClient;
  /**
   * Taken from the client so that every message from this editor goes to the client's log.
   */
  private final Logger logger;
  /** Referenz auf die zugehörige Symbolleiste. */
  private final Symbolleiste symbolleiste;
  /** Gibt an, ob es sich um einen neuen Button handelt, der noch nicht 
   *  abgespeichert ist. */
  private boolean isNew;

  /** Gibt an, ob der letzte Speichervorgang fehlgeschlagen ist. */
  private boolean saveFailed;

  /** Liste aller Icons aus dem Iconpool. */
  private List<IconResource> iconResourceList;

  /** iconResource enthält die Daten des ausgewählten Icons. */
  private IconResource iconResource;

  /** Button zum Auswählen eines Icons. */
  private JButton iconButton;

  /**
   * Display mode of the button: text only, icon and text, or icon only. Their action listeners
   * enable or disable the icon and label controls, and load() chooses one with doClick() so those
   * listeners also run.
   */
  private final JRadioButton rdbtnNurText;
  private final JRadioButton rdbtnIconText;
  private final JRadioButton rdbtnNurIcon;

  /**
   * Label text. Its document listener refreshes the preview on every keystroke, and both save()
   * and the preview cut it to MAX_LEN_BESCHRIFTUNG characters.
   */
  private JTextField txtBeschriftung;
  private JTextArea txtToolTip;
  private JTextField txtBefehlsfolge;
  private JCheckBox chckbxEVABefehl;
  private JCheckBox chckbxBenutzerdefinierteSchriftfarbe;
  private JCheckBox chckbxBenutzerdefinierteHintergrundfarbe;
  private JButton btnSchriftfarbeAuswaehlen;
  private JButton btnHintergrundfarbeAuswaehlen;
  /**
   * Target position of the button within its bar. Its model is bounded by the number of buttons
   * that the server reports, and save() moves the button when the value differs from the current
   * ID.
   */
  private final JSpinner spinnerPosition;

  /**
   * Preview that shows label, icon, colours and tooltip the way the toolbar would show them.
   */
  private final JButton beispielButton;

  private final JLabel lblBeschriftung;
  private final JLabel lblVorschau;
  private final JLabel lblBefehlsfolge;
  private final JLabel lblEvabefehl;
  private final JLabel lblSchriftfarbe;
  private final JLabel lblHintergrundfarbe;
  private final JLabel lblPosition;
  private final JLabel lblToolTip;

  /**
   * Groups the three display modes so that exactly one of them is selected.
   */
  private final ButtonGroup btnGrpDarstellung;
  /**
   * Lets the button either send a command sequence or open a submenu, never both.
   */
  private final ButtonGroup btnGrpBefehlsfolgeOderUntermenue;
  private final JRadioButton rdbtnBefehlsfolge;
  private JRadioButton rdbtnUntermen;

  private final JButton btnDeleteBefehlsfolge;
  private final JButton btnKeySelection;
  private final JButton btnMacroRecorder;

  /**
   * OK saves with a backup and closes only when saving did not fail. It is also the root pane's
   * default button, so Enter triggers it.
   */
  private final JButton okButton;
  private final JButton applyButton;
  private final JButton cancelButton;

  /**
   * Holds the whole form in a MigLayout grid of two columns, with labels on the left and controls
   * on the right.
   */
  private final JPanel contentPanel;

  /**
   * Create the dialog.
   */
  public ButtonEditor(final EVAClient evaClient, final Symbolleiste symbolleiste, int primaryButtonID, int secondaryButtonID, boolean isNew, Point location) throws RemoteException, MumpsExecuteException
  {
    // All fields that later callbacks and load()/save() depend on are assigned before any control
    // is built.
    this.evaClient = evaClient;
    this.logger = evaClient.getLogger();
    this.symbolleiste = symbolleiste;
    this.primaryButtonID = primaryButtonID;
    this.secondaryButtonID = secondaryButtonID;
    this.isNew = isNew;

    // Liste mit allen Icons laden
    iconResourceList = Icons.getIconResourceList();
    // das erste Icon im Iconpool wird vorausgewählt
    iconResource = iconResourceList.get(0);

    // Starts with a default label and a column width equal to the stored maximum of 30 characters.
    txtBeschriftung = new JTextField("Neuer Button", MAX_LEN_BESCHRIFTUNG);
    // Every kind of document change (insert, remove, attribute change) triggers the same preview
    // refresh, so the preview never lags behind the text.
    txtBeschriftung.getDocument().addDocumentListener(new DocumentListener()
    {
      @Override
      public void removeUpdate(DocumentEvent e)
      {
        updateBeispielButton();
      }

      @Override
      public void insertUpdate(DocumentEvent e)
      {
        updateBeispielButton();
      }

      @Override
      public void changedUpdate(DocumentEvent e)
      {
        updateBeispielButton();
      }
    });
    lblBeschriftung = new JLabel("Beschriftung");
    lblBeschriftung.setDisplayedMnemonic(KeyEvent.VK_H);
    lblBeschriftung.setLabelFor(txtBeschriftung);

    // Shows the preselected icon (the first entry of the icon pool, so that list must not be
    // empty). The button stays disabled until a display mode with an icon is chosen.
    iconButton = new JButton("Icon-Auswahl", iconResource.getIconImage());
    iconButton.setEnabled(false);
    iconButton.setMnemonic(KeyEvent.VK_W);
    iconButton.setToolTipText("Icon-Auswahl");
    iconButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          // The wait cursor covers only the construction of the selection dialog, which receives
          // the full icon list. The normal cursor returns before the user starts choosing.
          setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

          IconSelectDialog iconSelectDialog = new IconSelectDialog(evaClient, iconResourceList);

          setCursor(Cursor.getDefaultCursor());

          IconResource newIconResource = iconSelectDialog.enableDialog(evaClient.getTerminalPanel().getTerminalFrame(), iconResource);
          // A null result means the user made no choice, and the current icon is kept. Custom
          // icons are loaded through CustomIconHelper by size and name, while pool icons bring
          // their own image.
          if(newIconResource != null)
          {
            iconResource = newIconResource;
            if(iconResource.getIconContext().equalsIgnoreCase("customIcon")) //Basierend auf dem CustomIcon-Context
            {
              iconButton.setIcon(CustomIconHelper.getCustomIcon(iconResource.getIconSize(), iconResource.getIconName()));
            }
            else
            {
              iconButton.setIcon(iconResource.getIconImage());
            }

            updateBeispielButton();
          }

          // The toolbar and the terminal panel are refreshed after every selection dialog, even
          // when it was cancelled.
          evaClient.getTerminalPanel().updateSymbolleiste();
          
          evaClient.getTerminalPanel().repaint();
          evaClient.getTerminalPanel().getSymbolleistenPanel().repaint();
        }
        catch(IOException ex)
        {
          // Only an IOException from the icon selection is caught here. The editor stays open and
          // the icon is unchanged.
          logger.log(Level.SEVERE, "IconSelectManager konnte nicht geöffnet werden", ex);
        }
      }
    });

    rdbtnNurText = new JRadioButton("Nur Text");
    rdbtnNurText.setMnemonic(KeyEvent.VK_R);
    // Text only is the default. load() leaves it selected when no VIEW node exists, because save()
    // writes no VIEW node for this mode.
    rdbtnNurText.setSelected(true);
    rdbtnNurText.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Text only: the icon can't be chosen, the label can be edited.
        iconButton.setEnabled(false);
        txtBeschriftung.setEnabled(true);
        updateBeispielButton();
      }
    });

    rdbtnIconText = new JRadioButton("Icon & Text");
    rdbtnIconText.setMnemonic(KeyEvent.VK_X);
    rdbtnIconText.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Icon and text: both the icon choice and the label are editable.
        iconButton.setEnabled(true);
        txtBeschriftung.setEnabled(true);
        updateBeispielButton();
      }
    });

    rdbtnNurIcon = new JRadioButton("Nur Icon");
    rdbtnNurIcon.setMnemonic(KeyEvent.VK_I);
    rdbtnNurIcon.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Icon only: the label field is disabled, but its text is kept and is still saved. The
        // preview uses it as the tooltip when no quick info is set.
        iconButton.setEnabled(true);
        txtBeschriftung.setEnabled(false);
        updateBeispielButton();
      }
    });

    btnGrpDarstellung = new ButtonGroup();
    btnGrpDarstellung.add(rdbtnNurText);
    btnGrpDarstellung.add(rdbtnIconText);
    btnGrpDarstellung.add(rdbtnNurIcon);

    txtBefehlsfolge = new JTextField();
    txtBefehlsfolge.setColumns(10);
    // A monospaced font two points larger than the default, so that key codes and spaces in the
    // command sequence are easy to tell apart.
    txtBefehlsfolge.setFont(evaClient.getPlainMonospacedFont().deriveFont(Font.PLAIN, txtBefehlsfolge.getFont().getSize() + 2));
    
    lblBefehlsfolge = new JLabel("Befehlsfolge");
    lblBefehlsfolge.setDisplayedMnemonic(KeyEvent.VK_F);
    lblBefehlsfolge.setLabelFor(txtBefehlsfolge);

    rdbtnBefehlsfolge = new JRadioButton("Befehlsfolge");
    rdbtnBefehlsfolge.setSelected(true);
    rdbtnBefehlsfolge.setMnemonic(KeyEvent.VK_B);

    rdbtnUntermen = new JRadioButton("Untermenü");
    rdbtnUntermen.setMnemonic(KeyEvent.VK_U);
    // A secondary button can't open a further submenu, so this option is disabled whenever the
    // button belongs to the secondary bar.
    if(this.secondaryButtonID > 0)  //Keine tieferen Untermenüs werden unterstützt
    {
      rdbtnUntermen.setEnabled(false);
    }

    // Item listener rather than action listener, so that programmatic selection in load() also
    // toggles the command controls. Selecting the submenu option disables every command-sequence
    // control, and selecting the command option re-enables them.
    rdbtnUntermen.addItemListener(new ItemListener()
    {
      @Override
      public void itemStateChanged(ItemEvent e)
      {
        btnDeleteBefehlsfolge.setEnabled(!rdbtnUntermen.isSelected());
        txtBefehlsfolge.setEnabled(!rdbtnUntermen.isSelected());
        chckbxEVABefehl.setEnabled(!rdbtnUntermen.isSelected());
        btnKeySelection.setEnabled(!rdbtnUntermen.isSelected());
        btnMacroRecorder.setEnabled(!rdbtnUntermen.isSelected());
        updateBeispielButton();
      }
    });

    btnGrpBefehlsfolgeOderUntermenue = new ButtonGroup();
    btnGrpBefehlsfolgeOderUntermenue.add(rdbtnBefehlsfolge);
    btnGrpBefehlsfolgeOderUntermenue.add(rdbtnUntermen);

    btnDeleteBefehlsfolge = new JButton();
    btnDeleteBefehlsfolge.setToolTipText("Befehlsfolge löschen");
    btnDeleteBefehlsfolge.setIcon(Icons.getImageIcon("16", "actions", "edit-clear-locationbar-rtl"));
    btnDeleteBefehlsfolge.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Clears the command field and returns focus to it so that typing can continue at once.
        txtBefehlsfolge.setText(null);
        txtBefehlsfolge.requestFocusInWindow();
      }
    });

    btnKeySelection = new JButton("Tastaturkodes");
    btnKeySelection.setMnemonic(KeyEvent.VK_K);
    btnKeySelection.setToolTipText("Auswahl Tastaturkodes");
    btnKeySelection.setIcon(Icons.getImageIcon("16", "apps", "preferences-desktop-keyboard"));
    btnKeySelection.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Inserts the key codes returned by the selection dialog at the caret and selects them,
        // from the old caret position to where the caret now stands, so the insertion is visible.
        // An invalid caret position falls back to replacing the whole field with the codes.
        String befehle = new KeySelectionDialog().showDialog(evaClient);
        try
        {
          int cp = txtBefehlsfolge.getCaretPosition();
          txtBefehlsfolge.getDocument().insertString(cp, befehle, null);
          txtBefehlsfolge.setSelectionStart(cp);
          txtBefehlsfolge.setSelectionEnd(txtBefehlsfolge.getCaretPosition());
        }
        catch(BadLocationException ignore)
        {
          txtBefehlsfolge.setText(befehle);
        }
        txtBefehlsfolge.requestFocusInWindow();
      }
    });

    btnMacroRecorder = new JButton("Makro-Rekorder");
    btnMacroRecorder.setMnemonic(KeyEvent.VK_M);
    btnMacroRecorder.setToolTipText("Makro-Rekorder starten");
    btnMacroRecorder.setIcon(Icons.getImageIcon("16", "actions", "media-record"));
    btnMacroRecorder.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Hands this editor to the terminal's macro recorder, which can report back through
        // setBefehlszeile() and setEVABefehl().
        evaClient.getTerminalPanel().startMacroRecorder(ButtonEditor.this);
      }
    });

    lblEvabefehl = new JLabel("EVA-Befehl");

    chckbxEVABefehl = new JCheckBox("Befehlsfolge für ==>");
    chckbxEVABefehl.setMnemonic(KeyEvent.VK_E);

    chckbxBenutzerdefinierteSchriftfarbe = new JCheckBox("Benutzerdefiniert");
    chckbxBenutzerdefinierteSchriftfarbe.setSelected(false);
    chckbxBenutzerdefinierteSchriftfarbe.addItemListener(new ItemListener()
    {
      @Override
      public void itemStateChanged(ItemEvent e)
      {
        // The colour chooser is only reachable while a custom foreground colour is enabled, and
        // the preview falls back to the default colour when the box is cleared.
        btnSchriftfarbeAuswaehlen.setEnabled(chckbxBenutzerdefinierteSchriftfarbe.isSelected());
        updateBeispielButton();
      }
    });
    chckbxBenutzerdefinierteSchriftfarbe.setMnemonic(KeyEvent.VK_N);

    lblSchriftfarbe = new JLabel("Schriftfarbe");
    lblSchriftfarbe.setDisplayedMnemonic(KeyEvent.VK_S);
    lblSchriftfarbe.setLabelFor(chckbxBenutzerdefinierteSchriftfarbe);

    btnSchriftfarbeAuswaehlen = new JButton("Auswählen");
    btnSchriftfarbeAuswaehlen.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Cancelling the chooser returns null, which keeps the previous colour. The preview is
        // refreshed in both cases.
        Color tempColor = JColorChooser.showDialog(ButtonEditor.this, "Schriftfarbe auswählen", fgColor);
        if(tempColor != null)
        {
          fgColor = tempColor;
        }
        updateBeispielButton();
      }
    });
    // Disabled at first to match the unchecked custom box. load() enables it indirectly by
    // selecting the box.
    btnSchriftfarbeAuswaehlen.setEnabled(false);
    btnSchriftfarbeAuswaehlen.setMnemonic(KeyEvent.VK_A);

    chckbxBenutzerdefinierteHintergrundfarbe = new JCheckBox("Benutzerdefiniert");
    chckbxBenutzerdefinierteHintergrundfarbe.setSelected(false);
    chckbxBenutzerdefinierteHintergrundfarbe.addItemListener(new ItemListener()
    {
      @Override
      public void itemStateChanged(ItemEvent e)
      {
        btnHintergrundfarbeAuswaehlen.setEnabled(chckbxBenutzerdefinierteHintergrundfarbe.isSelected());
        updateBeispielButton();
      }
    });
    chckbxBenutzerdefinierteHintergrundfarbe.setMnemonic(KeyEvent.VK_T);

    lblHintergrundfarbe = new JLabel("Hintergrundfarbe");
    lblHintergrundfarbe.setDisplayedMnemonic(KeyEvent.VK_G);
    lblHintergrundfarbe.setLabelFor(chckbxBenutzerdefinierteHintergrundfarbe);

    btnHintergrundfarbeAuswaehlen = new JButton("Auswählen");
    btnHintergrundfarbeAuswaehlen.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Same pattern as the foreground colour: a null result from the chooser keeps the old
        // background colour.
        Color tempColor = JColorChooser.showDialog(ButtonEditor.this, "Hintergrundfarbe auswählen", bgColor);
        if(tempColor != null)
        {
          bgColor = tempColor;
        }
        updateBeispielButton();
      }
    });
    btnHintergrundfarbeAuswaehlen.setMnemonic(KeyEvent.VK_L);
    btnHintergrundfarbeAuswaehlen.setEnabled(false);

    spinnerPosition = new JSpinner();

    //maximal gültige Positionsnummer auslesen (Anzahl aller Buttons in der 
    //primären bzw. sekundären Symbolleiste)
    int maxPos = secondaryButtonID > 0 ? secondaryButtonID : primaryButtonID;
    try
    {
      // MUMPS $ORDER with direction -1 returns the last subscript below the bar's node: "DEFAULT"
      // for the primary bar, or the primary button number for its secondary bar. Adding 0 turns an
      // empty result into 0.
      final String cmd = "w $O(^PRM(\"SYML2\"," + evaClient.getEIO() + "," + (secondaryButtonID > 0 ? primaryButtonID : "\"DEFAULT\"") + ",\"\"),-1)+0";
      // Example: primary button 3 and a last stored subscript of 7 give a spinner starting at 3
      // with range 1..7.
      maxPos = Integer.parseInt(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd));
      // The maximum is raised to at least the button's own number, so that the model's initial
      // value lies inside its bounds.
      if(maxPos < (secondaryButtonID > 0 ? secondaryButtonID : primaryButtonID))
      {
        maxPos = secondaryButtonID > 0 ? secondaryButtonID : primaryButtonID;
      }
      // The spinner starts at the current ID and steps by 1 between position 1 and the highest
      // position.
      spinnerPosition.setModel(new SpinnerNumberModel(secondaryButtonID > 0 ? secondaryButtonID : primaryButtonID, 1, maxPos, 1));
    }
    catch(IllegalArgumentException e)
    {
      // Also covers a NumberFormatException from a non-numeric server reply. The spinner then
      // keeps its default model, starting at 0, which save() treats as "do not move".
      logger.log(Level.WARNING, "Die maximale Buttonanzahl der Symbolleiste konnte nicht ermittelt werden", e);
    }

    spinnerPosition.setToolTipText("Position des Buttons");
    // Disables the spinner's text editor, so the position can only be changed with the arrows.
    spinnerPosition.getEditor().setEnabled(false);
    
    lblPosition = new JLabel("Position");
    lblPosition.setDisplayedMnemonic(KeyEvent.VK_P);
    lblPosition.setLabelFor(spinnerPosition);

    // Three visible rows with line wrap. The document listener keeps the preview tooltip in step
    // with the text.
    txtToolTip = new JTextArea(3, 0);
    txtToolTip.setToolTipText("<html>Anzeige einer Quickinfo (Tooltip)."
                              + "<br>Der Text kann mit HTML formartiert werden.</html>");
    txtToolTip.setLineWrap(true);
    txtToolTip.getDocument().addDocumentListener(new DocumentListener()
    {
      @Override
      public void removeUpdate(DocumentEvent e)
      {
        updateBeispielButton();
      }

      @Override
      public void insertUpdate(DocumentEvent e)
      {
        updateBeispielButton();
      }

      @Override
      public void changedUpdate(DocumentEvent e)
      {
        updateBeispielButton();
      }
    });

    lblToolTip = new JLabel("Quickinfo");
    lblToolTip.setDisplayedMnemonic(KeyEvent.VK_Q);
    lblToolTip.setLabelFor(txtToolTip);

    lblVorschau = new JLabel("Vorschau");

    // The preview starts with the same text as the label field, so the two match before the first
    // refresh.
    beispielButton = new MyJButton("Neuer Button", 0, 0);

    contentPanel = new JPanel();
    // Two growing columns and one row per form line. Controls with flowx share a cell with the
    // controls added after them to that cell.
    contentPanel.setLayout(new MigLayout("", "[69px,grow][69px,grow]", "[28px][][][16px][][][][][][grow]"));
    contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    {
      contentPanel.add(lblBeschriftung, "cell 0 0, flowy, alignx left, aligny center");
      contentPanel.add(txtBeschriftung, "cell 1 0, flowx, growx, alignx center");
      contentPanel.add(iconButton, "cell 1 0, gap left para");
      contentPanel.add(rdbtnNurText, "cell 1 1, flowx");
      contentPanel.add(rdbtnIconText, "cell 1 1, gap left para");
      contentPanel.add(rdbtnNurIcon, "cell 1 1, gap left para");
      contentPanel.add(new JLabel("Aktion"), "cell 0 2, alignx left, aligny center");
      contentPanel.add(rdbtnBefehlsfolge, "cell 1 2, flowx, alignx left");
      contentPanel.add(rdbtnUntermen, "cell 1 2, gap left para, alignx center");
      contentPanel.add(lblBefehlsfolge, "cell 0 3, alignx left, aligny center");
      contentPanel.add(txtBefehlsfolge, "cell 1 3,flowx, growx, aligny center");
      contentPanel.add(btnDeleteBefehlsfolge, "cell 1 3");
      contentPanel.add(btnKeySelection, "cell 1 4");
      contentPanel.add(btnMacroRecorder, "cell 1 4, gap left para");
      contentPanel.add(lblEvabefehl, "cell 0 5");
      contentPanel.add(chckbxEVABefehl, "cell 1 5");
      contentPanel.add(lblSchriftfarbe, "cell 0 6");
      contentPanel.add(chckbxBenutzerdefinierteSchriftfarbe, "cell 1 6, flowx");
      contentPanel.add(btnSchriftfarbeAuswaehlen, "cell 1 6, gap para");
      contentPanel.add(lblHintergrundfarbe, "cell 0 7");
      contentPanel.add(chckbxBenutzerdefinierteHintergrundfarbe, "cell 1 7, flowx");
      contentPanel.add(btnHintergrundfarbeAuswaehlen, "cell 1 7, gap para");
      contentPanel.add(lblPosition, "cell 0 8");
      contentPanel.add(spinnerPosition, "cell 1 8");

      contentPanel.add(lblToolTip, "cell 0 9");
      JScrollPane scrollPaneToolTip = new JScrollPane(txtToolTip);
      contentPanel.add(scrollPaneToolTip, "cell 1 9, growx");

      contentPanel.add(lblVorschau, "cell 0 10");
      contentPanel.add(beispielButton, "cell 1 10");
    }

    // Applies the icon-size variant to the panel, then updateComponentTreeUI re-applies the look
    // and feel so the change takes effect.
    Icons.setContainerSizeVariant(contentPanel);
    SwingUtilities.updateComponentTreeUI(contentPanel);

    okButton = new JButton(new AbstractActions.AbstractOkAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // save(true) first makes a backup of the toolbar. The dialog stays open when saving
        // failed, so the input is not lost.
        save(true);
        if(!saveFailed)
        {
          dispose();
        }
      }
    });

    applyButton = new JButton(new AbstractActions.AbstractApplyAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Clearing isNew before saving means a later Cancel will not delete a button that Apply
        // has already stored.
        ButtonEditor.this.isNew = false;  //Button ist jetzt nicht mehr neu
        save(false);
      }
    });
    applyButton.setEnabled(true);

    cancelButton = new JButton(new AbstractActions.AbstractCancelAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        //Wenn ein neuer Button abgebrochen wird, muss er gelöscht werden
        if(ButtonEditor.this.isNew)
        {
          // While the button is still new, cancelling deletes its node so that no empty button is
          // left in the bar.
          deleteNewButton(primaryButtonID, secondaryButtonID);
        }
        dispose();
      }
    });

    ButtonPanel buttonPanel = new ButtonPanel();
    buttonPanel.setAlignment(SwingConstants.RIGHT);
    buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
    buttonPanel.add(okButton, "AFFIRMATIVE");
    buttonPanel.add(applyButton, "AFFIRMATIVE");
    buttonPanel.add(cancelButton, "CANCEL");
    Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, PartialSide.NORTH), BorderFactory.createEmptyBorder(5, 5, 5, 5));
    buttonPanel.setBorder(border);

    this.add(contentPanel, BorderLayout.CENTER);
    this.add(buttonPanel, BorderLayout.SOUTH);

    // Enter in any field triggers OK.
    this.getRootPane().setDefaultButton(okButton);

    // Esc als Shortcut für Abbrechen hinzufügen
    this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
    // Esc behaves exactly like Cancel, including the removal of an unsaved new button.
    this.getRootPane().getActionMap().put("ESC", new AbstractAction()
    {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
        //Wenn ein neuer Button abgebrochen wird, muss er gelöscht werden
        if(ButtonEditor.this.isNew)
        {
          deleteNewButton(primaryButtonID, secondaryButtonID);
        }
        dispose();
      }
    });

    this.setIconImages(evaClient.getIconImages());

    // Modal, so the caller's setVisible(true) blocks until the editor is closed.
    this.setModal(true);
    this.setResizable(false);

    String symlTxt = "Button der " + (secondaryButtonID > 0 ? "sekundären" : "primären") + " Symbolleiste";
    this.setTitle(isNew ? "Neuen " + symlTxt + " erstellen" : symlTxt + " bearbeiten");

    // Loading runs before pack(), so the preferred size already reflects the stored label, icon
    // and tooltip.
    load(); //Button einlesen
    // Fixes the minimum to the preferred size, so pack() can't make the non-resizable dialog
    // smaller than its content.
    this.setMinimumSize(this.getPreferredSize());
    pack();

    JPanel symbolleistenPanel = evaClient.getTerminalPanel().getSymbolleistenPanel();
    if(location != null)
    {
      // Moves the dialog below the toolbar. The passed Point is changed in place.
      location.y += symbolleistenPanel.getHeight();
      // Keeps the right edge 10 px inside the toolbar panel's right edge on screen.
      if(location.x + this.getWidth() > symbolleistenPanel.getLocationOnScreen().x + symbolleistenPanel.getWidth())
      {
        location.x = symbolleistenPanel.getLocationOnScreen().x + symbolleistenPanel.getWidth() - this.getWidth() - 10;
      }

      // Then clamps to the screen. Example: a 1920x1080 screen, a 500x600 dialog and a location of
      // (1600, 700) give x = 1600-180 = 1420 and y = 700-260 = 440, which keeps the dialog 40 px
      // above the bottom edge.
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      if(location.x + this.getWidth() > screenSize.width)
      {
        location.x -= location.x + this.getWidth() - screenSize.width;
      }

      if(location.y + this.getHeight() > screenSize.height - 40)
      {
        location.y -= location.y + this.getHeight() - screenSize.height + 40;
      }

      this.setLocation(location);
    }
    else
    {
      // Without a given location the dialog is centred over the toolbar panel.
      this.setLocationRelativeTo(evaClient.getTerminalPanel().getSymbolleistenPanel()); // zentriert zur primären Symbolleiste
    }
  }

  /**
   * Löscht den Button mit der übergebenen Nummer in der primären bzw.
   * sekundären Symbolleiste.
   * 
   * @param primaryButtonID Buttonnummer in der primären Symbolleiste
   * @param secondaryButtonID Buttonnummer in der sekundären Symbolleiste
   */
  private void deleteNewButton(int primaryButtonID, int secondaryButtonID)
  {
    EVAConnector connector = evaClient.getEVAConnector();
    // Without a server connection nothing can be deleted, so the call does nothing.
    if(connector == null) return;

    try
    {
      // Secondary buttons live under the primary button's number, primary ones under "DEFAULT".
      // MUMPS KILL removes the node together with all of its subnodes.
      if(secondaryButtonID > 0)
      {
        connector.executeCommand(evaClient.getUCI(), "K ^PRM(\"SYML2\"," + evaClient.getEIO() + "," + primaryButtonID + "," + secondaryButtonID + ")");
      }
      else
      {
        connector.executeCommand(evaClient.getUCI(), "K ^PRM(\"SYML2\"," + evaClient.getEIO() + ",\"DEFAULT\"," + primaryButtonID + ")");
      }
    }
    catch(RemoteException | MumpsExecuteException e)
    {
      // A failed deletion is only logged. The dialog still closes afterwards.
      logger.log(Level.WARNING, "Fehler beim Löschen eines Buttons", e);
    }
  }

  /**
   * Liest den angegebenen Button aus der Datenbank ein.
   * 
   * @throws RemoteException
   * @throws MumpsExecuteException
   */
  private void load() throws RemoteException, MumpsExecuteException
  {
    //Ist die Verbindung zum Applikationsserver vorhanden?
    EVAConnector connector = evaClient.getEVAConnector();
    // Loads only with a positive primary ID and a live connection. Otherwise the form keeps its
    // defaults.
    if(primaryButtonID > 0 && connector != null)
    {
      // Globals einlesen:  Dazu wird der Button-Node in der PRM-Tabelle des
      //                    aktuellen EIO eingelesen (bei sek. Symbolleiste unterhalb
      //                    des Nodes des primären Buttons)

      Globals globals;
      // Reads the button's subtree two levels deep. Each returned Global's indices are relative to
      // the button node, such as ["BEZ"] or ["BEF","2"].
      if(secondaryButtonID > 0)
      {
        globals = connector.getGlobals(evaClient.getUCI(), "PRM", 2, new String[]{"SYML2", Integer.toString(evaClient.getEIO()), Integer.toString(primaryButtonID), Integer.toString(secondaryButtonID)});
      }
      else
      {
        globals = connector.getGlobals(evaClient.getUCI(), "PRM", 2, new String[]{"SYML2", Integer.toString(evaClient.getEIO()), "DEFAULT", Integer.toString(primaryButtonID)});
      }

      // Command parts are keyed by integer, so that part 10 sorts after part 9. Sorting as strings
      // would put it before part 2.
      TreeMap<Integer, String> befehl = new TreeMap<>();
      // Unlike the per-node values below, these flags persist across the loop. Once a node has set
      // them they stay true.
      boolean evaBefehl = false;
      boolean menuButton = false;

      for(Global global : globals.getGlobals())
      {
        //Daten übernehmen, falls diese vorhanden sind
        String bezeichnung = null;
        // Reset for each node, so only the node that carries a value overwrites the matching
        // control afterwards.
        String toolTipText = null;
        Color fColor = null;
        Color bColor = null;

        // Nodes without a first index are skipped, and so are nodes whose field name is not
        // recognised.
        if(global.getIndizes().length >= 1 && global.getIndizes()[0] != null)
        {
          String feld = global.getIndizes()[0];

          if(feld.equals("BEZ"))
          {
            bezeichnung = global.getValue();
          }
          else if(feld.equals("BEF"))  //Es können mehrere BEF-Globals existieren, 
          //weil aufgrund der begrenzten Feldlänge
          //die Befehlszeile zerhackt wird.
          {
            // A BEF node without a part number is ignored. A non-numeric part number is logged and
            // skipped.
            if(global.getIndizes().length >= 2)
            {
              try
              {
                Integer part = Integer.valueOf(global.getIndizes()[1]);
                befehl.put(part, global.getValue());
              }
              catch(NumberFormatException e)
              {
                logger.log(Level.WARNING, "Invalid globals in ^PRM(\"SYML2\")", e);
              }
            }
          }
          else if(feld.equals("FGCOLOR"))
          {
            try
            {
              // Colours are stored as the signed ARGB int from Color.getRGB(), e.g. opaque red is
              // -65536. new Color(int) reads only the RGB bits and yields an opaque colour.
              fColor = new Color(Integer.parseInt(global.getValue()));
            }
            catch(NumberFormatException e)
            {
              logger.log(Level.WARNING, "Cannot parse FG-Color of Button", e);
            }
          }
          else if(feld.equals("BGCOLOR"))
          {
            try
            {
              bColor = new Color(Integer.parseInt(global.getValue()));
            }
            catch(NumberFormatException e)
            {
              logger.log(Level.WARNING, "Cannot parse BG-Color of Button", e);
            }
          }
          else if(feld.equals("EVAB"))
          {
            // Only the value "X" sets the flags. Any other value leaves them as they are.
            if(global.getValue().equals("X"))
            {
              evaBefehl = true;
            }
          }
          else if(feld.equals("MENUBUTTON"))
          {
            if(global.getValue().equals("X"))
            {
              menuButton = true;
            }
          }
          else if(feld.equals("VIEW"))
          {
            // Case-insensitive. Any value other than ICON or ICONTEXT selects text only. doClick()
            // runs the mode's listener, so the icon button and label field are enabled correctly.
            if(global.getValue().toUpperCase().equals("ICON"))
            {
              rdbtnNurIcon.doClick();
            }
            else if(global.getValue().toUpperCase().equals("ICONTEXT"))
            {
              rdbtnIconText.doClick();
            }
            else
            {
              rdbtnNurText.doClick();
            }
          }
          else if(feld.equals("ICON"))
          {
            // Pool icons are stored as "size/context/name" and matched by context and name only.
            // No match keeps the current icon. Custom icons are stored as "cache/icons/16/name",
            // so the name is the fourth part.
            String[] iconChoice = global.getValue().split("/");
            if(iconChoice.length == 3) //Iconsatz + Iconkontext + Iconname
            {
              String context = iconChoice[1];
              String name = iconChoice[2];

              for(IconResource iconRes : iconResourceList)
              {
                if(iconRes.getIconContext().equals(context) && iconRes.getIconName().equals(name))
                {
                  iconResource = iconRes;
                  iconButton.setIcon(iconRes.getIconImage());
                  break;
                }
              }
            }
            else if(iconChoice.length == 4)
            {
              // Custom icons are always loaded at size "16", the same size that save() writes into
              // the path.
              try
              {
                String name = iconChoice[3];
                iconResource = new IconResource("16", name);
                iconButton.setIcon(CustomIconHelper.getCustomIcon("16", name));
              }
              catch(MalformedURLException ex)
              {
                Logger.getLogger(ButtonEditor.class.getName()).log(Level.SEVERE, null, ex);
              }
            }
            else
            {
              // Any other number of path parts is logged with the button's address, e.g. "3,2" for
              // secondary button 2 below primary button 3.
              logger.log(Level.WARNING, "Ungültige Icon-Definition im Button Nr. " + primaryButtonID + (secondaryButtonID > 0 ? "," + secondaryButtonID : ""));
            }
          }
          else if(feld.equals("TOOLTIP"))
          {
            toolTipText = global.getValue();
          }
        }

        // Applied after every node. Selecting a colour box fires its item listener, which enables
        // the matching chooser button.
        if(bezeichnung != null)
        {
          txtBeschriftung.setText(bezeichnung);
        }
        if(fColor != null)
        {
          chckbxBenutzerdefinierteSchriftfarbe.setSelected(true);
          fgColor = fColor;
        }
        if(bColor != null)
        {
          chckbxBenutzerdefinierteHintergrundfarbe.setSelected(true);
          bgColor = bColor;
        }
        // The check box and the action radio are set again after every node from the accumulated
        // flags. The last setting therefore reflects every node read so far.
        chckbxEVABefehl.setSelected(evaBefehl);
        if(menuButton)
        {
          rdbtnUntermen.setSelected(true);
        }
        else
        {
          rdbtnBefehlsfolge.setSelected(true);
        }
        if(toolTipText != null)
        {
          txtToolTip.setText(toolTipText);
        }

        // Refreshes the preview after each node, so it matches the form at the end of the loop.
        updateBeispielButton();
      }

      // Button-Befehl globalsweise einlesen und zusammen würfeln...
      StringBuilder myBefehl = new StringBuilder();
      // Joins the parts in numeric order back into one command line, the reverse of the
      // 80-character split in save().
      for(Map.Entry<Integer, String> entry : befehl.entrySet())
      {
        myBefehl.append(entry.getValue());
      }
      txtBefehlsfolge.setText(myBefehl.toString());
    }
  }

  /**
   * Speichert den Button in der Datenbank.
   * 
   * @param makeBackup true, um ein automatisches Backup der aktuellen 
   *                   Symbolleiste zu erzeugen
   */
  private void save(boolean makeBackup)
  {
    // Reset first, so only a failed server call in this run keeps OK from closing. When the
    // connection is missing, nothing is stored and the flag stays false.
    saveFailed = false;
    EVAConnector connector = evaClient.getEVAConnector();
    if(connector == null) return;

    String beschriftung = txtBeschriftung.getText();
    // Label and tooltip are trimmed to the same limits that the preview uses. Control characters
    // such as the line breaks of the text area are removed from the tooltip before it is counted.
    if(beschriftung.length() > MAX_LEN_BESCHRIFTUNG)
    {
      beschriftung = beschriftung.substring(0, MAX_LEN_BESCHRIFTUNG);
    }
    String toolTipText = txtToolTip.getText().replaceAll("\\p{Cntrl}", "");
    if(toolTipText.length() > MAX_LEN_TOOLTIP)
    {
      toolTipText = toolTipText.substring(0, MAX_LEN_TOOLTIP);
    }
    String befehl = txtBefehlsfolge.getText();
    boolean evaBefehl = chckbxEVABefehl.isSelected();
    boolean menuButton = rdbtnUntermen.isSelected();

    // The Globals are built under the same node address that killGlobal and load() use: the
    // primary number or "DEFAULT" as parent, then the button's own number.
    Globals globals = new Globals("PRM", new String[]{"SYML2", Integer.toString(evaClient.getEIO()),
                                                      secondaryButtonID > 0 ? Integer.toString(primaryButtonID) : "DEFAULT",
                                                      secondaryButtonID > 0 ? Integer.toString(secondaryButtonID) : Integer.toString(primaryButtonID)});

    Global bezGlob = globals.addGlobal(new String[]{"BEZ"});
    bezGlob.setValue(beschriftung);

    Global tooltipGlob = globals.addGlobal(new String[]{"TOOLTIP"});
    tooltipGlob.setValue(toolTipText);

    // Splits the command into 80-character parts numbered from 1. Example: 170 characters give
    // part 1 = 0..79, part 2 = 80..159, part 3 = 160..169. An empty command writes no BEF node.
    for(int i = 0, subnode = 1; i < befehl.length(); i += 80, subnode++)
    {
      Global befGlob = globals.addGlobal(new String[]{"BEF", Integer.toString(subnode)});
      befGlob.setValue(befehl.substring(i, Math.min(befehl.length(), i + 80)));
    }

    if(chckbxBenutzerdefinierteSchriftfarbe.isSelected())
    {
      Global fgcolorGlob = globals.addGlobal(new String[]{"FGCOLOR"});
      // Colour nodes are written only while their box is checked. After the subtree is deleted, an
      // unchecked box therefore means the default colour when loading.
      fgcolorGlob.setValue(Integer.toString(fgColor.getRGB()));
    }

    if(chckbxBenutzerdefinierteHintergrundfarbe.isSelected())
    {
      Global bgcolorGlob = globals.addGlobal(new String[]{"BGCOLOR"});
      bgcolorGlob.setValue(Integer.toString(bgColor.getRGB()));
    }

    if(evaBefehl)
    {
      Global evabGlob = globals.addGlobal(new String[]{"EVAB"});
      evabGlob.setValue("X");
    }

    if(menuButton)
    {
      Global muGlob = globals.addGlobal(new String[]{"MENUBUTTON"});
      muGlob.setValue("X");
    }

    // No VIEW node is written for text only, which load() turns back into text only.
    if(rdbtnIconText.isSelected())
    {
      Global viewGlob = globals.addGlobal(new String[]{"VIEW"});
      viewGlob.setValue("ICONTEXT");
    }
    else if(rdbtnNurIcon.isSelected())
    {
      Global viewGlob = globals.addGlobal(new String[]{"VIEW"});
      viewGlob.setValue("ICON");
    }

    if(iconResource != null)
    {
      // Writes the two path forms that load() can read: a four-part path for custom icons and a
      // three-part path for pool icons, both at size 16.
      if(iconResource.getIconContext().equalsIgnoreCase("customIcon"))
      {
        Global viewGlob = globals.addGlobal(new String[]{"ICON"});
        viewGlob.setValue("cache/icons/16/" + iconResource.getIconName());
      }
      else
      {
        Global iconGlob = globals.addGlobal(new String[]{"ICON"});
        iconGlob.setValue("16" + "/" + iconResource.getIconContext() + "/" + iconResource.getIconName());
      }
    }

    try
    {
      // Only OK requests a backup. Apply saves without one.
      if(makeBackup)
      {
        symbolleiste.createBackup();
      }

      // Es wird zuerst der gesamte Button-Tree gelöscht und neu geschrieben,
      // damit altlasten in den Untersknoten ausgeschlossen werden können

      connector.killGlobal(evaClient.getUCI(), "^PRM", new String[]{"SYML2", Integer.toString(evaClient.getEIO()),
                                                                    secondaryButtonID > 0 ? Integer.toString(primaryButtonID) : "DEFAULT",
                                                                    secondaryButtonID > 0 ? Integer.toString(secondaryButtonID) : Integer.toString(primaryButtonID)});

      // Deleting first and then writing the new set ensures that no node left over from an earlier
      // state survives, such as a stale BEF part or a colour that was switched off.
      connector.setGlobals(evaClient.getUCI(), globals);

      //Position ändern
      int position = 0;
      try
      {
        // Parsing the spinner's string value guards against a non-numeric value. In that case the
        // position stays 0, which means "do not move".
        position = Integer.parseInt(String.valueOf(spinnerPosition.getValue()));
      }
      catch(NumberFormatException e)
      {
        logger.log(Level.WARNING, "Die neue Position des Buttons ist ungültig", e);
      }

      // A move is asked for only when the position is positive and differs from the current
      // number. The server function signals success with an empty reply.
      if(secondaryButtonID > 0)
      {
        // neue Position in sekundärer Symbolleiste setzen
        //Aufruf: EIO, primäre Buttonnummer, sekundäre Buttonnummer, neue Position
        if(position > 0 && position != secondaryButtonID)
        {
          final String cmd = "w $$SYMLMVS^UTIL5(" + evaClient.getEIO() + "," + primaryButtonID + "," + secondaryButtonID + "," + position + ")";
          if(!connector.executeCommand(evaClient.getUCI(), cmd).isEmpty())
          {
            logger.log(Level.WARNING, "Die Button konnte nicht an die Positon " + position + " gesetzt werden");
          }
          else
          {
            // After a successful move the editor follows the button to its new number, so a later
            // Apply or Cancel addresses the right node.
            secondaryButtonID = position;
          }
        }

        // Refreshes the secondary bar of this primary button, so the change is visible at once.
        evaClient.getTerminalPanel().evabuttonset2Secondary(primaryButtonID);
      }
      else
      {
        //neue Position in primärer Symbolleiste setzen
        if(position > 0 && position != primaryButtonID)
        {
          final String cmd = "w $$SYMLMVP^UTIL5(" + evaClient.getEIO() + "," + primaryButtonID + "," + position + ")";
          if(!connector.executeCommand(evaClient.getUCI(), cmd).isEmpty())
          {
            logger.log(Level.WARNING, "Die Button konnte nicht an die Positon " + position + " gesetzt werden");
          }
          else
          {
            primaryButtonID = position;
          }
        }

        // Refreshes the primary bar after a primary button was saved.
        evaClient.getTerminalPanel().evabuttonset2();
      }
    }
    catch(RemoteException | MumpsExecuteException e)
    {
      logger.log(Level.SEVERE, "Fehler beim Speichern von Symbolleisten-Eintrag", e);
      // Set only when a server call fails. The OK handler then keeps the dialog open after the
      // error message.
      saveFailed = true;
      JOptionPane.showMessageDialog(this, "Der Symbolleisten-Eintrag konnte nicht gespeichert werden.", "Fehler", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Aktualisiert den Beispielbutton.
   */
  private void updateBeispielButton()
  {
    // Text, Schrift- und Hintergrundfarbe aktualisieren
    beispielButton.setForeground(chckbxBenutzerdefinierteSchriftfarbe.isSelected() ? fgColor : null);
    // Null restores the look and feel's default colours when a custom colour is switched off.
    beispielButton.setBackground(chckbxBenutzerdefinierteHintergrundfarbe.isSelected() ? bgColor : null);

    String beschriftung = txtBeschriftung.getText();
    // Long labels are cut to 30 characters, like in save(). A submenu button adds a bold down
    // arrow in HTML in every branch.
    if(beschriftung.length() > MAX_LEN_BESCHRIFTUNG)
    {
      beschriftung = beschriftung.substring(0, MAX_LEN_BESCHRIFTUNG);
      if(rdbtnUntermen.isSelected())
      {
        beschriftung = "<html>" + beschriftung + " <b>&darr;</b></html>";
      }
    }
    else if(beschriftung.isEmpty())
    {
      // An empty label shows just the arrow for a submenu, or a single space otherwise, which
      // keeps the button from collapsing to zero width.
      if(rdbtnUntermen.isSelected())
      {
        beschriftung = "<html>" + beschriftung + " <b>&darr;</b></html>";
      }
      else
      {
        beschriftung = " ";
      }
    }
    else
    {
      if(rdbtnUntermen.isSelected())
      {
        beschriftung = "<html>" + beschriftung + " <b>&darr;</b></html>";
      }
    }

    //Icon anzeigen
    if(rdbtnIconText.isSelected())  //Icon & Text
    {
      // Icon and text: the prepared label plus the selected icon. Custom icons are loaded by size
      // and name, pool icons bring their own image.
      beispielButton.setText(beschriftung);
      if(iconResource != null)
      {
        if(iconResource.getIconContext().equalsIgnoreCase("customIcon")) //Basierend auf dem CustomIcon-Context
        {
          try
          {
            beispielButton.setIcon(CustomIconHelper.getCustomIcon(iconResource.getIconSize(), iconResource.getIconName()));
          }
          catch(MalformedURLException ex)
          {
            Logger.getLogger(ButtonEditor.class.getName()).log(Level.SEVERE, null, ex);
          }
        }
        else
        {
          beispielButton.setIcon(iconResource.getIconImage());
        }
      }
    }
    else if(rdbtnNurIcon.isSelected()) //nur Icon
    {
      // Icon only: the text is cleared when an icon exists. A submenu still gets the arrow as its
      // only text.
      if(iconResource != null)
      {
        if(iconResource.getIconContext().equalsIgnoreCase("customIcon")) //Basierend auf dem CustomIcon-Context
        {
          try
          {
            beispielButton.setIcon(CustomIconHelper.getCustomIcon(iconResource.getIconSize(), iconResource.getIconName()));
          }
          catch(MalformedURLException ex)
          {
            Logger.getLogger(ButtonEditor.class.getName()).log(Level.SEVERE, null, ex);
          }
        }
        else
        {
          beispielButton.setIcon(iconResource.getIconImage());
        }
        beispielButton.setText("");
      }
      else
      {
        beispielButton.setText(" ");
      }

      if(rdbtnUntermen.isSelected())
      {
        beispielButton.setText("<html> <b>&darr;</b></html>");
      }
    }
    else   //nur Text
    {
      // Text only removes any icon that an earlier mode left on the preview.
      beispielButton.setText(beschriftung);
      beispielButton.setIcon(null);
    }

    //ToolTipText aktualisieren
    String toolTipText = txtToolTip.getText().replaceAll("\\p{Cntrl}", "");
    // The tooltip is prepared exactly as in save(): control characters removed and at most 250
    // characters kept.
    if(toolTipText.length() > MAX_LEN_TOOLTIP)
    {
      toolTipText = toolTipText.substring(0, MAX_LEN_TOOLTIP);
    }

    // A quick info is wrapped in html tags, so the HTML formatting mentioned in its field tooltip
    // takes effect.
    if(toolTipText.length() > 0)
    {
      beispielButton.setToolTipText("<html>" + toolTipText + "</html>");
    }
    else if(rdbtnNurIcon.isSelected())
    {
      // Ohne Quickinfo dient bei reinen Icon-Buttons die Beschriftung als Tooltip
      beispielButton.setToolTipText(beschriftung);
    }
    else
    {
      beispielButton.setToolTipText(null);
    }
  }

  /**
   * Setzt den übergebenen Text in das Feld Befehlsfolge und aktualisiert den 
   * Beispielbutton.
   * 
   * @param befehlszeile die Befehlszeile
   */
  public void setBefehlszeile(String befehlszeile)
  {
    // Called from outside the form, e.g. by the macro recorder, to fill in a recorded command.
    txtBefehlsfolge.setText(befehlszeile);
    updateBeispielButton();
  }

  /**
   * Setzt die EVA-Befehl Checkbox auf den übergebenen Wert und aktualisiert den
   * Beispielbutton.
   * 
   * @param selected der anzuzeigende Zustand der Checkbox
   */
  public void setEVABefehl(boolean selected)
  {
    // Called from outside, e.g. together with setBefehlszeile(), to set the EVA command flag in
    // the form.
    chckbxEVABefehl.setSelected(selected);
    updateBeispielButton();
  }
}
