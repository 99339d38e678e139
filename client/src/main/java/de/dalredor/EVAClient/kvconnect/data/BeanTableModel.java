/*
 * Contract for table models that hold a list of beans: row lookup by index or ID, bulk add, remove
 * and replace, lowest ID, row tooltips and style reset.
 */
package de.dalredor.EVAClient.kvconnect.data;

import java.util.List;

public interface BeanTableModel {

	public AbstractBean getBean(int rowIndex);

	public List<AbstractBean> getBeans();

	public void removeAll(List<String> ids);

	public void addAll(List<AbstractBean> beans, boolean restoreSort);

	public void replaceAll(List<AbstractBean> beans);

	public int getRowForID(String identifier);
	
	public long getLowestID();

	public String getRowToolTipText(AbstractBean abstractBean);

	public void resetCellStyle();
	
}
