package de.dalredor.EVAClient.module.kim.data.misc;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class has static helpers that read quality-service XML responses and write their parts,
 * line by line, into the ^QSPB global through EVAConnector.executeCommand.
 */
public class QSPBXMLParser {

	/**
	 * Bereinigt den XML-Code nach kleinen Kriterien
	 *
	 * @param xml nicht formatierter XML-Code
	 * @return der formatierte XML-Code
	 */
	private static String cleanXML( final String xml ) {
		// This removes every attribute, including namespace declarations, from these three start
		// tags, so the unprefixed XPath paths such as "/root/..." still match. The pattern needs a
		// space after the tag name, so a bare "<root>" is left alone. ".*?" does not cross line
		// breaks, so a tag whose attributes span several lines is not changed.
		return xml.replaceAll( "<root .*?>", "<root>" )
				.replaceAll( "<qs_data .*?>", "<qs_data>" )
				.replaceAll( "<cases .*?>", "<cases>" );
	}

	/**
	 * Generiert aus einem String ein org.dom4j.Document
	 *
	 * @param inXML Ein XML-Dokument als String
	 * @return Ergibt null bei einem Fehler
	 */
	public static Document generateDocument( final String inXML ) {
		try {
			final SAXReader reader = new SAXReader();
			// Externe Entitäten und DTDs nicht nachladen
			reader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			reader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			reader.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			final InputSource sourceXML = new InputSource( new StringReader( inXML ) );
			final Document dom = reader.read( sourceXML ); // XML Reader
			return dom;
		} catch ( final DocumentException | SAXException ex ) {
			System.err.println( "Die Document-Generierung schlug fehl: " + ex.getMessage() );
			// Parse and setFeature failures are reported only on stderr, and the caller receives
			// null.
			return null;
		}
	}

