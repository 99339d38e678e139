/*
 * Names JavaMail session property keys and fills DEFAULT_PROPERTIES once, in a static initializer.
 * The defaults set POP3 for receiving and authenticated SMTP for sending, both over SSL, plus
 * connection timeouts and protocol options.
 */
package de.dalredor.EVAClient.kvconnect.data.fields;

import java.util.Properties;

public final class MailPropertyFields {

	/*Standard Mail-Properties*/
	public static final String MAIL_USER_KEY = "mail.user";
	/**
	 * MAIL_USER_KEY, MAIL_HOST_KEY, DISABLE_TOP_KEY and FILE_CACHE_ENABLE_KEY get no default
	 * below, so a session built from DEFAULT_PROPERTIES alone has no user or host.
	 */
	public static final String MAIL_HOST_KEY = "mail.host";
	public static final String STORE_PROTOCOL_KEY = "mail.store.protocol";
	public static final String TRANSPORT_PROTOCOL_KEY = "mail.transport.protocol";
	public static final String POP3_PORT_KEY = "mail.pop3.port";
	public static final String SMTP_PORT_KEY = "mail.smtp.port";
	public static final String POP3_CONTIMEOUT_KEY = "mail.pop3.connectiontimeout";
	public static final String SMTP_CONTIMEOUT_KEY = "mail.smtp.connectiontimeout";
	public static final String POP3_SSL_KEY = "mail.pop3.ssl.enable";
	public static final String SMTP_SSL_KEY = "mail.smtp.ssl.enable";
	public static final String SMTP_AUTH_KEY = "mail.smtp.auth";
	public static final String DISABLE_TOP_KEY = "mail.pop3.disabletop";
	public static final String DISABLE_CAPA_KEY = "mail.pop3.disablecapa";
	public static final String FINALIZE_CLEAN_CLOSE_KEY = "mail.pop3.finalizecleanclose";
	public static final String FILE_CACHE_ENABLE_KEY = "mail.pop3.filecache.enable";
	public static final String DEBUG_MODE = "mail.debug";		
	public static final String SMTP_ALLOW_8BIT_MIME_KEY = "mail.smtp.allow8bitmime";
	
	/*Default properties*/
	public static final Properties DEFAULT_PROPERTIES = new Properties();
	
	static {
		// DEFAULT_PROPERTIES is one shared Properties object, so any change a caller makes to it
		// is seen by every other user of the defaults.
		DEFAULT_PROPERTIES.setProperty(STORE_PROTOCOL_KEY,		"pop3");
		DEFAULT_PROPERTIES.setProperty(POP3_PORT_KEY,			"8995");
		DEFAULT_PROPERTIES.setProperty(POP3_CONTIMEOUT_KEY,		"6000"); // 6s
		// With ssl.enable the connection is wrapped in SSL from the start rather than upgraded
		// later.
		DEFAULT_PROPERTIES.setProperty(POP3_SSL_KEY,			"true");
		DEFAULT_PROPERTIES.setProperty(TRANSPORT_PROTOCOL_KEY, 	"smtp");
		DEFAULT_PROPERTIES.setProperty(SMTP_PORT_KEY,			"8465");
		DEFAULT_PROPERTIES.setProperty(SMTP_CONTIMEOUT_KEY,		"6000"); // 6s
		DEFAULT_PROPERTIES.setProperty(SMTP_AUTH_KEY,			"true");
		DEFAULT_PROPERTIES.setProperty(SMTP_SSL_KEY,			"true");
		// JavaMail then skips the POP3 CAPA command, and with finalizecleanclose it sends QUIT
		// when a store is finalized without being closed.
		DEFAULT_PROPERTIES.setProperty(DISABLE_CAPA_KEY,		"true");
		DEFAULT_PROPERTIES.setProperty(FINALIZE_CLEAN_CLOSE_KEY,"true");
		DEFAULT_PROPERTIES.setProperty(SMTP_ALLOW_8BIT_MIME_KEY,"true");
		DEFAULT_PROPERTIES.setProperty(DEBUG_MODE,				"false");
	}
}
