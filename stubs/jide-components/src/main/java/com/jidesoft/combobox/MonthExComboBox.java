// Stand-in for JIDE's MonthExComboBox: a DateExComboBox for a month, picked from a MonthChooserPanel.
package com.jidesoft.combobox;

import java.text.SimpleDateFormat;

public class MonthExComboBox extends DateExComboBox {

  public MonthExComboBox() {
    setFormat(new SimpleDateFormat("MMMM yyyy", getLocale()));
  }

  @Override
  public PopupPanel createPopupComponent() {
    MonthChooserPanel panel = new MonthChooserPanel();
    panel.setDateModel(getDateModel());
    return panel;
  }
}
