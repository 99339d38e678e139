// Stand-in for the websms SDK's TextMessage: recipients (MSISDN as numbers) and the text.
package at.sms.business.sdk.domain;

public class TextMessage {
    final long[] recipients;
    final String messageContent;

    public TextMessage(long[] recipients, String messageContent) {
        this.recipients = recipients;
        this.messageContent = messageContent;
    }

    public long[] getRecipients() {
        return recipients;
    }

    public String getMessageContent() {
        return messageContent;
    }
}
