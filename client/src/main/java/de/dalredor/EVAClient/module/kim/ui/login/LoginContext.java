/*
 * Holds the connection settings and identity values for one mail login to the client module, but
 * never the password. The settings are the module's host and ports, the mail server domain and
 * ports, and the identifiers for mandant, client system, workplace, user and konnektor.
 * getLoginUserString joins these values into the '#'-separated user name that LoginService passes
 * to the POP3 store, and getIdentifier builds a shorter '|'-separated key. equals and hashCode use
 * the same twelve connection fields, so two contexts that differ only in accountId or
 * loginContextId are equal.
 */
package de.dalredor.EVAClient.module.kim.ui.login;

import java.util.Objects;

/**
 * Kontext einer Anmeldung am KIM-Clientmodul (Mail-Anmeldung). <br/> 
 * Enthält alle Daten, mit denen die Mail-Anmeldung durchgeführt wird, und 
 * alle Anmeldedaten (außer Passwort).
 */
public class LoginContext {

    /**
     * Leaves every field at its initializer: the SMTP ports are "465", the POP3 ports are "995",
     * clientSystemId is "EVA", and userId and konnektorId are empty strings.
     */
    public LoginContext() {}

    /**
     * Overwrites every initializer with the matching argument, so passing null here replaces the
     * defaults with null; accountId and loginContextId are not parameters and stay null.
     */
    public LoginContext(String clientmodulIp, String clientModulSmtpPort, String clientmodulPop3Port, 
            String userName, String mailserverDomain, String mailserverSmtpPort, 
            String mailserverPop3Port, String mandantId, String clientSystemId, String workplaceId, 
            String userId, String konnektorId) {
        // The SMTP argument is spelled clientModulSmtpPort and the POP3 argument
        // clientmodulPop3Port; keep the pairing right when reordering parameters.
        clientmodulIpAddress = clientmodulIp;
        this.clientmodulPop3Port = clientmodulPop3Port;
        clientmodulSmtpPort = clientModulSmtpPort;
        this.userName = userName;
        this.mailserverDomain = mailserverDomain;
        this.mailserverSmtpPort = mailserverSmtpPort;
        this.mailserverPop3Port = mailserverPop3Port;
        this.mandantId = mandantId;
        this.clientSystemId = clientSystemId;
        this.workplaceId = workplaceId;
        this.userId = userId;
        this.konnektorId = konnektorId;
    }

    /**
     * @return the clientmodulIpAddress
     */
    public String getClientmodulIpAddress() {
        return clientmodulIpAddress;
    }

    /**
     * @param clientmodulIpAddress the clientmodulIpAddress to set
     */
    public void setClientmodulIpAddress(String clientmodulIpAddress) {
        this.clientmodulIpAddress = clientmodulIpAddress;
    }

    /**
     * @return the clientmodulPop3Port
     */
    public String getClientmodulPop3Port() {
        return clientmodulPop3Port;
    }

    /**
     * @param clientmodulPop3Port the clientmodulPop3Port to set
     */
    public void setClientmodulPop3Port(String clientmodulPop3Port) {
        this.clientmodulPop3Port = clientmodulPop3Port;
    }

    /**
     * @return the clientmodulSmtpPort
     */
    public String getClientmodulSmtpPort() {
        return clientmodulSmtpPort;
    }

