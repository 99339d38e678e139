/*
 * Base class for the extractors of the AWSST import, one instance per XML element. set supplies
 * the element node, its ids, the import dialog and the mapping. extract then calls the subclass's
 * extractXML, and save calls saveElement. Both normalize the Result and append error messages to
 * errors, treating a successful Result whose payload is a String as an error. Helpers read values
 * relative to the node, build name, address and contact objects, and fill the static AKZ, BSNR and
 * text group lists that all instances share.
 */
package de.dalredor.EVAClient.module.awsst.xml;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.module.awsst.gui.AWSSTImportDialog;
import de.dalredor.EVAClient.module.awsst.object.ImportFilter;
import de.dalredor.EVAClient.module.awsst.object.Result;
import de.dalredor.EVAClient.module.awsst.util.MultiMap;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.dom4j.Node;

public abstract class XMLExtractor {

	/**
	 * A failing result returned when the user cancels a dialog.
	 */
	public static final Result CANCELLED = new Result(false);
	/**
	 * Shown in place of an AKZ that consists of a single space.
	 */
	protected static final String akzSpace = "<html><b>␣</b> (Leerzeichen)</html>";
	/**
	 * The contents of a character class; the Provenienz dialog wraps it in brackets to validate a
	 * new AKZ.
	 */
	protected static final String regexAKZ = "\\$\\<\\>\\#\\*&\\!\\{\\|\\}~\\[\\]%\\=''`_\\^\\/\\\\\"€µ";

	// Knoten mit diesen Namen tragen den Wert selbst
	// und nicht in einem Unterknoten
	private static final ArrayList<String> valueNodes = new ArrayList<>(Arrays.asList(
			"value", "valueString", "valueBoolean", "valueDate", "valueDateTime", "valueNumber", "reference", "code"
	));

	// Werden über "set" befüllt
	protected EVAClientInterface evaClient;
	protected AWSSTImportDialog importDialog;
	protected ImportFilter importFilter;
	/**
	 * Root of this element; every valueOf(String) and extractID(String) path is resolved relative
	 * to it, so set must be called first.
	 */
	protected Node node;
	protected String fullURL;
	protected String profile;
	protected String id;
	protected Path tempDir;
	protected Path tempDirServer;
	protected MultiMap mapping;
	/**
	 * Starts as true; askForOverride replaces it, and null means the dialog gave neither known
	 * answer.
	 */
	protected Boolean override = true;

	// XPath-Ausdrücke zusätzlicher XML-Teile des Elements
	protected final LinkedList<String> additionalXML = new LinkedList<>();

	/**
	 * Collects messages from both extract and save and is not cleared here.
	 */
	protected final LinkedList<String> errors = new LinkedList<>();
	/**
	 * Holds the result of the last extract or save call.
	 */
	protected Result result;

	protected Name name;
	protected Address address;
	protected Contact contact;

	// Durch Aufruf von "loadAKZs" befüllen
	protected static ArrayList<String> akzs = new ArrayList<>();

	// Durch Aufruf von "loadTextGroups" befüllen
	protected static ArrayList<String> textGroups = new ArrayList<>();

	// Durch Aufruf von "loadBSNRs" befüllen
	protected static ArrayList<String> bsnrs = new ArrayList<>();

	// Auswahlwert für "kein vorhandenes AKZ"
	protected String notPresent = "(nicht vorhanden)";

	// ---------------------------------------------------------

	/**
	 * Extrahiert die Daten des Elements und vermerkt aufgetretene Fehler.
	 * 
	 * @return Ergebnis der Verarbeitung
	 */
	public Result extract() {
		// extractXML runs once per call, and its result is normalized below.
		result = extractXML();

		// A null result is recorded as a crash instead of being returned.
		if (result == null) {
			errors.add("Die Verarbeitung ist abgestürzt");
			result = new Result(
					"Verarbeitung abgestürzt",
					"Die Verarbeitung ist abgestürzt"
			);
		} else if (result != null && !result.isSuccess() && !result.getErrorMessage().equals("<html>Bitte informieren Sie abasoft \u00fcber das Auftreten dieses Fehlers.<br><br>Beantworten Sie daf\u00fcr bitte folgende Fragen:<br><ul><li>Wann tritt der Fehler auf?</li><li>Bei welcher EVA-Version tritt der Fehler auf?</li><li>Ist Ihnen sonst noch etwas aufgefallen (langsam, h\u00e4ngt sich auf...) ?</li></ul><br>Wir danken Ihnen f\u00fcr Ihre Hilfe, den Fehler zu beheben!</html>")) {
			// A failing result whose message is the fixed generic error text is passed on without
			// being added to errors; any other failing message is recorded.
			errors.add(result.getErrorMessage());
		} else if (result.isSuccess() && result.getResult() instanceof String) {
			errors.add(result.getResult().toString());
			result = new Result(
					"Element konnte nicht verarbeitet werden",
					result.getResult().toString()
			);
		}

		return result;
	}

