/*
 * Builds a Swing login form that collects a user name, password, numeric PIN and optional server
 * address, and passes them to a LoginService for authentication. The constructor stores the
 * service, the user name store and the server list before building components, because the layout
 * code reads all three. The login button and the Enter key both run startLogin, which checks the
 * inputs in a fixed order and shows the first problem in a collapsible error box.
 * LoginListenerImpl is registered on the service and reacts to login start, success, failure and
 * cancellation by toggling the inputs, the busy label and the status property, which it publishes
 * as a property change event. Caps lock state comes from a listener on the shared CapsLockSupport
 * instance, which is attached only while the panel is displayable.
 */
package de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import de.dalredor.EVAClient.kvconnect.ui.login.LoginService;

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXCollapsiblePane;
import org.jdesktop.swingx.JXLoginPane;
import org.jdesktop.swingx.action.AbstractActionExt;
import org.jdesktop.swingx.auth.DefaultUserNameStore;
import org.jdesktop.swingx.auth.LoginAdapter;
import org.jdesktop.swingx.auth.LoginEvent;
import org.jdesktop.swingx.auth.LoginListener;
import org.jdesktop.swingx.auth.UserNameStore;
import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;
import org.jdesktop.swingx.plaf.basic.CapsLockSupport;
import org.jdesktop.swingx.prompt.PromptSupport;

/**
 * Login panel with user name, password and PIN fields, a collapsible server
 * address field, an error message area and a caps lock indicator.
 */
public class LoginPanel extends JPanel {

	/**
	 * Mask character shared by the password and PIN fields.
	 */
	private static final char ECHO_CHAR = '*';

	/**
	 * Accent colour used for the remember checkbox text, the server toggle link and the login
	 * button background.
	 */
	private static final Color infoBlue = new Color(0x2f5cb4);

	/**
	 * The icons are resolved through the system class loader, so the PNG files must be on the
	 * application classpath under this package path.
	 */
	private static final ImageIcon docAvatar128 = new ImageIcon(ClassLoader
			.getSystemResource("de/dalredor/EVAClient/module/ets/abrechnungsinformation/ui/resources/doctor128.png"));
	private static final ImageIcon infoBubble16 = new ImageIcon(
			ClassLoader
					.getSystemResource("de/dalredor/EVAClient/module/ets/abrechnungsinformation/ui/resources/tooltip16.png"));

	/**
	 * The two side-control icons are swapped on mouse enter and exit to give the settings label a
	 * hover effect.
	 */
	private static final ImageIcon sideControl64 = new ImageIcon(
			ClassLoader
					.getSystemResource("de/dalredor/EVAClient/module/ets/abrechnungsinformation/ui/resources/side_control64.png"));
	private static final ImageIcon sideControlLite64 = new ImageIcon(
			ClassLoader
					.getSystemResource("de/dalredor/EVAClient/module/ets/abrechnungsinformation/ui/resources/side_control_lt64.png"));

	/**
	 * Component fields stay null until initComponents runs, which is why the accessors and the
	 * caps lock listener check them for null.
	 */
	private JLabel capsOnLabel;
	private JTextField nameField;
	private JPasswordField passwordField;
	private JPasswordField pinField;
	private JComboBox serverCombo;
	private JCheckBox saveCB;
	private JXCollapsiblePane errorMessagePane;
	private JLabel errorMessageLabel;
	private JXBusyLabel busyLabel;

	/**
	 * Always non-null after construction, because setLoginService replaces null with a fallback
	 * service.
	 */
	private LoginService loginService;
	/**
	 * Created lazily by getDefaultLoginListener so that adding and removing it always use the same
	 * instance.
	 */
	private LoginListener defaultLoginListener;

	private UserNameStore userNameStore;
	private Logger logger;

