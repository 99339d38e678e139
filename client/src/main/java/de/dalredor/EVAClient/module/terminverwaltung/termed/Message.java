/*
 * Holds one message for sending: recipient, phone number, sender, title, name, gender, full text,
 * SMS text, type and a start and end value, plus a send status. The fields can be filled through
 * the full constructor, the setters, or fromGlobals. fromGlobals reads each field from the
 * "message" subtree of a Globals result and joins a long text that is split across numbered child
 * nodes. The type default of "0" only survives the no-argument constructor. Both the full
 * constructor and fromGlobals overwrite it.
 */
package de.dalredor.EVAClient.module.terminverwaltung.termed;

import de.dalredor.EVAJavaCouplingInterface.Globals;

/**
 * Bildet Eigenschaften einer Nachricht ab
 *
 */
public class Message {
    private String to;
    private String tel;
    private String from;
    private String title;
    private String name;
    private String gender;
    private String message;
    private String message_sms;
    /**
     * fromGlobals replaces this default with whatever the type node yields, including null.
     */
    private String type = "0";
    private String start;
    private String end;

    /**
     * Set by neither constructor nor fromGlobals; callers assign it separately with
     * setSendMessageStatus.
     */
    private SendMessageStatus sendMessageStatus;

    public Message() {
    }

    public Message(String to, String tel, String from, String title, String name, String gender, String message,
        String message_sms, String type, String start, String end) {
        this.to = to;
        this.tel = tel;
        this.from = from;
        this.title = title;
        this.name = name;
        this.gender = gender;
        this.message = message;
        this.message_sms = message_sms;
        this.type = type;
        this.start = start;
        this.end = end;
    }

    /**
     * @param globals the globals holding the message data
     * @return self
     */
    public Message fromGlobals(Globals globals) {
        // Each field is read from the node message,<field>; the other fields are stored exactly as
        // returned, without the null check applied to the text.
        this.setTo(globals.getValueFromSubindizes(new String[] { "message", "to" }));
        this.setTel(globals.getValueFromSubindizes(new String[] { "message", "tel" }));
        this.setFrom(globals.getValueFromSubindizes(new String[] { "message", "from" }));
        this.setTitle(globals.getValueFromSubindizes(new String[] { "message", "title" }));
        this.setName(globals.getValueFromSubindizes(new String[] { "message", "name" }));
        this.setGender(globals.getValueFromSubindizes(new String[] { "message", "gender" }));
        // The text is the base node plus continuation nodes message,message,1, 2 and so on.
        // Example: base "Hallo ", node 1 "Welt", node 2 missing gives "Hallo Welt". If the base
        // node is null, no continuation is read and the text stays null.
        String message = globals.getValueFromSubindizes(new String[] { "message", "message" });
        if (message != null) {
            StringBuilder messageBuilder = new StringBuilder(message);
            int i = 1;
            while (true) {
                // i is incremented after forming the subscript, so after reading index 99 it
                // reaches 100 and the check below ends the loop; at most indices 1 to 99 are
                // appended.
                message = globals.getValueFromSubindizes(new String[] { "message", "message", String.valueOf(i++) });
                if (message != null) {
                    messageBuilder.append(message);
                }
                // Stops at the first missing index, so a gap hides every later node.
                if (message == null || i >= 100) {
                    message = messageBuilder.toString();
                    break;
                }
            }
        }
        this.setMessage(message);
        // The setter is named setMessageSms while the getter is getMessage_sms.
        this.setMessageSms(globals.getValueFromSubindizes(new String[] { "message", "message_sms" }));
        this.setType(globals.getValueFromSubindizes(new String[] { "message", "type" }));
        this.setStart(globals.getValueFromSubindizes(new String[] { "message", "start" }));
        this.setEnd(globals.getValueFromSubindizes(new String[] { "message", "end" }));

        // Returning this allows a chained call such as new Message().fromGlobals(globals).
        return this;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage_sms() {
        return message_sms;
    }

    public void setMessageSms(String message_sms) {
        this.message_sms = message_sms;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public SendMessageStatus getSendMessageStatus() {
        return sendMessageStatus;
    }

    public void setSendMessageStatus(SendMessageStatus sendMessageStatus) {
        this.sendMessageStatus = sendMessageStatus;
    }

}
