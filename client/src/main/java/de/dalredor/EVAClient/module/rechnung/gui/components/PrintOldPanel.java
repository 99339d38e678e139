/*
 * Lets the user pick earlier BG invoices for reprinting, with an invoice type and a head template.
 * There are three lists: invoices (multi-select, sorted newest first), type (R1 and R2, carried as
 * Tuples with ids -2 and -3) and templates loaded from the server helper. Every settled selection
 * change recomputes whether printing is allowed on the owning dialog, and printing needs a
 * selection in all three lists. Picking an invoice also preselects the type and template it was
 * first printed with, using print info loaded once in init for the current patient.
 */
package de.dalredor.EVAClient.module.rechnung.gui.components;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.rechnung.gui.dialogs.BGPrintDialog;
import de.dalredor.EVAClient.module.rechnung.object.OldBGInvoice;
import de.dalredor.EVAClient.module.rechnung.object.Tuple;
import de.dalredor.EVAClient.module.rechnung.util.InvoiceMumpsHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;

import util.Misc;

public class PrintOldPanel extends JPanel {

	private final EVAClientInterface evaClient;
	private final BGPrintDialog bgPrintDialog;
	private final ArrayList<OldBGInvoice> openInvoiceNames;
	/**
	 * Maps an invoice number to its original print settings: X equal to 1 means R1, anything else
	 * R2, and Y is the head template key.
	 */
	private TreeMap<String, Tuple<Integer, Integer>> printInfo;

	private JList openInvoice;
	public JList getOpenInvoice() {
		return openInvoice;
	}
	/**
	 * The replaced list is not put into the layout, but the selection listeners read this field,
	 * so they then check the new list's selection.
	 */
	public void setOpenInvoice(JList openInvoice) {
		this.openInvoice = openInvoice;
	}
	public JList getrFormulaList() {
		return rFormulaList;
	}
	public void setrFormulaList(JList rFormulaList) {
		this.rFormulaList = rFormulaList;
	}
	public JList getHeadList() {
		return headList;
	}
	public void setHeadList(JList headList) {
		this.headList = headList;
	}
	private JList rFormulaList;
	private JList headList;
	private JScrollPane openInvoiceScrollPane;
	private JScrollPane rFormulaScrollPane;
	private JScrollPane headScrollPane;

	public PrintOldPanel(EVAClientInterface evaClient, BGPrintDialog bgPrintDialog, ArrayList<OldBGInvoice> openInvoiceNames) {
		this.evaClient = evaClient;
		this.bgPrintDialog = bgPrintDialog;
		this.openInvoiceNames = openInvoiceNames;
		init();
	}