	private List<String> servers;
	/**
	 * Last reported login state. It is changed only through setStatus, which fires a "status"
	 * property change.
	 */
	private JXLoginPane.Status status = JXLoginPane.Status.NOT_STARTED;
	/**
	 * Cursor captured when startLogin begins. It is restored in startLogin's finally block and by
	 * cancelLogin.
	 */
	private Cursor oldCursor;
	private PropertyChangeListener capsLockListener;

	/**
	 * A null service, null store or null server list is each replaced with a default, so later
	 * code can use the fields without null checks.
	 */
	public LoginPanel(final LoginService service,
			final UserNameStore userStore, final List<String> servers, final Logger evaLogger) {
		logger = evaLogger;
		// These three setters must run before initComponents: the name field's autocomplete reads
		// userNameStore, and the combo box is filled from servers.
		setLoginService(service);
		setUserNameStore(userStore);
		setServers(servers);

		// The "login" action must be in the action map before initComponents, because the login
		// button is built from it and the Enter handler checks whether it is enabled.
		getActionMap().put("login",
				new AbstractActionExt("Anmelden", "login") {
					@Override
					public void actionPerformed(final ActionEvent e) {
						startLogin();
					}
				});

		this.setOpaque(false);

		// create the listener; it is installed while the panel is displayable
		capsLockListener = new PropertyChangeListener() {
					@Override
					public void propertyChange(final PropertyChangeEvent evt) {
						// the label doesn't exist before initComponents has run
						if (null != capsOnLabel) {
							// Only a Boolean.TRUE new value turns the indicator on; null or FALSE
							// clears it.
							setCapsLockEnabled(Boolean.TRUE.equals(evt
									.getNewValue()));
						}
					}
				};

		initComponents();
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// Registering in addNotify and removing in removeNotify keeps the shared CapsLockSupport
		// instance from holding a reference to the panel after it leaves the component tree.
		CapsLockSupport.getInstance().addPropertyChangeListener(
				"capsLockEnabled", capsLockListener);
	}

	@Override
	public void removeNotify() {
		CapsLockSupport.getInstance().removePropertyChangeListener(
				"capsLockEnabled", capsLockListener);
		super.removeNotify();
	}

	/**
	 * Moves the default listener from the previous service to the new one and fires
	 * "loginService". A null argument produces a fallback service built with a null first
	 * argument, empty strings and the panel's logger.
	 */
	private void setLoginService(final LoginService service) {
		final LoginService oldService = loginService;
		final LoginService newService = null != service ? service
				: new LoginService(null, "", "", logger);

		if (oldService != null) {
			oldService.removeLoginListener(getDefaultLoginListener());
		}

		loginService = newService;
		loginService.addLoginListener(getDefaultLoginListener());
		firePropertyChange("loginService", oldService, loginService);
	}

	public JXLoginPane.Status getStatus() {
		return status;
	}

	/**
	 * Fires "status" only when the value actually changes, so repeating the same status produces
	 * no event.
	 */
	private void setStatus(final JXLoginPane.Status newStatus) {
		if (status != newStatus) {
			final JXLoginPane.Status oldStatus = status;
			status = newStatus;
			firePropertyChange("status", oldStatus, newStatus);

		}
	}

	private UserNameStore getUserNameStore() {
		return userNameStore;
	}

	/**
	 * A null store is replaced by a DefaultUserNameStore. When the result is not equal to the
	 * current store, it loads its user names and fires "userNameStore"; an equal store is ignored
	 * without reloading.
	 */
	private void setUserNameStore(final UserNameStore store) {
		final UserNameStore oldStore = getUserNameStore();
		final Object o = null != store ? store : new DefaultUserNameStore();

		if (!o.equals(oldStore)) {
			userNameStore = (UserNameStore) o;
			userNameStore.loadUserNames();
			firePropertyChange("userNameStore", oldStore, getUserNameStore());
		}
	}

	/**
	 * Returns a read-only view over the same list, so callers see later changes to it but cannot
	 * modify it.
	 */
	private List<String> getServers() {
		return Collections.unmodifiableList(servers);
	}

