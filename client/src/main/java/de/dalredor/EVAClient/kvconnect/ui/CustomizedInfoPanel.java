/*
 * Panel showing a message label above a button that expands or collapses a scrolling, read-only
 * text pane with details, such as certificate text. Callers fill it through setMessageText and
 * setDetailsInfoText and can open or close the details with setCollapsed. Each change of the
 * collapsed state repacks the enclosing window so it grows or shrinks to fit.
 */
package de.dalredor.EVAClient.kvconnect.ui;

import de.dalredor.EVAClient.kvconnect.data.fields.Colors;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.View;
import javax.swing.text.html.HTMLEditorKit;

import org.jdesktop.swingx.JXCollapsiblePane;

public class CustomizedInfoPanel extends JPanel
{
  private final JLabel messageLabel;
  private final JTextPane detailsInfo;
  private final JXCollapsiblePane collapsiblePane;

  public CustomizedInfoPanel()
  {
    messageLabel = new JLabel()
    {
      @Override
      public Dimension getPreferredSize()
      {
        // For HTML text Swing keeps a rendering View under this client property; fixing its width
        // at 640 and its height at 0 lets it report the height the text needs when wrapped at 640
        // pixels, so long HTML messages wrap instead of widening the panel. Plain text has no View
        // and keeps the default size.
        Object obj = getClientProperty( javax.swing.plaf.basic.BasicHTML.propertyKey );
	  
        if( obj instanceof View )
        {
          View v = (View) obj;
	    
          v.setSize( 640, 0 );
	    
          float w = v.getPreferredSpan( View.X_AXIS );
          float h = v.getPreferredSpan( View.Y_AXIS );
		
          return new Dimension( (int) w, (int) h );
        }
	  
        return super.getPreferredSize();
      }
    };
    messageLabel.setBorder(BorderFactory.createEmptyBorder(6, 9, 6, 9));

    collapsiblePane = new JXCollapsiblePane();
    collapsiblePane.setBorder(BorderFactory.createEmptyBorder());
    // The details start hidden, and with animation off a toggle changes the size in one step.
    collapsiblePane.setCollapsed(true);
    collapsiblePane.setAnimated(false);
    collapsiblePane.addPropertyChangeListener("collapsed", new PropertyChangeListener()
    {
      @Override
      public void propertyChange(PropertyChangeEvent evt)
      {
        try
        {
          // getWindowAncestor returns null before the panel sits in a window, which makes pack
          // throw the NullPointerException caught here.
          SwingUtilities.getWindowAncestor(CustomizedInfoPanel.this).pack();
        }
        catch(java.lang.NullPointerException npe)
        {
          // not yet placed in a window
        }
      }
    });

    detailsInfo = new JTextPane();
    detailsInfo.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    detailsInfo.setEditable(false);

    JScrollPane scrollPane = new JScrollPane(detailsInfo);
    scrollPane.setPreferredSize(new Dimension(620, 210));
    scrollPane.setBorder(BorderFactory.createLineBorder(Colors.nimbusBorder));
    scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());

    collapsiblePane.getContentPane().add(scrollPane);

    JButton toggleBtn = new JButton("Zeige Zertifikat >>");
    // The button runs the pane's own toggle action, so each click flips the collapsed state and
    // fires the repack listener above.
    toggleBtn.addActionListener(collapsiblePane.getActionMap().get("toggle"));

    GroupLayout gl = new GroupLayout(this);
    gl.setHorizontalGroup(
        gl.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(messageLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(gl.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(toggleBtn)
                )
                .addGroup(gl.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(collapsiblePane, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap()
                )
    );
    gl.setVerticalGroup(
        gl.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(gl.createSequentialGroup()
                .addComponent(messageLabel)
                .addGap(16)
                .addComponent(toggleBtn)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(collapsiblePane, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap()
        )
    );

    setLayout(gl);
  }

  public void setMessageText(String text)
  {
    messageLabel.setText(text);
  }

  public void setDetailsInfoText(String text)
  {
    detailsInfo.setText(text);
  }

  public void setCollapsed(boolean b)
  {
    collapsiblePane.setCollapsed(b);
  }

  public void setHTMLEnabled(boolean b)
  {
    // Replacing the editor kit gives the pane a new, empty document, so call this before
    // setDetailsInfoText or the text set earlier is lost.
    detailsInfo.setEditorKit(b ? new HTMLEditorKit() : new DefaultEditorKit());
  }
}
