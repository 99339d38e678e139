// Stand-in for JIDE's CollapsiblePane: a title bar (icon, title or a title component, expand button)
// over a content pane that collapses and expands on a click of the title or by code, telling its
// CollapsiblePaneListeners before and after. Sliding WEST/EAST collapses to the icon only.
package com.jidesoft.pane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.LayoutManager;
import java.beans.PropertyVetoException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import com.jidesoft.pane.event.CollapsiblePaneEvent;
import com.jidesoft.pane.event.CollapsiblePaneListener;

public class CollapsiblePane extends JPanel {

  private final JPanel titleBar = new JPanel(new BorderLayout());
  private final JButton titleButton = new JButton();
  private final JButton expandButton = new JButton();
  private JComponent titleComponent;
  private Container contentPane = new JPanel();
  private String title;
  /** true while collapsed. */
  protected boolean _collapsed;
  private boolean collapsible = true;
  private boolean emphasized;
  private boolean collapseOnTitleClick = true;
  private int slidingDirection = SwingConstants.SOUTH;
  private int initDelay;
  /** After construction, layout and added components go to the content pane, as with a JFrame. */
  private boolean contentPaneChecking;

  public CollapsiblePane() {
    this(null);
  }

  public CollapsiblePane(String title) {
    super(new BorderLayout());
    titleButton.setContentAreaFilled(false);
    titleButton.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
    titleButton.setHorizontalAlignment(SwingConstants.LEADING);
    titleButton.setFocusable(false);
    titleButton.addActionListener(e -> {
      if (collapseOnTitleClick) {
        collapse(!_collapsed);
      }
    });
    expandButton.setContentAreaFilled(false);
    expandButton.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
    expandButton.setFocusable(false);
    expandButton.addActionListener(e -> collapse(!_collapsed));
    titleBar.setOpaque(false);
    titleBar.add(titleButton, BorderLayout.CENTER);
    titleBar.add(expandButton, BorderLayout.EAST);
    add(titleBar, BorderLayout.NORTH);
    add(contentPane, BorderLayout.CENTER);
    setTitle(title);
    updateTitleBar();
    contentPaneChecking = true;
  }

  @Override
  public void setLayout(LayoutManager layout) {
    if (contentPaneChecking) {
      contentPane.setLayout(layout);
    } else {
      super.setLayout(layout);
    }
  }

  @Override
  protected void addImpl(Component component, Object constraints, int index) {
    if (contentPaneChecking) {
      contentPane.add(component, constraints, index);
    } else {
      super.addImpl(component, constraints, index);
    }
  }

  private void updateTitleBar() {
    boolean sideways = slidingDirection == SwingConstants.WEST || slidingDirection == SwingConstants.EAST;
    titleButton.setText(_collapsed && sideways && titleButton.getIcon() != null ? null : title);
    expandButton.setText(_collapsed ? (sideways ? "\u00bb" : "\u25be") : (sideways ? "\u00ab" : "\u25b4"));
    titleButton.setFont(emphasized && getFont() != null ? getFont().deriveFont(Font.BOLD) : getFont());
    titleButton.setForeground(getForeground());
    expandButton.setForeground(getForeground());
    if (titleComponent != null) {
      titleComponent.setFont(titleButton.getFont());
    }
  }

  @Override
  public void setFont(Font font) {
    super.setFont(font);
    if (titleButton != null) {
      updateTitleBar();
    }
  }

  @Override
  public void setForeground(Color fg) {
    super.setForeground(fg);
    if (titleButton != null) {
      updateTitleBar();
    }
  }

  /** Collapses (true) or expands (false); a change is told to the listeners before and after. */
  public void setCollapsed(boolean collapsed) throws PropertyVetoException {
    // This stub asks no VetoableChangeListener, so the declared PropertyVetoException is never
    // thrown; JIDE's CollapsiblePane lets a vetoable change listener refuse the change, and then
    // throws it.
    collapse(collapsed);
  }

