package de.dalredor.EVAJavaCouplingInterface.evaclient.epa;

/**
 * Ein Dokumenttyp der KDL (Klinische Dokumentenklassen-Liste) aus ^PRM("EPA","mapping","KDL",ID,Feld)
 * mit der Dokumentklasse und dem Dokumenttyp, auf die er abgebildet wird.
 */
public class KDLCode extends MappingCode {

	private MappingCode classCode;
	private MappingCode typeCode;

	/** ePA-Klasse (classCode) dieses KDL-Codes oder null */
	public MappingCode getClassCode() {
		return classCode;
	}

	/** ePA-Typ (typeCode) dieses KDL-Codes oder null */
	public MappingCode getTypeCode() {
		return typeCode;
	}

	void setClassCode(MappingCode classCode) {
		this.classCode = classCode;
	}

	void setTypeCode(MappingCode typeCode) {
		this.typeCode = typeCode;
	}
}
