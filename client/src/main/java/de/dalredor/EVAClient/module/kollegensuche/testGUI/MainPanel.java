/*
 * Builds the module's root panel, with WestSidePanel on the west side and CenterPanel in the
 * centre. First it creates four shared bold fonts scaled by the client's font size factor. The
 * fonts and both panels live in static fields. Constructing a MainPanel therefore overwrites them
 * for every reader. CenterPanel reads FONT_20 and FONT_16 while it is being built.
 */
package de.dalredor.EVAClient.module.kollegensuche.testGUI;

import com.jidesoft.swing.JideBorderLayout;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.kollegensuche.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Font;
import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class MainPanel extends JPanel {

    private final EVAClientInterface evaClient;
    public static WestSidePanel westSidePanel;
    public static CenterPanel centerPanel;
    public static Font FONT_20;
    public static Font FONT_18;
    public static Font FONT_16;
    public static Font FONT_14;

    public MainPanel(final EVAClientInterface evaClient, final EVAConnector evaConnector) throws RemoteException, MumpsExecuteException {

        // Must run before new CenterPanel below, which reads FONT_20 and FONT_16 at construction
        // time.
        createFonts(evaClient.getFontSizeFactor());

        evaClient.getMainFrame().getHeight();

        this.evaClient = evaClient;

        this.setLayout(new JideBorderLayout());

        westSidePanel = new WestSidePanel(evaClient, evaConnector);

        this.add(westSidePanel, JideBorderLayout.WEST);
        this.setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
        this.setBorder(BorderFactory.createLineBorder(Constants.SIDEBAR_BACKGOUND_COLOR));

        centerPanel = new CenterPanel();
        this.add(centerPanel, JideBorderLayout.CENTER);
    }

    /**
     * Returns the panel from the most recently constructed MainPanel; before any construction it
     * is null.
     */
    public static CenterPanel getCenterPanel() {

        return centerPanel;
    }

    private static void createFonts(float skalierung) {

        // The cast truncates the scaled size; a factor of 1.25 gives 14 * 1.25 = 17.5, so size 17.
        FONT_14 = new Font("Calibri", Font.BOLD, (int) (14 * skalierung));
        FONT_16 = new Font("Calibri", Font.BOLD, (int) (16 * skalierung));
        FONT_18 = new Font("Calibri", Font.BOLD, (int) (18 * skalierung));
        FONT_20 = new Font("Calibri", Font.BOLD, (int) (20 * skalierung));
    }
}
