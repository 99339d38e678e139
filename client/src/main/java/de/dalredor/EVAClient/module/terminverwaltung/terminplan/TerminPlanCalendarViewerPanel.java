/*
 * Shows a TmvCalendarViewer in a reusable date-selection dialog. getInstance creates one shared
 * dialog lazily, and enableDialog refills it for each use: it closes any showing copy, sizes and
 * places the dialog, registers the listeners and shows it. Escape, the window close button and
 * disableDialog all lead to exit, which removes those listeners, hides the dialog and hands focus
 * back to the terminal frame.
 */
package de.dalredor.EVAClient.module.terminverwaltung.terminplan;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.module.terminverwaltung.TmvCalendarViewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

public class TerminPlanCalendarViewerPanel extends JDialog implements FocusListener
{
    /**
     * volatile is needed for the double-checked creation in getInstance; the EVAClient of the
     * first call is kept and later arguments are ignored.
     */
    private volatile static TerminPlanCalendarViewerPanel instance;
    private final static String title = "Auswahl Datum";
    private final EVAClient evaClient;
    private WindowEventListener windowEventListener;

    public static TerminPlanCalendarViewerPanel getInstance(EVAClient evaClient)
    {
        if (instance == null)
        {
            synchronized (TerminPlanCalendarViewerPanel.class)
            {
                if (instance == null)
                {
                    instance = new TerminPlanCalendarViewerPanel(evaClient);
                }
            }
        }
        return instance;
    }

    /**
     * Public, so separate dialogs can exist besides the shared instance.
     */
    public TerminPlanCalendarViewerPanel(EVAClient evaClient)
    {
        this.evaClient = evaClient;
        initComponents();
    }

    public final void enableDialog(Component parent, Point location, TmvCalendarViewer tmvCalendarViewer, boolean isModal)
    {
        disableDialog();
        getContentPane().removeAll();
        add(tmvCalendarViewer, BorderLayout.CENTER);
        // Adds a 50-pixel margin in each direction around the viewer's preferred size.
        setPreferredSize(new Dimension(tmvCalendarViewer.getPreferredSize().width + 50, tmvCalendarViewer.getPreferredSize().height + 50));
        pack();
        if (parent != null)
        {
            setLocationRelativeTo(parent);
        }
        else if (location != null)
        {
            // Dialog innerhalb des Bildschirms halten
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // Shifts the dialog back onto the screen and changes the caller's Point; e.g. screen
            // width 1920, dialog width 400, x 1700 gives x = 1700 - 180 = 1520.
            if (location.x + getWidth() > screenSize.width)
            {
                location.x -= (location.x + getWidth() - screenSize.width);
            }
            if (location.y + getHeight() > screenSize.height)
            {
                location.y -= (location.y + getHeight() - screenSize.height);
            }
            setLocation(location);
        }
        else
        {
            setLocationRelativeTo(evaClient.getMainFrame());
        }
        requestFocusInWindow();
        // Listeners are added on every show and removed in exit, so each use starts without
        // leftover registrations.
        addWindowListener(windowEventListener);
        addFocusListener(this);
        setModal(isModal);
        // A non-modal dialog is kept above other windows instead of blocking them.
        setAlwaysOnTop(!isModal);
        // For a modal dialog this call blocks until exit hides it.
        setVisible(true);
    }

    public final void disableDialog()
    {
        if (!isVisible())
        {
            return;
        }
        exit();
    }

    private synchronized void initComponents()
    {
        windowEventListener = new WindowEventListener();
        // Escape is bound to the root pane so it works wherever focus is inside the dialog.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        getRootPane().getActionMap().put("ESC", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                exit();
            }
        });
        setLayout(new BorderLayout(0, 0));
        setIconImages(evaClient.getIconImages());
        // The window manager's close goes through windowClosing to exit, so the listener cleanup
        // and the focus return always run.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        setTitle(title);
    }

    /**
     * Shared close path for Escape, window closing and disableDialog.
     */
    private void exit()
    {
        removeWindowListener(windowEventListener);
        removeFocusListener(this);
        setVisible(false);
        if (evaClient != null && evaClient.getTerminalPanel() != null)
        {
            evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
        }
    }

    private class WindowEventListener extends WindowAdapter
    {
        @Override
        public void windowClosing(WindowEvent e)
        {
            exit();
        }
    }

    @Override
    public void focusGained(FocusEvent e)
    {
    }

    @Override
    public void focusLost(FocusEvent e)
    {
        // When the dialog loses focus, focus is moved back to the terminal frame if one exists.
        if (evaClient != null && evaClient.getTerminalPanel() != null)
        {
            evaClient.getTerminalPanel().getTerminalFrame().requestFocusInWindow();
        }
    }
}
