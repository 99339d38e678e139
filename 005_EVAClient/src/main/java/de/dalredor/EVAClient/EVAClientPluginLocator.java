/*
 * Finds the available EVAClientPlugin implementations in one of two ways, chosen once when the
 * class loads. When the class is not loaded from a .jar, a fixed list of class names is
 * instantiated through the system class loader; otherwise ServiceLoader discovers the providers.
 * getAllPluginIDs collects plugin IDs, and locateID returns a plugin whose getID matches. Both
 * create new plugin instances on every call, so plugin constructors run each time. Both log a
 * failure for one plugin to the caller's logger and go on with the next candidate.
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
 * This class serves one purpose: locate and/or instantiate all plugins.
 */
public final class EVAClientPluginLocator {

    /** Nicht aus einem JAR gestartet, also aus der IDE. */
    private static final boolean startFromIDE = !(EVAClientPluginLocator.class.getProtectionDomain().getCodeSource().getLocation().toString().toLowerCase().endsWith(".jar"));
    /**
     * Used only as a sorted set of fully qualified class names: every value is null, and the
     * TreeMap keeps the keys in alphabetical order, which fixes the order in which plugins are
     * tried and IDs are returned in IDE mode.
     */
    private static final TreeMap<String, Void> pluginNames = new TreeMap<>();
    static {
        // Filled only when the code source location does not end in .jar (compared
        // case-insensitively), for example when running from a class directory; in jar mode the
        // map stays empty and is never read.
        if (startFromIDE) {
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
            pluginNames.put("de.dalredor.EVAClient.module.epa.EPA", null);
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
        }
    }
    
    /**
     * Returns the IDs of the plugins that could be instantiated, possibly an empty list but never
     * null; failed candidates are left out, so the list can be shorter than the number of
     * candidates.
     */
    public static List<String> getAllPluginIDs(Logger logger) {
        LinkedList<String> retVal = new LinkedList<>();
        if (startFromIDE) {
            for (String pluginName : pluginNames.keySet()) {
                try {
                    // Each listed class must implement EVAClientPlugin and have a no-argument
                    // constructor; a class missing from the classpath throws
                    // ClassNotFoundException, which is swallowed below without logging, so that
                    // module simply does not appear.
                    EVAClientPlugin plugin = (EVAClientPlugin)ClassLoader.getSystemClassLoader().loadClass(pluginName).getDeclaredConstructor().newInstance();
                    retVal.add(plugin.getID());
                } catch (InstantiationException ex) {
                    logger.log(Level.SEVERE, "Cannot instantiate " + pluginName + ": " + ex.getMessage(), ex);
                } catch (IllegalAccessException | NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException ex) {
                    logger.log(Level.SEVERE, "Cannot access " + pluginName + ": " + ex.getMessage(), ex);
                } catch (ClassNotFoundException ex) {}
            }
        }else{
            // A new loader on each call means providers are instantiated again rather than served
            // from an earlier loader's cache.
            ServiceLoader<EVAClientPlugin> loader = ServiceLoader.load(EVAClientPlugin.class);
            Iterator<EVAClientPlugin> iterator = loader.iterator();
            
           // hasNext and next sit inside the try because either may throw
           // ServiceConfigurationError for a broken provider entry; catching it and looping on
           // lets later providers still be found.
           while (true) {
               try{
                    if (!iterator.hasNext()) {
                        break;
                    }
                    EVAClientPlugin plugin = iterator.next();
                    logger.log(Level.INFO,"Plugin wird geladen: " + plugin.getID());
                    retVal.add(plugin.getID());
                } catch (ServiceConfigurationError serviceError) {
                     logger.log(Level.SEVERE,"Fehler beim Plugin-Laden!", serviceError);
                }
            }
        }
        
        return retVal;
    }
    
    /**
     * Returns a plugin whose getID equals id, or null when nothing matches or an exception
     * escapes. In IDE mode the first match in alphabetical class-name order wins; in jar mode the
     * first match in ServiceLoader order wins.
     */
    public static EVAClientPlugin locateID(Logger logger, String id) {
        try {
            if (startFromIDE) {
                for (String pluginName : pluginNames.keySet()) {
                    try {
                        EVAClientPlugin plugin = (EVAClientPlugin) ClassLoader.getSystemClassLoader().loadClass(pluginName).getDeclaredConstructor().newInstance();

                        String pluginID = plugin.getID();
                        if (pluginID.equals(id)) {
                            // The probe instance used to read the ID is discarded, and a second,
                            // fresh instance from the public no-argument constructor is returned.
                            EVAClientPlugin p = plugin.getClass().getConstructor().newInstance();
                            logger.log(Level.INFO, "Aufruf des Plugins " + p.getPluginName());

                            return p;
                        }
                    } catch (InstantiationException ex) {
                        logger.log(Level.SEVERE, "Cannot instantiate " + pluginName + ": " + ex.getMessage(), ex);
                    } catch (IllegalAccessException | NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException ex) {
                        logger.log(Level.SEVERE, "Cannot access " + pluginName + ": " + ex.getMessage(), ex);
                    } catch (ClassNotFoundException ex) {
                    }
                }
                return null;
            } else {
                ServiceLoader<EVAClientPlugin> loader = ServiceLoader.load(EVAClientPlugin.class);
                Iterator<EVAClientPlugin> iterator = loader.iterator();

                while (true) {
                    try {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        EVAClientPlugin plugin = iterator.next();

                        // Unlike IDE mode, the inspected instance itself is returned, since this
                        // call's loader created it.
                        if (plugin.getID().equals(id)) {

                            logger.log(Level.INFO, "Aufruf des Plugins " + plugin.getPluginName());

                            return plugin;
                        }
                    } catch (ServiceConfigurationError serviceError) {
                        logger.log(Level.SEVERE, "Fehler beim Laden eines Plugins", serviceError);
                    }
                }
                return null;
            }
        } catch (Exception ex2) {
            // Any exception not handled per plugin, such as a RuntimeException from getID or
            // getPluginName, ends the whole search here, is logged with an empty message and leads
            // to null.
            logger.log(Level.SEVERE, "", ex2);
        }
        return null;
    }
    
}
