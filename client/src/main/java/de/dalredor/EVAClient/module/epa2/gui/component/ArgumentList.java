/*
 * Shows a list of strings as bordered chips that wrap inside a vertically scrolling pane, and can
 * let the user remove a chip with a click. Three sequences stay aligned by index: elements for the
 * strings, panels for the chips, and the children of contentPanel; every change edits all three at
 * the same position while holding the lock of elements. Changes are queued with
 * SwingUtilities.invokeLater, and once a change is applied each listener receives a copy of the
 * list as it was before. After each change the content panel's preferred height is recomputed from
 * the last chip, because horizontal scrolling is off and FlowLayout's own preferred size describes
 * a single row.
 */
package de.dalredor.EVAClient.module.epa2.gui.component;

import de.dalredor.EVAClient.helpers.Icons;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import util.Misc;

/**
 * Scrollbare Liste von Argumenten, jedes Argument in einem eigenen Panel
 */
public class ArgumentList extends JScrollPane {

    private final JPanel contentPanel;
    private final boolean removableItems;
    private final FlowLayout flowLayout;
    /**
     * Synchronized list whose monitor also guards panels and the children of contentPanel.
     */
    private final List<String> elements;
    private final LinkedList<ArgumentPanel> panels;
    /**
     * Maps both the text label and the icon label of a removable chip to that chip, so a mouse
     * event's source leads back to it; it is only filled when removableItems is true.
     */
    private final HashMap<JLabel, ArgumentPanel> argumentPanelMapping;
    private double fontSizeFactor = 1.0;
    private Color itemBackgroundColor;
    private Color itemForegroundColor;

    private final LinkedList<ArgumentListChangeListener> changeListeners;