	/**
	 * The first call, made from the constructor, assigns silently. Later calls fire "servers" only
	 * when given a different list reference, and null becomes an empty list.
	 */
	private void setServers(final List<String> servers) {
		if (null == this.servers) {
			this.servers = null != servers ? servers : new ArrayList<String>();
		} else if (servers != this.servers) {
			final List<String> old = getServers();
			this.servers = null != servers ? servers : new ArrayList<String>();
			firePropertyChange("servers", old, getServers());
		}
	}

	/**
	 * Leading and trailing whitespace is trimmed, so a name of only spaces counts as empty in
	 * startLogin.
	 */
	private String getUserName() {
		return null != nameField ? nameField.getText().trim() : null;
	}

	private char[] getPassword() {
		return null != passwordField ? passwordField.getPassword() : null;
	}
	
	private char[] getPIN(){
		return null != pinField ? pinField.getPassword() : null;
	}

	/**
	 * Checks the inputs in this order: user name, password, PIN presence, PIN format. Each failed
	 * check focuses the offending field, shows a German message and throws
	 * InvalidParameterException, which the empty catch below absorbs so the message stays visible.
	 * Any other exception, for example from startAuthentication, shows its localized message or a
	 * fallback text.
	 */
	protected void startLogin() {
		oldCursor = this.getCursor();
		try{
			// The wait cursor lasts only while this method runs; the finally block puts oldCursor
			// back whether the call returns or throws.
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// validate user input
			final String name = getUserName();
			if (null != name && !name.isEmpty()) {
				final char[] password = getPassword();
				if (null != password && password.length != 0) {
					final char[] pin = getPIN();
					if (null != pin && pin.length != 0) {
						// The PIN must consist of 6 to 99 ASCII digits: "123456" passes, while
						// "12345" (too short) and "12a456" (contains a letter) both fail.
						if(new String(pin).matches("[0-9]{6,99}")){
	
							// The editable combo box can hold typed text as well as a listed
							// entry; its selected item is cast to String.
							String server = null;
							if (null != serverCombo) {
								server = (String) serverCombo.getSelectedItem();
							}
	
							// If nothing usable is selected, the first configured server is used.
							// With an empty server list the server stays null or empty and is
							// passed on as it is.
							if ((null == server || server.isEmpty())
									&& !servers.isEmpty()) {
								server = servers.get(0);
							}
							
							// From here on, feedback such as disabling the inputs arrives through
							// LoginListenerImpl callbacks rather than through this method.
							loginService.startAuthentication(name, password, pin, server);
						}
						else{
							pinField.requestFocusInWindow();
							printErrorMessage("Bitte überprüfen Sie Ihren PIN.");
							throw new InvalidParameterException(
									"pin doesn't fit the specification");
						}
					}
					else {
						pinField.requestFocusInWindow();
						printErrorMessage("Bitte geben Sie Ihren PIN ein.");
						throw new InvalidParameterException(
								"pin can't be null or empty");
					}
				}
				else {
					passwordField.requestFocusInWindow();
					printErrorMessage("Bitte geben Sie Ihr Passwort ein.");
					throw new InvalidParameterException(
							"password can't be null or empty");
				}
			} 
			else {
				nameField.requestFocusInWindow();
				printErrorMessage("Bitte geben Sie Ihren Benutzernamen ein.");
				throw new InvalidParameterException(
						"user can't be null or empty");
			}
		} catch (final InvalidParameterException e){
			
		}
		catch (final Exception ex) {
			printErrorMessage(ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "Unbekannter Fehler");
			
		}
		finally{
			this.setCursor(oldCursor);
		}
	}
	
	public void cancelLogin(){
		this.setCursor(oldCursor);
	}

