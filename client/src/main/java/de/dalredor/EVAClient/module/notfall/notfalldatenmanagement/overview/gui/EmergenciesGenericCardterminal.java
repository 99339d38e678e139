/*
 * Lets the user pick one card terminal from a list delivered as a single delimited string, and
 * hands the chosen terminal ID back to the caller. The constructor builds the table, fills it row
 * by row, wires the mouse, key, button and focus handling, and finally calls setVisible(true).
 * Because the dialog is modal, that call blocks until dispose(), so getResponseCardterminalID() is
 * read after the constructor returns. A double click, Enter or the button stores column 4 of the
 * chosen row, and Escape in the table stores an empty string.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.gui;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Timer;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;

import util.Misc;

/**
 * Diese Klasse dient der Auswahl des zum Mandanten zugehoerigen Kartenterminals.
 */
public final class EmergenciesGenericCardterminal extends JDialog
{

	// DEKLARATION DER VARIABLEN

	// Swing
	private JButton bChoose;
	private JLabel lbContext;
	private JScrollPane spScroller;
	private JTable tTerminals;

	// Other
	private static final long serialVersionUID = 1L;
	private String title;
	private static Logger logger;
	// ---------------

	/**
	 * Konstruktor - weist die Kartenterminaldaten der Tabelle zu und zeigt den Dialog an.
	 *
	 * @param parent         Referenz auf das Abwurtsfenster
	 * @param evaLogger      Referenz auf das globale Logger Object
	 * @param cardTerminals  Eine Zusammenstellung aller Kartenterminals
	 * @param title          Zusatz fuer den Fenstertitel
	 */
	public EmergenciesGenericCardterminal(
		JComponent parent,
		Logger evaLogger,
		String cardTerminals,
		String title
	)
	{
		// The logger field is static, so every new dialog replaces the logger seen by all
		// instances.
		logger = evaLogger;
		this.title = title;
		// Order matters: initComponents() creates the table that addCardterminals() fills, and
		// initComponents2() must come last because it shows the modal dialog and blocks there.
		initComponents(); // GUI Builder
		setLocationRelativeTo(parent);
		addCardterminals(cardTerminals);
		initComponents2();
	} // KONSTRUKTOR

	/**
	 * Initialisierung der GUI
	 */
	private void initComponents()
	{

		spScroller = new JScrollPane();
		tTerminals = new JTable();
		bChoose = new JButton();
		lbContext = new JLabel();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Welches Kartenterminal?");
		setModal(true);
		setResizable(false);

		tTerminals.setModel(new DefaultTableModel(
		new Object[][]{},
		new String[]
		{
			"Nr",
			"Mandant",
			"Arbeitsplatz",
			"CT Name",
			"CT ID"
		}
		)
		{
			// All five flags are false, so no cell is editable; the array length must match the
			// five column names.
			boolean[] canEdit = new boolean[]
			{
				false,
				false,
				false,
				false,
				false
			};

			public boolean isCellEditable(int rowIndex, int columnIndex)
			{
				return canEdit[columnIndex];
			}
		});
		tTerminals.setMinimumSize(new java.awt.Dimension(737, 295));
		spScroller.setViewportView(tTerminals);

		bChoose.setText("Auswählen"); // NOI18N

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(spScroller, GroupLayout.DEFAULT_SIZE, 737, Short.MAX_VALUE)
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(bChoose).addContainerGap())
			.addComponent(lbContext, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addComponent(lbContext, GroupLayout.DEFAULT_SIZE, 28, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(spScroller, GroupLayout.PREFERRED_SIZE, 315, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(bChoose)
				.addContainerGap())
		);

		pack();
	}// END GUI-Buidler

	/**
	 * Methode: addCardterminals()
	 * ---------------------------
	 * Nimmt die Kartenterminalliste auseinander und fuegt diese jeweils einzeln dem Table hinzu.
	 */
	private void addCardterminals(String cardTerminals)
	{
		// Entries are separated by "$&" and the fields inside an entry by "^". A running number is
		// put in front of each entry before splitting, so "A^W1^CT1^X$&B^W2^CT2^Y" yields the rows
		// [1, A, W1, CT1, X] and [2, B, W2, CT2, Y], and the fifth cell is the ID handed back.
		String[] entrySplit = cardTerminals.split("\\$&");
		int position = 0;
		for(String entry : entrySplit)
		{
			position++;
			addCardterminal(
				java.text.MessageFormat.format(
					"{0}^{1}",
					position,
					entry
				).split("\\^")
			);
		}
		// Preselects the first row so Enter and the button work without a click first; an empty
		// input still gives one entry from split, so row 0 always exists here.
		int selectedRow = tTerminals.getSelectedRow();
		if (selectedRow < 0)
		{
			tTerminals.setRowSelectionInterval(0, 0);
		}
	} // ADDCARDTERMINALS

