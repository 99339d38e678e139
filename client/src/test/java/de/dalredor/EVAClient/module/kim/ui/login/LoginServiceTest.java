package de.dalredor.EVAClient.module.kim.ui.login;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.logging.Logger;

import javax.mail.MessagingException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import de.dalredor.EVAClient.module.kim.KIM;

/**
 * Anmeldung am KIM-Clientmodul: POP3S von GreenMail auf 127.0.0.1 steht für das Clientmodul.
 */
class LoginServiceTest
{
	/**
	 * Only SMTPS and POP3S run, on dynamic ports that kontext() reads when each test builds its
	 * context.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(
			new ServerSetup[] { ServerSetupTest.SMTPS.dynamicPort(), ServerSetupTest.POP3S.dynamicPort() });

	@BeforeAll
	static void logger()
	{
		KIM.logger = Logger.getAnonymousLogger();
	}

	private LoginContext kontext()
	{
		// Workplace "301"; the SMTPS and POP3S ports come from GreenMail, the other values are
		// passed as they stand.
		return new LoginContext("127.0.0.1", String.valueOf(greenMail.getSmtps().getPort()),
				String.valueOf(greenMail.getPop3s().getPort()), "praxis@kim.example", "kim.example", "465", "995",
				"Mandant1", "EVA", "301", "", "");
	}

	@Test
	void anmeldungMitDenDatenDesAufrufkontexts() throws MessagingException
	{
		LoginContext ctx = kontext();
		greenMail.setUser("praxis@kim.example", ctx.getLoginUserString("pop3"), "geheim");
		LoginService loginService = new LoginService();

		// Succeeds only because GreenMail holds a user with the login name from
		// getLoginUserString("pop3") and password "geheim".
		loginService.authenticate(ctx, "geheim".toCharArray());

		assertTrue(loginService.isLoggedIn());
		assertNotNull(loginService.getSession());
	}

	@Test
	void falschesPasswortMeldetNichtAn()
	{
		LoginContext ctx = kontext();
		greenMail.setUser("praxis@kim.example", ctx.getLoginUserString("pop3"), "geheim");
		LoginService loginService = new LoginService();

		// GreenMail rejects "falsch", authenticate throws, and a fresh LoginService must still
		// report not logged in.
		assertThrows(MessagingException.class, () -> loginService.authenticate(ctx, "falsch".toCharArray()));
		assertFalse(loginService.isLoggedIn());
	}
}
