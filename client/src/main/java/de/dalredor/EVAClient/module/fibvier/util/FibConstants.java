/*
 * Holds the German UI texts, date formats, component sizes, fonts, colours and icons that the FIB4
 * score module's screens share. All fields are implicitly public static final. The String values
 * are compile-time constants, while the formatters, sizes, fonts and icons are built once, when
 * the interface is initialized. Several sizes and all three fonts scale with
 * FIBVier.evaClient.getFontSizeFactor(), so evaClient has to be set before the first of these
 * fields is read, and a later change of the factor is not picked up.
 */
package de.dalredor.EVAClient.module.fibvier.util;

import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.fibvier.FIBVier;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.time.format.DateTimeFormatter;

import javax.swing.ImageIcon;
import javax.swing.JTextField;

public interface FibConstants {
	
	String HEADING = "FIB4-Score Rechner";
	String HISTORY_NAME = "Verlauf";
	String SETTINGS_LABEL = "Einstellungen";
	String BACK_LABEL = "Zurück";
	String CANCEL_LABEL = "Abbrechen";
	String SAVE_TO_FALLAKTE_LABEL = "In Fallakte ablegen";
	String SAVE_CONFIG_LABEL = "Einstellungen speichern";
	String DATE_LABEL = "Untersuchungsdatum:";
	String TEXTGROUP_LABEL = "Textgruppe";
	String NOTES_LABEL = "Ablagetext";
	String CHOOSE_INTERPREATION_LABEL = "Interpretationstext des Scores ablegen";
	String AGE_LABEL = "Alter";
	String AGE_UNIT_LABEL = "Jahre";
	/**
	 * The warning sentence is split over two constants; AGE_WARNING_LABEL_P2 carries its end.
	 */
	String AGE_WARNING_LABEL = "Für Patienten, die jünger als 36 Jahre alt sind, ist der FIB4-Score unter Umständen";
	String AGE_WARNING_LABEL_P2 = "nicht aussagekräftig.";
	String UNIT_LABEL = "Einheit:";
	String GOT_LABEL = "GOT";
	String GPT_LABEL = "GPT";
	String THROMB_LABEL = "Thrombozytenzahl";
	String U_L_UNIT_LABEL = "U/l";
	String THROMB_UNIT_LABEL = "G/l";
	String SCORE_LABEL = "Score";
	String HISTORY_X_AXIS_LABEL = "Berechnungsdatum";
	/**
	 * DATE_FORMATTER prints a four-digit year and ABRECHNUNG_FORMATTER a two-digit one;
	 * DateTimeFormatter is immutable, so one shared instance serves every caller.
	 */
	DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy");
	DateTimeFormatter ABRECHNUNG_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yy");
	
	/**
	 * A fixed margin plus a scaled part: with factor 1.0 the minimum window is 520 x 360, and with
	 * factor 1.5 it is 130 + 585 = 715 wide and 190 + 255 = 445 high.
	 */
	int MINIMUM_WINDOW_WIDTH = 130 + Math.round(390 * FIBVier.evaClient.getFontSizeFactor());
	int MINIMUM_WINDOW_HEIGHT = 190 + Math.round(170 * FIBVier.evaClient.getFontSizeFactor());
	
	/**
	 * Button and combo box sizes are fixed. Only the text field width and both sides of the radio
	 * button size below scale with the font size factor.
	 */
	Dimension BIG_BUTTON_SIZE = new Dimension(180, 18);
	Dimension COMBO_BOX_SIZE = new Dimension(150, 18);
	Dimension TEXT_FIELD_SIZE = new Dimension(Math.round(60 * FIBVier.evaClient.getFontSizeFactor()), 20);
	Dimension RADIO_BUTTON_SIZE = new Dimension(Math.round(15 * FIBVier.evaClient.getFontSizeFactor()),
			Math.round(15 * FIBVier.evaClient.getFontSizeFactor()));
	/**
	 * Follows the minimum window size, so at factor 1.0 it is 420 x 240.
	 */
	Dimension HISTORY_SCROLL_PANE_DIMENSION = new Dimension(MINIMUM_WINDOW_WIDTH - 100, MINIMUM_WINDOW_HEIGHT - 120);

	/**
	 * A throwaway JTextField supplies the default font family of the current look and feel; the
	 * three fonts differ only in scaled size, which is 12, 14 and 17 at factor 1.0.
	 */
	Font SMALL_FONT_BOLD = new Font(new JTextField().getFont().getFamily(), Font.BOLD,
			Math.round(12 * FIBVier.evaClient.getFontSizeFactor()));
	Font BIG_FONT_BOLD = new Font(new JTextField().getFont().getFamily(), Font.BOLD,
			Math.round(14 * FIBVier.evaClient.getFontSizeFactor()));
	Font TITLE_FONT = new Font(new JTextField().getFont().getFamily(), Font.BOLD,
			Math.round(17 * FIBVier.evaClient.getFontSizeFactor()));

	Color ZEITERFASSUNG_TURQUOIS = new Color(0, 153, 153);
	Color SOUTH_PANEL_GRAY = new Color(230, 232, 238);
	Color TEXTFIELD_GRAY = new Color(192, 192, 192);

	/**
	 * Each icon is looked up once by category and name when the interface is initialized, and is
	 * then shared.
	 */
	ImageIcon okIcon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");
	ImageIcon cancelIcon = Icons.getSmallImageIcon("actions", "dialog-cancel");
	ImageIcon settingsIcon = Icons.getSmallImageIcon("categories", "applications-system");
	ImageIcon saveIcon = Icons.getSmallImageIcon("actions", "document-save");
	ImageIcon fallakteIcon = Icons.getSmallImageIcon("places", "folder-orange");
	ImageIcon goBackIcon = Icons.getSmallImageIcon("actions", "go-previous");
	ImageIcon historyIcon = Icons.getSmallImageIcon("actions", "view-history");

}