	/**
	 * Analysiert den XML-Code eines Quality Service Rückgabecodes und legt die Daten in
	 * der Datenbank ab
	 *
	 * @param sitzung Eine Abasitzung
	 * @param uci     Eine UCI für die Verbindung mit der Datenbank
	 * @param idx     Eine Id für den Temp-Knoten
	 * @param xmlDoc  Document mit qspb XML Code
	 */
	@SuppressWarnings("unchecked")
	public static boolean parseDocument( final EVAConnector sitzung, final String uci, final String idx, Document xmlDoc ) {

		// Knoten, Listen von Knoten und weitere Variablen
		String idx2;
		List<String> messageList;

		// Index für den Temp-Knoten ausbauen
		idx2 = idx.replace( ";", "\",\"" );
		// This turns a semicolon-separated id into quoted M subscripts. Example: 4711;2 becomes
		// "4711","2".
		idx2 = "\"" + idx2 + "\"";

		// The document is serialized, cleaned and parsed again because the XPath queries below
		// depend on the attribute-free tags.
		String xml = xmlDoc.asXML();
		xml = cleanXML( xml );
		xmlDoc = generateDocument( xml );
		if ( xmlDoc == null ) return false;


		// If there is no root element, the method returns false before anything is written.
		final Node nRoot = xmlDoc.selectSingleNode( "/root" );
		if ( nRoot == null ) return false;

		// 2.1 PROTOCOLSTATUSDOCUMENT
		Node tempNode = xmlDoc.selectSingleNode( "/root/protocol/status_document" );
		// Every failed write returns false at once. Entries already written are not removed here.
		if ( (tempNode != null) && ( !logEntry2( sitzung, uci, idx2, "PROTOCOL", "STATUSDOCUMENT", tempNode.valueOf( "@V" ) ) ) ) return false;
		List<Node> knListe = nRoot.selectNodes( "/root/protocol/validation_provider/validation_item/status[@V=\"ERROR\"]/error/error_message" );
		// Hier wird der Documenterror-Knoten ausgelesen
		for ( Node node : knListe ) {
			String errorMessage = node.valueOf( "@V" );
			// valueOf follows XPath string(), so a missing attribute gives an empty string, not
			// null. An empty message is therefore still written.
			if ( errorMessage != null ) {
				// Nachricht umbrechen
				messageList = doLineWrap( errorMessage, 80 );
				// und abspeichern
				if ( !logEntry( sitzung, uci, idx2, "DOCUMENTERROR", "VALIDATIONERROR", messageList ) )
					return false;
			}

		}
		knListe = nRoot.selectNodes( "/root/protocol/validation_provider/validation_item/status[@V=\"WARNING\"]/error/error_message" );
		// Hier wird der DocumentWarning-Knoten ausgelesen
		for ( Node node : knListe ) {
			String errorMessage = node.valueOf( "@V" );
			if ( errorMessage != null ) {
				// Nachricht umbrechen
				messageList = doLineWrap( errorMessage, 80 );
				// und abspeichern
				if ( !logEntry( sitzung, uci, idx2, "DOCUMENTWARNING", "VALIDATIONERROR", messageList ) )
					return false;
			}

		}


		// 2.2 PROTOCOLVALIDATIONPROVIDER

		// Dafür sorgen, dass der Knoten vorhanden ist
		tempNode = xmlDoc.selectSingleNode( "/root/protocol/validation_provider" );
		if ( tempNode != null ) {
			// Name auslesen und abspeichern
			String errorContent = tempNode.valueOf( "@name" );
			if ( errorContent != null )
				if ( !logEntry2( sitzung, uci, idx2, "PROVIDER", "NAME", errorContent ) )
					return false;

			// Function auslesen und abspeichern
			errorContent = tempNode.valueOf( "@function" );
			if ( errorContent != null )
				if ( !logEntry2( sitzung, uci, idx2, "PROVIDER", "FUNCTION", errorContent ) )
					return false;

			// Address auslesen und abspeichern
			errorContent = tempNode.valueOf( "@address" );
			if ( errorContent != null )
				if ( !logEntry2( sitzung, uci, idx2, "PROVIDER", "ADDRESS", errorContent ) )
					return false;

			// Phone auslesen und abspeichern
			errorContent = tempNode.valueOf( "@phone" );
			if ( errorContent != null )
				if ( !logEntry2( sitzung, uci, idx2, "PROVIDER", "PHONE", "Tel.: " + errorContent ) )
					return false;

			// Fax auslesen und abspeichern
			errorContent = tempNode.valueOf( "@fax" );
			if ( errorContent != null )
				if ( !logEntry2( sitzung, uci, idx2, "PROVIDER", "FAX", "Fax: " + errorContent ) )
					return false;

			// Email auslesen und abspeichern
			errorContent = tempNode.valueOf( "@email" );
			if ( errorContent != null )
				if ( !logEntry2( sitzung, uci, idx2, "PROVIDER", "EMAIL", errorContent ) )
					return false;
		}


		// 2.3 HEADERDOCUMENT

		// Dafür sorgen, dass der Knoten vorhanden ist
		tempNode = xmlDoc.selectSingleNode( "/root/header/document" );
		if ( tempNode != null ) {
			// Daten auslesen und abspeichern
			Node knotenDaten = tempNode.selectSingleNode( "./id" );
			if ( knotenDaten != null ) {
				String inhalt = knotenDaten.valueOf( "@V" );
				if ( inhalt != null ) {
					// Erst führende { entfernen
					final int laenge = inhalt.length();
					// laenge is taken before the leading brace is removed, so laenge - 2 then
					// points at the last character of the shortened string. Example: "{ab-12}" (7
					// chars) becomes "ab-12}", charAt(5) is '}', and the result is "AB-12".
					if ( !inhalt.isEmpty() && inhalt.charAt( 0 ) == '{' ) {
						inhalt = inhalt.substring( 1, laenge );
					}
					// Dann abschliessende } entfernen
					if ( laenge > 1 && inhalt.charAt( laenge - 2 ) == '}' ) {
						inhalt = inhalt.substring( 0, laenge - 2 );
					}
					// Und grossbuchstaben verwenden
					inhalt = inhalt.toUpperCase();

					// Eintrag schreiben
					if ( !logEntry2( sitzung, uci, idx2, "DOCUMENT", "ID", inhalt ) )
						return false;
				}
			}
			knotenDaten = tempNode.selectSingleNode( "./modification_dttm" );
			if ( knotenDaten != null ) {
				String inhalt = knotenDaten.valueOf( "@V" );
				if ( inhalt != null )
					if ( !logEntry2( sitzung, uci, idx2, "DOCUMENT", "DATUM", inhalt ) )
						return false;
			}
		}

		// 2.4 HEADERPROVIDER
		// Dafür sorgen, dass der Knoten vorhanden ist
		tempNode = xmlDoc.selectSingleNode( "/root/header/provider" );
		// This uses the same PROVIDER subscripts as section 2.2. logEntry2 always appends a new
		// entry number, so both providers' values are stored one after the other, and neither
		// overwrites the other.
		if ( tempNode != null ) {
			// Name auslesen und abspeichern
			String errorContent = tempNode.valueOf( "@name" );
			if ( errorContent != null )
				if ( !logEntry2( sitzung, uci, idx2, "PROVIDER", "NAME", errorContent ) )
					return false;

			// Function auslesen und abspeichern
			errorContent = tempNode.valueOf( "@function" );
			if ( errorContent != null )
				if ( !logEntry2( sitzung, uci, idx2, "PROVIDER", "FUNCTION", errorContent ) )
					return false;

			// Address auslesen und abspeichern
			errorContent = tempNode.valueOf( "@address" );
			if ( errorContent != null )
				if ( !logEntry2( sitzung, uci, idx2, "PROVIDER", "ADDRESS", errorContent ) )
					return false;

			// Phone auslesen und abspeichern
			errorContent = tempNode.valueOf( "@phone" );
			if ( errorContent != null )
				if ( !logEntry2( sitzung, uci, idx2, "PROVIDER", "PHONE", "Tel.: " + errorContent ) )
					return false;

			// Fax auslesen und abspeichern
			errorContent = tempNode.valueOf( "@fax" );
			if ( errorContent != null )
				if ( !logEntry2( sitzung, uci, idx2, "PROVIDER", "FAX", "Fax: " + errorContent ) )
					return false;

			// Email auslesen und abspeichern
			errorContent = tempNode.valueOf( "@email" );
			if ( errorContent != null )
				if ( !logEntry2( sitzung, uci, idx2, "PROVIDER", "EMAIL", errorContent ) )
					return false;
		}

		// 2.5 HEADERPROTOKOLLSTATUSDOCUMENT
		tempNode = xmlDoc.selectSingleNode( "/root/header/protocol/status_document" );
		// This writes the header status under the same PROTOCOL/STATUSDOCUMENT subscripts as
		// section 2.1, as the next entry number.
		if ( (tempNode != null) && ( !logEntry2( sitzung, uci, idx2, "PROTOCOL", "STATUSDOCUMENT", tempNode.valueOf( "@V" ) ) ) ) return false;


		// 2.b  HEADERVALIDATIONPROVIDER

		final ArrayList<Node> tempNodeListe = new ArrayList<Node>( xmlDoc.selectNodes( "/root/header/protocol/validation_provider" ) );
		// Es kann sein, dass mehrere validation_provider-Knoten vorliegen
		for ( final Node tempNodeSub : tempNodeListe ) {
			// Name auslesen und abspeichern
			String errorContent = tempNodeSub.valueOf( "@name" );
			if ( errorContent != null )
				if ( !logEntry2( sitzung, uci, idx2, "VALIDATIONPROVIDER", "NAME", errorContent ) )
					return false;

			// Name function und abspeichern
			errorContent = tempNodeSub.valueOf( "@function" );
			// Die Function dient später als Index für die Fehlermeldungen der Items
			final String function = errorContent;
			// The provider's function attribute becomes the proto subscript for each item's error
			// lines. The item's V value is the unterP subscript.
			if ( errorContent != null ) {
				if ( !logEntry2( sitzung, uci, idx2, "VALIDATIONPROVIDER", "FUNCTION", errorContent ) ) return false;
			}

			// Name address und abspeichern
			errorContent = tempNodeSub.valueOf( "@address" );
			if ( errorContent != null )
				if ( !logEntry2( sitzung, uci, idx2, "VALIDATIONPROVIDER", "ADDRESS", errorContent ) )
					return false;

			// Name phone und abspeichern
			errorContent = tempNodeSub.valueOf( "@phone" );
			if ( errorContent != null )
				if ( !logEntry2( sitzung, uci, idx2, "VALIDATIONPROVIDER", "PHONE", "Tel.: " + errorContent ) )
					return false;

			// Name fax und abspeichern
			errorContent = tempNodeSub.valueOf( "@fax" );
			if ( errorContent != null )
				if ( !logEntry2( sitzung, uci, idx2, "VALIDATIONPROVIDER", "FAX", "Fax: " + errorContent ) )
					return false;

			// Name email und abspeichern
			errorContent = tempNodeSub.valueOf( "@email" );
			if ( errorContent != null )
				if ( !logEntry2( sitzung, uci, idx2, "VALIDATIONPROVIDER", "EMAIL", errorContent ) )
					return false;

			// Validation_items auslesen
			final List<Node> itemListe = tempNodeSub.selectNodes( "./validation_item" );
			// valueOf always returns a string, so the value and check-tool lists get one element
			// per item. The status list only gets an element when the item has a status element,
			// so it can be shorter than the other two.
			final ArrayList<String> itemValueListe = new ArrayList<String>();
			final ArrayList<String> itemCheckListe = new ArrayList<String>();
			final ArrayList<String> itemStatusListe = new ArrayList<String>();
			for ( Node node : itemListe ) {
				String errorMessage;
				errorMessage = node.valueOf( "@V" );
				final String itemValue = errorMessage;
				if ( errorMessage != null )
					itemValueListe.add( errorMessage );
				errorMessage = node.valueOf( "@check_tool" );
				if ( errorMessage != null )
					itemCheckListe.add( errorMessage );
				final Node eTempNode = node.selectSingleNode( "./status" );
				if ( eTempNode != null ) {
					errorMessage = eTempNode.valueOf( "@V" );
					if ( errorMessage != null )
						itemStatusListe.add( errorMessage );
					// Only ERROR messages are stored per item here. For other statuses, only the
					// status text itself goes into the status list.
					if ( "ERROR".equals( errorMessage ) ) {
						final List<Node> messageListeSub = eTempNode.selectNodes( "./error/error_message" );
						for ( Node messageNode : messageListeSub ) {
							final String nachricht = messageNode.valueOf( "@V" );
							if ( nachricht != null ) {
								// Nachricht umbrechen
								messageList = doLineWrap( nachricht, 80 );
								// und abspeichern
								if ( !logEntry( sitzung, uci, idx2, function, itemValue, messageList ) )
									return false;
							}
						}
					}
				}
			}
			// und abspeichern
			if ( !logEntry( sitzung, uci, idx2, "VALIDATIONPROVIDER", "ITEMVALUE", itemValueListe ) ) return false;
			if ( !logEntry( sitzung, uci, idx2, "VALIDATIONPROVIDER", "CHECKTOOL", itemCheckListe ) ) return false;
			if ( !logEntry( sitzung, uci, idx2, "VALIDATIONPROVIDER", "STATUS", itemStatusListe ) ) return false;
		}


		// 2.7 CASEERROR etc.

		// Dafür sorgen, dass der Knoten vorhanden ist
		final ArrayList<Node> itemListe = new ArrayList<Node>( xmlDoc.selectNodes( "/root/body/data_container/cases/case/case_admin" ) );
		// Elemente durchgehen
		for ( final Node node : itemListe ) {
			Node eTempNode = node.selectSingleNode( "./guid" );
			String errorContent;
			if ( eTempNode != null ) {
				errorContent = eTempNode.valueOf( "@V" );

				if ( errorContent != null ) {

					// Untersuchen, ob ERRORKNOTEN vorhanden sind
					knListe = node.selectNodes( "./protocol/validation_item/status[@V=\"ERROR\"]/error/error_message" );
					if ( !knListe.isEmpty() ) {
						// Geraten wir in ifs, so extrahieren wir zumindest schonmal die zugehörige ID
						// und machen die GUID konform

						// GUID speichern
						// Erst führende { entfernen
						int laenge = errorContent.length();
						// This uses the same brace stripping as the document id: "{ab-12}" becomes
						// "AB-12". The stripped GUID is the unterP subscript for the CASEERROR
						// lines below.
						if ( !errorContent.isEmpty() && errorContent.charAt( 0 ) == '{' ) {
							errorContent = errorContent.substring( 1, laenge );
						}

						// Dann abschliessende } entfernen
						if ( laenge > 1 && errorContent.charAt( laenge - 2 ) == '}' ) {
							errorContent = errorContent.substring( 0, laenge - 2 );
						}

						// Und grossbuchstaben verwenden
						errorContent = errorContent.toUpperCase();
					}

					// Die Fehlerknoten durchgehen und abspeichern
					for ( Node node1 : knListe ) {
						String errorMessage = node1.valueOf( "@V" );
						if ( errorMessage != null ) {

							// Nachricht umbrechen
							messageList = doLineWrap( errorMessage, 80 );
							// und abspeichern
							if ( !logEntry( sitzung, uci, idx2, "CASEERROR", errorContent, messageList ) )
								return false;
						}
					}

					// Untersuchen, ob WARNINGSKNOTEN vorhanden sind
					knListe = node.selectNodes( "./protocol/validation_item/status[@V=\"WARNING\"]/error/error_message" );
					if ( !knListe.isEmpty() ) {
						// Geraten wir in ifs, so extrahieren wir zumindest schonmal die zugehörige ID
						// und machen die GUID konform

						// GUID speichern
						// Erst führende { entfernen
						int laenge = errorContent.length();
						// errorContent may already have been normalised by the ERROR block above.
						// In that case this runs the same steps again on that value.
						if ( !errorContent.isEmpty() && errorContent.charAt( 0 ) == '{' ) {
							errorContent = errorContent.substring( 1, laenge );
						}

						// Dann abschliessende } entfernen
						if ( laenge > 1 && errorContent.charAt( laenge - 2 ) == '}' ) {
							errorContent = errorContent.substring( 0, laenge - 2 );
						}

						// Und grossbuchstaben verwenden
						errorContent = errorContent.toUpperCase();
					}

					// Die Fehlerknoten durchgehen und abspeichern
					for ( Node node1 : knListe ) {
						String errorMessage = node1.valueOf( "@V" );
						if ( errorMessage != null ) {

							// Nachricht umbrechen
							messageList = doLineWrap( errorMessage, 80 );
							// und abspeichern
							if ( !logEntry( sitzung, uci, idx2, "CASEWARNING", errorContent, messageList ) )
								return false;
						}
					}
				}
			}
		}




		// Abschliessend noch den Nachricht-Knoten auslesen
		tempNode = xmlDoc.selectSingleNode( "/root/body/nachricht" );
		if ( tempNode != null ) {
			// Nachricht auslesen und abspeichern
			final String errorContent = tempNode.getText();

			if ( errorContent != null ) {
				// Nachricht umbrechen
				final List<String> messageList2 = doLineWrap( errorContent, 80 );
				// und abspeichern
				if ( !logEntry( sitzung, uci, idx2, "PROVIDER", "NACHRICHT", messageList2 ) )
					return false;
			}
		}

		return true;

	}

