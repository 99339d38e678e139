// Stand-in for JIDE's ExComboBox: a JComboBox whose popup is a PopupPanel from
// createPopupComponent() (date chooser, table, check box list, ...). Subclasses that keep the plain
// list popup return false from isPanelPopup().
package com.jidesoft.combobox;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverterManager;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class ExComboBox extends JComboBox {

  private int focusLostBehavior;
  private int popupCancelBehavior;
  private int downKeyBehavior;
  private boolean invalidValueAllowed = true;
  private boolean firing = true;
  private Dimension preferredPopupSize;
  private boolean stretchToFit;
  private boolean keepPopupSize;
  private boolean layingOut;
  private Class<?> type;
  private ConverterContext converterContext;
  private PanelPopup panelPopup;

  public ExComboBox() {
    this(new DefaultComboBoxModel());
  }

  public ExComboBox(ComboBoxModel model) {
    super(model);
    setRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        return super.getListCellRendererComponent(list, convertElementToString(value), index, isSelected, cellHasFocus);
      }
    });
  }

  /** False keeps the look and feel's list popup. */
  protected boolean isPanelPopup() {
    return true;
  }

  @Override
  public void updateUI() {
    if (isPanelPopup()) {
      setUI(new PanelComboBoxUI());
    } else {
      super.updateUI();
    }
  }

  /** The content of the popup; made anew each time the popup opens. */
  public PopupPanel createPopupComponent() {
    return new PopupPanel();
  }

  /** The text shown for a value. */
  protected String convertElementToString(Object value) {
    if (value == null) {
      return "";
    }
    if (value instanceof Object[]) {
      StringBuilder sb = new StringBuilder();
      for (Object o : (Object[]) value) {
        sb.append(sb.length() > 0 ? ", " : "").append(convertElementToString(o));
      }
      return sb.toString();
    }
    String s = type == null ? null : ObjectConverterManager.toString(value, type, converterContext);
    return s != null ? s : value.toString();
  }

  /** For panel popups any value is taken, not only one of the list. */
  @Override
  public void setSelectedItem(Object item) {
    if (isPanelPopup()) {
      getModel().setSelectedItem(item);
    } else {
      super.setSelectedItem(item);
    }
  }

  /** Sets the value; with fireEvent false no item or action event is sent. */
  public void setSelectedItem(Object item, boolean fireEvent) {
    boolean old = firing;
    firing = fireEvent;
    try {
      setSelectedItem(item);
    } finally {
      firing = old;
    }
  }

  @Override
  protected void fireItemStateChanged(ItemEvent e) {
    if (firing) {
      super.fireItemStateChanged(e);
    }
  }

  @Override
  protected void fireActionEvent() {
    if (firing) {
      super.fireActionEvent();
    }
  }

  /** Takes the value of the open popup panel and closes it. */
  public Action getDialogOKAction() {
    return new AbstractAction("OK") {
      public void actionPerformed(ActionEvent e) {
        if (panelPopup != null && panelPopup.panel != null) {
          setSelectedItem(panelPopup.panel.getSelectedObject());
        }
        hidePopup();
      }
    };
  }

  /** Closes the popup and keeps the value. */
  public Action getDialogCancelAction() {
    return new AbstractAction("Abbrechen") {
      public void actionPerformed(ActionEvent e) {
        hidePopup();
      }
    };
  }

  public Class<?> getType() {
    return type;
  }

  public void setType(Class<?> type) {
    this.type = type;
  }

  public ConverterContext getConverterContext() {
    return converterContext;
  }

  public void setConverterContext(ConverterContext converterContext) {
    this.converterContext = converterContext;
  }

  public int getFocusLostBehavior() {
    return focusLostBehavior;
  }

  public void setFocusLostBehavior(int focusLostBehavior) {
    this.focusLostBehavior = focusLostBehavior;
  }

  public int getPopupCancelBehavior() {
    return popupCancelBehavior;
  }

  public void setPopupCancelBehavior(int popupCancelBehavior) {
    this.popupCancelBehavior = popupCancelBehavior;
  }

  public int getDownKeyBehavior() {
    return downKeyBehavior;
  }

  public void setDownKeyBehavior(int downKeyBehavior) {
    this.downKeyBehavior = downKeyBehavior;
  }

  public boolean isInvalidValueAllowed() {
    return invalidValueAllowed;
  }

  public void setInvalidValueAllowed(boolean invalidValueAllowed) {
    this.invalidValueAllowed = invalidValueAllowed;
  }

  public Dimension getPreferredPopupSize() {
    return preferredPopupSize;
  }

  public void setPreferredPopupSize(Dimension preferredPopupSize) {
    this.preferredPopupSize = preferredPopupSize;
  }

  public boolean isStretchToFit() {
    return stretchToFit;
  }

  /** true: the popup is at least as wide as the widest value, even if the box is narrower. */
  public void setStretchToFit(boolean stretchToFit) {
    this.stretchToFit = stretchToFit;
  }

  /** Kept for the callers: the popup takes its size anew each time it opens. */
  public void setKeepPopupSize(boolean keepPopupSize) {
    this.keepPopupSize = keepPopupSize;
  }

  @Override
  public void doLayout() {
    layingOut = true;
    try {
      super.doLayout();
    } finally {
      layingOut = false;
    }
  }

  /** The list popup takes its width from getSize(): widened here for stretchToFit. */
  @Override
  public Dimension getSize() {
    Dimension d = super.getSize();
    if (stretchToFit && !layingOut) {
      d.width = Math.max(d.width, getPreferredSize().width);
    }
    return d;
  }

  /** Makes the popup's parts non-focusable, so that clicking them keeps the combo box focused. */
  private static void unfocus(Component c) {
    c.setFocusable(false);
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        unfocus(child);
      }
    }
  }

  /** The UI of panel combo boxes: the look and feel's editor and arrow, the PanelPopup. */
  private class PanelComboBoxUI extends BasicComboBoxUI {
    @Override
    protected ComboPopup createPopup() {
      panelPopup = new PanelPopup();
      return panelPopup;
    }
  }

  /** Shows the PopupPanel below the combo box; a commit of the panel becomes the value. */
  private class PanelPopup extends JPopupMenu implements ComboPopup {
    private final JList list = new JList();
    private PopupPanel panel;
    private final MouseListener toggle = new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e) && ExComboBox.this.isEnabled()) {
          ExComboBox.this.setPopupVisible(!isVisible());
        }
      }
    };

    PanelPopup() {
      addPopupMenuListener(new PopupMenuListener() {
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
          ExComboBox.this.firePopupMenuWillBecomeVisible();
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
          ExComboBox.this.firePopupMenuWillBecomeInvisible();
        }

        public void popupMenuCanceled(PopupMenuEvent e) {
          ExComboBox.this.firePopupMenuCanceled();
        }
      });
    }

    @Override
    public void show() {
      removeAll();
      panel = createPopupComponent();
      panel.setSelectedObject(ExComboBox.this.getSelectedItem());
      panel.addItemListener(e -> {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          ExComboBox.this.setSelectedItem(e.getItem());
          hide();
        }
      });
      unfocus(panel);
      add(panel);
      if (preferredPopupSize != null) {
        setPopupSize(preferredPopupSize);
      } else {
        setPopupSize(null);
        Dimension d = getPreferredSize();
        setPopupSize(new Dimension(Math.max(d.width, ExComboBox.this.getSize().width), d.height));
      }
      show(ExComboBox.this, 0, ExComboBox.this.getHeight());
    }

    @Override
    public void hide() {
      setVisible(false);
    }

    public JList getList() {
      return list;
    }

    public MouseListener getMouseListener() {
      return toggle;
    }

    public MouseMotionListener getMouseMotionListener() {
      return null;
    }

    public KeyListener getKeyListener() {
      return null;
    }

    public void uninstallingUI() {
      setVisible(false);
    }
  }
}