    public ArgumentList(boolean removableItems, double fontSizeFactor, String... items) {
        changeListeners = new LinkedList<>();
        contentPanel = new JPanel();
        elements = Collections.synchronizedList(new LinkedList<>());
        panels = new LinkedList<>();
        argumentPanelMapping = new HashMap<>();
        this.fontSizeFactor = fontSizeFactor;

        this.removableItems = removableItems;

        setViewportView(contentPanel);

        setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Scrolls three pixels per unit step.
        getVerticalScrollBar().setUnitIncrement(3);

        // Recomputes the content size on every resize so the chips rewrap to the new viewport
        // width.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                recalculateContentPanelSize();
            }
        });

        // Gap scaled by the font factor and truncated, so a factor of 1.5 gives 7; it is used
        // between chips on both axes and as right padding.
        int smallGap = (int) (5.0 * fontSizeFactor);

        contentPanel.setLayout(flowLayout = new FlowLayout(FlowLayout.LEADING, smallGap, smallGap));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, smallGap));

        // Initial items also go through the queue, so they appear, and the first notification
        // fires, only once the event thread runs the task.
        addItems(items);

    }

    /**
     * Fügt der Liste neue Items hinzu
     *
     * @param items
     */
    public void addItems(String... items) {
        // The snapshot is taken on the calling thread at call time, not when the queued task runs,
        // so with several changes queued a listener can get a previous list that is older than the
        // other queued changes.
        ArrayList<String> previousItems = new ArrayList<>(elements);
        SwingUtilities.invokeLater(() -> {
            synchronized (elements) {
                // Items are appended in the given order and duplicates are kept; a call with no
                // items still notifies listeners with an unchanged list.
                elements.addAll(Arrays.asList(items));

                for (String item : items) {
                    ArgumentPanel argumentPanel = new ArgumentPanel(item, fontSizeFactor);
                    contentPanel.add(argumentPanel);
                    panels.add(argumentPanel);
                }
                contentPanel.validate();
                recalculateContentPanelSize();
            }

            // Listeners run on the event thread, outside the lock.
            changeListeners.forEach((changeListener) -> changeListener.itemsChanged(previousItems));
        });
    }

    /**
     * Remove Item at Index
     * @param index
     */
    public void removeItem(int index) {
        // -1 is ignored. Any other index is used as given when the queued task runs.
        if (index != -1) {
            // The snapshot is taken at call time, as in addItems; an index outside the list makes
            // LinkedList.remove throw IndexOutOfBoundsException inside the task, before any
            // listener is called.
            ArrayList<String> previousItems = new ArrayList<>(elements);

            SwingUtilities.invokeLater(() -> {
                synchronized (elements) {
                    removeAt(index);
                }

                changeListeners.forEach((changeListener) -> changeListener.itemsChanged(previousItems));
            });
        }
    }

    /**
     * Removes the panel, element and component at index; the caller holds the lock on elements.
     */
    private void removeAt(int index) {
        // One index fits all three sequences because each add appends to all three together.
        panels.remove(index);
        elements.remove(index);
        contentPanel.remove(index);
        contentPanel.validate();

        recalculateContentPanelSize();
    }

    /**
     * Removes the given panel, looking up its index when the queued task runs. A panel that is no
     * longer in the list is ignored.
     */
    private void removePanel(ArgumentPanel panel) {
        SwingUtilities.invokeLater(() -> {
            ArrayList<String> previousItems;
            synchronized (elements) {
                // indexOf finds the chip by identity, since Swing components keep Object's equals,
                // so the right chip is removed even if its text appears more than once; if it is
                // gone, no listener is notified.
                int index = panels.indexOf(panel);
                if (index == -1) {
                    return;
                }
                // Taken inside the lock just before removal, so the snapshot matches the state
                // that is actually changed.
                previousItems = new ArrayList<>(elements);
                removeAt(index);
            }

            changeListeners.forEach((changeListener) -> changeListener.itemsChanged(previousItems));
        });
    }

    /**
     * Entfernt alle Vorkommnisse der angegebenen Items
     *
     * @param items
     */
    public void removeItems(String... items) {

        SwingUtilities.invokeLater(() -> {

            // Taken when the task runs, but before the lock is acquired.
            ArrayList<String> previousItems = new ArrayList<>(elements);

            synchronized (elements) {
                int index;
                for (String item : items) {
                    // entferne alle Vorkommnisse des Items
                    while ((index = elements.indexOf(item)) != -1) {
                        panels.remove(index);
                        elements.remove(index);
                        contentPanel.remove(index);
                    }
                }

                // Validated once after all removals; listeners are notified even when nothing
                // matched.
                contentPanel.validate();
                recalculateContentPanelSize();
            }

            changeListeners.forEach((changeListener) -> changeListener.itemsChanged(previousItems));
        });
    }

    /**
     * Entfernt alle Einträge in der Liste
     */
    public void removeAllItems() {

        SwingUtilities.invokeLater(() -> {
            ArrayList<String> previousItems;
            synchronized (elements) {
                previousItems = new ArrayList<>(elements);
                panels.clear();
                elements.clear();
                contentPanel.removeAll();
                contentPanel.validate();

                recalculateContentPanelSize();
            }

            changeListeners.forEach((changeListener) -> changeListener.itemsChanged(previousItems));
        });
    }

    public double getFontSizeFactor() {
        return fontSizeFactor;
    }

    /**
     * Only chips created after this call use the new factor; existing chips keep their size.
     */
    public void setFontSizeFactor(double fontSizeFactor) {
        this.fontSizeFactor = fontSizeFactor;
    }

    public Color getBackgroundColor() {
        return contentPanel.getBackground();
    }

    /**
     * Colours only the content panel behind the chips.
     */
    public void setBackgroundColor(Color backgroundColor) {
        contentPanel.setBackground(backgroundColor);
        repaint();
    }

    public Color getItemBackgroundColor() {
        return itemBackgroundColor;
    }

    /**
     * Stored for chips created later and applied at once to the labels of existing chips; unlike
     * the item changes, this runs on the calling thread and is not queued.
     */
    public void setItemBackgroundColor(Color itemBackgroundColor) {
        this.itemBackgroundColor = itemBackgroundColor;

        synchronized (elements) {
            panels.forEach((panel) -> {
                panel.setBackgroundColor(itemBackgroundColor);
                panel.repaint();
            });
        }
    }

    public Color getItemForegroundColor() {
        return itemForegroundColor;
    }

    public void setItemForegroundColor(Color itemForegroundColor) {
        this.itemForegroundColor = itemForegroundColor;

        synchronized (elements) {
            panels.forEach((panel) -> {
                panel.setForegroundColor(itemForegroundColor);
            });
        }
    }

    private void recalculateContentPanelSize() {
        // Queued again so it runs after the layout triggered by validate, when chip locations are
        // settled.
        SwingUtilities.invokeLater(() -> {
            // Width follows the viewport so FlowLayout wraps rows at the visible width.
            int width = viewport.getSize().width;
            int height = 0;

            if (!panels.isEmpty()) {
                ArgumentPanel label = panels.get(panels.size() - 1);
                // Height reaches the bottom of the last chip plus one vertical gap: a last chip at
                // y 40 with height 20 and a gap of 5 gives 65. With no chips the height is 0.
                height = label.getLocation().y + label.getHeight() + flowLayout.getVgap();
            }

            contentPanel.setPreferredSize(new Dimension(width, height));

            contentPanel.revalidate();
            contentPanel.repaint();
        });
    }

    /**
     * Returns a copy, so changes to it do not reach the list.
     */
    public ArrayList<String> getItems() {
        synchronized (elements) {
            return new ArrayList<>(elements);
        }
    }

    /**
     * Add Change Listener
     *
     * @param changeListener
     */
    public void addChangeListener(ArgumentListChangeListener changeListener) {
        changeListeners.add(changeListener);
    }

    /**
     * entferne den ArgumentListChangeListener
     *
     * @param changeListener
     * @return
     */
    public boolean removeChangeListener(ArgumentListChangeListener changeListener) {
        return changeListeners.remove(changeListener);
    }

    /**
     * Returns the live listener list, not a copy.
     */
    public LinkedList<ArgumentListChangeListener> getChangeListeners() {
        return changeListeners;
    }

    /**
     * Interface für Eventlistener des ArgumentList
     */
    public interface ArgumentListChangeListener {
        /**
         * Listener für Änderungen der Items in einem ArgumentList
         *
         * @param previousItems
         */
        void itemsChanged(ArrayList<String> previousItems);
    }

    /**
     * Panel für ein ArgumentList Item
     */
    private class ArgumentPanel extends JPanel {

        private final JLabel lbText;
        private final JLabel lbIcon;

        private final Border emptyBorder;
        private final Border lineBorder;
        private final Border compoundBorder;

        public ArgumentPanel(String text, double fontSizeFactor) {
            lbText = new JLabel();
            lbIcon = new JLabel();

            lineBorder = BorderFactory.createLineBorder(Color.DARK_GRAY);

            lbText.setText(text);

            setOpaque(true);

            // Takes the outer list's item colours as they stand at creation; later changes reach
            // the chip only through setItemBackgroundColor and setItemForegroundColor.
            setForeground(itemForegroundColor);
            setBackground(itemBackgroundColor);

            lbText.setOpaque(true);
            lbIcon.setOpaque(true);

            setForegroundColor(itemForegroundColor);
            setBackgroundColor(itemBackgroundColor);

            setLayout(new GridBagLayout());

            // In removable mode, a press with any button on the icon, or a right press on the
            // text, removes this chip.
            if (removableItems) {
                lbIcon.setIcon(Icons.getSmallImageIcon("actions", "edit-delete"));

                add(lbText, Misc.createGBC(0, 0, 1, new Insets(0, 0, 0, (int) (5.0 * fontSizeFactor))));
                add(lbIcon, Misc.createGBC(1, 0, 0));

                argumentPanelMapping.put(lbText, this);
                argumentPanelMapping.put(lbIcon, this);

                lbText.addMouseListener(rightClickKeyListener);
                lbIcon.addMouseListener(crossKeyListener);

            } else {
                add(lbText, Misc.createGBC(0, 0, 1));
            }

            // Inner padding of 2 pixels, scaled by the font factor, inside a dark gray line.
            emptyBorder = BorderFactory.createEmptyBorder((int) (2.0 * fontSizeFactor), (int) (2.0 * fontSizeFactor), (int) (2.0 * fontSizeFactor), (int) (2.0 * fontSizeFactor));
            compoundBorder = BorderFactory.createCompoundBorder(lineBorder, emptyBorder);

            setBorder(compoundBorder);
        }

        /**
         * Setzt die Vordergrundfarbe des Panels
         *
         * @param foregroundColor
         */
        public void setForegroundColor(Color foregroundColor) {
            lbText.setForeground(foregroundColor);
            lbIcon.setForeground(foregroundColor);
        }

        /**
         * Setze die Hintergrundfarbe des Panels
         *
         * @param backgroundColor
         */
        public void setBackgroundColor(Color backgroundColor) {
            lbText.setBackground(backgroundColor);
            lbIcon.setBackground(backgroundColor);
        }

        /**
         * Instance field initializers run before the constructor body, so this listener already
         * exists when the constructor registers it.
         */
        private final MouseListener crossKeyListener = new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // The index is looked up when the queued removal runs, so it reflects removals made
                // since this panel was created.
                removePanel(argumentPanelMapping.get((JLabel) e.getSource()));
            }
        };

        private final MouseListener rightClickKeyListener = new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // Only right presses remove the chip through its text label.
                if (SwingUtilities.isRightMouseButton(e)) {
                    removePanel(argumentPanelMapping.get((JLabel) e.getSource()));
                }
            }
        };
    }

    public JPanel getContentPanel() {
        return contentPanel;
    }
}