    /**
     * @param clientmodulSmtpPort the clientmodulSmtpPort to set
     */
    public void setClientmodulSmtpPort(String clientmodulSmtpPort) {
        this.clientmodulSmtpPort = clientmodulSmtpPort;
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName the userName to set
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the mailserverDomain
     */
    public String getMailserverDomain() {
        return mailserverDomain;
    }

    /**
     * @param mailserverDomain the mailserverDomain to set
     */
    public void setMailserverDomain(String mailserverDomain) {
        this.mailserverDomain = mailserverDomain;
    }

    /**
     * @return the mailserverSmtpPort
     */
    public String getMailserverSmtpPort() {
        return mailserverSmtpPort;
    }

    /**
     * @param mailserverSmtpPort the mailserverSmtpPort to set
     */
    public void setMailserverSmtpPort(String mailserverSmtpPort) {
        this.mailserverSmtpPort = mailserverSmtpPort;
    }

    /**
     * @return the mailserverPop3Port
     */
    public String getMailserverPop3Port() {
        return mailserverPop3Port;
    }

    /**
     * @param mailserverPop3Port the mailserverPop3Port to set
     */
    public void setMailserverPop3Port(String mailserverPop3Port) {
        this.mailserverPop3Port = mailserverPop3Port;
    }

    /**
     * @return the mandantId
     */
    public String getMandantId() {
        return mandantId;
    }

    /**
     * @param mandantId the mandantId to set
     */
    public void setMandantId(String mandantId) {
        this.mandantId = mandantId;
    }

    /**
     * @return the clientSystemId
     */
    public String getClientSystemId() {
        return clientSystemId;
    }

    /**
     * @param clientSystemId the clientSystemId to set
     */
    public void setClientSystemId(String clientSystemId) {
        this.clientSystemId = clientSystemId;
    }

    /**
     * @return the workplaceId
     */
    public String getWorkplaceId() {
        return workplaceId;
    }

    /**
     * @param workplaceId the workplaceId to set
     */
    public void setWorkplaceId(String workplaceId) {
        this.workplaceId = workplaceId;
    }

    /**
     * @return the userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return the konnektorId
     */
    public String getKonnektorId() {
        return konnektorId;
    }

    /**
     * @param konnektorId the konnektorId to set
     */
    public void setKonnektorId(String konnektorId) {
        this.konnektorId = konnektorId;
    }

    /**
     * @return the accountId
     */
    public String getAccountId() {
        return accountId;
    }

    /**
     * @param accountId the accountId to set
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * @return the loginContextId
     */
    public String getLoginContextId() {
        return loginContextId;
    }

    /**
     * @param loginContextId the loginContextId to set
     */
    public void setLoginContextId(String loginContextId) {
        this.loginContextId = loginContextId;
    }
    
    /**
     * userName must not be null, because the StringBuilder constructor throws on a null String;
     * konnektorId must not be null either, because isEmpty is called on it.
     */
    public String getLoginUserString(String protocol) {
        final StringBuilder loginText = new StringBuilder(userName).append("#").
                append(mailserverDomain).append(":");
        
        // Only the exact string "pop3" picks the POP3 port; any other value, null included, uses
        // the SMTP port.
        loginText.append(Objects.equals(protocol, "pop3") ? mailserverPop3Port : mailserverSmtpPort)
                    .append("#");

        // Null mandantId, clientSystemId or workplaceId values are appended as the text "null" and
        // are not rejected.
        loginText.append(mandantId).append("#").append(clientSystemId).append("#").append(workplaceId)
                .append("#");

        // POP3 adds one extra "*" segment here. With user "u", domain "d", mandant "m", client
        // system "EVA", workplace "w" and an empty konnektorId, "pop3" yields u#d:995#m#EVA#w#*#*
        // and "smtp" yields u#d:465#m#EVA#w#*.
        if (Objects.equals(protocol, "pop3")) {
            loginText.append("*").append("#");
        }

        // An empty konnektorId becomes the placeholder "*", so the string always ends with a
        // non-empty segment.
        loginText.append(konnektorId.isEmpty() ? "*" : konnektorId);
        return loginText.toString();
        
    }
    /**
     * Not used by getLoginUserString; LoginService reads it as the mail.host of the session.
     */
    private String clientmodulIpAddress;
    /**
     * The two clientmodul ports are the ones the session connects to, while the two mailserver
     * ports only go into the login user string.
     */
    private String clientmodulSmtpPort = "465";
    private String clientmodulPop3Port = "995";
    private String userName;
    private String mailserverDomain;
    private String mailserverSmtpPort = "465";
    private String mailserverPop3Port = "995";
    private String mandantId;
    private String clientSystemId = "EVA";
    private String workplaceId;
    /**
     * Starts empty rather than null, because LoginService.getLoginString calls isEmpty on it.
     */
    private String userId = "";
    private String konnektorId = "";
    /**
     * accountId and loginContextId are only reached through their getters and setters, and they
     * take no part in equals or hashCode.
     */
    private String accountId;
    private String loginContextId;

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        // Comparing exact classes keeps a subclass instance unequal to a LoginContext, which keeps
        // equals symmetric.
        if (!(o.getClass().equals(this.getClass()))) {
            return false;
        }
        final LoginContext other = (LoginContext) o;
        // Objects.equals treats two nulls as equal, so a default-constructed context with no host
        // set still equals another one like it.
        return Objects.equals(clientmodulIpAddress, other.clientmodulIpAddress)
                && Objects.equals(clientmodulSmtpPort, other.clientmodulSmtpPort)
                && Objects.equals(clientmodulPop3Port, other.clientmodulPop3Port)
                && Objects.equals(userName, other.userName)
                && Objects.equals(mailserverDomain, other.mailserverDomain)
                && Objects.equals(mailserverSmtpPort, other.mailserverSmtpPort)
                && Objects.equals(mailserverPop3Port, other.mailserverPop3Port)
                && Objects.equals(mandantId, other.mandantId)
                && Objects.equals(clientSystemId, other.clientSystemId)
                && Objects.equals(workplaceId, other.workplaceId)
                && Objects.equals(userId, other.userId)
                && Objects.equals(konnektorId, other.konnektorId);
    }

