// Stand-in for JIDE's TreeUtils: tree helpers the client calls.
package com.jidesoft.tree;

import javax.swing.JTree;

public class TreeUtils {

  private TreeUtils() {
  }

  /** Expands every node of the tree. */
  public static void expandAll(JTree tree) {
    for (int row = 0; row < tree.getRowCount(); row++) {
      tree.expandRow(row);
    }
  }
}
