package de.dalredor.EVAClient.module.privatliquidation.preview;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.privatliquidation.enums.DialogType;
import de.dalredor.EVAClient.module.privatliquidation.enums.Fonts;
import de.dalredor.EVAClient.module.privatliquidation.utilities.FontUtilities;
import de.dalredor.EVAClient.module.privatliquidation.utilities.ImageUtilities;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Displays a graphical editor for a grafic's size and page positioning.
 * 
 * <p>The dialog needs an EPS file to be able to store the changes.
 * If an EPS is loaded, the settings will be made by corresponding
 * EPS properties.</p>
 * <p>EPS files are converted to a temporary PNG on the EVA server via GhostScript
 * for display. Other image types are written as a temporary JPEG and converted
 * to EPS on the EVA server.</p>
 * 
 * @see JDialog
 * @see ImageUtilities
 * @see FontUtilities
 * 
 */
public class PrivatliquidationPreviewDialog extends JDialog implements ImageUtilities, FontUtilities {
	
	private final PrivatliquidationPreviewDialog INSTANCE = this;
	
	/**
	 * Type des anzuzeigenden Layouts: Erste Seite oder Folgeseite.
	 * 
	 * @see DialogType
	 */
	private final DialogType dialogType;
	
	/** Kopfangaben im PLPRM */
	private final String kopf;
	
	private final EVAClient evaClient;
	private final Logger logger;
	private final EVAConnector evaConnector;
	private final String uci;
	
	/** Grafik-Verzeichnis */
	private Path pathVorlagen;
	/** (relativer) Grafik-Verzeichnisname */
	private String vorlagenDirectoryName;
	/** Anzahl der allgemeinen Tabulator-Zeichen am Zeilenanfang */
	private int generalTabs;
	/** Alle Texte [Zeile][Spalte] des Kopfes */
	private String[][] text;
	/** Formaterkennung des Textes in "text" (F, S, B, N) */
	private char[][] textFormat;
	/** Berechnete Rechtecke für den Texthintergrund */
	private final ArrayList<Rectangle> listTextRects = new ArrayList<>();
	/**
	 * Text-Schriftart
	 *
	 * @see FontUtilities
	 * @see Fonts
	 */
	private Font font;
	/** Bedienelemente, die während des Ladens eines Bildes deaktiviert werden */
	private final JComponent[] controls;
	
	/** Wird {@code false} gesetzt, wenn der Datenbankauszug fehlgeschlagen ist */
	private boolean isReady = true;
	/**
	 * Speicherzustand.
	 * 
	 * <p>{@code true}, wenn keine ungespeicherten Änderungen an Bildposition/-größe vorliegen.
	 * {@code false} kennzeichnet, dass etwas geändert wurde, das nicht gespeichert ist.</p>
	 */
	private boolean isSaved = true;
	/** {@code true}, wenn zu Beginn der Anzeige kein gültiges Bild gefunden wurde */
	private boolean isChooseImage;
	
	/** Wird auf {@code true} gesetzt, wenn die ausgewählte Grafik eine (E)PS-Datei ist; {@link #pathImage} zeigt dann auf ein temporäres PNG */
	private boolean isEPSImage;
	/** Seitenbereich (wird in panelPageDummy eingefügt) */
	private JPanel panelPage;
	
	/**
	 * Original-Bild, welches ausgewählt wurde
	 */
	private BufferedImage imageOrigin;
	
	/**
	 * Bild-Grafik mit einer Skalierungsmodifikation für die Seite.
	 * 
	 * @see #imageOrigin
	 */
	private BufferedImage imagePage;
	
	/**
	 * Das dargestellte Bild (skaliert), also das, das angepasst wird.
	 * 
	 * @see #imagePage
	 * @see #imageOrigin
	 */
	private BufferedImage image;
	/** Position des Bildes innerhalb des panelPage */
	private final Point imagePosition = new Point(0, 0);
	/** Letzte Mausposition beim Ziehen (im panelPage) */
	private Point mousePoint;
	/** Pfad des angezeigten Bildes (bei EPS das temporäre PNG) */
	private Path pathImage;
	/** Pfad der ursprünglichen EPS-Grafik */
	private Path pathOriginalEPS;
	/**
	 * Gespeicherte Bildposition in PostScript-Koordinaten
	 * 
	 * <p>Wird aus der Datenbank eingelesen und in {@link #imagePosition} auf das Panel bezogen.
	 * (-1, -1), falls keine Position gespeichert ist.</p>
	 */
	private Point originalImagePosition;
	/** Dateiname ohne Dateiendung */
	private String imageName;
	/**
	 * Skalierungsfaktor der Schriftbreite
	 * 
	 * @see FontUtilities
	 */
	private double scalingFontWidth;

	/**
	 * Erstellt den Dialog und zeigt ihn an, falls die Daten abgerufen werden konnten.
	 */
	public PrivatliquidationPreviewDialog(DialogType dialogType, String kopf, EVAClient evaClient) {
		// The dialog is modal, so setVisible(true) in this constructor blocks until the dialog is
		// closed.
		super(evaClient.getMainFrame(), true);
		
		this.dialogType = dialogType;
		this.kopf = kopf;
		this.evaClient = evaClient;
		logger = evaClient.getLogger();
		evaConnector = evaClient.getEVAConnector();
		uci = evaClient.getUCI();
		
		initComponents();
		
		// Must follow initComponents, which creates these components.
		controls = new JComponent[] { buttonChooseGraphic, sliderImageSize, buttonSave };
		
		// The panel and listeners are only built when all database values arrived. Otherwise the
		// dialog is disposed without being shown.
		if(getData()) { // Daten bezüglich des Layouts wurden abgerufen
			setupPagePanel();
			setupListeners();
			
			setLocationRelativeTo(evaClient.getMainFrame());
			
			// dialogTitle preparations
			if(dialogType == DialogType.ERSTE_SEITE) {
				setTitle("PLPRM - Grafischer Editor - Kopf " + kopf + " (erste Seite)");
			} else if (dialogType == DialogType.FOLGESEITEN) {
				setTitle("PLPRM - Grafischer Editor - Kopf " + kopf + " (Folgeseiten)");
			}
			
			setVisible(true);
		} else {
			dispose();
		}
		
	}
	
	/**
	 * Öffnet den PreviewDialog in einem modalen Zustand.
	 * <p>Falls die Datenbankauszüge nicht abgerufen werden konnten, 
	 * wird stattdessen eine Fehlermeldung angezeigt.</p>
	 */
	public void showDialog() {
		if(isReady) {
			setVisible(true);
		} else {
			EvaOkDialog.getInstance(evaClient).showDialog(null, null, 
					2, "Datenbankfehler", 
					"Daten konnten nicht abgerufen werden", 
					"<html>Die ben\u00f6tigten Daten konnten nicht abgerufen werden.<br>"
					+ "Bitte versuchen Sie es sp\u00e4ter erneut.</html>");
		}
	}

