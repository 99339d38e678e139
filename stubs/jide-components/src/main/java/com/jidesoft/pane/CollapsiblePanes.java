// Stand-in for JIDE's CollapsiblePanes: stacks CollapsiblePanes top to bottom with a gap; an added
// expansion takes the space left below them.
package com.jidesoft.pane;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class CollapsiblePanes extends JPanel {

  private int gap;

  public CollapsiblePanes() {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
  }

  @Override
  protected void addImpl(Component comp, Object constraints, int index) {
    if (comp instanceof JComponent) {
      ((JComponent) comp).setAlignmentX(Component.LEFT_ALIGNMENT);
    }
    if (gap > 0 && getComponentCount() > 0 && !(comp instanceof Box.Filler)) {
      super.addImpl(Box.createRigidArea(new Dimension(0, gap)), null, index < 0 ? -1 : index++);
    }
    super.addImpl(comp, constraints, index);
  }

  /** Adds the glue that keeps the panes at the top. */
  public void addExpansion() {
    add(Box.createVerticalGlue());
  }

  public int getGap() {
    return gap;
  }

  public void setGap(int gap) {
    this.gap = gap;
  }
}