	/**
	 * Extrahiert die Daten des Elements.
	 * 
	 * @return Ergebnis der Verarbeitung; ein erfolgreiches Ergebnis mit einem String gilt als Fehlermeldung
	 */
	protected abstract Result extractXML();

	// ---------------------------------------------------------

	public Result save() {
		try {
			result = saveElement();
			// Same convention as extract: a successful result with a String payload becomes a
			// failure titled as a save error.
			if (result.isSuccess() && result.getResult() instanceof String) {
				result = new Result(
						"Element konnte nicht gespeichert werden",
						result.getResult().toString()
				);
				errors.add(result.getErrorMessage());
			}
		} catch (MumpsExecuteException | RemoteException ex) {
			// Only database and connection exceptions are turned into a result; any other
			// exception propagates to the caller.
			result = new Result(
					"Datenbankfehler",
					"Aufgrund eines Datenbankfehlers konnte das Element nicht gespeichert werden"
			);
			errors.add(result.getErrorMessage());
		}
		return result;
	}

	/**
	 * Speichert die Daten des Elements.
	 * 
	 * @return Ergebnis der Speicherung; ein erfolgreiches Ergebnis mit einem String gilt als Fehlermeldung
	 * 
	 * @throws MumpsExecuteException Datenbankfehler
	 * @throws RemoteException Verbindungsfehler
	 */
	protected abstract Result saveElement() throws MumpsExecuteException, RemoteException;

	// ---------------------------------------------------------

	public void set(
			EVAClientInterface evaClient, AWSSTImportDialog importDialog,
			Node node,
			String fullURL, String profile, String id,
			Path tempDir, Path tempDirServer
	) {
		this.evaClient = evaClient;
		this.importDialog = importDialog;
		this.node = node;
		this.fullURL = fullURL;
		this.profile = profile;
		this.id = id;
		this.tempDir = tempDir;
		this.tempDirServer = tempDirServer;

		// The mapping and the filter are taken from the dialog, not passed in.
		mapping = importDialog.getMapping();
		importFilter = importDialog.getImportFilter();
	}

	protected Boolean askForOverride() {
		// When started from the IDE, no dialog is shown and the answer is always true, while the
		// override field stays unchanged.
		if (evaClient.isStartFromIde()) {
			return true;
		}

		String dialog = EvaJnaDialog.getInstance(evaClient)
				.showDialog(
						importDialog, null,
						"AWSST-Import",
						"Daten überschreiben",
						"Möchten Sie die Daten in EVA mit denen aus der AWSST-Import-Datei überschreiben?",
						"1", true,
						"Ja, ich möchte die Daten in EVA überschreiben."
				);

		// Answer "1" stores false and "2" stores true; any other answer, for example a closed
		// dialog, stores null.
		switch (dialog) {
			case "1":
				override = false;
				break;
			case "2":
				override = true;
				break;
			default:
				override = null;
				break;
		}

		return override;
	}

	protected void extractName() {
		String title = valueOf("name/prefix");
		String firstName = valueOf("name/given");

		String affix = valueOf("name//*[@url and ends-with(@url,'humanname-namenszusatz')]");
		String prefix = valueOf("name//*[@url and ends-with(@url,'humanname-own-prefix')]");
		String lastName = valueOf("name//*[@url and ends-with(@url,'humanname-own-name')]");

		// The own-name extension wins; name/family is only used when it is missing or empty.
		if (lastName.isEmpty()) {
			lastName = valueOf("name/family");
		}

		name = new Name(title, firstName, affix, prefix, lastName);
	}

	protected void extractAddress() {
		String street = valueOf("address/line/extension[@url and ends-with(@url,'iso21090-ADXP-streetName')]");
		String houseNumber = valueOf("address/line/extension[@url and ends-with(@url,'iso21090-ADXP-houseNumber')]");
		String postalCode = valueOf("address/postalCode");
		String city = valueOf("address/city");
		String countryCode = valueOf("address/country");

		address = new Address(street, houseNumber, postalCode, city, countryCode);

		// Registers the parent of the additional-locator extension so the caller can read it
		// through getAdditionalXML.
		additionalXML.add("address/line/extension[ends-with(@url,'iso21090-ADXP-additionalLocator')]/..");
	}

