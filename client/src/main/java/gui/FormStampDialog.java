/*
 * A modal picker for a form stamp. The constructor sorts the given stamps by number and shows them
 * in a single-selection list next to a read-only, monospaced preview of the selected stamp. It
 * then blocks in setVisible until the dialog is disposed. OK, the default button or a double-click
 * stores the selection through apply; Cancel or closing the window leaves it null. FormStamp is a
 * plain holder whose getPreview combines the stamp text, BSNR and LANRs.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import util.MailIcons;
import util.Misc;

/**
 * Auswahl eines Formularstempels (aus EVA, siehe WelveDor) für die Signatur der EVA-Mail. Der Dialog
 * ist modal und blockiert im Konstruktor; danach liefert {@link #getSelectedStamp()} die Auswahl.
 */
public class FormStampDialog extends JDialog
{
	// ------------------------------------------------
	// Formularstempel
	// ------------------------------------------------
	
	/**
	 * Ein Formularstempel: Nummer, Name, BSNR, LANR-Bezeichnung, LANRs und Stempeltext (mehrzeilig)
	 */
	public static class FormStamp
	{
		/**
		 * Fields start as empty values rather than null, so getPreview and toString need no null
		 * checks as long as the setters are never given null.
		 */
		private String number = "";
		private String name = "";
		private String bsnr = "";
		private String lanrText = "";
		private String[] lanrs = new String[0];
		private String text = "";
		
		public String getNumber()
		{
			return number;
		}
		
		public void setNumber(String number)
		{
			this.number = number;
		}
		
		public void setName(String name)
		{
			this.name = name;
		}
		
		public void setBsnr(String bsnr)
		{
			this.bsnr = bsnr;
		}
		
		public void setLanrText(String lanrText)
		{
			this.lanrText = lanrText;
		}
		
		public void setLanrs(String[] lanrs)
		{
			this.lanrs = lanrs;
		}
		
		public String getText()
		{
			return text;
		}
		
		public void setText(String text)
		{
			this.text = text;
		}
		
		/**
		 * Vorschau: Stempeltext, darunter BSNR und LANRs
		 */
		String getPreview()
		{
			// Example: text "  Praxis A\nStraße 1 ", bsnr "123", lanrs {"1","2"} and lanrText ""
			// give "Praxis A\nStraße 1\n\nBSNR: 123\nLANR: 1, 2".
			StringBuilder preview = new StringBuilder(text.strip());
			
			if(!bsnr.isEmpty())
				preview.append("\n\nBSNR: ").append(bsnr);
			
			// An empty LANR array joins to "", so the LANR line is left out; an empty label falls
			// back to "LANR".
			String lanrList = String.join(", ", lanrs).strip();
			
			if(!lanrList.isEmpty())
				preview.append("\n").append(lanrText.isEmpty() ? "LANR" : lanrText).append(": ").append(lanrList);
			
			return preview.toString();
		}
		
		@Override
		public String toString()
		{
			// Shown in the list as "number - name".
			return number + " - " + name;
		}
	}
	
	// ------------------------------------------------
	// Eigenschaften
	// ------------------------------------------------
	
	private final JList<FormStamp> lsStamps = new JList<>();
	private final JTextArea taPreview = new JTextArea(8, 40);
	private final JButton btOk = new JButton("Übernehmen", MailIcons.getSmallImageIcon("actions", "dialog-ok-apply"));
	private final JButton btCancel = new JButton("Abbrechen", MailIcons.getSmallImageIcon("actions", "dialog-cancel"));
	
	private FormStamp selectedStamp;
	
	// ------------------------------------------------
	// Konstruktor
	// ------------------------------------------------
	
	public FormStampDialog(Window parent, Collection<FormStamp> stamps)
	{
		super(parent, "Formularstempel auswählen", DEFAULT_MODALITY_TYPE);
		
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		// The sort key pads one-character numbers with a leading zero, so "2" sorts before "10"
		// ("02" < "10"). Longer numbers still compare as plain strings, so "100" sorts before
		// "20".
		lsStamps.setListData(stamps.stream().sorted(Comparator.comparing(stamp -> stamp.getNumber().length() == 1 ? "0" + stamp.getNumber() : stamp.getNumber())).toArray(FormStamp[]::new));
		lsStamps.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The selection drives both the preview and OK: with no selection the preview is cleared
		// and OK is disabled. Setting the caret to 0 scrolls the preview back to its top.
		lsStamps.addListSelectionListener(e -> {
			taPreview.setText(lsStamps.getSelectedValue() != null ? lsStamps.getSelectedValue().getPreview() : "");
			taPreview.setCaretPosition(0);
			btOk.setEnabled(lsStamps.getSelectedValue() != null);
		});
		lsStamps.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// A double-click applies only while an item is selected.
				if(e.getClickCount() == 2 && lsStamps.getSelectedValue() != null)
					apply();
			}
		});
		
		taPreview.setEditable(false);
		taPreview.setFont(new Font(Font.MONOSPACED, Font.PLAIN, taPreview.getFont().getSize()));
		// OK starts disabled; selecting the first entry further down enables it through the
		// selection listener when there are stamps.
		btOk.setEnabled(false);
		btOk.addActionListener(e -> apply());
		btCancel.addActionListener(e -> dispose());
		
		JPanel plButtons = new JPanel();
		plButtons.setLayout(new BoxLayout(plButtons, BoxLayout.LINE_AXIS));
		plButtons.add(Box.createHorizontalGlue());
		plButtons.add(btOk);
		plButtons.add(Box.createHorizontalStrut(5));
		plButtons.add(btCancel);
		
		JPanel plContent = new JPanel(new BorderLayout(8, 8));
		plContent.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		plContent.add(new JScrollPane(lsStamps), BorderLayout.WEST);
		plContent.add(new JScrollPane(taPreview), BorderLayout.CENTER);
		plContent.add(plButtons, BorderLayout.SOUTH);
		setContentPane(plContent);
		
		// The list holds one entry per stamp, so checking the collection for emptiness is the same
		// as checking the list.
		if(!stamps.isEmpty())
			lsStamps.setSelectedIndex(0);
		
		// Packing and sizing happen before setVisible, because setVisible blocks for this modal
		// dialog until it is closed.
		pack();
		Misc.unifyComponentSize(btOk, btCancel);
		Misc.addEscapeKeyListener(this, true);
		getRootPane().setDefaultButton(btOk);
		setLocationRelativeTo(parent);
		// Returns only after dispose; getSelectedStamp can then be read.
		setVisible(true);
	}
	
	private void apply()
	{
		// The selection is stored before dispose, so the caller sees it as soon as the constructor
		// returns.
		selectedStamp = lsStamps.getSelectedValue();
		dispose();
	}
	
	/**
	 * @return gewählter Stempel oder null nach Abbruch
	 */
	public FormStamp getSelectedStamp()
	{
		return selectedStamp;
	}
}
