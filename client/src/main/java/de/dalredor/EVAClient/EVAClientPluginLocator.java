/*
 * Finds the plugin classes and creates plugin objects by ID. When the code is not loaded from a
 * .jar, it instantiates each class named in a fixed, sorted name set through the system class
 * loader. Otherwise it walks the providers found by ServiceLoader. getAllPluginIDs gathers the ID
 * of each plugin that loads. locateID returns the first plugin whose ID matches, or null. Both
 * methods create new plugin objects on every call, and a plugin that fails to load is logged and
 * skipped.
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

/**
 * Sucht die Implementationen der Schnittstelle EVAClientPlugin.<br>
 * Außerhalb der IDE geschieht dies mit Hilfe von ServiceLoader, in der IDE über eine feste Liste von Klassennamen.
 */
public final class EVAClientPluginLocator
{
	/**
	 * Computed once when the class loads: true when the code source URL does not end in ".jar"
	 * (any case), as for a directory of class files.
	 */
	private static final boolean startFromIDE = !EVAClientPluginLocator.class.getProtectionDomain().getCodeSource()
			.getLocation().toString().toLowerCase().endsWith(".jar");
	
	/**
	 * Used as a sorted set: the values are always null, and iteration follows the alphabetical
	 * order of the class names.
	 */
	private final static TreeMap<String, Void> pluginNames = new TreeMap<>();
	
	/**
	 * Filled only in the non-jar case; in jar mode the set stays empty and is never read.
	 */
	static
	{
		if (startFromIDE)
		{
			pluginNames.put("de.dalredor.EVAClient.MedizinischeDaten.MedizinischeDaten", null);
			pluginNames.put("de.dalredor.EVAClient.Labor.Labor", null);
			pluginNames.put("de.dalredor.EVAClient.module.uhr.Uhr", null);
			pluginNames.put("de.dalredor.EVAClient.WartezimmerListe.WartezimmerListe", null);
			pluginNames.put("de.dalredor.EVAClient.AnwesenheitsProtokoll.AnwesenheitsProtokoll", null);
			pluginNames.put("de.dalredor.EVAClient.module.mess.Mess", null);
			pluginNames.put("de.dalredor.EVAClient.module.massmail.MassMailPlugin", null);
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
			pluginNames.put(
					"de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.EmergencyEditor",
					null);
			pluginNames.put(
					"de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.Emergencies",
					null);
			pluginNames.put(
					"de.dalredor.EVAClient.module.notfall.personalconsent.editor.PersonalEditor", null);
			pluginNames.put(
					"de.dalredor.EVAClient.module.notfall.personalconsent.overview.PersonalConsents",
					null);
			pluginNames.put("de.dalredor.EVAClient.module.kim.KIM", null);
			pluginNames.put("de.dalredor.EVAClient.module.notfall.tools.testing.TestingTI", null);
			pluginNames.put("de.dalredor.EVAClient.module.mpss.MPSS", null);
			pluginNames.put("de.dalredor.EVAClient.module.epa2.EPA", null);
			pluginNames.put(
					"de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.dialog.DataProfileManagementDialog",
					null);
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
			pluginNames.put("de.dalredor.EVAClient.module.bcscan.BcScanWorker", null);
		}
	}
	
