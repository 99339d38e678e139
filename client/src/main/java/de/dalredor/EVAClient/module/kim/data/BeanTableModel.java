/*
 * Interface for table models holding message beans, with row lookup by message ID string and bulk
 * add, remove and replace.
 */
package de.dalredor.EVAClient.module.kim.data;

import java.util.List;

public interface BeanTableModel {
    AbstractBean getBean(int row);

    List<AbstractBean> getBeans();

    void removeAll(List<String> msgIDs);

    void addAll(List<AbstractBean> beans, boolean toFront);

    void replaceAll(List<AbstractBean> beans);

    int getRowForID(String msgID);

    long getLowestID();
}
