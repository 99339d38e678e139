/*
 * Swing settings page for mass-mail provider limits: one table of limits per e-mail sender
 * account, and one table of limits per recipient domain below a fallback row, each row being a
 * triple "max per window;window minutes;max per day". reload() fetches accounts, limit globals and
 * alias groups on the executor service, then populate() on the EDT fills the maps and rebuilds the
 * sender grid, the domain header and the filtered domain rows. The LimitFields objects in the maps
 * outlive each rebuild, so edits survive filtering. saveSettings() validates and snapshots these
 * fields on the EDT, then writes and deletes globals in the background; it relies on a completed
 * reload() for the loaded-key sets it uses to decide deletions.
 */
package de.dalredor.EVAClient.module.massmail;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.DocumentAdapter;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Einstellungsseite "Massenversand" (^PRM("WELVEDOR","Einstellung","massMail",...), Provider-Limits): senderLimit je E-Mail-Konto,
 * domainLimit je Empfaengerdomain (alias-normalisiert; Alias-Domains erscheinen in Grau darunter).
 *
 * <p>Gespeichert wird beim Verlassen der Einstellungen. Leere Absenderkonten werden mit dem Limit ihrer Provider-Domain bzw. dem
 * Fallback vorbelegt. domainLimit-Eintraege, die dem ausgelieferten Standard entsprechen, werden nicht als eigene Werte gespeichert.
 */
class MassMailSettingsPanel extends JPanel {

	/**
	 * Limits are read, written and deleted under this fixed UCI, while accounts and the alias list
	 * come from the client's own UCI.
	 */
	private static final String LIMITS_UCI = "EVA";
	private static final String LIMITS_PREFIX = "^PRM(\"WELVEDOR\",\"Einstellung\",\"massMail\"";

	/**
	 * Order matches the triple pieces 0..2 and LimitFields.all(), so a column index selects the
	 * header, the field, the validation piece and the navigation column alike.
	 */
	private static final String[] NUMBER_COLUMNS = {
		"Max. E-Mails", "je Zeitraum (Minuten)", "Max. pro Tag"
	};
	/**
	 * Origin labels set by DomainRow.updateOrigin: the first when a row equals its shipped
	 * default, the second when a default exists but differs, the third when the domain has no
	 * default.
	 */
	private static final String ORIGIN_DEFAULT = "Standard";
	private static final String ORIGIN_CUSTOM = "Angepasst";
	private static final String ORIGIN_OWN = "Eigene";
	private static final Color TABLE_BACKGROUND = new Color(245, 245, 245);
	private static final Color TABLE_STRIPE = Color.WHITE;
	private static final Color TABLE_BORDER = new Color(200, 200, 200);
	private static final Color ALIAS_COLOR = Color.GRAY;
	/**
	 * Caps the domain scroll pane at this many pixel rows of field height plus gap; alias lines
	 * use up part of that height too.
	 */
	private static final int VISIBLE_DOMAIN_ROWS = 13;

	private final EVAClientInterface evaClient;
	private final Logger logger;
	private final float fontSizeFactor;

	private final StripedPanel senderPanel;
	private final JPanel domainHeaderPanel;
	private final StripedPanel domainRowsPanel;
	private final JScrollPane domainScrollPane;
	private final JTextField tfDomainFilter = new JTextField(15);

	/**
	 * Fallback triple for unlisted domains; shown in the header panel but also the first entry of
	 * the domain Enter-navigation list.
	 */
	private final LimitFields fallbackFields = new LimitFields();
	/**
	 * Keyed by the account key as loaded (case-insensitive order preserved); keys are normalized
	 * only when looking up or saving limits.
	 */
	private final Map<String, LimitFields> senderFields = new LinkedHashMap<>();
	private final Map<String, String> senderDisplayNames = new LinkedHashMap<>();
	/**
	 * Keyed by canonical domain and sorted alphabetically; holds default rows and custom rows, a
	 * custom row replacing the default row of the same domain.
	 */
	private final TreeMap<String, DomainRow> domainRows = new TreeMap<>();

	/**
	 * Shipped default triples per domain; whether a domain has one decides its origin label, its
	 * reset button and whether an unchanged row is saved.
	 */
	private final Map<String, String> domainDefaults = new HashMap<>();
	/**
	 * Canonical domain to its aliases as a display string ("b.de, c.de"), used for the grey alias
	 * line and by the filter.
	 */
	private final Map<String, String> aliasesByCanonical = new HashMap<>();
	private final Map<String, String> canonicalByAlias = new HashMap<>();
	/**
	 * Server keys present at the last load; saveSettings deletes those that are no longer written.
	 */
	private final Set<String> loadedSenderLimits = new HashSet<>();
	private final Set<String> loadedCustomDomains = new HashSet<>();

	/**
	 * Three text fields of one table row; setTriple and getTriple convert between them and the
	 * stored "a;b;c" string.
	 */
	private static class LimitFields {
		final JTextField tfMaxPerWindow = new JTextField();
		final JTextField tfWindowMinutes = new JTextField();
		final JTextField tfMaxPerDay = new JTextField();

		/**
		 * Fixed column order relied on by addLimitFields, installColumnNavigation and the header
		 * columns.
		 */
		final JTextField[] all() {
			return new JTextField[] {tfMaxPerWindow, tfWindowMinutes, tfMaxPerDay};
		}

		/**
		 * Missing pieces become empty fields; e.g. "50;60" fills 50 and 60 and leaves max per day
		 * empty.
		 */
		void setTriple(final String value) {
			tfMaxPerWindow.setText(piece(value, 0));
			tfWindowMinutes.setText(piece(value, 1));
			tfMaxPerDay.setText(piece(value, 2));
		}

