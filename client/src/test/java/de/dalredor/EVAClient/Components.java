package de.dalredor.EVAClient;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The components inside a window or panel for the tests, depth first in the order they were added.
 */
public final class Components {

	private Components() {
	}

	/** the components of the type inside root (root itself not) */
	public static <T> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : root.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(all((Container) component, type));
			}
		}
		return found;
	}

	/** the first of them that passes the test, or null */
	public static <T> T find(Container root, Class<T> type, Predicate<T> test) {
		return all(root, type).stream().filter(test).findFirst().orElse(null);
	}
}
