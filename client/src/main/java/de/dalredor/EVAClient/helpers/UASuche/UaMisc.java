/*
 * Builds the Swing parts of an editable list of EVAUeberweisenderArzt entries. getUaPanelList
 * wraps a shared DefaultListModel of UaPanel cells in a horizontally wrapping JList. An entry can
 * be removed with the Delete key or by clicking its button, and a right-click menu reopens
 * UASucheDialog to replace the entry. getUaName and getUaToolTipText build the display name and
 * the HTML tooltip that UaPanel uses. The static borders, width and icons are shared by every
 * UaPanel and by the list renderer. Removing the entry whose ID equals uaIdWarnDeletion first asks
 * for confirmation through JnaDialog.
 */
package de.dalredor.EVAClient.helpers.UASuche;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAUeberweisenderArzt;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.Objects;
import java.util.logging.Level;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.apache.commons.text.StringEscapeUtils;

public class UaMisc {
    /**
     * The outer line borders and the empty padding share one thickness. A focused panel only swaps
     * the outer line's color, so the cell keeps its size and the layout doesn't shift.
     */
    private static int borderThickness = 2;
    private static Border outerBorder = BorderFactory.createLineBorder(Color.WHITE, borderThickness);
    private static Border outerBorderFocus = BorderFactory.createLineBorder(new Color(115, 164, 209), borderThickness);
    private static Border emptyBorder = BorderFactory.createEmptyBorder(borderThickness, borderThickness, borderThickness, borderThickness);
    private static Border innerBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 1, true), emptyBorder);
    public static Border panelBorder = BorderFactory.createCompoundBorder(outerBorder, innerBorder);
    public static Border panelBorderFocus = BorderFactory.createCompoundBorder(outerBorderFocus, innerBorder);

    private static String uaDefaultText = "Dres. med. Unbekannter Nachame";
    /**
     * Pixel width of the default text in the default JLabel font, measured once at class load.
     * UaPanel uses it as the maximum width of its name label.
     */
    public static int uaTextMaxWidth = new JLabel().getFontMetrics(new JLabel().getFont()).stringWidth(uaDefaultText);

    public static Icon deleteIcon = Icons.getSmallImageIcon("actions", "edit-delete");
    public static Icon attentionIcon = Icons.getSmallImageIcon("status", "task-attention");


    public static JList<UaPanel> getUaPanelList(final EVAClientInterface evaClient,
                                                final String uci,
                                                final DefaultListModel<UaPanel> listModel,
                                                final UaPanel prototypeCellValue,
                                                final long uaIdWarnDeletion) {
        // The list views the caller's model. All additions and removals go through listModel, and
        // the list updates from its events.
        var panelList = new JList<UaPanel>(listModel);
        panelList.setPrototypeCellValue(prototypeCellValue);
        // A visible row count of -1 together with HORIZONTAL_WRAP lays cells out across the
        // available width and wraps to new rows.
        panelList.setVisibleRowCount(-1);
        panelList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        panelList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        panelList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                // The renderer returns the UaPanel stored in the model, not a copy. It recolors
                // the panel and its direct children and sets the border for each state. Any value
                // that isn't a JPanel yields null.
                if (value instanceof JPanel) {
                    JPanel panel = (JPanel) value;
                    // Selection colors are used only while the list has focus. A selected cell in
                    // an unfocused list is drawn like an unselected one.
                    if (isSelected && list.hasFocus()) {
                        panel.setBackground(list.getSelectionBackground());
                        panel.setForeground(list.getSelectionForeground());
                        for (Component comp : panel.getComponents()) {
                            comp.setBackground(list.getSelectionBackground());
                            comp.setForeground(list.getSelectionForeground());
                        }
                    } else {
                        panel.setBackground(Color.WHITE);
                        panel.setForeground(Color.BLACK);
                        for (Component comp : panel.getComponents()) {
                            comp.setBackground(Color.WHITE);
                            comp.setForeground(Color.BLACK);
                        }
                    }
                    if (cellHasFocus) {
                        panel.setBorder(panelBorderFocus);
                    } else {
                        panel.setBorder(panelBorder);
                    }
                    return panel;
                } else {
                    return null;
                }
            }
        });
        panelList.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
                    // getSelectedValuesList returns a separate list, so removing elements from the
                    // model inside this loop doesn't disturb the iteration.
                    for (var uaPanel : panelList.getSelectedValuesList()) {
                        // A uaIdWarnDeletion of 0 or less turns the confirmation off. Otherwise
                        // only the entry with that exact ID is guarded.
                        if (uaIdWarnDeletion > 0
                                && uaPanel.eua != null
                                && (uaIdWarnDeletion == uaPanel.eua.getID())) {
                            var answer = JnaDialog.getInstance(evaClient).showDialog(panelList, null, "Ursprünglicher Empfänger", "Empfänger löschen",
                                    "Soll der ursprüngliche Empfänger der Nachricht gelöscht werden?", "1", false, "");
                            // Only the answer "2" confirms. Any other answer, including null,
                            // keeps the panel, and the loop goes on with the other selected
                            // entries.
                            if (!Objects.equals("2", answer)) {
                                continue;
                            }
                        }

                        // removeElement removes the first element equal to this panel.
                        listModel.removeElement(uaPanel);
                    }
                }
            }
        });

        // Rendered panels aren't live components, so their buttons never receive clicks. Clicks
        // are hit-tested here against the button bounds from the last layout.
        panelList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (!(SwingUtilities.isLeftMouseButton(e))) {
                    return;
                }
                var clickPointInList = e.getPoint();
                var index = panelList.locationToIndex(clickPointInList);
                if (index < 0) {
                    return;
                }
                var panel = listModel.get(index);
                final var cellBoundsPanel = panelList.getCellBounds(index, index);
                // translate the click into the coordinates of the rendered panel
                var clickPointInPanel = new Point(clickPointInList.x - cellBoundsPanel.x, clickPointInList.y - cellBoundsPanel.y);
                // Example: a cell at x=200 clicked at list x=380 becomes panel x=180, and the
                // entry is removed if the button's bounds contain that point.
                for (Component comp : panel.getComponents()) {
                    if (!(comp instanceof JButton button)) {
                        continue;
                    }
                    if (button.getBounds().contains(clickPointInPanel)) {
                        if (uaIdWarnDeletion > 0
                                && panel.eua != null
                                && (uaIdWarnDeletion == panel.eua.getID())) {
                            var answer = JnaDialog.getInstance(evaClient).showDialog(panelList, null, "Ursprünglicher Empfänger", "Empfänger löschen",
                                    "Soll der ursprüngliche Empfänger der Nachricht gelöscht werden?", "1", false, "");
                            if (!Objects.equals("2", answer)) {
                                // Declining leaves the loop without removing the entry.
                                break;
                            }
                        }
                        listModel.remove(index);
                        break;

                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // A right-click selects the cell under the pointer unless it is already selected,
                // so an existing multiple selection survives opening the menu.
                if (SwingUtilities.isRightMouseButton(e)) {
                    // select the one under the mouse for popup menu
                    int index = panelList.locationToIndex(e.getPoint());
                    if (index > -1) {
                        if (panelList.getCellBounds(index, index).contains(e.getPoint())
                                && !panelList.isSelectedIndex(index)) {
                            panelList.setSelectedIndex(index);
                        }
                    }
                }
                // The popup trigger is checked on both press and release because platforms differ
                // on which of the two events carries it.
                if (e.isPopupTrigger()) {
                    showPopupMenu(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopupMenu(e);
                }
            }

            void showPopupMenu(MouseEvent e) {
                int index = panelList.locationToIndex(e.getPoint());
                // locationToIndex returns the nearest cell even for points in empty space, so the
                // cell bounds must contain the point as well.
                if (index < 0 || !panelList.getCellBounds(index, index).contains(e.getPoint())) {
                    return; // not on an item of the list
                }

                final JPopupMenu popupMenu = new JPopupMenu();
                final JMenuItem changeKimAddress = new JMenuItem("KIM-Adresse suchen/ändern");
                changeKimAddress.addActionListener(actionEvent -> {
                    try {
                        var eua = listModel.get(index).eua;
                        // Entries without a record or with a negative ID can't be searched, so the
                        // menu action does nothing for them.
                        if (eua == null || eua.getID() < 0) {
                            return;
                        }
                        // The search is seeded with just the first letter of the surname and the
                        // first letter of the place. For example, a PLZ Ort of "12345 Kleinstadt"
                        // loses its digits and becomes "K".
                        var uaNachname = eua.getNachname("");
                        if (!uaNachname.isEmpty()) {
                            uaNachname = uaNachname.substring(0, 1);
                        }
                        var uaOrt = eua.getPlzUndOrt("").replaceAll("\\d+", "").trim();
                        if (!uaOrt.isEmpty()) {
                            uaOrt = uaOrt.substring(0, 1);
                        }
                        // The current ID is passed to the dialog. A non-null result is treated as
                        // the ID of the chosen replacement record.
                        final var uaIdNew = new UASucheDialog(evaClient).enableDialog(popupMenu, uci, uaNachname,
                                uaOrt, false, false, false, false, false, eua.getID());
                        // The replacement panel always checks the KIM address. When the dialog
                        // returns null, the same record is rebuilt into a fresh panel, which
                        // refreshes its tooltip and icon.
                        final var uaPanel = new UaPanel(evaClient, uci, uaIdNew != null
                                ? evaClient.getEVAConnector().getEVAUeberweisenderArzt(uci, uaIdNew) : eua, true);
                        // The index is the one captured when the menu was opened.
                        listModel.set(index, uaPanel);
                    } catch (final RemoteException | MumpsExecuteException ex) {
                        evaClient.getLogger().log(Level.WARNING, "", ex);
                    }
                });
                popupMenu.add(changeKimAddress);
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        });
        return panelList;
    }

    /**
     * Builds "Titel Vorname Nachname", leaving out blank parts together with their space. Title,
     * first name and surname are cut to 10, 15 and 25 characters plus "…". For example, a
     * 30-character surname shows its first 25 characters and an ellipsis. A null record, an ID of
     * 0 or less, or a fetch failure returns uaDefaultText.
     */
    public static String getUaName(final EVAClientInterface evaClient,
                                   final String uci,
                                   final EVAUeberweisenderArzt eua) {
        if (eua == null || eua.getID() <= 0) {
            return uaDefaultText;
        }
        try {
            var title = eua.getTitel("");
            if (title.length() > 10) {
                title = title.substring(0, 10).concat("…");
            }
            var vorname = eua.getVorname("");
            if (vorname.length() > 15) {
                vorname = vorname.substring(0, 15).concat("…");
            }
            var nachname = eua.getNachname("");
            if (nachname.length() > 25) {
                nachname = nachname.substring(0, 25).concat("…");
            }
            return title + (title.isBlank() ? "" : " ") + vorname + (vorname.isBlank() ? "" : " ") + nachname;
        } catch (final RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, "", ex);
            return uaDefaultText;
        }

    }


    /**
     * Builds an HTML table of name, Fachrichtung, Versandweg and, when relevant, the KIM address
     * with warnings. It returns null for a missing record or on a fetch failure, and
     * setToolTipText treats null as no tooltip.
     */
    public static String getUaToolTipText(final EVAClientInterface evaClient,
                                          final String uci,
                                          final EVAUeberweisenderArzt eua,
                                          boolean checkKimAddress,
                                          boolean vzdNotFound) {
        if (eua == null || eua.getID() <= 0) {
            return null;
        }
        try {
            var ttText = new StringBuilder(200);
            ttText.append("<html>");
            ttText.append("<table border='0' cellspacing='0' cellpadding='0'>");
            ttText.append("<tr><td>Titel, Name:&#160;</td><td>");
            // Field values are HTML-escaped so characters such as < or & in names don't break the
            // tooltip markup.
            ttText.append(StringEscapeUtils.escapeHtml4(getUaName(evaClient, uci, eua)));
            ttText.append("</td></tr><tr><td>Fachrichtung:&#160;</td><td>");
            ttText.append(StringEscapeUtils.escapeHtml4(eua.getFachrichtung("")));
            ttText.append("</td></tr><tr><td>Versandweg:&#160;</td><td>");
            ttText.append(eua.getBevorzugterVersandweg(""));
            // The KIM row appears when the preferred route is exactly "KIM" or when either check
            // flag is set.
            if (Objects.equals("KIM", eua.getBevorzugterVersandweg("")) || checkKimAddress || vzdNotFound) {
                ttText.append("</td></tr><tr><td>KIM-Adresse:&#160;</td><td>");
                ttText.append(StringEscapeUtils.escapeHtml4(eua.getKIMMail("")));
                // Warnings are added only when a flag is set. A blank address gets "(fehlt)", and
                // an address that InternetAddress rejects gets "(ungültig)". A parseable address
                // gets the VZD note only when vzdNotFound is set.
                if (checkKimAddress || vzdNotFound) {
                    if (eua.getKIMMail("").isBlank()) {
                        ttText.append("<span style=\"color:#ff0000\">(fehlt)");
                    } else {
                        try {
                            new InternetAddress(eua.getKIMMail(""));
                            if (vzdNotFound) {
                                ttText.append("</td></tr><tr><td>&#160;</td><td><span style=\"color:#ff0000\"> (im VZD nicht gefunden)");
                            }
                        } catch (AddressException ae) {
                            ttText.append("</td></tr><tr><td>&#160;</td><td><span style=\"color:#ff0000\"> (ungültig)");
                        }
                    }
                }
            }
            // Closes whichever row was opened last, whether it is the Versandweg, KIM or warning
            // row.
            ttText.append("</td></tr>");
            ttText.append("</table>");
            ttText.append("</html>");
            return ttText.toString();

        } catch (final
        RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, "", ex);
            return null;
        }

    }

}