	/**
	 * Analysiert den XML-Code eines Quality Service Rückgabecodes und legt die Fehlerdaten in
	 * der Datenbank ab
	 *
	 * @param sitzung Eine Abasitzung
	 * @param uci     Eine UCI für die Verbindung mit der Datenbank
	 * @param idx     Eine Id für den Temp-Knoten
	 * @param xmlDoc  Document mit qspb XML Code
	 */
	@SuppressWarnings("unchecked")
	public static boolean parseFehlernachricht( final EVAConnector sitzung, final String uci, final String idx, Document xmlDoc ) {

		// variablen
		String mumpsIndex;
		String fehlerCode, fehlerText, fehlerMessage;
		final ArrayList<String> messageList = new ArrayList<String>();

		// Index für den Temp-Knoten ausbauen
		mumpsIndex = idx.replace( ";", "\",\"" );
		mumpsIndex = "\"" + mumpsIndex + "\"";

		// Passende Nodeliste erstellen
		final List<Node> knListe = xmlDoc.selectNodes( "/fehlermeldung" );
		// alle Fehlermeldungen parsen
		for ( Node node : knListe ) {
			// Start der Schleife, es werden nun alle Knoten durchlaufen

			// Den Knoten "fehler" auslesen
			final Node eNode = node.selectSingleNode( "./fehler" );
			// Den Knoten "fehlertext" auslesen
			final Node fNode = node.selectSingleNode( "./fehlertext" );

			fehlerCode = null;
			fehlerText = null;
			fehlerMessage = null;

			if ( eNode != null ) {
				fehlerCode = "Fehlercode " + eNode.getText();
			}

			if ( fNode != null ) {
				fehlerText = fNode.getText();
			}

			// Example: code "42" and text "Datei fehlt" become "Fehlercode 42: Datei fehlt". If
			// only one of the two parts is present, that part alone is stored.
			if ( ( fehlerCode != null ) && ( fehlerText != null ) ) {
				fehlerMessage = fehlerCode + ": " + fehlerText;
				// Nachricht umbrechen
				messageList.clear();
				messageList.addAll( doLineWrap( fehlerMessage, 80 ) );
				// und abspeichern
				if ( !logEntry( sitzung, uci, mumpsIndex, "DOCUMENTERROR", "FEHLERMELDUNG", messageList ) )
					return false;
			}

			else if ( fehlerText != null ) {
				// Nachricht umbrechen
				messageList.clear();
				messageList.addAll( doLineWrap( fehlerText, 80 ) );
				// und abspeichern
				if ( !logEntry( sitzung, uci, mumpsIndex, "DOCUMENTERROR", "FEHLERMELDUNG", messageList ) )
					return false;
			}

			else if ( fehlerCode != null ) {
				// Nachricht umbrechen
				messageList.clear();
				messageList.addAll( doLineWrap( fehlerCode, 80 ) );
				// und abspeichern
				if ( !logEntry( sitzung, uci, mumpsIndex, "DOCUMENTERROR", "FEHLERMELDUNG", messageList ) )
					return false;
			}
		}

		return true;
	}

