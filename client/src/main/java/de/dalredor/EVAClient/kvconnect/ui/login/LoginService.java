/*
 * Authenticates a user against a mail server for KV-Connect and tracks the resulting login state.
 * authenticate may first check the user name against an allow list read through the EVA connector.
 * It then builds mail properties that trust only the chosen server and proves the credentials by
 * opening and closing a store connection. On success it keeps the user and session and sets the
 * status. startAuthentication reports the outcome to registered LoginListeners, status and server
 * changes are announced as bean property changes, and logout clears the user and session.
 */
package de.dalredor.EVAClient.kvconnect.ui.login;

import com.sun.mail.util.MailSSLSocketFactory;

import de.dalredor.EVAClient.kvconnect.KVConnect;
import de.dalredor.EVAClient.kvconnect.data.fields.MailPropertyFields;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.security.GeneralSecurityException;
import java.text.DecimalFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.security.auth.login.LoginException;
import javax.swing.event.EventListenerList;

import org.jdesktop.beans.AbstractBean;
import org.jdesktop.swingx.auth.LoginEvent;
import org.jdesktop.swingx.auth.LoginListener;

public class LoginService extends AbstractBean {
	public static enum Status {
		LOGGED_IN, LOGGED_OUT
	}

	/**
	 * Set only after a successful store connect in authenticate and cleared by logout; volatile
	 * makes new values visible to other threads.
	 */
	private volatile Session currentSession;
	private volatile String currentUser;

	private volatile Status currentStatus = Status.LOGGED_OUT;
	private final EVAConnector evaConnector;

	private final EventListenerList listenerList = new EventListenerList();

	private final String uci;
	private final Logger logger;

	/**
	 * Null uci and logger make getUci and getLogger fall back to the KVConnect plugin's values.
	 */
	public LoginService(final EVAConnector evaConnector, final String server) {
		this(evaConnector, server, null, null);
	}

	/**
	 * Mit eigenem UCI und Logger (Abrechnungsinformation); ohne beide gelten die des KV-Connect-Plugins.
	 */
	public LoginService(final EVAConnector evaConnector, final String server, final String uci, final Logger logger) {
		this.evaConnector = evaConnector;
		this.uci = uci;
		this.logger = logger;
		// Fires a "server" property change from null to the given server during construction.
		setServer(server);
	}

	/**
	 * This area is passed to every executeCommand call and named in the rejection message.
	 */
	private String getUci() {
		return uci != null ? uci : KVConnect.uci;
	}

	private Logger getLogger() {
		return logger != null ? logger : KVConnect.logger;
	}

	public Session getSession() {
		return currentSession;
	}

	public String getUser() {
		return currentUser;
	}

	public String getUserName() {
		return getUserName(false);
	}

