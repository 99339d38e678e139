package de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms;

import com.jidesoft.icons.IconsFactory;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.event.CollapsiblePaneAdapter;
import com.jidesoft.pane.event.CollapsiblePaneEvent;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Linkes Panel mit Auf- und Zuklappen, wird genutzt um die Seitenleiste komplett ein- und ausklappen zu können
 *
 */
public class WestPanel extends CollapsiblePane {

    /**
     * Erzeugt das linke Panel mit Sidebar CollapsiblePane und passendem Icon.
     *
     * @param evaClient  EVAClientInterface
     * @param mainPanel  MainPanel
     * @param sidebar Sidebar
     */
    public WestPanel(EVAClientInterface evaClient, MainPanel mainPanel, Sidebar sidebar) {
        super();

        // Set sliding direction and title
        this.setSlidingDirection(SwingConstants.WEST);
        this.setFont(FontProvider.getInstance().getFont20());
        this.setForeground(Color.WHITE);
        this.setBackground(ColorProvider.SIDEBAR_BACKGROUND_COLOR);
        this.setTitle("Seitenleiste einklappen");
        this.setIcon(Icons.getImageIcon("22", "actions", "format-justify-fill"));

        // Set inner Component of CollapsiblePane
        JPanel contentPane = new JPanel();
        contentPane.setOpaque(true);
        // The collapse and expand animation starts with no delay.
        this.setInitDelay(0);
        contentPane.setBackground(ColorProvider.SIDEBAR_BACKGROUND_COLOR);
        contentPane.setLayout(new BorderLayout());
        contentPane.add(sidebar, BorderLayout.CENTER);
        this.setContentPane(contentPane);

        // Set icon text gap
        this.setIconTextGap(10);

        // Add listener to update title and icon when the pane is expanded or collapsed
        this.addCollapsiblePaneListener(new CollapsiblePaneAdapter() {
            // Title and icon name the action the next click performs. When expanded, they offer
            // collapsing with the upright icon; when collapsed, they offer expanding with the icon
            // turned 90 degrees.
            public void paneExpanded(CollapsiblePaneEvent cpe) {
                setTitle("Seitenleiste einklappen");
                setIcon(Icons.getImageIcon("22", "actions", "format-justify-fill"));
            }

            public void paneCollapsed(CollapsiblePaneEvent cpe) {
                setTitle("Seitenleiste ausklappen");
                setIcon(IconsFactory.createRotatedImage(WestPanel.this, Icons.getImageIcon("22", "actions", "format-justify-fill"), 90.0));
            }
        });

        // Navigate to the first panel
        sidebar.showEmergencyDataSelection();
    }

    /**
     * Rotation des Icons um 270 Grad
     *
     * @param icon zu drehendes Icon
     * @return icon gedreht
     */
    public Icon rotateIcon(Icon icon) {
        // A 270-degree turn is a quarter turn in the opposite direction from the 90 degrees used
        // in paneCollapsed.
        return IconsFactory.createRotatedImage(this, icon, 270.0);
    }
}
