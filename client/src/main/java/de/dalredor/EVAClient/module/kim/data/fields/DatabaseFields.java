/*
 * String constants only, in two groups: four-letter folder codes and the keys under which a
 * record's values are stored and looked up. Code elsewhere compares against these values rather
 * than literals, so each string lives in one place.
 */
package de.dalredor.EVAClient.module.kim.data.fields;

public final class DatabaseFields {

    /**
     * The value, not the constant name, is what gets stored, so renaming a constant is harmless
     * but changing its string means entries written under the old value no longer match.
     */
    public static final String FOLDER_INBX = "INBX";
    public static final String FOLDER_OUBX = "OUBX";
    public static final String FOLDER_SENT = "SENT";
    public static final String FOLDER_TRSH = "TRSH";

    /**
     * Every field key below is distinct; a new one must stay distinct too, because two constants
     * sharing a value would address the same entry.
     */
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_FROM = "from";
    public static final String FIELD_FROM_PERSONAL = "fromPersonal";
    public static final String FIELD_IN_REPLY_TO = "inReplyTo";
    public static final String FIELD_TO = "to";
    public static final String FIELD_TO_ADDRESS = "toAddress";
    public static final String FIELD_TO_PERSONAL = "toPersonal";
    public static final String FIELD_CC = "cc";
    public static final String FIELD_CC_ADDRESS = "ccAddress";
    public static final String FIELD_CC_PERSONAL = "ccPersonal";
    public static final String FIELD_MDN_REQUESTED = "mdnRequested";
    public static final String FIELD_SUBJECT = "subject";
    public static final String FIELD_DOCUMENTS = "documents";
    /**
     * The _TS suffix exists only in the constant names; the keys drop it, e.g. FIELD_DATE_TS is
     * "date" and FIELD_DELETED_TS is "deleted".
     */
    public static final String FIELD_DATE_TS = "date";
    public static final String FIELD_SEEN_TS = "seen";
    public static final String FIELD_ARCHIVED_TS = "archived";
    public static final String FIELD_DOCTOR = "doctor";
    public static final String FIELD_BSNR = "bsnr";
    public static final String FIELD_EKD = "ekd";
    public static final String FIELD_PNR = "pnr";
    public static final String FIELD_REF = "ref";
    public static final String FIELD_MSG_ID = "msgid";
    public static final String FIELD_MDN = "mdn";
    public static final String FIELD_USER = "user";
    public static final String FIELD_DELETED_TS = "deleted";
    public static final String FIELD_DELETED_FROM = "deletedFrom";
    public static final String FIELD_SIGNED_TS = "signed";
    public static final String FIELD_X_KVC_HEADER = "xkvc";
    public static final String FIELD_X_KIM_HEADER = "xkim";
    public static final String FIELD_QUITT_TS = "quitt";
    public static final String FIELD_STATUS = "status";
    /**
     * Here the name and the key diverge: FIELD_QUITT_STATUS_TXT is just "txt", so trace a stored
     * key by searching for its value rather than its constant name.
     */
    public static final String FIELD_QUITT_STATUS_TXT = "txt";
    public static final String FIELD_QUITT_ERROR_MSG = "errormsg";
    /**
     * FIELD_TYPE_STRING is "xserv", a separate key from FIELD_TYPE's "type" on the line with that
     * constant, so the two never overwrite each other.
     */
    public static final String FIELD_TYPE_STRING = "xserv";
    public static final String FIELD_ERP_INDEX = "erpIndex";
    public static final String FIELD_REPLIED_TS = "replied";
    public static final String FIELD_FORWARDED_TS = "forwarded";
    public static final String FIELD_ORIGINAL_MESSAGE_ID = "originalMsgid";
    public static final String FIELD_GUID = "guid";
    public static final String FIELD_DAS = "das";
    public static final String FIELD_MP_TS = "miniProtocol";
    public static final String FIELD_SENDING = "sending";
}