	/**
	 * Speichert die DatenListe zeilenweise in der Datenbank ab
	 *
	 * @param sitzung   Eine Abasitzung
	 * @param uci       Eine UCI für die Verbindung mit der Datenbank
	 * @param mumpsIndex     Eine Id für den Temp-Knoten
	 * @param proto     Einordnung im Protokoll
	 * @param unterP    Einordnung im Protokoll
	 * @param messageList Der Inhalt im Protokoll
	 */
	static boolean logEntry( final EVAConnector sitzung, final String uci, final String mumpsIndex, final String proto, final String unterP, final List<String> messageList ) {
		int i = 1;

		// Anführungszeichen in den Indizes verdoppeln
		final String protoIdx = proto == null ? null : proto.replace( "\"", "\"\"" );
		final String unterPIdx = unterP == null ? null : unterP.replace( "\"", "\"\"" );

		try {
			// Alle Zeilen der Nachricht durchwandern
			for ( String aMessage : messageList ) {

				// erste Zeile
				if ( i == 1 )
					// und schreiben
					sitzung.executeCommand( uci, "S ^QSPB(" + mumpsIndex + ",\"" + protoIdx + "\",\"" + unterPIdx + "\",+$O(^QSPB(" + mumpsIndex + ",\"" + protoIdx + "\",\"" + unterPIdx + "\",\"\"),-1)" + "+" + 1 + "," + 1 + ")=\"" + aMessage + "\"" );

				// zweite und weitere Zeilen
				if ( i > 1 ) {
					sitzung.executeCommand( uci, "S ^QSPB(" + mumpsIndex + ",\"" + protoIdx + "\",\"" + unterPIdx + "\",+$O(^QSPB(" + mumpsIndex + ",\"" + protoIdx + "\",\"" + unterPIdx + "\",\"\"),-1)," + i + ")=\"" + aMessage + "\"" );
				}

				i++;
			}
			return true;
		} catch ( RemoteException | MumpsExecuteException ne ) {
			System.err.println( "Ein Datenbankbefehl schlug fehl: " + ne.getMessage() );
			// This tries to record the failure in the PARSER node as well. The result of that
			// attempt is ignored, and false is returned either way.
			logError( sitzung, uci, mumpsIndex, "Ein Datenbankbefehl schlug fehl: " + ne.getMessage() );
			return false;
		}
	}

