/*
 * Plain mutable record of one stored document, with public fields read and written directly and no
 * behaviour; strings default to empty, dbIndex and patId to -1, and nr to 0.
 */
package de.dalredor.EVAClient.eastside.briefe;

import java.util.Date;

public class BriefDocument {
	public String dbIndex = "-1";

	public String description = "";

	public String docType = "";

	public Date docDate;

	public Date perfDate;

	public String empfaenger = "";

	public String status = "";

	public String epaStatus = "";

	public String vorlage = "";

	public int nr = 0;

	public String file = "";

	public String path = "";

	public String uci = "";

	public long patId = -1;

	public String epaIsStigmatizing = "";

	public String epaIsGenomeTest = "";

	public String epaIsDiscussionNecessary = "";

}
