/*
 * JavaMail session property names, plus a DEFAULT_PROPERTIES set built once in the static
 * initializer: POP3 for the store and SMTP for transport, both over SSL, with SMTP authentication
 * and fixed timeouts. The user, host and port keys get no default. DEFAULT_PROPERTIES is a single
 * public mutable Properties instance, so any setProperty on it is seen by every later reader.
 */
package de.dalredor.EVAClient.module.kim.data.fields;

import java.util.Properties;

public final class MailPropertyFields
{
    // Account-specific keys
    public static final String MAIL_USER_KEY              = "mail.user";
    public static final String MAIL_POP3_USER_KEY         = "mail.pop3.user";
    public static final String MAIL_SMTP_USER_KEY         = "mail.smtp.user";
    public static final String MAIL_HOST_KEY              = "mail.host";
    // General connection keys
    public static final String STORE_PROTOCOL_KEY         = "mail.store.protocol";
    public static final String TRANSPORT_PROTOCOL_KEY     = "mail.transport.protocol";
    /**
     * The defaults set no port, so JavaMail falls back to the protocol's standard port; with
     * ssl.enable set to true, that is the SSL port.
     */
    public static final String POP3_PORT_KEY              = "mail.pop3.port";
    public static final String SMTP_PORT_KEY              = "mail.smtp.port";
    /**
     * JavaMail reads all six timeout values as milliseconds.
     */
    public static final String POP3_CONTIMEOUT_KEY        = "mail.pop3.connectiontimeout";
    public static final String SMTP_CONTIMEOUT_KEY        = "mail.smtp.connectiontimeout";
    public static final String POP3_READTIMEOUT_KEY       = "mail.pop3.timeout";
    public static final String SMTP_READTIMEOUT_KEY       = "mail.smtp.timeout";
    public static final String POP3_WRITETIMEOUT_KEY      = "mail.pop3.writetimeout";
    public static final String SMTP_WRITETIMEOUT_KEY      = "mail.smtp.writetimeout";
    public static final String POP3_SSL_KEY               = "mail.pop3.ssl.enable";
    public static final String SMTP_SSL_KEY               = "mail.smtp.ssl.enable";
    public static final String SMTP_AUTH_KEY              = "mail.smtp.auth";
    public static final String DISABLE_TOP_KEY            = "mail.pop3.disabletop";
    /**
     * With disablecapa set to true, the POP3 provider never sends CAPA and does not learn server
     * capabilities that way.
     */
    public static final String DISABLE_CAPA_KEY           = "mail.pop3.disablecapa";
    public static final String DEBUG_MODE                 = "mail.debug";
    /**
     * If a POP3Store is garbage collected while still open, this flag makes JavaMail close it
     * cleanly, sending QUIT.
     */
    public static final String FINALIZE_CLEAN_CLOSE_KEY   = "mail.pop3.finalizecleanclose";

    public static final String FILE_CACHE_ENABLE_KEY      = "mail.pop3.filecache.enable";
    /**
     * When the SMTP server advertises 8BITMIME, JavaMail may convert quoted-printable or base64
     * text parts to 8bit before sending.
     */
    public static final String SMTP_ALLOW_8BIT_MIME_KEY   = "mail.smtp.allow8bitmime";

    // default property set
    public static final Properties DEFAULT_PROPERTIES = new Properties();
    static {
        DEFAULT_PROPERTIES.setProperty(MailPropertyFields.STORE_PROTOCOL_KEY, "pop3");
        // Values are strings because setProperty takes String. Worked numbers: 10000 is a 10 s
        // connect timeout, 600000 a 10 minute read timeout, 30000 a 30 s write timeout.
        DEFAULT_PROPERTIES.setProperty(MailPropertyFields.POP3_CONTIMEOUT_KEY, "10000");
        DEFAULT_PROPERTIES.setProperty(MailPropertyFields.POP3_READTIMEOUT_KEY, "600000");
        DEFAULT_PROPERTIES.setProperty(MailPropertyFields.POP3_WRITETIMEOUT_KEY, "30000");
        DEFAULT_PROPERTIES.setProperty(MailPropertyFields.POP3_SSL_KEY, "true");
        DEFAULT_PROPERTIES.setProperty(MailPropertyFields.TRANSPORT_PROTOCOL_KEY, "smtp");
        DEFAULT_PROPERTIES.setProperty(MailPropertyFields.SMTP_CONTIMEOUT_KEY, "10000");
        DEFAULT_PROPERTIES.setProperty(MailPropertyFields.SMTP_READTIMEOUT_KEY, "600000");
        DEFAULT_PROPERTIES.setProperty(MailPropertyFields.SMTP_WRITETIMEOUT_KEY, "30000");
        DEFAULT_PROPERTIES.setProperty(MailPropertyFields.SMTP_AUTH_KEY, "true");
        DEFAULT_PROPERTIES.setProperty(MailPropertyFields.SMTP_SSL_KEY, "true");
        DEFAULT_PROPERTIES.setProperty(MailPropertyFields.DISABLE_CAPA_KEY, "true");
        DEFAULT_PROPERTIES.setProperty(MailPropertyFields.FINALIZE_CLEAN_CLOSE_KEY, "true");
        DEFAULT_PROPERTIES.setProperty(MailPropertyFields.SMTP_ALLOW_8BIT_MIME_KEY, "true");
        DEFAULT_PROPERTIES.setProperty(MailPropertyFields.DEBUG_MODE, "false");
    }
}