	/**
	 * Speichert die Daten in einem Zweigknoten
	 *
	 * @param sitzung   Eine Abasitzung
	 * @param uci       Eine UCI für die Verbindung mit der Datenbank
	 * @param mumpsIndex     Eine Id für den Temp-Knoten
	 * @param proto     Einordnung im Protokoll
	 * @param unterP    Einordnung im Protokoll
	 * @param inhalt    Der Inhalt im Protokoll
	 */
	static boolean logEntry2( final EVAConnector sitzung, final String uci, final String mumpsIndex, final String proto, final String unterP, final String inhalt ) {
		String message;
		int laenge;

		// Nachricht auf 255 Zeichen kappen
		message = inhalt.replace( "\"", "\"\"" );
		laenge = kappLaenge( message );

		try {
			// und speichern
			sitzung.executeCommand( uci, "S ^QSPB(" + mumpsIndex + ",\"" + proto + "\",\"" + unterP + "\",+$O(^QSPB(" + mumpsIndex + ",\"" + proto + "\",\"" + unterP + "\",\"\"),-1)" + "+" + 1 + "," + 1 + ")=\"" + message.substring( 0, laenge ) + "\"" );
			return true;
		} catch ( RemoteException | MumpsExecuteException ne ) {
			System.err.println( "Ein Datenbankbefehl schlug fehl: " + ne.getMessage() );
			logError( sitzung, uci, mumpsIndex, "Ein Datenbankbefehl schlug fehl: " + ne.getMessage() );
			return false;
		}
	}

