// Stand-in for JIDE's OutlookTabbedPane: a Swing JTabbedPane with the Outlook bar's settings.
// Its tabs show also while none is selected (the panes start so). Tabs can be reordered by title
// and hidden (a hidden tab is disabled and shows no tab); the bottom button count and the chevron
// are kept as settings.
package com.jidesoft.pane;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

public class OutlookTabbedPane extends JTabbedPane {

  private int bottomButtonCount;
  private boolean chevronVisible = true;

  public OutlookTabbedPane() {
    super(TOP);
  }

  public int getBottomButtonCount() {
    return bottomButtonCount;
  }

  public void setBottomButtonCount(int bottomButtonCount) {
    this.bottomButtonCount = Math.max(0, Math.min(bottomButtonCount, getTabCount()));
  }

  public boolean isChevronVisible() {
    return chevronVisible;
  }

  public void setChevronVisible(boolean chevronVisible) {
    this.chevronVisible = chevronVisible;
  }

  /** The titles of the tabs in their order. */
  public String[] getTabOrder() {
    String[] order = new String[getTabCount()];
    for (int i = 0; i < order.length; i++) {
      order[i] = getTitleAt(i);
    }
    return order;
  }

  /** Puts the tabs in the order of the given titles, which must be the titles of all tabs. */
  public void setTabOrder(String[] order) {
    String[] now = getTabOrder();
    String[] a = order.clone();
    String[] b = now.clone();
    Arrays.sort(a);
    Arrays.sort(b);
    if (!Arrays.equals(a, b)) {
      throw new IllegalArgumentException("tab order does not name the tabs: " + Arrays.toString(order));
    }
    Component selected = getSelectedComponent();
    for (int target = 0; target < order.length; target++) {
      int from = indexOfTab(order[target]);
      for (int i = target; i < getTabCount(); i++) {
        if (order[target].equals(getTitleAt(i))) {
          from = i;
          break;
        }
      }
      if (from != target) {
        moveTab(from, target);
      }
    }
    if (selected != null) {
      setSelectedComponent(selected);
    }
  }

  private void moveTab(int from, int to) {
    String title = getTitleAt(from);
    Icon icon = getIconAt(from);
    Component comp = getComponentAt(from);
    String tip = getToolTipTextAt(from);
    int mnemonic = getMnemonicAt(from);
    boolean enabled = isEnabledAt(from);
    Component tabComponent = getTabComponentAt(from);
    removeTabAt(from);
    insertTab(title, icon, comp, tip, to);
    setMnemonicAt(to, mnemonic);
    setEnabledAt(to, enabled);
    setTabComponentAt(to, tabComponent);
  }

  public boolean isTabVisibleAt(int index) {
    return !(getTabComponentAt(index) instanceof HiddenTab);
  }

  public void setTabVisibleAt(int index, boolean visible) {
    if (visible == isTabVisibleAt(index)) {
      return;
    }
    if (!visible && getSelectedIndex() == index) {
      setSelectedIndex(-1);
    }
    setEnabledAt(index, visible);
    setTabComponentAt(index, visible ? null : new HiddenTab());
  }

  /** The empty tab of a hidden tab. */
  private static class HiddenTab extends JLabel {
    @Override
    public java.awt.Dimension getPreferredSize() {
      return new java.awt.Dimension(0, 0);
    }
  }
}