	protected void extractContact() {
		String organizationName = valueOf("name");

		// Each path selects a matching use or system child, then climbs back with ".." to reach
		// the sibling value, and that value node carries its own @value.
		String phoneNumber = valueOf("telecom/use[@value='home']/../system[@value='phone']/../value");
		String mobileNumber = valueOf("telecom/use[@value='mobile']/../system[@value='phone']/../value");
		String faxNumber = valueOf("telecom/system[@value='fax']/../value");
		String emailAddress = valueOf("telecom/system[@value='email']/../value");

		contact = new Contact(organizationName, phoneNumber, mobileNumber, faxNumber, emailAddress);
	}

	protected Result loadAKZs() {
		try {
			// The MUMPS loop walks the subscripts of ^PRM("AZ") and writes each one followed by
			// character 31, the separator that is split on below.
			String akzString = MumpsHelper.stringEVA2Java(evaClient.getEVAConnector().executeCommand(
					evaClient.getUCI(),
					"N it S it=\"\" F  S it=$O(^PRM(\"AZ\",it)) Q:it=\"\"  W it,$C(31)"
			));

			// On an empty answer the list keeps its previous contents.
			if (!akzString.isEmpty()) {
				akzs.clear();
				akzs.addAll(Arrays.asList(akzString.split("\u001F")));

				// A single-space AKZ is replaced by the akzSpace label and moved to the end of the
				// list.
				if (akzs.remove(" ")) {
					akzs.add(akzSpace);
				}
			}

			return new Result();
		} catch (MumpsExecuteException | RemoteException ex) {
			evaClient.getLogger().log(Level.SEVERE, "AKZs konnten nicht abgerufen werden");
			return new Result(
					"AKZs konnten nicht geladen werden",
					"Aufgrund eines Datenbankfehlers konnten die Arztkennzeichen nicht geladen werden"
			);
		}
	}

	protected Result loadBSNRs() {
		try {

			// This loop writes the values stored at each ^KVDTPRM("BSNR") subscript, not the
			// subscripts themselves.
			String myBSNRs = evaClient.getEVAConnector().executeCommand(
					evaClient.getUCI(),
					"N it S it=\"\" F  S it=$O(^KVDTPRM(\"BSNR\",it)) Q:it=\"\"  W $G(^KVDTPRM(\"BSNR\",it)),$C(31)"
			);

			bsnrs.clear();
			// Entries are trimmed and kept only if they are exactly nine digits, so an empty
			// answer leaves the list empty.
			Arrays.stream(myBSNRs.split("\u001F"))
					.map(String::trim)
					.filter(myBSNR -> myBSNR.matches("\\d{9}"))
					.forEach(bsnrs::add);

			return new Result();
		} catch (MumpsExecuteException | RemoteException ex) {
			evaClient.getLogger().log(Level.SEVERE, "BSNRs konnten nicht abgerufen", ex);
			return new Result(
					"BSNRs konnten nicht geladen werden",
					"Aufgrund eines Datenbankfehlers konnten die BSNRs nicht geladen werden"
			);
		}
	}

	protected Result loadTextGroups() {
		try {
			String tgString = evaClient.getEVAConnector().executeCommand(
					evaClient.getUCI(),
					"N it S it=\"\" F  S it=$O(^PRM(\"TG\",it)) Q:it=\"\"  W it,$C(31)"
			);

			// Cleared first, so an empty answer leaves no stale groups.
			textGroups.clear();
			if (!tgString.isEmpty()) {
				textGroups.addAll(Arrays.asList(tgString.split("\u001F")));
			}

			return new Result();
		} catch (MumpsExecuteException | RemoteException ex) {
			evaClient.getLogger().log(Level.SEVERE, "Textgruppen konnten nicht abgerufen werden", ex);
			return new Result(
					"Textgruppen konnten nicht geladen werden",
					"Aufgrund eines Datenbankfehlers konnten die Textgruppen nicht geladen werden"
			);
		}
	}

	// ---------------------------------------------------------

	protected String valueOf(Node node) {
		if (node != null) {
			if (!valueNodes.contains(node.getName())) {
				Node subNode = node.selectSingleNode("./*[" +
						valueNodes.stream()
								.map(nodeName -> "name()='" + nodeName + "'")
								.collect(Collectors.joining(" or ")) +
						"]");

				if (subNode != null) {
					String value = subNode.valueOf("@value");
					// An empty child value falls back to the node's own @value.
					if (!value.isEmpty()) {
						return value;
					}
				}
			}

			return node.valueOf("@value");
		}

		// A missing node yields "", so callers test for absence with isEmpty.
		return "";
	}

	protected String valueOf(String xPath) {
		// Paths are made relative, so "recorded" becomes "./recorded" under this element.
		return valueOf(node.selectSingleNode(xPath.startsWith("./") ? xPath : "./" + xPath));
	}

	protected String valueOf(Node node, String xPath) {
		return valueOf(node.selectSingleNode(xPath.startsWith("./") ? xPath : "./" + xPath));
	}

