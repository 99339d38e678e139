/*
 * Starts an in-memory LDAP directory on the loopback address with two person entries and points
 * LDAPConnector at its port before any test runs. The test calls the dialog's doLdapSearch with a
 * filter and a list it fills. It checks that an entry with two mail values gives two rows with one
 * address each, and that the dialog's own mail filter finds an entry by one address.
 */
package de.dalredor.EVAClient.helpers.VZDSuche;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import de.dalredor.EVAJavaCouplingInterface.ti.vzd.LDAPConnector;

/** VZD search against the directory as UnboundID's in-memory LDAP server on 127.0.0.1 (plain LDAP, no client certificate) */
class VZDSucheDialogTest {

	private static InMemoryDirectoryServer vzd;
	private static final Logger LOGGER = Logger.getLogger(VZDSucheDialogTest.class.getName());

	@BeforeAll
	static void startVzd() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=data,dc=vzd");
		// Port 0 lets the system pick a free port, which getListenPort() reads back below.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("vzd", java.net.InetAddress.getLoopbackAddress(), 0, null));
		// A null schema turns off schema checking, so the entries are added without being checked
		// against object class definitions.
		config.setSchema(null);
		vzd = new InMemoryDirectoryServer(config);
		vzd.add("dn: dc=data,dc=vzd", "objectClass: top", "objectClass: domain", "dc: data");
		vzd.add("dn: uid=berger,dc=data,dc=vzd", "objectClass: inetOrgPerson", "uid: berger", "cn: Dr. Berger", "sn: Berger",
				"mail: berger@kim.example", "mail: praxis.berger@kim.example");
		vzd.add("dn: uid=hausmann,dc=data,dc=vzd", "objectClass: inetOrgPerson", "uid: hausmann", "cn: Dr. Hausmann", "sn: Hausmann",
				"mail: praxis.hausmann@kim.example");
		// Listening must start before initialize, because only then is the port bound and known.
		vzd.startListening();
		LDAPConnector.initialize(LOGGER, "127.0.0.1", String.valueOf(vzd.getListenPort()), null, null, null);
	}

	@AfterAll
	static void stopVzd() {
		// shutDown(true) also closes client connections that are still open.
		vzd.shutDown(true);
	}

	@Test
	void searchGivesOneRowPerKimAddress() {
		VZDSucheDialog dialog = new VZDSucheDialog(null, "EVA", null, null, false);
		List<Map<String, List<String>>> result = new ArrayList<>();
		assertEquals("SUCCESS", dialog.doLdapSearch(null, null, "EVA", LOGGER, "(sn=Berger)", result));
		// One entry with two mail values gives two rows, each holding one address, in the order
		// the values were added.
		assertEquals(2, result.size());
		assertEquals(List.of("berger@kim.example"), result.get(0).get("mail"));
		assertEquals(List.of("praxis.berger@kim.example"), result.get(1).get("mail"));

		result.clear();
		// getSearchFilterMail returns the filter without its outer parentheses, so they are added
		// here.
		assertEquals("SUCCESS", dialog.doLdapSearch(null, null, "EVA", LOGGER, "(" + dialog.getSearchFilterMail("praxis.hausmann@kim.example") + ")", result));
		assertEquals(List.of("Dr. Hausmann"), result.get(0).get("cn"));
	}
}
