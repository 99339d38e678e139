package de.dalredor.EVAClient.module.evafax.object;

/**
 * Die Art, wie ein EVA-Fax erstellt wurde; sie wird im Fax-Log ("Methode=...") vermerkt.
 */
public enum FaxCreationMethod {
	/** Fax-Auftrag aus dem Dialog */
	MANUAL_DIALOG,
	/** Testfax aus den Einstellungen */
	TEST_FAX,
	/** ausgewähltes fehlgeschlagenes Fax erneut versendet */
	FAILED_RESEND_FAX,
	/** alle fehlgeschlagenen Faxe erneut versendet */
	FAILED_RESEND_ALL_FAXES,
	/** ausgewähltes Fax aus dem Postausgang erneut versendet */
	SENDING_RESEND_FAX,
	/** alle Faxe aus dem Postausgang erneut versendet */
	SENDING_RESEND_ALL_FAXES,
	/** ausgewähltes gesendetes Fax erneut versendet */
	SENT_RESEND_FAX,
	/** alle gesendeten Faxe erneut versendet */
	SENT_RESEND_ALL_FAXES
}