		/**
		 * Trimmed pieces joined with ";"; three empty fields give ";;", which saveSettings treats
		 * as an empty row.
		 */
		String getTriple() {
			return tfMaxPerWindow.getText().trim()
					+ ";" + tfWindowMinutes.getText().trim()
					+ ";" + tfMaxPerDay.getText().trim();
		}
	}

	/**
	 * Inner class because it reads domainDefaults and aliasesByCanonical of the enclosing panel.
	 */
	private class DomainRow {
		final String domain;
		final LimitFields fields = new LimitFields();
		final JLabel lbOrigin = new JLabel();

		/**
		 * The origin label is set once here and then on every text change of any of the three
		 * fields.
		 */
		DomainRow(final String domain, final String value) {
			this.domain = domain;
			fields.setTriple(value);
			updateOrigin();
			for (final JTextField textField : fields.all()) {
				textField.getDocument().addDocumentListener((DocumentAdapter)e -> updateOrigin());
			}
		}

		/**
		 * Compares the current triple with the default; e.g. default "100;60;1000" and a first
		 * field changed to 200 gives "200;60;1000", so the label shows the customized origin.
		 */
		final void updateOrigin() {
			final String defaultValue = domainDefaults.get(domain);
			lbOrigin.setText(defaultValue == null ? ORIGIN_OWN : fields.getTriple().equals(defaultValue) ? ORIGIN_DEFAULT : ORIGIN_CUSTOM);
		}

		/**
		 * The caller passes an already lower-cased filter; the alias display string is searched
		 * too, so typing an alias spelling finds its canonical row.
		 */
		boolean matches(final String filter) {
			return domain.contains(filter) || aliasesByCanonical.getOrDefault(domain, "").contains(filter);
		}
	}

	/**
	 * Grid panel that paints white bands behind every second registered row over the grey table
	 * background.
	 */
	private class StripedPanel extends JPanel {

		/**
		 * One component per table row whose y position marks where the row starts; rows without an
		 * anchor, such as alias lines, fall inside the band above them.
		 */
		private final List<Component> rowAnchors = new ArrayList<Component>();

		StripedPanel() {
			super(new GridBagLayout());
			setBackground(TABLE_BACKGROUND);
		}

		void clearRowAnchors() {
			rowAnchors.clear();
		}

		void addRowAnchor(final Component component) {
			rowAnchors.add(component);
		}

		@Override
		protected void paintComponent(final Graphics graphics) {
			// Odd-indexed rows get a band from half a gap above their anchor to half a gap above
			// the next anchor, or to the bottom inset for the last row; e.g. gap 8, anchor y 40,
			// next y 70 fills y 36 to 66.
			super.paintComponent(graphics);
			graphics.setColor(TABLE_STRIPE);
			final Insets insets = getInsets();
			final int gap = MassMailSettingsPanel.this.size(8);
			for (int rowIt = 0; rowIt < rowAnchors.size(); rowIt++) {
				if (rowIt % 2 != 0) {
					final int top = rowAnchors.get(rowIt).getY() - gap / 2;
					final int bottom = rowIt + 1 < rowAnchors.size()
							? rowAnchors.get(rowIt + 1).getY() - gap / 2
							: getHeight() - insets.bottom;
					graphics.fillRect(0, top, getWidth(), bottom - top);
				}
			}
		}
	}

	/**
	 * Builds only the empty layout; the tables stay empty until reload() has populated them.
	 */
	MassMailSettingsPanel(final EVAClientInterface evaClient, final Logger logger, final float fontSizeFactor) {
		this.evaClient = evaClient;
		this.logger = logger;
		this.fontSizeFactor = fontSizeFactor;
		senderPanel = new StripedPanel();
		senderPanel.setBorder(createTableBorder(true));
		domainHeaderPanel = new JPanel(new GridBagLayout());
		domainHeaderPanel.setBackground(TABLE_BACKGROUND);
		domainHeaderPanel.setBorder(createTableBorder(false));
		domainRowsPanel = new StripedPanel();
		// No top padding, so the scrolling rows continue directly below the domain header panel
		// inside the shared frame.
		domainRowsPanel.setBorder(BorderFactory.createEmptyBorder(0, size(10), size(10), size(10)));
		// No horizontal scrollbar; rebuildDomainRows sizes the pane wide enough for the rows plus
		// the vertical scrollbar.
		domainScrollPane = new JScrollPane(domainRowsPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		domainScrollPane.setBorder(BorderFactory.createEmptyBorder());
		domainScrollPane.getViewport().setBackground(TABLE_BACKGROUND);
		domainScrollPane.getVerticalScrollBar().setUnitIncrement(size(16));

		tfDomainFilter.setToolTipText("Domains filtern (findet auch Alias-Schreibweisen wie googlemail)");
		// Every keystroke in the filter rebuilds the visible domain rows.
		tfDomainFilter.getDocument().addDocumentListener((DocumentAdapter)e -> rebuildDomainRows());

		// Domaintabelle: Kopfbereich und scrollbare Zeilen in einem gemeinsamen Rahmen, links ausgerichtet
		final JPanel domainBox = new JPanel();
		domainBox.setLayout(new BoxLayout(domainBox, BoxLayout.Y_AXIS));
		domainBox.setBackground(TABLE_BACKGROUND);
		domainBox.setBorder(BorderFactory.createLineBorder(TABLE_BORDER));
		domainHeaderPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		domainScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		domainBox.add(domainHeaderPanel);
		domainBox.add(domainScrollPane);

		final JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		contentPanel.setBorder(BorderFactory.createEmptyBorder(size(10), size(10), size(10), size(10)));

		contentPanel.add(leftAligned(createSectionHeader("Provider-Limits: Absenderkonten")));
		contentPanel.add(leftAligned(createHintLabel(
				"Begrenzt, wie viele E-Mails der Massenversand über ein Konto verschickt (alle Arbeitsplätze und "
				+ "Mandanten zusammen). Leere Konten werden mit dem Limit der Provider-Domain des Kontos vorbelegt. "
				+ "Gespeichert wird beim Verlassen der Einstellungen.")));
		contentPanel.add(leftAligned(senderPanel));

		contentPanel.add(Box.createVerticalStrut(size(20)));
		contentPanel.add(leftAligned(createSectionHeader("Provider-Limits: Empfängerdomains")));
		contentPanel.add(leftAligned(createHintLabel(
				"Begrenzt den Versand an die Postfächer eines Empfänger-Providers; grau darunter stehen Alias-Schreibweisen, "
				+ "die auf dasselbe Limit zählen. Die Standardwerte liefert Musterfirma mit dem Onlineupdate aus; angepasste Werte "
				+ "bleiben erhalten und lassen sich je Zeile auf den Standard zurücksetzen.")));
		contentPanel.add(leftAligned(createFilterPanel()));
		final JPanel domainColumn = new JPanel();
		domainColumn.setLayout(new BoxLayout(domainColumn, BoxLayout.Y_AXIS));
		domainColumn.setOpaque(false);
		domainBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		domainColumn.add(domainBox);
		final JPanel buttonRow = createDomainButtonPanel();
		buttonRow.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Hoehe begrenzen, damit das BoxLayout die Buttonzeile nicht vertikal streckt
		buttonRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, buttonRow.getPreferredSize().height));
		domainColumn.add(buttonRow);
		contentPanel.add(leftAligned(domainColumn));
		// Glue takes the leftover height so the sections stay at the top.
		contentPanel.add(Box.createVerticalGlue());

