/*
 * Bundles the dialogs' standard Swing actions, each with a fixed label, keyboard mnemonic and
 * small icon, so subclasses only implement actionPerformed. Every public nested class calls the
 * one shared base constructor, which loads the icon through Icons and stores it under both icon
 * keys. The outer class is never instantiated. Callers extend a nested class, often anonymously,
 * and hand the instance to buttons or menus.
 */
package de.dalredor.EVAClient.helpers;

import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * Die Standard-Aktionen der Dialoge mit Beschriftung, Symbol und Mnemonic. Die Aufrufer leiten ab und
 * schreiben nur <code>actionPerformed</code>.
 */
public final class AbstractActions {

	/**
	 * Private, because the class serves only as a namespace for the nested action types.
	 */
	private AbstractActions() {
	}

	/**
	 * Base of every action here; it stays hidden so that only the fixed combinations below can be
	 * built.
	 */
	private abstract static class StandardAction extends AbstractAction {
		StandardAction(String name, int mnemonic, String iconName) {
			super(name);
			// The icon is looked up once per action, and Icons scales the 16-pixel size by the
			// current font size factor.
			ImageIcon icon = Icons.getSmallImageIcon("actions", iconName);
			putValue(MNEMONIC_KEY, mnemonic);
			// The same icon is stored under SMALL_ICON and LARGE_ICON_KEY, so menu items and
			// buttons, which prefer the large key, show the same picture.
			putValue(SMALL_ICON, icon);
			putValue(LARGE_ICON_KEY, icon);
		}
	}

	public abstract static class AbstractOkAction extends StandardAction {
		public AbstractOkAction() {
			// VK_O is also the mnemonic of AbstractBrowseFolderAction, so a dialog holding both
			// has two buttons answering the same Alt key.
			super("OK", KeyEvent.VK_O, "dialog-ok");
		}
	}

	public abstract static class AbstractCancelAction extends StandardAction {
		public AbstractCancelAction() {
			super("Abbrechen", KeyEvent.VK_A, "dialog-cancel");
		}
	}

	public abstract static class AbstractApplyAction extends StandardAction {
		public AbstractApplyAction() {
			super("Übernehmen", KeyEvent.VK_B, "dialog-ok-apply");
		}
	}

	public abstract static class AbstractCloseAction extends StandardAction {
		public AbstractCloseAction() {
			super("Schließen", KeyEvent.VK_S, "dialog-close");
		}
	}

	public abstract static class AbstractDeleteAction extends StandardAction {
		public AbstractDeleteAction() {
			// The three delete actions share VK_L and the edit-delete icon and differ only in
			// their label.
			super("Löschen", KeyEvent.VK_L, "edit-delete");
		}
	}

	public abstract static class AbstractDeleteFilesAction extends StandardAction {
		public AbstractDeleteFilesAction() {
			super("Dateien löschen", KeyEvent.VK_L, "edit-delete");
		}
	}

	public abstract static class AbstractDeleteImageAction extends StandardAction {
		public AbstractDeleteImageAction() {
			super("Bild löschen", KeyEvent.VK_L, "edit-delete");
		}
	}

	public abstract static class AbstractOpenAction extends StandardAction {
		public AbstractOpenAction() {
			super("Öffnen", KeyEvent.VK_F, "document-open-data");
		}
	}

	public abstract static class AbstractSaveAsAction extends StandardAction {
		public AbstractSaveAsAction() {
			super("Speichern unter ...", KeyEvent.VK_U, "document-save-as");
		}
	}

	public abstract static class AbstractPrintAction extends StandardAction {
		public AbstractPrintAction() {
			super("Drucken", KeyEvent.VK_D, "document-print");
		}
	}

	public abstract static class AbstractPrintPreviewAction extends StandardAction {
		public AbstractPrintPreviewAction() {
			super("Druckvorschau", KeyEvent.VK_V, "document-preview");
		}
	}

	public abstract static class AbstractPageSetupAction extends StandardAction {
		public AbstractPageSetupAction() {
			super("Seite einrichten", KeyEvent.VK_E, "document-properties");
		}
	}

	public abstract static class AbstractRefreshViewAction extends StandardAction {
		public AbstractRefreshViewAction() {
			super("Aktualisieren", KeyEvent.VK_K, "view-refresh");
		}
	}

	public abstract static class AbstractRestoreAction extends StandardAction {
		public AbstractRestoreAction() {
			super("Wiederherstellen", KeyEvent.VK_W, "edit-undo");
		}
	}

	public abstract static class AbstractBrowseFolderAction extends StandardAction {
		public AbstractBrowseFolderAction() {
			super("Ordner wählen ...", KeyEvent.VK_O, "document-open-folder");
		}
	}
}
