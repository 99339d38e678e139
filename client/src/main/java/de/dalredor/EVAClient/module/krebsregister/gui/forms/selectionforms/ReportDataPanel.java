/*
 * Builds a Swing panel where the user picks a report type from a combo box and one data profile
 * from a read-only four-column table before moving on to entering registry data. Profiles come
 * from ProfileRepository, and the row whose ID matches the one last stored in RegistryRepository
 * is preselected. Two listeners keep the shared flags profileSelected and reportingTypeSelected in
 * step, and the "Weiter" button is enabled only while both are true. Pressing it stores the chosen
 * profile ID, passes the profile on and asks the sidebar to show the data form. The identifiers it
 * passes depend on the create and copy flags and on values set through the setters, so those
 * setters must run before the button is pressed.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.krebsregister.persistence.ProfileRepository;
import de.dalredor.EVAClient.module.krebsregister.persistence.RegistryRepository;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.KRMDataProfile;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class ReportDataPanel extends JPanel
{
	private final EVAClientInterface evaClient;
	private final Sidebar sidebar;

	/**
	 * Holds the chosen profile: the preselected one after init, and the selected row once "Weiter"
	 * is pressed.
	 */
	private KRMDataProfile					currentProfile = null;
	private final ProfileTableModel			profileTableModel = new ProfileTableModel();	
	private final JTable					tabProfile = new JTable(this.profileTableModel);
	private JComboBox 						reportingType;
	private JButton 						selectProfileButton;	
	/**
	 * Both flags are written by the selection listeners and read together to decide whether the
	 * button is enabled.
	 */
	private boolean 						profileSelected = false;
	private boolean 						reportingTypeSelected = false;
	private boolean							isCreateData;
	private boolean							isPatient0;
	/**
	 * Starts false and changes only through setCopyFromID; together with isCreateData it picks
	 * which identifiers the button hands to the sidebar.
	 */
	private boolean							copyFromID;
	private String 							lfdnr;
	private String 							meldungID;
	private long							patientID;
	private String							createdAt;
	private String							tumorID;
	
	/**
	 * Starts empty, so init selects index 0, the entry that does not count as a chosen type. The
	 * combo listener keeps it equal to the selected item whenever an index above 0 is chosen.
	 */
	private String 							meldungstyp ="";
	
	
	public ReportDataPanel(final EVAClientInterface evaClient, final Sidebar sidebar, final boolean createData, final boolean patient0, String tumorID)
	{
		this.evaClient = evaClient;
		this.sidebar = sidebar;
		this.isCreateData = createData;
		this.isPatient0 = patient0;
		this.tumorID = tumorID;
		this.copyFromID = false;
		init();
	}	
	
	public void setLfdnr(String lfdnr)
	{
		this.lfdnr = lfdnr; 
	}
	/**
	 * Runs after init, so the combo listener already exists. Refilling the box and selecting the
	 * matching entry fires that listener, which updates reportingTypeSelected and meldungstyp. The
	 * box is then disabled so the type can no longer be changed.
	 */
	public void setMeldungstyp(String meldungsTyp) 
	{
		this.meldungstyp = meldungsTyp;
		this.fillReportingType();
		this.setReportingType(meldungstyp);
		reportingType.setEditable(false);
		reportingType.setEnabled(false);
	}	

	public void setMeldungID(String meldungID) 
	{
		this.meldungID = meldungID;
	}
	public void setCreatedAt(String createdAt) 
	{
		this.createdAt = createdAt;
	}
	
	@SuppressWarnings("rawtypes")
	private void init()
	{
		final BoxLayout xContainer = new BoxLayout(this, BoxLayout.X_AXIS);

		this.setLayout(xContainer);

		final JPanel yContainer = new JPanel();
		final BoxLayout yContainerBoxLayout = new BoxLayout(yContainer, BoxLayout.Y_AXIS);
		yContainer.setLayout(yContainerBoxLayout);

		yContainer.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

		final JPanel headingRowSection = new JPanel();
		final BoxLayout headingRowSectionBoxLayout = new BoxLayout(headingRowSection, BoxLayout.X_AXIS);
		headingRowSection.setLayout(headingRowSectionBoxLayout);

		final String heading = "Erstelle Krebsregistermeldung: Meldungstyp und Profil auswählen";
		final JLabel headingLabel = new JLabel(heading);
		headingLabel.setFont(FontProvider.getInstance().getFont20());

		headingRowSection.add(headingLabel);
		headingRowSection.add(Box.createGlue());

		final JPanel tableSection = new JPanel();
		final BoxLayout tableSectionBoxLayout = new BoxLayout(tableSection, BoxLayout.X_AXIS);
		tableSection.setLayout(tableSectionBoxLayout);

		// Rows are twice the default height, and the viewport below is sized to show ten of these
		// rows before scrolling.
		this.tabProfile.setRowHeight(this.tabProfile.getRowHeight() * 2);
		this.tabProfile.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		for (final KRMDataProfile profile : ProfileRepository.getInstance().readProfiles())
		{
			// The same profile object goes into all four cells, and the renderer and tooltip pick
			// the field to show by column index.
			this.profileTableModel.addRow(new Object[] { profile, profile, profile, profile });
		}
		setColumnWidth();
		
		this.tabProfile.setPreferredScrollableViewportSize(new Dimension(this.tabProfile.getPreferredSize().width, this.tabProfile.getRowHeight() * 10));
		final JScrollPane tableScrollPane = new JScrollPane(this.tabProfile);
		tableScrollPane.setPreferredSize(tableScrollPane.getPreferredSize());

		// The stored value is the ID of the profile chosen last time, written by the button action
		// below.
		final String lastSelectedProfile = RegistryRepository.getInstance().read();

		if (lastSelectedProfile != null)
		{
			for (int row = 0; row < this.profileTableModel.getRowCount(); row++)
			{
				final KRMDataProfile profile = (KRMDataProfile) this.profileTableModel.getValueAt(row, 0);

				// Only the first row with a matching ID is selected. Setting currentProfile and
				// the flag here is needed because the selection listener is added only later.
				if (profile.getID().equals(lastSelectedProfile))
				{
					this.tabProfile.setRowSelectionInterval(row, row);
					// Focus is requested on a later event-queue pass, because the panel is not yet
					// shown while it is being built.
					SwingUtilities.invokeLater(() -> tabProfile.requestFocusInWindow());

					this.currentProfile = profile;
					this.profileSelected = true;

					break;
				}
			}
		}

		this.tabProfile.setDefaultRenderer(Object.class, new DataProfileManagementTableCellRenderer());

		this.tabProfile.addMouseMotionListener(new MouseMotionAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				final Point point = e.getPoint();
				final int row = tabProfile.rowAtPoint(point);

				if (row != -1)
				{
					final int column = tabProfile.columnAtPoint(point);
					String tooltipText = "";

					// Sets one tooltip for the whole table, changed to match the cell under the
					// mouse. Outside any row the last text stays.
					switch (column)
					{
						case 0:
							tooltipText = ((KRMDataProfile) profileTableModel.getValueAt(row, column)).getRecord().getName();
							break;
						case 1:
							tooltipText = ((KRMDataProfile) profileTableModel.getValueAt(row, column)).getRecord().getZip() + " " + ((KRMDataProfile) profileTableModel.getValueAt(row, column)).getRecord().getCity();
							break;							
						case 2:
							tooltipText = ((KRMDataProfile) profileTableModel.getValueAt(row, column)).getRecord().getLanr();
							break;
						case 3:
							tooltipText = ((KRMDataProfile) profileTableModel.getValueAt(row, column)).getRecord().getMelderID();
							break;
					}

					tabProfile.setToolTipText(tooltipText);
				}
			}
		});

		tableSection.add(tableScrollPane);
		
		// Dropdown-Liste für Meldungsart
		reportingType = new JComboBox<>();
		// The list is filled before the combo listener is registered, so this first selection does
		// not change reportingTypeSelected.
		fillReportingType();
		setReportingType(meldungstyp);
		
		
		final JPanel reportDataContainer = new JPanel(new GridBagLayout());		
		reportDataContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		GridBagConstraints gridBagConstraints = new  GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		
		reportDataContainer.add(new JLabel("Meldungstyp"), gridBagConstraints);
		gridBagConstraints.gridy++;
		reportDataContainer.add(reportingType, gridBagConstraints);

		final JPanel secondButtonRowSection = new JPanel();
		final BoxLayout secondButtonRowSectionBoxLayout = new BoxLayout(secondButtonRowSection, BoxLayout.X_AXIS);
		secondButtonRowSection.setLayout(secondButtonRowSectionBoxLayout);

		secondButtonRowSection.add(Box.createGlue());
		
		this.selectProfileButton = new JButton("Weiter");
		this.selectProfileButton.setMnemonic(KeyEvent.VK_W);
		this.selectProfileButton.addActionListener((e) ->
		{
			// Reads the currently selected row rather than relying on the preselected profile.
			this.currentProfile = (KRMDataProfile) this.profileTableModel.getValueAt(this.tabProfile.getSelectedRow(), 0);
			// Stores the ID so the next panel built preselects the same profile.
			RegistryRepository.getInstance().write(this.currentProfile.getID());
			Profile.injectDataFromMumpsConstructor(this.currentProfile);
			this.sidebar.switchCancelButtonAction(1);
			// Create with copy passes only lfdnr, plain create passes no identifiers, and editing
			// passes lfdnr, meldungID and createdAt. All three branches pass the report type, the
			// copy flag and tumorID.
			if(isCreateData && copyFromID)
			{
				sidebar.showCancerRegistryData(lfdnr, null, null, meldungstyp, copyFromID, tumorID);
			}
			else if (this.isCreateData)
			{
				this.sidebar.showCancerRegistryData(null, null, null, meldungstyp, copyFromID, tumorID);
			}
			else
			{
				sidebar.showCancerRegistryData(lfdnr, meldungID, createdAt, meldungstyp, copyFromID, tumorID);				
			}
			// Tells the table that every row may have changed, so all rows are redrawn.
			this.profileTableModel.fireTableDataChanged();
		});
		this.selectProfileButton.setEnabled(false);

		// Makes Enter in the main frame trigger this button.
		this.evaClient.getMainFrame().getRootPane().setDefaultButton(this.selectProfileButton);

		this.tabProfile.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(final KeyEvent event)
			{
				// JTable normally uses Enter to move the selection to the next row. Consuming the
				// key here sends it to the button instead. doClick goes through the button model,
				// so a disabled button still blocks the action.
				if (event.getKeyCode() == KeyEvent.VK_ENTER)
				{
					ReportDataPanel.this.selectProfileButton.doClick();
					event.consume();
				}
			}
		});

		secondButtonRowSection.add(this.selectProfileButton);

		this.tabProfile.getSelectionModel().addListSelectionListener((e) ->
		{
			// A selected row index of -1 means nothing is selected, and the button then stays
			// disabled.
			this.profileSelected = this.tabProfile.getSelectedRow() != -1;

			// The button is enabled only while a profile and a report type are both selected.
			this.selectProfileButton.setEnabled(this.profileSelected && this.reportingTypeSelected);
		});

		this.reportingType.addActionListener((e) ->
		{
			// Index 0 never counts as a chosen report type. For example, refilling the box
			// auto-selects index 0 and sets the flag to false; selecting index 2 afterwards sets
			// it to true and copies that entry into meldungstyp.
			this.reportingTypeSelected = this.reportingType.getSelectedIndex() > 0;

			this.selectProfileButton.setEnabled(this.profileSelected && this.reportingTypeSelected);
			if(this.reportingTypeSelected)
			{
				this.meldungstyp = this.reportingType.getSelectedItem().toString();
			}
		});

		if (this.profileSelected && this.reportingTypeSelected)
		{
			this.selectProfileButton.setEnabled(true);
		}

		final JLabel spacer = new JLabel();
		spacer.setPreferredSize(new Dimension(0, 10));
		spacer.setSize(new Dimension(0, 10));

		this.add(yContainer);
		this.add(Box.createGlue());

		yContainer.add(headingRowSection);
		yContainer.add(createSpacer(0, 10));
		yContainer.add(createSpacer(0, 10));
		yContainer.add(tableSection);
		yContainer.add(createSpacer(0, 10));
		yContainer.add(reportDataContainer);
		yContainer.add(createSpacer(0, 10));
		yContainer.add(secondButtonRowSection);

		// Picks the sidebar's cancel behaviour for this step from the patient flag. The button
		// action later switches it to 1.
		if (this.isPatient0)
		{
			this.sidebar.switchCancelButtonAction(0);
		}
		else
		{
			this.sidebar.switchCancelButtonAction(4);
		}
	}
	
	/**
	 * removeAllItems followed by addItem fires the combo's action listener once it is registered,
	 * so each refill resets reportingTypeSelected.
	 */
	private void fillReportingType()
	{
		final String[] input = ComboBoxUtility.getInstance().fillMeldungstyp();
		
		reportingType.removeAllItems();
		if(input != null && input.length > 0)
		{
			for(String entry : input)
			{
				reportingType.addItem(entry);
			}
		}
	}	

	private JLabel createSpacer(final int width, final int height)
	{
		final JLabel spacer = new JLabel();
		spacer.setPreferredSize(new Dimension(width, height));
		spacer.setSize(new Dimension(width, height));
		return spacer;
	}
	/**
	 * Measures the untrimmed text of each profile's four cells with the panel's font and keeps the
	 * widest per column. It then adds the width of "@@@@" as padding. For example, maxima of 80,
	 * 60, 50 and 40 with 20 of padding become preferred widths of 100, 80, 70 and 60, and the
	 * table's preferred width becomes 310.
	 */
	private void setColumnWidth()
	{
		// breite der columns setzen!
		int[] maxColumnWidth = new int[4]; // 4 spalten!
		for(int i = 0;i < maxColumnWidth.length;i++)
		{
			maxColumnWidth[i] = 0;
		}
		
		// Reads the profiles from the repository a second time, separately from the read that
		// fills the table rows.
		for (final KRMDataProfile profile : ProfileRepository.getInstance().readProfiles())
		{
			ArrayList<String> columns = new ArrayList<String>();
			columns.add(profile.getRecord().getName());
			columns.add(profile.getRecord().getZip() + " " + profile.getRecord().getCity());							
			columns.add(profile.getRecord().getLanr());
			columns.add(profile.getRecord().getMelderID());
			int currentColumnIndex = 0;
			for(String column :columns)
			{
				int currentStringWidth = this.getFontMetrics(this.getFont()).stringWidth(column);
				if(maxColumnWidth[currentColumnIndex] < currentStringWidth )
				{
					maxColumnWidth[currentColumnIndex] = currentStringWidth;
				}
				currentColumnIndex++;
			}						
		}
		
		//jetzt in die tabelle schreiben...
		int accumulatedWidth = 0;
		for(int i = 0; i< maxColumnWidth.length;i++)
		{
			maxColumnWidth[i] = maxColumnWidth[i] + this.getFontMetrics(this.getFont()).stringWidth("@@@@"); // abstand einfügen								
			tabProfile.getColumnModel().getColumn(i).setPreferredWidth(maxColumnWidth[i]);
			accumulatedWidth += maxColumnWidth[i];
		}			
		tabProfile.setPreferredSize(new Dimension(accumulatedWidth, tabProfile.getPreferredSize().height));
	}	
	/**
	 * Looks for the given text in a fresh copy of the report type list; if it appears more than
	 * once, the last match wins. A match at index 0 or no match leaves the current selection
	 * unchanged, and null or empty text selects index 0.
	 */
	private void setReportingType(String meldungstyp)
	{
		if(meldungstyp==null || meldungstyp.isEmpty())
		{
			reportingType.setSelectedIndex(0);
			return;
		}
		final String[] input = ComboBoxUtility.getInstance().fillMeldungstyp();
		int index=0, merkIndex = 0;
		
		if(input != null && input.length > 0)
		{
			for(String entry : input)
			{
				if(entry.equals(meldungstyp))
					merkIndex = index;
				index++;
			}
		}
		if(merkIndex >0)
			reportingType.setSelectedIndex(merkIndex);
	}
	/**
	 * Columns are fixed at four, matching the indices used by the renderer, the tooltip and
	 * setColumnWidth. The model starts with zero rows and blocks all editing.
	 */
	private class ProfileTableModel extends DefaultTableModel
	{
		public ProfileTableModel()
		{
			super(new String[] { "Arztname", "Ort", "LANR", "Melder-ID" }, 0);
		}

		@Override
		public boolean isCellEditable(final int row, final int column)
		{
			return false;
		}
	}

	private class DataProfileManagementTableCellRenderer extends DefaultTableCellRenderer
	{
		private final Color stripedColor = new Color(0xf2, 0xf2, 0xf2);
		/**
		 * The left gap scales with the client's font size factor. For example, a factor of 1.5
		 * gives 7.5, which the int cast cuts to 7 pixels.
		 */
		private final Border textGapBorder = BorderFactory.createEmptyBorder(0, (int) (5f * ReportDataPanel.this.evaClient.getFontSizeFactor()), 0, 0);

		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
		{
			// Builds a new label for each cell instead of reusing the default renderer component.
			// Any value that is not a profile shows as an empty label.
			if (value != null && value instanceof KRMDataProfile)
			{
				final KRMDataProfile dataProfile = (KRMDataProfile) value;
				final JLabel label = new JLabel();

				switch (column)
				{
					case 0:
						label.setText(dataProfile.getRecord().getName());
						break;
					case 1:
						label.setText(dataProfile.getRecord().getZip() + " " + dataProfile.getRecord().getCity());
						break;						
					case 2:
						label.setText(dataProfile.getRecord().getLanr());
						break;
					case 3:
						label.setText(dataProfile.getRecord().getMelderID());
						break;
				}

				// Trimming happens after the switch, so zip and city, joined by a space, lose
				// leading and trailing blanks too.
				label.setText(label.getText().trim());
				label.setBorder(this.textGapBorder);
				label.setOpaque(true);
				// Even rows are white and odd rows light grey. A selected row overrides this with
				// the green title colour and white text.
				label.setBackground(row % 2 == 0 ? Color.WHITE : this.stripedColor);

				if (isSelected)
				{
					label.setBackground(ColorProvider.GREEN_TITLE_COLOR);
					label.setForeground(Color.WHITE);
				}

				return label;
			}
			else
			{
				return new JLabel();
			}
		}
	}
	
	public void setIsCreateKRMData(boolean value)
	{
		this.isCreateData = value;
	}
	/**
	 * Package-private. It must be called before "Weiter" is pressed so that the copy branch and
	 * lfdnr take effect.
	 */
	void setCopyFromID(boolean value)
	{
		this.copyFromID = value;
	}
}
