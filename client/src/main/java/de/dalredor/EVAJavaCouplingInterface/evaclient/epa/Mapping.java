/*
 * Loads the ePA metadata codes once into static state shared by every caller: one code list per
 * document property, plus the KDL codes, each linked to its class code and type code. The getters
 * return data only after initialize has succeeded; if it never has, they give empty lists. Loading
 * fills local maps first and moves them into the static fields only at the end, so a failure keeps
 * the previous contents and leaves initialized false.
 */
package de.dalredor.EVAJavaCouplingInterface.evaclient.epa;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

/**
 * Die Codes der ePA-Metadaten, einmal aus der Datenbank geladen:
 * ^PRM("EPA","mapping","DocumentEntry",Eigenschaft,ID,Feld) und ^PRM("EPA","mapping","KDL",ID,Feld)
 * (Felder code, codeSystem, displayName, description, deprecated; bei KDL zusätzlich classCode und
 * typeCode als Code der Klasse bzw. des Typs).
 */
public class Mapping {

	/** Eigenschaften eines ePA-Dokuments; der Indexname ist das Subskript in den Globals */
	public enum EPADocumentProperty {
		CLASS_CODE("classCode"), TYPE_CODE("typeCode"), FORMAT_CODE("formatCode"), EVENT_CODE("eventCode"), LANGUAGE_CODE("languageCode");

		private final String indexName;

		EPADocumentProperty(String indexName) {
			this.indexName = indexName;
		}

		public String getIndexName() {
			return indexName;
		}
	}

	private static final EnumMap<EPADocumentProperty, List<MappingCode>> mappingCodes = new EnumMap<>(EPADocumentProperty.class);
	private static final List<KDLCode> kdlCodes = new ArrayList<>();
	/**
	 * Set only after a complete load; afterwards initialize returns true without contacting the
	 * server.
	 */
	private static boolean initialized;

	private Mapping() {
	}

	/** lädt die Codes beim ersten Aufruf; false, wenn das Laden fehlschlug */
	public static synchronized boolean initialize(EVAConnector connector, String uci) {
		if (initialized) {
			return true;
		}
		try {
			EnumMap<EPADocumentProperty, List<MappingCode>> codes = new EnumMap<>(EPADocumentProperty.class);
			for (EPADocumentProperty property : EPADocumentProperty.values()) {
				// The list keeps the order in which lade first met each ID.
				codes.put(property, new ArrayList<>(lade(connector, uci, MappingCode::new, 2, "EPA", "mapping", "DocumentEntry", property.getIndexName()).values()));
			}
			LinkedHashMap<String, KDLCode> kdl = lade(connector, uci, KDLCode::new, 2, "EPA", "mapping", "KDL");
			Map<String, String[]> zuordnung = new LinkedHashMap<>();
			for (Global global : connector.getGlobals(uci, "PRM", 2, "EPA", "mapping", "KDL").getGlobals()) {
				String[] indizes = global.getIndizes();
				// Only nodes of depth two named ID,classCode or ID,typeCode are used; slot 0 holds
				// the class code value and slot 1 the type code value, e.g. ID 7 with only
				// typeCode X gives {null, X}.
				if (indizes.length == 2 && (indizes[1].equals("classCode") || indizes[1].equals("typeCode"))) {
					zuordnung.computeIfAbsent(indizes[0], k -> new String[2])[indizes[1].equals("classCode") ? 0 : 1] = global.getValue();
				}
			}
			for (Map.Entry<String, String[]> entry : zuordnung.entrySet()) {
				KDLCode kdlCode = kdl.get(entry.getKey());
				// Links the KDL code to the property code whose code value matches, or to null if
				// there is none.
				kdlCode.setClassCode(suche(codes.get(EPADocumentProperty.CLASS_CODE), entry.getValue()[0]));
				kdlCode.setTypeCode(suche(codes.get(EPADocumentProperty.TYPE_CODE), entry.getValue()[1]));
			}
			// The static fields are replaced only here, after every server call has succeeded.
			mappingCodes.clear();
			mappingCodes.putAll(codes);
			kdlCodes.clear();
			kdlCodes.addAll(kdl.values());
			initialized = true;
		} catch (RemoteException | MumpsExecuteException e) {
			connector.getLogger().log(java.util.logging.Level.WARNING, "ePA-Metadaten konnten nicht geladen werden", e);
		}
		return initialized;
	}

	private static <T extends MappingCode> LinkedHashMap<String, T> lade(EVAConnector connector, String uci, java.util.function.Supplier<T> neu, int tiefe, String... subs)
			throws RemoteException, MumpsExecuteException {
		LinkedHashMap<String, T> map = new LinkedHashMap<>();
		for (Global global : connector.getGlobals(uci, "PRM", tiefe, subs).getGlobalsNumericallyOrdered()) {
			String[] indizes = global.getIndizes();
			// Groups the depth-two nodes ID,field into one code object per ID, created through the
			// supplier when the ID first appears; nodes at other depths or without a value are
			// skipped. For example, nodes (3,code)=A and (3,displayName)=B make one entry 3 with
			// both fields set.
			if (indizes.length == 2 && global.getValue() != null) {
				map.computeIfAbsent(indizes[0], k -> neu.get()).setField(indizes[1], global.getValue());
			}
		}
		return map;
	}

	/**
	 * Linear search returning the first code with an equal code value; a null code never matches.
	 */
	private static MappingCode suche(List<MappingCode> codes, String code) {
		for (MappingCode mappingCode : codes) {
			if (code != null && code.equals(mappingCode.getCode())) {
				return mappingCode;
			}
		}
		return null;
	}

	public static List<MappingCode> getMappingCodes(EPADocumentProperty property) {
		// A missing property yields a new empty list, which is not stored.
		return mappingCodes.getOrDefault(property, new ArrayList<>());
	}

	public static List<KDLCode> getKDLCodes() {
		// Returns the shared list itself; a later successful load clears and refills it.
		return kdlCodes;
	}
}
