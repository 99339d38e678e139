/*
 * Mailbox plugin with the ID MESS: it checks the login state, builds a MessDialog panel, adds a
 * menu and a close button, and loads received and sent messages in the background. init must run
 * first, since it stores the client, connector, logger and UCI used by every later call. createGUI
 * then creates the panel, which getMenu and the menu actions need. Loading runs in two steps:
 * unread messages come first for a quick first view. Then the complete list of received messages,
 * which replaces the unread list, and the list of sent messages load in parallel.
 */
package de.dalredor.EVAClient.module.mess;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Mess implements EVAClientGUIPlugin
{

	private EVAClientInterface			evaClient;
	private EVAConnector				connector;
	private Logger								logger;
	private MessDialog							panel		= null;
	private String								uci;
	private String								title;

	@Override
	public void init(EVAClientInterface evaClient,
			EVAConnector connector,
			Logger logger,
			String parameters)
			throws Exception
	{
		this.evaClient = evaClient;
		this.connector = connector;
		this.logger = logger;

		this.title = this.evaClient.getTitleString(this.isPatientRelated(), this.getPluginName());

		// The plugin refuses to start before login is finished, meaning there is no UCI or the
		// workplace number is 0 or below. The uci field is set only when this check passes.
		if (this.evaClient.getUCI() == null ||
				this.evaClient.getUCI().isEmpty() ||
				this.evaClient.getEIO() <= 0)
		{
			throw new MumpsExecuteException("Login-Vorgang noch nicht abgeschlossen, bitte erst danach in das Nachrichtenmodul wechseln!");
		}
		else
		{
			this.uci = this.evaClient.getUCI();
		}
	}

	@Override
	public String getID()
	{
		return "MESS";
	}

	@Override
	public String getPluginName()
	{
		return "Briefkasten";
	}

	@Override
	public boolean close(boolean autosave)
	{
		// This always returns true, so the close button always closes the plugin.
		return true;
	}

	@Override
	public void save()
	{
		//nichts zu speichern
	}

	@Override
	public JPanel getPanel()
	{
		// The panel is null until createGUI has run.
		return panel;
	}

	@Override
	public JMenu[] getMenu()
	{
		// getMenu reads the panel's current setting and wires its actions to the panel, so it
		// needs createGUI to have run.
		JMenu[] menu = new JMenu[1];
		menu[0] = new JMenu("Nachrichten");
		menu[0].setMnemonic(KeyEvent.VK_R);

		
		//"Arbeitsplatznummern anzeigen"
		boolean isShowEIO = this.panel.isShowEIO();
		final JCheckBoxMenuItem showEIO = new JCheckBoxMenuItem("Arbeitsplatznummern anzeigen",
				Icons.getImageIcon("16", "devices", "video-television"),
				isShowEIO);
		// A ChangeListener fires on every model change of the item, such as arming on hover, not
		// only on selection. setShowEIO may therefore be called again with an unchanged value.
		showEIO.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e)
			{
				Mess.this.panel.setShowEIO(showEIO.isSelected());
			}
		});
		showEIO.setMnemonic(KeyEvent.VK_A);
		menu[0].add(showEIO);

		
		//"Alle Nachrichten als gelesen markieren"
		JMenuItem markAllRead = new JMenuItem("Alle Nachrichten als gelesen markieren",
				Icons.getImageIcon("16", "actions", "mail-mark-read"));
		markAllRead.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Mess.this.panel.markAllRead();
			}
		});
		markAllRead.setMnemonic(KeyEvent.VK_G);
		menu[0].add(markAllRead);

		
		//"Alle gelesenen Nachrichten endgültig löschen"
		JMenuItem deleteAllRead = new JMenuItem("Alle gelesenen Nachrichten endgültig löschen",
				Icons.getImageIcon("16", "actions", "trash-empty"));
		deleteAllRead.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Mess.this.panel.deleteAllRead();
			}
		});
		deleteAllRead.setMnemonic(KeyEvent.VK_L);
		menu[0].add(deleteAllRead);

		
		//"Alle gesendeten Nachrichten endgültig löschen"
		JMenuItem deleteAllSent = new JMenuItem("Alle gesendeten Nachrichten endgültig löschen",
				Icons.getImageIcon("16", "actions", "trash-empty"));
		deleteAllSent.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Mess.this.panel.deleteAllSent();
			}
		});
		deleteAllSent.setMnemonic(KeyEvent.VK_S);
		menu[0].add(deleteAllSent);

		return menu;
	}

	@Override
	public JPanel getBottomPanel()
	{
		final JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		JButton btnSchliessen = new JButton("Schließen", Icons.getImageIcon("16", "actions", "application-exit"));
		btnSchliessen.setMnemonic(KeyEvent.VK_C);
		btnSchliessen.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// close(false) never vetoes here, so closeActivePlugin is always reached.
				if (Mess.this.close(false))
				{
					Mess.this.evaClient.closeActivePlugin();
				}
			}
		});
		bottomPanel.add(btnSchliessen);
		return bottomPanel;
	}

	@Override
	public void createGUI() throws Exception
	{
		this.panel = new MessDialog(this, this.evaClient, this.connector, this.logger);
		// The panel must exist before reloadMessages runs, because the workers' done methods write
		// into it.
		this.reloadMessages(false);
	}

	@Override
	public void postShow()
	{
	}

	public ArrayList<Message> getMessages(boolean onlyUnread) throws MumpsExecuteException, RemoteException
	{
		// The workplace number goes to the server as a decimal string, and the result is copied
		// into an ArrayList for the panel.
		List<Message> messages = Message.getAllMessages(this.connector, this.logger, this.uci, Integer.toString(this.evaClient.getEIO()), onlyUnread);
		return new ArrayList<>(messages);
	}

	public ArrayList<Message> getSentMessages() throws MumpsExecuteException, RemoteException
	{
		List<Message> messages = Message.getAllSentMessages(this.connector, this.logger, this.uci, Integer.toString(this.evaClient.getEIO()));
		return new ArrayList<>(messages);
	}

	/**
	 * With update true, the first step loads nothing and leaves the panel as it is; with false, it
	 * shows the unread messages first. Either way, its done method then starts the full reload of
	 * received and sent messages.
	 */
	public void reloadMessages(final boolean update)
	{
		SwingWorker<ArrayList<Message>, Void> sw = new SwingWorker<ArrayList<Message>, Void>() {

			@Override
			protected ArrayList<Message> doInBackground() throws Exception
			{
				try
				{
					if (update)
					{
						return null;
					}
					else
					{
						return getMessages(true);
					}
				}
				catch (MumpsExecuteException e)
				{
					Mess.this.logger.log(Level.SEVERE, "Fehler bei Abfrage der ungelesenen Nachrichten", e);
					// The exception is rethrown after logging so that get() in done receives an
					// ExecutionException; the follow-up loads are then not started.
					throw e;
				}
				catch (RemoteException e)
				{
					Mess.this.logger.log(Level.SEVERE, "Fehler bei Abfrage der ungelesenen Nachrichten", e);
					throw e;
				}
			}

			@Override
			protected void done()
			{
				try
				{
					ArrayList<Message> messages = get();
					// This is skipped when update is true, because the first step then returned
					// null.
					if (update == false)
					{
						Mess.this.panel.reloadMessages(messages);
					}

					// This worker replaces the unread-only list with all received messages once
					// they are loaded. It and the sent-message worker below run at the same time,
					// and either may finish first.
					SwingWorker<ArrayList<Message>, Void> sw = new SwingWorker<ArrayList<Message>, Void>() {

						@Override
						protected ArrayList<Message> doInBackground() throws Exception
						{
							try
							{
								return getMessages(false);
							}
							catch (MumpsExecuteException e)
							{
								Mess.this.logger.log(Level.SEVERE, "Fehler bei Abfrage der ungelesenen Nachrichten", e);
								throw e;
							}
							catch (RemoteException e)
							{
								Mess.this.logger.log(Level.SEVERE, "Fehler bei Abfrage der ungelesenen Nachrichten", e);
								throw e;
							}
						}

						@Override
						protected void done()
						{
							try
							{
								ArrayList<Message> messages = get();
								Mess.this.panel.reloadMessages(messages);
							}
							catch (InterruptedException e)
							{
								Mess.this.logger.log(Level.SEVERE, "Fehler bei Abfrage der ungelesenen Nachrichten", e);
							}
							catch (ExecutionException e)
							{
								Mess.this.logger.log(Level.SEVERE, "Fehler bei Abfrage der ungelesenen Nachrichten", e);
							}
						}
					};
					sw.execute();

					// Sent messages go to their own list in the panel through reloadSentMessages.
					SwingWorker<ArrayList<Message>, Void> sw1 = new SwingWorker<ArrayList<Message>, Void>() {

						@Override
						protected ArrayList<Message> doInBackground() throws Exception
						{
							try
							{
								return getSentMessages();
							}
							catch (MumpsExecuteException e)
							{
								Mess.this.logger.log(Level.SEVERE, "Fehler bei Abfrage der ungelesenen Nachrichten", e);
								throw e;
							}
							catch (RemoteException e)
							{
								Mess.this.logger.log(Level.SEVERE, "Fehler bei Abfrage der ungelesenen Nachrichten", e);
								throw e;
							}
						}

						@Override
						protected void done()
						{
							try
							{
								ArrayList<Message> messages = get();
								Mess.this.panel.reloadSentMessages(messages);
							}
							catch (InterruptedException e)
							{
								Mess.this.logger.log(Level.SEVERE, "Fehler bei Abfrage der ungelesenen Nachrichten", e);
							}
							catch (ExecutionException e)
							{
								Mess.this.logger.log(Level.SEVERE, "Fehler bei Abfrage der ungelesenen Nachrichten", e);
							}
						}
					};
					sw1.execute();

				}
				catch (InterruptedException e)
				{
					// An interruption or failure of the first step is only logged, and the panel
					// keeps its current contents.
					Mess.this.logger.log(Level.SEVERE, "Fehler bei Abfrage der ungelesenen Nachrichten", e);
				}
				catch (ExecutionException e)
				{
					Mess.this.logger.log(Level.SEVERE, "Fehler bei Abfrage der ungelesenen Nachrichten", e);
				}

			}

		};
		sw.execute();

	}

	/**
	 * This passes an already loaded list straight to the panel on the calling thread, without a
	 * server query.
	 */
	public void reloadMessages(ArrayList<Message> messages, boolean selectMessage)
	{
		this.panel.reloadMessages(messages);
	}

	@Override
	public boolean isPatientRelated()
	{
		return false;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public void cleanup()
	{
	}

	@Override
	public boolean isDialog()
	{
		// The plugin runs as a panel in the main window, so getDialog returns null.
		return false;
	}

	@Override
	public JDialog getDialog()
	{
		return null;
	}
}
