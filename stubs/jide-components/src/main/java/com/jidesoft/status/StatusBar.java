// Stand-in for JIDE's StatusBar: a row of items laid out with jide-oss's JideBoxLayout
// (constraints "fix", "flexible", "vary"); items without constraint share the width, other components keep
// their size. Separators can be added between the items automatically.
package com.jidesoft.status;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import com.jidesoft.swing.JideBoxLayout;

public class StatusBar extends JPanel {

  private boolean autoAddSeparator = true;
  private boolean childrenOpaque;

  public StatusBar() {
    setLayout(new JideBoxLayout(this, JideBoxLayout.X_AXIS, 2));
    setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
  }

  @Override
  protected void addImpl(Component comp, Object constraints, int index) {
    if (constraints == null) {
      constraints = comp instanceof StatusBarItem ? JideBoxLayout.FLEXIBLE : JideBoxLayout.FIX;
    }
    if (autoAddSeparator && !(comp instanceof JSeparator) && getComponentCount() > 0) {
      super.addImpl(separator(), JideBoxLayout.FIX, index < 0 ? -1 : index++);
    }
    if (childrenOpaque && comp instanceof JComponent) {
      ((JComponent) comp).setOpaque(true);
      comp.setBackground(getBackground());
    }
    super.addImpl(comp, constraints, index);
  }

  private static JSeparator separator() {
    JSeparator s = new JSeparator(SwingConstants.VERTICAL);
    s.setPreferredSize(new Dimension(2, 16));
    return s;
  }

  public void addSeparator() {
    add(separator(), JideBoxLayout.FIX);
  }

  public void setAutoAddSeparator(boolean autoAddSeparator) {
    this.autoAddSeparator = autoAddSeparator;
  }

  public void setChildrenOpaque(boolean childrenOpaque) {
    this.childrenOpaque = childrenOpaque;
  }
}