  public void collapse(boolean collapse) {
    if (collapse == _collapsed || collapse && !collapsible) {
      return;
    }
    fire(collapse ? CollapsiblePaneEvent.PANE_COLLAPSING : CollapsiblePaneEvent.PANE_EXPANDING);
    _collapsed = collapse;
    contentPane.setVisible(!collapse);
    updateTitleBar();
    firePropertyChange("collapsed", !collapse, collapse);
    revalidate();
    repaint();
    fire(collapse ? CollapsiblePaneEvent.PANE_COLLAPSED : CollapsiblePaneEvent.PANE_EXPANDED);
  }

  public boolean isCollapsed() {
    return _collapsed;
  }

  public boolean isExpanded() {
    return !_collapsed;
  }

  private void fire(int id) {
    CollapsiblePaneEvent event = new CollapsiblePaneEvent(this, id);
    for (CollapsiblePaneListener l : listenerList.getListeners(CollapsiblePaneListener.class)) {
      switch (id) {
        case CollapsiblePaneEvent.PANE_EXPANDING:
          l.paneExpanding(event);
          break;
        case CollapsiblePaneEvent.PANE_EXPANDED:
          l.paneExpanded(event);
          break;
        case CollapsiblePaneEvent.PANE_COLLAPSING:
          l.paneCollapsing(event);
          break;
        default:
          l.paneCollapsed(event);
      }
    }
  }

  public void addCollapsiblePaneListener(CollapsiblePaneListener l) {
    listenerList.add(CollapsiblePaneListener.class, l);
  }

  public void removeCollapsiblePaneListener(CollapsiblePaneListener l) {
    listenerList.remove(CollapsiblePaneListener.class, l);
  }

  public Container getContentPane() {
    return contentPane;
  }

  public void setContentPane(Container contentPane) {
    contentPaneChecking = false;
    remove(this.contentPane);
    this.contentPane = contentPane;
    contentPane.setVisible(!_collapsed);
    add(contentPane, BorderLayout.CENTER);
    contentPaneChecking = true;
    revalidate();
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
    updateTitleBar();
  }

  public Icon getIcon() {
    return titleButton.getIcon();
  }

  public void setIcon(Icon icon) {
    titleButton.setIcon(icon);
    updateTitleBar();
  }

  /** A component shown in place of the title text (e.g. a check box). */
  public void setTitleComponent(JComponent titleComponent) {
    if (this.titleComponent != null) {
      titleBar.remove(this.titleComponent);
    }
    this.titleComponent = titleComponent;
    titleButton.setVisible(titleComponent == null);
    if (titleComponent != null) {
      titleComponent.setOpaque(false);
      titleBar.add(titleComponent, BorderLayout.CENTER);
    }
    updateTitleBar();
    revalidate();
  }

  /** false: the pane stays expanded. */
  public void setCollapsible(boolean collapsible) {
    this.collapsible = collapsible;
    expandButton.setVisible(collapsible);
  }

  public void setTitleIcon(Icon icon) {
    setIcon(icon);
  }

  public void setIconTextGap(int gap) {
    titleButton.setIconTextGap(gap);
  }

  public void setHorizontalAlignment(int alignment) {
    titleButton.setHorizontalAlignment(alignment);
  }

  public void setEmphasized(boolean emphasized) {
    this.emphasized = emphasized;
    updateTitleBar();
  }

  public boolean isEmphasized() {
    return emphasized;
  }

  public void setShowTitleBar(boolean show) {
    titleBar.setVisible(show);
  }

  public void setShowExpandButton(boolean show) {
    expandButton.setVisible(show);
  }

  public void setCollapseOnTitleClick(boolean collapseOnTitleClick) {
    this.collapseOnTitleClick = collapseOnTitleClick;
  }

  /** SOUTH/NORTH collapse to the title bar; WEST/EAST collapse sideways to the icon. */
  public void setSlidingDirection(int slidingDirection) {
    this.slidingDirection = slidingDirection;
    updateTitleBar();
  }

  public int getSlidingDirection() {
    return slidingDirection;
  }

  /** Kept for the callers: panes change at once, without animation. */
  public void setInitDelay(int initDelay) {
    this.initDelay = initDelay;
  }

  public int getInitDelay() {
    return initDelay;
  }
}
