package de.dalredor.EVAClient;

/**
 * Ein Plugin ohne Oberfläche, das nach init im Hintergrund läuft.
 */
public interface EVAClientWorkerPlugin extends EVAClientPlugin
{
	/**
	 * Die Arbeit des Plugins; läuft in einem eigenen Thread, bis sie endet oder interrupt gerufen wird.
	 */
	public void runInBackground() throws Exception;

	public void interrupt();

	/**
	 * @return <code>true</code>, wenn das Plugin innerhalb der Zeit angehalten hat
	 */
	public boolean waitUntilStopped(long timeoutMillis);

	/**
	 * @return <code>true</code>, wenn nur eine Instanz zugleich laufen darf
	 */
	public boolean runOnlyOneInstance();
}
