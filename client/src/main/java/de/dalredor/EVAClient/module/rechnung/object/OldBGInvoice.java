/*
 * Immutable holder for an invoice number, the date string as passed in and its LocalDate form,
 * with a comparator that orders invoices newest first.
 */
package de.dalredor.EVAClient.module.rechnung.object;

import java.time.LocalDate;
import java.util.Comparator;

public class OldBGInvoice {
	
	private final String invoiceNr;
	private final String mumpsDate;
	private final LocalDate date;
	
	public OldBGInvoice(String invoiceNr, String mumpsDate, LocalDate date) {
		this.invoiceNr = invoiceNr;
		this.mumpsDate = mumpsDate;
		this.date = date;
	}
	
	public String getInvoiceNr() {
		return invoiceNr;
	}

	public String getMumpsDate() {
		return mumpsDate;
	}

	public LocalDate getDate() {
		return date;
	}
	
	/**
	 * Sorts by date in descending order, and entries with a null date go after all dated ones; two
	 * null dates compare as equal.
	 */
	public static final Comparator<OldBGInvoice> NEWEST_FIRST = (a, b) -> {
		if (a.date != null && b.date != null)
			return b.date.compareTo(a.date);
		else if (a.date == null && b.date == null) 
			return 0;
		return a.date == null ? 1 : -1;
	};
}
