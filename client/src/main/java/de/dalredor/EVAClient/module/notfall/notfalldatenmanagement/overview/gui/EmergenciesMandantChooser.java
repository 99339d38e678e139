/*
 * Lets the user pick a client (Mandant) from a delimited string, and hands back the value of the
 * third column. The constructor places the dialog at the parent's screen position, builds and
 * fills the table, then wires the handlers and shows the dialog. Being modal, it blocks until
 * dispose(), after which getResponseMandant() holds the choice. A double click, Enter or the
 * button takes the selected row, Escape in the table yields an empty string, and the window close
 * button is ignored.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.gui;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.Icons;

import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public final class EmergenciesMandantChooser extends JDialog
{
	// GUI
	private javax.swing.JButton bChoose;
	private javax.swing.JScrollPane spScroller;
	private javax.swing.JTable tMandanten;

	// Other
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until a row is chosen or Escape is pressed.
	 */
	private String responseMandant;
	/**
	 * The field is static, so each new dialog replaces the logger used by all instances, including
	 * the one addMandanten() writes to.
	 */
	private static Logger logger;

	public EmergenciesMandantChooser(
		JComponent parent,
		Logger evaLogger,
		String mandanten
	)
	{
		logger = evaLogger;

		// getLocationOnScreen() requires the parent to be showing on screen, otherwise it throws
		// IllegalComponentStateException. The dialog's top-left corner is placed at the parent's.
		this.setLocation(parent.getLocationOnScreen());
		initComponents();
		addMandanten(mandanten);
		initComponents2();
	} // KONSTRUKTOR

	private void initComponents()
	{

		spScroller = new javax.swing.JScrollPane();
		tMandanten = new javax.swing.JTable();
		bChoose = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Mandantenauswahl"); // NOI18N
		setModal(true);
		setResizable(false);

		tMandanten.setModel(new javax.swing.table.DefaultTableModel(
				new Object[][]
				{

				},
				new String[]
				{
					"Nr.",
					"BSNR",
					"Mandant"
				}
		)
		{
			// Column 2 reports String and the others Object. JTable has no separate default
			// renderer for String, so the custom Object renderer set later still covers all three
			// columns.
			Class[] types = new Class[]
			{
				java.lang.Object.class,
				java.lang.Object.class,
				java.lang.String.class
			};
			boolean[] canEdit = new boolean[]
			{
				false,
				false,
				false
			};

			public Class getColumnClass(int columnIndex)
			{
				return types[columnIndex];
			}

			public boolean isCellEditable(int rowIndex, int columnIndex)
			{
				return canEdit[columnIndex];
			}
		});
		tMandanten.getTableHeader().setReorderingAllowed(false);
		spScroller.setViewportView(tMandanten);

		bChoose.setText("Auswählen"); // NOI18N

		javax.swing.GroupLayout layout =
			new javax.swing.GroupLayout(
				getContentPane()
			);
		getContentPane().setLayout(
			layout
		);
		layout.setHorizontalGroup(
			layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING
			).addComponent(
				spScroller,
				javax.swing.GroupLayout.DEFAULT_SIZE,
				737,
				Short.MAX_VALUE
			).addGroup(
				javax.swing.GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup().addContainerGap(
					javax.swing.GroupLayout.DEFAULT_SIZE,
					Short.MAX_VALUE
				).addComponent(
					bChoose
				).addContainerGap()
			)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING
			).addGroup(
				layout.createSequentialGroup().addComponent(
					spScroller,
					javax.swing.GroupLayout.DEFAULT_SIZE,
					349,
					Short.MAX_VALUE
				).addPreferredGap(
					javax.swing.LayoutStyle.ComponentPlacement.RELATED
				).addComponent(
					bChoose
				).addContainerGap()
			)
		);

		pack();

	} // INITCOMPONENTS

	private void initComponents2()
	{
		setIconImage(
			Icons.getImageIcon("16", "medical", "Doctor").getImage()
		);

		tMandanten.setRowHeight(
			tMandanten.getRowHeight() * 2
		);
		tMandanten.setSelectionMode(
			javax.swing.ListSelectionModel.SINGLE_SELECTION
		);
		tMandanten.setSelectionBackground(
			EVAClient.abasoftRot
		);
		tMandanten.setSelectionForeground(
			java.awt.Color.WHITE
		);

		tMandanten.setDefaultRenderer(
				Object.class,
				new javax.swing.table.DefaultTableCellRenderer()
				{

					public java.awt.Component getTableCellRendererComponent(
						JTable table,
						Object value,
						boolean isSelected,
						boolean hasFocus,
						int row,
						int column
					)
					{
						javax.swing.JLabel label =
							(javax.swing.JLabel)super.getTableCellRendererComponent(
								table,
								value,
								isSelected,
								hasFocus,
								row,
								column
							);
						label.setBorder(
							null
						);
						return label;
					}
				}
				);

		tMandanten.addMouseListener(
		new java.awt.event.MouseAdapter()
		{
			// Double-click detection: the first click arms the flag and a 500 ms timer clears it.
			// A second click in that window returns the name in column 2 of the row under the
			// pointer and closes the dialog.
			boolean isAlreadyClickedOnce;

			javax.swing.table.DefaultTableModel model =
				(javax.swing.table.DefaultTableModel)tMandanten.getModel();

			@Override
			public void mouseClicked(java.awt.event.MouseEvent mouseEvent)
			{
				if (isAlreadyClickedOnce)
				{
					isAlreadyClickedOnce = false;
					int zeile = tMandanten.rowAtPoint(
						mouseEvent.getPoint()
					);
					if (zeile == -1)
					{
						return;
					}
					setResponseMandant(
						model.getValueAt(
							zeile,
							2
						)
					);
					dispose();
				}
				else
				{
					isAlreadyClickedOnce = true;
					// The timer runs on a daemon thread and is cancelled inside its own task after
					// the single run.
					final Timer t = new Timer(
						"doubleclicked",
						true
					);
					t.schedule(
						new java.util.TimerTask()
						{
							@Override
							public void run()
							{
								isAlreadyClickedOnce = false;
								t.cancel();
							}
						},
						500
					);
				}
			}
		});

		tMandanten.addKeyListener(
		new java.awt.event.KeyAdapter()
		{
			// The model is captured once; this works because the table model is not replaced after
			// initComponents().
			javax.swing.table.DefaultTableModel model =
				(javax.swing.table.DefaultTableModel)tMandanten.getModel();

			@Override
			public void keyPressed(java.awt.event.KeyEvent keyEvent)
			{
				switch (keyEvent.getKeyCode())
				{
					case java.awt.event.KeyEvent.VK_ENTER:
						int zeile = tMandanten.getSelectedRow();
						if (zeile == -1)
						{
							break;
						}
						setResponseMandant(
							model.getValueAt(
								zeile,
								2
							)
						);
						dispose();
						break;
					case java.awt.event.KeyEvent.VK_ESCAPE:
						// Escape yields an empty string so the caller can tell the dialog was
						// cancelled.
						setResponseMandant(
							""
						);
						dispose();
						break;
					default:
						break;
				}
			}
		});

		// Keeping the button out of the focus chain leaves keyboard focus in the table for Enter
		// and Escape.
		bChoose.setFocusable(
			false
		);
		bChoose.addActionListener(
		new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent actionEvent)
			{
				javax.swing.table.DefaultTableModel model =
					(javax.swing.table.DefaultTableModel)tMandanten.getModel();
				int selectedIndex = tMandanten.getSelectedRow();
				if (selectedIndex < 0)
				{
					return;
				}

				setResponseMandant(
					model.getValueAt(
						selectedIndex,
						2
					)
				);
				dispose();
			}
		});

		// Overrides the DISPOSE_ON_CLOSE set in initComponents(), so the window button does
		// nothing and the dialog ends only through a choice or Escape.
		setDefaultCloseOperation(
			javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE
		);

		// Passes focus on to the table whenever the dialog gains it.
		addFocusListener(
		new java.awt.event.FocusAdapter()
		{
			public void focusGained(java.awt.event.FocusEvent focusEvent)
			{
				setFocus();
			}

			public void focusLost(java.awt.event.FocusEvent focusEvent)
			{
			}
		});

		// Blocks here until dispose(), because the dialog is modal.
		setVisible(
			true
		);
	} // INITCOMPONENTS2

	private void setFocus() { tMandanten.requestFocus(); }

	private void addMandant(Object[] mandant)
	{
		DefaultTableModel model = (DefaultTableModel)tMandanten.getModel();
		model.addRow(
			mandant
		);
	}

	private void addMandanten(String mandanten)
	{
		// Entries are separated by "$&" and fields by "^", and a running number is put in front of
		// each entry before splitting. "111^Alpha$&222^Beta" gives the rows [1, 111, Alpha] and
		// [2, 222, Beta], and column 2 is what the dialog returns.
		String[] entrySplit = mandanten.split("\\$&");
		int position = 0;
		for (String entry : entrySplit)
		{
			position++;
			addMandant(
				java.text.MessageFormat.format("{0}^{1}", position, entry).split("\\^")
			);
		}
		// Preselects the first row so Enter and the button work at once; an empty input still
		// yields one row from split, so row 0 exists.
		int selectedRow = tMandanten.getSelectedRow();
		if (selectedRow == -1)
		{
			tMandanten.setRowSelectionInterval(0, 0);
		}

		logger.log(
			Level.FINEST,
			"Tabelle wurde mit relevanten Daten gefüllt"
		);
	}

	public String getResponseMandant() { return responseMandant; }

	private void setResponseMandant(Object record)
	{
		// The cast holds since column 2 is filled from String.split.
		responseMandant = (String)record;
	}
}
