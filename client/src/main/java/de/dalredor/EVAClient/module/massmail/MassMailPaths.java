/*
 * Builds local filesystem paths for mass-mail jobs: a fixed per-job shared directory below the
 * client's EIO path, and local equivalents of server paths via Misc.
 */
package de.dalredor.EVAClient.module.massmail;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Misc;

import java.nio.file.Path;
import java.nio.file.Paths;

public class MassMailPaths {
    
    private static final String SHARED_DIRECTORY = "0_Uebergreifend";
    
    private MassMailPaths() {}
    
    /**
     * Layout is <EIO path>/TEMP/WelveDor/<uciName>/job/<jobID>/0_Uebergreifend.
     */
    public static Path localSharedDirectory(EVAClientInterface evaClient, String uciName, String jobID) {
        return Paths.get(evaClient.getPathToEvaextEio(), "TEMP", "WelveDor", uciName, "job", jobID, SHARED_DIRECTORY);
    }
    
    public static Path toLocal(EVAClientInterface evaClient, String serverPath) {
        String localPathString = Misc.convertServerPathToEIOPath(evaClient, serverPath);
        // When Misc cannot convert the server path and returns null, null is returned instead of a
        // Path.
        return localPathString != null ? Paths.get(localPathString) : null;
    }
    
}
