/*
 * A dialog plugin that picks one of several eye-related dialogs by looking for a marker substring
 * in the string passed to init. init must run first. It stores the host interface and connector in
 * static fields shared by every instance, and keeps the string in parameters, which both createGUI
 * and getDialog read. createGUI builds at most one dialog. Because isDialog returns true, the host
 * gets that dialog from getDialog, and cleanup disposes whatever was built.
 */
package de.dalredor.EVAClient.module.augenmedizin;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.augenmedizin.gui.AIDDialog;
import de.dalredor.EVAClient.module.augenmedizin.gui.BIBDialog;
import de.dalredor.EVAClient.module.augenmedizin.gui.DSDialog;
import de.dalredor.EVAClient.module.augenmedizin.gui.FEBDialog;
import de.dalredor.EVAClient.module.augenmedizin.gui.ORDialog;
import de.dalredor.EVAClient.module.augenmedizin.gui.RVDialog;
import de.dalredor.EVAClient.module.augenmedizin.gui.SRDialog;
import de.dalredor.EVAClient.module.augenmedizin.gui.TRBDialog;
import de.dalredor.EVAClient.module.augenmedizin.gui.VCCDialog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class AugenMedizin implements EVAClientGUIPlugin {

    /**
     * This is static, so each init call replaces the host interface for every instance; getTitle
     * reads it.
     */
    public static EVAClientInterface evaClient;
    public static EVAConnector evaConnector;
    /**
     * Set in init from the host's getUCI.
     */
    public static String uci;
    public static long patientID;
    public static Logger logger;
    /**
     * Holds the URL string given to init. It is null until init runs, so calling createGUI or
     * getDialog before init throws NullPointerException.
     */
    private String parameters;

    private SRDialog srDialog;
    private RVDialog rvDialog;
    private ORDialog orDialog;
    private DSDialog dsDialog;
    private AIDDialog aidDialog;
    private VCCDialog vccDialog;
    private BIBDialog bibDialog;
    /**
     * GLB reuses the BIBDialog class, and KOL and NAB below reuse FEBDialog; the marker passed as
     * the last constructor argument tells them apart.
     */
    private BIBDialog glbDialog;
    private FEBDialog febDialog;
    private FEBDialog kolDialog;
    private FEBDialog nabDialog;
    private TRBDialog trbDialog;

    public final static String PLUGIN_NAME = "AugenMedizin";

    @Override
    public boolean close(boolean _reopen) {
        return true;
    }

    @Override
    public void cleanup() {
        // Only the dialog built by createGUI is non-null, but every field is checked, so cleanup
        // also works when createGUI was never called or matched nothing.
        if (srDialog != null) {
            srDialog.dispose();
        }
        if (vccDialog != null) {
            vccDialog.dispose();
        }
        if (rvDialog != null) {
            rvDialog.dispose();
        }
        if (orDialog != null) {
            orDialog.dispose();
        }
        if (dsDialog != null) {
            dsDialog.dispose();
        }
        if (aidDialog != null) {
            aidDialog.dispose();
        }
        if (bibDialog != null) {
            bibDialog.dispose();
        }
        if (febDialog != null) {
            febDialog.dispose();
        }
        if (glbDialog != null) {
            glbDialog.dispose();
        }
        if (kolDialog != null) {
            kolDialog.dispose();
        }
        if (nabDialog != null) {
            nabDialog.dispose();
        }
        if (trbDialog != null) {
            trbDialog.dispose();
        }
    }

    @Override
    public void save() {
    }

    @Override
    public JPanel getPanel() {
        return null;
    }

    @Override
    public JMenu[] getMenu() {
        return null;
    }

    @Override
    public JPanel getBottomPanel() {
        return null;
    }

    @Override
    public void createGUI() throws Exception {
        // Markers are tested with contains in this fixed order, and the first hit wins. For
        // example, a string containing "AID" but none of "SR", "RV", "OR" or "DS" reaches the
        // fifth branch and builds an AIDDialog. If no marker matches, no dialog is created.
        if (parameters.contains("SR")) {
            // Each dialog receives the host interface, the connector, the full parameter string
            // and its own marker.
            srDialog = new SRDialog(evaClient, evaConnector, parameters, "SR");
        } else if (parameters.contains("RV")) {
            rvDialog = new RVDialog(evaClient, evaConnector, parameters, "RV");
        } else if (parameters.contains("OR")) {
            orDialog = new ORDialog(evaClient, evaConnector, parameters, "OR");
        } else if (parameters.contains("DS")) {
            dsDialog = new DSDialog(evaClient, evaConnector, parameters, "DS");
        } else if (parameters.contains("AID")) {
            aidDialog = new AIDDialog(evaClient, evaConnector, parameters, "AID");
        } else if (parameters.contains("BIB")) {
            bibDialog = new BIBDialog(evaClient, evaConnector, parameters, "BIB");
        } else if (parameters.contains("FEB")) {
            febDialog = new FEBDialog(evaClient, evaConnector, parameters, "FEB");
        } else if (parameters.contains("GLB")) {
            glbDialog = new BIBDialog(evaClient, evaConnector, parameters, "GLB");
        } else if (parameters.contains("KOL")) {
            kolDialog = new FEBDialog(evaClient, evaConnector, parameters, "KOL");
        } else if (parameters.contains("NAB")) {
            nabDialog = new FEBDialog(evaClient, evaConnector, parameters, "NAB");
        } else if (parameters.contains("TRB")) {
            trbDialog = new TRBDialog(evaClient, evaConnector, parameters, "TRB");
        } else if (parameters.contains("VCC")) {
            vccDialog = new VCCDialog(evaClient, evaConnector, parameters, "VCC");
        }
    }

    @Override
    public boolean isPatientRelated() {
        return true;
    }

    @Override
    public String getTitle() {
        return evaClient.getTitleString(isPatientRelated(), getPluginName());
    }

    @Override
    public boolean isDialog() {
        return true;
    }

    @Override
    public JDialog getDialog() {
        // Returns the dialog field for the first marker found, tested in this method's own order.
        // It returns null when nothing matches or when the matching dialog was not built.
        if (parameters.contains("SR")) {
            return srDialog;
        } else if (parameters.contains("RV")) {
            return rvDialog;
        } else if (parameters.contains("VCC")) {
            return vccDialog;
        } else if (parameters.contains("OR")) {
            return orDialog;
        } else if (parameters.contains("DS")) {
            return dsDialog;
        } else if (parameters.contains("AID")) {
            return aidDialog;
        } else if (parameters.contains("BIB")) {
            return bibDialog;
        } else if (parameters.contains("FEB")) {
            return febDialog;
        } else if (parameters.contains("GLB")) {
            return glbDialog;
        } else if (parameters.contains("KOL")) {
            return kolDialog;
        } else if (parameters.contains("NAB")) {
            return nabDialog;
        } else if (parameters.contains("TRB")) {
            return trbDialog;
        } else {
            return null;
        }
    }

    @Override
    public void postShow() {
    }

    @Override
    public void init(EVAClientInterface eva, EVAConnector connector, Logger logger, String URL) throws Exception {
        // Although written through this, the assignment goes to the static field shared by all
        // instances.
        this.evaClient = eva;
        evaConnector = connector;
        evaClient.getTitleString(isPatientRelated(), getPluginName());
        // uci is read again from the host on every init call.
        uci = eva.getUCI();
        parameters = URL;
    }

    /**
     * Always returns true and keeps no state.
     */
    public static boolean isPluginActive() {
        return true;
    }

    @Override
    public String getID() {
        return "AugenMedizin";
    }

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }
}
