/*
 * Holds the string keys for stored message records: four folder codes and the names of the record
 * fields.
 */
package de.dalredor.EVAClient.kvconnect.data.fields;

public final class DatabaseFields {

	/*FIELD NAMES*/
	public static final String FOLDER_INBX = "INBX";
	public static final String FOLDER_OUBX = "OUBX";
	public static final String FOLDER_SENT = "SENT";
	public static final String FOLDER_TRSH = "TRSH";
	
	/**
	 * The string values, not the constant names, are the keys, so changing a value changes the key
	 * that every read and write through the constant uses, while renaming a constant does not.
	 */
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_FROM = "from";
	public static final String FIELD_IN_REPLY_TO= "inReplyTo";
	public static final String FIELD_TO = "to";
	public static final String FIELD_SUBJECT = "subject";
	public static final String FIELD_DOCUMENTS = "documents";
	public static final String FIELD_DATE_TS = "date"; // long value (timestamp)
	public static final String FIELD_SEEN_TS = "seen"; // long value (timestamp)
	public static final String FIELD_ARCHIVED_TS = "archived"; // long value (timestamp)
	public static final String FIELD_DOCTOR = "doctor";
	public static final String FIELD_BSNR = "bsnr";
	public static final String FIELD_EKD = "ekd";
	public static final String FIELD_PNR = "pnr";
	public static final String FIELD_REF = "ref";
	public static final String FIELD_MSG_ID = "msgid";
	public static final String FIELD_MDN = "mdn";
	public static final String FIELD_USER= "user";
	public static final String FIELD_DELETED_TS = "deleted"; // long value (timestamp)
	public static final String FIELD_DELETED_FROM = "deletedFrom";
	public static final String FIELD_SIGNED_TS= "signed"; // long value (timestamp)
	public static final String FIELD_X_KVC_HEADER= "xkvc";
	public static final String FIELD_QUITT_TS = "quitt"; // long value (timestamp)
	/**
	 * Two keys differ from their constant names: FIELD_QUITT_STATUS stores under "status" and
	 * FIELD_TYPE_STRING below stores under "xserv".
	 */
	public static final String FIELD_QUITT_STATUS = "status";
	public static final String FIELD_TYPE_STRING = "xserv";
}