	// Datenbankauszug ///////////////////////////////////////////////////////////
	/**
	 * Datenbankauszüge, welche notwendig sind für die Vorschau.
	 * <p>Ist noch keine gültige Grafik hinterlegt, wird {@code isChooseImage} auf {@code true} gesetzt.</p>
	 * <p>Der Grafik-Ordner {@link #pathVorlagen} ergibt sich aus dem evaext-Pfad
	 * und dem Verzeichnisnamen aus der Datenbank.</p>
	 * 
	 * @return {@code true}, wenn alle Daten vorhanden sind - {@code false} wenn nicht alle Daten abgerufen werden konnten
	 * 
	 * @see #isChooseImage
	 */
	private boolean getData() {
		String imageFileName, originalPositionString, textString, textFormatString, tabString, 
				fontFamily, fontsize, fontWidthScaleFactor;
		try {
			imageFileName = evaConnector.executeCommand(uci, MumpsHelper.buildMumpsCall("W $$GetKopfImageFileName^PLPREVIE", 
					new Object[] { dialogType.getID(), kopf }));
			originalPositionString = evaConnector.executeCommand(uci, MumpsHelper.buildMumpsCall("W $$GetKopfImagePosition^PLPREVIE", 
					new Object[] { dialogType.getID(), kopf }));
			textString = evaConnector.executeCommand(uci, MumpsHelper.buildMumpsCall("W $$GetKopfText^PLPREVIE", 
					new Object[] { kopf }));
			textFormatString = evaConnector.executeCommand(uci, MumpsHelper.buildMumpsCall("W $$GetKopfTextFormat^PLPREVIE", 
					new Object[] { kopf }));
			tabString = evaConnector.executeCommand(uci, "W $$GetKopfTextGeneralTabs^PLPREVIE");
			fontFamily = evaConnector.executeCommand(uci, "W $$GetKopfTextFontFamily^PLPREVIE");
			fontsize = evaConnector.executeCommand(uci, "W $$GetKopfTextFontSize^PLPREVIE");
			fontWidthScaleFactor = evaConnector.executeCommand(uci, MumpsHelper.buildMumpsCall("W $$GetKopfFontWidthScaling^PLPREVIE", 
					new Object[] { kopf }));
			vorlagenDirectoryName = evaConnector.executeCommand(uci, "W $G(^PRM(\"VORLAGEN\"))");
		} catch (MumpsExecuteException | RemoteException ex) {
			logger.log(Level.SEVERE, "Es konnten nicht alle Daten von der Datenbank abgerufen werden", ex);
			isReady = false;
			return false;
		}
		
		pathVorlagen = Paths.get(evaClient.getPathToEvaext())
				.resolve(vorlagenDirectoryName);
		pathImage = pathVorlagen.resolve(imageFileName);
		// An empty name resolves to the directory itself, so the directory check also covers that
		// case.
		if(imageFileName.isEmpty() || !Files.exists(pathImage) || Files.isDirectory(pathImage)) {
			isChooseImage = true;
		}
		// Stored positions look like "x;y", optionally negative. Anything else becomes the
		// sentinel (-1, -1), which componentShown treats as "no stored position".
		if(originalPositionString.matches("-?\\d+;-?\\d+")) {
			originalImagePosition = new Point(Integer.parseInt(originalPositionString.split(";")[0]), Integer.parseInt(originalPositionString.split(";")[1]));
		} else {
			originalImagePosition = new Point(-1, -1);
		}
		
		// Text and TextFormat: Convert print-template to multidimensional array for graphics processing
		String[] textRows = textString.split("\n");
		text = new String[textRows.length][0];
		for(int i = 0 ; i < textRows.length ; i++) {
			// split("") yields one element per character. An empty line yields a single empty
			// string.
			text[i] = textRows[i].split(""); // Split every character
		}
		String[] textFormatArray = textFormatString.split("\n");
		textFormat = new char[textFormatArray.length][0];
		char[] fill = new char[200]; 
		Arrays.fill(fill, 'N'); // Standardformat
		for(int i = 0 ; i < textFormatArray.length ; i++) {
			// Each format row is as long as its text row. A format line longer than its text line,
			// more format lines than text lines, or more than 200 characters of filler makes
			// arraycopy throw.
			textFormat[i] = new char[text[i].length];
			// Copy all formatting characters
			char[] textFormatChars = textFormatArray[i].toCharArray();
			System.arraycopy(textFormatChars, 0, textFormat[i], 0, textFormatChars.length);
			// Fill the remaining characters with 'N'
			System.arraycopy(fill, 0, textFormat[i], textFormatChars.length, textFormat[i].length - textFormatChars.length);
		}
			
		try {
			// On failure getData returns false, and the constructor disposes the dialog.
			generalTabs = Integer.parseInt(tabString);
			font = new Font(fontFamily, Font.PLAIN, Integer.parseInt(fontsize));
		} catch(NumberFormatException ignore) {
			logger.log(Level.SEVERE, "Einer der Werte (Tabs; Schriftgr\u00f6\u00dfe) ist keine Zahl: " + tabString + "; " + fontsize);
			return false;
		}
		
		// A decimal number is parsed, and an empty value means 1. Any other value leaves
		// scalingFontWidth at its default of 0.
		if(fontWidthScaleFactor.matches("-?\\d+(\\.\\d+)?")) {
			scalingFontWidth = Double.parseDouble(fontWidthScaleFactor);
		} else if (fontWidthScaleFactor.isEmpty()) {
			scalingFontWidth = 1;
		}
		
		return true;
	}
	// Panel-Einträge ////////////////////////////////////////////////////////////
	/**
	 * Erstellt einen "virtuellen" Seiten-Bereich mit Skalierungshintergrund
	 */
	private void setupPagePanel() {
		
		// Grafik-Bereich erstellen, in den Dummy-Bereich eingefügt
		panelPage = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				// Paint background
				g.setColor(Color.WHITE);
				// Painting order is background, then image, then text blocks, so the text
				// rectangles cover the image.
				g.fillRect(0, 0, getWidth(), getHeight());
				
				// Paint picture
				if(image != null && imagePosition != null) {
					g.drawImage(image, imagePosition.x, imagePosition.y, image.getWidth(), image.getHeight(), null);
				}
				
				// Text im Hintergrund
				if(!toggleButtonHideText.isSelected()) {
					g.setColor(Color.BLACK);
					for(Rectangle rect : listTextRects) {
						g.fillRect(rect.x, rect.y, rect.width, rect.height);
					}
				}
			}
		};
		// Drag-Options
		panelPage.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				// A drag only starts when the press is inside the image. Otherwise mousePoint is
				// null and mouseDragged does nothing.
				if(image != null && new Rectangle(imagePosition.x, imagePosition.y, image.getWidth(), image.getHeight()).contains(event.getPoint())) {
					mousePoint = event.getPoint();
					setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
					repaint();
				} else {
					mousePoint = null;
				}
			}
			
			@Override
			public void mouseReleased(MouseEvent event) {
				setCursor(Cursor.getDefaultCursor());
			}
		});
		panelPage.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseDragged(MouseEvent event) {
				if(mousePoint != null) {
					int diffX = event.getX() - mousePoint.x;
					int diffY = event.getY() - mousePoint.y;
					imagePosition.x += diffX;
					imagePosition.y += diffY;
					
					// Grenzenbetrachtung (höchstens links/oben, rechts/unten)
					imagePosition.x = Math.max(imagePosition.x, 0);
					imagePosition.x = Math.min(imagePosition.x, panelPage.getWidth()-image.getWidth());
					imagePosition.y = Math.max(imagePosition.y, 0);
					imagePosition.y = Math.min(imagePosition.y, panelPage.getHeight()-image.getHeight());
					
					mousePoint = event.getPoint();
					repaint();
					
					// Any drag marks the state as unsaved.
					isSaved = false;
				}
			}
		});
		// Add preferred size and border
		panelPage.setPreferredSize(panelPageDummy.getPreferredSize());
		// The size is set directly so getWidth and getHeight already hold values for the scaling
		// calculations before layout runs.
		panelPage.setSize(panelPageDummy.getSize());
		panelPage.setBorder(BorderFactory.createLineBorder(new Color(150, 150, 150), 1));
		panelPageDummy.add(panelPage);
	}
	
	/**Erstellt notwendige Listener für das Dialogfenster.<br>
	 * Kommentar (Listener):
	 * <ul><li>Falls kein Bild ausgewählt wurde und {@code isChooseImage} dementsprechend {@code true}
	 * ist, wird ein FileChooser angezeigt. Andernfalls wird die gespeicherte Grafik geladen.<br>
	 * Falls dann immer noch kein Bild gefunden wurde, wird das Fenster geschlossen.</li>
	 * <li>Beim Schließen des Fensters wird ein temporäres PNG einer PostScript-Grafik gelöscht</li>
	 * <li>Schiebt man den Slider, wird das ausgewählte Bild skaliert
	 * (höchstens bis zur Seitengröße)</li>
	 * <li>Der "Grafik auswählen" Button stößt einen {@link JFileChooser} an</li>
	 * <li>Der Text-Button blendet den Hintergrund-Text aus bzw. ein</li></ul>
	 */ 
	private void setupListeners() {
		// Beim ersten Anzeigen automatisch tätig werden
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent event) {
				// Without a valid stored graphic, the chooser opens on first display. If no image
				// results, the dialog closes immediately.
				if(isChooseImage) {
					chooseImage();
					if(image == null) {
						dispose(); // Kein Bild - also beenden
						return;
					} else isSaved = false;
				} else { // Gespeicherte Grafik laden
					// Auch EPS müssen durch Konvertierung etc. geladen werden
					Arrays.stream(controls).forEach(control -> control.setEnabled(false));
					loadImage(pathImage.getFileName().toString());
					Arrays.stream(controls).forEach(control -> control.setEnabled(true));
				}
				// A stored position is restored only for a loaded EPS graphic. Otherwise the current
				// state counts as unsaved.
				if(image != null && !originalImagePosition.getLocation().equals(new Point(-1, -1)) && isEPSImage) {
					// Positionierung entsprechend vorher - links unten, PostScript
					Point javaImagePosition = postScriptCoordinatesToJavaCoordinates(originalImagePosition, pathOriginalEPS);
					imagePosition.x = javaImagePosition.x;
					imagePosition.y = javaImagePosition.y;
					// Innerhalb der Seite halten
					if(imagePosition.x < 0) {
						imagePosition.x = 0;
					} else if(imagePosition.x + image.getWidth() > panelPage.getWidth()) imagePosition.x = panelPage.getWidth()-image.getWidth();
					if(imagePosition.y < 0) {
						imagePosition.y = 0;
					} else if(imagePosition.y + image.getHeight() > panelPage.getHeight()) imagePosition.y = panelPage.getHeight()-image.getHeight();
				} else {
					// Keine gespeicherte Position: Zustand gilt als ungespeichert
					isSaved = false;
				}
				
				// The text background is built only for the first page.
				if(dialogType == DialogType.ERSTE_SEITE)
					loadTextBackground();
				
				panelPage.repaint();
			}
		});
		
		// Beim Schließen Dateien löschen; also falls Konvertierung der Grafikdatei stattgefunden hat
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent event) {
				// Temporäres PNG der PostScript-Grafik entfernen
				if(isEPSImage) {
					try {
						// Only an EPS load creates a temporary PNG, and pathImage then points to
						// it.
						Files.deleteIfExists(pathImage);
					} catch (IOException ex) {
						logger.log(Level.WARNING, "Tempor\u00e4re Bilddatei " + pathImage.toAbsolutePath() + " konnte nicht gel\u00f6scht werden", ex);
						pathImage.toFile().deleteOnExit();
					}
				}
			}
		});
		
		// Slider, der die Größe des Bildes modifizieren kann (in Prozent)
		sliderImageSize.addChangeListener(event -> {
			if(image == null) {
				return;
			}
			
			// Scaling always starts from imagePage, so moving the slider back and forth never
			// compounds. Example: imagePage width 300, panel 418 and slider 200 would give 600, so
			// the factor is capped at 418/300 = 1.39. Each side is at least 5 px.
			double imageScaling = sliderImageSize.getValue() / 100.0;
			if(imagePage.getWidth() * imageScaling > panelPage.getWidth()) {
				// Bild soll nicht über den Papierbereich hinausgehen
				imageScaling = (double) panelPage.getWidth() / imagePage.getWidth();
			}
			if(imagePage.getHeight() * imageScaling > panelPage.getHeight()) {
				imageScaling = Math.min((double) panelPage.getHeight() / imagePage.getHeight(), imageScaling);
			}
			image = resizeImage(imagePage, Math.max((int) (imagePage.getWidth() * imageScaling), 5),
					Math.max((int) (imagePage.getHeight() * imageScaling), 5));
			
			// Position anpassen, weil wegen Skalierung permanent neu berechnet
			imagePosition.x = Math.min(imagePosition.x, panelPage.getWidth() - image.getWidth());
			imagePosition.y = Math.min(imagePosition.y, panelPage.getHeight() - image.getHeight());
			
			panelPage.repaint();
			
			isSaved = false;
		});
		
		// Setting 100 triggers the slider listener, which restores the imagePage size and marks
		// the state unsaved.
		buttonReset.addActionListener(e -> sliderImageSize.setValue(100));
		
		buttonChooseGraphic.addActionListener(event -> {
			chooseImage();
			panelPage.repaint();
		});
		
		// Hintergrund-Text ausblenden / einblenden
		toggleButtonHideText.addActionListener(event -> {
			if(toggleButtonHideText.isSelected()) {
				toggleButtonHideText.setText("Text ausgeblendet");
				toggleButtonHideText.setIcon(Icons.getSmallImageIcon("actions", "layer-visible-off"));
			} else {
				toggleButtonHideText.setText("Text ausblenden");
				toggleButtonHideText.setIcon(Icons.getSmallImageIcon("actions", "layer-visible-on"));
			}
			
			panelPage.repaint();
		});
		
		buttonSave.addActionListener(e -> save());
		
		buttonCancel.addActionListener(e -> {
			// INSTANCE is the dialog itself.
			INSTANCE.dispose();
		});

		// Text nur für die erste Seite
		if(dialogType != DialogType.ERSTE_SEITE) {
			toggleButtonHideText.setEnabled(false);
			toggleButtonHideText.setSelected(true);
			toggleButtonHideText.setText("Text ausgeblendet");
		}
	}
	
	// Logik /////////////////////////////////////////////////////////////////////
	/**
	 * Lädt Bilddaten. 
	 * <p>Die Datei wird im Grafik-Verzeichnis {@link #pathVorlagen} gesucht.<br>
	 * Ist die Datei eine (E)PS-Grafik, wird sie auf dem Server per GhostScript temporär in ein PNG konvertiert,
	 * das anschließend angezeigt wird.</p>
	 * <p>Tritt ein Fehler auf,
	 * wird ein entsprechender {@link EvaOkDialog} angezeigt und der Vorgang abgebrochen.</p>
	 * 
	 * @param fileName Der Dateiname im Grafik-Verzeichnis
	 * @see ImageUtilities
	 * @see #pathImage
	 */
	private void loadImage(String fileName) {
		// This deletion must run before isEPSImage is reassigned below. At this point pathImage
		// and isEPSImage still describe the previous image, so only its temporary PNG is removed.
		// On the first load isEPSImage is false, so the stored graphic itself is never deleted
		// here.
		if(isEPSImage) {
			try {
				Files.deleteIfExists(pathImage);
			} catch (IOException ex) {
				logger.log(Level.WARNING, "Tempor\u00e4re Bilddatei " + pathImage.toAbsolutePath() + " konnte nicht gel\u00f6scht werden", ex);
			}
		}
		// Only the last extension is dropped. Example: "logo.v2.eps" gives "logo.v2", and a name
		// without a dot gives an empty imageName.
		String arrayFileName = Paths.get(fileName).getFileName().toString();
		String[] splitted = arrayFileName.split("\\.");
		imageName = "";
		for(int i = 0 ; i < splitted.length-1 ; i++) {
			imageName += splitted[i] + ".";
		}
		if(!imageName.isEmpty())
			imageName = imageName.substring(0, imageName.length()-1); // Remove point
		
		logger.log(Level.FINER, "Lade Bilddatei: " + pathVorlagen.toAbsolutePath() + File.separator + fileName);
		
		isEPSImage = fileName.toLowerCase().endsWith(".eps") || fileName.toLowerCase().endsWith(".ps");
		String fullFilePath;
		if (isEPSImage) { // Convert to PNG (temporary) => Then view the image
			// Server error will not show, but null will be returned out of the method
			fullFilePath = convertEPS2PNG(fileName);
			if (fullFilePath == null || fullFilePath.isEmpty()) {
				evaClient.getLogger().log(Level.WARNING, "Grafik konnte nicht konvertiert werden (PostScript -> PNG): " + fileName);
				EvaOkDialog.getInstance(evaClient).showDialog(this, null, 2,
						"Konvertierungsfehler", "Bild konnte nicht konvertiert werden", "<html>Ein Bild konnte nicht konvertiert werden. Bitte stellen Sie sicher,<br>"
								+ "dass es sich bei der Datei um eine Grafik handelt.</html>");
				isEPSImage = false;
				return;
			}
			logger.log(Level.FINEST, "PostScript-Grafik mittels GhostScript zu PNG konvertiert: " + fileName);
		} else { // Pfad erstellen => Dateinamen auf evaext/VORLAGEN-Name/ setzen
			fullFilePath = pathVorlagen.toAbsolutePath() + File.separator + fileName;
		}
		pathImage = Paths.get(fullFilePath);
		
		// For EPS this checks the PNG that GhostScript produced.
		if(!Files.exists(pathImage)) { // Grafik (bei EPS das von GhostScript erzeugte PNG) muss vorhanden sein
			evaClient.getLogger().log(Level.WARNING, "Die Grafik \"" + pathImage.toAbsolutePath() + "\" konnte nicht gefunden werden");
			EvaOkDialog.getInstance(evaClient).showDialog(this, null, 
					2, "Dateifehler", "Datei nicht gefunden", 
					"<html>Die angegebene Grafikdatei konnte nicht gefunden werden.<br>"
						+ "Bitte stellen Sie sicher, dass die Grafik vorhanden ist.</html>");
			return;
		}
				
		try {
			BufferedImage imageRead = ImageIO.read(pathImage.toFile());
			if(imageRead == null) { // Kein passender ImageReader
				throw new IOException("Bildformat wird nicht unterst\u00fctzt: " + pathImage.toAbsolutePath());
			}
			imageOrigin = imageRead;
			imagePage = deepCopy(imageOrigin);
			
			if(isEPSImage) {
				pathOriginalEPS = pathVorlagen.resolve(fileName);
				Dimension imageSizeEPS = getEPSImageSize(pathOriginalEPS, logger);
				// Heruntergerechnet auf DIN-A4-Höhe
				if(imageSizeEPS != null) {
					// 842 is the A4 height in PostScript points. The EPS size in points is mapped
					// onto the panel height, so the preview keeps the graphic's real proportion to
					// the page instead of the 300 dpi raster size. Example: panel 592 and EPS
					// 200x100 pt give a 140x70 px image.
					double scaling = (double) panelPage.getHeight() / 842F;
					imagePage = resizeImage(imageOrigin, (int) (imageSizeEPS.width * scaling), (int) (imageSizeEPS.height * scaling));
				}
			}
			
			// Scales down only, never up. Example: 836x1184 into 418x592 gives 0.5.
			double scaling = (double) panelPage.getWidth() / imagePage.getWidth();
			scaling = Math.min((double) panelPage.getHeight() / imagePage.getHeight(), scaling);
			if(scaling < 1) { // Bild ist größer als die Seite: verkleinern
				imagePage = resizeImage(imagePage, scaling);
			}
			image = deepCopy(imagePage);

			// The slider fires only when its value changes. Either way, image already matches
			// imagePage.
			sliderImageSize.setValue(100); // => die Seitengrafik entspricht 100, am Anfang
			
			// Falls es auf die Seite nicht draufpasst, wird die Position nachgerückt
			if(imagePosition.x + image.getWidth() > panelPage.getWidth()) imagePosition.x = panelPage.getWidth()-image.getWidth();
			if(imagePosition.y + image.getHeight() > panelPage.getHeight()) imagePosition.y = panelPage.getHeight()-image.getHeight();
		} catch (IOException ex) {
			evaClient.getLogger().log(Level.SEVERE, "Grafik konnte nicht geladen werden: " + pathImage.toAbsolutePath(), ex);
			EvaOkDialog.getInstance(evaClient).showDialog(this, null, 
					2, "Grafikfehler", "Grafik konnte nicht verarbeitet werden", 
					"<html>Die angegebene Grafik konnte nicht verarbeitet werden.<br>"
						+ "Bitte versuchen Sie es sp\u00e4ter erneut.</html>");
		}
	}
	
	/**
	 * Zeigt {@link JFileChooser} zur Bildauswahl an.
	 * <p>Erlaubte Dateiformate entsprechen denen von {@link ImageIO}, zusätzlich EPS.<br>
	 * Liegt die Datei nicht im Grafik-Verzeichnis, wird sie dorthin kopiert (ggf. nach Rückfrage zum Überschreiben).</p>
	 * <p>Anschließend wird das Bild per {@link #loadImage(String)} geladen.</p>

	 * @see ImageUtilities
	 * @see #pathImage
	 */
	private void chooseImage() {
		JFileChooser fileChooser = new JFileChooser(pathVorlagen.toFile());
		ArrayList<String> listSupportedImageFormats = new ArrayList<>(Arrays.asList(ImageIO.getReaderFormatNames()));
		listSupportedImageFormats.add("eps"); listSupportedImageFormats.add("EPS");
		TreeSet<String> treeSetOrderedImageFormats = new TreeSet<>(); // Treeset per automatischer Ordnung
		for(String supportedImageFormat : listSupportedImageFormats) {
			// Format names are reduced to lower-case extensions for the label. The TreeSet removes
			// duplicates and sorts them.
			String[] splitted = supportedImageFormat.split("\\."); // Punkt muss im Regex maskiert werden
			treeSetOrderedImageFormats.add(splitted[splitted.length-1].replace(" ", "").toLowerCase());
		}
		
		FileFilter filter = new FileNameExtensionFilter("Grafik (" + String.join(", ", treeSetOrderedImageFormats) + ")", 
				listSupportedImageFormats.toArray(new String[0]));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileFilter(filter);
		fileChooser.setDialogTitle("Bitte w\u00e4hlen Sie eine Grafik aus:");
		fileChooser.setApproveButtonText("Best\u00e4tigen");
		if(fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			Path chosenFile = Paths.get(fileChooser.getSelectedFile().getAbsolutePath());
			// Directories are compared as strings. A file from another directory is copied into
			// the graphics directory before loading.
			if(!chosenFile.getParent().toAbsolutePath().toString().equals(pathVorlagen.toAbsolutePath().toString())) { // Nicht im Grafik-Verzeichnis: dorthin kopieren
				Path target = pathVorlagen.resolve(chosenFile.getFileName());
				if(Files.exists(target)) // Already exists
				{
					String answer = EvaJnaDialog.getInstance(evaClient).showDialog(this, null, "Grafischer Editor", "Grafik \u00fcberschreiben", 
							"<html>Es gibt bereits eine Datei mit diesem Namen in " + pathVorlagen.toAbsolutePath() + "."
								+ "<br>M\u00f6chten Sie die Datei \u00fcberschreiben?</html>", "1", true, null);
					// Only answer "2" overwrites. Any other answer returns without loading.
					if(!answer.equals("2")) return;
					// Dateien vom Client (SelectedFile) zum Server kopieren
					try {
						Files.copy(chosenFile, target, StandardCopyOption.REPLACE_EXISTING);
						chosenFile = target;
					} catch (IOException ex) {
						evaClient.getLogger().log(Level.SEVERE, "Bild konnte nicht nach " + pathVorlagen.toAbsolutePath() + " kopiert werden: " + chosenFile.toAbsolutePath(), ex);
						EvaOkDialog.getInstance(evaClient).showDialog(this, null, 
								2, "Dateifehler", "Datei konnte nicht kopiert werden", 
								"Das ausgew\u00e4hlte Bild konnte nicht nach " + pathVorlagen.toAbsolutePath() + " kopiert werden.");
						return;
					}
				} else {
					// Dateien vom Client (SelectedFile) zum Server kopieren
					try {
						Files.copy(chosenFile, target);
						chosenFile = target;
					} catch (IOException ex) {
						evaClient.getLogger().log(Level.SEVERE, "Bild konnte nicht nach " + pathVorlagen.toAbsolutePath() + " kopiert werden: " + chosenFile.toAbsolutePath(), ex);
						EvaOkDialog.getInstance(evaClient).showDialog(this, null, 
								2, "Dateifehler", "Datei konnte nicht kopiert werden", 
								"Das ausgew\u00e4hlte Bild konnte nicht nach " + pathVorlagen.toAbsolutePath() + " kopiert werden.");
						return;
					}
				}
			}
			Arrays.stream(controls).forEach(control -> control.setEnabled(false));
			loadImage(chosenFile.getFileName().toString());
			Arrays.stream(controls).forEach(control -> control.setEnabled(true));
		}
	}

	/**
	 * Erzeugt Begrenzungsrechtecke, die den Text hinterlegen.
	 * Sie beachten Tabulatoren, Sonderschriften, etc.
	 * 
	 * @see #text
	 * @see #textFormat
	 * @see #listTextRects
	 * @see FontUtilities
	 */
	private void loadTextBackground() {
		// Character widths use the page scaling, while column positions use scalingFontWidth on
		// the monospace font.
		double scaling = (double) panelPage.getHeight() / 842f;
		double cellHeight = getFontHeight(font, panelPage.getWidth());
		for(int i = 0 ; i < text.length ; i++) {
			String line = String.join("", text[i]);
			boolean isRightJustifying = false;
			int rightJustifiyingStart = -1, rightJustifiyingEnd = -1; // Indizes der Tabulatoren für rechtsbündigen Text
			for(int j = 0 ; j < text[i].length ; j++) {
				// A tab counts as a right-justification marker when it is the last character or is
				// followed by whitespace. The first such tab is the start; each later one
				// overwrites the end.
				if(text[i][j].equals("\t") && (j == text[i].length-1 || text[i][j+1].trim().isEmpty())) {
					if(rightJustifiyingStart == -1) rightJustifiyingStart = j;
					else rightJustifiyingEnd = j;
				}
			}
			boolean isRightJustified = (rightJustifiyingEnd != -1); // Hat eine Rechtsversetzung
			double x = generalTabs * getStringWidth(" ", font, Fonts.FontType.SPEZIALMONOSCHRIFT, 
					Fonts.FontWeight.PLAIN, scalingFontWidth, panelPage.getWidth()); // Start nach den allgemeinen Tabulatoren
			ArrayList<Rectangle> listTextJustified = new ArrayList<>();
			for(int j = generalTabs ; j < text[i].length ; j++) {
				Fonts.FontType fontType = Fonts.FontType.NORMALSCHRIFT;
				Fonts.FontWeight fontWeight = Fonts.FontWeight.PLAIN;
				if(i < textFormat.length && j >= generalTabs && textFormat[i].length - generalTabs > j) { // Format bestimmt fontType!
					switch(textFormat[i][j]) {
						case 'B' -> fontType = Fonts.FontType.BREITSCHRIFT;
						case 'F' -> fontWeight = Fonts.FontWeight.BOLD; // "Fettschrift"
						case 'S' -> fontType = Fonts.FontType.SCHMALSCHRIFT;
						default -> { }
					}
				}
				// A tab (outside right justification) or a second consecutive space resyncs x to
				// the monospace column grid. x becomes the width of j+1 spaces, measured from the
				// line start.
				if(((text[i][j].equals("\t")) && (!isRightJustified || (j < text[i].length-1 && !text[i][j+1].trim().isEmpty()))) // Nicht über das Tab skalieren; fortfahren
						|| (j > 0 && text[i][j-1].equals(" ") && text[i][j].equals(" ") && !isRightJustifying)) { // Sprung an eine andere Stelle
					// Position ab Zeilenbeginn neu berechnen
					x = getStringWidth(new String(new char[j+1]).replace('\0', ' '), font, Fonts.FontType.SPEZIALMONOSCHRIFT,
							Fonts.FontWeight.PLAIN, scalingFontWidth, panelPage.getWidth());
				} else if(text[i][j].equals("\t") && (j == rightJustifiyingStart || j == rightJustifiyingEnd)) { // Über letzte Tabulatoren; Ende des rechtsgestellten Strings
					if(j == rightJustifiyingStart) {
						isRightJustifying = true;
						double rectWidth = getStringWidth(" ", font, fontType, 
								fontWeight, scaling, panelPage.getWidth()); // Keine Modifizierung
						x += rectWidth;
					} else { // Ende des rechtsbündigen
						isRightJustifying = false;
						double rectWidth = getStringWidth(" ", font, fontType, 
								fontWeight, scaling, panelPage.getWidth()); // Keine Modifizierung
						x += rectWidth;
						
						// Justifiziere das gesamte Array
						if(!listTextJustified.isEmpty()) {
							// Rectangles collected between the two markers are shifted as a block.
							// The right edge of the last one lands on the column of the closing
							// tab (j monospace widths).
							Rectangle lastElement = listTextJustified.get(listTextJustified.size()-1); // Höchster X-Wert
							double rightBorder = j * getStringWidth(" ", font, 
									Fonts.FontType.SPEZIALMONOSCHRIFT, Fonts.FontWeight.PLAIN, scalingFontWidth, panelPage.getWidth()); // Rechter Rand
							double lastXPosition = rightBorder - lastElement.width; // Wird genutzt um Differenz zu setzen
							double difference = lastXPosition - lastElement.x; 
							listTextJustified.stream().forEach(e -> {
								e.x += difference;
							});
							
							listTextRects.addAll(listTextJustified); // Nun alles in das Hauptarray einfügen
							
							x = rightBorder; // in Anbetracht des Endes des Strings
						}
					}
				} else if(line.substring(j).matches("\\?\\d+,.*")) { // ?(Zahl),(Beliebig)
					String numberOfSpaces = "";
					for(int k = j + 1 ; k < text[i].length && text[i][k].matches("\\d") ; k++) { // Lese Zahlstring (Leerzeichenanzahl)
						numberOfSpaces += text[i][k];
					}
					if(!numberOfSpaces.isEmpty()) {
						String spaces = new String(new char[Integer.parseInt(numberOfSpaces)]).replace('\0', ' ');
						x += getStringWidth(spaces, font, fontType, 
								fontWeight, scaling, panelPage.getWidth());
						j += 1 + numberOfSpaces.length(); // Neuer Index: das Komma, das durch j++ übersprungen wird
					}
				} else { // Normaler, anzuzeigender Text
					double rectWidth = getStringWidth(text[i][j].replace("\t", " "), font, fontType, fontWeight, scaling, panelPage.getWidth());
					Rectangle rect = new Rectangle((int) x, (int) (i * cellHeight), (int) Math.ceil(rectWidth), (int) Math.ceil(cellHeight));
					if(!text[i][j].trim().isEmpty()) { // Nur bei Inhalt platzieren
						if(isRightJustifying) listTextJustified.add(rect);
						else listTextRects.add(rect);
					}
					x += rectWidth;
				}
			}
		}
		
		// Every text rectangle is shifted down by 16 px.
		listTextRects.stream().forEach(e -> e.y += 16); // Vertikaler Versatz
	}
	
	/**
	 * Speichert Grafik und Position.<br>
	 * 
	 * EPS-Grafiken mit den benötigten Eigenschaften werden kopiert und angepasst,
	 * andere Grafiken werden über ein temporäres JPEG auf dem Server zu EPS konvertiert.
	 * Anschließend werden Dateiname und Position in der Datenbank gespeichert.
	 * 
	 * @see #imagePosition
	 */
	private void save() {
		// If nothing changed, the dialog closes without writing anything.
		if(isSaved) { // Keine Änderungen, einfach beenden
			dispose();
			return;
		} else if(image == null) { // Darf nicht geschrieben werden
			String answer = EvaJnaDialog.getInstance(evaClient).showDialog(this, null, "Keine Grafik ausgew\u00e4hlt", 
					"Einstellungen k\u00f6nnen nicht \u00fcbernommen werden", 
					"M\u00f6chten Sie das Programm ohne eine Grafik ausgew\u00e4hlt zu haben beenden?", "1", true, null);
			// "1" reopens the chooser and "2" closes. Any other answer keeps the dialog open.
			switch(answer) {
			case "1":
				chooseImage();
				break;
			case "2":
				dispose();
			}
			return;
		}
		
		boolean isSuccessful = true;
		// An EPS without the required properties is not edited in place. It is rebuilt through the
		// JPEG path under a "_reduziert" name, so the original file stays untouched.
		boolean isEPSImageContainingRequiredProperties = isEPSImage && pathOriginalEPS != null 
				&& containsRequiredProperties(pathOriginalEPS, logger);
		Path pathEPS = pathVorlagen.resolve(replaceUmlauts(imageName) 
				+ (isEPSImage && !isEPSImageContainingRequiredProperties ? "_reduziert" : "") + ".eps");
		
		if(Files.exists(pathEPS)) {
			// Frage zum Überschreiben
			String answer = EvaJnaDialog.getInstance(evaClient).showDialog(this, null, "Datei \u00fcberschreiben", "Datei existiert bereits", 
					"<html>Es existiert bereits eine Datei mit dem gleichen Namen (" + replaceUmlauts(imageName) + ").<br>"
						+ "Soll sie \u00fcberschrieben werden?</html>", "2", true, null);
			if(!answer.equals("2")) return; // Nicht überschreiben
			// Only non-EPS targets are deleted. For EPS the file is copied over or rewritten by
			// the following steps.
			if(answer.equals("2") && !isEPSImage) { // Vorhandene EPS-Datei soll nicht gelöscht, sondern verändert werden
				try {
					Files.delete(pathEPS);
					logger.log(Level.FINER, "Datei gel\u00f6scht: " + pathEPS.toAbsolutePath());
				} catch (IOException ex) {
					logger.log(Level.WARNING, "Datei konnte nicht gel\u00f6scht werden: " + pathEPS.toAbsolutePath(), ex);
				}
			}
		}
		if(isEPSImageContainingRequiredProperties) { // Sie enthalten bereits die notwendigen Eigenschaften
			// Ersetze mittels Kopie und neuen Eigenschaften
			if(!pathOriginalEPS.toAbsolutePath().toString().equals(pathEPS.toAbsolutePath().toString())) {
				try {
					Files.copy(pathOriginalEPS, pathEPS, StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException ex) {
					logger.log(Level.SEVERE, "Datei konnte nicht kopiert werden: " + pathOriginalEPS.toAbsolutePath() + " -> " + pathEPS.toAbsolutePath(), ex);
					isSuccessful = false;
				}
			}
			if(isSuccessful && !setEPSProperties(pathEPS, 
					(double) image.getWidth() / panelPage.getWidth(), (double) image.getHeight() / panelPage.getHeight(), 
					kopf, dialogType, logger)) { // Allgemeine Eigenschaften einstellen
				logger.log(Level.SEVERE, "PL-Vorschau: EPS-Eigenschaften konnten nicht angepasst werden");
				isSuccessful = false;
			}
		} else { // Sonst: temporäres JPEG erzeugen und auf dem Server zu EPS konvertieren
			// The random ID plus the current time keeps temporary names distinct between clients
			// and calls.
			Path pathJPEG = Paths.get(evaClient.getPathToEvaext()).resolve("TEMP/PL-Preview_" + evaClient.getEvaRandomID() + System.currentTimeMillis() + ".jpeg");
			// JPEG has no alpha channel, so transparent pixels are replaced first. The full-size
			// imageOrigin is written; the chosen size is applied afterwards by setEPSScaling.
			BufferedImage imageJPEG = replaceTransparentColor(imageOrigin);
			try {
				ImageIO.write(imageJPEG, "jpeg", pathJPEG.toFile());
				logger.log(Level.FINER, "Datei erzeugt: " + pathJPEG.toAbsolutePath());
			} catch (IOException ex) {
				logger.log(Level.SEVERE, "PL-Vorschau: Die erzeugte Grafik konnte nicht gespeichert werden", ex);
				isSuccessful = false;
			}
			
			// convertJPEG2EPS reports success as soon as the host command ran. Whether the EPS
			// actually exists is only checked by setEPSScaling.
			if(isSuccessful && convertJPEG2EPS(pathJPEG, pathEPS)) {
				if(setEPSScaling(pathEPS)) logger.log(Level.FINE, "PL-Vorschau: Grafik konvertiert und angepasst: " + pathEPS.toAbsolutePath());
				else isSuccessful = false;
			} else {
				isSuccessful = false;
			}
			
			// Temporäres JPEG wieder löschen
			try {
				// The temporary JPEG is removed whether or not conversion succeeded.
				if(Files.deleteIfExists(pathJPEG)) logger.log(Level.FINER, "Datei gel\u00f6scht: " + pathJPEG.toAbsolutePath());
			} catch (IOException ex) {
				logger.log(Level.WARNING, "Die tempor\u00e4re Datei \"" + pathJPEG.toAbsolutePath() + "\" konnte nicht gel\u00f6scht werden", ex);
				pathJPEG.toFile().deleteOnExit();
			}
		}

		if(isSuccessful) { // Save name and position after conversion
			// Name and position reach the database only after the file step succeeded, and the
			// position is first converted to PostScript coordinates.
			Point pointPostScriptPosition = javaCoordinatesToPostScriptCoordinates(imagePosition);
			try {
				// "SetKopfImageFileName" setzt den Bildnamen im PLPRM
				evaConnector.executeCommand(uci, MumpsHelper.buildMumpsCall("D SetKopfImageFileName^PLPREVIE", 
							new Object[] { dialogType.getID(), kopf, pathEPS.getFileName().toString() }));
				evaConnector.executeCommand(uci, MumpsHelper.buildMumpsCall("D SetKopfImagePosition^PLPREVIE", 
							new Object[] { dialogType.getID(), kopf, pointPostScriptPosition.x, pointPostScriptPosition.y }));
				logger.log(Level.INFO, "PL-Vorschau: Neue Einstellungen von Kopf " + kopf + " \u00fcbernommen (" + dialogType.getName() + ")");
			} catch (MumpsExecuteException | RemoteException ex) {
				logger.log(Level.WARNING, "Es konnten nicht alle Einstellungen der PL-Vorschau \u00fcbernommen werden", ex);
				EvaOkDialog.getInstance(evaClient).showDialog(this, null, 1, "Warnung", 
						"Speicherung der Einstellungen fehlgeschlagen", "Es konnten nicht alle Einstellungen \u00fcbernommen werden.");
			}
		} else {
			EvaOkDialog.getInstance(evaClient).showDialog(this, null, 
					2, "Fehler", "Es ist ein Fehler aufgetreten", 
					"Die getroffenen Einstellungen konnten nicht \u00fcbernommen werden.");
		}
		
		dispose();
	}
	
	// Serverkommandos ///////////////////////////////////////////////////////////
	/**
	 * Führt per host command auf dem EVA-Server eine Konvertierung der (E)PS-Grafik
	 * in eine temporäre PNG-Datei mittels GhostScript durch.<br>
	 * Enthält der Pfad Umlaute, wird eine Kopie mit ersetzten Umlauten konvertiert.
	 * 
	 * @param fileName Der Dateiname der Grafik im Grafik-Verzeichnis
	 * @return Der lokale Pfad der PNG-Datei oder {@code null} bei einem Fehler
	 */
	private String convertEPS2PNG(String fileName) {
		// Relativer Dateipfad auf dem Server und Zielpfad
		String serverSourceFilePath = "/evaext/" + vorlagenDirectoryName + "/" + fileName;
		String serverSourceSafeFilePath = replaceUmlauts(serverSourceFilePath);
		String serverTargetFilePath = "/evaext/TEMP/PL_Vorschau_" + evaClient.getEvaRandomID() + "_" + System.currentTimeMillis() + ".png";
		// substring(8) strips the leading "/evaext/" (8 characters). The remaining
		// "TEMP/PL_Vorschau_..." is resolved against the local evaext-eio path, so Java reads the
		// same file GhostScript wrote on the server.
		String targetFilePath = Paths.get(evaClient.getPathToEvaextEio()).resolve(serverTargetFilePath.substring(8)).toString(); // für Java
		
		// -dEPSCrop crops to the EPS bounding box, and png16m writes a 24-bit colour PNG. Both
		// arguments that carry paths are shell-quoted.
		String remoteCommand =
				"gs -dSAFER -dBATCH -dNOPAUSE -dEPSCrop -sDEVICE=png16m "
						+ "-r300 " // Auflösung in DPI
						+ quoteShellArgument("-sOutputFile=" + serverTargetFilePath) + " "
						+ quoteShellArgument(serverSourceSafeFilePath);
		
		try {
			// If replacing umlauts changes the path, a renamed copy is converted and then deleted.
			// Otherwise the file is converted directly.
			if(!serverSourceFilePath.equals(serverSourceSafeFilePath)) { // Umlaute werden verändert
				// Kopieren der Datei
				Path pathSource = pathVorlagen.resolve(fileName);
				Path pathTarget = pathVorlagen.resolve(replaceUmlauts(fileName));
				try {
					Files.copy(pathSource, pathTarget, StandardCopyOption.REPLACE_EXISTING);
					
					evaConnector.executeCommand(uci, MumpsHelper.buildMumpsCall("I $$HOSTCMD^OS", new Object[] { remoteCommand }));
					
					Files.delete(pathTarget);
				} catch(IOException ex) {
					logger.log(Level.SEVERE, "Eine Datei konnte nicht kopiert/gel\u00f6scht werden", ex);
					return null;
				}
			} else {			
				evaConnector.executeCommand(uci, MumpsHelper.buildMumpsCall("I $$HOSTCMD^OS", new Object[] { remoteCommand }));
			}
			
			// The PNG path is returned even if GhostScript produced nothing. loadImage's existence
			// check handles that case.
			return targetFilePath;
		} catch (MumpsExecuteException | RemoteException ex) {
			// Fehler protokollieren und null zurückgeben
			logger.log(Level.SEVERE, "Die Bildkonvertierung per GhostScript ist fehlgeschlagen (EPS -> PNG): " + serverSourceFilePath, ex);
			return null;
		}
	}
	
	/**
	 * Führt per host command auf dem EVA-Server eine Konvertierung des temporären JPEG in
	 * eine EPS-Datei mittels des entsprechenden Kommandos durch.
	 * 
	 * @param pathJPEG Der Pfad der JPEG-Datei im TEMP-Verzeichnis
	 * @param pathEPS Der Pfad, wohin die EPS geschrieben wird
	 * @return Der Status der Konvertierung (Erfolgreich oder nicht)
	 */
	private boolean convertJPEG2EPS(Path pathJPEG, Path pathEPS) {
		String serverFilePathJPEG = "/evaext/TEMP/" + pathJPEG.getFileName();
		String serverFilePathEPS = "/evaext/" + vorlagenDirectoryName + "/" + pathEPS.getFileName();
		String remoteCommand =
				"/eva/mgr/jpeg2eps.bin "
						+ "-r 0 "
						+ "-p a4 "
						+ quoteShellArgument(serverFilePathJPEG) + " "
						+ "> " + quoteShellArgument(serverFilePathEPS);
		
		try {
			evaConnector.executeCommand(uci, MumpsHelper.buildMumpsCall("I $$HOSTCMD^OS", new Object[] { remoteCommand }));
			return true;
		} catch (MumpsExecuteException | RemoteException ex) {
			logger.log(Level.SEVERE, "JPEG2EPS-Command ist fehlgeschlagen", ex);
			return false;
		}
	}
	
	/**
	 * Passt die Skalierung der EPS-Datei per {@link #setEPSProperties} in einem {@link SwingWorker} an
	 * und zeigt währenddessen einen {@link ProgressDialog} an.
	 * 
	 * @param pathEPS Der Pfad der EPS-Datei, in deren PostScript eingegriffen wird
	 * @return {@code true}, wenn die Eigenschaften angepasst wurden und die EPS-Datei anschließend existiert
	 */
	private boolean setEPSScaling(Path pathEPS) {		
		SwingWorker swingWorker = new SwingWorker() {
			@Override
			protected Boolean doInBackground() throws Exception {
				double widthScaling = (double) image.getWidth() / panelPage.getWidth();
				double heightScaling = (double) image.getHeight() / panelPage.getHeight();
				
				new Thread(() -> {
					// Fires PROGRESS 1 to 99 every 100 ms, about 9.9 s in total, independent of
					// the real work. The result is reported as the RESULT property.
					for(int i = 1 ; i < 100 ; i++) {
						try {
							Thread.sleep(100);
							firePropertyChange("PROGRESS", null, i);
						} catch (InterruptedException e) {
						}
					}
				}).start();
					
				boolean result = setEPSProperties(pathEPS, widthScaling, heightScaling, kopf, dialogType, logger);
				firePropertyChange("RESULT", null, result);
				return null;
			}
		};
		
		ProgressDialog progressDialog = new ProgressDialog(evaClient, swingWorker, this, null, false, null, false, 
				"Einstellungen \u00fcbernehmen", "Die Einstellungen werden \u00fcbernommen", "Bitte warten Sie einen Moment...");
		
		// The caller learns whether the properties were adjusted and the EPS file exists afterwards.
		return Boolean.TRUE.equals(progressDialog.showDialog()) && Files.exists(pathEPS);
	}

	// Koordinatentransformator //////////////////////////////////////////////////
	/**
	 * Koordinatentransformator <br>
	 * Java (links, oben) => DIN A4 PostScript (links, unten)
	 * 
	 * @param pointJava Der Punkt auf dem Panelsystem
	 * @return Die Position im PostScript-System
	 */
	private Point javaCoordinatesToPostScriptCoordinates(Point pointJava) {
		double scaling = 842.0 / panelPage.getHeight(); // Panelhöhe => A4-Höhe (842)
		// Flips the y axis and moves the reference corner from top left to bottom left. Example:
		// panel height 592 gives a scaling of about 1.422. A point (50, 100) with an image height
		// of 200 becomes (71, 842 - 300 * 1.422 = 415).
		return new Point((int) (pointJava.x * scaling), (int) (842F - ((pointJava.y + image.getHeight()) * scaling)));
	}
	
	/**
	 * Koordinatentransformator <br>
	 * PostScript (links, unten) => Java (links, oben)
	 * 
	 * @param pointPostScript Der Punkt im PostScript-System
	 * @param pathEPS Die EPS-Datei, deren Größe berücksichtigt wird
	 * @return Die Position auf dem Panelsystem
	 */
	private Point postScriptCoordinatesToJavaCoordinates(Point pointPostScript, Path pathEPS) {		
		Dimension imageSizeEPS = getEPSImageSize(pathEPS, logger);
		double scaling = panelPage.getHeight() / 842.0;
		if(imageSizeEPS != null) {
			// This is the inverse mapping. It uses the EPS height in points, not the displayed
			// image height, because the stored y is the bottom edge. Example: panel height 592,
			// stored (71, 415) and EPS height 281 give x = 49 and y = 592 - 696 * 0.703, which is
			// about 102.
			return new Point((int) (pointPostScript.x * scaling), 
					(int) (panelPage.getHeight() - ((pointPostScript.y + imageSizeEPS.height) * scaling))); // linke untere Ecke; Bildhöhe dazu rechnen
		}
		return new Point(0, 0);
	}
		
	// Sonstige //////////////////////////////////////////////////////////////////
	/**
	 * Setzt ein Argument für ein Shell-Kommando in einfache Anführungszeichen.
	 * 
	 * @param argument Das Argument
	 * @return Das Argument als einzelnes Shell-Wort
	 */
	private String quoteShellArgument(String argument) {
		// Closes the quote, adds an escaped quote, and reopens it. Example: it's becomes
		// 'it'\''s'.
		return "'" + argument.replace("'", "'\\''") + "'";
	}

	/**
	 * Versieht einen Text mit transformierten Umlauten.
	 * 
	 * <p>z.B.: Ä => Ae, Ö => Oe, Ü => Ue, 
	 * ä => ae, ö => oe, ü => ue, ß => ss</p>
	 * 
	 * @param text String vor dem Processing
	 * @return Der String mit ersetzten Umlauten
	 */
	private String replaceUmlauts(String text) {
		// Used for file names sent to server commands and for saved EPS names.
		return text.replace("\u00c4", "Ae") // Ä => Ae
				.replace("\u00d6", "Oe") // Ö => Oe
				.replace("\u00dc", "Ue") // Ü => Ue
				.replace("\u00e4", "ae") // ä => ae
				.replace("\u00f6", "oe") // ö => oe
				.replace("\u00fc", "ue") // ü => ue
				.replace("\u00df", "ss"); // ß => ss
	}

	/**
	 * This method is called from within the constructor to initialize the form.<br>
	 * WARNING: Do NOT modify this code. The content of this method is always
	 * regenerated by the Form Editor.
	 */
	@SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		panelPageDummy = new JPanel();
		buttonChooseGraphic = new JButton();
		toggleButtonHideText = new JToggleButton();
		buttonSave = new JButton();
		buttonCancel = new JButton();
		sliderImageSize = new JSlider();
		labelImageSize = new JLabel();
		labelHint1 = new JLabel();
		labelHint2 = new JLabel();
		labelHint3 = new JLabel();
		labelHint4 = new JLabel();
		buttonReset = new JButton();

		// Closing disposes the dialog, which fires windowClosed and removes the temporary PNG.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setIconImage(Icons.getSmallImageIcon("actions", "office-chart-polar").getImage());
		setResizable(false);

		panelPageDummy.setBorder(BorderFactory.createLineBorder(new Color(153, 153, 153)));

		GroupLayout panelPageDummyLayout = new GroupLayout(panelPageDummy);
		panelPageDummy.setLayout(panelPageDummyLayout);
		panelPageDummyLayout.setHorizontalGroup(panelPageDummyLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 418, Short.MAX_VALUE));
		panelPageDummyLayout.setVerticalGroup(panelPageDummyLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 592, Short.MAX_VALUE));

		buttonChooseGraphic.setIcon(Icons.getSmallImageIcon("places", "folder-image"));
		buttonChooseGraphic.setMnemonic('g');
		buttonChooseGraphic.setText("Grafik ausw\u00e4hlen");

		toggleButtonHideText.setIcon(Icons.getSmallImageIcon("actions", "layer-visible-on"));
		toggleButtonHideText.setMnemonic('t');
		toggleButtonHideText.setText("Text ausblenden");

		buttonSave.setIcon(Icons.getSmallImageIcon("actions", "document-save"));
		buttonSave.setMnemonic('s');
		buttonSave.setText("Speichern");

		buttonCancel.setIcon(Icons.getSmallImageIcon("actions", "edit-delete"));
		buttonCancel.setMnemonic('c');
		buttonCancel.setText("Abbrechen");

		// The slider is in percent of the page-fitted image, from 0 to 200.
		sliderImageSize.setMaximum(200);
		sliderImageSize.setValue(100);

		labelImageSize.setText("Bildgr\u00f6\u00dfe:");

		labelHint1.setFont(new Font("Segoe UI", Font.PLAIN, 14)); // NOI18N
		labelHint1.setText("Sie k\u00f6nnen die Grafik beliebig verschieben.");

		labelHint2.setFont(new Font("Segoe UI", Font.PLAIN, 14)); // NOI18N
		labelHint2.setText("Gehen Sie mit der Maus einfach auf die");

		labelHint3.setFont(new Font("Segoe UI", Font.PLAIN, 14)); // NOI18N
		labelHint3.setText("Grafik und halten Sie die linke Maustaste");

		labelHint4.setFont(new Font("Segoe UI", Font.PLAIN, 14)); // NOI18N
		labelHint4.setText("gedr\u00fcckt, um die Grafik neu zu posititionieren.");

		buttonReset.setMnemonic('z');
		buttonReset.setText("Zur\u00fccksetzen");

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addContainerGap()
						.addComponent(panelPageDummy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGap(18, 18, 18)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
										.addComponent(labelHint2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(labelHint1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(labelHint3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(labelHint4, GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE))
								.addGroup(layout.createSequentialGroup()
										.addComponent(buttonSave, GroupLayout.PREFERRED_SIZE, 132, GroupLayout.PREFERRED_SIZE)
										.addGap(18, 18, 18)
										.addComponent(buttonCancel, GroupLayout.PREFERRED_SIZE, 132, GroupLayout.PREFERRED_SIZE))
								.addGroup(layout.createSequentialGroup().addGroup(layout
										.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
										.addComponent(buttonChooseGraphic, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(sliderImageSize, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
										.addComponent(labelImageSize, GroupLayout.Alignment.LEADING)
										.addComponent(toggleButtonHideText, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 170, Short.MAX_VALUE))
										.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(buttonReset)))
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
								.addComponent(panelPageDummy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addGroup(layout.createSequentialGroup().addComponent(buttonChooseGraphic, GroupLayout.PREFERRED_SIZE, 41, GroupLayout.PREFERRED_SIZE)
										.addGap(54, 54, 54).addComponent(labelImageSize).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
												.addComponent(buttonReset, GroupLayout.DEFAULT_SIZE, 26, Short.MAX_VALUE)
												.addComponent(sliderImageSize, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
										.addGap(18, 18, 18)
										.addComponent(toggleButtonHideText, GroupLayout.PREFERRED_SIZE, 41, GroupLayout.PREFERRED_SIZE)
										.addGap(68, 68, 68).addComponent(labelHint1).addGap(18, 18, 18).addComponent(labelHint2)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(labelHint3).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(labelHint4).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(buttonSave, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
												.addComponent(buttonCancel, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE))))
						.addGap(0, 6, Short.MAX_VALUE)));

		pack();
	}
	// </editor-fold>//GEN-END:initComponents

	/** Buttons */
	private JButton buttonCancel;
	private JButton buttonChooseGraphic;
	private JButton buttonReset;
	private JButton buttonSave;
	/** Labels */
	private JLabel labelImageSize;
	private JLabel labelHint1;
	private JLabel labelHint2;
	private JLabel labelHint3;
	private JLabel labelHint4;
	private JPanel panelPageDummy;

	/** Bildskalierer */
	private JSlider sliderImageSize;
	private JToggleButton toggleButtonHideText;
	// End of variables declaration//GEN-END:variables
}
