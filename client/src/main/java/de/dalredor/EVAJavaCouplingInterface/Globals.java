package de.dalredor.EVAJavaCouplingInterface;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Ein Teilbaum einer Globale: Name (ohne ^), die Subskripte seiner Basis und die Knoten darunter
 * (jeder mit Subskripten relativ zur Basis; leere Subskripte = die Basis selbst).
 */
public class Globals implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Ordnung wie in M: kanonische Zahlen numerisch vor Texten */
	static final Comparator<Global> NUMERICAL_ORDER = (a, b) -> {
		String[] x = a.getIndizes();
		String[] y = b.getIndizes();
		for (int i = 0; i < Math.min(x.length, y.length); i++) {
			int c = compareSubscripts(x[i], y[i]);
			if (c != 0) {
				return c;
			}
		}
		return Integer.compare(x.length, y.length);
	};

	private final String name;
	private final String[] indizes;
	private final ArrayList<Global> globals = new ArrayList<>();

	public Globals(String name, String[] indizes) {
		this.name = name;
		this.indizes = indizes == null ? new String[0] : indizes;
	}

	public String getName() {
		return name;
	}

	public String[] getIndizes() {
		return indizes;
	}

	public List<Global> getGlobals() {
		return globals;
	}

	public void ensureCapacity(int capacity) {
		globals.ensureCapacity(capacity);
	}

	public void addGlobal(Global global) {
		globals.add(global);
	}

	/** liefert den Knoten zu den Subskripten, legt ihn bei Bedarf an */
	public Global addGlobal(String... subindizes) {
		for (Global global : globals) {
			if (Arrays.equals(global.getIndizes(), subindizes)) {
				return global;
			}
		}
		Global global = new Global(subindizes);
		globals.add(global);
		return global;
	}

	/** Wert des Knotens zu den Subskripten oder null */
	public String getValueFromSubindizes(String... subindizes) {
		for (Global global : globals) {
			if (Arrays.equals(global.getIndizes(), subindizes)) {
				return global.getValue();
			}
		}
		return null;
	}

	public List<Global> getGlobalsNumericallyOrdered() {
		List<Global> list = new ArrayList<>(globals);
		list.sort(NUMERICAL_ORDER);
		return list;
	}

	/** Baum der Knoten; die Wurzel ist die Basis */
	public GlobalMap getGlobalMap() {
		GlobalMap root = new GlobalMap(indizes.length > 0 ? indizes[indizes.length - 1] : name);
		for (Global global : globals) {
			GlobalMap node = root;
			for (String subindex : global.getIndizes()) {
				node = node.getGlobalMap().computeIfAbsent(subindex, GlobalMap::new);
			}
			node.setValue(global);
		}
		return root;
	}

	public Globals getDeepCopy() {
		Globals copy = new Globals(name, indizes.clone());
		for (Global global : globals) {
			copy.addGlobal(global.getIndizes().clone()).setValue(global.getValue());
		}
		return copy;
	}

	private static int compareSubscripts(String a, String b) {
		BigDecimal x = canonicNumber(a);
		BigDecimal y = canonicNumber(b);
		if (x != null && y != null) {
			return x.compareTo(y);
		}
		if (x != null || y != null) {
			return x != null ? -1 : 1;
		}
		return a.compareTo(b);
	}

	private static BigDecimal canonicNumber(String s) {
		if (!s.matches("-?(0|[1-9][0-9]*)?(\\.[0-9]*[1-9])?") || s.isEmpty() || s.equals("-") || s.equals("-0")) {
			return null;
		}
		return new BigDecimal(s.startsWith(".") || s.startsWith("-.") ? s.replace(".", "0.") : s);
	}
}
