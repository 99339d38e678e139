// Stand-in for the JIDE Pivot class of the same name: the column chooser menu for aggregate tables.
package com.jidesoft.pivot;

import com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer;

public class AggregateTableColumnChooserPopupMenuCustomizer extends TableColumnChooserPopupMenuCustomizer {
}