	/**
	 * Posted with invokeLater so the busy label is changed on the event dispatch thread whichever
	 * thread calls this.
	 */
	protected void setProgressAnimation(final boolean enabled) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				busyLabel.setEnabled(enabled);
				busyLabel.setBusy(enabled);
			}
		});
	}

	/**
	 * Runs on the event dispatch thread. In the off state the text is a single space, so the label
	 * keeps its row height.
	 */
	protected void setCapsLockEnabled(final boolean enabled) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (enabled) {
					capsOnLabel.setIcon(infoBubble16);
					capsOnLabel.setText("Die Feststelltaste ist aktiviert");
				} else {
					capsOnLabel.setIcon(null);
					capsOnLabel.setText(" ");
				}
			}
		});
	}

	/**
	 * Switches all five inputs together on the event dispatch thread. The login button is not
	 * included; the listener controls it through the "login" action.
	 */
	protected void setLoginEnabled(final boolean enabled) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				nameField.setEnabled(enabled);
				passwordField.setEnabled(enabled);
				pinField.setEnabled(enabled);
				serverCombo.setEnabled(enabled);
				saveCB.setEnabled(enabled);
			}
		});
	}

	/**
	 * A non-null message expands the error pane; null blanks the label and collapses it. Either
	 * change fires the pane's "collapsed" listener, which repacks the window.
	 */
	protected void printErrorMessage(final String message) {
		if(null != message){
			errorMessageLabel.setText(message);
			errorMessagePane.setCollapsed(false);
		}
		else {
			errorMessageLabel.setText(" ");
			errorMessagePane.setCollapsed(true);
		}
			// Revalidates the panel so the layout takes the new message size into account.
			validate();	
	}

	/**
	 * Assembles a white banner with a bottom edge line, the user fields, a hidden server pane, the
	 * options row, a hidden error pane, the login button and the busy label, and then arranges
	 * them with a GroupLayout.
	 */
	private void initComponents() {

		// build the layout elements

		// Nimbus-like edge color
		final JPanel topPanel = new JPanel(new BorderLayout(0, 0));
		// A one-pixel bottom line in this colour separates the white banner from the form, and 18
		// px of padding sit above the banner.
		final Color nimbusEdge = new Color(0xa9b0be);
		topPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createMatteBorder(0, 0, 1, 0, nimbusEdge),
				BorderFactory.createEmptyBorder(18, 0, 0, 0)));
		topPanel.setBackground(Color.WHITE);
		

		// DOCTOR

		final JLabel lblBanner = new JLabel(docAvatar128);
		lblBanner.setOpaque(false);

		lblBanner.setHorizontalAlignment(SwingConstants.CENTER);

		final JLabel lblConf = new JLabel(sideControlLite64);
		lblConf.setOpaque(false);
		lblConf.setVerticalAlignment(SwingConstants.BOTTOM);
		lblConf.setToolTipText("Benutzerzugang erstellen oder ändern");
		// Clicking this label opens the first server's address in the system browser. It does
		// nothing when the desktop API is unsupported or no server is configured.
		lblConf.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblConf.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent ev) {
				if (Desktop.isDesktopSupported() && !getServers().isEmpty()) {
					try {
						// The address is built from https, the first configured server, port 9443
						// and the path /kvconnect. With an empty server list, nothing is opened.
						final URL url = new URL("https", getServers().get(0), 9443, "/kvconnect");
						Desktop.getDesktop().browse(url.toURI());
					} catch (final MalformedURLException | URISyntaxException e) {
						e.printStackTrace();
					} catch (final IOException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void mouseEntered(final MouseEvent e) {
				// The hover highlight comes from swapping between the lite and regular icons.
				lblConf.setIcon(sideControl64);
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				lblConf.setIcon(sideControlLite64);
			}
		});

		final JLabel lblSpace = new JLabel();
		// Reserves 32 px on the west side of the banner, opposite the settings label on the east
		// side.
		lblSpace.setPreferredSize(new Dimension(32, 0));
		lblSpace.setOpaque(false);

		// caps lock info label
		// shown at bottom center
		capsOnLabel = new JLabel(" ");
		// The caps lock text sits at the bottom of the banner, with 3 px of space below it.
		capsOnLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
		capsOnLabel.setOpaque(false);
		capsOnLabel.setForeground(Color.RED);
		capsOnLabel.setHorizontalAlignment(SwingConstants.CENTER);
		// Sets the initial state, because the property listener reports only later changes.
		checkForCapsLockEnabled();

		topPanel.add(lblBanner, BorderLayout.CENTER);

		topPanel.add(lblConf, BorderLayout.EAST);
		topPanel.add(lblSpace, BorderLayout.WEST);
		topPanel.add(capsOnLabel, BorderLayout.SOUTH);

		// USER FIELDS

		nameField = new JTextField("", 15);
		nameField.setFont(nameField.getFont().deriveFont(Font.BOLD));
		// Widens the left and right margins by 6 px; the password, PIN and server editor fields
		// get the same treatment.
		final Insets insets = nameField.getMargin();
		nameField.setMargin(new Insets(insets.top, insets.left + 6,
				insets.bottom, insets.right + 6));
		PromptSupport.setPrompt("Benutzername", nameField);
		PromptSupport.setFocusBehavior(PromptSupport.FocusBehavior.SHOW_PROMPT,
				nameField);
		// Suggests user names loaded by the store; the false argument leaves typed text that
		// doesn't match a suggestion as it is.
		AutoCompleteDecorator.decorate(nameField,
				Arrays.asList(userNameStore.getUserNames()), false);

		passwordField = new JPasswordField("", 15);
		passwordField.setEchoChar(ECHO_CHAR);
		final Insets pwin = passwordField.getMargin();
		passwordField.setMargin(new Insets(pwin.top, pwin.left + 6,
				pwin.bottom, pwin.right + 6));
		PromptSupport.setPrompt("Passwort", passwordField);
		PromptSupport.setFontStyle(Font.BOLD, passwordField);
		PromptSupport.setFocusBehavior(PromptSupport.FocusBehavior.SHOW_PROMPT,
				passwordField);
		
		pinField = new JPasswordField("", 15);
		pinField.setEchoChar(ECHO_CHAR);
		final Insets piin = pinField.getMargin();
		pinField.setMargin(new Insets(piin.top, piin.left + 6,
				piin.bottom, piin.right + 6));
		PromptSupport.setPrompt("PIN", pinField);
		PromptSupport.setFontStyle(Font.BOLD, pinField);
		PromptSupport.setFocusBehavior(PromptSupport.FocusBehavior.SHOW_PROMPT,
				pinField);

		// SERVER PANE

		final JXCollapsiblePane serverPane = new JXCollapsiblePane();
		// The server pane starts collapsed, so only the combo box inside it can hide or reveal a
		// custom address.
		serverPane.getContentPane().setLayout(new BorderLayout(0, 0));
		// no animation
		serverPane.setAnimated(false);
		serverPane.setCollapsed(true);
		// Repacks the enclosing window when the pane expands or collapses, so the window grows or
		// shrinks with it.
		serverPane.addPropertyChangeListener("collapsed",
				new PropertyChangeListener() {
					@Override
					public void propertyChange(final PropertyChangeEvent evt) {
						// pack the parents window
						final Window window = SwingUtilities
								.getWindowAncestor(serverPane);
						window.pack();
					}
				});

		// A 6 px spacer above the combo box separates it from the password row when the pane is
		// expanded.
		final JPanel gapPanel = new JPanel();
		gapPanel.setPreferredSize(new Dimension(0, 6));
		serverPane.getContentPane().add(gapPanel, BorderLayout.NORTH);

		// The list is copied into the combo box here, so changes made later through setServers do
		// not reach the displayed entries.
		serverCombo = new JComboBox(servers.toArray());

		// add inner margin to the combo box's editor text field
		final Component tf = serverCombo.getEditor().getEditorComponent();
		// The editor component is not always a JTextField, so the margin is changed only when it
		// is.
		if (tf instanceof JTextField) {
			final Insets ins = ((JTextField) tf).getMargin();
			((JTextField) tf).setMargin(new Insets(ins.top, ins.left + 6,
					ins.bottom, ins.right + 6));
		}
		final int fontsize = serverCombo.getFont().getSize();
		// For fonts below 22 points the combo box gets a preferred height of 40 px, matching the
		// minimum height of the text fields.
		if (fontsize < 22) {
			serverCombo.setPreferredSize(new Dimension(0, 40));
		}

		serverCombo.setFont(serverCombo.getFont().deriveFont(Font.BOLD));
		// Editable, so the user can type a server address that is not in the list.
		serverCombo.setEditable(true);
		serverPane.getContentPane().add(serverCombo, BorderLayout.CENTER);

		// OPTIONS
		
		saveCB = new JCheckBox("Benutzername merken");
		saveCB.setForeground(infoBlue);
		// Remembering the user name is on by default. It is checked only in loginSucceeded, and
		// Alt+M toggles it.
		saveCB.setSelected(true);
		saveCB.setMnemonic(KeyEvent.VK_M);

		// The button is driven by the server pane's "toggle" action, so each click expands or
		// collapses the pane. It is styled to look like a link.
		final JButton btnShowServerHost = new JButton(serverPane
				.getActionMap().get("toggle"));

		btnShowServerHost.setText("Serveradresse ändern");
		btnShowServerHost.setForeground(infoBlue);
		btnShowServerHost.setBorder(null);
		btnShowServerHost.setBorderPainted(false);
		btnShowServerHost.setContentAreaFilled(false);
		btnShowServerHost
				.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		btnShowServerHost.setMnemonic(KeyEvent.VK_S);

		// ERRORMESSAGES
		// shown in a red-bordered box below the input fields

		errorMessagePane = new JXCollapsiblePane();
		errorMessagePane.getContentPane().setLayout(new BorderLayout(0, 0));
		errorMessagePane.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		// no animation
		errorMessagePane.setAnimated(false);
		// The error pane starts collapsed and, like the server pane, repacks the window when its
		// state changes.
		errorMessagePane.setCollapsed(true);
		errorMessagePane.addPropertyChangeListener(
				"collapsed",
				new PropertyChangeListener() {
					@Override
					public void propertyChange(final PropertyChangeEvent evt) {
						// pack the parents window
						final Window window = SwingUtilities
								.getWindowAncestor(errorMessagePane);
						window.pack();
					}
				});

		// A 12 px spacer above the red-bordered message box.
		final JPanel gapPanelInfo = new JPanel();
		gapPanelInfo.setMinimumSize(new Dimension(0, 12));
		gapPanelInfo.setPreferredSize(new Dimension(0, 12));
		errorMessagePane.getContentPane().add(gapPanelInfo, BorderLayout.NORTH);

		errorMessageLabel = new JLabel();
		errorMessageLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createLineBorder(Color.RED,1),  BorderFactory.createEmptyBorder(6, 12, 6, 12)));
		errorMessageLabel.setOpaque(true);
		errorMessageLabel.setFont(errorMessageLabel.getFont().deriveFont(
				Font.BOLD));
		errorMessageLabel.setForeground(Color.DARK_GRAY);
		errorMessageLabel.setBackground(Color.WHITE);
		errorMessageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		errorMessageLabel.setVerticalTextPosition(SwingConstants.TOP);
		errorMessagePane.getContentPane().add(errorMessageLabel, BorderLayout.CENTER);

		// BUTTON
		
		final JButton btnLogin = new JButton(getActionMap().get("login"));

		// The button takes its text and enabled state from the "login" action; disabling that
		// action in loginStarted also disables the button.
		btnLogin.setFont(btnLogin.getFont().deriveFont(Font.BOLD));
		btnLogin.setForeground(Color.WHITE);
		btnLogin.setBackground(infoBlue);
		btnLogin.setMnemonic(KeyEvent.VK_A);

		final KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		final ActionListener loginAction = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// The enabled check stops Enter from starting a second login while one is in
				// progress, because loginStarted disables the action.
				if (getActionMap().get("login").isEnabled()) {
					startLogin();
				}
			}
		};

		// Enter anywhere in the focused window calls startLogin directly while the "login"
		// action is enabled.
		registerKeyboardAction(loginAction, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);

		// PROGRESS

		busyLabel = new JXBusyLabel() {
			private static final long serialVersionUID = -268953397358783050L;

			@Override
			public void setEnabled(final boolean enabled) {
				// The busy label shows "Bitte warten..." while enabled and a single space
				// otherwise, so it keeps its height in both states.
				super.setEnabled(enabled);
				setText(enabled ? "Bitte warten..." : " ");
			}
		};
		busyLabel.setMinimumSize(new Dimension(0, 26));
		busyLabel.setPreferredSize(new Dimension(0, 26));
		busyLabel.setForeground(Color.DARK_GRAY);
		busyLabel.setHorizontalAlignment(SwingConstants.CENTER);
		// Having no disabled icon means the spinner disappears entirely while the label is
		// disabled.
		busyLabel.setDisabledIcon(null);
		busyLabel.setEnabled(false);

		final GroupLayout gl = new GroupLayout(this);
		// Horizontally, all form rows share one column with 21 px gaps on both sides, while the
		// banner spans the full width. On the password row, 245 px for the password field plus 107
		// px for the PIN field leaves room for the related gap within the 358 px preferred width
		// of the other rows.
		gl.setHorizontalGroup(gl
				.createParallelGroup(Alignment.TRAILING)
				.addGroup(
						gl.createSequentialGroup()
								.addGap(21)
								.addGroup(
										gl.createParallelGroup(Alignment.LEADING)
												.addComponent(busyLabel,
														GroupLayout.DEFAULT_SIZE, 358,
														Short.MAX_VALUE)
												.addComponent(
														btnLogin,
														GroupLayout.DEFAULT_SIZE, 358,
														Short.MAX_VALUE)
												.addGroup(
														gl.createSequentialGroup()
															.addComponent(passwordField,
																	GroupLayout.DEFAULT_SIZE,
																	245,
																	Short.MAX_VALUE)
															.addPreferredGap(
																	ComponentPlacement.RELATED)
															.addComponent(pinField, GroupLayout.DEFAULT_SIZE, 107, 200))
												
												.addComponent(
														nameField,
														GroupLayout.DEFAULT_SIZE, 358,
														Short.MAX_VALUE)
												.addComponent(
														serverPane,
														GroupLayout.DEFAULT_SIZE, 358,
														Short.MAX_VALUE)
												.addGroup(
														gl.createSequentialGroup()
																.addComponent(
																		saveCB)
																.addPreferredGap(
																		ComponentPlacement.RELATED,
																		21,
																		Short.MAX_VALUE)
																.addComponent(
																		btnShowServerHost)
																.addGap(3))
												.addComponent(errorMessagePane, GroupLayout.DEFAULT_SIZE, 358, Short.MAX_VALUE))
								.addGap(21))
				.addComponent(topPanel, Alignment.LEADING,
						GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE));
		// Vertically, the rows stack top to bottom in display order. The text fields and the login
		// button have a minimum height of 40 px, and the two collapsible panes take only their
		// preferred height, so collapsing them shrinks the form.
		gl.setVerticalGroup(gl
				.createParallelGroup(Alignment.LEADING)
				.addGroup(
						gl.createSequentialGroup()
								.addComponent(topPanel,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addGap(27)
								.addComponent(nameField, 40,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(
										gl.createParallelGroup(
												GroupLayout.Alignment.BASELINE)
												.addComponent(passwordField,
														40,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE)
												.addComponent(pinField,
														40,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE))
								.addComponent(serverPane,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(
										gl.createParallelGroup(
												GroupLayout.Alignment.BASELINE)
												.addComponent(saveCB)
												.addComponent(
														btnShowServerHost))
								.addComponent(errorMessagePane, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addGap(12)
								.addComponent(btnLogin,
										40,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(
										ComponentPlacement.RELATED)
								.addComponent(busyLabel,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addGap(15)));
		setLayout(gl);
	}

	/**
	 * Returns the same instance on every call, which lets setLoginService remove the listener it
	 * added earlier.
	 */
	private LoginListener getDefaultLoginListener() {
		if (null == defaultLoginListener) {
			defaultLoginListener = new LoginListenerImpl();
		}

		return defaultLoginListener;
	}

	/**
	 * Polls for the current state of the caps lock key.
	 */
	private void checkForCapsLockEnabled() {
		// Reads the current key state directly instead of waiting for a change event.
		setCapsLockEnabled(CapsLockSupport.getInstance().isCapsLockEnabled());
	}

	/**
	 * LoginListener updates the UI when login status changes.
	 */
	protected class LoginListenerImpl extends LoginAdapter {

		/**
		 * Saves or forgets the user name according to the checkbox, then sets status to SUCCEEDED.
		 * It does not re-enable the inputs or stop the busy animation.
		 */
		@Override
		public void loginSucceeded(final LoginEvent source) {
			// add the username to the username store
			// if necessary
			// we only store successful logins
			final String userName = getUserName();
			if (null != userNameStore) {
				// When the checkbox is selected, only a non-empty name is added. When it is
				// cleared, the name is removed and the store is saved in either case.
				if (saveCB.isSelected()) {
					if (null != userName && !userName.isEmpty()) {
						userNameStore.addUserName(userName);
						userNameStore.saveUserNames();
					}
				} else {
					userNameStore.removeUserName(userName);
					userNameStore.saveUserNames();
				}
			}

			// announce the status change
			setStatus(JXLoginPane.Status.SUCCEEDED);
		}

		@Override
		public void loginStarted(final LoginEvent source) {
			assert EventQueue.isDispatchThread();
			// Clears any message left over from an earlier attempt before showing progress.
			printErrorMessage(null);
			
			// deactivate button
			getActionMap().get("login").setEnabled(false);

			// trigger busy bee & disable all inputs
			setProgressAnimation(true);
			// Together with the disabled action, this blocks all input until the service reports
			// failure or cancellation.
			setLoginEnabled(false);

			// announce the status changes
			setStatus(JXLoginPane.Status.IN_PROGRESS);
		}

		@Override
		public void loginFailed(final LoginEvent source) {
			// Reverses loginStarted: the action, the inputs and the animation return to their idle
			// state before the failure message is shown.
			assert EventQueue.isDispatchThread();
			// activate button
			getActionMap().get("login").setEnabled(true);
			// stop busy bee & enable all inputs
			setProgressAnimation(false);
			setLoginEnabled(true);

			final Throwable cause = source.getCause();
			// Without a cause or its message, the fallback text asks the user to check all three
			// inputs. The HTML wrapper centers the message on two lines inside the label.
			final String reason = null != cause && null != cause.getMessage() ? cause.getMessage()
					: "Bitte überprüfen Sie Benutzername, Passwort und PIN";
			// Because of the HTML wrapper, the message is laid out as two centered lines in the
			// error label.
			printErrorMessage(String.format(
					"<html><center>Anmeldung fehlgeschlagen:<br>%s</center></html>", reason));

			// announce the status change
			setStatus(JXLoginPane.Status.FAILED);
		}

		@Override
		public void loginCanceled(final LoginEvent source) {
			// Restores the idle form like loginFailed but shows no message, and clears any message
			// still on screen.
			assert EventQueue.isDispatchThread();
			// activate button
			getActionMap().get("login").setEnabled(true);

			// remove any progress indications
			setProgressAnimation(false);
			setLoginEnabled(true);
			printErrorMessage(null);

			// announce the status change
			setStatus(JXLoginPane.Status.CANCELLED);
		}
	}
}
