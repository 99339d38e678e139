/*
 * Holds one manufacturer's id, name, code, oid and product IDs, all set once in the constructor
 * and exposed through getters only.
 */
package de.dalredor.EVAClient.module.impfnachweis.data;

import java.util.List;

public class Manufacturer {

	private int id;
	private String name;
	private String code;
	private String oid;
	/**
	 * Stored and returned by reference, so changes to the caller's list show up here.
	 */
	private List<Integer> products;
	
	public Manufacturer(int id, String name, String code, String oid, List<Integer> products) {
		this.id = id;
		this.name = name;
		this.code = code;
		this.oid = oid;
		this.products = products;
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

	public List<Integer> getProducts() {
		return products;
	}

}