    @Override
    public int hashCode() {
        // Starts at 17 and multiplies by 59 before adding each field's hash, with a null field
        // adding 0. The fields are the same twelve that equals compares, in the same order, so
        // equal contexts always get equal hashes. The int arithmetic may overflow and wrap, which
        // is harmless for a hash.
        int hash = 17;
        int multi = 59;
        hash = hash * multi + ((this.clientmodulIpAddress == null) ? 0 : this.clientmodulIpAddress.hashCode());
        hash = hash * multi + ((this.clientmodulSmtpPort == null) ? 0 : this.clientmodulSmtpPort.hashCode());
        hash = hash * multi + ((this.clientmodulPop3Port == null) ? 0 : this.clientmodulPop3Port.hashCode());
        hash = hash * multi + ((this.userName == null) ? 0 : this.userName.hashCode());
        hash = hash * multi + ((this.mailserverDomain == null) ? 0 : this.mailserverDomain.hashCode());
        hash = hash * multi + ((this.mailserverSmtpPort == null) ? 0 : this.mailserverSmtpPort.hashCode());
        hash = hash * multi + ((this.mailserverPop3Port == null) ? 0 : this.mailserverPop3Port.hashCode());
        hash = hash * multi + ((this.mandantId == null) ? 0 : this.mandantId.hashCode());
        hash = hash * multi + ((this.clientSystemId == null) ? 0 : this.clientSystemId.hashCode());
        hash = hash * multi + ((this.workplaceId == null) ? 0 : this.workplaceId.hashCode());
        hash = hash * multi + ((this.userId == null) ? 0 : this.userId.hashCode());
        hash = hash * multi + ((this.konnektorId == null) ? 0 : this.konnektorId.hashCode());
        return hash;
    }
    
    /**
     * Joins the given prefix with four of the identity fields. For example, "x" with user "u",
     * mandant "m", client system "EVA" and workplace "w" gives x|u|m|EVA|w.
     */
    public String getIdentifier(String eio) {
        return eio + "|" + userName + "|" + mandantId + "|" + clientSystemId + "|" + workplaceId;
    }

}
