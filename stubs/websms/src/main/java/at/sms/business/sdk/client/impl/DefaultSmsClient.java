// Stand-in for the websms SDK's DefaultSmsClient: an SMS service, so nothing is sent or charged.
// Each accepted message is appended to the file named by the system property "websms.outbox"
// (default: log/websms-outbox.log in the working directory); the base URL is never called.
package at.sms.business.sdk.client.impl;

import at.sms.business.sdk.domain.TextMessage;
import at.sms.business.sdk.exception.ApiException;
import at.sms.business.sdk.exception.AuthorizationFailedException;
import at.sms.business.sdk.exception.HttpConnectionException;
import at.sms.business.sdk.exception.ParameterValidationException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Arrays;

public class DefaultSmsClient {
    private final String username;
    private final String password;

    public DefaultSmsClient(String username, String password, String baseUrl) {
        this.username = username;
        this.password = password;
    }

    /**
     * Answers like the service: 2000 for an accepted message, 4026 when the text needs more SMS
     * than maxSmsPerMessage. A login is valid when the user name is an e-mail address and a
     * password is given.
     */
    public int send(TextMessage message, int maxSmsPerMessage, boolean test)
            throws ApiException, AuthorizationFailedException, HttpConnectionException, ParameterValidationException {
        if (username == null || !username.matches("[^@\\s]+@[^@\\s]+") || password == null || password.isEmpty()) {
            throw new AuthorizationFailedException("Anmeldung fehlgeschlagen (4001 INVALID_CREDENTIALS)");
        }
        if (message == null || message.getRecipients() == null || message.getRecipients().length == 0) {
            throw new ParameterValidationException("Keine Empfänger angegeben");
        }
        String text = message.getMessageContent();
        if (text == null || text.isEmpty()) {
            throw new ParameterValidationException("Kein Nachrichtentext angegeben");
        }
        if (maxSmsPerMessage < 1) {
            throw new ParameterValidationException("maxSmsPerMessage muss größer als 0 sein");
        }
        for (long recipient : message.getRecipients()) {
            if (recipient <= 0) {
                return 4002;
            }
        }
        int segments = text.length() <= 160 ? 1 : (text.length() + 152) / 153;
        if (segments > maxSmsPerMessage) {
            return 4026;
        }
        Path outbox = Path.of(System.getProperty("websms.outbox", "log/websms-outbox.log"));
        String line = LocalDateTime.now() + (test ? " TEST" : "") + " user=" + username + " an="
                + Arrays.toString(message.getRecipients()) + " sms=" + segments + " text="
                + text.replace("\\", "\\\\").replace("\n", "\\n") + System.lineSeparator();
        try {
            if (outbox.getParent() != null) {
                Files.createDirectories(outbox.getParent());
            }
            Files.writeString(outbox, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new ApiException("Nachricht konnte nicht abgelegt werden: " + e.getMessage());
        }
        return 2000;
    }
}
