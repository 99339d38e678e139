package de.dalredor.EVAJavaCouplingInterface;

import java.io.Serializable;

/**
 * Ein Knoten einer Globale: seine Subskripte unterhalb der Basis von {@link Globals} und sein Wert.
 */
public class Global implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String[] indizes;
	private String value;

	public Global(String[] indizes) {
		this.indizes = indizes == null ? new String[0] : indizes;
	}

	public String[] getIndizes() {
		return indizes;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
