/*
 * A single shared, non-modal, always-on-top dialog shows a TmvCalendarViewer. enableDialog swaps
 * in a viewer, sizes the dialog and shows it. Escape, the close button and disableDialog all end
 * in exit, which saves the window bounds to user preferences, removes the listeners, hides the
 * dialog and hands focus back to the terminal frame when one exists. The saved position is
 * restored when the dialog is first created.
 */
package de.dalredor.EVAClient.module.terminverwaltung;

import de.dalredor.EVAClient.EVAClient;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class TmvCalendarViewerPanel extends javax.swing.JDialog implements FocusListener {
  /**
   * volatile is needed for the double-checked locking in getInstance; the evaClient from the first
   * call is kept for all later calls.
   */
  private static volatile TmvCalendarViewerPanel instance;
  
  public static TmvCalendarViewerPanel getInstance(EVAClient evaClient) {
    if (instance == null) {
      synchronized (TmvCalendarViewerPanel.class) {
        if (instance == null) {
          instance = new TmvCalendarViewerPanel(evaClient);
        }
      }
    }
    return instance;
  }
  
  private TmvCalendarViewerPanel(EVAClient evaClient) {
    this.evaClient = evaClient;
    initComponents();
  }

  public final void enableDialog(TmvCalendarViewer tmvCalendarViewer) {
    // A visible dialog is hidden first, so its listeners are removed before they are added again
    // and are never registered twice.
    disableDialog();
    getContentPane().removeAll();
    add(tmvCalendarViewer,BorderLayout.CENTER);
    // Adds 50 pixels to each dimension of the viewer's preferred size.
    setPreferredSize(new Dimension(tmvCalendarViewer.getPreferredSize().width+50,(tmvCalendarViewer.getPreferredSize().height+50)));
    pack();
    addWindowListener(windowEventListener);
    addFocusListener(this);
    
    
    setVisible(true);
  }

  public final void disableDialog() {
    if (!isVisible()) {
      return;
    }

    exit();
  }
  
  private void initComponents() {                          
    windowEventListener = new WindowEventListener();
    
    // Escape anywhere in the window closes the dialog the same way the close button does.
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
    rootPane.getActionMap().put("ESC", new AbstractAction() {
          @Override
          public void actionPerformed(ActionEvent evt) {
            exit();
          }
    });

    setLayout(new BorderLayout(0,0));

    setIconImages(evaClient.getIconImages());
    setTitle(title);
    // Closing is routed through WindowEventListener to exit instead of disposing the dialog.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    setAlwaysOnTop(true);
    setModal(false);
    setResizable(false);

    // Needs evaClient, which the constructor assigns before calling initComponents.
    getPrefs();
  }

  /**
   * One preferences node shared by all instances.
   */
  private static final Preferences prefs = Preferences.userRoot().node("/de/dalredor/EVAClient/EVAClient/tmv");
  private static final String title = "Terminverwaltung";
  private final EVAClient evaClient;
  private WindowEventListener windowEventListener;

  private void exit() {
    setPrefs();

    removeWindowListener(windowEventListener);
    removeFocusListener(this);
    setVisible(false);

    if (evaClient!=null && evaClient.getTerminalPanel()!=null) {
      evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
    }
  }

  private class WindowEventListener extends WindowAdapter {
    @Override
    public void windowClosing(WindowEvent e) {
      exit();
    }
  }

  private void setPrefs() {
    Rectangle r = getBounds();
    // Saved as "x,y,width,height"; getPrefs restores only x and y.
    prefs.put("calender_viewer_window_bounds",r.x+","+r.y+","+r.width+","+r.height);
  }

  private void getPrefs() {
    String pref = prefs.get("calender_viewer_window_bounds","");
    if (pref.isEmpty()) {
      // With no saved bounds, the dialog is placed relative to the terminal panel.
      setLocationRelativeTo(evaClient.getTerminalPanel());
    } else {
      // Expects at least two comma-separated integers; any other stored value makes parsing or
      // indexing throw.
      String[] s = pref.split(",");
      int x = Integer.parseInt(s[0]);
      int y = Integer.parseInt(s[1]);
      setLocation(x,y);
    }
  }

  @Override
  public void focusGained(FocusEvent e) {
  }

  @Override
  public void focusLost(FocusEvent e) {
    // Sends focus back to the terminal, if there is one.
    if (evaClient!=null && evaClient.getTerminalPanel()!=null) {
      // Uses requestFocusInWindow, unlike exit, which uses requestFocus.
      evaClient.getTerminalPanel().getTerminalFrame().requestFocusInWindow();
    }
  }
}
