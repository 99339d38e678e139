package util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;

/**
 * Small helpers for dialogs (layout, keyboard handling, focus) and files.
 */
public class Misc {

	private static final Pattern DOUBLED_NAME = Pattern.compile("^(.*)\\((\\d+)\\)$");

	/**
	 * GridBagConstraints as {@link de.dalredor.EVAClient.helpers.Misc#createGBC(int, int, int, Insets)}
	 * builds them: a negative width or height fills that direction.
	 */
	public static GridBagConstraints createGBC(int gridX, int gridY, int gridWidth, Insets insets) {
		return de.dalredor.EVAClient.helpers.Misc.createGBC(gridX, gridY, gridWidth, insets);
	}

	public static GridBagConstraints createGBC(int gridX, int gridY, int gridWidth) {
		return de.dalredor.EVAClient.helpers.Misc.createGBC(gridX, gridY, gridWidth);
	}

	public static GridBagConstraints createGBC(int gridX, int gridY, int gridWidth, int gridHeight, Insets insets) {
		return de.dalredor.EVAClient.helpers.Misc.createGBC(gridX, gridY, gridWidth, gridHeight, insets);
	}

	public static GridBagConstraints createGBC(int gridX, int gridY, int gridWidth, int gridHeight) {
		return de.dalredor.EVAClient.helpers.Misc.createGBC(gridX, gridY, gridWidth, gridHeight);
	}

	/**
	 * Fixes minimum, preferred and maximum size of the component to the given size.
	 */
	public static void setComponentSize(Component component, Dimension size) {
		component.setMinimumSize(size);
		component.setPreferredSize(size);
		component.setMaximumSize(size);
	}

	/**
	 * Gives all components the size of the largest of them (e.g. the buttons of a dialog).
	 */
	public static void unifyComponentSize(JComponent... components) {
		Dimension size = new Dimension();
		for (JComponent component : components) {
			Dimension preferred = component.getPreferredSize();
			size.width = Math.max(size.width, preferred.width);
			size.height = Math.max(size.height, preferred.height);
		}
		for (JComponent component : components) {
			setComponentSize(component, size);
		}
	}

	/**
	 * The button that has the focus becomes the default button of the window; when the focus goes
	 * to a component that is no button, the given default button is the default again.
	 */
	public static void setMoveDefaultButton(RootPaneContainer window, JButton defaultButton, JComponent... components) {
		if (defaultButton != null) {
			window.getRootPane().setDefaultButton(defaultButton);
		}
		for (JComponent component : components) {
			component.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					window.getRootPane().setDefaultButton(component instanceof JButton ? (JButton) component : defaultButton);
				}
			});
		}
	}

	/**
	 * The arrow keys left/up and right/down move the focus to the previous or next of the given
	 * components.
	 */
	public static void addArrowKeyListener(JComponent... components) {
		for (int i = 0; i < components.length; i++) {
			final int index = i;
			components[i].addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					int step = e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_UP ? -1
							: e.getKeyCode() == KeyEvent.VK_RIGHT || e.getKeyCode() == KeyEvent.VK_DOWN ? 1 : 0;
					if (step != 0 && components.length > 1) {
						components[(index + step + components.length) % components.length].requestFocusInWindow();
						e.consume();
					}
				}
			});
		}
	}

	/**
	 * ESC closes the window: disposes it, or only hides it when dispose is false.
	 */
	public static void addEscapeKeyListener(RootPaneContainer window, boolean dispose) {
		JComponent rootPane = window.getRootPane();
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		rootPane.getActionMap().put("escape", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				if (dispose) {
					((Window) window).dispose();
				} else {
					((Window) window).setVisible(false);
				}
			}
		});
	}

	/**
	 * The focus moves through the given components in this order (Tab and Shift+Tab).
	 */
	public static void setFocusOrder(Container container, JComponent... components) {
		final List<Component> order = Arrays.asList(components);
		container.setFocusCycleRoot(true);
		container.setFocusTraversalPolicy(new FocusTraversalPolicy() {
			private Component step(Component from, int direction) {
				int index = order.indexOf(from);
				for (int i = 1; i <= order.size(); i++) {
					Component next = order.get(Math.floorMod(index + direction * i, order.size()));
					if (next.isShowing() && next.isEnabled() && next.isFocusable()) {
						return next;
					}
				}
				return from;
			}

			@Override
			public Component getComponentAfter(Container root, Component component) {
				return step(component, 1);
			}

			@Override
			public Component getComponentBefore(Container root, Component component) {
				return step(component, -1);
			}

			@Override
			public Component getFirstComponent(Container root) {
				return step(order.get(order.size() - 1), 1);
			}

			@Override
			public Component getLastComponent(Container root) {
				return step(order.get(0), -1);
			}

			@Override
			public Component getDefaultComponent(Container root) {
				return getFirstComponent(root);
			}
		});
	}

	public static List<Component> getAllComponentsRecursively(Container container) {
		List<Component> list = new ArrayList<>();
		for (Component component : container.getComponents()) {
			list.add(component);
			if (component instanceof Container) {
				list.addAll(getAllComponentsRecursively((Container) component));
			}
		}
		return list;
	}

	public static List<JComponent> getAllJComponentsRecursively(Container container) {
		List<JComponent> list = new ArrayList<>();
		for (Component component : getAllComponentsRecursively(container)) {
			if (component instanceof JComponent) {
				list.add((JComponent) component);
			}
		}
		return list;
	}

	/**
	 * The next name for a file whose name is taken: "a.pdf" gives "a(1).pdf", "a(1).pdf" gives
	 * "a(2).pdf". A directory name has no extension.
	 */
	public static String renameDoubledFile(String name, boolean directory) {
		int dot = directory ? -1 : name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		Matcher matcher = DOUBLED_NAME.matcher(base);
		if (matcher.matches()) {
			return matcher.group(1) + "(" + (Long.parseLong(matcher.group(2)) + 1) + ")" + extension;
		}
		return base + "(1)" + extension;
	}

	/**
	 * A name like the given one that no file or directory in the directory has yet.
	 */
	public static String findAvailableFileName(Path directory, String name, boolean isDirectory) {
		String available = name;
		while (Files.exists(directory.resolve(available))) {
			available = renameDoubledFile(available, isDirectory);
		}
		return available;
	}

	public static String replaceUmlauts(String text) {
		return text.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue")
				.replace("Ä", "Ae").replace("Ö", "Oe").replace("Ü", "Ue").replace("ß", "ss");
	}

	/**
	 * Waits until the file exists (e.g. written by the server), at most timeoutMillis.
	 */
	public static boolean waitForFile(Path path, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!Files.exists(path)) {
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return Files.exists(path);
			}
		}
		return true;
	}

	public static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static boolean waitForFile(Path path) {
		return waitForFile(path, 10_000);
	}

	/**
	 * Runs the task and waits for it at most the given time.
	 *
	 * @return false if it did not end in time (it is then interrupted) or failed.
	 */
	public static boolean executeWithTimeout(Runnable runnable, long timeout, TimeUnit unit) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<?> future = executor.submit(runnable);
		try {
			future.get(timeout, unit);
			return true;
		} catch (TimeoutException | ExecutionException e) {
			future.cancel(true);
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		} finally {
			executor.shutdown();
		}
	}
}
