/*
 * Shows the statistics settings as six option pages in a JIDE multi-page dialog. The static
 * showOptionsDialog builds the pages into the static fields pages and model, and saveSettings
 * reads those same fields, so showOptionsDialog must run first. The OK button and the F9 key save
 * every page and then close the dialog. Cancel and Escape close it without saving.
 */
package de.dalredor.EVAClient.module.statistik.gui.dialog;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.MultiplePageDialog;
import com.jidesoft.dialog.PageList;
import com.jidesoft.plaf.UIDefaultsLookup;

import de.dalredor.EVAClient.module.statistik.Statistik;
import de.dalredor.EVAClient.module.statistik.gui.options.BGOptionPage;
import de.dalredor.EVAClient.module.statistik.gui.options.GeneralOptionPage;
import de.dalredor.EVAClient.module.statistik.gui.options.HESTOptionPage;
import de.dalredor.EVAClient.module.statistik.gui.options.LSOptionPage;
import de.dalredor.EVAClient.module.statistik.gui.options.MESTOptionPage;
import de.dalredor.EVAClient.module.statistik.gui.options.OptionPage;
import de.dalredor.EVAClient.module.statistik.gui.options.SALTEROptionPage;
import de.dalredor.EVAClient.module.statistik.util.Constants;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * Dialog für die Statistik-Einstellungen. Enthält mehrere {@link OptionPage}-Objekte.
 * Innerhalb von {@link OptionsDialog#showOptionsDialog(Frame, List, int)} wird eine
 * Multiple-Page geöffnet.
 */
public class OptionsDialog extends MultiplePageDialog
{

	/** Listenmodell für die {@link PageList} */
	private static PageList model;
	/** Option pages, die dem Dialog hinzugefügt werden */
	private static OptionPage[] pages;

	/** Standardkonstruktor. */
	public OptionsDialog(Frame owner, String title) throws HeadlessException
	{
		super(owner, title);
	}

	/**
	 * Styles the content, index and button panels only when the superclass has created them. It
	 * then adds Escape and F9 key bindings that work anywhere in the window.
	 */
	@Override
	protected void initComponents()
	{
		super.initComponents();
		if (getContentPanel() != null)
		{
			getContentPanel().setBorder(
					BorderFactory.createCompoundBorder(
							BorderFactory.createEmptyBorder(10, 10, 0, 10),
							BorderFactory.createRaisedBevelBorder()));
		}
		if (getIndexPanel() != null)
		{
			getIndexPanel().setBackground(getBackground());
		}
		if (getButtonPanel() != null)
		{
			getButtonPanel()
					.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		}

		JRootPane root = getRootPane();
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
		root.getActionMap().put("ESCAPE", new AbstractAction()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		// F9 saves all pages and closes the dialog, like OK, but leaves the dialog result unset.
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "ENTER");
		root.getActionMap().put("ENTER", new AbstractAction()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				saveSettings();
				dispose();
			}
		});
	}

	@Override
	public ButtonPanel createButtonPanel()
	{
		// Puts custom actions on the superclass's OK and CANCEL buttons and hides APPLY. Each
		// button is looked up by name, so a missing name would fail on the JButton cast.
		ButtonPanel buttonPanel = super.createButtonPanel();
		AbstractAction okAction = new AbstractAction(
				UIDefaultsLookup.getString("OptionPane.okButtonText"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				saveSettings();
				// The dialog result is 0 for OK and -1 for Cancel.
				setDialogResult(0);
				setVisible(false);
				dispose();
			}
		};
		AbstractAction cancelAction = new AbstractAction(
				UIDefaultsLookup.getString("OptionPane.cancelButtonText"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setDialogResult(-1);
				setVisible(false);
				dispose();

			}
		};

		((JButton) buttonPanel.getButtonByName("OK"))
				.setAction(okAction);
		((JButton) buttonPanel.getButtonByName("CANCEL"))
				.setAction(cancelAction);
		((JButton) buttonPanel.getButtonByName("APPLY"))
				.setVisible(false);

		// Uses the same action objects as the dialog's default and cancel actions, so those paths
		// behave like the buttons.
		setDefaultCancelAction(cancelAction);
		setDefaultAction(okAction);

		return buttonPanel;
	}

	@Override
	public Dimension getPreferredSize()
	{
		// The size scales with Statistik.skalierung and is truncated to int. For example, a factor
		// of 1.25 gives 1250 by 750.
		return new Dimension((int) (1000 * Statistik.skalierung),
				(int) (600 * Statistik.skalierung));
	}

	/** Methode, um den Dialog zu öffnen. */
	public static void showOptionsDialog(Frame owner, List<Image> images,
			int pageNumber)
	{
		MultiplePageDialog dialog = new OptionsDialog(owner,
				"Statistik-Einstellungen");
		dialog.setStyle(3);
		dialog.setDefaultCloseOperation(MultiplePageDialog.DISPOSE_ON_CLOSE);
		dialog.setIconImages(images);
		dialog.setLocation(dialog.getParent().getLocation());
		// Each call replaces the static model and pages. saveSettings on any instance therefore
		// works on the pages of the most recent call.
		model = new PageList();
		pages = new OptionPage[6];
		pages[0] = new LSOptionPage("Leistungs-Statistik", Constants.LS_ICON_BIG);
		pages[1] = new MESTOptionPage("Medikamenten-Statistik",
				Constants.MEST_ICON_BIG);
		pages[2] = new HESTOptionPage("Heilmittel-Statistik",
				Constants.HEST_ICON_BIG);
		pages[3] = new SALTEROptionPage("Alters-Statistik",
				Constants.SALTER_ICON_BIG);
		pages[4] = new BGOptionPage("BG-Statistik", Constants.BG_ICON_BIG);
		pages[5] = new GeneralOptionPage("Allgemein",
				Constants.SETTINGS_ICON_BIG);
		// The append order fixes how pageNumber maps to pages: 0 is LS, 1 is MEST, 2 is HEST, 3 is
		// SALTER, 4 is BG and 5 is General.
		for (int i = 0; i < 6; i++)
		{
			model.append(pages[i]);
		}

		dialog.setPageList(model);
		dialog.pack();
		// pageNumber must be from 0 to 5, or the array access throws.
		model.setCurrentPage(pages[pageNumber]);
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	/**
	 * Speichert die Einstellungen aller Optionsseiten.
	 */
	public void saveSettings()
	{
		// Saves the pages in array order. If showOptionsDialog has not run, pages is null and this
		// throws.
		pages[0].saveSettings();
		pages[1].saveSettings();
		pages[2].saveSettings();
		pages[3].saveSettings();
		pages[4].saveSettings();
		pages[5].saveSettings();
	}
}