	public String getUserName(final boolean html) {
		// Example: logged in as "abc" with html true yields the bold HTML label, while a logged-in
		// status with a null or empty user still yields "Nicht angemeldet".
		if (isLoggedIn() && null != currentUser && !currentUser.isEmpty()) {
			if (html) {
				return "<html>Angemeldet als <b>" + currentUser + "</b></html>"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			return "Angemeldet als " + currentUser; //$NON-NLS-1$
		}
		return "Nicht angemeldet"; //$NON-NLS-1$
	}

	public boolean isLoggedIn() {
		return LoginService.Status.LOGGED_IN.equals(currentStatus);
	}

	public void logout() {
		currentUser = null;
		currentSession = null;
		setStatus(LoginService.Status.LOGGED_OUT);
		getLogger().log(Level.INFO, "Abgemeldet von KV-Connect");
	}

	/**
	 * Fires only on a real change, so a repeated logout or login sends no event.
	 */
	private void setStatus(final LoginService.Status newStatus) {
		if (currentStatus != newStatus) {
			final Status oldStatus = currentStatus;
			currentStatus = newStatus;
			firePropertyChange("currentStatus", oldStatus, newStatus);
		}
	}

	public boolean authenticate(String userName, final char[] password, final char[] pin, final String selectedServer) throws LoginException {
		// The allow-list check runs only for a non-empty user name and a present connector;
		// without a connector the mail login proceeds unchecked.
		if (!userName.isEmpty() && (null != evaConnector)) {
			try {
				// The check is active only when the CHK entry returns exactly "X".
				if (evaConnector.executeCommand(getUci(), "W $G(^PRM(\"KVCONNECT\",\"USER\",\"CHK\"))").equals("X")) {
					String allowedUsersList = "";
					// Reads entries 1 to 3, skipping blank ones and upper-casing the rest, each
					// followed by "^".
					for (int i = 1; i < 4; i++) {
						final String allowedUser = evaConnector.executeCommand(getUci(),
								"W $G(^PRM(\"KVCONNECT\",\"USER\",\"LIST\"," + i + "))").trim();
						if (!allowedUser.isEmpty()) {
							allowedUsersList = allowedUsersList.concat(allowedUser.toUpperCase()).concat("^");
						}
					}

					if (!allowedUsersList.isEmpty()) {
						// Example: entries "meier" and "schulz" give "^MEIER^SCHULZ^", and user
						// "schulz@host" is cut to "schulz" and looked up as "^SCHULZ^", so a
						// partial name cannot match. If all entries are blank, every user passes.
						allowedUsersList = "^" + allowedUsersList;
						String listUserName = userName;
						if (userName.contains("@"))
							listUserName = userName.split("@")[0];
						if (!allowedUsersList.contains("^" + listUserName.toUpperCase() + "^")) {
							final LoginException e = new LoginException("Der Benutzername ist im Bereich " + getUci() + " nicht zulässig.");
							getLogger().log(Level.WARNING, "Fehler bei der Anmeldung am KV-Connect Client", e);
							throw e;
						}
					}
				}
			} catch (final RemoteException | MumpsExecuteException e) {
				// Connector failures end the login with false, while a rejected name propagates as
				// LoginException.
				getLogger().log(Level.WARNING, "Fehler bei der Anmeldung am KV-Connect Client", e);
				return false;
			}
		}

		// A null or empty selectedServer falls back to the configured server.
		final String server = (null != selectedServer && !selectedServer.isEmpty() ? selectedServer : getServer());
		// The defaults are passed as fallback properties, so the values set here override them
		// without altering the defaults object.
		final Properties mailProperties = new Properties(MailPropertyFields.DEFAULT_PROPERTIES);
		mailProperties.setProperty("mail.user", userName);
		mailProperties.setProperty("mail.host", server);

		try {
			final MailSSLSocketFactory mailSSLSocketFactory = new MailSSLSocketFactory();
			// nur dem gewählten Server vertrauen
			mailSSLSocketFactory.setTrustedHosts(new String[] { server });
			mailProperties.put("mail.smtp.ssl.socketFactory", mailSSLSocketFactory);
			mailProperties.put("mail.pop3.ssl.socketFactory", mailSSLSocketFactory);
		} catch (final GeneralSecurityException e) {
			// Without the factory, the ssl.trust properties restrict trust to the same host
			// instead.
			getLogger().log(Level.WARNING, "Die MailSSLSocketFactory konnte nicht instanziiert werden, verwende Standard", e);
			mailProperties.setProperty("mail.smtp.ssl.trust", server);
			mailProperties.setProperty("mail.pop3.ssl.trust", server);
		}

		final Session session = Session.getInstance(mailProperties, new ClientAuthenticator(userName, password, pin));
		session.setDebug(KVConnect.isDebugMode());
		Store store = null;
		try {
			store = session.getStore();
			// connect proves the credentials, and the finally block closes the store on success
			// and failure alike, so only the session is kept.
			store.connect();
			currentUser = userName;
			currentSession = session;
			setStatus(LoginService.Status.LOGGED_IN);
			return true;
		} catch (final MessagingException | SecurityException e) {
			getLogger().log(Level.WARNING, "Fehler bei der Anmeldung am KV-Connect Client", e);
			return false;
		} finally {
			if (store != null) {
				try {
					store.close();
				} catch (final MessagingException e) {
					getLogger().log(Level.WARNING, "Fehler bei der Anmeldung am KV-Connect Client", e);
				}
			}
		}
	}

	public void startAuthentication(final String user, final char[] password, final char[] pin, final String server) throws Exception {
		try {
			// Any Throwable, including the allow-list LoginException, becomes a loginFailed event
			// that carries the cause.
			if (authenticate(user, password, pin, server))
				fireLoginSucceeded(new LoginEvent(this));
			else
				fireLoginFailed(new LoginEvent(this));
		} catch (final Throwable e) {
			fireLoginFailed(new LoginEvent(this, e));
		}
	}

	public void addLoginListener(final LoginListener listener) {
		listenerList.add(LoginListener.class, listener);
	}

	public void removeLoginListener(final LoginListener listener) {
		listenerList.remove(LoginListener.class, listener);
	}

	private void fireLoginSucceeded(final LoginEvent source) {
		final Object[] listeners = listenerList.getListenerList();
		// EventListenerList stores class and listener in pairs, so the loop steps by two backwards
		// and notifies the most recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
			if (listeners[i] == LoginListener.class)
				((LoginListener) listeners[i + 1]).loginSucceeded(source);
	}

	private void fireLoginFailed(final LoginEvent source) {
		final Object[] listeners = listenerList.getListenerList();
		// Same backwards pair walk as fireLoginSucceeded, calling loginFailed instead.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
			if (listeners[i] == LoginListener.class)
				((LoginListener) listeners[i + 1]).loginFailed(source);
	}

	private String server;

	public String getServer() {
		return server;
	}

	public void setServer(final String server) {
		final String old = this.server;
		this.server = server;
		firePropertyChange("server", old, server);
	}

	/**
	 * Supplies one fixed credential for every authentication request of the session it was created
	 * for.
	 */
	protected static class ClientAuthenticator extends Authenticator {
		private final PasswordAuthentication pwAuth;
		private final DecimalFormat decf = new DecimalFormat("00"); //$NON-NLS-1$

		public ClientAuthenticator(final String name, final char[] password, final char[] pin) {
			// Example: pin "1234" and password "pw" give "041234pw"; the two-digit length prefix
			// marks where the pin ends, and a pin of 100 or more characters gets three digits.
			final String pwconstruct = String.format("%s%s%s", decf.format(pin.length), String.valueOf(pin), String.valueOf(password));
			pwAuth = new PasswordAuthentication(name, pwconstruct);
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			return pwAuth;
		}
	}
}
