/*
 * Builds a collapsible side bar that slides in from the west, with a dark background, a logo at
 * the top and a stack of items below it. The constructor lays out the bar and leaves it collapsed.
 * Callers then create items with the factory methods, attach them with addOuterCollapsiblePane,
 * addButton or addButtonToCollapsiblePane, and finish with setGapAndExpansion. The fonts come from
 * the client's font size factor, which is read only during construction. A listener registered
 * here swaps the title and icon on expand and collapse.
 */
package de.dalredor.EVAClient.module;

import com.jidesoft.icons.IconsFactory;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;
import com.jidesoft.pane.event.CollapsiblePaneAdapter;
import com.jidesoft.pane.event.CollapsiblePaneEvent;
import com.jidesoft.swing.JideBorderLayout;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class Sidebar extends CollapsiblePane {

    /**
     * Supplies the font factor and the logger. Replacing it through setEvaclient affects only
     * later logging, because the fonts were already computed from the first client.
     */
    private EVAClientInterface evaclient;
    private CollapsiblePanes itemContainer;

    private final javax.swing.Icon sidebarIcon = Icons.getImageIcon("22", "actions", "format-justify-fill");
    private final Color sidebarBackgroundColor = Color.DARK_GRAY;
    private final Color greenTitleColor = new Color(0, 153, 153);
    private final Color sidebarPanelColor = new Color(96, 96, 96);

    //Fonts
    private Font font20;
    private Font font16;
    private Font font14;

    public Sidebar(EVAClientInterface evaclient) {
        this.evaclient = evaclient;
        initComponents();
    }

    private void initComponents() {
        // Sizes are scaled by the factor and truncated by the int cast: with a factor of 1.5 the
        // three fonts become 30, 24 and 21 points.
        font20 = new Font("Calibri", Font.BOLD, (int) (20 * evaclient.getFontSizeFactor()));
        font16 = new Font("Calibri", Font.BOLD, (int) (16 * evaclient.getFontSizeFactor()));
        font14 = new Font("Calibri", Font.BOLD, (int) (14 * evaclient.getFontSizeFactor()));

        //General
        setSlidingDirection(SwingConstants.WEST);
        setFont(font20);
        setForeground(Color.WHITE);
        setBackground(sidebarBackgroundColor);

        JPanel contentPanel = new JPanel();

        //CollapsiblePane nimmt den ganzen Screen ein --> Weiße Seitenleiste
        contentPanel.setOpaque(true);
        this.setInitDelay(0);

        contentPanel.setBackground(sidebarBackgroundColor);        
        contentPanel.setLayout(new JideBorderLayout());        

        // Holds every item added later. The logo label is its first child, so it stays above all
        // panes and buttons.
        itemContainer = new CollapsiblePanes();        
        itemContainer.setBorder(BorderFactory.createEmptyBorder());
        itemContainer.setBackground(sidebarBackgroundColor);
        
        //abasoft-Logo
        ImageIcon abasoftLogo = Icons.getImageIcon("", "", "abasoftlogo");        
        JLabel label = new JLabel(abasoftLogo, JLabel.CENTER);
        label.setOpaque(true);
        label.setBackground(Color.WHITE);
        itemContainer.add(label);

        contentPanel.add(itemContainer, BorderLayout.CENTER);

        setContentPane(contentPanel);

        setIconTextGap(10);

        // Keeps the title and icon matched to the state: expanded shows the collapse prompt with
        // the plain icon, collapsed shows the expand prompt with the icon turned 90 degrees.
        CollapsiblePaneAdapter collapsiblePaneAdapter = new CollapsiblePaneAdapter() {
            @Override
            public void paneExpanded(CollapsiblePaneEvent cpe) {
                setTitle("Seitenleiste einklappen");
                setIcon(sidebarIcon);
            }

            @Override
            public void paneCollapsed(CollapsiblePaneEvent cpe) {
                setTitle("Seitenleiste ausklappen");
                setIcon(IconsFactory.createRotatedImage(Sidebar.this, sidebarIcon, 90));
            }
        };
        addCollapsiblePaneListener(collapsiblePaneAdapter);

        // The bar starts collapsed. If a listener vetoes the change, the exception is only logged
        // and the bar keeps its previous state.
        try {
            setCollapsed(true);
        } catch (PropertyVetoException ex) {
            evaclient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Creates an outer menu pane that starts collapsed and emphasized and uses the medium scaled
     * font. The pane is returned unattached, so the caller must still pass it to
     * addOuterCollapsiblePane.
     */
    public CollapsiblePane createOuterCollapsiblePane(String name, Icon icon) {
        CollapsiblePane pane;
        pane = new CollapsiblePane(name);
                
        pane.setName(name);
        pane.setIcon(icon);
        pane.setForeground(Color.WHITE);
        pane.setFont(font16);
        pane.setBackground(sidebarBackgroundColor);
        pane.setHorizontalAlignment(SwingConstants.CENTER);
        
        //Innere CollapsiblePanes
        JPanel labelPanel = new JPanel();
        labelPanel.setOpaque(true);
        // In GridLayout a non-zero row count wins over the column count. Up to ten items fill one
        // column, and an eleventh forces a second column, since the columns become ceil(11 / 10) =
        // 2.
        labelPanel.setLayout(new GridLayout(10, 1, 1, 0)); //Je nach Menu anzupassen
        labelPanel.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10)); //empty Border = Abstand
        labelPanel.setBackground(sidebarPanelColor);
        
        pane.setContentPane(labelPanel);

        try {
            pane.setCollapsed(true);
        } catch (PropertyVetoException ex) {
            evaclient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        } 
        
        pane.setEmphasized(true);
        // The title background turns green while the pane expands and returns to the bar color
        // while it collapses. The listener captures the local pane, so each pane toggles only
        // itself.
        pane.addCollapsiblePaneListener(new CollapsiblePaneAdapter() { 
            @Override
            public void paneExpanding(CollapsiblePaneEvent cpe) {
                pane.setBackground(greenTitleColor); //toggle color
            }
            
            @Override
            public void paneCollapsing(CollapsiblePaneEvent cpe) {
                pane.setBackground(sidebarBackgroundColor); //toggle color
            }
        });

        return pane;
    }

    /**
     * Menu buttons use the medium font with centered text. createJideButton instead uses the
     * smaller font with left alignment. Both methods return unattached buttons.
     */
    public JideButton createJideMenuButton(String name, Icon icon, int mNemonic) {
        JideButton button = new JideButton(name, icon);
        button.setForeground(Color.WHITE);
        button.setFont(font16);
        button.setMnemonic(mNemonic);
        button.setMargin(new Insets(8, 3, 8, 7));
        button.setHorizontalAlignment(SwingConstants.CENTER);
        button.addActionListener((ActionEvent e) -> {
            button.setForeground(greenTitleColor); //Click Auswertung
            button.setForeground(Color.WHITE);
        });
        return button;
    }

    public JideButton createJideButton(String name, Icon icon, int mNemonic) {
        JideButton button = new JideButton(name, icon);
        button.setForeground(Color.WHITE);
        button.setMnemonic(mNemonic);

        //Kleiner als Buttons im CollapsiblePane
        button.setFont(font14);        
        button.setMargin(new Insets(8, 3, 8, 7));
        button.setHorizontalAlignment(SwingConstants.LEFT);
        return button;
    }

    public void addOuterCollapsiblePane(CollapsiblePane collapsiblePane) {
        //Füge einen neuen CollapsiblePane zur Leiste hinzu
        itemContainer.add(collapsiblePane);
    }

    public void addButton(JideButton button) {
        //Füge einen Button zur Leiste hinzu
        itemContainer.add(button);
    }

    /**
     * addExpansion appends filler to the container, so this call belongs after the items; anything
     * added afterwards lands below the filler. A gap of 0 stacks the items with no space between
     * them.
     */
    public void setGapAndExpansion() {
        itemContainer.addExpansion();
        itemContainer.setGap(0);
    }

    public void addButtonToCollapsiblePane(CollapsiblePane collapsiblePane, JideButton button) {
        //Button zu Menucontainer hinzufügen
        collapsiblePane.add(button);
    }

    public EVAClientInterface getEvaclient() {
        return evaclient;
    }

    public void setEvaclient(EVAClientInterface evaclient) {
        this.evaclient = evaclient;
    }

    /**
     * The collapsed title icon is turned by 90 degrees, but this method turns the given icon by
     * 270 degrees.
     */
    public Icon rotateIcon(Icon icon) {
        //Rotiere Icon mit double-Wert
        return IconsFactory.createRotatedImage(this, icon, 270);
    }
}
