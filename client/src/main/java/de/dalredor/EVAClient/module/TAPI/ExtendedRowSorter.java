/*
 * Sorts table rows with one comparator for every column. JLabel cells are compared by their text,
 * and all other values by their string form.
 */
package de.dalredor.EVAClient.module.TAPI;

import java.io.Serializable;
import java.util.Comparator;

import javax.swing.JLabel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class ExtendedRowSorter extends TableRowSorter<TableModel> {

    protected ExtendedComparator xcomparator = new ExtendedComparator();

    public ExtendedRowSorter(final TableModel model) {
        super(model);
    }

    @Override
    public Comparator<?> getComparator(final int column) {
        return xcomparator;
    }

    /**
     * Ignored, so the shared comparator cannot be replaced for a single column.
     */
    @Override
    public void setComparator(final int column, final Comparator<?> comparator) {
        //Do nothing
    }

    /**
     * Returning false makes the sorter pass the raw model values to the comparator, which is what
     * lets it see JLabel instances. The comparison is character by character, so "10" sorts before
     * "9".
     */
    @Override
    protected boolean useToString(final int column) {
        return false;
    }

    protected static class ExtendedComparator implements Comparator<Object>, Serializable {
        @Override
        public int compare(final Object o1, final Object o2) {
            if ((o1 instanceof JLabel) && (o2 instanceof JLabel)) {
                return compare(((JLabel) o1).getText(), ((JLabel) o2).getText());
            } else {
                return o1.toString().compareTo(o2.toString());
            }
        }
    }
}
