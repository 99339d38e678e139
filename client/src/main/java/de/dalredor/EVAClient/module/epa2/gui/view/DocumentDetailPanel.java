/*
 * Empty view panel with no components or behaviour of its own.
 */
package de.dalredor.EVAClient.module.epa2.gui.view;

import javax.swing.JPanel;

public class DocumentDetailPanel extends JPanel implements ViewPanel {}
