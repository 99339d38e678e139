/*
 * Records telephony call updates to a rotating XML log and later reads such a log back into a
 * plain-text report grouped by call. log writes a summary line plus a raw "tapi" element carrying
 * id, state, origin, valid, dev, src and dst attributes. Formatter wraps that element in a record
 * without escaping it, and its head opens a "log" root. Parser runs Handler over a finished or
 * still-open log file. Handler collects the "tapi" elements per call id and writes the whole
 * report only in endDocument.
 */
package de.dalredor.EVAClient.tapi.core;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.tapi.nat.LINECALLORIGIN;
import de.dalredor.EVAClient.tapi.nat.LINECALLSTATE;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.XMLFormatter;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Logging der {@link TAPICallUpdate TAPICallUpdates}
 *
 */
public class TAPILogger {

	public static final String VERSION = "1.0.0";
	/**
	 * Element name shared by log, Formatter's prefix test and Handler's element filter; changing
	 * it here keeps all three in step.
	 */
	public static final String IDENTIFIER = "tapi";
	public static Logger logger;

	static {
		logger = Logger.getLogger(TAPILogger.class.getName());
		try {
			// Rotates over at most 5 files named tapi.0.log to tapi.4.log, each about 50 KiB, and
			// starts fresh rather than appending on each start.
			FileHandler fh = new FileHandler("./log/tapi.%g.log", 50*1024, 5, false);
			fh.setFormatter(new Formatter());
			// Keeps call records out of the parent handlers, so they reach only the tapi files.
			logger.setUseParentHandlers(false);
			logger.addHandler(fh);
		}
		catch (IOException ex) {
			// If setup fails, the logger stays without a handler and log still runs; its records
			// then go nowhere.
			EVAClient.getStaticLogger().log(Level.WARNING, "TAPILogger konnte nicht initialisiert werden. Informationen über ein- und ausgehende Anrufe werden nicht aufgezeichnet!", ex);
		}
		catch (SecurityException ex) {
			EVAClient.getStaticLogger().log(Level.WARNING, "TAPILogger konnte nicht initialisiert werden. Informationen über ein- und ausgehende Anrufe werden nicht aufgezeichnet!", ex);
		}
	}


	/**
	 * Ausgabe eines eingehenden {@link TAPICallUpdate TAPICallUpdate}
	 * @param update eingehendes TAPICallUpdate
	 * @param local Eigene gemappte Telefonnummer
	 */
	public static void log(TAPICallUpdate update, String local) {
		int callState = update.getCallState();
		LINECALLSTATE callStateNative = LINECALLSTATE.resolve(callState);

		boolean isUpdateValid = update.isValid(local);

		logger.log(Level.INFO, String.format(
				"A call update was triggered - call id (%1$s) - call state (%2$s/%3$s)"
				, update.getCallId(), callStateNative, callState));

		// Level.OFF is the highest level, so this record passes any level filter. The leading
		// "<tapi" lets Formatter embed it as raw XML. %1$s is used for both the opening and
		// closing tag.
		logger.log(Level.OFF, String.format("<%1$s %2$s=\"%3$s\" %4$s=\"%5$s\" %6$s=\"%7$s\" %8$s=\"%9$s\" %10$s=\"%11$s\" %12$s=\"%13$s\" %14$s=\"%15$s\"></%1$s>"
				, IDENTIFIER , Handler.Attribute.id   , update.getCallId()       , Handler.Attribute.state , callState
				, Handler.Attribute.origin , update.getCallOrigin()  , Handler.Attribute.valid , isUpdateValid
				, Handler.Attribute.dev    , local                   , Handler.Attribute.src   , update.getSrcPhoneNumber()
				, Handler.Attribute.dst    , update.getDstPhoneNumber()));
	}

	/**
	 * Hilfsklasse zum Parsen eines aufgezeichneten TAPI-Logs
	 */
	public static class Parser {

		/**
		 * Einlesen des gesammelten TAPILogs
		 * und Auswertung derselbigen.
		 * @param log Gesammeltes, per TAPILogger generiertes Log
		 * @return Auswertung als reiner String
		 */
		public static String parseToString(String log) {
			String rtrnValue = "";

			try {
				// A null path makes new File throw NullPointerException, which is caught below and
				// yields an empty string.
				File logfile = new File(log);
				rtrnValue = _parse(logfile);

			}
			catch (NullPointerException ex) {
				EVAClient.getStaticLogger().log(Level.WARNING, "TAPI Protokoll konnte nicht als String ausgegeben werden.", ex);
			}

			return rtrnValue;
		}

		/**
		 * Einlesen des gesammelten TAPILogs
		 * und Auswertung derselbigen.
		 * @param logfile Gesammeltes, per TAPILogger generiertes Log
		 * @param savefile Zieldokument für die Auswertung
		 */
		public static void parseToFile(String logfile, String savefile) {
			try {
				File logFileInst = new File(logfile);
				String parsed = _parse(logFileInst);
				// _parse returns text even on failure, such as the #ERROR block, so an empty
				// result here means parsing failed without any report.
				if (!parsed.isEmpty()) {
					File saveFileInst = (savefile != null
							? new File(savefile)
								: File.createTempFile("eva_", logFileInst.getName(), logFileInst.getParentFile() ) );
					FileWriter fw = new FileWriter(saveFileInst);
					try {
						fw.write(parsed);
						fw.flush();
					}
					finally {  fw.close();  }
				}
			}
			catch (IOException ex) {
				EVAClient.getStaticLogger().log(Level.WARNING, "TAPI Protokoll konnte nicht in eine Datei geschrieben werden.", ex);
			}
		}

