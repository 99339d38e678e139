/*
 * Shows one message as styled HTML in a read-only editor pane inside a scroll pane, with a
 * swappable header panel above it. Callers set the header and the body separately through
 * setHeader and setContent, and resetView clears both. A null header becomes an empty HeaderPanel
 * and null content becomes a fixed placeholder message, so the view is never blank.
 */
package de.dalredor.EVAClient.kvconnect.ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class ContentViewer extends JPanel
{
  private JPanel header;
  private JEditorPane viewer;

  private static final String message = "<html><p class=\"t1\">Klicken Sie auf eine Nachricht, um sie hier anzuzeigen</p><div class=\"lspace\"></div><p class=\"info\">Mit dieser leeren Nachricht bieten wir zusätzlichen Schutz und bewahren <span class=\"emp\">Ihre Privatsphäre</span>.</p></html>";

  public ContentViewer()
  {
    initComponents();
  }

  public void resetView()
  {
    setHeader(null);
    setContent(null);
  }

  /**
   * Removes the current header before adding the new one in the NORTH slot, because BorderLayout
   * holds one component per slot; validate then lays the panel out again so the change shows.
   */
  public void setHeader(JPanel headerPanel)
  {
    remove(header);

    if(headerPanel == null)
      headerPanel = new HeaderPanel(null, null);

    header = headerPanel;

    add(header, BorderLayout.NORTH);

    this.validate();
  }

  public void setContent(String content)
  {
    viewer.setText(content);
  }

  private void initComponents()
  {
    header = new HeaderPanel(null, null);

    viewer = new JEditorPane()
    {
      // Every setText call passes through here, including setContent and the initial null in
      // initComponents, so null always shows the placeholder whose classes t1, lspace, info and
      // emp are styled below; caret 0 scrolls the view back to the top.
      @Override
      public void setText(String t)
      {
	// Set special message for empty document
	if(t == null)
	  t = "<html><p class=\"t1\">Klicken Sie auf eine Nachricht, um sie hier anzuzeigen</p><div class=\"lspace\"></div><p class=\"info\">Mit dieser leeren Nachricht bieten wir zusätzlichen Schutz und bewahren <span class=\"emp\">Ihre Privatsphäre</span>.</p></html>";

	super.setText(t);

	// set scroll pane to the beginning position
	setCaretPosition(0);
      }
    };

    viewer.setEditable(false);

    HTMLEditorKit ekit = new HTMLEditorKit();
    StyleSheet styles = ekit.getStyleSheet();
    styles.addRule("p.t1 {font-size: 1.14em; color: #3f3f3f; text-align: center;}");
    styles.addRule("p.d1 {font-size: 1.14em; color: #3f3f3f;}");
    styles.addRule("div.lspace {margin-top: 9px; font-size: 1px; background-color: #f2f2f2;}");
    styles.addRule("p.info {font-size: 1.05em; text-align: center;}");
    styles.addRule("div.dmsg {margin-top: 12px; margin-right: 21px;}");
    styles.addRule("span.emp {color: #d24726;}");
    styles.addRule("pre {font-family: Courier,monospace;font-size: 1.03em;}");

    viewer.setEditorKit(ekit);
    viewer.setBorder(BorderFactory.createEmptyBorder(18, 36, 21, 36));
    // The document is created by the same kit after its rules are added, so the stylesheet applies
    // to it; setText(null) then loads the placeholder.
    viewer.setDocument(ekit.createDefaultDocument());
    viewer.setText(null);

    JScrollPane scrollPane = new JScrollPane(viewer);
    scrollPane.setBorder(null);

    setLayout(new BorderLayout());
    add(header, BorderLayout.NORTH);
    add(scrollPane, BorderLayout.CENTER);
  }
}
