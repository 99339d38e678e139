package de.dalredor.EVAClient.module.augenmedizin.gui;

import de.dalredor.EVAClient.module.chads.gui.Trait;

/**
 * Eine Zeile eines Augenmedizin-Formulars: deutsche und englische Bezeichnung. Es ist der Trait
 * des CHADS-Moduls ohne Punktwert.
 */
public class TraitAugenMedizin extends Trait {

    public TraitAugenMedizin(String titleGerman, String titleEnglish) {
        super(titleGerman, titleEnglish, 0);
    }
}
