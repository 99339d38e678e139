/*
 * Provides a Swing form for one precautionary power of attorney (Vorsorgevollmacht): the address
 * where the document is stored, a description, a last-update date, and the name, contact details
 * and address of the representative (Bevollmächtigter). The constructor builds the widgets and
 * attaches per-field keystroke length caps. load fills the widgets from an MGlobal store through
 * quoted comma-separated keys. checkConstraints reports per-field length checks into a caller's
 * map, and save turns the widgets into an ns2:DPE_Vorsorgevollmacht XML fragment, or "" when every
 * text field is empty. The widgets are the only state these methods share, apart from the static
 * client, logger and scale factor that every constructor call overwrites.
 */
package de.dalredor.EVAClient.module.notfall.personalconsent.editor.gui;

import com.toedter.calendar.JDateChooser;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAClient.module.notfall.tools.Mappings;
import de.dalredor.EVAClient.module.notfall.tools.PersonalConstraintKey;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Is itself the panel that the caller embeds; it holds no model object, so the component texts are
 * the single source of data between load and save.
 */
public class PersonalConsentProvisionMandate extends javax.swing.JPanel {

	/**
	 * Shows the last-update date; load sets it from the stored value or the current moment, and
	 * save falls back to the current moment if the chooser has been cleared.
	 */
	private JDateChooser dateChooserLetzteAktualisierung;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel20;
	private javax.swing.JLabel jLabel21;
	private javax.swing.JLabel jLabel22;
	private javax.swing.JLabel jLabel23;
	private javax.swing.JLabel jLabel24;
	private javax.swing.JLabel jLabel25;
	private javax.swing.JLabel jLabel26;
	private javax.swing.JLabel jLabel27;
	private javax.swing.JLabel jLabel28;
	private javax.swing.JLabel jLabel29;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel30;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JLabel jLabel6;
	private javax.swing.JLabel jLabel7;
	private javax.swing.JLabel jLabel9;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JScrollPane jScrollPane2;
	/**
	 * Groups the eleven label and field pairs for the representative; it sits inside jScrollPane1,
	 * so it scrolls instead of squeezing when the main panel is short.
	 */
	private javax.swing.JPanel pBevollmächtigter;
	private javax.swing.JTextArea taBeschreibung;
	private javax.swing.JTextField tfAnschriftenzusatz;
	private javax.swing.JTextField tfBVAnschriftenzusatz;
	private javax.swing.JTextField tfBVEmail;
	private javax.swing.JTextField tfBVFaxnummer;
	private javax.swing.JTextField tfBVHausnummer;
	private javax.swing.JTextField tfBVNachname;
	private javax.swing.JTextField tfBVOrt;
	private javax.swing.JTextField tfBVPLZ;
	private javax.swing.JTextField tfBVStrasse;
	private javax.swing.JTextField tfBVTelefonnummer;
	private javax.swing.JTextField tfBVVorname;
	private javax.swing.JTextField tfBVWLC;
	private javax.swing.JTextField tfHausnummer;
	private javax.swing.JTextField tfOrt;
	private javax.swing.JTextField tfPLZ;
	private javax.swing.JTextField tfStrasse;
	private javax.swing.JTextField tfWLC;
	/**
	 * Static, so it is shared by every instance: each constructor call replaces evaClient, logger
	 * and skalierung for all panels of this class.
	 */
	private static EVAClientInterface evaClient;
	private static Logger logger;
	/**
	 * Kept from the constructor per instance, unlike the static client fields above.
	 */
	private EVAConnector evaConnector;
	/**
	 * Public and static, so the font size factor of the most recently constructed panel is what
	 * any reader sees.
	 */
	public static float skalierung;

	/**
	 * The logger must be set here because save logs through it. initComponents2 has to run after
	 * initComponents, because its listeners are attached to text components that initComponents
	 * creates; swapping the calls would throw a NullPointerException.
	 */
	public PersonalConsentProvisionMandate(EVAClientInterface client, EVAConnector ec) {
		evaClient = client;
		logger = evaClient.getLogger();
		skalierung = evaClient.getFontSizeFactor();
		evaConnector = ec;
		initComponents();
		initComponents2();

	}

