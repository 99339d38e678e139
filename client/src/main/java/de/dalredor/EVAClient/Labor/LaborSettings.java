/*
 * Holds the persisted settings of the lab view: the graph range in days (default 180) and the
 * split-pane divider position (default 0.5). Each is kept in a ByReference that is registered with
 * the superclass under a key. Reads and writes of the divider position stay within 0 to 1.
 */
package de.dalredor.EVAClient.Labor;

import de.dalredor.EVAClient.configuration.ByReference;
import de.dalredor.EVAClient.configuration.ConfigurableObject;
import de.dalredor.EVAClient.configuration.ConfigurableObjectException;

public class LaborSettings extends ConfigurableObject {
	private final ByReference<Integer> graphRangeInDays = new ByReference<Integer>(180);
	private final ByReference<Double> splitPanePosition = new ByReference<Double>(0.5);
	
	public LaborSettings(String identifier) throws ConfigurableObjectException {
		super(identifier);
		
		// The same ByReference holders are passed to addSetting and read by the getters, so both
		// see the current value.
		addSetting("GraphRangeInDays", "GraphRangeInDays", graphRangeInDays, 180);
		addSetting("SplitPanePosition", "SplitPanePosition", splitPanePosition, 0.5);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	public int getGraphRangeInDays() {
		return graphRangeInDays.value;
	}

	public void setGraphRangeInDays(int graphRangeInDays) {
		this.graphRangeInDays.value = graphRangeInDays;
	}

	public double getSplitPanePosition() {
		// Values out of range fall back to 0.5 on both reading and writing. For example, a stored
		// 1.3 reads as 0.5.
		if (splitPanePosition.value < 0.0 || splitPanePosition.value > 1.0) {
			return 0.5;
		} else {
			return splitPanePosition.value;
		}
	}

	public void setSplitPanePosition(double splitPanePosition) {
		this.splitPanePosition.value = (splitPanePosition < 0.0 || splitPanePosition > 1.0) ? 0.5 : splitPanePosition;
	}
	
}
