/*
 * Checks how Service.resolve maps an X-KIM-Dienstkennung value to a Service, including values with
 * an unknown variant, unknown names and null, and how DMP.resolveFilename reads the DMP type from
 * a file name.
 */
package de.dalredor.EVAClient.module.kim.data.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Erkennung des Dienstes aus dem Header X-KIM-Dienstkennung.
 */
class ServiceTest
{
	@Test
	void dienstkennungMitAuspraegung()
	{
		// "Arztbrief" without the leading "e" still resolves to eArztbrief.
		assertEquals(Service.eArztbrief, Service.resolve("Arztbrief;VHitG-Versand;V1.2"));
		assertEquals(Service.eEBBescheinigung, Service.resolve("eEB;Bescheinigung;V1.1"));
		assertEquals(Service.eRezeptKommunikation, Service.resolve("eRezept;Kommunikation;V1.0"));
	}

	@Test
	void unbekannteAuspraegungNimmtDenErstenDienstDesNamens()
	{
		// An unknown second part falls back to the first service of the same name: eEB gives
		// eEBAnfrage.
		assertEquals(Service.eEBAnfrage, Service.resolve("eEB;Fehlerhaft;V1.1"));
		assertEquals(Service.AbwesenheitsNotiz, Service.resolve("KIM-Mail;Sonstiges"));
	}

	@Test
	void dmpArtAusDemDateinamen()
	{
		assertEquals(DMP.BK, DMP.resolveFilename("BK_1_00024703_Dokumentation.zip"));
	}

	@Test
	void ohneKennungUndefiniert()
	{
		// The cast picks the String overload of resolve for null.
		assertEquals(Service.Undefiniert, Service.resolve((String) null));
		assertEquals(Service.Undefiniert, Service.resolve("Unbekannt;Lieferung"));
	}
}
