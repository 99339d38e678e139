package de.dalredor.EVAJavaCouplingInterface.evaclient.epa;

/**
 * Ein Code der ePA-Metadaten (z. B. eine Dokumentklasse) aus
 * ^PRM("EPA","mapping","DocumentEntry",Eigenschaft,ID,Feld).
 */
public class MappingCode {

	private String code;
	private String codeSystem;
	private String displayName = "";
	private String description = "";
	private boolean deprecated;

	public String getCode() {
		return code;
	}

	public String getCodeSystem() {
		return codeSystem;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	/** veraltet, nicht mehr für neue Dokumente */
	public boolean isDeprecated() {
		return deprecated;
	}

	/** übernimmt ein Feld des Globals; false bei unbekanntem Feld */
	boolean setField(String field, String value) {
		switch (field) {
			case "code" -> code = value;
			case "codeSystem" -> codeSystem = value;
			case "displayName" -> displayName = value;
			case "description" -> description = value;
			case "deprecated" -> deprecated = value.equals("1") || value.equalsIgnoreCase("true");
			default -> {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return displayName;
	}
}
