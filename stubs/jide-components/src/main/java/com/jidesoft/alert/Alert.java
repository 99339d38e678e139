// Stand-in for JIDE's Alert: a jide-oss JidePopup used as a notification, with the show/hide
// animation settings kept (shown and hidden without animation here).
package com.jidesoft.alert;

import com.jidesoft.animation.CustomAnimation;
import com.jidesoft.popup.JidePopup;

public class Alert extends JidePopup {

  private CustomAnimation showAnimation;
  private CustomAnimation hideAnimation;
  private boolean alwaysOnTop;

  public CustomAnimation getShowAnimation() {
    return showAnimation;
  }

  public void setShowAnimation(CustomAnimation showAnimation) {
    this.showAnimation = showAnimation;
  }

  public CustomAnimation getHideAnimation() {
    return hideAnimation;
  }

  public void setHideAnimation(CustomAnimation hideAnimation) {
    this.hideAnimation = hideAnimation;
  }

  public boolean isAlwaysOnTop() {
    return alwaysOnTop;
  }

  /** Applies to the alert's own window while it is shown. */
  public void setAlwaysOnTop(boolean alwaysOnTop) {
    this.alwaysOnTop = alwaysOnTop;
  }

  @Override
  public void addNotify() {
    super.addNotify();
    java.awt.Window w = javax.swing.SwingUtilities.getWindowAncestor(this);
    if (w instanceof javax.swing.JWindow) {
      w.setAlwaysOnTop(alwaysOnTop);
    }
  }
}
