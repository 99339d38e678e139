/*
 * Edits optional free-text extra information for the emergency record, limited to 100 characters.
 * The viewer calls load to restore the text from the MGlobal, checkConstraints to flag text longer
 * than 100 characters, and save to produce the XML fragment. A key listener on the text area
 * truncates the text while the user types.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstraintKey;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

import org.apache.commons.text.StringEscapeUtils;

/**
 * GUI-Panel des Notfalldatenmanagement
 */
public final class EmergencyExtraInformationTab extends JPanel implements KeyListener
{

  /**
   * Variablen-Deklaration
   */
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JTextArea taExtraInformation;
  /**
   * Static fields, replaced by each new instance and shared by all instances.
   */
  private static EVAClientInterface evaClient;
  private static Logger logger;
  private EVAConnector evaConnector;
  /**
   * Skalierungsfaktor für Schriftart
   */
  public static float skalierung;

  /**
   * @param client
   * @param connector
   */
  public EmergencyExtraInformationTab(EVAClientInterface client, EVAConnector connector)
  {
    evaClient = client;
    logger = evaClient.getLogger();
    skalierung = evaClient.getFontSizeFactor();
    evaConnector = connector;
    initComponents();

    initComponents2();
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">
  private void initComponents()
  {

    jScrollPane1 = new javax.swing.JScrollPane();
    taExtraInformation = new javax.swing.JTextArea();

    taExtraInformation.setColumns(20);
    // With line wrap on, long text wraps inside the scroll pane instead of needing horizontal
    // scrolling.
    taExtraInformation.setLineWrap(true);
    taExtraInformation.setRows(5);
    jScrollPane1.setViewportView(taExtraInformation);

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
          .addContainerGap()
          .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 470, Short.MAX_VALUE)
          .addContainerGap())
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
          .addGap(65, 65, 65)
          .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 186, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addContainerGap(54, Short.MAX_VALUE))
    );
  }// </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Generated Code">
  private void initComponents2()
  {
    // The panel itself listens for typed keys so it can enforce the limit.
    taExtraInformation.addKeyListener(this);
    taExtraInformation.setToolTipText("<html>Es sind <b style='color: red;'>höchstens 100 Zeichen</b> erlaubt!</html>");
  }// </editor-fold>

  public String save()
  {
    logger.log(Level.FINEST, "NFDMZusatzinformationTab save");

    // The wrapper elements are written even for empty text, so the result is never empty; the text
    // itself is XML-escaped.
    StringBuilder xmlTag = new StringBuilder();

    // Freiwillige Informationen
    xmlTag.append("<ns2:NFD_Freiwillige_Zusatzinformationen>");
    xmlTag.append("<ns2:Freiwillige_Zusatzinformationen>").append(StringEscapeUtils.escapeXml10(taExtraInformation.getText())).append("</ns2:Freiwillige_Zusatzinformationen>");
    xmlTag.append("</ns2:NFD_Freiwillige_Zusatzinformationen>");

    return xmlTag.toString();
  }

  public void checkConstraints(HashMap<String, Boolean> constraintCollector)
  {
    // Unlike the other tabs, this key has no context prefix. Empty text passes, and 101 characters
    // fail.
    constraintCollector.put(EmergencyConstraintKey.ZUSATZINFO.value(), taExtraInformation.getText().length() <= 100);
  }

  public void load(MGlobal mGlobal)
  {
    // setText fires no key events, so restored text longer than 100 characters stays until the
    // next key is typed.
    taExtraInformation.setText(mGlobal.restore("\"ZUSATZINFO\""));
  }

  /**
   * Zeichenzahl wird auf maximal 100 beschränkt und nicht erlaubt zusätzliche
   * Zeichen einzugeben
   */
  @Override
  public void keyTyped(KeyEvent keyEvent)
  {
    // keyTyped runs before the character is inserted. At 99 characters a key is accepted and the
    // text reaches 100; at 100 the key is consumed. Longer text, such as 150 restored characters,
    // is cut to its first 100.
    if (taExtraInformation.getText().length() >= 100) {
      keyEvent.consume();
      taExtraInformation.setText(taExtraInformation.getText().substring(0, 100));
    }
  }

  @Override
  public void keyPressed(KeyEvent kE)
  {
  }

  @Override
  public void keyReleased(KeyEvent kE)
  {
  }
}
