/*
 * Immutable vaccine-type record: Vaccination matches it by id from a product, shows its name in
 * the confirmation dialog and sends its code as vp.
 */
package de.dalredor.EVAClient.module.impfnachweis.data;

/**
 * Vaccine type with id, name, code and OID.
 */
public class VaccineType {
	private int id;
	private String name;
	private String code;
	private String oid;
	
	public VaccineType(int id, String name, String code, String oid) {
		super();
		this.id = id;
		this.name = name;
		this.code = code;
		this.oid = oid;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getOid() {
		return oid;
	}
	
	
}
