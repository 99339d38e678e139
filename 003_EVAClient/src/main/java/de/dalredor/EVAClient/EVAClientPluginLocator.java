/*
 * Finds client plugins in one of two modes, fixed once when the class loads. If this class was not
 * loaded from a path ending in ".jar", a fixed list of class names is loaded through the system
 * class loader and each one is built with its no-argument constructor; otherwise ServiceLoader
 * finds the EVAClientPlugin providers. getAllPluginIDs gathers the ID of each plugin it can build,
 * and locateID returns the first plugin whose ID matches, or null. Load errors are logged and
 * skipped so that one broken plugin does not stop the others, and nothing changes after the static
 * setup.
 */
package de.dalredor.EVAClient;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class EVAClientPluginLocator {
	/**
	 * True when the lowercased code-source location does not end in ".jar". For example
	 * "file:/…/target/classes/" gives true, while "file:/…/EVAClient.JAR" gives false.
	 */
	private static final boolean startFromIDE;
	/**
	 * Used as a sorted set whose values are always null, so the IDE path visits plugins in
	 * alphabetical order of class name, not in the order they were put in. A name that is put
	 * twice appears once.
	 */
	private static final TreeMap<String, Void> pluginNames = new TreeMap<String, Void>();
	static {
		startFromIDE = !(EVAClientPluginLocator.class.getProtectionDomain().getCodeSource().getLocation().toString().toLowerCase().endsWith(".jar"));
		if (startFromIDE) {
			// Beim Start aus der IDE wird hier jedes direkt im EVAClient gesuchte Plugin verzeichnet.
			pluginNames.put("de.dalredor.EVAClient.MedizinischeDaten.MedizinischeDaten", null);
			pluginNames.put("de.dalredor.EVAClient.Labor.Labor", null);
			pluginNames.put("de.dalredor.EVAClient.module.uhr.Uhr", null);
			pluginNames.put("de.dalredor.EVAClient.WartezimmerListe.WartezimmerListe", null);
			pluginNames.put("de.dalredor.EVAClient.AnwesenheitsProtokoll.AnwesenheitsProtokoll", null);
			pluginNames.put("de.dalredor.EVAClient.module.mess.Mess", null);
			pluginNames.put("de.dalredor.EVAClient.module.faxeingang.Faxeingang", null);
			pluginNames.put("de.dalredor.EVAClient.module.terminverwaltung.termed.TermedWorker", null);
			pluginNames.put("de.dalredor.EVAClient.module.TAPI.TAPILogbuch", null);
				
			pluginNames.put("de.dalredor.EVAClient.module.statistik.Statistik", null);
			pluginNames.put("de.dalredor.EVAClient.module.ets.abrechnungsinformation.BillingInformation", null);
			pluginNames.put("de.dalredor.EVAClient.StudienManager.StudienManager", null);
			pluginNames.put("de.dalredor.EVAClient.EVAInterfacesSettings.EVAInterfacesSettings", null);
			pluginNames.put("de.dalredor.EVAClient.kvconnect.KVConnect", null);
			pluginNames.put("de.dalredor.EVAClient.MarcumarPass.MarcumarPass", null);
			pluginNames.put("de.dalredor.EVAClient.BarthelIndex.BarthelIndex", null);
			pluginNames.put("de.dalredor.EVAClient.DemenzScreening.DemenzScreening", null);
			pluginNames.put("de.dalredor.EVAClient.module.evafax.EvaFaxPanel", null);
			pluginNames.put("de.dalredor.EVAClient.module.recall.Recall", null);
			pluginNames.put("de.dalredor.EVAClient.module.radiologieLeistung.RadiologieLeistung", null);
			
			pluginNames.put("de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.EmergencyEditor", null);
			pluginNames.put("de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.Emergencies", null);
			
			pluginNames.put("de.dalredor.EVAClient.module.notfall.personalconsent.editor.PersonalEditor", null);
			pluginNames.put("de.dalredor.EVAClient.module.notfall.personalconsent.overview.PersonalConsents", null);
            
			pluginNames.put("de.dalredor.EVAClient.module.kim.KIM", null);
			pluginNames.put("de.dalredor.EVAClient.module.notfall.tools.testing.TestingTI", null);
			pluginNames.put("de.dalredor.EVAClient.module.mpss.MPSS", null);
			pluginNames.put("de.dalredor.EVAClient.module.epa2.EPA", null);
			pluginNames.put("de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.dialog.DataProfileManagementDialog", null);
			pluginNames.put("de.dalredor.EVAClient.module.impfnachweis.Impfnachweis", null);
			pluginNames.put("de.dalredor.EVAClient.module.notfall.NFDM", null);
			pluginNames.put("de.dalredor.EVAClient.module.chads.CHADS", null);
			pluginNames.put("de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung", null);
			pluginNames.put("de.dalredor.EVAClient.module.augenmedizin.AugenMedizin", null);
			pluginNames.put("de.dalredor.EVAClient.module.augenmedizin.AugenMedizinPanel", null);
			pluginNames.put("de.dalredor.EVAClient.module.fibvier.FIBVier", null);
			pluginNames.put("de.dalredor.EVAClient.module.krebsregister.Krebsregister", null);
			pluginNames.put("de.dalredor.EVAClient.module.rechnung.InvoiceEditor", null);
			pluginNames.put("de.dalredor.EVAClient.module.laborpdf.LaborPdf", null);
			
		}
	}

	/**
	 * Liefert alle verfügbaren PlugIn-IDs
	 */
	public static List<String> getAllPluginIDs(Logger logger) {
		// Keeps the order in which plugins were found, which is alphabetical by class name in the
		// IDE path and provider order in the other path.
		LinkedList<String> retVal = new LinkedList<String>();
		if (startFromIDE) {
			for (String pluginName : pluginNames.keySet()) {
				try {
					// If a listed class is not on the class path, the ClassNotFoundException is
					// swallowed with no log entry and that name is skipped.
					Class<?> pluginClass = ClassLoader.getSystemClassLoader().loadClass(pluginName);
					// An instance is built only to read its ID. A constructor that cannot be
					// reached or that throws is logged as SEVERE, and the loop goes on to the next
					// name.
					EVAClientPlugin plugin = (EVAClientPlugin) pluginClass.getDeclaredConstructor().newInstance();
					retVal.add(plugin.getID());
				} catch (InstantiationException e) {
					logger.log(Level.SEVERE, "Cannot instantiate " + pluginName + ": " + e.getMessage(), e);
				} catch (IllegalAccessException | NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
					logger.log(Level.SEVERE, "Cannot access " + pluginName + ": " + e.getMessage(), e);
				} catch (ClassNotFoundException e) {
				}
			}
		} else {
			// Providers come from the META-INF/services entries for EVAClientPlugin and are built
			// lazily as the iterator moves forward.
			ServiceLoader<EVAClientPlugin> loader = ServiceLoader.load(EVAClientPlugin.class);
			// The loop has no condition of its own because hasNext, like next, can throw
			// ServiceConfigurationError for a faulty provider. Checking it inside the try lets the
			// error be logged and the next provider be tried.
			for (Iterator<EVAClientPlugin> iterator = loader.iterator(); ; ) {
				try {
					if (!iterator.hasNext()) {
						break;
					}
					EVAClientPlugin plugin = iterator.next();
					logger.log(Level.INFO, "Plugin wird geladen: " + plugin.getID());
					retVal.add(plugin.getID());
				} catch (ServiceConfigurationError e) {
					logger.log(Level.SEVERE, "Fehler beim Plugin-Laden!", e);
				}
			}
		}
		return retVal;
	}

	/**
	 * Sucht das PlugIn mit der angegebenen ID.
	 */
	public static EVAClientPlugin locateID(Logger logger, String id) {
		// Any other exception ends the whole search and returns null. For example, a plugin whose
		// getID returns null throws a NullPointerException at equals, which lands here.
		try {
			if (startFromIDE) {
				for (String pluginName : pluginNames.keySet()) {
					try {
						Class<?> pluginClass = ClassLoader.getSystemClassLoader().loadClass(pluginName);
						EVAClientPlugin plugin = (EVAClientPlugin) pluginClass.getDeclaredConstructor().newInstance();
						String pluginID = plugin.getID();
						// A null id never matches, so the search runs over every plugin and
						// returns null.
						if (pluginID.equals(id)) {
							// The probe instance is thrown away and the caller gets a fresh one.
							// Here getConstructor needs a public no-argument constructor; if there
							// is none, the NoSuchMethodException is logged and the search
							// continues.
							EVAClientPlugin p = plugin.getClass().getConstructor().newInstance();
							logger.log(Level.INFO, "Aufruf des Plugins " + p.getPluginName());
							return p;
						}
					} catch (InstantiationException e) {
						logger.log(Level.SEVERE, "Cannot instantiate " + pluginName + ": " + e.getMessage(), e);
					} catch (IllegalAccessException | NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
						logger.log(Level.SEVERE, "Cannot access " + pluginName + ": " + e.getMessage(), e);
					} catch (ClassNotFoundException e) {
					}
				}
				// Reached when no listed class that could be built has the requested ID.
				return null;
			} else {
				// A new loader is made on each call, so providers are built again and are not
				// cached between calls.
				ServiceLoader<EVAClientPlugin> loader = ServiceLoader.load(EVAClientPlugin.class);
				for (Iterator<EVAClientPlugin> iterator = loader.iterator(); ; ) {
					try {
						if (!iterator.hasNext()) {
							break;
						}
						EVAClientPlugin plugin = iterator.next();
						// If two providers share an ID, the one that comes first in provider order
						// is returned.
						if (plugin.getID().equals(id)) {
							logger.log(Level.INFO, "Aufruf des Plugins " + plugin.getPluginName());
							return plugin;
						}
					} catch (ServiceConfigurationError e) {
						logger.log(Level.SEVERE, "Fehler beim Laden eines Plugins", e);
					}
				}
				return null;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "", e);
			return null;
		}
	}


}