	// ---------------------------------------------------------

	protected String extractID(Node node, String xPath) {
		// The limit 3 keeps at most three parts. "Practitioner/abc" gives "abc", "abc" gives
		// "abc", "a/b/c" gives "b", and "" gives "".
		String[] splitted = valueOf(node, xPath).split("/", 3);
		return splitted.length == 1
				? splitted[0]
				: splitted[1];
	}

	protected String extractID(String xPath) {
		return extractID(node, xPath);
	}

	// ---------------------------------------------------------

	protected Result unknownPatientID(String patientID) {
		return new Result(
				"Patient/in konnte nicht zugeordnet werden",
				"Die PatientID \"" + patientID + "\" konnte keiner Patientennummer in EVA zugeordnet werden"
		);
	}

	protected Result unknownPractitionerID(String practitionerID) {
		return new Result(
				"Behandelnder konnte nicht zugeordnet werden",
				"Die PractitionerID \"" + practitionerID + "\" konnte keinem AKZ zugeordnet werden"
		);
	}

	// ---------------------------------------------------------

	public LinkedList<String> getAdditionalXML() {
		return additionalXML;
	}

	public LinkedList<String> getErrors() {
		return errors;
	}

	public String getFullURL() {
		return fullURL;
	}

	public Result getResult() {
		return result;
	}

	public Node getNode() {
		return node;
	}

	// ---------------------------------------------------------

	protected static class Name {

		public static Name parse(String name) {
			// Needs exactly five separator-delimited fields, as written by toString; the limit 5
			// leaves any extra separators inside the last name, and fewer fields return null.
			String[] splitted = name.split("\u001F", 5);
			return splitted.length == 5
					? new Name(splitted[0], splitted[1], splitted[2], splitted[3], splitted[4])
					: null;
		}

		private final String title, firstName, affix, prefix, lastName;

		public Name(String title, String firstName, String affix, String prefix, String lastName) {
			this.title = title;
			this.firstName = firstName;
			this.affix = affix;
			this.prefix = prefix;
			this.lastName = lastName;
		}

		public String getTitle() {
			return title;
		}

		public String getFirstName() {
			return firstName;
		}

		public String getAffix() {
			return affix;
		}

		public String getPrefix() {
			return prefix;
		}

		public String getLastName() {
			return lastName;
		}

		@Override
		public String toString() {
			// Produces the format that parse reads back.
			return String.join("\u001F", Arrays.asList(title, firstName, affix, prefix, lastName));
		}

		public String getFullName() {
			// Empty parts leave runs of spaces, which are collapsed. Empty title, affix and prefix
			// with "A" and "B" give " A   B", then "A   B" after trim, then "A B".
			return String.join(" ", title, firstName, affix, prefix, lastName)
					.trim()
					.replaceAll("  +", " ");
		}

	}

	protected static class Address {

		private final String street, houseNumber, postalCode, city, countryCode;

		public Address(String street, String houseNumber, String postalCode, String city, String countryCode) {
			this.street = street;
			this.houseNumber = houseNumber;
			this.postalCode = postalCode;
			this.city = city;
			this.countryCode = countryCode;
		}

		public String getStreet() {
			return street;
		}

		public String getHouseNumber() {
			return houseNumber;
		}

		public String getPostalCode() {
			return postalCode;
		}

		public String getCity() {
			return city;
		}

		public String getCountryCode() {
			return countryCode;
		}

		@Override
		public String toString() {
			// Same five-field separator format as Name.toString.
			return String.join("\u001F", Arrays.asList(street, houseNumber, postalCode, city, countryCode));
		}

	}

	protected static class Contact {

		private final String name, phoneNumber, mobileNumber, faxNumber, emailAddress;

		public Contact(String name, String phoneNumber, String mobileNumber, String faxNumber, String emailAddress) {
			this.name = name;
			this.phoneNumber = phoneNumber;
			this.mobileNumber = mobileNumber;
			this.faxNumber = faxNumber;
			this.emailAddress = emailAddress;
		}

		public String getName() {
			return name;
		}

		public String getPhoneNumber() {
			return phoneNumber;
		}

		public String getMobileNumber() {
			return mobileNumber;
		}

		public String getFaxNumber() {
			return faxNumber;
		}

		public String getEmailAddress() {
			return emailAddress;
		}

		@Override
		public String toString() {
			// The organization name comes first, followed by the four telecom values in
			// constructor order.
			return String.join("\u001F", Arrays.asList(name, phoneNumber, mobileNumber, faxNumber, emailAddress));
		}

	}

	// ---------------------------------------------------------

	@Override
	public String toString() {
		// Shows the profile followed by the quoted element id.
		return profile + " \"" + id + "\"";
	}

}