		final JScrollPane scrollPane = new JScrollPane(contentPanel);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.getVerticalScrollBar().setUnitIncrement(size(16));

		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * Without closeBottom there is neither a line border nor bottom padding, because the
	 * surrounding domainBox draws the outline and the rows continue below.
	 */
	private Border createTableBorder(final boolean closeBottom) {
		final Border padding = BorderFactory.createEmptyBorder(size(10), size(10), closeBottom ? size(10) : 0, size(10));
		return closeBottom
				? BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(TABLE_BORDER), padding)
				: padding;
	}

	private JLabel createSectionHeader(final String text) {
		final JLabel label = new JLabel(text);
		label.setFont(new Font("Calibri", Font.BOLD, Math.round(17 * fontSizeFactor)));
		label.setBorder(BorderFactory.createEmptyBorder(0, 0, size(4), 0));
		return label;
	}

	private JLabel createHintLabel(final String text) {
		// The fixed-width HTML div makes the hint wrap at a scaled 700 pixels.
		final JLabel label = new JLabel("<html><div style='width:" + size(700) + "px'>" + text + "</div></html>");
		label.setBorder(BorderFactory.createEmptyBorder(0, 0, size(6), 0));
		return label;
	}

	private JPanel createFilterPanel() {
		final JPanel plFilter = new JPanel(new FlowLayout(FlowLayout.LEFT, size(5), 0));
		plFilter.setOpaque(false);
		plFilter.setBorder(BorderFactory.createEmptyBorder(0, 0, size(6), 0));
		plFilter.add(new JLabel(Icons.getImageIcon("16", "actions", "edit-find")));
		plFilter.add(tfDomainFilter);
		return plFilter;
	}

	/** Kapselt eine Komponente links ausgerichtet fuer das BoxLayout. */
	private JComponentWrapper leftAligned(final Component component) {
		final JComponentWrapper wrapper = new JComponentWrapper(component);
		wrapper.setAlignmentX(Component.LEFT_ALIGNMENT);
		return wrapper;
	}

	/** Haelt eine Komponente links in einem BorderLayout, ohne ihre Breite zu strecken. */
	private static class JComponentWrapper extends JPanel {
		JComponentWrapper(final Component component) {
			super(new BorderLayout());
			setOpaque(false);
			add(component, BorderLayout.WEST);
		}

		@Override
		public Dimension getMaximumSize() {
			// Hoehe auf die bevorzugte Hoehe begrenzen, damit das BoxLayout die Kapsel nicht vertikal streckt
			return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
		}
	}

	private JPanel createDomainButtonPanel() {
		final JButton btAdd = new JButton("Domain hinzufügen\u2026", Icons.getImageIcon("16", "actions", "list-add"));
		btAdd.addActionListener(e -> addDomain());
		final JPanel plButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, size(5), 0));
		plButtons.setOpaque(false);
		plButtons.add(btAdd);

		final JButton btDiscard = new JButton("Verwerfen", Icons.getImageIcon("16", "actions", "document-revert"));
		btDiscard.setToolTipText("Verwirft noch nicht gespeicherte Eingaben und lädt die Einstellungen neu");
		// Reloading from the server replaces every field object, so unsaved edits are lost.
		btDiscard.addActionListener(e -> reload());
		final JPanel plDiscard = new JPanel(new FlowLayout(FlowLayout.RIGHT, size(5), 0));
		plDiscard.setOpaque(false);
		plDiscard.add(btDiscard);

		final JPanel plRow = new JPanel(new BorderLayout());
		plRow.setOpaque(false);
		plRow.setBorder(BorderFactory.createEmptyBorder(size(6), 0, 0, 0));
		plRow.add(plButtons, BorderLayout.WEST);
		plRow.add(plDiscard, BorderLayout.EAST);
		return plRow;
	}

	/** Laedt Konten, Alias-Gruppen und Limit-Daten im Hintergrund vom Server und baut die Seite neu auf. */
	void reload() {
		// The UCI is read on the calling thread before the task is submitted.
		final String uci = evaClient.getUCI();
		// Server calls run on the executor service; results reach the EDT only through
		// invokeLater, and on failure the error is only logged and the page keeps its previous
		// state.
		evaClient.getSwExecutorService().submit(() -> {
			try {
				// Case-insensitive ordering sorts accounts by address regardless of case and
				// merges keys differing only in case into one entry.
				final TreeMap<String, String> accounts = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
				final GlobalMap accountMap = evaClient.getEVAConnector().getGlobals(uci, "PRM", 2, new String[] {"EMAIL", "account"}).getGlobalMap();
				for (Entry<String, GlobalMap> entry : accountMap.getGlobalMap().entrySet()) {
					final Global name = entry.getValue().get("sender name").getValue();
					accounts.put(entry.getKey(), name == null ? "" : name.getValue());
				}
				final GlobalMap limits = evaClient.getEVAConnector().getGlobals(LIMITS_UCI, "PRM", 3,
						new String[] {"WELVEDOR", "Einstellung", "massMail"}).getGlobalMap();
				// Alias groups come back as one string, parsed in populate as
				// "canonical=alias,alias|canonical=alias".
				final String aliasList = evaClient.getEVAConnector().executeCommandWithoutStringTranslation(uci, "W $$domainAliases^EVAMAILJ()");
				SwingUtilities.invokeLater(() -> populate(accounts, limits, aliasList));
			} catch (MumpsExecuteException | RemoteException ex) {
				logger.log(Level.WARNING, "Massenversand: Provider-Limits konnten nicht geladen werden", ex);
			}
		});
	}

	/** Bevoelkert die Seite (EDT): Alias-Gruppen, Standard- und eigene Domainlimits, Fallback, Konten. */
	private void populate(final TreeMap<String, String> accounts, final GlobalMap limits, final String aliasList) {
		// Everything is cleared first so repeated reloads do not accumulate stale rows, defaults
		// or loaded keys.
		senderFields.clear();
		senderDisplayNames.clear();
		domainRows.clear();
		domainDefaults.clear();
		aliasesByCanonical.clear();
		canonicalByAlias.clear();
		loadedSenderLimits.clear();
		loadedCustomDomains.clear();

		// Groups are split on "|"; a group without "=" or with an empty part before it is skipped.
		// E.g. "a.de=b.de,c.de" maps a.de to "b.de, c.de" and both b.de and c.de back to a.de.
		for (final String group : aliasList.split("\\|", -1)) {
			final String canonical = group.contains("=") ? group.substring(0, group.indexOf('=')) : "";
			if (canonical.isEmpty()) {
				continue;
			}
			aliasesByCanonical.put(canonical, group.substring(group.indexOf('=') + 1).replace(",", ", "));
			for (final String alias : group.substring(group.indexOf('=') + 1).split(",")) {
				canonicalByAlias.put(alias, canonical);
			}
		}

		// Fallback and domain rows are filled before the accounts, so the sender prefill below can
		// read their field values.
		fallbackFields.setTriple(valueOf(limits.get("domainLimit").getGlobalMap().get("fallback")));
		limits.get("domainLimit").get("default").getGlobalMap().forEach((domain, map) -> domainDefaults.put(domain, valueOf(map)));
		domainDefaults.forEach((domain, value) -> domainRows.put(domain, new DomainRow(domain, value)));
		// A custom entry overwrites the default row of the same domain; its origin then compares
		// the custom value with the default.
		limits.get("domainLimit").get("custom").getGlobalMap().forEach((domain, map) -> {
			loadedCustomDomains.add(domain);
			domainRows.put(domain, new DomainRow(domain, valueOf(map)));
		});

		final Map<String, GlobalMap> senderLimits = limits.get("senderLimit").getGlobalMap();
		// Only the keys are recorded, for deletions on save; the values are read per account
		// below.
		senderLimits.forEach((sender, map) -> loadedSenderLimits.add(sender));

		for (final Entry<String, String> account : accounts.entrySet()) {
			final String email = account.getKey();
			// Display name is "Name  <address>", or just the address when the sender name is
			// blank.
			senderDisplayNames.put(email, account.getValue().isBlank() ? email : account.getValue() + "  <" + email + ">");
			final LimitFields fields = new LimitFields();
			// Lookup uses the normalized address, matching the form saveSettings writes keys in.
			String value = valueOf(senderLimits.get(normalizeAddress(email)));
			if (piece(value, 0).isEmpty() && piece(value, 1).isEmpty() && piece(value, 2).isEmpty()) {
				// ohne eigenen Eintrag mit dem wirksamen Limit der Provider-Domain des Kontos vorbelegen
				value = effectiveDomainTriple(canonicalDomain(normalizeAddress(email)));
			}
			// A prefilled value is not ";;", so the next save stores it as this account's own
			// senderLimit.
			fields.setTriple(value);
			senderFields.put(email, fields);
		}

		rebuildSenderPanel();
		rebuildDomainHeader();
		rebuildDomainRows();
		revalidate();
		repaint();
	}

	/** Wirksames Provider-Limit einer Domain fuer die Anzeige (Defaults/Customs, Fallback sonst). — EDT */
	private String effectiveDomainTriple(final String canonical) {
		final DomainRow row = domainRows.get(canonical);
		return row != null ? row.fields.getTriple() : fallbackFields.getTriple();
	}

	/** Kanonische Domain einer Adresse (Alias aufgeloest). — EDT */
	private String canonicalDomain(final String address) {
		final String domain = address.contains("@") ? address.substring(address.indexOf('@') + 1) : "";
		return canonicalByAlias.getOrDefault(domain, domain);
	}

	/** Baut die Absenderkonten-Tabelle im GridBag-Raster (Feldbreiten wie die Empfaengertabelle). — EDT */
	private void rebuildSenderPanel() {
		senderPanel.removeAll();
		senderPanel.clearRowAnchors();
		final int gap = size(8);
		final int colGap = size(20);
		// Fuellspalte rechts der Tabelle
		senderPanel.add(new JLabel(), Misc.createGBC(6, 0, -1));
		// Header in grid row 0, separator in row 1 spanning columns 1 to 4, so account rows start
		// at row 2.
		addHeaderCells(senderPanel, "Absenderkonto", size(320), gap, colGap, 4);

		int row = 2;
		for (final Entry<String, LimitFields> entry : senderFields.entrySet()) {
			final JLabel nameLabel = new JLabel(senderDisplayNames.get(entry.getKey()));
			setCellWidth(nameLabel, size(320));
			senderPanel.add(nameLabel, Misc.createGBC(1, row, 1, new Insets(0, 0, gap, colGap)));
			addLimitFields(senderPanel, entry.getValue(), row, gap, colGap);
			// The first number field anchors this row for the striping.
			senderPanel.addRowAnchor(entry.getValue().tfMaxPerWindow);
			row++;
		}
		if (senderFields.isEmpty()) {
			senderPanel.add(new JLabel("(keine E-Mail-Konten eingerichtet)"), Misc.createGBC(1, row, 4, new Insets(0, 0, 0, 0)));
		}
		// Enter navigation here links sender rows only; the domain rows get their own list in
		// rebuildDomainRows.
		installColumnNavigation(new ArrayList<LimitFields>(senderFields.values()));
	}

	/** Baut den Kopf der Domaintabelle mit der Fallback-Zeile. — EDT */
	private void rebuildDomainHeader() {
		domainHeaderPanel.removeAll();
		final int gap = size(8);
		final int colGap = size(20);
		domainHeaderPanel.add(new JLabel(), Misc.createGBC(6, 0, -1)); // Fuellspalte
		// Separator spans five columns here to include the origin column; the fallback row then
		// uses grid row 2 and its separator row 3.
		addHeaderCells(domainHeaderPanel, "Empfängerdomain", size(230), gap, colGap, 5);
		final JLabel lbOriginHeader = new JLabel("Herkunft");
		lbOriginHeader.setFont(lbOriginHeader.getFont().deriveFont(Font.BOLD));
		setCellWidth(lbOriginHeader, size(90));
		domainHeaderPanel.add(lbOriginHeader, Misc.createGBC(5, 0, 1, new Insets(0, 0, gap, colGap)));
		// Fallback-Zeile fuer alle nicht gelisteten Domains
		final JLabel fallbackLabel = new JLabel("Alle nicht gelisteten Domains");
		setCellWidth(fallbackLabel, size(230));
		domainHeaderPanel.add(fallbackLabel, Misc.createGBC(1, 2, 1, new Insets(0, 0, gap, colGap)));
		addLimitFields(domainHeaderPanel, fallbackFields, 2, gap, colGap);
		final JLabel fallbackOrigin = new JLabel("–");
		setCellWidth(fallbackOrigin, size(90));
		domainHeaderPanel.add(fallbackOrigin, Misc.createGBC(5, 2, 1, new Insets(0, 0, gap, colGap)));
		final GridBagConstraints separator = Misc.createGBC(1, 3, 5, new Insets(0, 0, gap / 2, 0));
		separator.fill = GridBagConstraints.HORIZONTAL;
		domainHeaderPanel.add(new JSeparator(), separator);
	}

	/** Baut die Domainzeilen im GridBag-Raster (Filter beachtet – Enter springt vertikal von Zeile zu Zeile). — EDT */
	private void rebuildDomainRows() {
		// Rows are rebuilt from domainRows each time; the LimitFields and origin labels are
		// reused, so filtered-out rows keep their edits.
		domainRowsPanel.removeAll();
		domainRowsPanel.clearRowAnchors();
		final int gap = size(8);
		final int colGap = size(20);
		final String filter = tfDomainFilter.getText().trim().toLowerCase(Locale.ROOT);
		domainRowsPanel.add(new JLabel(), Misc.createGBC(6, 0, -1)); // Fuellspalte
		int row = 1;
		final List<LimitFields> navigationRows = new ArrayList<LimitFields>();
		// Fallback goes first so Enter in a fallback field jumps to the first visible domain row
		// and Shift+Enter from there jumps back up.
		navigationRows.add(fallbackFields);
		for (final DomainRow domainRow : domainRows.values()) {
			if (!filter.isEmpty() && !domainRow.matches(filter)) {
				continue;
			}
			final JLabel domainLabel = new JLabel(domainRow.domain);
			setCellWidth(domainLabel, size(230));
			domainRowsPanel.add(domainLabel, Misc.createGBC(1, row, 1, new Insets(0, 0, gap, colGap)));
			addLimitFields(domainRowsPanel, domainRow.fields, row, gap, colGap);
			setCellWidth(domainRow.lbOrigin, size(90));
			domainRowsPanel.add(domainRow.lbOrigin, Misc.createGBC(5, row, 1, new Insets(0, 0, gap, colGap)));
			// Reset buttons are recreated on each rebuild, reflecting whether the domain has a
			// default at that moment.
			domainRowsPanel.add(createResetButton(domainRow), Misc.createGBC(6, row, 1, new Insets(0, 0, gap, 0)));
			domainRowsPanel.addRowAnchor(domainRow.fields.tfMaxPerWindow);
			navigationRows.add(domainRow.fields);
			row++;
			final String aliases = aliasesByCanonical.get(domainRow.domain);
			if (aliases != null) {
				final JLabel aliasLabel = new JLabel("auch " + aliases);
				aliasLabel.setForeground(ALIAS_COLOR);
				aliasLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, size(8)));
				// The alias line takes its own grid row (row is incremented in the call), indented
				// and spanning columns 1 to 5.
				domainRowsPanel.add(aliasLabel, Misc.createGBC(1, row++, 5, new Insets(0, size(14), gap, 0)));
			}
		}
		// The row counter is still 1 only when no domain passed the filter.
		if (row == 1) {
			domainRowsPanel.add(new JLabel("(keine Domain passt zum Filter)"), Misc.createGBC(1, row, 5, new Insets(0, 0, gap, 0)));
		}
		installColumnNavigation(navigationRows);
		// E.g. field height 20 and gap 8 give 28 pixels per row, so the pane is at most 13 × 28 =
		// 364 pixels high and shorter when fewer rows need less.
		final int rowHeight = fallbackFields.tfMaxPerWindow.getPreferredSize().height + gap;
		final int height = Math.min(domainRowsPanel.getPreferredSize().height, VISIBLE_DOMAIN_ROWS * rowHeight);
		// Breite der vertikalen Scrollbar mit einplanen
		final int width = domainRowsPanel.getPreferredSize().width + domainScrollPane.getVerticalScrollBar().getPreferredSize().width;
		domainScrollPane.setPreferredSize(new Dimension(width, height));
		// Maximum equal to preferred size keeps the BoxLayout from stretching the pane.
		domainScrollPane.setMaximumSize(domainScrollPane.getPreferredSize());
		domainRowsPanel.revalidate();
		domainRowsPanel.repaint();
		revalidate();
		repaint();
	}

	/** Spaltenkoepfe und Trennlinie einer Tabelle. */
	private void addHeaderCells(final JPanel target, final String nameHeader, final int nameWidth, final int gap, final int colGap,
			final int separatorWidth) {
		final JLabel nameHeaderLabel = new JLabel(nameHeader);
		nameHeaderLabel.setFont(nameHeaderLabel.getFont().deriveFont(Font.BOLD));
		setCellWidth(nameHeaderLabel, nameWidth);
		target.add(nameHeaderLabel, Misc.createGBC(1, 0, 1, new Insets(0, 0, gap, colGap)));
		for (int column = 0; column < NUMBER_COLUMNS.length; column++) {
			final JLabel columnHeader = new JLabel(NUMBER_COLUMNS[column]);
			columnHeader.setFont(columnHeader.getFont().deriveFont(Font.BOLD));
			setCellWidth(columnHeader, size(135));
			target.add(columnHeader, Misc.createGBC(2 + column, 0, 1, new Insets(0, 0, gap, colGap)));
		}
		final GridBagConstraints separator = Misc.createGBC(1, 1, separatorWidth, new Insets(0, 0, gap, 0));
		separator.fill = GridBagConstraints.HORIZONTAL;
		target.add(new JSeparator(), separator);
	}

	/** Platziert die drei Zahlenfelder einer Zeile. */
	private void addLimitFields(final JPanel target, final LimitFields fields, final int row, final int gap, final int colGap) {
		// Number fields go into grid columns 2 to 4 of the given row, in the order of all().
		final JTextField[] textFields = fields.all();
		for (int column = 0; column < textFields.length; column++) {
			setCellWidth(textFields[column], size(135));
			target.add(textFields[column], Misc.createGBC(2 + column, row, 1, new Insets(0, 0, gap, colGap)));
		}
	}

	/** Setzt die bevorzugte Breite einer Zelle und behaelt die bevorzugte Hoehe bei. */
	private static void setCellWidth(final javax.swing.JComponent component, final int width) {
		// Only the width is fixed; the preferred height the component computes is kept.
		component.setPreferredSize(new Dimension(width, component.getPreferredSize().height));
	}
	private JButton createResetButton(final DomainRow row) {
		// True when the domain has a shipped default; such a row can only be reset, while a row
		// without one can be removed.
		final boolean customized = domainDefaults.containsKey(row.domain);
		final JButton button = new JButton(Icons.getImageIcon("16", "actions", customized ? "edit-undo" : "list-remove"));
		button.setToolTipText(customized ? "Auf den ausgelieferten Standard zurücksetzen" : "Domain entfernen");
		button.setMargin(new Insets(2, 4, 2, 4));
		// Not focusable, so clicking it keeps focus in the text fields and Tab skips it.
		button.setFocusable(false);
		button.addActionListener(e -> {
			final String defaultValue = domainDefaults.get(row.domain);
			if (defaultValue != null) {
				// Setting the default text fires the field listeners, so the origin label returns
				// to the default origin without a rebuild.
				row.fields.setTriple(defaultValue);
			} else {
				// The row disappears from domainRows; if it had been loaded as custom, the next
				// save deletes it on the server.
				domainRows.remove(row.domain);
				rebuildDomainRows();
			}
		});
		return button;
	}

	/** Vertikale Enter-Navigation: je Spalte von Zeile zu Zeile, ueber die Tabellen hinweg. — EDT */
	private void installColumnNavigation(final List<LimitFields> rows) {
		// For each column, every field is linked to the same-column field of the row above and
		// below; the first row has no previous and the last no next, so Enter there does nothing.
		for (int column = 0; column < NUMBER_COLUMNS.length; column++) {
			for (int rowIt = 0; rowIt < rows.size(); rowIt++) {
				installEnterNavigation(rows.get(rowIt).all()[column],
						rowIt > 0 ? rows.get(rowIt - 1).all()[column] : null,
						rowIt < rows.size() - 1 ? rows.get(rowIt + 1).all()[column] : null);
			}
		}
	}

	private void installEnterNavigation(final JTextField field, final JTextField previous, final JTextField next) {
		// Bindings go into the field's own maps and replace those of the last rebuild, so reused
		// fields always point to their current neighbours.
		final InputMap inputMap = field.getInputMap(JComponent.WHEN_FOCUSED);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "focusNext");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK), "focusPrevious");
		final ActionMap actionMap = field.getActionMap();
		actionMap.put("focusNext", new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				focusField(next);
			}
		});
		actionMap.put("focusPrevious", new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				focusField(previous);
			}
		});
	}

	/** Fokus setzen und die Zelle samt je einer Feldhoehe darueber und darunter einblenden. — EDT */
	private void focusField(final JTextField target) {
		if (target == null) {
			return;
		}
		target.requestFocusInWindow();
		// Scrolling is deferred so it runs after the focus change has been processed; growing by
		// one field height shows a neighbour row, e.g. height 20 scrolls y −20 to 40 into view.
		SwingUtilities.invokeLater(() -> {
			final Rectangle visible = new Rectangle(0, 0, target.getWidth(), target.getHeight());
			visible.grow(0, target.getHeight());
			target.scrollRectToVisible(visible);
		});
	}
	private static String valueOf(final GlobalMap map) {
		// A missing node or value at any level yields an empty string, which populate treats as
		// "no entry".
		return map == null || map.getValue() == null || map.getValue().getValue() == null ? "" : map.getValue().getValue();
	}

	private static String piece(final String compound, final int index) {
		// Limit -1 keeps trailing empty pieces; e.g. "5;;" splits into "5", "", "" and any index
		// past the end gives "".
		final String[] pieces = compound.split(";", -1);
		return index < pieces.length ? pieces[index].trim() : "";
	}

	/** Normalisiert eine Adresse (Anzeigenamen mit <...> kappen, TRIM/LOWER). */
	private static String normalizeAddress(final String address) {
		String normalized = address;
		if (normalized.contains("<")) {
			normalized = normalized.substring(normalized.indexOf('<') + 1);
			if (normalized.contains(">")) {
				normalized = normalized.substring(0, normalized.indexOf('>'));
			}
		}
		return normalized.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Asks for a domain, checks its form, maps an alias to its canonical domain, reuses an
	 * existing row instead of adding a duplicate, then clears the filter so the row is visible and
	 * focuses it.
	 */
	private void addDomain() {
		final String entered = JOptionPane.showInputDialog(this, "Empfängerdomain (z. B. beispiel.de):", "Domain hinzufügen", JOptionPane.PLAIN_MESSAGE);
		if (entered == null) {
			return;
		}
		String domain = entered.trim().toLowerCase(Locale.ROOT);
		// Requires a leading letter or digit, then letters, digits, dots or hyphens, and a final
		// dot with at least two letters; "beispiel.de" passes, "de" and "-x.de" do not.
		if (!domain.matches("[a-z0-9][a-z0-9.-]*\\.[a-z]{2,}")) {
			JOptionPane.showMessageDialog(this, "\"" + entered.trim() + "\" ist keine gültige Domain.", "Ungültige Domain", JOptionPane.ERROR_MESSAGE);
			return;
		}
		domain = canonicalByAlias.getOrDefault(domain, domain); // Alias zaehlt auf die kanonische Domain
		DomainRow row = domainRows.get(domain);
		if (row == null) {
			// An empty triple; default rows are never removed, so a new row has no default and
			// shows the origin for own domains.
			row = new DomainRow(domain, "");
			domainRows.put(domain, row);
		}
		tfDomainFilter.setText("");
		rebuildDomainRows();
		focusField(row.fields.tfMaxPerWindow);
	}

	/**
	 * Prueft die Eingaben und schreibt die Limits im Hintergrund per setGlobals in UCI EVA; entfallene senderLimit- und eigene
	 * domainLimit-Eintraege werden geloescht. Unveraenderte Standardwerte und leere Zeilen werden nicht geschrieben. — EDT
	 * Ungueltige Eingaben: mit {@code silent} nur Log und {@code true}, sonst Meldung mit Fehlertext und {@code false}.
	 * Asynchroner Speicherfehler: Log, ohne {@code silent} zusaetzlich eine Meldung.
	 */
	boolean saveSettings(final boolean silent) {
		final String validationError = validateAll();
		if (validationError != null) {
			if (silent) {
				logger.warning("Massenversand: Provider-Limits nicht gespeichert (ungültige Eingabe)");
				return true;
			}
			JOptionPane.showMessageDialog(this, validationError, "Ungültige Eingabe", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		final Map<String, String> senderValues = new HashMap<String, String>();
		// Sender keys are normalized so they match the lookup done in populate.
		senderFields.forEach((sender, fields) -> senderValues.put(normalizeAddress(sender), fields.getTriple()));
		final Map<String, String> customValues = new HashMap<String, String>();
		domainRows.forEach((domain, row) -> {
			final String value = row.fields.getTriple();
			final String defaultValue = domainDefaults.get(domain);
			// unveraenderte Standardwerte und leere eigene Domains werden nicht als eigene Werte gespeichert
			if (defaultValue == null ? !value.equals(";;") : !value.equals(defaultValue)) {
				customValues.put(domain, value);
			}
		});
		final String fallbackValue = fallbackFields.getTriple();
		// Starts with every loaded sender key; keys written below are removed, so a sender emptied
		// to ";;" is deleted.
		final Set<String> senderKills = new HashSet<String>(loadedSenderLimits);
		final Set<String> customKills = new HashSet<String>(loadedCustomDomains);
		// Custom entries not written again, including reset defaults and removed or emptied own
		// domains, are deleted.
		customKills.removeAll(customValues.keySet());

		evaClient.getSwExecutorService().submit(() -> {
			try {
				final Globals globals = new Globals("PRM", new String[] {"WELVEDOR", "Einstellung", "massMail"});
				for (final Entry<String, String> entry : senderValues.entrySet()) {
					if (entry.getValue().equals(";;")) {
						continue;
					}
					globals.addGlobal(new String[] {"senderLimit", entry.getKey()}).setValue(entry.getValue());
					senderKills.remove(entry.getKey());
				}
				for (final Entry<String, String> entry : customValues.entrySet()) {
					globals.addGlobal(new String[] {"domainLimit", "custom", entry.getKey()}).setValue(entry.getValue());
				}
				// The fallback is always written, even when all its fields are empty.
				globals.addGlobal(new String[] {"domainLimit", "fallback"}).setValue(fallbackValue);
				// Writes happen first, deletions afterwards; a failure in either stops the
				// remaining steps of the task.
				evaClient.getEVAConnector().setGlobals(LIMITS_UCI, globals);
				for (final String sender : senderKills) {
					// Quotes in the key are escaped before it is placed inside the quoted
					// subscript of the kill command.
					kill(",\"senderLimit\",\"" + MumpsHelper.escapeQuotationMarks(sender) + "\")");
				}
				for (final String domain : customKills) {
					kill(",\"domainLimit\",\"custom\",\"" + MumpsHelper.escapeQuotationMarks(domain) + "\")");
				}
				logger.info("Massenversand: Provider-Limits gespeichert");
			} catch (MumpsExecuteException | RemoteException ex) {
				logger.log(Level.SEVERE, "Massenversand: Provider-Limits konnten nicht gespeichert werden", ex);
				if (!silent) {
					// The dialog is posted to the EDT because this code runs on the executor
					// thread.
					SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, "Die Provider-Limits konnten nicht gespeichert werden.", "Fehler", JOptionPane.ERROR_MESSAGE));
				}
			}
		});
		return true;
	}

	private void kill(final String subscript) throws MumpsExecuteException, RemoteException {
		// Builds "K ^PRM(...,subscript)" from the prefix and runs it on the limits UCI.
		evaClient.getEVAConnector().executeCommand(LIMITS_UCI, "K " + LIMITS_PREFIX + subscript);
	}

	/** Prueft alle Zeilen: je Zahlfeld leer (unbegrenzt) oder eine ganze Zahl >= 1; das Zeitfenster braucht beide Werte. — EDT */
	private String validateAll() {
		for (final Entry<String, LimitFields> entry : senderFields.entrySet()) {
			final String error = validateRow(senderDisplayNames.get(entry.getKey()), entry.getValue().getTriple());
			if (error != null) {
				return error;
			}
		}
		for (final DomainRow row : domainRows.values()) {
			final String error = validateRow(row.domain, row.fields.getTriple());
			if (error != null) {
				return error;
			}
		}
		return validateRow("Alle nicht gelisteten Domains", fallbackFields.getTriple());
	}

	private static String validateRow(final String rowName, final String triple) {
		for (int column = 0; column < 3; column++) {
			final String value = piece(triple, column);
			// A piece must be empty or digits whose integer value is at least 1; "0", "+5" and
			// "99999999999" (too large for parseInt) are rejected.
			if (!value.isEmpty() && (!value.matches("\\d+") || !isPositiveInt(value))) {
				return "<html>\"" + value + "\" ist keine gültige Angabe für \"" + NUMBER_COLUMNS[column] + "\"<br>"
						+ "(" + rowName + "). Erlaubt sind ganze Zahlen ab 1; leer = unbegrenzt.</html>";
			}
		}
		// The window limit needs both its count and its minutes; e.g. "10;;500" is rejected, while
		// ";;500" with only a daily limit passes.
		if (piece(triple, 0).isEmpty() != piece(triple, 1).isEmpty()) {
			return "<html>Das Zeitfenster-Limit braucht beide Werte: \"" + NUMBER_COLUMNS[0] + "\" und \"" + NUMBER_COLUMNS[1] + "\"<br>"
					+ "(" + rowName + ").</html>";
		}
		return null;
	}

	private static boolean isPositiveInt(final String value) {
		try {
			// Overflowing digit strings throw NumberFormatException and count as invalid.
			return Integer.parseInt(value) >= 1;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	private int size(final int pixel) {
		// Scales a pixel value by the font size factor, e.g. size(8) with factor 1.25 gives 10.
		return Math.round(pixel * fontSizeFactor);
	}
}
