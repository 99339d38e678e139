/*
 * Holds one vaccine product's identifiers and dose count, its links to a vaccine type, a target
 * and manufacturers by ID, and its Ziffern fields. All are set in the constructor and exposed
 * through getters only. getVaccineType resolves the stored type ID against the list that
 * InaMainPanel supplies at call time.
 */
package de.dalredor.EVAClient.module.impfnachweis.data;

import de.dalredor.EVAClient.module.impfnachweis.gui.InaMainPanel;

import java.util.List;

public class Product {

	private int id;
	private String name;
	private String code;
	private int totalDoses;
	private int vaccineTypeId;
	private int targetId;
	private List<Integer> manufacturers;
	private String ziffernkasse;
	/**
	 * Kept beside the plain ziffernkasse string; both are stored exactly as passed, and nothing
	 * ties one to the other.
	 */
	private String[][] ziffernKasseArray;
	private String ziffernhzv;
	private String ziffernprivat;
	
	public Product(int id, String name, String code, int totalDoses, int vaccineTypeId, int target, List<Integer> manufacturers, String ziffernkasse, String[][] ziffernkasseArray,
			String ziffernhzv, String ziffernprivat) {
		this.id = id;
		this.name = name;
		this.code = code;
		this.totalDoses = totalDoses;
		this.vaccineTypeId = vaccineTypeId;
		// The constructor parameter target becomes targetId.
		this.targetId = target;
		this.manufacturers = manufacturers;
		this.ziffernkasse = ziffernkasse;
		this.ziffernKasseArray = ziffernkasseArray;
		this.ziffernhzv = ziffernhzv;
		this.ziffernprivat = ziffernprivat;
	}

	/**
	 * Linear search that returns the first type whose ID equals vaccineTypeId, or null when none
	 * matches. The result depends on whatever list InaMainPanel holds at the moment of the call.
	 */
	public VaccineType getVaccineType() {
		VaccineType vaccineTypeUsed = null;
		for (VaccineType vt : InaMainPanel.getListVaccineTypes()) {
			if (vt.getId() == vaccineTypeId) {
				vaccineTypeUsed = vt;
				break;
			}
		}
		return vaccineTypeUsed;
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
	public int getTotalDoses() {
		return totalDoses;
	}
	public int getVaccineTypeId() {
		return vaccineTypeId;
	}
	public int getTargetId() {
		return targetId;
	}
	public List<Integer> getManufacturers() {
		return manufacturers;
	}
	public String getZiffernkasse() {
		return ziffernkasse;
	}

	public  String[][] getZiffernKasseArray() {
		return ziffernKasseArray;
	}

	public String getZiffernhzv() {
		return ziffernhzv;
	}

	public String getZiffernprivat() {
		return ziffernprivat;
	}
}