	/**
	 * Creates every widget, sets the German label texts, and lays out two nested GroupLayouts: one
	 * for the representative panel and one for this panel.
	 */
	private void initComponents() {

		jLabel1 = new javax.swing.JLabel();
		jLabel2 = new javax.swing.JLabel();
		jLabel3 = new javax.swing.JLabel();
		jLabel4 = new javax.swing.JLabel();
		jLabel5 = new javax.swing.JLabel();
		jLabel6 = new javax.swing.JLabel();
		jLabel7 = new javax.swing.JLabel();
		tfStrasse = new javax.swing.JTextField();
		tfHausnummer = new javax.swing.JTextField();
		tfPLZ = new javax.swing.JTextField();
		tfOrt = new javax.swing.JTextField();
		tfWLC = new javax.swing.JTextField();
		jLabel9 = new javax.swing.JLabel();
		tfAnschriftenzusatz = new javax.swing.JTextField();
		dateChooserLetzteAktualisierung = new JDateChooser();
		jScrollPane2 = new javax.swing.JScrollPane();
		taBeschreibung = new javax.swing.JTextArea();
		jScrollPane1 = new javax.swing.JScrollPane();
		pBevollmächtigter = new javax.swing.JPanel();
		jLabel20 = new javax.swing.JLabel();
		tfBVAnschriftenzusatz = new javax.swing.JTextField();
		jLabel21 = new javax.swing.JLabel();
		tfBVWLC = new javax.swing.JTextField();
		jLabel22 = new javax.swing.JLabel();
		tfBVNachname = new javax.swing.JTextField();
		jLabel23 = new javax.swing.JLabel();
		tfBVVorname = new javax.swing.JTextField();
		jLabel24 = new javax.swing.JLabel();
		tfBVTelefonnummer = new javax.swing.JTextField();
		jLabel25 = new javax.swing.JLabel();
		tfBVFaxnummer = new javax.swing.JTextField();
		jLabel26 = new javax.swing.JLabel();
		tfBVEmail = new javax.swing.JTextField();
		jLabel27 = new javax.swing.JLabel();
		tfBVStrasse = new javax.swing.JTextField();
		jLabel28 = new javax.swing.JLabel();
		tfBVHausnummer = new javax.swing.JTextField();
		jLabel29 = new javax.swing.JLabel();
		tfBVPLZ = new javax.swing.JTextField();
		jLabel30 = new javax.swing.JLabel();
		tfBVOrt = new javax.swing.JTextField();

		setBorder(javax.swing.BorderFactory.createEtchedBorder());
		setName("");
		jLabel1.setText("Straße");

		jLabel2.setText("Hausnummer");

		jLabel3.setText("Postleitzahl");

		jLabel4.setText("Ort");

		jLabel5.setText("Wohnsitzländercode");

		jLabel6.setText("Beschreibung");

		jLabel7.setText("Letzte Aktualisierung");

		jLabel9.setText("Anschriftenzusatz");

		// Twenty columns and five rows give the description area its preferred size; the main
		// layout keeps that height fixed, and the scroll pane handles longer text.
		taBeschreibung.setColumns(20);
		taBeschreibung.setRows(5);
		jScrollPane2.setViewportView(taBeschreibung);

		pBevollmächtigter.setBorder(javax.swing.BorderFactory.createTitledBorder("Bevollmächtigter"));

		jLabel20.setText("Anschriftenzusatz");

		jLabel21.setText("Wohnsitzländercode");

		jLabel22.setText("Vorname");

		jLabel23.setText("Nachname");

		jLabel24.setText("Telefonnummer");

		jLabel25.setText("Faxnummer");

		jLabel26.setText("E-Mail");

		jLabel27.setText("Strasse");

		jLabel28.setText("Hausnummer");

		jLabel29.setText("Postleitzahl");

		jLabel30.setText("Ort");

		// Lays out the representative panel as two columns: labels aligned to the leading edge, a
		// 25 pixel gap, then the fields. The 571 pixel preferred width of tfBVNachname sets the
		// width of the field column, and the other fields stretch to match it.
		javax.swing.GroupLayout pBevollmächtigterLayout = new javax.swing.GroupLayout(pBevollmächtigter);
		pBevollmächtigter.setLayout(pBevollmächtigterLayout);
		// The zero gap with unlimited maximum lets the outer group stretch horizontally without
		// imposing a minimum width.
		pBevollmächtigterLayout.setHorizontalGroup(pBevollmächtigterLayout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGap(0, 0, Short.MAX_VALUE)
				.addGroup(pBevollmächtigterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(pBevollmächtigterLayout.createSequentialGroup().addContainerGap()
								.addGroup(pBevollmächtigterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(jLabel22)
										.addComponent(jLabel23)
										.addComponent(jLabel24)
										.addComponent(jLabel25)
										.addComponent(jLabel26)
										.addComponent(jLabel27)
										.addComponent(jLabel28)
										.addComponent(jLabel29)
										.addComponent(jLabel30)
										.addComponent(jLabel20)
										.addComponent(jLabel21))
								.addGap(25, 25, 25)
								.addGroup(pBevollmächtigterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(tfBVNachname, javax.swing.GroupLayout.DEFAULT_SIZE, 571,
												Short.MAX_VALUE)
										.addComponent(tfBVVorname)
										.addComponent(tfBVTelefonnummer)
										.addComponent(tfBVFaxnummer)
										.addComponent(tfBVEmail)
										.addComponent(tfBVStrasse)
										.addComponent(tfBVHausnummer)
										.addComponent(tfBVPLZ)
										.addComponent(tfBVOrt)
										.addComponent(tfBVAnschriftenzusatz)
										.addComponent(tfBVWLC))
								.addContainerGap())));
		// The 342 pixel gap in the outer parallel group gives the panel a preferred height of at
		// least 342. Rows are baseline aligned with related spacing, and the trailing container
		// gap with unlimited maximum takes up extra height, so the rows stay at the top.
		pBevollmächtigterLayout.setVerticalGroup(pBevollmächtigterLayout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGap(0, 342, Short.MAX_VALUE)
				.addGroup(pBevollmächtigterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(pBevollmächtigterLayout.createSequentialGroup().addContainerGap()
								.addGroup(pBevollmächtigterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(tfBVNachname, javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(jLabel22))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(pBevollmächtigterLayout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jLabel23)
										.addComponent(tfBVVorname, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(pBevollmächtigterLayout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jLabel24)
										.addComponent(tfBVTelefonnummer, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(pBevollmächtigterLayout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jLabel25)
										.addComponent(tfBVFaxnummer, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(pBevollmächtigterLayout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jLabel26)
										.addComponent(tfBVEmail, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(pBevollmächtigterLayout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jLabel27)
										.addComponent(tfBVStrasse, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(pBevollmächtigterLayout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jLabel28)
										.addComponent(tfBVHausnummer, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(pBevollmächtigterLayout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jLabel29)
										.addComponent(tfBVPLZ, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(pBevollmächtigterLayout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jLabel30)
										.addComponent(tfBVOrt, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(pBevollmächtigterLayout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(tfBVAnschriftenzusatz, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(jLabel20))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(pBevollmächtigterLayout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(tfBVWLC, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(jLabel21))
								.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))));

		// Only the scroll pane is added to the main layout; the representative panel is reached
		// through its viewport.
		jScrollPane1.setViewportView(pBevollmächtigter);

		// Uses the same label column, 25 pixel gap and field column as the representative panel
		// for the storage address, description and date. jScrollPane1 spans both columns
		// underneath them.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addGroup(layout.createParallelGroup(
										javax.swing.GroupLayout.Alignment.LEADING)
										.addGroup(layout
												.createSequentialGroup().addContainerGap()
												.addGroup(layout.createParallelGroup(
														javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(jLabel1)
														.addComponent(jLabel5)
														.addComponent(jLabel6)
														.addComponent(jLabel4)
														.addComponent(jLabel2)
														.addComponent(jLabel3)
														.addComponent(jLabel7)
														.addComponent(jLabel9))
												.addGap(25, 25, 25).addGroup(layout.createParallelGroup(
														javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(tfStrasse)
														.addComponent(tfHausnummer)
														.addComponent(tfPLZ).addComponent(tfOrt)
														.addComponent(tfWLC)
														.addComponent(tfAnschriftenzusatz)
														.addComponent(jScrollPane2)
														.addComponent(
																dateChooserLetzteAktualisierung,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)))
										.addComponent(jScrollPane1)).addContainerGap()));
		// Rows run Strasse, Hausnummer, PLZ, Ort, country code, Anschriftenzusatz, description and
		// date. The last two align to the leading edge rather than the baseline because their
		// components are taller. After an 18 pixel gap comes the representative scroll pane, which
		// prefers 361 pixels and is the only row that grows.
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.
						createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(jLabel1).addComponent(tfStrasse, javax.swing.GroupLayout.PREFERRED_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(jLabel2)
								.addComponent(tfHausnummer, javax.swing.GroupLayout.PREFERRED_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(jLabel3).addComponent(tfPLZ,
										javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(jLabel4).addComponent(tfOrt,
										javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(jLabel5)
								.addComponent(tfWLC, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(jLabel9)
								.addComponent(tfAnschriftenzusatz,
										javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(layout
								.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(jLabel6)
								.addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(layout
								.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(jLabel7)
								.addComponent(dateChooserLetzteAktualisierung,
										javax.swing.GroupLayout.PREFERRED_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.PREFERRED_SIZE))
						.addGap(18, 18, 18)
						.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 361, Short.MAX_VALUE)
						.addContainerGap()));
	}

	/**
	 * Each listener consumes a typed key when the current length is already above N, so the field
	 * accepts up to N+1 characters. Each cap here equals the limit that checkConstraints tests, so
	 * a change to one must be mirrored in the other. The check runs only on typed keys; text set
	 * by load is not capped, which is why checkConstraints measures again.
	 */
	private void initComponents2() {

		// Limit the input fields to the max length
		tfPLZ.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent k) {
				// At 10 characters, 10 > 9, so an eleventh typed character is consumed; postal
				// codes top out at 10, the same limit as in checkConstraints.
				if (tfPLZ.getText().length() > 9) {
					k.consume();
				}
			}
		});
		tfOrt.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent k) {
				if (tfOrt.getText().length() > 39) {
					k.consume();
				}
			}
		});
		tfStrasse.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent k) {
				// The check blocks typing once the field holds 46 characters, so street names are
				// limited to 46.
				if (tfStrasse.getText().length() > 45) {
					k.consume();
				}
			}
		});
		tfHausnummer.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent k) {
				if (tfHausnummer.getText().length() > 8) {
					k.consume();
				}
			}
		});
		tfAnschriftenzusatz.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent k) {
				if (tfAnschriftenzusatz.getText().length() > 39) {
					k.consume();
				}
			}
		});
		tfWLC.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent k) {
				// A country code can reach three characters before typing is blocked, matching the
				// <= 3 check.
				if (tfWLC.getText().length() > 2) {
					k.consume();
				}
			}
		});
		
		// With wrapping on, the text area follows the viewport width and breaks lines at word
		// boundaries, so the description never needs horizontal scrolling.
		taBeschreibung.setLineWrap(true);
		taBeschreibung.setWrapStyleWord(true);
		taBeschreibung.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent k) {
				// Caps the description at 200 characters, the same limit checkConstraints uses.
				if (taBeschreibung.getText().length() > 199) {
					k.consume();
				}
			}
		});
		tfBVAnschriftenzusatz.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent k) {
				if (tfBVAnschriftenzusatz.getText().length() > 39) {
					k.consume();
				}
			}
		});
		tfBVEmail.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent k) {
				if (tfBVEmail.getText().length() > 39) {
					k.consume();
				}
			}
		});
		tfBVFaxnummer.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent k) {
				// The fax and telephone caps of 24 allow 25 characters, matching the <= 25 checks.
				if (tfBVFaxnummer.getText().length() > 24) {
					k.consume();
				}
			}
		});
		tfBVHausnummer.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent k) {
				if (tfBVHausnummer.getText().length() > 8) {
					k.consume();
				}
			}
		});
		tfBVNachname.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent k) {
				// The name caps of 44 allow 45 characters, matching checkConstraints.
				if (tfBVNachname.getText().length() > 44) {
					k.consume();
				}
			}
		});
		tfBVOrt.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent k) {
				if (tfBVOrt.getText().length() > 39) {
					k.consume();
				}
			}
		});
		tfBVPLZ.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent k) {
				if (tfBVPLZ.getText().length() > 9) {
					k.consume();
				}
			}
		});
		tfBVStrasse.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent k) {
				if (tfBVStrasse.getText().length() > 45) {
					k.consume();
				}
			}
		});
		tfBVTelefonnummer.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent k) {
				if (tfBVTelefonnummer.getText().length() > 24) {
					k.consume();
				}
			}
		});
		tfBVVorname.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent k) {
				if (tfBVVorname.getText().length() > 44) {
					k.consume();
				}
			}
		});
		tfBVWLC.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent k) {
				if (tfBVWLC.getText().length() > 2) {
					k.consume();
				}
			}
		});
	}
		
	/**
	 * Puts one boolean per field into the collector, telling whether the
	 * field's text stays within its maximum length. The keys are built from
	 * the given context and the constraint key of the field.
	 * 
	 * @param constraintsCollector The collector map where a boolean is put in
	 * @param context              The actual context e.g. paths in XML tree
	 */
	public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context) {
	
		// Check constraints for the storage location fields
		constraintsCollector.put(
				context + PersonalConstraintKey.DESC.value(), 
				taBeschreibung.getText().length() <= 200);
		constraintsCollector.put(
				context + PersonalConstraintKey.ADD.value(), 
				tfAnschriftenzusatz.getText().length() <= 40);
		constraintsCollector.put(
				context + PersonalConstraintKey.LC.value(), 
				tfWLC.getText().length() <= 3);
		// Uses <= 46, exactly what the Strasse listener allows to be typed: 46 characters yields
		// true, 47 yields false.
		constraintsCollector.put(
				context + PersonalConstraintKey.STR.value(), 
				tfStrasse.getText().length() <= 46);
		constraintsCollector.put(
				context + PersonalConstraintKey.HNUMMER.value(), 
				tfHausnummer.getText().length() <= 9);
		constraintsCollector.put(
				context + PersonalConstraintKey.PLZ.value(), 
				tfPLZ.getText().length() <= 10);
		constraintsCollector.put(
				context + PersonalConstraintKey.ORT.value(), 
				tfOrt.getText().length() <= 40);
		
		// Check constraints for the fields of the authorized representative
		constraintsCollector.put(
				context + PersonalConstraintKey.BEVOLL.value() + PersonalConstraintKey.VB.value(), 
				tfBVVorname.getText().length() <= 45);
		// The BEVOLL segment in the key keeps the representative's results apart from the storage
		// address results that share the same suffix, for example STR here and at the earlier
		// Strasse check. HashMap.put replaces an existing entry, so a second call with the same
		// context overwrites the earlier booleans.
		constraintsCollector.put(
				context + PersonalConstraintKey.BEVOLL.value() + PersonalConstraintKey.NB.value(), 
				tfBVNachname.getText().length() <= 45);
		constraintsCollector.put(
				context + PersonalConstraintKey.BEVOLL.value() + PersonalConstraintKey.TEL.value(), 
				tfBVTelefonnummer.getText().length() <= 25);
		constraintsCollector.put(
				context + PersonalConstraintKey.BEVOLL.value() + PersonalConstraintKey.FAX.value(), 
				tfBVFaxnummer.getText().length() <= 25);
		constraintsCollector.put(
				context + PersonalConstraintKey.BEVOLL.value() + PersonalConstraintKey.MAIL.value(), 
				tfBVEmail.getText().length() <= 40);
		constraintsCollector.put(
				context + PersonalConstraintKey.BEVOLL.value() + PersonalConstraintKey.STR.value(), 
				tfBVStrasse.getText().length() <= 46);
		constraintsCollector.put(
				context + PersonalConstraintKey.BEVOLL.value() + PersonalConstraintKey.HNUMMER.value(), 
				tfBVHausnummer.getText().length() <= 9);
		constraintsCollector.put(
				context + PersonalConstraintKey.BEVOLL.value() + PersonalConstraintKey.ADD.value(), 
				tfBVAnschriftenzusatz.getText().length() <= 40);
		constraintsCollector.put(
				context + PersonalConstraintKey.BEVOLL.value() + PersonalConstraintKey.PLZ.value(), 
				tfBVPLZ.getText().length() <= 10);
		constraintsCollector.put(
				context + PersonalConstraintKey.BEVOLL.value() + PersonalConstraintKey.ORT.value(), 
				tfBVOrt.getText().length() <= 40);
		constraintsCollector.put(
				context + PersonalConstraintKey.BEVOLL.value() + PersonalConstraintKey.LC.value(), 
				tfBVWLC.getText().length() <= 3);
		
	}
	
	/**
	 * If mGlobal is null, nothing is changed and the widgets keep their current contents.
	 * Otherwise each field reads its value from a key path under "VV", and the representative's
	 * fields read from the nested path "VV","BV".
	 */
	public void load(MGlobal mGlobal) {
		if (mGlobal != null) {
			taBeschreibung.setText(mGlobal.restore("\"VV\",\"BESCHREIBUNG\""));
			tfAnschriftenzusatz.setText(mGlobal.restore("\"VV\",\"AZUSATZ\""));
			tfWLC.setText(mGlobal.restore("\"VV\",\"LC\""));
			tfStrasse.setText(mGlobal.restore("\"VV\",\"STRASSE\""));
			tfHausnummer.setText(mGlobal.restore("\"VV\",\"HNUMMER\""));
			tfPLZ.setText(mGlobal.restore("\"VV\",\"PLZ\""));
			tfOrt.setText(mGlobal.restore("\"VV\",\"ORT\""));
			
			tfBVVorname.setText(mGlobal.restore("\"VV\",\"BV\",\"VNAME\""));
			tfBVNachname.setText(mGlobal.restore("\"VV\",\"BV\",\"NNAME\""));
			tfBVTelefonnummer.setText(mGlobal.restore("\"VV\",\"BV\",\"TELEFON\""));
			tfBVFaxnummer.setText(mGlobal.restore("\"VV\",\"BV\",\"FAX\""));
			tfBVEmail.setText(mGlobal.restore("\"VV\",\"BV\",\"EMAIL\""));
			tfBVStrasse.setText(mGlobal.restore("\"VV\",\"BV\",\"STRASSE\""));
			tfBVHausnummer.setText(mGlobal.restore("\"VV\",\"BV\",\"HNUMMER\""));
			tfBVAnschriftenzusatz.setText(mGlobal.restore("\"VV\",\"BV\",\"AZUSATZ\""));
			tfBVPLZ.setText(mGlobal.restore("\"VV\",\"BV\",\"PLZ\""));
			tfBVOrt.setText(mGlobal.restore("\"VV\",\"BV\",\"ORT\""));
			tfBVWLC.setText(mGlobal.restore("\"VV\",\"BV\",\"LC\""));
			
			// The stored date is parsed as an ISO year-month-day string. It is placed at midnight
			// in the system time zone so that the chooser shows that calendar day. Any other
			// format makes LocalDate.parse throw out of load, after the text fields have already
			// been filled.
			final String datum = mGlobal.restore("\"VV\",\"LUPDATE\"");
			if (datum != null) {
				LocalDate localDate = LocalDate.parse(datum);
				dateChooserLetzteAktualisierung.setDate(Date.from(localDate.atTime(LocalTime.MIDNIGHT).atZone(ZoneId.systemDefault()).toInstant()));
			} else {
				// A record with no stored date shows the current moment, so a later save writes
				// the current day unless the user changes it.
				dateChooserLetzteAktualisierung.setDate(Date.from(Instant.now()));
			}	
		}
	}
	
	/**
	 * Checks whether no text is entered in any of the fields.
	 * return true if all fields are empty
	 */
	private boolean nodeExistance() {
		// Checks all 18 text components, but not the date chooser, so a date alone never makes
		// save produce output. isEmpty does not trim, so a field that holds only spaces counts as
		// filled.
		return (taBeschreibung.getText().isEmpty()
				&& tfAnschriftenzusatz.getText().isEmpty()
				&& tfWLC.getText().isEmpty()
				&& tfStrasse.getText().isEmpty()
				&& tfHausnummer.getText().isEmpty()
				&& tfOrt.getText().isEmpty()
				&& tfPLZ.getText().isEmpty()
				&& tfBVVorname.getText().isEmpty()
				&& tfBVNachname.getText().isEmpty()
				&& tfBVTelefonnummer.getText().isEmpty()
				&& tfBVFaxnummer.getText().isEmpty()
				&& tfBVEmail.getText().isEmpty()
				&& tfBVStrasse.getText().isEmpty()
				&& tfBVHausnummer.getText().isEmpty()
				&& tfBVAnschriftenzusatz.getText().isEmpty()
				&& tfBVPLZ.getText().isEmpty()
				&& tfBVOrt.getText().isEmpty()
				&& tfBVWLC.getText().isEmpty()					
				);		
	}
	
	/**
	 * Escapes the characters that have a special meaning in XML text.
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// Each of the five XML special characters becomes an entity, so the result can go into
		// element text as well as into a quoted attribute. For example, A&B becomes A&amp;B (5
		// characters become 9), so escaped text can be longer than the length checkConstraints
		// measured on the raw field.
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&apos;");
				break;
			// Every other character, including umlauts and other non-ASCII letters, is copied
			// unchanged.
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Returns "" when every text field is empty, which lets the caller leave the element out
	 * entirely. Otherwise it returns a fragment whose ns2 prefix is not declared here, so it only
	 * resolves inside a document that binds ns2.
	 */
	public String save() {
		logger.log(Level.FINEST, "DPEVorsorge save");

		if (nodeExistance()) {
			return "";
		}
		
		// Creates a new formatter on each call instead of sharing one, because SimpleDateFormat
		// keeps mutable state and is not thread-safe. Its dd.MM.yyyy form differs from the ISO
		// form that load parses.
		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
		// The chooser's date, or the current moment when none is set, is first turned into
		// dd.MM.yyyy text, then passed through Mappings.remapDate and Mappings.mapLocalDate before
		// it lands in the attribute.
		Date letzteAktualisierung = dateChooserLetzteAktualisierung.getDate();
		String datum = formatter.format(letzteAktualisierung != null ? letzteAktualisierung : Date.from(Instant.now()));
		final StringBuilder xmlTag = new StringBuilder();
		// The pattern contains no single quote; MessageFormat treats single quotes as quoting
		// characters, so adding one would change how {0} is replaced.
		xmlTag.append(MessageFormat.format(
				"<ns2:DPE_Vorsorgevollmacht DPE_VV_letzte_Aktualisierung=\"{0}\">",
		    	Mappings.mapLocalDate(Mappings.remapDate(datum))));
		// Writes the storage address children in the order PLZ, Ort, Strasse, Hausnummer,
		// Anschriftenzusatz, country code, which differs from the on-screen order. Empty fields
		// still produce empty elements, for example <Ort></Ort>.
		xmlTag.append("<ns2:DPE_VV_Ablageort>");
		xmlTag.append("<Adresse>");
		xmlTag.append("<Postleitzahl>").append(escapeXml(tfPLZ.getText())).append("</Postleitzahl>");
		xmlTag.append("<Ort>").append(escapeXml(tfOrt.getText())).append("</Ort>");
		xmlTag.append("<Strasse>").append(escapeXml(tfStrasse.getText())).append("</Strasse>");
		xmlTag.append("<Hausnummer>").append(escapeXml(tfHausnummer.getText())).append("</Hausnummer>");
		xmlTag.append("<Anschriftenzusatz>").append(escapeXml(tfAnschriftenzusatz.getText())).append("</Anschriftenzusatz>");
		xmlTag.append("<Wohnsitzlaendercode>").append(escapeXml(tfWLC.getText())).append("</Wohnsitzlaendercode>");
		xmlTag.append("</Adresse>");
		xmlTag.append("</ns2:DPE_VV_Ablageort>");
		
		xmlTag.append("<ns2:DPE_VV_Beschreibung>").append(escapeXml(taBeschreibung.getText())).append("</ns2:DPE_VV_Beschreibung>");		
		
		// Writes e-mail, fax, last name, first name and telephone, then an address nested in the
		// same Adresse structure that the storage location uses.
		xmlTag.append("<ns2:DPE_VV_Bevollmaechtigter>");
		xmlTag.append("<ns2:DPE_VV_E-Mail>").append(escapeXml(tfBVEmail.getText())).append("</ns2:DPE_VV_E-Mail>");
		xmlTag.append("<ns2:DPE_VV_Faxnummer>").append(escapeXml(tfBVFaxnummer.getText())).append("</ns2:DPE_VV_Faxnummer>");
		xmlTag.append("<ns2:DPE_VV_Name_Bevollmaechtigter>").append(escapeXml(tfBVNachname.getText())).append("</ns2:DPE_VV_Name_Bevollmaechtigter>");
		xmlTag.append("<ns2:DPE_VV_Vorname_Bevollmaechtigter>").append(escapeXml(tfBVVorname.getText())).append("</ns2:DPE_VV_Vorname_Bevollmaechtigter>");
		xmlTag.append("<ns2:DPE_VV_Telefon_Bevollmaechtigter>").append(escapeXml(tfBVTelefonnummer.getText())).append("</ns2:DPE_VV_Telefon_Bevollmaechtigter>");
		xmlTag.append("<ns2:DPE_VV_Adresse_Bevollmaechtigter>");
		xmlTag.append("<Adresse>");
		xmlTag.append("<Postleitzahl>").append(escapeXml(tfBVPLZ.getText())).append("</Postleitzahl>");
		xmlTag.append("<Ort>").append(escapeXml(tfBVOrt.getText())).append("</Ort>");
		xmlTag.append("<Strasse>").append(escapeXml(tfBVStrasse.getText())).append("</Strasse>");
		xmlTag.append("<Hausnummer>").append(escapeXml(tfBVHausnummer.getText())).append("</Hausnummer>");
		xmlTag.append("<Anschriftenzusatz>").append(escapeXml(tfBVAnschriftenzusatz.getText())).append("</Anschriftenzusatz>");
		xmlTag.append("<Wohnsitzlaendercode>").append(escapeXml(tfBVWLC.getText())).append("</Wohnsitzlaendercode>");
		xmlTag.append("</Adresse>");
		xmlTag.append("</ns2:DPE_VV_Adresse_Bevollmaechtigter>");
		xmlTag.append("</ns2:DPE_VV_Bevollmaechtigter>");
		
		// Closes the root element opened by the MessageFormat call, so the fragment stays balanced
		// whatever the field contents are.
		xmlTag.append("</ns2:DPE_Vorsorgevollmacht>");		
		
		return xmlTag.toString();
	}

}