	/**
	 * Die Länge, auf die ein Text mit verdoppelten Anführungszeichen gekappt wird: höchstens 255
	 * Zeichen, ohne eine einzelne Hälfte eines verdoppelten Anführungszeichens am Ende
	 *
	 * @param text   Der Text mit verdoppelten Anführungszeichen
	 * @return Die Länge des zu speichernden Anfangs
	 */
	private static int kappLaenge( final String text ) {
		if ( text.length() <= 255 ) return text.length();
		int quotes = 0;
		while ( quotes < 255 && text.charAt( 254 - quotes ) == '"' ) quotes++;
		return quotes % 2 == 1 ? 254 : 255;
	}

	/**
	 * Speichert Fehlermeldungen in der temporären QSPB im Knoten "Parser"
	 *
	 * @param sitzung   Eine Abasitzung
	 * @param uci       Eine UCI für die Verbindung mit der Datenbank
	 * @param mumpsIndex     Eine Id für den Temp-Knoten
	 * @param error     Die Fehlermeldung
	 */
	static boolean logError( final EVAConnector sitzung, final String uci, final String mumpsIndex, String error ) {

		int laenge;

		// Fehlermeldung kappen
		error = error.replace( "\"", "\"\"" );
		laenge = kappLaenge( error );

		// Speichern
		try {
			// There is one node per index, so each call overwrites the previous error and only the
			// last one is kept.
			sitzung.executeCommand( uci, "S ^QSPB(\"TEMP\"," + mumpsIndex + ",\"PARSER\",\"ERROR\")=\"" + error.substring( 0, laenge ) + "\"" );
			return true;
		} catch ( RemoteException | MumpsExecuteException ne ) {
			System.err.println( "Ein Datenbankbefehl schlug fehl: " + ne.getMessage() );
			return false;
		}
	}