	/**
	 * Returns a list that is never null but may be empty. In the non-jar case the IDs come in the
	 * order of the sorted class names.
	 */
	public static List<String> getAllPluginIDs(final Logger logger)
	{
		final LinkedList<String> retVal = new LinkedList<>();
		
		if (startFromIDE)
		{
			for (final String pluginName : pluginNames.keySet())
			{
				try
				{
					// Needs an accessible no-argument constructor. A name whose class is not on
					// the class path throws ClassNotFoundException, which is skipped below without
					// any log entry.
					final EVAClientPlugin plugin = (EVAClientPlugin)ClassLoader.getSystemClassLoader()
							.loadClass(pluginName).getDeclaredConstructor().newInstance();
					// The instance only serves to read its ID and is then discarded.
					retVal.add(plugin.getID());
				}
				catch (final InstantiationException e)
				{
					// A failure is logged and the loop moves on to the next class name.
					logger.log(Level.SEVERE, "Cannot instantiate " + pluginName + ": " + e.getMessage(), e);
				}
				catch (IllegalAccessException | NoSuchMethodException | SecurityException
						| IllegalArgumentException | InvocationTargetException e)
				{
					logger.log(Level.SEVERE, "Cannot access " + pluginName + ": " + e.getMessage(), e);
				}
				catch (final ClassNotFoundException e)
				{
					// NOP
				}
			}
		}
		else
		{
			// Finds providers through the provider-configuration files visible to the thread's
			// context class loader.
			final ServiceLoader<EVAClientPlugin> loader = ServiceLoader.load(EVAClientPlugin.class);
			final Iterator<EVAClientPlugin> iterator = loader.iterator();
			// The loop ends only through the break when hasNext reports no further provider.
			while (true)
			{
				try
				{
					// hasNext() and next() throw ServiceConfigurationError for a broken provider
					// entry, which is why they sit inside the try.
					if (!iterator.hasNext())
					{
						break;
					}
					final EVAClientPlugin plugin = iterator.next();
					logger.log(Level.INFO, "Plugin wird geladen: " + plugin.getID());
					retVal.add(plugin.getID());
				}
				catch (final ServiceConfigurationError e)
				{
					// After a broken entry is logged, the loop asks the iterator for the next
					// provider.
					logger.log(Level.SEVERE, "Fehler beim Plugin-Laden!", e);
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * Returns a new plugin instance whose getID equals id, or null when none matches or the search
	 * fails.
	 */
	public static EVAClientPlugin locateID(final Logger logger, final String id)
	{
		try
		{
			if (startFromIDE)
			{
				for (final String pluginName : pluginNames.keySet())
				{
					try
					{
						// Each listed class is instantiated in turn until one reports the wanted
						// ID.
						final EVAClientPlugin plugin = (EVAClientPlugin)ClassLoader.getSystemClassLoader()
								.loadClass(pluginName).getDeclaredConstructor().newInstance();
						final String pluginID = plugin.getID();
						if (pluginID.equals(id))
						{
							// The probe instance is discarded and a second one is returned.
							// getConstructor requires a public constructor; without one,
							// NoSuchMethodException is logged below and the search goes on.
							final EVAClientPlugin p = plugin.getClass().getConstructor().newInstance();
							logger.log(Level.INFO, "Aufruf des Plugins " + p.getPluginName());
							return p;
						}
					}
					catch (final InstantiationException e)
					{
						logger.log(Level.SEVERE, "Cannot instantiate " + pluginName + ": " + e.getMessage(),
								e);
					}
					catch (IllegalAccessException | NoSuchMethodException | SecurityException
							| IllegalArgumentException | InvocationTargetException e)
					{
						logger.log(Level.SEVERE, "Cannot access " + pluginName + ": " + e.getMessage(), e);
					}
					catch (final ClassNotFoundException e)
					{
						// NOP
					}
				}
			}
			else
			{
				final ServiceLoader<EVAClientPlugin> loader = ServiceLoader.load(EVAClientPlugin.class);
				final Iterator<EVAClientPlugin> iterator = loader.iterator();
				while (true)
				{
					try
					{
						if (!iterator.hasNext())
						{
							break;
						}
						final EVAClientPlugin plugin = iterator.next();
						// Each call uses a new ServiceLoader, so the returned provider is a fresh
						// instance.
						if (plugin.getID().equals(id))
						{
							logger.log(Level.INFO, "Aufruf des Plugins " + plugin.getPluginName());
							return plugin;
						}
					}
					catch (final ServiceConfigurationError e)
					{
						logger.log(Level.SEVERE, "Fehler beim Laden eines Plugins", e);
					}
				}
			}
			// Reached when no plugin reports the ID.
			return null;
		}
		catch (final Exception e)
		{
			// Any other exception ends the search with null, for example a RuntimeException thrown
			// by a plugin's getID.
			logger.log(Level.SEVERE, "", e);
			return null;
		}
	}
}