	private void init() {
		// Loaded once per panel for the current patient; the patient id is narrowed to int for the
		// call.
		printInfo = InvoiceMumpsHelper.getBGPrintInfo(evaClient, (int) evaClient.getPatientID());
		// For example a font factor of 2 gives a 10 pixel gap.
		int smallGap = (int) (5 * evaClient.getFontSizeFactor());
		Border blackline = BorderFactory.createLineBorder(Color.black);

		setLayout(new GridBagLayout());

		// R-Formula template list
		rFormulaList = new JList();
		DefaultListModel rFormulaModel = new DefaultListModel();
		
		// The ids -2 and -3 are what presetFromOriginalPrint passes to selectEntry to choose R1 or
		// R2; the renderer shows only the name.
		rFormulaModel.addElement(new Tuple<>(-2, "R1"));
		rFormulaModel.addElement(new Tuple<>(-3, "R2"));
		rFormulaList.setModel(rFormulaModel);
		rFormulaList.setCellRenderer(new simpleListCellRenderer()); // render only the name
		rFormulaList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); // not multi
		rFormulaList.setVisibleRowCount(7);
		rFormulaScrollPane = new JScrollPane(rFormulaList);
		rFormulaList.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				rFormulaScrollPane.setBorder(blackline);
			}

			@Override
			public void focusLost(FocusEvent e) {
				rFormulaScrollPane.setBorder(BorderFactory.createEmptyBorder());
			}
		});
		// The lambda reads headList and openInvoice when it fires, not when it is registered, so
		// it sees the fields assigned later in init.
		rFormulaList.addListSelectionListener((ListSelectionEvent e) -> {
			if (!e.getValueIsAdjusting()) {
				bgPrintDialog.setPrintActive(headList.getSelectedValue() != null && openInvoice.getSelectedValue() != null && rFormulaList.getSelectedValue() != null);
			}
		});
		
		// Head template list
		TreeMap<Integer, String> headNames = InvoiceMumpsHelper.getTemplateNames("R1", evaClient, "main", false);
		headList = new JList();
		DefaultListModel headModel = new DefaultListModel();
		for (int key : headNames.keySet()) {
			Tuple<Integer, String> item = new Tuple(key, headNames.get(key));
			headModel.addElement(item);
		}
		headList.setModel(headModel);
		headList.setCellRenderer(new simpleListCellRenderer());
		headList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		headList.setVisibleRowCount(7);
		headScrollPane = new JScrollPane(headList);
		headList.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				headScrollPane.setBorder(blackline);
			}

			@Override
			public void focusLost(FocusEvent e) {
				headScrollPane.setBorder(BorderFactory.createEmptyBorder());
			}
		});
		headList.addListSelectionListener((ListSelectionEvent e) -> {
			if (!e.getValueIsAdjusting()) {
				bgPrintDialog.setPrintActive(headList.getSelectedValue() != null && openInvoice.getSelectedValue() != null && rFormulaList.getSelectedValue() != null);
			}
		});
		
		// Open invoice list
		openInvoice = new JList();
		DefaultListModel openInvoiceModel = new DefaultListModel();
		// A null list gives an empty invoice list. Collections.sort reorders the caller's list in
		// place.
		if (openInvoiceNames != null) {
			Collections.sort(openInvoiceNames, OldBGInvoice.NEWEST_FIRST);
			for (OldBGInvoice item : openInvoiceNames) {
				openInvoiceModel.addElement(item);
			}
		}
		openInvoice.setModel(openInvoiceModel);
		openInvoice.setCellRenderer(new detailedListCellRenderer());
		// Several invoices can be selected, but getSelectedValue, used for presets and the print
		// check, returns only the one with the lowest index.
		openInvoice.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION); // multi
		openInvoice.setVisibleRowCount(4);
		openInvoiceScrollPane = new JScrollPane(openInvoice);
		openInvoice.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				openInvoiceScrollPane.setBorder(blackline);
			}

			@Override
			public void focusLost(FocusEvent e) {
				openInvoiceScrollPane.setBorder(BorderFactory.createEmptyBorder());
			}
		});
		openInvoice.addListSelectionListener((ListSelectionEvent e) -> {
			if (!e.getValueIsAdjusting()) {
				// The preset runs before the print check, so the check already sees the type and
				// template it just selected.
				presetFromOriginalPrint();
				bgPrintDialog.setPrintActive(headList.getSelectedValue() != null && openInvoice.getSelectedValue() != null && rFormulaList.getSelectedValue() != null);
			}
		});
		JLabel openInvoiceLabel = new JLabel("Rechnungsnummer");
		JLabel rFormulaLabel = new JLabel("Rechnungstyp");
		JLabel headLabel = new JLabel("Vorlage");

		// add labels and lists
		add(openInvoiceLabel, Misc.createGBC(0, 0, -1, new Insets(smallGap, smallGap, 0, smallGap)));
		add(rFormulaLabel, Misc.createGBC(1, 0, -1, new Insets(smallGap, smallGap, 0, smallGap)));
		add(headLabel, Misc.createGBC(2, 0, -1, new Insets(smallGap, smallGap, 0, smallGap)));
		add(openInvoiceScrollPane, Misc.createGBC(0, 1, -1, new Insets(smallGap, smallGap, 0, smallGap)));
		add(rFormulaScrollPane, Misc.createGBC(1, 1, -1, new Insets(smallGap, smallGap, 0, smallGap)));
		add(headScrollPane, Misc.createGBC(2, 1, -1, new Insets(smallGap, smallGap, 0, smallGap)));
	} // init

	public void presetSelection(int defaultHead) {
		// The model always holds the two fixed entries, so R1 at index 0 is selected.
		if (rFormulaList.getModel().getSize() > 0) {
			rFormulaList.setSelectedIndex(0); // if there is one, select R1
		}

		BGPrintDialog.selectEntry(headList, defaultHead);
	}

	private void presetFromOriginalPrint() {
		Object selected = openInvoice.getSelectedValue();
		if (selected == null) {
			return;
		}
		// The lookup uses the first selected invoice's number; an invoice with no recorded print
		// keeps whatever is currently selected.
		Tuple<Integer, Integer> original = printInfo.get(((OldBGInvoice)selected).getInvoiceNr()); // original print settings of this invoice
		if (original == null) {
			return; // do nothing if there was no info in the map
		}
		// Example: original settings (1, 5) select R1 and template key 5, while (2, 5) select R2
		// with the same template.
		BGPrintDialog.selectEntry(rFormulaList, original.getX() == 1 ? -2 : -3);
		BGPrintDialog.selectEntry(headList, original.getY());
	}

	/**
	 * Assumes every value in its list is an OldBGInvoice, or the cast fails.
	 */
	private class detailedListCellRenderer extends DefaultListCellRenderer {
		private DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yy"); // prepared formatter

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			OldBGInvoice invoice = (OldBGInvoice) value;
			// Without a parsed date, the raw server date string is shown; otherwise the date is
			// shown as two-digit day, month and year separated by dots.
			String date = invoice.getDate() == null ? invoice.getMumpsDate() : dateTimeFormatter.format(invoice.getDate());
			// HTML lets the label show the invoice number and the date on two lines.
			String labelText = "<html>" + invoice.getInvoiceNr() + "<br/> Erstelldatum:   " + date + "</html>";
			
			setText(labelText);
			return this;
		}
	}

	private class simpleListCellRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			// Assumes every value is a Tuple whose Y is a String, as is true for both the type and
			// template models.
			String labelText = (String) ((Tuple)value).getY(); // just the name
			setText(labelText);
			return this;
		}
	}
} // PrintOldPanel