	/**
	 * Methode: addCardterminal(Object[])
	 * ----------------------------------
	 * Fuegt ein Kartenterminal als Zeile der Tabelle hinzu.
	 *
	 * @param terminal   Das Kartenterminal, welches als Zeile in die Tabelle eintragen wird
	 */
	private void addCardterminal(Object[] terminal)
	{
		DefaultTableModel model = (DefaultTableModel) tTerminals.getModel();
		model.addRow(
			terminal
		);
	} // ADDCARDTERMINAL

	/**
	 * Initialisierung der GUI
	 */
	private void initComponents2()
	{

		// The caller's title is added to the window title, and the label at the top shows the same
		// text.
		setTitle(
			String.format(
				"Welches Kartenterminal %s?",
				title
			)
		);

		lbContext.setFont(
			new java.awt.Font(
				"Arial",
				java.awt.Font.BOLD,
				16
			)
		); // NOI18N
		lbContext.setText(
			getTitle()
		);

		setIconImage(Icons.getImageIcon("16", "medical", "Calculator").getImage());

		tTerminals.setRowHeight(tTerminals.getRowHeight() * 2);
		tTerminals.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		tTerminals.setSelectionBackground(EVAClient.abasoftRot);
		tTerminals.setSelectionForeground(java.awt.Color.WHITE);

		tTerminals.setDefaultRenderer(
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
						javax.swing.JLabel label = (javax.swing.JLabel) super.getTableCellRendererComponent(
							table,
							value,
							isSelected,
							hasFocus,
							row,
							column
						);
						// Removing the cell border hides the focus frame around the single clicked
						// cell.
						label.setBorder(null);
						return label;
					}
				}
		);

		tTerminals.addMouseListener(
		new java.awt.event.MouseAdapter()
		{

			// Detects a double click by hand. The first click sets the flag and starts a timer
			// that clears it after 500 ms. A second click within that time returns the ID of the
			// row under the pointer and closes the dialog, while a click outside any row only
			// resets the flag.
			boolean isAlreadyClickedOnce;
			javax.swing.table.DefaultTableModel model = (javax.swing.table.DefaultTableModel) tTerminals.getModel();

			@Override
			public void mouseClicked(java.awt.event.MouseEvent mouseEvent)
			{
				if (isAlreadyClickedOnce)
				{
					isAlreadyClickedOnce = false;
					int zeile = tTerminals.rowAtPoint(mouseEvent.getPoint());
					if (zeile == -1)
					{
						return;
					}
					setResponseCardterminalID(model.getValueAt(zeile, 4));
					dispose();
				}
				else
				{
					isAlreadyClickedOnce = true;
					// A daemon timer does not keep the program alive, and cancelling it inside its
					// own task ends its thread after the one run.
					Timer t = new Timer("doubleclicked", true);
					t.schedule(
							new java.util.TimerTask()
							{

								@Override
								public void run()
								{
									isAlreadyClickedOnce = false;
									t.cancel();
								}
							}, 500);
				}

			}
		});

		tTerminals.addKeyListener(
		new java.awt.event.KeyAdapter()
		{

			@Override
			public void keyPressed(java.awt.event.KeyEvent keyEvent)
			{
				int zeile;
				switch (keyEvent.getKeyCode())
				{
					case java.awt.event.KeyEvent.VK_ENTER:
						javax.swing.table.DefaultTableModel model = (javax.swing.table.DefaultTableModel) tTerminals.getModel();
						zeile = tTerminals.getSelectedRow();
						if (zeile == -1)
						{
							break;
						}
						setResponseCardterminalID(model.getValueAt(zeile, 4));
						dispose();
						break;
					case java.awt.event.KeyEvent.VK_ESCAPE:
						// Escape leaves an empty ID so the caller sees that nothing was chosen.
						setResponseCardterminalID("");
						dispose();
						break;
					default:
						break;
				}
			}
		});

		// The button cannot take focus, so keyboard focus stays in the table where Enter and
		// Escape are handled.
		bChoose.setFocusable(false);
		bChoose.addActionListener(
			(ActionEvent e) ->
			{
				DefaultTableModel model = (DefaultTableModel) tTerminals.getModel();
				int selectedIndex = tTerminals.getSelectedRow();
				if (selectedIndex < 0)
				{
					return;
				}

				setResponseCardterminalID(model.getValueAt(selectedIndex, 4));
				dispose();
			}
		);

		// Whenever the dialog gains focus it passes it on to the table, which holds the key
		// handling.
		addFocusListener(
			new FocusAdapter()
			{
				@Override
				public void focusGained(FocusEvent focusEvent)
				{
					setFocus();
				}
			}
		);

		Misc.addEscapeKeyListener(this, false);
		// Blocks here until the dialog is disposed, because it is modal.
		setVisible(true);
	}

	private void setFocus()
	{
		tTerminals.requestFocus();
	}

	public String getResponseCardterminalID()
	{
		return responseCardterminalID;
	}

	private void setResponseCardterminalID(Object record)
	{
		// The cast holds because column 4 is filled from String.split.
		responseCardterminalID = (String) record;
	}

	/**
	 * Stays empty if the dialog is closed with the window button, since that only disposes it.
	 */
	private String responseCardterminalID = "";

} // END CLASS
