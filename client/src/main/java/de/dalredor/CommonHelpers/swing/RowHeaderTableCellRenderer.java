/*
 * Each render reuses this label from DefaultTableCellRenderer and then overrides its font, colours
 * and border with the table-header look from UIManager. This way a row header matches the column
 * headers under any look and feel.
 */
package de.dalredor.CommonHelpers.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer der Zeilenköpfe einer Tabelle: fett, im Aussehen der Spaltenköpfe, auf Wunsch mit
 * abwechselnd gestreiften Zeilen.
 */
public class RowHeaderTableCellRenderer extends DefaultTableCellRenderer {

	/**
	 * Used only for odd rows, and only when striping is switched on.
	 */
	private static final Color STREIFEN = new Color(230, 236, 245);

	private final Font font;
	private final boolean showAlternateStriping;

	public RowHeaderTableCellRenderer(Font font, boolean showAlternateStriping) {
		// The bold variant is derived once here rather than on every render call.
		this.font = font.deriveFont(Font.BOLD);
		this.showAlternateStriping = showAlternateStriping;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
		setFont(font);
		Color background = UIManager.getColor("TableHeader.background");
		// Row 3 with striping on gets STREIFEN, while row 2 gets the header background, or
		// LIGHT_GRAY if the look and feel defines none.
		setBackground(showAlternateStriping && row % 2 == 1 ? STREIFEN : background == null ? Color.LIGHT_GRAY : background);
		setForeground(UIManager.getColor("TableHeader.foreground"));
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return this;
	}
}
