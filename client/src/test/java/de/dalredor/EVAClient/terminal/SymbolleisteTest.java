/*
 * Tests how a toolbar button's stored command parts become the key string sent to the terminal.
 */
package de.dalredor.EVAClient.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalredor.EVAClient.helpers.EVACommandVariables;
import de.dalredor.EVAClient.terminal.symbolleiste.Symbolleiste;
import de.dalredor.EVAJavaCouplingInterface.Globals;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

class SymbolleisteTest {

	@Test
	void buttonCommandFromItsStoredPartsReachesTheTerminalAsKeys() {
		// ^PRM("SYML2",300,"DEFAULT",1,"BEF",n): in 80-Zeichen-Teilen, ';' = Eingabetaste, %NNN% = Zeichen
		Globals button = new Globals("PRM", new String[] { "SYML2", "300", "DEFAULT", "1" });
		button.addGlobal("BEF", "2").setValue("ück;%027%OGB0%059%0Z");
		button.addGlobal("BEF", "1").setValue("W \"Glück\",!;K Z");
		button.addGlobal("BEF", "10").setValue("%027%Oy");

		// Parts join in numeric order 1, 2, 10, not string order; ';' becomes '\r', %027% becomes
		// ESC, %059% becomes ';', and ü comes out as '}'.
		String befehl = Symbolleiste.getBefehl(button.getGlobalMap().get("BEF"));

		assertEquals("W \"Gl}ck\",!\rK Z}ck\r\u001bOGB0;0Z\u001bOy", befehl);
		// ohne Variablen gibt EVACommandVariables den Befehl unverändert an den Button zurück
		assertEquals(befehl, EVACommandVariables.replaceVariables(null, new JButton(), befehl, true));
	}
}
