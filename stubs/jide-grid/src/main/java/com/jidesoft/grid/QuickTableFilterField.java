// Stand-in for the JIDE Grids class of the same name: a search field whose display model holds
// only the rows of a table model that contain the typed text.
package com.jidesoft.grid;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableModel;

public class QuickTableFilterField extends JPanel {
    private final JLabel label = new JLabel("\u2315");
    private final Timer delay = new Timer(200, e -> applySearch());
    private final JTextField textField = new JTextField() {
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (getText().isEmpty() && hintText != null && !hasFocus()) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setColor(Color.GRAY);
                g2.drawString(hintText, getInsets().left + 2, (getHeight() + g2.getFontMetrics().getAscent() - g2.getFontMetrics().getDescent()) / 2);
                g2.dispose();
            }
        }
    };
    private String hintText;
    private int[] columnIndices;
    private FilterableTableModel displayModel;

    public QuickTableFilterField() {
        this(null, null);
    }

    public QuickTableFilterField(TableModel model) {
        this(model, null);
    }

    /** columnIndices: model columns searched, null for all. */
    public QuickTableFilterField(TableModel model, int[] columnIndices) {
        super(new BorderLayout(2, 0));
        this.columnIndices = columnIndices;
        delay.setRepeats(false);
        textField.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(0, 3, 0, 0)));
        add(label, BorderLayout.WEST);
        add(textField, BorderLayout.CENTER);
        textField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                delay.restart();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                delay.restart();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                delay.restart();
            }
        });
        if (model != null) {
            setTableModel(model);
        }
    }

    public void setTableModel(TableModel model) {
        if (displayModel == null || displayModel.getActualModel() != model) {
            displayModel = new FilterableTableModel(model);
            applySearch();
        }
    }

    public TableModel getTableModel() {
        return displayModel == null ? null : displayModel.getActualModel();
    }

    /** The rows of the table model that match the text. */
    public FilterableTableModel getDisplayTableModel() {
        return displayModel;
    }

    public void setColumnIndices(int[] columnIndices) {
        this.columnIndices = columnIndices;
        applySearch();
    }

    private void applySearch() {
        if (displayModel != null) {
            displayModel.setSearch(textField.getText(), columnIndices);
        }
    }

    public JTextField getTextField() {
        return textField;
    }

    public JLabel getLabel() {
        return label;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
        textField.repaint();
    }

    public String getHintText() {
        return hintText;
    }

    public String getSearchingText() {
        return textField.getText();
    }

    public void setSearchingText(String text) {
        textField.setText(text);
        applySearch();
    }
}