	/**
	 * Bricht zu lange Strings um und trennt Leerzeichen sauber ab
	 *
	 * @param message  Die zu brechende Nachricht
	 * @param length   Die Linienlänge, nach der die Nachricht umgebrochen werden soll
	 * @return Eine Liste, in der die einzelnen Zeilen stehen
	 */
	static List<String> doLineWrap( String message, int length ) {

		int cut1, cut2, cut1old;
		int i = 0;
		ArrayList<String> result = new ArrayList<String>();


		// Nachricht kommt rein
		message = message.trim();

		do {
			// This repeats until no double space is left, so longer runs of spaces are reduced to
			// one.
			message = message.replace( "  ", " " );
		} while ( message.contains( "  " ) );

		// Quotes are doubled before wrapping, so the line width counts each doubled quote as two
		// characters, and callers can embed the lines directly.
		message = message.replace( "\"", "\"\"" );

		cut1 = 0;
		cut2 = 0;
		cut1old = 0;

		// cut1 is the start of the current line, cut2 walks from space to space, and cut1old is
		// the last space that still fits. Example with length 5: "aa bb cc" gives cut1old=5 and
		// cut2=8, so the result is ["aa bb", "cc"]. An empty message skips the loop and returns an
		// empty list.
		while ( cut2 < message.length() ) {
			// Die Liste mit Zeilenumbrüchen bilden
			// Zeichen der aktuellen Zeile übertragen
			while ( ( cut2 - cut1 ) <= length ) {
				cut1old = cut2;
				cut2 = message.indexOf( " ", cut2 + 1 );
				if ( cut2 == -1 ) {
					cut2 = message.length();
					break;
				}
			}

			// Wenn hier nun eine Trennstelle ist, so setzen wird die Zeile dort um, sonst
			// geben wir die ganze Zeile aus.
			if ( cut1old <= cut1 ) {
				// Kein Leerzeichen passt in die Zeile, das Wort wird ungekürzt ausgegeben
				result.add( message.substring( cut1, cut2 ) );
				cut1 = cut2 + 1;
			} else if ( ( cut2 == message.length() ) && ( ( cut2 - cut1 ) <= length ) ) {
				result.add( message.substring( cut1, cut2 ) );
			} else if ( ( cut2 == message.length() ) && ( ( cut2 - cut1 ) > length ) ) {
				result.add( message.substring( cut1, cut1old ) );
				result.add( message.substring( cut1old + 1, cut2 ) );
			} else {
				result.add( message.substring( cut1, cut1old ) );
				cut1 = cut1old + 1;
				i++;
			}
		}

		return result;
	}
}
