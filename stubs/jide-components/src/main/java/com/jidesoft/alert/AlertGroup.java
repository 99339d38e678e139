// Stand-in for JIDE's AlertGroup: alerts of one group show one at a time; adding an alert hides
// the others of the group.
package com.jidesoft.alert;

import java.util.ArrayList;
import java.util.List;

public class AlertGroup {

  private final List<Alert> alerts = new ArrayList<>();

  public void add(Alert alert) {
    for (Alert other : new ArrayList<>(alerts)) {
      if (other != alert && other.isPopupVisible()) {
        other.hidePopupImmediately();
      }
    }
    alerts.removeIf(a -> !a.isPopupVisible());
    if (!alerts.contains(alert)) {
      alerts.add(alert);
    }
  }

  public void remove(Alert alert) {
    alerts.remove(alert);
  }
}
