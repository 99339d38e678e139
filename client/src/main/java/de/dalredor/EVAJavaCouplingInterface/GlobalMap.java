package de.dalredor.EVAJavaCouplingInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Baumsicht auf {@link Globals}: ein Knoten mit seinem Wert (falls gesetzt) und seinen
 * Unterknoten nach Subskript.
 */
public class GlobalMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String key;
	private Global value;
	private final TreeMap<String, GlobalMap> globalMap = new TreeMap<>();

	public GlobalMap() {
		this(null);
	}

	public GlobalMap(String key) {
		this.key = key;
	}

	/** Subskript dieses Knotens */
	public String getKey() {
		return key;
	}

	/** der Knoten selbst, null wenn er keinen Wert hat */
	public Global getValue() {
		return value;
	}

	void setValue(Global value) {
		this.value = value;
	}

	public TreeMap<String, GlobalMap> getGlobalMap() {
		return globalMap;
	}

	/** Unterknoten zum Subskript oder null */
	public GlobalMap get(String subindex) {
		return globalMap.get(subindex);
	}

	public int size() {
		return globalMap.size();
	}

	/** alle Knoten mit Wert in diesem Teilbaum */
	public List<Global> getAllGlobals() {
		List<Global> list = new ArrayList<>();
		collect(list);
		return list;
	}

	/** alle Knoten mit Wert in diesem Teilbaum, Subskripte numerisch vor Text sortiert */
	public List<Global> getAllGlobalsNumericallyOrdered() {
		List<Global> list = getAllGlobals();
		list.sort(Globals.NUMERICAL_ORDER);
		return list;
	}

	private void collect(List<Global> list) {
		if (value != null) {
			list.add(value);
		}
		for (Map.Entry<String, GlobalMap> entry : globalMap.entrySet()) {
			entry.getValue().collect(list);
		}
	}
}
