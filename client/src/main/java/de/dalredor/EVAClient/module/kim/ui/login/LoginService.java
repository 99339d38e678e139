/*
 * Logs the user in to the client module's mail service and keeps the resulting session, context
 * and password while the user stays logged in. authenticate builds a mail Session from the
 * context's host and ports and proves the credentials by opening a Store. Only after that
 * connection succeeds does it keep the session, context and password and raise the "loginStatus"
 * property. logout clears all three and lowers the flag again.
 */
package de.dalredor.EVAClient.module.kim.ui.login;

import com.sun.mail.util.MailSSLSocketFactory;

import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.fields.MailPropertyFields;

import java.security.GeneralSecurityException;
import java.util.Properties;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import org.jdesktop.beans.AbstractBean;

public class LoginService extends AbstractBean{
    
    
    /**
     * The volatile fields let other threads read the latest login state without locking.
     */
    private volatile LoginContext loginContext;
    private volatile Session currentSession;
    private volatile boolean isLoggedIn;
    private char[] password;

    public LoginContext getLoginContext() {
        return loginContext;
    }

    public Session getSession() {
        return currentSession;
    }

    /**
     * Returns "Nicht angemeldet" unless the service is logged in and the stored context has a user
     * name. With allProperties set, the mandant and workplace follow the name, and the user id
     * follows them only when it is non-empty.
     */
    public String getLoginString(boolean allProperties, boolean html) {
        if (isLoggedIn && loginContext != null && loginContext.getUserName()!=null) {
            return (html ? "<html>" : "") + "Angemeldet als " + (html ? "<b>" : "") + loginContext.getUserName()
                    + (allProperties ? " - " + loginContext.getMandantId() + " - "
                    + loginContext.getWorkplaceId() + (!loginContext.getUserId().isEmpty() ? " - " + loginContext.getUserId() : "")
                    : (html ? "</b>" : "") + (html ? "</html>" : ""));
        } else {
            return "Nicht angemeldet";
        }
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public void logout() {
        loginContext = null;
        currentSession = null;
        password = null;
        setLoginStatus(false);
        KIM.logger.log(Level.INFO, "Abgemeldet am KIM-Clientmodul");
    }

    public char[] getPassword() {
        return password;
    }
    
    /**
     * Fires an event only when the value actually changes, so repeated logins or logouts send no
     * duplicate events. The old value is passed as the negation of the new one.
     */
    private void setLoginStatus( boolean isloggedIn) {
        if (this.isLoggedIn != isloggedIn) {
            this.isLoggedIn = isloggedIn;
            firePropertyChange("loginStatus", !this.isLoggedIn, this.isLoggedIn);
        }
    }

    public void authenticate(final LoginContext loginContext, final char[] password) throws MessagingException {

        // Passing DEFAULT_PROPERTIES to the constructor makes those entries fallbacks, so the host
        // and port set below take precedence over them.
        final Properties mailProperties = new Properties(MailPropertyFields.DEFAULT_PROPERTIES);
        mailProperties.setProperty("mail.host", loginContext.getClientmodulIpAddress());
        mailProperties.setProperty("mail.pop3.port", loginContext.getClientmodulPop3Port());
        mailProperties.setProperty("mail.smtp.port", loginContext.getClientmodulSmtpPort());

        try {
            // The same socket factory object is registered for both SMTP and POP3. If creating it
            // fails, the code falls back to the ssl.trust properties, naming the client module
            // host.
            final MailSSLSocketFactory mailSSLSocketFactory = new MailSSLSocketFactory();            
            mailSSLSocketFactory.setTrustAllHosts(true);
            mailProperties.put("mail.smtp.ssl.socketFactory", mailSSLSocketFactory);
            mailProperties.put("mail.pop3.ssl.socketFactory", mailSSLSocketFactory);
            
        } catch (GeneralSecurityException e) {
            KIM.logger.log(Level.WARNING, "Die MailSSLSocketFactory konnte nicht instanziiert werden, verwende Standard", e);
            mailProperties.setProperty("mail.smtp.ssl.trust", loginContext.getClientmodulIpAddress());
            mailProperties.setProperty("mail.pop3.ssl.trust", loginContext.getClientmodulIpAddress());
        }

        final Session session = Session.getInstance(mailProperties);
        session.setDebug(KIM.logger.isLoggable(Level.ALL));

        // try-with-resources closes the store as soon as the check ends, so only the Session is
        // kept, not an open connection.
        try (final Store store = session.getStore()) {

            // Uses the POP3 form of the login user string. If connect throws, the fields assigned
            // below stay unchanged and the previous login state remains.
            store.connect(loginContext.getLoginUserString("pop3"), String.valueOf(password));
            currentSession = session;
            this.loginContext = loginContext;
            this.password = password;
            setLoginStatus( true);

        } catch (MessagingException ex) {
            throw ex;
        }
        
    }

}
