/*
 * Shows a blocking warning, as a GUI plugin panel, that the workstation is outdated: init builds
 * three centred red text rows in a three-row grid plus a bottom panel with one confirm button. The
 * button calls close, which always returns true so the client closes the plugin, and close also
 * starts a background thread that waits fifteen minutes and then starts a fresh instance of this
 * plugin. The warning therefore keeps coming back after every confirmation until
 * shutdownUpdateFailedWarning sets the volatile flag that the waiting thread checks. init must run
 * before getTitle or getBottomPanel, which otherwise return null.
 */
package de.dalredor.EVAClient.helpers;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * Dialog to inform user that it is outdated and must be updated.
 */
public class UpdateFailedWarning extends JPanel implements EVAClientGUIPlugin
{

    private static final long serialVersionUID = -5628474822870200647L;
    /**
     * Transient, so it is not part of the serialized panel state; it is needed both by the button
     * handler and by the delayed reshow thread.
     */
    private transient EVAClientInterface evaClient;
    private JPanel bottomPanel;
    private JButton closeButton;
    /**
     * Written by shutdownUpdateFailedWarning and read by the reshow thread; volatile makes the
     * write visible across those threads.
     */
    private volatile boolean shutdown = false;
    private String title;

    /*
     * (non-Javadoc)
     * @see
     * de.dalredor.EVAClient.EVAClientGUIPlugin#init(de.dalredor.EVAClient.EVAClientInterface,
     * de.dalredor.EVAJavaCouplingInterface.EVAConnector, java.util.logging.Logger, java.lang.String)
     */
    @Override
    public void init(EVAClientInterface evaClient, EVAConnector connector, Logger logger, String parameters)
        throws Exception
    {
        this.evaClient = evaClient;
        // evaClient has to be assigned first because the title is requested from it, built from
        // this plugin's name and its non-patient flag.
        title = this.evaClient.getTitleString(isPatientRelated(), this.getPluginName());

        // Erzeugung und Initialisierung des unteren Panels
        bottomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));

        // Schliessen-Button
        closeButton = new JButton("Bestätigen und schließen");
        closeButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // close(false) always returns true here, so closing the active plugin always
                // follows and a fifteen-minute reshow is scheduled each time.
                if (UpdateFailedWarning.this.close(false))
                {
                    UpdateFailedWarning.this.evaClient.closeActivePlugin();
                }
            }
        });
        bottomPanel.add(closeButton);

        // Drei Textzeilen untereinander
        setLayout(new GridLayout(3, 1));
        
        // Non-focusable, transparent and borderless, so the text pane acts as a styled multi-line
        // label rather than an editor.
        JTextPane textPane = new JTextPane();
        textPane.setText("Vorsicht!");
        textPane.setFocusable(false);
        textPane.setOpaque(false);
        textPane.setBorder(null);
        
        // Center alignment
        final StyleContext sc = StyleContext.getDefaultStyleContext();
        // A fresh unnamed style per row lets each row get its own font size (40, 28, 18) while
        // sharing centre alignment and red text colour.
        final Style centerStyle = sc.new NamedStyle();
        StyleConstants.setAlignment(centerStyle, StyleConstants.ALIGN_CENTER);
        StyleConstants.setFontSize(centerStyle, 40);
        StyleConstants.setBackground(centerStyle, Color.red);
        StyleConstants.setForeground(centerStyle, Color.red);
        // setLogicalStyle applies to the paragraph at the caret; the text contains no line break,
        // so the whole row is one paragraph and takes the style.
        textPane.setLogicalStyle(centerStyle);
        
        // GridLayout gives all three rows the same height, so the longer texts wrap inside their
        // row.
        add(textPane);
        
        textPane = new JTextPane();
        textPane.setText("Sie arbeiten momentan mit einer veralteten Version des Arbeitsplatzes. Einige Funktionen wurden aus Sicherheitsgründen deaktiviert!");
        textPane.setFocusable(false);
        textPane.setOpaque(false);
        textPane.setBorder(null);
        
        // Center alignment
        final StyleContext sc1 = StyleContext.getDefaultStyleContext();
        final Style centerStyle1 = sc1.new NamedStyle();
        StyleConstants.setAlignment(centerStyle1, StyleConstants.ALIGN_CENTER);
        StyleConstants.setFontSize(centerStyle1, 28);
        StyleConstants.setBackground(centerStyle1, Color.red);
        StyleConstants.setForeground(centerStyle1, Color.red);
        textPane.setLogicalStyle(centerStyle1);
        
        add(textPane);
        
        textPane = new JTextPane();
        textPane.setText("Um dieses Problem zu lösen klicken Sie im Menü Hilfe auf \"Update-Sperre entfernen\" oder"
            + " kontaktieren Sie baldmöglichst die Musterfirma-Hotline unter Tel: 01234 56789 0, Fax: 01234 56789 1 "
            + "oder E-Mail: support@musterfirma.example");
        textPane.setFocusable(false);
        textPane.setOpaque(false);
        textPane.setBorder(null);
        
        // Center alignment
        final StyleContext sc2 = StyleContext.getDefaultStyleContext();
        final Style centerStyle2 = sc2.new NamedStyle();
        StyleConstants.setAlignment(centerStyle2, StyleConstants.ALIGN_CENTER);
        StyleConstants.setFontSize(centerStyle2, 18);
        StyleConstants.setBackground(centerStyle2, Color.red);
        StyleConstants.setForeground(centerStyle2, Color.red);
        textPane.setLogicalStyle(centerStyle2);
        
        add(textPane);
    }

    /*
     * (non-Javadoc)
     * @see de.dalredor.EVAClient.EVAClientGUIPlugin#createGUI()
     */
    @Override
    public void createGUI() throws Exception
    {
    }

    /*
     * (non-Javadoc)
     * @see de.dalredor.EVAClient.EVAClientGUIPlugin#getID()
     */
    @Override
    public String getID()
    {
        // Same string as getPluginName.
        return "UpdateFailedWarning";
    }

    /*
     * (non-Javadoc)
     * @see de.dalredor.EVAClient.EVAClientGUIPlugin#getPluginName()
     */
    @Override
    public String getPluginName()
    {
        return "UpdateFailedWarning";
    }

    /*
     * (non-Javadoc)
     * @see de.dalredor.EVAClient.EVAClientGUIPlugin#close(boolean)
     */
    @Override
    public boolean close(boolean autosave)
    {
        Thread t = new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    // 15 * 60 * 1000 = 900000 ms, i.e. fifteen minutes; an interrupt ends the wait
                    // early and the reshow check still runs.
                    Thread.sleep(15 * 60 * 1000);
                }
                catch (InterruptedException e)
                {
                    // we don't care
                }
                // The flag read is that of the instance that started this thread; a reshown
                // instance has its own flag, so stopping it needs shutdownUpdateFailedWarning on
                // that newer instance.
                if (!shutdown)
                {
                    // We don't care whether it's auto-save. We just will show!
                    UpdateFailedWarning.this.evaClient.startPlugin(new UpdateFailedWarning(), "", false);
                }
            }
        });
        t.start();
        return true;
    }

    /*
     * (non-Javadoc)
     * @see de.dalredor.EVAClient.EVAClientGUIPlugin#save()
     */
    @Override
    public void save()
    {
    }

    /*
     * (non-Javadoc)
     * @see de.dalredor.EVAClient.EVAClientGUIPlugin#getPanel()
     */
    @Override
    public JPanel getPanel()
    {
        // The plugin itself is the content panel filled by init.
        return this;
    }

    /*
     * (non-Javadoc)
     * @see de.dalredor.EVAClient.EVAClientGUIPlugin#getMenu()
     */
    @Override
    public JMenu[] getMenu()
    {
        // No menus are contributed by this plugin.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see de.dalredor.EVAClient.EVAClientGUIPlugin#getBottomPanel()
     */
    @Override
    public JPanel getBottomPanel()
    {
        // Holds only the confirm button; null until init has run.
        return bottomPanel;
    }

    /**
     * Shuts down the UpdateFailedWarning
     */
    public void shutdownUpdateFailedWarning()
    {
        // Stops only the pending reshow started by this instance; a thread already waiting sees
        // the flag when its sleep ends.
        shutdown = true;
    }

    /*
     * (non-Javadoc)
     * @see de.dalredor.EVAClient.EVAClientGUIPlugin#isPatientRelated()
     */
    @Override
    public boolean isPatientRelated()
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see de.dalredor.EVAClient.EVAClientGUIPlugin#getTitle()
     */
    @Override
    public String getTitle()
    {
        return title;
    }

    /*
     * (non-Javadoc)
     * @see de.dalredor.EVAClient.EVAClientGUIPlugin#cleanup()
     */
    @Override
    public void cleanup()
    {
        // nothing
    }

    /*
     * (non-Javadoc)
     * @see de.dalredor.EVAClient.EVAClientGUIPlugin#isDialog()
     */
    @Override
    public boolean isDialog()
    {
        // Shown as a panel, so getDialog is never needed and returns null.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see de.dalredor.EVAClient.EVAClientGUIPlugin#getDialog()
     */
    @Override
    public JDialog getDialog()
    {
        return null;
    }

    @Override
    public void postShow()
    {
    }
}
