/*
 * Shows a modal dialog that asks for a chart name in a labelled text field under MigLayout, sized
 * 800 by 800 and centred on the owner; Escape disposes it.
 */
package de.dalredor.EVAClient.module.statistik.gui.dialog;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class ChartDialog extends JDialog
{

	private JLabel titleLabel;
	private JTextField titleTextField;

	private JButton erstellenButton;
	private JButton abbrechenButton;

	/**
	 * Does not return until the dialog is closed, because initComponents ends by making the modal
	 * dialog visible.
	 */
	public ChartDialog(Frame owner, List<Image> images)
	{
		initComponents(owner, images);
	}

	private void initComponents(Frame owner, List<Image> images)
	{

		titleLabel = new JLabel("Diagramm Name:");
		titleTextField = new JTextField();
		// Ties the label to the text field so assistive tools read the label as the field's name.
		titleLabel.setLabelFor(titleTextField);

		add(titleLabel);
		add(titleTextField);

		setLayout(new MigLayout());
		setTitle("Diagramm erstellen");
		setSize(new Dimension(800, 800));
		setMinimumSize(new Dimension(200, 200));
		setLocationRelativeTo(owner);
		setIconImages(images);

		JRootPane root = this.getRootPane();
		// Binding on the root pane with WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog
		// whichever child has focus.
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
		root.getActionMap().put("ESCAPE", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});

		setModal(true);
		setVisible(true);
	}
}
