/*
 * Callback interface through which a changed SettingsPane is handed to listeners.
 */
package de.dalredor.EVAClient.MedizinischeDaten;

public interface SettingsDialogChangeListener {

	void settingsChanged(SettingsPane settings);

}
