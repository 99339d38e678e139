/*
 * Starts a plug-in through EVAClient.startPlugin by its id and checks its lifecycle. The
 * AnwesenheitsProtokoll class records statically which client it got, which calls it received and
 * which panel it built. The test compares that record with the expected call order before and
 * after closeActivePlugin.
 */
package de.dalredor.EVAClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalredor.EVAClient.AnwesenheitsProtokoll.AnwesenheitsProtokoll;

import java.util.List;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class EVAClientTest
{
	@Test
	void startPluginFindsThePluginByIdAndRunsItsLifecycle() throws Exception
	{
		final EVAClient evaClient = new EVAClient(Logger.getLogger("EVAClientTest"), false);

		// The text after the id, "heute 8 Uhr", reaches the plug-in's init as its parameter.
		evaClient.startPlugin("ANWESENHEIT heute 8 Uhr", false);

		assertSame(evaClient, AnwesenheitsProtokoll.client);
		assertEquals(List.of("init heute 8 Uhr", "createGUI", "postShow"), AnwesenheitsProtokoll.calls);
		// The plug-in's panel must be placed inside the client's main panel.
		assertTrue(SwingUtilities.isDescendingFrom(AnwesenheitsProtokoll.panel, evaClient.getMainPanel()));

		// Closing adds close and then cleanup, in that order, after postShow.
		evaClient.closeActivePlugin();
		assertEquals(List.of("init heute 8 Uhr", "createGUI", "postShow", "close", "cleanup"), AnwesenheitsProtokoll.calls);
	}
}