		private static String _parse(File logfile) {
			StringBuffer sbuffer = new StringBuffer();

			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// Stops the parser from resolving external entities named in the log.
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser sp = spf.newSAXParser();
				try {
					// Handler writes into the shared sbuffer only in endDocument, so a failed
					// first parse leaves sbuffer empty for the retry below.
					sp.parse(logfile, new Handler(sbuffer));
				}
				catch (FileNotFoundException ex) {
					sbuffer.append("#ERROR\r\nAngegebene Datei ist kein TAPI Protokoll:\r\n> ");
					sbuffer.append(ex.getMessage()).append("\r\n");
				}
				catch (SAXParseException ex) {
					// Log noch nicht abgeschlossen: Kopie mit schließendem </log> erneut parsen
					File tmp = File.createTempFile(String.valueOf(new Object().hashCode())
							, null);

					// The copy is parsed instead of the live log, which is left unchanged; the
					// closing tag is appended to the copy only.
					RandomAccessFile raf = new RandomAccessFile(tmp, "rw");
					try {
						FileReader fr = new FileReader(logfile);
						try {
							int c = -1;
							while ( ( c=fr.read() ) != -1 )
								raf.write(c);
						}
						finally {  fr.close();  }

						raf.write("</log>\r\n".getBytes());
					}
					finally {  raf.close();  }

					try {
						sp.parse(tmp, new Handler(sbuffer));
					}
					catch (SAXException exc) {  throw new Exception(exc);  }
					catch (IOException exc) {  throw new Exception(exc);  }
					finally {
						// The temp copy is removed right away when possible, otherwise when the
						// JVM exits.
						if (tmp.exists())
							if (!tmp.delete())
								tmp.deleteOnExit();
					}
				}
			}
			catch (Exception ex) {
				EVAClient.getStaticLogger().log(Level.WARNING, "Analyse des TAPI Protokolls aus bisher unbekannten Gründen fehlgeschlagen.", ex);
			}

