package de.dalredor.EVAClient;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * Ein Plugin mit Oberfläche: nach init baut createGUI sie auf; die Hauptanwendung zeigt dann das Panel
 * (mit Menü und unterem Panel) im Hauptfenster oder, wenn isDialog, den Dialog.
 */
public interface EVAClientGUIPlugin extends EVAClientPlugin
{
	/**
	 * @param autosave <code>true</code>: offene Änderungen ohne Rückfrage behandeln
	 * @return <code>false</code>, wenn das Plugin offen bleiben will
	 */
	public boolean close(boolean autosave);

	/**
	 * Gibt die Ressourcen nach dem Schließen frei.
	 */
	public void cleanup();

	public void save();

	public JPanel getPanel();

	/**
	 * @return Menüs des Plugins oder <code>null</code>
	 */
	public JMenu[] getMenu();

	/**
	 * @return Panel unten im Hauptfenster oder <code>null</code>
	 */
	public JPanel getBottomPanel();

	public void createGUI() throws Exception;

	/**
	 * @return <code>true</code>, wenn das Plugin zum aktuellen Patienten gehört
	 */
	public boolean isPatientRelated();

	public String getTitle();

	public boolean isDialog();

	public JDialog getDialog();

	/**
	 * Wird aufgerufen, nachdem das Plugin angezeigt wird.
	 */
	public void postShow();
}
