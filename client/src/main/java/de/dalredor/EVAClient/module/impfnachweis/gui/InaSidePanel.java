/*
 * Builds a collapsible side pane that slides out to the west and holds an InaSidebar as its
 * content. A listener changes the title to name the next action each time the pane expands or
 * collapses. The pane starts expanded.
 */
package de.dalredor.EVAClient.module.impfnachweis.gui;

import com.jidesoft.icons.IconsFactory;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.event.CollapsiblePaneAdapter;
import com.jidesoft.pane.event.CollapsiblePaneEvent;
import com.jidesoft.swing.JideBorderLayout;

import de.dalredor.EVAClient.module.impfnachweis.Impfnachweis;
import de.dalredor.EVAClient.module.impfnachweis.util.Constants;

import java.awt.Color;
import java.beans.PropertyVetoException;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class InaSidePanel extends CollapsiblePane {
    private InaSidebar sidebar;

    public InaSidePanel() {
        setSlidingDirection(SwingConstants.WEST);
        setFont(Constants.Fonts.FONT_20.getScaledFont(Impfnachweis.skalierung));
        setForeground(Color.WHITE);
        setBackground(Constants.SIDEBAR_BACKGROUND_COLOR);

        JPanel contentPanel = new JPanel();
        contentPanel.setOpaque(true);
        // A zero initial delay means collapsing and expanding start without waiting.
        setInitDelay(0);
        contentPanel.setBackground(Constants.SIDEBAR_BACKGROUND_COLOR);
        contentPanel.setLayout(new JideBorderLayout());

        sidebar = new InaSidebar();
        contentPanel.add(sidebar, JideBorderLayout.CENTER);

        setContentPane(contentPanel);
        setIconTextGap((int) (10 * Impfnachweis.skalierung));

        addCollapsiblePaneListener(new CollapsiblePaneAdapter() {
            @Override
            public void paneExpanded(CollapsiblePaneEvent cpe) {
                setTitle("Seitenleiste einklappen");
                setIcon(Constants.SIDEBAR_ICON);
            }

            @Override
            public void paneCollapsed(CollapsiblePaneEvent cpe) {
                setTitle("Seitenleiste ausklappen");
                setIcon(Constants.SIDEBAR_ICON);
            }
        });
        try {
            // Starts expanded; if a listener vetoes the change, the PropertyVetoException is only
            // logged and the pane keeps its current state.
            setCollapsed(false);
        } catch (PropertyVetoException ex) {
            Impfnachweis.logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    public Icon rotateIcon(Icon icon) {
        // Rotates the icon by -90 + 360 = 270 degrees, using this pane as the component for the
        // rotated image.
        return IconsFactory.createRotatedImage(this, icon, -90 + 360);
    }
}