			return sbuffer.toString();
		}

	}

	/**
	 * Internal SAX Handler
	 * zur Verarbeitung  des aufgezeichneten TAPILogs.
	 */
	public static class Handler extends DefaultHandler {

		private final StringBuffer sbuffer;
		/**
		 * Insertion order keeps calls in the order their first event appears in the log; each list
		 * holds that call's events in file order.
		 */
		private Map<String,List<Map<String,String>>> idMap;

		/**
		 * Only these names are kept from a "tapi" element, and log writes its attributes under the
		 * same names.
		 */
		private enum Attribute { id, state, info, origin, valid, dev, src, dst };

		protected Handler(StringBuffer sbuffer) {
			this.sbuffer = sbuffer;
		}

		@Override
		public void startDocument() throws SAXException {
			// Recreated per document, so a Handler reused for another parse does not carry over
			// calls.
			idMap = new LinkedHashMap<String,List<Map<String,String>>>();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Matches only "tapi" elements, ignoring case; the record, date and level wrappers
			// written by Formatter are skipped.
			if (IDENTIFIER.equalsIgnoreCase(qName)) {
				Map<String,String> logEntry = new HashMap<String,String>();
				for (int i=0; i < attributes.getLength(); i++)
					try {
						String attName = attributes.getQName(i).toLowerCase();
						// Used only as a filter: valueOf throws IllegalArgumentException for
						// unknown names, which the empty catch swallows, so such attributes are
						// dropped.
						Attribute.valueOf(attName);
						logEntry.put(attName, attributes.getValue(i));
					}
					catch (IllegalArgumentException e) { }
				;

				if (!logEntry.isEmpty()) {
					String value = logEntry.get(Attribute.id.toString());
					// An element without an id attribute is grouped under the null key.
					List<Map<String,String>> eventList = (idMap.containsKey(value)
							? idMap.get(value) : new LinkedList<Map<String,String>>());
					eventList.add(logEntry);
					idMap.put(value, eventList);
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException { }

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException { }

		@Override
		public void endDocument() throws SAXException {
			final int LENGTH = 80;
			sbuffer.append(_createSeparatingLine('=', LENGTH)).append("\r\n");
			sbuffer.append(" Evaluation of TAPI log entries:\r\n");
			sbuffer.append(_createSeparatingLine('=', LENGTH)).append("\r\n");

			for (String id : idMap.keySet()) {
				List<Map<String,String>> eventList = idMap.get(id);

				// Scans events until one has both a non-empty dst and origin; if none does, the
				// values of the last event are used.
				String src = "", dst = "", ori = "";
				for (Map<String,String> logEntry : eventList) {
					src = logEntry.get(Attribute.src.toString());
					dst = logEntry.get(Attribute.dst.toString());
					ori = logEntry.get(Attribute.origin.toString());

					if ( !dst.isEmpty() && !ori.isEmpty() )
						break;
				}
				sbuffer.append(System.getProperty("line.separator"));
				// ori holds decimal text, so "128" is parsed to 0x80 and resolves to INBOUND;
				// unmatched values resolve to UNDEFINED.
				sbuffer.append(String.format("(%1$s) : %2$s from (%3$s) to (%4$s)", id, LINECALLORIGIN.resolve(Integer.parseInt(ori)), src, dst));
				sbuffer.append(System.getProperty("line.separator"));
				sbuffer.append(_createSeparatingLine('-', LENGTH)).append("\r\n");

				for (Map<String,String> logEntry : eventList) {
					String valid = logEntry.get(Attribute.valid.toString());
					// A stored state of "256" prints as CONNECTED/0x100, with the valid flag in
					// front.
					int state = Integer.parseInt(logEntry.get(Attribute.state.toString()));
					sbuffer.append(String.format("- (%1$s) %2$s/0x%3$s %n"
							, valid, LINECALLSTATE.resolve(state), Integer.toHexString(state)));
				}

			}

			sbuffer.append("\r\n");
			sbuffer.append(_createSeparatingLine('=', LENGTH)).append("\r\n");
			sbuffer.append(" ").append(TAPILogger.class.getSimpleName())
			.append(" - version ").append(VERSION).append("\r\n");
			sbuffer.append(_createSeparatingLine('=', LENGTH) + "\r\n");
		}

		private String _createSeparatingLine(char c, int count) {
			StringBuffer sb = new StringBuffer(count);
			for (int i=0; i < count; i++)
				sb.append(c);
			return sb.toString();
		}
	}

	public static class Formatter extends XMLFormatter {

		/**
		 * The stamp takes the time of formatting, not the record's own time, and has no zone
		 * offset.
		 */
		private final DateFormat dformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		@Override
		public String format(LogRecord record) {
			String returnValue = "";

			// Only the "tapi" messages from log get this layout; the INFO summary and all others
			// fall back to the standard XMLFormatter layout.
			if (record.getMessage().startsWith("<" + TAPILogger.IDENTIFIER)) {
				StringBuffer sb = new StringBuffer(500);
				sb.append("<record>\r\n");
				sb.append("  <date>");
				_escape(sb, dformat.format(new Date()));
				sb.append("</date>\r\n");
				sb.append("  <level>");
				_escape(sb, record.getLevel().toString());
				sb.append("</level>\r\n");
				if (record.getSourceClassName() != null) {
					sb.append("  <class>");
					_escape(sb, record.getSourceClassName());
					sb.append("</class>\r\n");
				}
				if (record.getSourceMethodName() != null) {
					sb.append("  <method>");
					_escape(sb, record.getSourceMethodName());
					sb.append("</method>\r\n");
				}
				sb.append("  ");
				// The message is inserted unescaped so it stays an element that Handler can read.
				sb.append(record.getMessage());
				sb.append("\r\n");

				if (record.getThrown() != null) {
					sb.append("  <exception>\r\n");
					sb.append("    <message>");
					_escape(sb, record.getThrown().toString());
					sb.append("</message>\r\n");
					sb.append("  </exception>\r\n");
				}

				sb.append("</record>\r\n");
				returnValue = sb.toString();
			}
			else
				returnValue = super.format(record);

			return returnValue;
		}

		@Override
		public String getHead(java.util.logging.Handler h) {
			StringBuffer sb = new StringBuffer("<?xml version=\"1.0\"");
			// Uses the handler's encoding if set, else the platform default; Charset.forName gives
			// the canonical name, and an unknown name is kept as given.
			String encoding = (h!=null? h.getEncoding() : null);
			if (encoding == null) {
				encoding = Charset.defaultCharset().name();
			}

			try {
				Charset cs = Charset.forName(encoding);
				encoding = cs.name();
			}
			catch (Exception ex) { }

			sb.append(" encoding=\"").append(encoding).append("\"");
			sb.append(" standalone=\"no\"?>\r\n");

			// Declares only the root element, which needs no external lookup when parsed.
			sb.append("<!DOCTYPE log [<!ELEMENT log (#PCDATA)>]>\r\n");

			// The root stays open while logging; the parse retry in _parse closes it on a copy
			// when the file ends without it.
			sb.append("<log>\r\n");
			return sb.toString();
		}

		/**
		 * Escapes only <, > and &, which is enough for element text. Null becomes "<null>" and is
		 * written as "&lt;null&gt;".
		 */
		private void _escape(StringBuffer sb, String text) {
			if (text==null)
				text = "<null>";
			for (int i=0; i<text.length(); i++) {
				char ch = text.charAt(i);
				switch (ch) {
				case '<':  sb.append("&lt;");  break;
				case '>':  sb.append("&gt;");  break;
				case '&':  sb.append("&amp;");  break;
				default:  sb.append(ch);
				}
			}
		}
	}
}
