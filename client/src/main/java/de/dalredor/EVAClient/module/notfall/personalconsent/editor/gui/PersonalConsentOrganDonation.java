package de.dalredor.EVAClient.module.notfall.personalconsent.editor.gui;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

/**
 * Editable panel for where the organ and tissue donation declaration is kept (an address), plus a
 * description and the date of its last update; the same form as the living will's. save returns a
 * DPE_Gewebe_Organspendeerklaerung fragment, or "" when nothing was entered.
 */
public class PersonalConsentOrganDonation extends PersonalConsentLivingWill {

    public PersonalConsentOrganDonation(final EVAClientInterface client, final EVAConnector connector) {
        super(client, connector);
        element = "DPE_Gewebe_Organspendeerklaerung";
        prefix = "DPE_GO";
        logName = "DPEOrganspende";
        key = "\"GO\",";
    }
}
